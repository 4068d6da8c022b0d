package com.zennora.ezplug.network;

import java.io.UnsupportedEncodingException;

/**
 * Provides functions to perform common data type conversions on the network
 */

public class EZByteConversion {

    /**
     * Hexadecimal characters into binary
     */
    public static byte[] hex2Byte(String hex) {
        if (hex == null)
            return null;
        hex = hex.trim();
        int len = hex.length();
        if (len == 0 || len % 2 == 1)
            return null;
        byte[] b = new byte[len / 2];
        for (int i = 0; i < hex.length(); i += 2)
            b[i / 2] = (byte) Integer.decode(
                    "0X" + hex.substring(i, i + 2)).intValue();
        return b;
    }

    /**
     * ASCII converted to binary code
     */
    public static byte[] ascii2Byte(String asc)
            throws UnsupportedEncodingException {
        if (asc == null)
            return null;
        asc = asc.trim();
        if (asc.length() == 0)
            return null;
        return asc.getBytes("UTF-8");
    }

    /**
     * Decimal port number to two bytes, low byte first
     */
    public static byte[] port2Byte(int port) {
        return new byte[] { (byte) port, (byte) (port >>> 8) };
    }

    /**
     * Decimal digit to a byte
     */
    public static byte int2Byte(int num) {
        return (byte) num;
    }

    /**
     * test
     */
    public static void main(String args[]) {
        hex2Byte("EEEE");
        try {
            ascii2Byte("192.168.0.103");
            port2Byte(221);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
