/*
 * Builds command frames for plug devices and exchanges them over UDP port 8780. Each sending
 * method sets a command code and empty length and serial fields on a PhoenixHeader, uses its bytes
 * as the start of the frame, appends any command payload from offset 10, then writes a
 * little-endian 16-bit byte sum into indexes 6 and 7 before sending. The methods that enable
 * broadcast bind to 8780 on all interfaces and read one datagram as the echo of their own send
 * before reading the reply. Every call opens and closes its own socket and reports socket failures
 * as return values ({0x00}, an empty array or null); errors while building the frame reach the
 * caller as exceptions. The address returned by queryIPForMac fits the address parameter of the
 * five-argument cloud_onboard.
 */
package com.zennora.ezplug.onboarding.devices;

import com.zennora.ezplug.onboarding.devices.types.PhoenixHeader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class Phoenix {

    /**
     * Destination of the four-argument cloud_onboard, which enables broadcast before sending.
     */
    private static String BROADCAST_IP = "";
    /**
     * Destination of queryDevice and onboard; receivePacket resolves it but discards the result.
     */
    private static String PLUG_IP = "";
    private static int PLUG_PORT = 8780;
    private static int BROADCAST_PORT = 8780;

    /**
     * Values passed to PhoenixHeader.setCode; the methods below send CMD_QUERY_ALL,
     * CMD_QUERY_BY_MAC, CMD_SETUP_WIFI and CMD_SETUP_ONBOARD.
     */
    private static byte CMD_QUERY_ALL = 0;
    private static byte CMD_QUERY_BY_UUID = 1;
    private static byte CMD_QUERY_BY_MAC = 2;
    private static byte CMD_SETUP_WIFI = 4;
    private static byte CMD_SETUP_ONBOARD = 6;
    private static byte CMD_IDENTIFY = 10;

    private static byte RSP_QUERY = 3;
    private static byte RSP_SETUP_WIFI = 5;
    private static byte RSP_SETUP_ONBOARD = 7;
    private static byte RSP_IDENTIFY = 10;

    public enum EncryptionType {
        OPEN,
        WEP,
        WPA,
    };

    /**
     * Sends the header-only CMD_QUERY_ALL frame to PLUG_IP and returns the whole 100-byte receive
     * buffer, or {0x00} on any failure, including a 3 s timeout on either receive.
     */
    public static byte[] queryDevice(int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_QUERY_ALL);
        packet.setLength(new byte[]{});
        packet.setSerial(new byte[]{});

        byte [] data = packet.getBytes();

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        int sum = 0;

        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }

        // Sum of all bytes, signed, as they stand before these two slots are written; a sum of 300
        // (0x12C) stores 0x2C at index 6 and 0x01 at index 7.
        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        System.out.println("");

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        System.out.println("");

        DatagramSocket clientSocket = null;
        try {
            System.out.println("SEND PACKET");
            InetAddress IPAddress = InetAddress.getByName(PLUG_IP);
            // Bound to 8780 on all interfaces, the same port the frame is sent to, with broadcast
            // enabled.
            clientSocket = new DatagramSocket(BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));
            clientSocket.setBroadcast(true);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, BROADCAST_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);

            byte[] receiveData = new byte[100];


            System.out.println("SENT PACKET");

            DatagramPacket receiveEchoedPacket = new DatagramPacket(receiveData, 100);
            // Both packets wrap the same array, so the reply overwrites the echo; bytes past the
            // reply's length can still hold echo bytes.
            DatagramPacket receivePacket = new DatagramPacket(receiveData, 100);

            // Set before either receive, so each of the two reads can wait up to 3 s.
            clientSocket.setSoTimeout(3000);

            // Receive echoed packet
            clientSocket.receive(receiveEchoedPacket);

            System.out.println("RECEIVED ECHO. ");

            clientSocket.receive(receivePacket);

            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);


            for (byte b : receivePacket.getData()) {
                System.out.print(String.format("", b));
            }

            System.out.println("");
            System.out.println("END RECEIVED PACKET");

            clientSocket.close();
            // Returns the backing array, not a copy trimmed to getLength(), so callers get all 100
            // bytes.
            return receivePacket.getData();
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{0x00};
        }


    }

    /**
     * Sends plugMacAddress as UTF-8 text after the 10-byte header to IpAddress; a 17-character
     * string gives a 27-byte frame. Returns the 100-byte reply buffer, null when either receive
     * times out, or an empty array on any other failure.
     */
    public static byte[] queryMac(String plugMacAddress, InetAddress IpAddress, int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_QUERY_BY_MAC);
        packet.setSerial(new byte[]{});

        byte [] macBytes = plugMacAddress.getBytes(Charset.forName("UTF-8"));
        // A signed byte: a string over 127 encoded bytes makes the array size or the arraycopy
        // below throw before the try.
        byte macLength = (byte)macBytes.length;

        // The payload starts at offset 10, so the header from getBytes must fit in bytes 0–9.
        byte [] data = new byte [10 + macLength];

        packet.setLength(new byte[]{});

        byte [] headerBytes = packet.getBytes();

        System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
        System.arraycopy(macBytes, 0, data, 10, macLength);

        int sum = 0;

        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }

        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        DatagramSocket clientSocket = null;
        try {
            // Runs inside the try before the socket opens, so every call takes at least 6 s.
            Thread.sleep(6000);
            clientSocket = new DatagramSocket(BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));
            clientSocket.setBroadcast(true);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IpAddress, BROADCAST_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);



            byte[] receiveEchoedData = new byte[100];
            byte[] receiveData = new byte[100];

            System.out.println("SENT QUERY MAC PACKET");

            clientSocket.setSoTimeout(3000);

            // This inner catch turns a timeout into null; bind, send and other failures reach the
            // outer catch and return an empty array.
            try {

                DatagramPacket receiveEchoedPacket = new DatagramPacket(receiveEchoedData, 100);
                DatagramPacket receivePacket = new DatagramPacket(receiveData, 100);

                // Receive echoed packet
                clientSocket.receive(receiveEchoedPacket);

                System.out.println("RECEIVED ECHO. ");

                for (byte b : receiveEchoedPacket.getData()) {
                    System.out.print(String.format("", b));
                }

                clientSocket.receive(receivePacket);

                System.out.println("RECEIVED 1 QUERY MAC PACKET: ");

                System.out.println(receivePacket.getAddress());

                clientSocket.close();
                // The full 100-byte buffer; the reply's length is not passed on.
                return receivePacket.getData();
            }
            catch( SocketTimeoutException e ) {
                System.out.println("Timeout reached!!! " + e );
                clientSocket.close();
                return null;
            }

        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String stackTrace = errors.toString();
            System.out.println(stackTrace);
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{};
        }


    }

    /**
     * Same frame and exchange as queryMac, but returns the sender address of the reply, or null on
     * a timeout or any other failure.
     */
    public static InetAddress queryIPForMac(String plugMacAddress, InetAddress IpAddress, int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_QUERY_BY_MAC);
        packet.setSerial(new byte[]{});

        byte [] macBytes = plugMacAddress.getBytes(Charset.forName("UTF-8"));
        byte macLength = (byte)macBytes.length;

        byte [] data = new byte [10 + macLength];

        packet.setLength(new byte[]{});

        byte [] headerBytes = packet.getBytes();

        System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
        System.arraycopy(macBytes, 0, data, 10, macLength);

        int sum = 0;

        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }

        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        DatagramSocket clientSocket = null;
        try {
            Thread.sleep(6000);
            clientSocket = new DatagramSocket(BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));
            clientSocket.setBroadcast(true);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IpAddress, BROADCAST_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);



            byte[] receiveEchoedData = new byte[100];
            byte[] receiveData = new byte[100];

            System.out.println("SENT QUERY MAC PACKET");

            clientSocket.setSoTimeout(3000);

            try {

                DatagramPacket receiveEchoedPacket = new DatagramPacket(receiveEchoedData, 100);
                DatagramPacket receivePacket = new DatagramPacket(receiveData, 100);

                // Receive echoed packet
                clientSocket.receive(receiveEchoedPacket);

                System.out.println("RECEIVED ECHO. ");

                for (byte b : receiveEchoedPacket.getData()) {
                    System.out.print(String.format("", b));
                }

                clientSocket.receive(receivePacket);

                System.out.println("RECEIVED 1 QUERY MAC PACKET: ");

                System.out.println(receivePacket.getAddress());

                clientSocket.close();
                // The sender of the second datagram, the one read after the echo.
                return receivePacket.getAddress();
            }
            catch( SocketTimeoutException e ) {
                System.out.println("Timeout reached!!! " + e );
                clientSocket.close();
                return null;
            }

        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String stackTrace = errors.toString();
            System.out.println(stackTrace);
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return null;
        }


    }

    /**
     * Sends CMD_SETUP_WIFI with length-prefixed SSID and password to PLUG_IP:PLUG_PORT from a
     * system-chosen port. Returns the 10000-byte reply buffer, or {0x00} on failure or a 6 s
     * timeout. It reads a single datagram and skips no echo.
     */
    public static byte[] onboard(String ssid, String password, int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_SETUP_WIFI);

        byte [] ssidBytes = ssid.getBytes(Charset.forName("UTF-8"));
        // Signed bytes: an SSID or password over 127 encoded bytes makes an arraycopy below throw
        // before the try, so the exception reaches the caller.
        byte ssidLength = (byte)ssidBytes.length;

        byte [] passBytes = password.getBytes(Charset.forName("UTF-8"));
        byte passLength = (byte)passBytes.length;

        packet.setSerial(new byte[]{});

        // Example: a 4-byte SSID and 8-byte password give 24 bytes: SSID length at 10, SSID at
        // 11–14, password length at 15, password at 16–23.
        byte [] data = new byte [10 + 1 + ssidBytes.length + 1 + passBytes.length];

        packet.setLength(new byte[]{});

        byte [] headerBytes = packet.getBytes();
        System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
        data[10] = ssidLength; 								// SSID length
        System.arraycopy(ssidBytes, 0, data, 11, ssidLength); // Copy SSID
        data[10 + ssidLength + 1] = passLength;				// Password length
        System.arraycopy(passBytes, 0, data, 12 + ssidLength, passLength); // Copy Password

        int sum = 0;
        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }
        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        DatagramSocket clientSocket = null;
        try {
            System.out.println("SEND PACKET");
            clientSocket = new DatagramSocket();
            InetAddress IPAddress = InetAddress.getByName(PLUG_IP);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, PLUG_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);
            clientSocket.setSoTimeout(6000);
            byte[] receiveData = new byte[10000];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);
            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);
            clientSocket.close();
            return receivePacket.getData();
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{0x00};
        }
    }

    /**
     * Broadcasts CMD_SETUP_ONBOARD to BROADCAST_IP in a fixed 94-byte frame: header, host padded
     * to 32 bytes, port in 4 little-endian bytes, token padded to 48 bytes with zeros. Returns the
     * 100-byte reply buffer read after the echo, or {0x00} on any failure.
     */
    public static byte[] cloud_onboard(String serverHost, int serverPort, String setupToken, int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_SETUP_ONBOARD);

        byte [] hostBytes = serverHost.getBytes(Charset.forName("UTF-8"));
        byte [] data = new byte [10 + 32 + 4 + 48];
        byte [] hostBytes32 = new byte[32];
        // The host must encode to at most 32 bytes and the token to at most 48; longer input makes
        // arraycopy throw before the try.
        System.arraycopy(hostBytes, 0, hostBytes32, 0, hostBytes.length);


        // ByteBuffer writes big-endian, so reversing gives little-endian: 8080 (0x1F90) goes from
        // 00 00 1F 90 to 90 1F 00 00.
        byte [] port = ByteBuffer.allocate(4).putInt(serverPort).array();

        byte [] reversedPort = new byte [4];

        reversedPort[0] = port[3];
        reversedPort[1] = port[2];
        reversedPort[2] = port[1];
        reversedPort[3] = port[0];

        byte [] tokenBytes = setupToken.getBytes(Charset.forName("UTF-8"));
        byte [] tokenBytes48 = new byte[48];
        System.arraycopy(tokenBytes, 0, tokenBytes48, 0, tokenBytes.length);

        packet.setSerial(new byte[]{});

        packet.setLength(new byte[]{});

        byte [] headerBytes = packet.getBytes();
        System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
        // Offsets follow headerBytes.length while the array size assumes 10, so the header must be
        // 10 bytes for the token to end at index 93.
        System.arraycopy(hostBytes32, 0, data, headerBytes.length, hostBytes32.length); // Copy host
        System.arraycopy(reversedPort, 0, data, headerBytes.length + hostBytes32.length, reversedPort.length);
        System.arraycopy(tokenBytes48, 0, data, headerBytes.length + hostBytes32.length + reversedPort.length, tokenBytes48.length);

        int sum = 0;
        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }
        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        System.out.println("-");
        DatagramSocket clientSocket = null;
        try {
            System.out.println("SEND CLOUD PACKET");
            InetAddress IPAddress = InetAddress.getByName(BROADCAST_IP);
            clientSocket = new DatagramSocket(BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));

            clientSocket.setBroadcast(true);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, BROADCAST_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);
            clientSocket.setSoTimeout(6000);
            // A datagram arriving during this 1 s sleep waits in the socket's receive queue; each
            // receive below then waits up to 6 s.
            Thread.sleep(1000);

            byte[] receiveEchoedData = new byte[100];
            byte[] receiveData = new byte[100];

            // Receive echoed packet
            DatagramPacket receiveEchoedPacket = new DatagramPacket(receiveEchoedData, 100);

            clientSocket.receive(receiveEchoedPacket);

            System.out.println("RECEIVED ECHO.");

            DatagramPacket receivePacket = new DatagramPacket(receiveData, 100);

            clientSocket.receive(receivePacket);

            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);

            clientSocket.close();

            return receivePacket.getData();
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{0x00};
        }
    }

    /**
     * Builds the same 94-byte frame as the broadcast overload but sends it to address without
     * enabling broadcast, and reads one datagram with no echo skipped. Returns the 10000-byte
     * reply buffer, or null on timeout or any other failure, including a null address.
     */
    public static byte[] cloud_onboard(String serverHost, int serverPort, InetAddress address, String setupToken, int retries) {
        PhoenixHeader packet = new PhoenixHeader();

        packet.setCode(CMD_SETUP_ONBOARD);

        byte [] hostBytes = serverHost.getBytes(Charset.forName("UTF-8"));
        byte [] data = new byte [10 + 32 + 4 + 48];
        byte [] hostBytes32 = new byte[32];
        System.arraycopy(hostBytes, 0, hostBytes32, 0, hostBytes.length);


        byte [] port = ByteBuffer.allocate(4).putInt(serverPort).array();

        byte [] reversedPort = new byte [4];

        reversedPort[0] = port[3];
        reversedPort[1] = port[2];
        reversedPort[2] = port[1];
        reversedPort[3] = port[0];

        byte [] tokenBytes = setupToken.getBytes(Charset.forName("UTF-8"));
        byte [] tokenBytes48 = new byte[48];
        System.arraycopy(tokenBytes, 0, tokenBytes48, 0, tokenBytes.length);

        packet.setSerial(new byte[]{});

        packet.setLength(new byte[]{});

        byte [] headerBytes = packet.getBytes();
        System.out.println(data.length);
        System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
        System.arraycopy(hostBytes32, 0, data, headerBytes.length, hostBytes32.length); // Copy host
        System.arraycopy(reversedPort, 0, data, headerBytes.length + hostBytes32.length, reversedPort.length);
        System.arraycopy(tokenBytes48, 0, data, headerBytes.length + hostBytes32.length + reversedPort.length, tokenBytes48.length);

        int sum = 0;
        for (int i=0; i<data.length; i++) {
            sum += data[i];
        }
        // Only this frame adds 256 first, which raises index 7 by one: a sum of 300 becomes 556
        // (0x22C), storing 0x2C and 0x02.
        sum += 256;
        data[6] = (byte)(sum & 0xFF);
        data[7] = (byte)((sum >> 8) & 0xFF);

        for (byte b : data) {
            System.out.print(String.format("", b));
        }

        System.out.println("-");
        DatagramSocket clientSocket = null;
        try {
            System.out.println("SEND CLOUD PACKET");
            clientSocket = new DatagramSocket(BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));

            // getHostName may do a reverse name lookup before the send.
            System.out.println(address.getHostName());
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, BROADCAST_PORT);
            System.out.println(new String(sendPacket.getData()));
            clientSocket.send(sendPacket);

            clientSocket.setSoTimeout(6000);

            try {
                byte[] receiveData = new byte[10000];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                clientSocket.receive(receivePacket);
                System.out.println("RECEIVED PACKET: ");
                String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
                System.out.println(receivedText);

                clientSocket.close();

                return receivePacket.getData();
            }
            catch( SocketTimeoutException e ) {
                System.out.println("Timeout reached!!! " + e );
                clientSocket.close();
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return null;
        }
    }

    /**
     * Waits up to 6 s for any datagram on a new socket with a system-chosen port. Returns the
     * 10000-byte buffer, or {0x00} on timeout or error.
     */
    public static byte[] receivePacket() {
        DatagramSocket clientSocket = null;
        try {
            byte[] receiveData = new byte[10000];
            clientSocket = new DatagramSocket();
            clientSocket.setSoTimeout(6000);
            // The result is discarded; it matters only when the lookup throws, which returns
            // {0x00}.
            InetAddress.getByName(PLUG_IP);


            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);
            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);
            clientSocket.close();
            return receivePacket.getData();
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{0x00};
        }
    }
}
