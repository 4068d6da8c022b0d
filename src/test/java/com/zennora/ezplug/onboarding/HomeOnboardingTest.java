/*
 * Runs the HOME onboarding through the app and checks what reaches the HomeDevice, with a fresh
 * HomeDevice started against the shared cloud before each test and stopped after it. One test
 * drives the setup screens through Phone. One checks that Phoenix calls end when the device is
 * silent. One checks the layout of the cloud onboarding packet that Phoenix sends to the device
 * found by its MAC.
 */
package com.zennora.ezplug.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zennora.ezplug.AppRun;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.onboarding.devices.Phoenix;
import com.zennora.ezplug.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import standin.HomeDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeOnboardingTest extends AppRun {
    private HomeDevice home;

    @Before
    public void startDevice() throws IOException {
        home = HomeDevice.start(cloud);
    }

    @After
    public void stopDevice() {
        home.stop();
    }

    @Test
    public void homeFlowChecksTheNetworkAndHandsTheDeviceTheHomeWifi() {
        // Tapping next while on the home Wi-Fi must be refused: the app only goes on once the
        // phone is on the device's own network.
        Phone phone = logIn().tap("fab").tap("homeCell").tap("next").allow().wifi("HomeNet").tap("next");
        assertEquals("You are not connected to your WIFIPLUG HOME", phone.toast());

        phone.wifi("WIFIPLUG-HOME").tap("next");
        phone.type("ssid", "HomeNet").type("password", "hunter22").tap("next").tap("next");
        assertTrue(phone.screen().contains("! Please enter a name for your new device"));

        phone.type("deviceName", "Meter").tap("next");
        // Waits at most 10 seconds, polling every 100 ms, because the joining screen only shows
        // once the device has taken the settings.
        long end = System.currentTimeMillis() + 10000;
        while (!phone.screen().contains("Joining your network...") && System.currentTimeMillis() < end) phone.settle(100);
        assertTrue(phone.screen(), phone.screen().contains("Joining your network..."));
        // Gives the device time to record the settings before they are read back.
        phone.settle(500);
        assertEquals("HomeNet", home.ssid());
        assertEquals("hunter22", home.password());
    }

    @Test
    public void callsToASilentDeviceEnd() throws Exception {
        // Stopping the device first leaves nothing to answer, so each call below must time out on
        // its own.
        home.stop();
        ExecutorService call = Executors.newSingleThreadExecutor();
        // Each call runs on its own thread with a 10-second limit, so a call that hangs fails the
        // test with a TimeoutException instead of blocking it; a silent device is expected to give
        // the single byte 0.
        assertArrayEquals(new byte[]{0}, call.submit(() -> Phoenix.queryDevice(0)).get(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{0}, call.submit(() -> Phoenix.onboard("HomeNet", "hunter22", 0)).get(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{0}, call.submit(() -> Phoenix.cloud_onboard("device-cloud.example", 5623, "token", 0)).get(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{0}, call.submit(Phoenix::receivePacket).get(10, TimeUnit.SECONDS));
        call.shutdown();
    }

    @Test
    public void theDeviceFoundByItsMacJoinsTheListWithTheSetupToken() throws IOException {
        Phone phone = logIn();
        final AtomicReference<String> token = new AtomicReference<>();
        WPDevices.setupHome(new WPAPICallback() {
            @Override
            public void onSuccess(Call call, JsonObject info) {
                token.set(info.get("setupToken").getAsString());
            }

            @Override
            public void onError(String errorMsg, IOException e) {
            }
        });
        // Lets the asynchronous callback run so that token holds the setup token before it is
        // used.
        phone.settle();
        InetAddress device = Phoenix.queryIPForMac(home.mac().toLowerCase(), InetAddress.getByName("127.255.255.255"), 0);

        // The device's address is on this machine, so the app reads back its own packet.
        byte[] sent = Phoenix.cloud_onboard("device-cloud.example", 5623, device, token.get(), 0);
        assertEquals("PH", new String(sent, 0, 2));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(sent, 2, 6));
        assertEquals(6, sent[8]);
        assertEquals("device-cloud.example", new String(sent, 10, 32).trim());
        // The port is stored low byte first: 0xF7 + 0x15 × 256 = 247 + 5376 = 5623.
        assertArrayEquals(new byte[]{(byte) 0xF7, 0x15, 0, 0}, Arrays.copyOfRange(sent, 42, 46));
        // The token fills a 48-byte field, so bytes 46 to 93 make the packet 94 bytes.
        assertEquals(token.get(), new String(sent, 46, 48).trim());
        int sum = 0;
        // The checksum is the unsigned sum of all 94 bytes except the two bytes at 6 and 7 that
        // hold it, stored there low byte first.
        for (int i = 0; i < 94; i++) sum += i == 6 || i == 7 ? 0 : sent[i] & 0xFF;
        assertEquals(sum, (sent[6] & 0xFF) | (sent[7] & 0xFF) << 8);

        phone.tap("fab").back();
        // Reopening the list shows the onboarded HOME with zero readings.
        assertTrue(phone.screen().contains("HOME\n0 V, 0.0 A, 0 W"));
    }
}
