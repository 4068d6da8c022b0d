package com.zennora.ezplug.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennora.ezplug.AppRun;
import com.zennora.ezplug.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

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
        Phone phone = logIn().tap("fab").tap("homeCell").tap("next").allow().wifi("HomeNet").tap("next");
        assertEquals("You are not connected to your WIFIPLUG HOME", phone.toast());

        phone.wifi("WIFIPLUG-HOME").tap("next");
        phone.type("ssid", "HomeNet").type("password", "hunter22").tap("next").tap("next");
        assertTrue(phone.screen().contains("! Please enter a name for your new device"));

        phone.type("deviceName", "Meter").tap("next");
        long end = System.currentTimeMillis() + 10000;
        while (!phone.screen().contains("Joining your network...") && System.currentTimeMillis() < end) phone.settle(100);
        assertTrue(phone.screen(), phone.screen().contains("Joining your network..."));
        phone.settle(500);
        assertEquals("HomeNet", home.ssid());
        assertEquals("hunter22", home.password());
    }
}
