// Stands in for a HOME energy meter being set up: the device that answers the app's Phoenix UDP packets (port 8780).
// The app sends them to this machine's loopback from 0.0.0.0:8780 and reads its own echo first, so no stand-in can
// bind that port: stubs/cloud/looptap.py (root, a raw socket) copies each packet sent to port 8780 to this device,
// which answers the sender. Handed a setup token, it reaches the cloud stand-in it was started with (the cloud
// name the app hands it is not looked up) and joins the user's devices.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class HomeDevice {
    static final int PORT = 8780;
    static final byte QUERY_ALL = 0, QUERY_BY_MAC = 2, RSP_QUERY = 3;
    static final byte SETUP_WIFI = 4, RSP_SETUP_WIFI = 5, SETUP_ONBOARD = 6, RSP_SETUP_ONBOARD = 7;

    private final CloudServer cloud;
    private final DatagramSocket socket;
    private final Process tap;
    private final String mac;           // 12 hex digits, upper case as the device reports it
    private final String uuid;          // 32 characters
    private volatile String ssid;       // the home Wi-Fi it was given
    private volatile String password;

    private HomeDevice(CloudServer cloud) throws IOException {
        this.cloud = cloud;
        SecureRandom random = new SecureRandom();
        mac = String.format("%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
        uuid = String.format("%016x%016x", random.nextLong(), random.nextLong());
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        String script = new File("stubs/cloud/looptap.py").getPath();
        tap = new ProcessBuilder("python3", script, "" + PORT, "" + socket.getLocalPort()).redirectErrorStream(true).start();
        BufferedReader said = new BufferedReader(new InputStreamReader(tap.getInputStream(), StandardCharsets.UTF_8));
        String line = said.readLine();
        if (!"ready".equals(line)) {
            stop();
            throw new IOException("looptap.py (needs root): " + line);
        }
    }

    /** Starts the device; it answers until stop(). */
    public static HomeDevice start(CloudServer cloud) throws IOException {
        final HomeDevice device = new HomeDevice(cloud);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                device.serve();
            }
        }, "home-device");
        thread.setDaemon(true);
        thread.start();
        return device;
    }

    public void stop() {
        tap.destroy();
        socket.close();
    }

    public String mac() {
        return mac;
    }

    public String ssid() {
        return ssid;
    }

    public String password() {
        return password;
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket copy = new DatagramPacket(buffer, buffer.length);
                socket.receive(copy);
                InetAddress sender = InetAddress.getByAddress(Arrays.copyOfRange(buffer, 0, 4));
                int port = (buffer[4] & 0xFF) << 8 | buffer[5] & 0xFF;
                byte[] reply = answer(Arrays.copyOfRange(buffer, 6, copy.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, sender, port));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) System.out.println("[home] " + e);
            }
        }
    }

    /** The reply to a packet; null for packets it drops (not Phoenix, a wrong sum, another device's, a response). */
    private byte[] answer(byte[] p) {
        if (p.length < 10 || p[0] != 'P' || p[1] != 'H' || (p[6] & 0xFF | (p[7] & 0xFF) << 8) != sum(p)) return null;
        switch (p[8]) {
            case QUERY_ALL:
                return packet(p, RSP_QUERY, identity());
            case QUERY_BY_MAC:
                return text(p, 10, p.length - 10).equalsIgnoreCase(mac) ? packet(p, RSP_QUERY, identity()) : null;
            case SETUP_WIFI:
                int ssidLength = p[10] & 0xFF;
                ssid = text(p, 11, ssidLength);
                password = text(p, 12 + ssidLength, p[11 + ssidLength] & 0xFF);
                System.out.println("[home] joining Wi-Fi " + ssid);
                return packet(p, RSP_SETUP_WIFI, new byte[]{0});
            case SETUP_ONBOARD:
                boolean joined = cloud.onboardHome(text(p, 46, 48), "00" + mac.toLowerCase(), "HOME");
                System.out.println("[home] " + (joined ? "joined the cloud as 00" + mac.toLowerCase() : "the cloud refused the setup token"));
                return packet(p, RSP_SETUP_ONBOARD, new byte[]{(byte) (joined ? 0 : 1)});
            default:
                return null;
        }
    }

    /** Version (byte 10), MAC as 12 characters (11-22), uuid (24-55). */
    private byte[] identity() {
        byte[] body = new byte[46];
        body[0] = 1;
        System.arraycopy(mac.getBytes(StandardCharsets.US_ASCII), 0, body, 1, 12);
        System.arraycopy(uuid.getBytes(StandardCharsets.US_ASCII), 0, body, 14, 32);
        return body;
    }

    /** "PH", the request's serial, the body's length, the byte sum (low byte first), the code, then the body. */
    private static byte[] packet(byte[] request, byte code, byte[] body) {
        byte[] p = new byte[10 + body.length];
        p[0] = 'P';
        p[1] = 'H';
        p[2] = request[2];
        p[3] = request[3];
        p[4] = (byte) (body.length >> 8);
        p[5] = (byte) body.length;
        p[8] = code;
        System.arraycopy(body, 0, p, 10, body.length);
        int sum = sum(p);
        p[6] = (byte) sum;
        p[7] = (byte) (sum >> 8);
        return p;
    }

    /** The sum of the packet's bytes (unsigned), leaving out the checksum's own two. */
    private static int sum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < p.length; i++) {
            if (i != 6 && i != 7) sum += p[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /** Text of up to length bytes from offset, ending at the first NUL. */
    private static String text(byte[] p, int offset, int length) {
        int end = Math.min(offset + length, p.length);
        int nul = offset;
        while (nul < end && p[nul] != 0) nul++;
        return new String(p, offset, nul - offset, StandardCharsets.UTF_8);
    }
}
