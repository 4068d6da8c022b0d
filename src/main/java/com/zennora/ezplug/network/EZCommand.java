/*
 * Assembles device command packets by concatenating fields into byte arrays. The four-argument
 * constructor prepares a configuration packet carrying SSID, password, server domain name and
 * port, which toByte serialises. The port-only constructor prepares a shorter packet, which
 * toResultByte serialises. Both set a zero sequence number and checksum and precompute the total
 * length byte; they differ in the encoding byte, 00 versus 02.
 */
package com.zennora.ezplug.network;

import java.io.UnsupportedEncodingException;

/**
 * Builds the device command packets: the configuration command and the
 * result command.
 */
public class EZCommand {
    private byte head[];
    private byte version;
    private byte length;// head + version + length +sn + checksum + encoding + params
    private byte sn[];
    /**
     * Set to four zero bytes in both constructors.
     */
    private byte checksum[];
    private byte encoding[];
    private byte ssidLength;
    private byte ssid[];
    private byte passwordLength;
    private byte password[];
    private byte dnLength;
    private byte domainName[];
    private byte port[];// low-> high
    private byte results[];

    /**
     * ascii2Byte trims its input, so leading and trailing spaces are dropped. For null or blank
     * input it returns null, and only the password falls back to an empty array; a null or blank
     * ssid or domainName throws NullPointerException at .length.
     */
    public EZCommand(String ssid, String password, String domainName, int port)
            throws UnsupportedEncodingException {
        head = EZByteConversion.hex2Byte("EEEE");
        version = EZByteConversion.hex2Byte("00")[0];
        encoding = EZByteConversion.hex2Byte("00");
        sn = EZByteConversion.hex2Byte("0000");
        this.ssid = EZByteConversion.ascii2Byte(ssid);
        this.ssidLength = EZByteConversion.int2Byte(this.ssid.length);
        this.password = EZByteConversion.ascii2Byte(password);
        if (this.password == null) this.password = new byte[0]; // an open network has no password
        this.passwordLength = EZByteConversion.int2Byte(this.password.length);
        this.domainName = EZByteConversion.ascii2Byte(domainName);
        this.dnLength = EZByteConversion.int2Byte(this.domainName.length);
        this.port = EZByteConversion.port2Byte(port);
        this.checksum = EZByteConversion.hex2Byte("00000000");

        // Fixed fields total 16 bytes (2 head, 1 version, 1 length, 2 sn, 4 checksum, 1 encoding,
        // three 1-byte length prefixes, 2 port). With SSID "Home" (4), password "secret12" (8) and
        // domain "example.com" (11) this gives 39. int2Byte keeps only the low 8 bits, so totals
        // above 255 wrap.
        length = EZByteConversion
                .int2Byte(head.length + 1 + 1 + sn.length + checksum.length
                        + encoding.length + 1 + this.ssid.length + 1
                        + this.password.length + 1 + this.domainName.length
                        + this.port.length);
    }

    /**
     * Always 13 bytes: 11 fixed bytes plus the 2 port bytes, low byte first. For example, port
     * 8080 (0x1F90) becomes 0x90 then 0x1F.
     */
    public EZCommand(int port) throws UnsupportedEncodingException {
        head = EZByteConversion.hex2Byte("EEEE");
        version = EZByteConversion.hex2Byte("00")[0];
        sn = EZByteConversion.hex2Byte("0000");
        encoding = EZByteConversion.hex2Byte("02");
        results = EZByteConversion.port2Byte(port);
        this.checksum = EZByteConversion.hex2Byte("00000000");

        length = EZByteConversion.int2Byte(head.length + 1 + 1 + sn.length
                + checksum.length + encoding.length + results.length);

    }

    /**
     * Needs the port-only constructor, the only one that sets results; otherwise results is null
     * and appendByteArray throws.
     */
    public byte[] toResultByte() {
        byte b[] = null;
        b = appendByte(head, version);
        b = appendByte(b, length);
        b = appendByteArray(b, sn);
        b = appendByteArray(b, checksum);
        b = appendByteArray(b, encoding);
        b = appendByteArray(b, results);
        return b;
    }

    /**
     * Needs the four-argument constructor; otherwise ssid is null and this throws.
     */
    public byte[] toByte() {
        byte b[] = null;
        b = appendByte(head, version);
        b = appendByte(b, length);
        b = appendByteArray(b, sn);
        b = appendByteArray(b, checksum);
        b = appendByteArray(b, encoding);
        b = appendByte(b, this.ssidLength);
        b = appendByteArray(b, this.ssid);
        b = appendByte(b, this.passwordLength);
        b = appendByteArray(b, password);
        b = appendByte(b, this.dnLength);
        b = appendByteArray(b, domainName);
        b = appendByteArray(b, port);
        return b;
    }

    /**
     * Returns a new array holding b1 then b2; neither input is modified.
     */
    private byte[] appendByteArray(byte[] b1, byte[] b2) {
        byte b[] = new byte[b1.length + b2.length];
        int i = 0;
        for (; i < b1.length; i++) {
            b[i] = b1[i];
        }
        for (; i < b.length; i++) {
            b[i] = b2[i - b1.length];
        }
        return b;
    }

    private byte[] appendByte(byte[] b1, byte b2) {
        byte b[] = new byte[b1.length + 1];
        int i = 0;
        for (; i < b1.length; i++) {
            b[i] = b1[i];
        }
        b[b.length - 1] = b2;
        return b;
    }
}
