/*
 * Builds and parses a 14-byte message header laid out as 2 magic bytes, 1 extensions byte, a
 * 4-byte little-endian length, a 2-byte serial, a 4-byte checksum and 1 opcode byte. getBytes
 * writes the fields at these offsets and getHeaderFromMessage reads the same offsets back, so a
 * layout change must be made in both. calculateChecksum derives the 4 checksum bytes from an MD5
 * digest, and callers store them through setChecksum.
 */
package com.zennora.ezplug.network.types;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

public class LegacyAppHeader {

    public byte[] magic = new byte[2]; // 2byte 0xaaaa
    public byte extensions = 0x0; // 1 byte extensions
    public int length = 0; // 4 byte [encrypted data] length
    public byte[] serial = new byte[2]; // 2byte 0x0000
    public byte[] checksum = new byte[4]; // 4byte text_checksum
    public byte opcode = 0x00; // 1byte 0x2 = CMD_LOGIN

    /**
     * Defaults to magic 0xaa 0xaa and zeros everywhere else.
     */
    public LegacyAppHeader() {

        this.magic = new byte[] { (byte) 0xaa, (byte) 0xaa };
        this.extensions = (byte) 0x0;
        this.length = 0;
        this.serial = new byte[] { (byte) 0x0, (byte) 0x0 };
        this.checksum = new byte[] { (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0 };
        this.opcode = (byte) 0x0;

    }

    /**
     * The parameter order puts opcode before checksum, unlike the field order. The arrays are
     * stored as given, and getBytes expects magic and serial to have at least 2 elements and
     * checksum at least 4.
     */
    public LegacyAppHeader( byte[] magic, byte extensions, int length, byte[] serial, byte opcode, byte[] checksum) {

        this.magic = magic;
        this.extensions = extensions;
        this.length = length;
        this.serial = serial;
        this.checksum = checksum;
        this.opcode = opcode;

    }

    public byte[] getMagic() {
        return magic;
    }

    public void setMagic(byte[] magic) {
        this.magic = magic;
    }

    public byte getExtensions() {
        return extensions;
    }

    public void setExtensions(byte extensions) {
        this.extensions = extensions;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Reads the 4 bytes as little-endian, with length[0] as the lowest byte, so {0x10, 0x00, 0x00,
     * 0x00} gives 16. The array needs at least 4 elements.
     */
    public void setLength(byte[] length) {

        this.length = (length[3] & 0xff) << 24 | (length[2] & 0xff) << 16 |(length[1] & 0xff) << 8 | (length[0] & 0xff);

    }

    public byte[] getSerial() {
        return serial;
    }

    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    /**
     * Keeps only the low 16 bits, low byte first, so 258 (0x0102) becomes {0x02, 0x01}.
     */
    public void setSerial(int serialNumber) {
        this.serial = new byte[] { (byte) (serialNumber & 0xff), (byte)  ((serialNumber >> 8) & 0xff) };
    }

    public byte getOpcode() {
        return opcode;
    }

    public void setOpcode(byte opcode) {
        this.opcode = opcode;
    }

    /**
     * Keeps only the low 8 bits of the int.
     */
    public void setOpcode(int opcode) {
        this.opcode = (byte) opcode;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    /**
     * Serializes the fields in wire order into a new 14-byte array.
     */
    public byte[] getBytes() {

        byte[] header = new byte[14];

        header[0] = magic[0];
        header[1] = magic[1];
        header[2] = extensions;

        // LITTLE ENDIAN
        header[3] = (byte) (length);
        // Unsigned shifts write the length lowest byte first, so 300 (0x12C) is written as 0x2C,
        // 0x01, 0x00, 0x00, which setLength(byte[]) reads back as 300.
        header[4] = (byte) (length >>> 8);
        header[5] = (byte) (length >>> 16);
        header[6] = (byte) (length >>> 24);

        header[7] = serial[0];
        header[8] = serial[1];
        header[9] = checksum[0];
        header[10] = checksum[1];
        header[11] = checksum[2];
        header[12] = checksum[3];
        header[13] = opcode;

        return header;

    }

    /**
     * Expects at least 14 bytes, because indexing message[13] throws
     * ArrayIndexOutOfBoundsException for shorter input. Bytes after offset 13 are ignored.
     */
    public static LegacyAppHeader getHeaderFromMessage(byte[] message) {
        LegacyAppHeader header = new LegacyAppHeader();

        header.setMagic(Arrays.copyOfRange(message, 0, 2));
        header.setExtensions(message[2]);
        header.setLength(Arrays.copyOfRange(message, 3, 7));
        header.setSerial(Arrays.copyOfRange(message, 7, 9));
        header.setChecksum(Arrays.copyOfRange(message, 9, 13));
        header.setOpcode(message[13]);

        return header;
    }

    /**
     * MD5 yields 16 bytes, and the loop keeps those at indices 0, 4, 8 and 12 as the 4-byte
     * checksum. If getting the digest throws, the message is logged and null is returned, so
     * callers must check for null.
     */
    public static byte[] calculateChecksum(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] checksum = md.digest(input);
            byte[] textChecksum = new byte[4];
            int i = 0;
            for (int j = 0; j < checksum.length; j++) {
                if ((j % 4) == 0) {
                    textChecksum[i] = checksum[j];
                    i++;
                }
            }
            return textChecksum;
        } catch (Exception e) {
            Log.i("KMB", e.getMessage());
            return null;
        }
    }

}
