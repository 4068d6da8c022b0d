/*
 * Drives the Devices tab end to end through Phone, which taps, types, swipes and reads the screen
 * back as text, against the CloudServer that AppRun starts and logIn signs into. Most tests use
 * the account the server starts with. seed restarts the server with a given device list and points
 * the app at the new port through the ezplug.server system property, so it must run before logIn
 * or Phone.launch. Other tests point that property at a throwaway HTTP server, or hold the cloud
 * object's monitor for half a second, to test bad and slow answers. Power screens are also built
 * directly with Robolectric so a test can pause, stop and resume them.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPICallback;
import com.sun.net.httpserver.HttpServer;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.CloudServer;

/** The Devices tab's jobs (12-17) through the app's screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppRun {

    /** Starts the cloud anew with these devices (JSON array) instead of the example account's. */
    private void seed(String devices) throws IOException {
        // The running server is stopped before a new one is started from the seed.
        cloud.stop();
        // The seed goes through a temporary file because CloudServer.start is given a File, and
        // deleteOnExit removes it when the JVM ends.
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        try (FileWriter out = new FileWriter(seed)) {
            // The devices text is spliced in unchanged, so callers must pass a valid JSON array.
            // The account then holds this one user with those devices.
            out.write("{\"users\":[{\"username\":\"demo@example.com\",\"password\":\"secret\",\"devices\":" + devices + "}]}");
        }
        // Port 0 lets the OS pick a free port, which is why the property below must be rewritten
        // with cloud.port().
        cloud = CloudServer.start(0, seed);
        System.setProperty("ezplug.server", "http://127.0.0.1:" + cloud.port());
    }

    /**
     * Phone resolves a query of the form "id in row text", so this finds the view with that id
     * inside the list row showing rowText.
     */
    private static View inRow(Phone phone, String id, String rowText) {
        return phone.find(id + " in " + rowText);
    }

    /**
     * Only valid for views that implement Checkable, such as the row switches; any other view
     * fails the cast.
     */
    private static boolean on(Phone phone, String id, String rowText) {
        return ((Checkable) inRow(phone, id, rowText)).isChecked();
    }

    @Test
    public void listShowsEachTypeAndPullingRefreshesIt() throws IOException {
        // Three record shapes: one with only an onLine flag, one with a single named power entry,
        // and one with two unnamed power entries.
        seed("[{\"id\":\"00a1b2c3d4e511\",\"name\":\"Old plug\",\"majorType\":65,\"onLine\":true},"
                + "{\"id\":\"00a1b2c3d4e512\",\"name\":\"Porch\",\"majorType\":64,\"power\":[{\"on\":true,\"name\":\"Lamp\"}]},"
                + "{\"id\":\"00a1b2c3d4e513\",\"name\":\"Stairs\",\"majorType\":64,\"power\":[{\"on\":false},{\"on\":true}]}]");
        Phone phone = logIn();
        String screen = phone.screen();
        // In the screen text each row's lines follow one another, and a switch reads [ ] when
        // unticked or [x] when ticked.
        assertTrue(screen, screen.contains("Old plug\nConnected and online\n[ ]"));
        assertTrue(screen, screen.contains("Porch\nLamp\n[x]"));
        // Unnamed switches are labelled by position, counting from 1.
        assertTrue(screen, screen.contains("Stairs\nSwitch 1\n[ ] \nSwitch 2\n[x]"));

        // The plug is switched on through the API directly, so the app's list is not involved. The
        // callback only closes the response.
        WPDevices.changeDeviceStatus("00a1b2c3d4e511", true, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        // settle lets the request finish. The row still shows the old state, because nothing has
        // fetched the list again.
        phone.settle();
        assertFalse(on(phone, "toggleSwitch", "Old plug"));
        // Pulling the list to refresh is what fetches the new state.
        phone.pull("list");
        assertTrue(on(phone, "toggleSwitch", "Old plug"));

        // Reseeding with an empty array and launching again shows the empty view in place of rows.
        seed("[]");
        phone = Phone.launch();
        assertTrue(phone.find("empty").isShown());
    }

    @Test
    public void listShowsAnErrorWhenTheServerAnswersWithAPage() throws IOException {
        Phone phone = logIn();
        // Port 0 picks a free port. Every path answers with status 502 and an HTML page, so the
        // body the app reads is not JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            System.setProperty("ezplug.server", "http://127.0.0.1:" + gateway.getAddress().getPort());
            phone.pull("list");
            // The toast reports the unparsable body, not the 502 status.
            assertEquals("Couldn't parse the response from the server", phone.toast());
        } finally {
            // Stopping in finally releases the port even when the assertion fails.
            gateway.stop(0);
        }
    }

    @Test
    public void switchesPlugsAndEachGlassSwitchAndOfflineDevicesRefuse() {
        // The first tap switches the lamp off, which shows it starts on in the seeded account.
        Phone phone = logIn().tap("toggleSwitch in Desk lamp");
        assertEquals("Switched off: Desk lamp", phone.toast());
        phone.tap("toggleSwitchTwo in Hall switch");
        assertEquals("Switched on: Hall switch", phone.toast());
        // Switch one is turned off and switch three on, so the detail screen below has all three
        // changed states to show.
        phone.tap("toggleSwitchOne in Hall switch").tap("toggleSwitchThree in Hall switch");
        phone.tap("Hall switch");
        assertTrue(phone.screen().contains("Switch one status:\nOff\nSwitch two status:\nOn\nSwitch three status:\nOn"));
        // Heater is offline: its switch is off and takes no taps
        phone.back().tap("toggleSwitch in Heater");
        assertFalse(on(phone, "toggleSwitch", "Heater"));
        assertFalse(inRow(phone, "toggleSwitch", "Heater").isEnabled());

        // After a refresh from the cloud, each tapped state has reached the server, while the
        // offline Heater is still off.
        phone.pull("list");
        assertFalse(on(phone, "toggleSwitch", "Desk lamp"));
        assertFalse(on(phone, "toggleSwitchOne", "Hall switch"));
        assertTrue(on(phone, "toggleSwitchTwo", "Hall switch"));
        assertTrue(on(phone, "toggleSwitchThree", "Hall switch"));
        assertTrue(on(phone, "toggleSwitch", "Kettle"));
        assertFalse(on(phone, "toggleSwitch", "Heater"));
    }

    @Test
    public void editsAGlassSwitchNamesBeepAndMacThenDeletesIt() {
        Phone phone = logIn().tap("Hall switch");
        String screen = phone.screen();
        // The detail screen lists the MAC, the type, the status and then one status line per
        // switch.
        assertTrue(screen, screen.contains("a1:b2:c3:d4:e5:03\nDevice type:\nGLASS/GLASS+\nStatus:\nOnline\nSwitch one status:\nOn\nSwitch two status:\nOff"));

        phone.tap("enableBeep");
        assertEquals("Status successfully updated", phone.toast());
        // The copy button puts the MAC text into the clipboard as the first item of the primary
        // clip.
        phone.tap("copyMacButton");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a1:b2:c3:d4:e5:03", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Edit mode is entered first, and both names are typed before a single save.
        phone.tap("editText").type("deviceName", "Front hall").type("switchTwoName", "Landing").tap("saveButton");
        assertEquals("Device successfully updated", phone.toast());
        assertTrue(phone.screen().contains("Front hall"));
        // Reopening the renamed device shows the new switch name. The beep box reads unticked
        // after the earlier toggle.
        phone.tap("Front hall");
        assertTrue(phone.screen().contains("Landing"));
        assertTrue(phone.screen().contains("Beep when switched\n[ ]"));

        // Delete asks for confirmation, hence the second tap on the dialog's Delete button.
        phone.tap("deleteDeviceButton").tap("Delete");
        assertEquals("Device successfully deleted", phone.toast());
        assertFalse(phone.screen().contains("Front hall"));
    }

    @Test
    public void takesAndRemovesAPictureRenamesAndUpdatesHomeFirmware() throws IOException {
        // photo answers the camera request with these bytes. The last intent recorded in
        // phone.outside is that request, and its EXTRA_OUTPUT is where the picture went.
        Phone phone = logIn().tap("Home meter").tap("selectDeviceImage").photo(new byte[]{1, 2, 3});
        Uri picture = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture's URI is stored in shared preferences under the device id with photoURI
        // appended.
        assertEquals(picture.toString(), prefs().getString("007C7A0A1B2C3DphotoURI", ""));
        assertTrue(phone.screen().contains("Change image"));
        phone.tap("removeDeviceImage");
        assertEquals("Successfully removed image", phone.toast());
        // Removing the image deletes the key outright, rather than leaving an empty value behind.
        assertFalse(prefs().contains("007C7A0A1B2C3DphotoURI"));

        phone.tap("editText").type("deviceName", "Meter").tap("saveButton");
        assertEquals("Device successfully updated", phone.toast());
        phone.tap("Meter").tap("updateFirmwareButton").tap("Yes");
        // The updating screen's timer is cancelled afterwards so it does not keep running past the
        // test.
        assertTrue(phone.screen().contains("Your device is updating"));
        ((EditDeviceActivity) phone.activity()).timer.cancel();
    }

    @Test
    public void powerMonitorShowsLiveReadingsAndTheCostOfAPeriod() {
        // Tapping the power image in a row opens PowerActivity for that device, showing its watts,
        // volts and amps.
        Phone phone = logIn().tap("powerImage in Kettle");
        assertTrue(phone.activity() instanceof PowerActivity);
        assertEquals("120", ((android.widget.TextView) phone.find("watts")).getText().toString());
        assertEquals("230", ((android.widget.TextView) phone.find("volts")).getText().toString());
        assertEquals("0.52", ((android.widget.TextView) phone.find("amps")).getText().toString());

        // The first save leaves the bill rate blank and gives the to date only four digits, so
        // both fields show an error instead of a cost.
        phone.tap("Cost").type("fromText", "28112026").type("toText", "3011").tap("saveButton");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("! Please enter a value."));
        // The four digits are shown reformatted with a slash, followed by the format error.
        assertTrue(screen, screen.contains("30/11  ! This date is in the incorrect format."));

        // With a rate filled in and an eight-digit to date, the same save shows the cost dialog.
        phone.type("billRate", "15").type("toText", "30112026").tap("saveButton");
        assertTrue(phone.screen(), phone.screen().contains("Energy cost\nThe total cost for this period is 47 pence"));
    }

    @Test
    public void addsAndDeletesADeviceTimer() {
        // A right swipe of 0.4 of the row opens the device's timers, while the 0.8 swipe in the
        // boost test opens the boost picker.
        Phone phone = logIn().swipe("Desk lamp", 0.4f);
        assertTrue(phone.activity() instanceof TimerActivity);
        assertTrue(phone.find("empty").isShown());

        phone.tap("fab");
        ((DatePicker) phone.find("timerDatePicker")).updateDate(2027, 0, 5);
        TimePicker time = (TimePicker) phone.find("timerTimePicker");
        time.setHour(7);
        time.setMinute(30);
        // The timer is switched on and set to repeat on two weekdays before saving.
        phone.tap("timerStatusSwitch").tap("repeatMon").tap("repeatFri").tap("saveButton");
        assertEquals("Timer successfully added", phone.toast());
        // The row shows the date day first, the hour without padding, and the repeat days as short
        // names.
        assertTrue(phone.screen(), phone.screen().contains("05/01/2027 7:30\nMon, Fri"));

        // A left swipe on the timer row asks to delete it.
        phone.swipe("05/01/2027 7:30", -0.4f).tap("Delete");
        assertEquals("Timer successfully deleted", phone.toast());
        assertTrue(phone.find("empty").isShown());
    }

    @Test
    public void boostSetsATimerThatManyMinutesAhead() {
        // The picker's value is the number of minutes the boost lasts.
        Phone phone = logIn().swipe("Kettle", 0.8f);
        ((NumberPicker) phone.find("boostNumberPicker")).setValue(45);
        Calendar at = Calendar.getInstance();
        phone.tap("Start boost");
        assertEquals("Boost activated", phone.toast());

        at.add(Calendar.MINUTE, 45);
        phone.swipe("Kettle", 0.4f);
        // Formatted the way the timer row shows it: day, month, four-digit year, then an unpadded
        // hour.
        String when = new SimpleDateFormat("dd/MM/yyyy H:mm").format(at.getTime());
        // The expected text is added to the failure message so both can be compared.
        assertTrue(phone.screen() + when, phone.screen().contains(when + "\nDoes not repeat"));
    }

    @Test
    public void scrolledRowsShowTheirOwnDevice() throws IOException {
        // Plug 0 is the only offline device. Eight online plugs and a two-switch device follow,
        // giving ten rows, so the list must scroll.
        StringBuilder devices = new StringBuilder("[{\"id\":\"00a1b2c3d4e520\",\"name\":\"Plug 0\",\"majorType\":0,\"onLine\":false}");
        for (int i = 1; i < 9; i++) devices.append(",{\"id\":\"00a1b2c3d4e52" + i + "\",\"name\":\"Plug " + i + "\",\"majorType\":0,\"onLine\":true}");
        seed(devices + ",{\"id\":\"00a1b2c3d4e529\",\"name\":\"Porch\",\"majorType\":64,\"power\":[{\"on\":false},{\"on\":true}]}]");
        Phone phone = logIn();
        ListView list = (ListView) phone.find("list");
        // The offline Plug 0 scrolls off; its row comes back for the next plug, which is online
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        // The last visible position names the plug whose row was just rebuilt from Plug 0's view.
        // Its switch must be enabled even though that view last showed an offline device.
        assertTrue(inRow(phone, "toggleSwitch", "Plug " + list.getLastVisiblePosition()).isEnabled());
        // The plugs' rows do not come back for the GLASS+ one
        while (list.getLastVisiblePosition() < 9) list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        // Once the last row is in view, it shows two switches, not the layout of a recycled plug
        // row.
        assertTrue(phone.screen(), phone.screen().contains("Porch\nSwitch 1\n[ ] \nSwitch 2\n[x]"));
    }

    @Test
    public void aSwitchTheCloudRefusesSaysSo() {
        Phone phone = logIn();
        // Another phone removes the lamp from the account
        WPDevices.delete("00a1b2c3d4e501", new WPAPICallback() {
            @Override
            public void onError(String errorText, IOException e) {
            }

            @Override
            public void onSuccess(Call call, JsonObject object) {
            }
        });
        // settle lets the delete finish. The list still shows the lamp, so its switch can be
        // tapped, and the cloud refuses the change.
        phone.settle().tap("toggleSwitch in Desk lamp");
        assertEquals("We could not mark the device as offline", phone.toast());
    }

    /** The Kettle's power screen, held by its controller to leave and come back. */
    private ActivityController<PowerActivity> kettlePower() {
        // The screen is built straight from an intent carrying the Kettle's name and id, outside
        // Phone, so the test keeps the controller and can drive its lifecycle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PowerActivity.class)
                .putExtra("deviceName", "Kettle").putExtra("deviceID", "00a1b2c3d4e502");
        // setup takes the activity through create, start and resume so its views exist.
        return Robolectric.buildActivity(PowerActivity.class, intent).setup();
    }

    private static String watts(ActivityController<PowerActivity> power) {
        return ((TextView) power.get().findViewById(R.id.watts)).getText().toString();
    }

    @Test
    public void liveReadingsGoOnAfterThePowerScreenIsLeftAndShownAgain() {
        Phone phone = logIn();
        ActivityController<PowerActivity> power = kettlePower();
        phone.settle();
        assertEquals("120", watts(power));
        // The user goes to the list, switches the Kettle off and comes back
        power.pause().stop();
        // While the power screen is stopped, the Kettle is switched off from the list.
        phone.tap("toggleSwitch in Kettle");
        // restart, start and resume bring the same instance back. The reading after settle must
        // show the new state, so updates have to continue after the screen returns.
        power.restart().start().resume();
        phone.settle();
        assertEquals("0", watts(power));
    }

    /** Holds the cloud's answers back for half a second, as a slow network does. */
    private void slowCloud() throws InterruptedException {
        // The latch releases the caller only once the thread holds the monitor, so the half-second
        // hold has begun by the time slowCloud returns.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            // Any code that synchronizes on the cloud object waits until this block ends.
            synchronized (cloud) {
                held.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
    }

    @Test
    public void aReadingThatArrivesAsThePowerScreenClosesIsDropped() throws InterruptedException {
        logIn();
        slowCloud();
        // Opened while the cloud is held, so its first reading comes late.
        ActivityController<PowerActivity> power = kettlePower();
        // The reading comes in and waits for the screen, but the user closes it first
        Thread.sleep(1000);
        // The screen is destroyed before the main looper runs whatever the reading queued.
        power.pause().stop().destroy();
        // Idling the main looper runs the queued reading after destroy. The test passes only if
        // that throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCostThatArrivesAfterTheUserLeftIsDropped() throws InterruptedException {
        // Filled in completely, so the save will ask the cloud for a cost.
        Phone phone = logIn().tap("powerImage in Kettle").tap("Cost")
                .type("billRate", "15").type("fromText", "28112026").type("toText", "30112026");
        slowCloud();
        // Save, then back before the cost comes
        phone.find("saveButton").performClick();
        // back leaves the power screen before the held answer can arrive.
        phone.back();
        assertTrue(phone.activity() instanceof MainActivity);
    }
}
