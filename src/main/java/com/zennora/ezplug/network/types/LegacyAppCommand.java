/*
 * Names single-byte opcode values for the header's opcode byte; the heartbeat value needs a cast
 * because 0xfb is outside the signed byte range.
 */
package com.zennora.ezplug.network.types;

public class LegacyAppCommand {

    public static final byte CMD_CONNREQUEST = 0x0;
    public static final byte CMD_LOGINPERMIT = 0x1;
    public static final byte CMD_LOGIN = 0x2;
    public static final byte CMD_LOGINRESPONSE = 0x3;

    public static final byte CMD_DEVICERESPONSE = 0x9;

    public static final byte CMD_HEARTBEAT = (byte) 0xfb;

}
