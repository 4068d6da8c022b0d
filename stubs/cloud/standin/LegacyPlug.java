// Stands in for a legacy plug (WiFiPlug, MINI, POWER) in setup mode: the TCP service on its own Wi-Fi network
// that EZDeviceProxy sends the home Wi-Fi credentials to (WPAPI.DEVICE_ADDRESS:DEVICE_PORT).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Takes the configuration command (EE EE, version, length, sn 2, checksum 4, encoding 00, then ssid, password and
 * server name each after its length byte, and the server port low byte first), keeps what it was given and answers
 * with its type and firmware (EE EE 00 length 00 00 00 00 00 00 01, type, firmware ASCII); then takes the result
 * command (encoding 02, port low byte first).
 */
public class LegacyPlug {
    private static final int HEADER = 11;

    private final ServerSocket server;
    private final int majorType;
    private final String firmware;
    public volatile String ssid, password, serverName;
    public volatile int serverPort = -1, resultPort = -1;

    private LegacyPlug(String address, int port, int majorType, String firmware) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getByName(address));
        this.majorType = majorType;
        this.firmware = firmware;
    }

    /** A plug of this type (0 MINI, 1 POWER, 65/66 WiFiPlug) with this firmware, listening at address:port. */
    public static LegacyPlug start(String address, int port, int majorType, String firmware) throws IOException {
        final LegacyPlug plug = new LegacyPlug(address, port, majorType, firmware);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                plug.serve();
            }
        }, "legacy-plug");
        thread.setDaemon(true);
        thread.start();
        return plug;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] command = read(in);
                if (command[10] != 0x00) continue;
                configure(command);
                out.write(information());
                out.flush();
                byte[] result = read(in);
                if (result[10] == 0x02) resultPort = (result[11] & 0xFF) | (result[12] & 0xFF) << 8;
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("legacy plug: " + e);
            }
        }
    }

    /** One packet: the header, then the rest up to the length in byte 3. */
    private static byte[] read(DataInputStream in) throws IOException {
        byte[] header = new byte[HEADER];
        in.readFully(header);
        if ((header[0] & 0xFF) != 0xEE || (header[1] & 0xFF) != 0xEE) throw new IOException("not a command");
        byte[] packet = new byte[Math.max(header[3] & 0xFF, HEADER)];
        System.arraycopy(header, 0, packet, 0, HEADER);
        in.readFully(packet, HEADER, packet.length - HEADER);
        return packet;
    }

    private void configure(byte[] command) {
        int at = HEADER;
        int length = command[at++] & 0xFF;
        ssid = new String(command, at, length, StandardCharsets.UTF_8);
        at += length;
        length = command[at++] & 0xFF;
        password = new String(command, at, length, StandardCharsets.UTF_8);
        at += length;
        length = command[at++] & 0xFF;
        serverName = new String(command, at, length, StandardCharsets.UTF_8);
        at += length;
        serverPort = (command[at] & 0xFF) | (command[at + 1] & 0xFF) << 8;
        System.out.println("legacy plug: joining " + ssid + ", cloud " + serverName + ":" + serverPort);
    }

    private byte[] information() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0xEE);
        packet.write(0xEE);
        packet.write(0x00);
        byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
        packet.write(HEADER + 1 + version.length);
        packet.write(new byte[6], 0, 6);
        packet.write(0x01);
        packet.write(majorType);
        packet.write(version, 0, version.length);
        return packet.toByteArray();
    }
}
