/*
 * Walks the add-device flows from the chooser behind the fab. Each test moves the phone between
 * the home Wi-Fi and the device's own network with Wifi.join, then checks what the device servers
 * (LegacyPlug, GlassPlusDevice) received and what the app showed. The device servers and an
 * optional extra HTTP server are started inside single tests and stopped in stopDevices. One test
 * replaces the default uncaught-exception handler to collect background crashes, and the handler
 * saved at construction is put back after every test. One test repoints the ezplug.server property
 * to other servers to check how the app handles a cloud that refuses or garbles registration.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.onboarding.GlassOnboardingActivity;
import com.zennora.ezplug.onboarding.HomeOnboardingActivity;
import com.zennora.ezplug.onboarding.LegacyOnboardingActivity;
import com.zennora.ezplug.onboarding.devices.GlassPlus;
import com.zennora.ezplug.start.Phone;
import com.zennora.ezplug.start.Wifi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.GlassPlusDevice;
import standin.LegacyPlug;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends AppRun {
    private LegacyPlug plug;
    private GlassPlusDevice glass;
    private HttpServer web;
    /** What the app's background threads threw: on a phone that closes the app. */
    private final List<Throwable> crashes = new ArrayList<>();
    /**
     * The default handler as it was when this test instance was built, restored in stopDevices so
     * a replacement made by one test does not reach the next.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stopDevices() throws IOException {
        // Each field is null unless the test started that server, and a test that stops its plug
        // early sets the field back to null so it is not stopped twice.
        if (plug != null) plug.stop();
        if (glass != null) glass.stop();
        if (web != null) web.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Logged in on the home Wi-Fi, with the device's own network in range, at the device chooser. */
    private Phone chooser(String deviceSsid, String deviceBssid) {
        // inRange appends to the scan results, so both networks show. Joining HomeNet last makes
        // the app start on the home Wi-Fi.
        Wifi.inRange("HomeNet", "0a:1b:2c:3d:4e:5f");
        Wifi.inRange(deviceSsid, deviceBssid);
        Wifi.join("HomeNet");
        return logIn().tap("fab");
    }

    /** A web server in the cloud's place that answers every request with this page. */
    private String page(String html) throws IOException {
        final byte[] bytes = html.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // The body length is known up front, so the response goes out with a fixed length, and
            // every path under "/" gets the same page.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        web.start();
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    /** On the plug's network, hands the legacy setup the home Wi-Fi and goes home; the toast it ends with. */
    private static String sendHomeWifi(Phone phone, String plugSsid) {
        // The phone must be on the plug's network when Next is tapped and back on HomeNet for the
        // registration. settle(1500) gives the background steps time, and the toast is the last
        // one shown.
        Wifi.join(plugSsid);
        phone.type("deviceName", "Bedside lamp").type("password", "hunter22").tap("nextButton");
        Wifi.join("HomeNet");
        return phone.settle(1500).toast();
    }

    private static String ssid() {
        // The assertions compare this with the network name in double quotes, the form the
        // connection info reports.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getSSID();
    }

    @Test
    public void eachCellOpensItsFlow() {
        Phone phone = logIn();
        // The three legacy cells all open LegacyOnboardingActivity and differ only in the setup
        // title. Back must return to MainActivity before the next cell is tried.
        String[][] cells = {{"WiFiPlug\u2082", "Setup WiFiPlug\u2082"}, {"MINI", "Setup MINI"}, {"POWER", "Setup POWER"}};
        for (String[] cell : cells) {
            phone.tap("fab").tap(cell[0]);
            assertTrue(phone.activity() instanceof LegacyOnboardingActivity);
            assertTrue(phone.screen().contains(cell[1]));
            phone.back();
            assertTrue(phone.activity() instanceof MainActivity);
        }
        phone.tap("fab").tap("GLASS+");
        assertTrue(phone.activity() instanceof GlassOnboardingActivity);
        phone.back().tap("fab").tap("HOME");
        assertTrue(phone.activity() instanceof HomeOnboardingActivity);
    }

    @Test
    public void legacyPlugGetsTheHomeWifiAndShowsInTheList() throws IOException {
        plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 1, "1.2.7");
        // allow() grants the permission prompt, after which the app joins the plug's network
        // itself, as ssid() shows.
        Phone phone = chooser("PTS-WiFi", "a4:7b:2c:10:20:30").tap("POWER").tap("continueButton").allow();
        assertEquals("\"PTS-WiFi\"", ssid());
        Wifi.join("PTS-WiFi");
        phone.type("deviceName", "Bedside lamp").type("password", "hunter22").tap("nextButton");
        Wifi.join("HomeNet");
        phone.settle(1500);
        assertEquals("Successfully added device.", phone.toast());
        // The plug must have received the home SSID, the typed password and a result port, joined
        // here with spaces into one string.
        assertEquals("HomeNet hunter22 1681", plug.ssid + " " + plug.password + " " + plug.resultPort);
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.screen().contains("Bedside lamp"));

        plug.stop();
        plug = null;
        // The added scan entry has the same SSID and a new BSSID. join sets the BSSID for every
        // match, so the last entry wins and the phone's access point becomes the :31 one.
        Wifi.inRange("PTS-WiFi", "a4:7b:2c:10:20:31");
        phone.tap("fab").tap("MINI").tap("continueButton");
        Wifi.join("PTS-WiFi");
        phone.type("deviceName", "Desk fan").type("password", "hunter22").tap("nextButton").settle(500);
        Wifi.join("HomeNet");
        phone.settle(1500);
        // The plug's server is stopped, so nothing answers and the app reports it failed to hear
        // from the device; the device must not be added to the list.
        assertEquals(phone.activity().getString(R.string.fail_to_receive_from_device), phone.toast());
        phone.back();
        assertFalse(phone.screen().contains("Desk fan"));
    }

    @Test
    public void legacyPlugUnderItsOtherNameIsJoinedAndSetUp() throws IOException {
        plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 0, "1.0.4");
        // The same legacy flow must work when the plug's network carries this other name.
        Phone phone = chooser("Wifino1", "a4:7b:2c:10:20:30").tap("MINI").tap("continueButton").allow();
        assertEquals("\"Wifino1\"", ssid());
        Wifi.join("Wifino1");
        phone.type("deviceName", "Bedside lamp").type("password", "hunter22").tap("nextButton");
        // The plug's network has no internet: the registration waits for the home Wi-Fi
        assertNotEquals("Successfully added device.", phone.settle(1500).toast());
        Wifi.join("HomeNet");
        assertEquals("Successfully added device.", phone.settle(1500).toast());
    }

    @Test
    public void legacySetupGoesOnAfterARotation() throws IOException {
        plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 1, "1.2.7");
        Phone phone = chooser("PTS-WiFi", "a4:7b:2c:10:20:30").tap("POWER").tap("continueButton").allow();
        Wifi.join("PTS-WiFi");
        phone.type("deviceName", "Bedside lamp").type("password", "hunter22").tap("nextButton");
        // The activity is recreated while the setup is under way, and the setup must still reach
        // the success toast once the phone is back home.
        phone.activity().recreate();
        Wifi.join("HomeNet");
        phone.settle(1500);
        assertEquals("Successfully added device.", phone.toast());
    }

    @Test
    public void legacyRegistrationTheCloudRefusesOrGarblesFails() throws IOException {
        plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 1, "1.2.7");
        Phone phone = chooser("PTS-WiFi", "a4:7b:2c:10:20:30");
        // The location permission is granted up front, so the loop below needs no allow() step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The cloud at a moved address answers 404; a hotspot's sign-in page answers 200 with HTML
        String[] servers = {System.getProperty("ezplug.server") + "/moved", page("<html><body>Sign in</body></html>")};
        for (String server : servers) {
            // The property is changed before each round, so that round's registration goes to this
            // server.
            System.setProperty("ezplug.server", server);
            // Clears earlier toasts so showedToast only sees those from this round.
            ShadowToast.reset();
            phone.tap("MINI").tap("continueButton");
            sendHomeWifi(phone, "PTS-WiFi");
            // The device list that shows again then reports the same server's answer in a toast of its own
            assertTrue(ShadowToast.showedToast("Setup unsuccessful. Could not register device with cloud."));
            assertTrue(phone.activity() instanceof MainActivity);
            // Reopens the chooser so the next round starts where this one did.
            phone.tap("fab");
        }
    }

    @Test
    public void legacySetupGivesUpWhenThePhoneStaysOnThePlugsNetwork() throws IOException {
        plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 0, "1.2.7");
        Phone phone = chooser("PTS-WiFi", "a4:7b:2c:10:20:30").tap("MINI").tap("continueButton").allow();
        Wifi.join("PTS-WiFi");
        phone.type("deviceName", "Bedside lamp").type("password", "hunter22").tap("nextButton");
        String failed = phone.activity().getString(R.string.fail_to_add_master_device);
        // Polls for up to 45 seconds in 500 ms settles until the failure toast shows. The assert
        // after the loop then reports the actual toast if time ran out.
        long end = System.currentTimeMillis() + 45000;
        while (!failed.equals(phone.toast()) && System.currentTimeMillis() < end) phone.settle(500);
        assertEquals(failed, phone.toast());
    }

    @Test
    public void legacySetupShowsItsErrors() {
        // Next is tapped without a device name and the name field gets the error. With a name but
        // the phone still on HomeNet, the setup refuses to begin.
        Phone phone = chooser("PTS-WiFi", "a4:7b:2c:10:20:30").tap("MINI").tap("nextButton");
        assertEquals("Please enter a name for your device", ((TextView) phone.find("deviceName")).getError().toString());
        phone.type("deviceName", "Lamp").type("password", "hunter22").tap("nextButton");
        assertEquals("Could not begin setup. Please connect to your WIFIPLUG device.", phone.toast());
    }

    @Test
    public void glassPlusGetsItsSwitchCountAndTheHomeWifi() throws IOException {
        // The six bytes match the BSSID given to the chooser below, and the SSID ends in their
        // last two bytes.
        glass = GlassPlusDevice.start(50000, new byte[] {0x5c, (byte) 0xcf, 0x7f, 0x12, 0x34, 0x56}, 3);
        // The second continueButton tap comes after allow(), on the next step of the GLASS+ flow.
        Phone phone = chooser("WP-GLASS-3456", "5c:cf:7f:12:34:56").tap("GLASS+").tap("continueButton").allow().tap("continueButton");
        assertEquals("\"WP-GLASS-3456\"", ssid());
        Wifi.join("WP-GLASS-3456");
        // The app needs time after the join to find the GLASS+ and report it on screen; the screen
        // text is the assertion's message on failure.
        phone.settle(3000);
        assertTrue(phone.screen(), phone.screen().contains("Found WP-GLASS-3456."));
        ImageView image = (ImageView) phone.find("onboardingTwoImage");
        // The drawable is checked by the resource it was created from, read through its shadow.
        assertEquals(R.drawable.glass3secondary, shadowOf(image.getDrawable()).getCreatedFromResId());
        phone.type("deviceName", "Hall lights").type("password", "hunter22").tap("nextButton").settle(1500);
        // The device must have received the home SSID, the typed password and an encryption value,
        // joined with spaces.
        assertEquals("HomeNet hunter22 2", glass.ssid + " " + glass.password + " " + glass.encryption);
        assertTrue(phone.screen().contains(phone.activity().getString(R.string.device_configure_network)));
        // The registration waits for the phone's internet (ping -c 1 google.com): the start's run goes on from here.
    }

    @Test
    public void glassPlusFlowGoesOnAfterARotation() throws IOException {
        glass = GlassPlusDevice.start(50000, new byte[] {0x5c, (byte) 0xcf, 0x7f, 0x12, 0x34, 0x56}, 3);
        Phone phone = chooser("WP-GLASS-3456", "5c:cf:7f:12:34:56").tap("GLASS+").tap("continueButton").allow();
        // The activity is recreated between the permission step and the next continue, and the
        // search must still find the device.
        phone.activity().recreate();
        phone.settle().tap("continueButton");
        Wifi.join("WP-GLASS-3456");
        phone.settle(3000);
        assertTrue(phone.screen(), phone.screen().contains("Found WP-GLASS-3456."));
    }

    @Test
    public void glassPlusAnswerAfterTheUserLeftIsNoCrash() throws IOException {
        // Exceptions from background threads are collected instead of passed to the saved handler,
        // so a crash shows up in the assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        glass = GlassPlusDevice.start(50000, new byte[] {0x5c, (byte) 0xcf, 0x7f, 0x12, 0x34, 0x56}, 3);
        Phone phone = chooser("WP-GLASS-3456", "5c:cf:7f:12:34:56").tap("GLASS+").tap("continueButton").allow().tap("continueButton");
        // The app asks the GLASS+ a second after joining it; the user cancels the search and leaves before that
        Wifi.join("WP-GLASS-3456");
        // Two backs leave the flow before the app's delayed request. settle(2000) runs past that
        // delay, so any answer handled on a closed screen would throw now.
        phone.back().back().settle(2000);
        assertFalse(phone.activity() instanceof GlassOnboardingActivity);
        // Comparing the list's text means a failure prints the crashes themselves.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void glassPlusCallsEndWhenTheDeviceIsSilent() throws Exception {
        // No GLASS+ device server runs here, so both calls must give up by themselves within 10
        // seconds. updatePort returns null and getInformation returns a single zero byte. get
        // throws TimeoutException if either call hangs.
        ExecutorService call = Executors.newSingleThreadExecutor();
        assertNull(call.submit(GlassPlus::updatePort).get(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {0}, call.submit(GlassPlus::getInformation).get(10, TimeUnit.SECONDS));
        call.shutdown();
    }
}
