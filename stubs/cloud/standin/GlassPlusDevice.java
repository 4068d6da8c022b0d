// Stands in for a GLASS+ wall switch in setup mode: the UDP service on its own Wi-Fi network that GlassPlus talks
// to (port 50000; GlassPlus sends to "", this machine's loopback).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Packets are 01, type, payload length, 00, payload, then the sum of the bytes before it (mod 256); packets with
 * a wrong sum are dropped. Type C1 (51 C3, server name) sets the server it reports to and is answered with the
 * server it now holds; 75 asks for its information, answered with 75: MAC (6), firmware (3), 'r' (ready for setup),
 * 00 00, the model code (10 + number of switches), the states of up to 3 switches (one byte each); 70 (01, encryption, ssid and
 * password each after its length byte) gives it the home Wi-Fi and is not answered.
 */
public class GlassPlusDevice {
    private final DatagramSocket socket;
    private final byte[] mac;
    private final boolean[] switches;
    public volatile String server, ssid, password;
    public volatile int encryption = -1;

    private GlassPlusDevice(int port, byte[] mac, int switchCount) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.mac = mac;
        this.switches = new boolean[switchCount];
    }

    /** A GLASS+ with 1-3 switches and this MAC, answering on 127.0.0.1:port. */
    public static GlassPlusDevice start(int port, byte[] mac, int switchCount) throws IOException {
        final GlassPlusDevice glass = new GlassPlusDevice(port, mac, switchCount);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                glass.serve();
            }
        }, "glass-plus");
        thread.setDaemon(true);
        thread.start();
        return glass;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                if (data.length < 5 || data[0] != 0x01 || data[data.length - 1] != sum(data, data.length - 1)) continue;
                byte[] reply = answer(data);
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("glass+: " + e);
            }
        }
    }

    private byte[] answer(byte[] data) {
        switch (data[1] & 0xFF) {
            case 0xC1:
                server = new String(data, 7, data[6] & 0xFF, StandardCharsets.UTF_8);
                byte[] name = server.getBytes(StandardCharsets.UTF_8);
                byte[] set = new byte[3 + name.length];
                set[0] = 0x51;
                set[1] = (byte) 0xC3;
                set[2] = (byte) name.length;
                System.arraycopy(name, 0, set, 3, name.length);
                return packet(0xC1, set);
            case 0x75:
                byte[] info = new byte[13 + 3];
                System.arraycopy(mac, 0, info, 0, 6);
                info[6] = 1;
                info[9] = 'r';
                info[12] = (byte) (10 + switches.length);
                for (int i = 0; i < switches.length; i++) info[13 + i] = (byte) (switches[i] ? 1 : 0);
                return packet(0x75, info);
            case 0x70:
                encryption = data[5];
                int at = 6;
                ssid = new String(data, at + 1, data[at] & 0xFF, StandardCharsets.UTF_8);
                at += 1 + (data[at] & 0xFF);
                password = new String(data, at + 1, data[at] & 0xFF, StandardCharsets.UTF_8);
                System.out.println("glass+: joining " + ssid);
                return null;
            default:
                return null;
        }
    }

    private static byte[] packet(int type, byte[] payload) {
        byte[] packet = new byte[4 + payload.length + 1];
        packet[0] = 0x01;
        packet[1] = (byte) type;
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        packet[packet.length - 1] = sum(packet, packet.length - 1);
        return packet;
    }

    private static byte sum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += data[i];
        return (byte) sum;
    }
}
