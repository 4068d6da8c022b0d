package com.zennora.ezplug.network;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to a legacy plug on its own network over TCP (WPAPI.DEVICE_ADDRESS:WPAPI.DEVICE_PORT).
 *
 * 1. Sends the configuration command: new EZCommand(ssid, password, WPAPI.SERVER_IP,
 *    WPAPI.SERVER_DEVICE_PORT).toByte().
 * 2. Reads the plug's answer, in the EZCommand header form:
 *      0-1  EE EE
 *      2    version (00)
 *      3    length: the whole answer in bytes, header included (unsigned)
 *      4-5  sn (00 00)
 *      6-9  checksum (00 00 00 00)
 *      10   encoding (01 = device information)
 *      11   majorType (unsigned)
 *      12.. firmware version, ASCII, up to the length
 * 3. Sends the result command: new EZCommand(WPAPI.SERVER_DEVICE_PORT).toResultByte()
 *    (EE EE 00 0D 00 00 00 00 00 00 02, then the port low byte first), then closes.
 */
public class EZDeviceProxy {
    private static final int HEADER_LENGTH = 11;
    private static final int TIMEOUT = 10000;

    public static int majorType;
    public static String currentFirmwareVersionStr;

    public void sendInitCommand(String ssid, String password) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            out.write(new EZCommand(ssid, password, WPAPI.SERVER_IP, WPAPI.SERVER_DEVICE_PORT).toByte());
            out.flush();

            byte[] header = new byte[HEADER_LENGTH];
            in.readFully(header);
            int length = header[3] & 0xFF;
            if ((header[0] & 0xFF) != 0xEE || (header[1] & 0xFF) != 0xEE || length <= HEADER_LENGTH) {
                throw new IOException("Unexpected answer from the device");
            }
            byte[] body = new byte[length - HEADER_LENGTH];
            in.readFully(body);

            majorType = body[0] & 0xFF;
            currentFirmwareVersionStr = new String(body, 1, body.length - 1, "US-ASCII");
            Log.i("WPLUG", "Device type " + majorType + ", firmware " + currentFirmwareVersionStr);

            out.write(new EZCommand(WPAPI.SERVER_DEVICE_PORT).toResultByte());
            out.flush();
        } finally {
            socket.close();
        }
    }
}
