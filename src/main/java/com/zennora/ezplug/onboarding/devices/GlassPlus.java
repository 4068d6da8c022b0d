/*
 * Talks to a device over UDP at a fixed host and port 50000. Each call builds a command frame that
 * starts with 0x01 and a command byte, appends a one-byte sum of all frame bytes, sends it on a
 * fresh socket and closes that socket before returning. updatePort and getInformation wait up to 3
 * seconds for one reply and return its bytes trimmed to the received length. onboard never reads a
 * reply; it reports through an OnboardingResponse callback after up to 15 send attempts.
 */
package com.zennora.ezplug.onboarding.devices;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class GlassPlus {

    /**
     * Resolved by InetAddress.getByName on every call, so a failed name lookup shows up as each
     * method's failure result.
     */
    private static String GLASS_LOCAL_IP = "";
    /**
     * UDP port all three commands are sent to; replies are read on the sending socket's own
     * system-chosen port.
     */
    private static int GLASS_LOCAL_PORT = 50000;

    private static String REMOTE_SERVER = "";


    /**
     * Chooses the encryption byte onboard writes at index 5: OPEN 0x00, WEP 0x01, WPA 0x02.
     */
    public static enum EncryptionType {
        OPEN,
        WEP,
        WPA,
    };


    /**
     * Sends the 0x51/0xc3 command carrying REMOTE_SERVER as length-prefixed UTF-8 text and returns
     * the reply bytes, or null on any failure including the 3 s timeout.
     */
    public static byte[] updatePort() {

        // Printed as signed decimals, so the type shows as 81 and 0xc3 shows as -61.
        byte typ = (byte)0x51;
        System.out.print("" + typ + "; ");
        byte subtyp = (byte)0xc3;
        System.out.print("" + subtyp);
        byte [] serverBytes = REMOTE_SERVER.getBytes(Charset.forName("UTF-8"));
        // One signed byte, so the name must encode to at most 127 bytes: at 200 bytes len becomes
        // -56, the array size is -48 and NegativeArraySizeException is thrown outside the try.
        byte len = (byte)serverBytes.length;
        // Example: a 10-byte name gives 18 bytes, with 13 at index 2, the name at 7–16 and the
        // checksum at 17.
        byte [] data = new byte [4 + 3 + len + 1];
        data[0] = 0x01;									// index 0 - const
        data[1] = (byte)0xc1;							// index 1 - const
        data[2] = (byte)(3 + len);	// index 2 - payload length
        data[3] = 0x00; 								// index 3
        data[4] = typ; 									// index 4 - type
        data[5] = subtyp; 								// index 5 - subtype
        data[6] = len;								// index 6 - length
        for (int i = 0; i < serverBytes.length; i++) {
            data[7 + i] = serverBytes[i];
        }

        // calculate checksum
        int sum = 0;
        // The checksum slot is still zero here, so it adds nothing; bytes are added as signed
        // values.
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }

        // The remainder can be negative, but the byte cast keeps only the low eight bits, which
        // equal those of an unsigned sum mod 256.
        sum %= 256;

        data[7 + serverBytes.length] = (byte)sum;

        DatagramSocket clientSocket = null;
        try {
            clientSocket = new DatagramSocket();
            // On expiry receive throws SocketTimeoutException, which the catch turns into null.
            clientSocket.setSoTimeout(3000);

            InetAddress IPAddress = InetAddress.getByName(GLASS_LOCAL_IP);

            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, GLASS_LOCAL_PORT);
            clientSocket.send(sendPacket);

            System.out.println("SENDING PACKET: ");

            for (byte b : data) {
                System.out.print(String.format("", b));
            }

            System.out.println("");

            // A datagram longer than this buffer is cut to 10000 bytes by receive.
            byte[] receiveData = new byte[10000];

            System.out.println("WAITING: ");

            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);

            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);
            clientSocket.close();
            return Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
        } catch (Exception e) {
            System.out.println(e.toString());
            // The socket is still null when its own construction threw.
            if (clientSocket != null) clientSocket.close();
            return null;
        }
    }


    /**
     * Sends the fixed 5-byte 0x75 query and returns the reply bytes; on failure it returns {0x00}
     * instead of null, which looks the same as a one-byte reply of zero.
     */
    public static byte[] getInformation() {

        byte[] data = new byte[4 + 1];
        data[0] = 0x01;
        data[1] = (byte)0x75;
        data[2] = 0x00;
        data[3] = 0x00;

        // calculate checksum
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }

        sum %= 256;

        // Worked value: 0x01 + 0x75 = 118, so the checksum byte is 0x76.
        data[4] = (byte)sum;

        DatagramSocket clientSocket = null;
        try {
            clientSocket = new DatagramSocket();
            clientSocket.setSoTimeout(3000);

            InetAddress IPAddress = InetAddress.getByName(GLASS_LOCAL_IP);

            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, GLASS_LOCAL_PORT);
            clientSocket.send(sendPacket);

            byte[] receiveData = new byte[10000];

            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);

            System.out.println("RECEIVED PACKET: ");
            String receivedText = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println(receivedText);
            clientSocket.close();
            return Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
        } catch (Exception e) {
            System.out.println(e.toString());
            if (clientSocket != null) clientSocket.close();
            return new byte[]{0x00};
        }
    }

    /**
     * Blocks the calling thread; success means only that two sends raised no exception. After 15
     * failed attempts onError gets code 0 and the last exception message.
     */
    public static void onboard(EncryptionType authMode, String ssid, String password, OnboardingResponse responder) {
        int encryption;
        // A null authMode throws NullPointerException here, before any callback.
        switch (authMode) {

            case WEP:
                encryption = 0x01;
                break;
            case WPA:
                encryption = 0x02;
                break;
            case OPEN:
            default:
            encryption = 0x00;
        }


        byte [] ssidBytes = ssid.getBytes(Charset.forName("UTF-8"));
        // Signed bytes: an SSID or password over 127 encoded bytes makes arraycopy throw outside
        // the try, so responder is never called.
        byte ssidLength = (byte)ssidBytes.length;

        byte [] passBytes = password.getBytes(Charset.forName("UTF-8"));
        byte passLength = (byte)passBytes.length;

        // Example: a 4-byte SSID and 8-byte password give 21 bytes: 16 at index 2, SSID at 7–10,
        // password length at 11, password at 12–19, checksum at 20.
        byte [] data = new byte [4 + 3 + ssidBytes.length + 1 + passBytes.length + 1];

        System.out.println(data.length);

        data[0] = 0x01;							// index 0 - const
        data[1] = 0x70;							// index 1 - const
        // Counts everything between the 4-byte header and the final checksum byte.
        data[2] = (byte)(data.length - 5);			// index 2 - payload length
        data[3] = 0x00; 								// index 3
        data[4] = 0x01; 								// index 4
        data[5] = (byte)encryption; 								// index 5 - encryption
        data[6] = ssidLength;								// index 6 - length
        System.arraycopy(ssidBytes, 0, data, 7, ssidLength);
        data[7 + ssidLength] = passLength;
        System.arraycopy(passBytes, 0, data, 8 + ssidLength, passLength);

        // calculate checksum
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }

        sum %= 256;

        data[data.length -1] = (byte)sum;

        String exceptionMessage = "Network was unreachable";

        // Each failed attempt can cost the 1 s gap plus the 1.5 s pause, so onError may come after
        // about 37 s.
        for (int i=0; i<15; i++) {
            DatagramSocket clientSocket = null;
            try {
                clientSocket = new DatagramSocket();

                InetAddress IPAddress = InetAddress.getByName(GLASS_LOCAL_IP);

                DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, GLASS_LOCAL_PORT);
                // The frame goes out twice, 1 s apart, and no reply is read.
                clientSocket.send(sendPacket);
                Thread.sleep(1000);
                clientSocket.send(sendPacket);
                System.out.println("SENDING PACKET: ");

                for (byte b : data) {
                    System.out.print(String.format("", b));
                }

                System.out.println("");

                clientSocket.close();
                // An empty string, since no response packet is ever read.
                responder.onSuccess("");
                return;
            } catch (SocketException e) {
                System.out.println("Network unreachable, retrying");
                exceptionMessage = e.getMessage();
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            }
            if (clientSocket != null) clientSocket.close();
            try {
                // An interrupt during this pause is caught and ignored, and the loop goes on.
                Thread.sleep(1500);
            } catch(Exception ie) {

            }
        }

        responder.onError(0, exceptionMessage);
        return;

    }
}
