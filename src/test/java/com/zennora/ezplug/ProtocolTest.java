/*
 * Checks the byte layouts the app sends: the GlassPlus onboarding datagram, the legacy server's
 * login packet and EZCommand packets, plus the EZByteConversion helpers. Expected packets are
 * assembled with bytes, which writes strings as UTF-8 and integers as single bytes. The onboarding
 * test binds a UDP socket on loopback port 50000 and reads what GlassPlus.onboard sends there.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennora.ezplug.network.EZByteConversion;
import com.zennora.ezplug.network.EZCommand;
import com.zennora.ezplug.network.LegacyAppProtocol;
import com.zennora.ezplug.network.types.LegacyAppHeader;
import com.zennora.ezplug.onboarding.devices.GlassPlus;
import com.zennora.ezplug.onboarding.devices.OnboardingResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** The packets the app builds for the devices and the legacy app server. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * ByteArrayOutputStream.write(int) keeps only the low eight bits of each integer. Strings get
     * no length prefix, so callers pass each length as a separate integer.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] text = ((String) part).getBytes(StandardCharsets.UTF_8);
                out.write(text, 0, text.length);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void glassPlusOnboardPacketHasItsLayoutAndByteSum() throws Exception {
        // The socket is bound before onboard runs so the datagram has somewhere to land, and the
        // five-second timeout keeps receive from waiting forever.
        try (DatagramSocket device = new DatagramSocket(50000, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            final String[] answer = new String[1];
            // The SSID and password are each four characters but five UTF-8 bytes, so the length
            // bytes of 5 show that lengths count bytes, not characters.
            GlassPlus.onboard(GlassPlus.EncryptionType.WPA, "Caf\u00e9", "p\u00e4ss", new OnboardingResponse() {
                @Override
                public void onError(int code, String message) {
                    answer[0] = "error";
                }

                @Override
                public void onSuccess(String responsePacket) {
                    answer[0] = "sent";
                }
            });
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            device.receive(packet);
            // Only the received length is kept from the 64-byte buffer.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            byte[] body = bytes(0x01, 0x70, 14, 0x00, 0x01, 0x02, 5, "Caf\u00e9", 5, "p\u00e4ss");
            // The last byte is the sum of every byte before it, each read unsigned, modulo 256.
            int sum = 0;
            for (byte b : body) sum += b & 0xFF;
            assertArrayEquals(bytes(0x01, 0x70, 14, 0x00, 0x01, 0x02, 5, "Caf\u00e9", 5, "p\u00e4ss", sum & 0xFF), data);
            assertEquals("sent", answer[0]);
        }
    }

    @Test
    public void legacyLoginPacketCarriesItsLengthChecksumAndGzippedBody() throws Exception {
        // A quote in the password checks that the JSON body escapes it and reads it back intact.
        byte[] packet = LegacyAppProtocol.login("demo@example.com", "se\"cret");
        LegacyAppHeader header = LegacyAppHeader.getHeaderFromMessage(packet);
        assertArrayEquals(bytes(0xAA, 0xAA), header.getMagic());
        // The length field covers the whole packet, header included.
        assertEquals(packet.length, header.getLength());
        assertEquals(2, header.getOpcode());

        byte[] unsummed = packet.clone();
        // The checksum is MD5 over the packet with its four checksum bytes, at offsets 9 to 12,
        // set to zero. The header keeps digest bytes 0, 4, 8 and 12.
        Arrays.fill(unsummed, 9, 13, (byte) 0);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(unsummed);
        assertArrayEquals(new byte[] {md5[0], md5[4], md5[8], md5[12]}, header.getChecksum());

        JSONObject body = LegacyAppProtocol.getBody(packet);
        assertEquals("demo@example.com", body.getString("name"));
        assertEquals("se\"cret", body.getString("pass"));
        // Cut to its first 14 bytes, the packet gives an object with no keys.
        assertEquals(0, LegacyAppProtocol.getBody(Arrays.copyOf(packet, 14)).length());

        // Each login takes the next serial, and 255 wraps to 0.
        int serial = header.getSerial()[0] & 0xFF;
        byte[] next = LegacyAppProtocol.login("demo@example.com", "secret");
        assertEquals((serial + 1) % 256, LegacyAppHeader.getHeaderFromMessage(next).getSerial()[0] & 0xFF);
    }

    @Test
    public void ezCommandsCarryTheirLengthAndThePortLowByteFirst() throws Exception {
        // Port 1681 is 0x0691, and it is written low byte first as 0x91 then 0x06.
        byte[] config = new EZCommand("HomeNet", "pw1", "cloud.example", 1681).toByte();
        // Length 39 = 11 header bytes + (1+7) + (1+3) + (1+13) + 2 port bytes, and it is stored in
        // the fourth byte.
        assertArrayEquals(bytes(0xEE, 0xEE, 0, 39, 0, 0, 0, 0, 0, 0, 0,
                7, "HomeNet", 3, "pw1", 13, "cloud.example", 0x91, 0x06), config);
        assertEquals(config.length, config[3]);
        // The result packet is the 11 header bytes, with 2 in the last of them, plus the two port
        // bytes: 13 in all.
        assertArrayEquals(bytes(0xEE, 0xEE, 0, 13, 0, 0, 0, 0, 0, 0, 2, 0x91, 0x06), new EZCommand(1681).toResultByte());
        // An empty password still writes its zero length byte, so the packet is 39 − 3 = 36 bytes.
        assertArrayEquals(bytes(0xEE, 0xEE, 0, 36, 0, 0, 0, 0, 0, 0, 0,
                7, "HomeNet", 0, 13, "cloud.example", 0x91, 0x06), new EZCommand("HomeNet", "", "cloud.example", 1681).toByte());

        // hex2Byte trims surrounding spaces and accepts either letter case.
        assertArrayEquals(bytes(0xEE, 0x0A), EZByteConversion.hex2Byte(" EE0a "));
        // An odd number of hex digits gives null.
        assertNull(EZByteConversion.hex2Byte("EEE"));
        // ascii2Byte trims only the ends, so the inner space stays in the bytes.
        assertArrayEquals(bytes("x y"), EZByteConversion.ascii2Byte(" x y "));
        // Input that is only spaces gives null.
        assertNull(EZByteConversion.ascii2Byte("  "));
    }
}
