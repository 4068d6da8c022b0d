/*
 * Builds and reads packets for the legacy binary protocol: a LegacyAppHeader followed by a body
 * run through the Bayonet gzip helpers. login puts a header and compressed JSON credentials
 * together, then writes a checksum over the whole packet back into the header. getBody drops the
 * 14-byte header and turns the rest back into JSON. Every outgoing header takes its number from
 * the shared serial counter, which cycles from 0 to 255.
 */
package com.zennora.ezplug.network;

import android.util.Log;

import com.zennora.ezplug.network.types.LegacyAppCommand;
import com.zennora.ezplug.network.types.LegacyAppHeader;
import com.zennora.ezplug.utils.Bayonet;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONObject;

public class LegacyAppProtocol{

    public static final String APP_IP = "cloud-server.example";
    public static final int APP_PORT = 2091;

    public static int serial = 0;

    /**
     * Returns the current serial and then advances it, wrapping after 255: with serial at 254
     * successive calls return 254, 255, then 0.
     */
    public static int getSerial(){
        int temp = serial;

        Log.i("KMB", "Current serial of packet: " + temp);
        /* Serial wraps around after 255 */
        if(serial == 255){
            serial = 0;
        } else {
            serial++;
        }

        return temp;
    }

    /**
     * Returns a header object from the message passed in
     * @return returns a LegacyAppHeader object
     */
    public LegacyAppHeader getHeader(byte[] message){
        return LegacyAppHeader.getHeaderFromMessage(message);
    }

    /**
     * Returns a json object holding the information received from the server
     */
    public static JSONObject getBody(byte[] message) {
        /* Body starts after the 14 byte header */
        byte[] body = Arrays.copyOfRange(message, 14, message.length);

        // Returns an empty object when the body is empty or decompression gives null, and null
        // when anything in the try throws; the slice above runs outside the try, so message must
        // hold at least 14 bytes.
        JSONObject returner = null;

        try {
            if (body.length != 0) {
                Log.i("KMB", Integer.toString(body.length));
                byte[] packet = Bayonet.decompressWithGzip(body);
                if (packet != null) {
                    returner = new JSONObject(new String(packet, "UTF-8"));
                } else {
                    returner = new JSONObject();
                }
            } else {
                returner = new JSONObject();
            }
        } catch (Exception e){
            Log.i("KMB", e.getMessage());
            returner = null;
        }

        return returner;
    }

    public static byte[] login(String username, String password){
        System.out.println("ATTEMPTING TO LOGIN");
        LegacyAppHeader header = new LegacyAppHeader();
        header.setOpcode(LegacyAppCommand.CMD_LOGIN);
        header.setSerial(getSerial());

        // JSONObject.quote adds the surrounding quotes and escapes, so a quote or backslash in the
        // credentials cannot break the JSON.
        String data = "{\"name\":" + JSONObject.quote(username) + ", \"pass\":" + JSONObject.quote(password) + "}";
        byte[] compressedData = Bayonet.compressWithGzip(data.getBytes(Charset.forName("UTF-8")));
        // The length field counts header plus compressed body, so a 20-byte body behind a 14-byte
        // header gives 34.
        header.setLength(compressedData.length + header.getBytes().length);

        byte[] headerAsBytes = header.getBytes();
        byte[] packet = new byte[headerAsBytes.length + compressedData.length];

        System.arraycopy(headerAsBytes, 0, packet, 0, headerAsBytes.length);
        System.arraycopy(compressedData, 0, packet, headerAsBytes.length, compressedData.length);

        // The checksum covers the whole packet, including whatever bytes 9 to 12 hold before its
        // four bytes overwrite them below.
        byte[] checksum = LegacyAppHeader.calculateChecksum(packet);

        System.out.println("Calculated checksum");
        for(byte b : checksum){
            System.out.print(String.format("0y%02X, ", b));
        }

        packet[9] = checksum[0];
        packet[10] = checksum[1];
        packet[11] = checksum[2];
        packet[12] = checksum[3];

        for(byte b: packet){
            System.out.print(String.format("0x%02X, ", b));
        }

        System.out.println(packet.toString());

        return packet;
    }

}
