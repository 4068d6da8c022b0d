package com.zennora.ezplug.onboarding.devices.types;

/**
 * The 10-byte header of the HOME (Phoenix) UDP packets; the body follows at byte 10.
 *
 *   0-1  magic 0x50 0x48 ("PH")
 *   2-3  serial, big-endian (HomeStepThreeFragment reads a reply's serial here)
 *   4-5  length, big-endian
 *   6-7  checksum, low byte first: left 0 here; Phoenix fills in the sum of all packet bytes
 *   8    code (command or response)
 *   9    reserved, 0
 *
 * Length and serial take up to two bytes each, right-aligned; an empty array leaves 0.
 */
public class PhoenixHeader {
    private byte code;
    private byte[] length = new byte[0];
    private byte[] serial = new byte[0];

    public void setCode(byte code) {
        this.code = code;
    }

    public void setLength(byte[] length) {
        this.length = length;
    }

    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    public byte[] getBytes() {
        byte[] header = new byte[10];
        header[0] = 0x50;
        header[1] = 0x48;
        copyRightAligned(serial, header, 2);
        copyRightAligned(length, header, 4);
        header[8] = code;
        return header;
    }

    private static void copyRightAligned(byte[] value, byte[] header, int offset) {
        int n = Math.min(2, value.length);
        System.arraycopy(value, value.length - n, header, offset + 2 - n, n);
    }
}
