/*
 * Covers the Groups tab through Phone, against the account logIn opens, which has a group named
 * Living room. groups logs in and opens the tab. reload goes to Devices and back, which makes the
 * list fetch again, so the checks see the server's state and not just the last tap. One test
 * drives GroupAdapter directly, with groups parsed by WPAPI.gson, to check how rows are reused.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.reflect.TypeToken;
import com.zennora.ezplug.adapters.GroupAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.start.Phone;
import com.zennora.ezplug.types.WPGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppRun {

    private Phone groups() {
        return logIn().tap("Groups");
    }

    /** Leaves the tab and comes back, so the list is fetched again. */
    private static Phone reload(Phone phone) {
        return phone.tap("Devices").tap("Groups");
    }

    private static boolean switchedOn(Phone phone) {
        return ((Checkable) phone.find("toggleGroupSwitch")).isChecked();
    }

    @Test
    public void theGroupSwitchTurnsAllItsMembersOffAndOn() {
        Phone phone = groups();
        assertTrue(phone.screen().contains("Living room"));
        // Living room starts switched on.
        assertTrue(switchedOn(phone));

        phone.tap("toggleGroupSwitch");
        assertEquals("Switched off group", phone.toast());
        // reload fetches the list again, so this reads the state the cloud kept, not the switch
        // that was just tapped.
        assertFalse(switchedOn(reload(phone)));

        phone.tap("toggleGroupSwitch");
        assertEquals("Turned on group", phone.toast());
        assertTrue(switchedOn(reload(phone)));
    }

    @Test
    public void aRowRecycledFromAnOfflineGroupTakesTapsForAnOnlineOne() {
        // Porch has one offline device with no switches, and Lounge one online device with its
        // switch on.
        ArrayList<WPGroup> groups = WPAPI.gson.fromJson("[{\"groupName\":\"Porch\",\"deviceList\":[{\"onLine\":false,\"power\":[]}]},"
                + "{\"groupName\":\"Lounge\",\"deviceList\":[{\"onLine\":true,\"power\":[{\"on\":true}]}]}]",
                new TypeToken<ArrayList<WPGroup>>() {}.getType());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GroupAdapter adapter = new GroupAdapter(activity, groups);
        // The offline group's row is built first, with no view to reuse.
        View row = adapter.getView(0, null, new ListView(activity));
        // Passing that row back as the view to reuse makes the adapter refill it for Lounge, and
        // its switch must come back enabled.
        assertTrue(adapter.getView(1, row, new ListView(activity)).findViewById(R.id.toggleGroupSwitch).isEnabled());
    }

    @Test
    public void aFailedRefreshStopsTheSpinner() {
        Phone phone = groups();
        // Pointing at port 1 on loopback makes the refresh fail.
        System.setProperty("ezplug.server", "http://127.0.0.1:1");
        phone.pull("list");
        // The spinner must stop after a failure, not only after success.
        assertFalse(((SwipeRefreshLayout) phone.find("groupSwipeContainer")).isRefreshing());
    }

    @Test
    public void newGroupIsCreatedWithTheTickedDevices() {
        Phone phone = groups().tap("fab");
        phone.tick("Kettle").tap("addGroupButton");
        // Without a name the server refuses the request, and the screen stays open so the user can
        // correct it.
        assertEquals("Invalid request.", phone.toast());
        assertTrue(phone.activity() instanceof NewGroupActivity);

        phone.type("groupName", "Bedroom").tick("Hall switch").tap("addGroupButton");
        assertEquals("Successfully created group", phone.toast());
        // A successful create returns to the main screen.
        assertTrue(phone.activity() instanceof MainActivity);

        String dialog = phone.tap("Bedroom").screen();
        // The dialog lists every device in the account with a box each. Kettle and Hall switch are
        // ticked, the two chosen when the group was made.
        assertTrue(dialog, dialog.contains("Desk lamp\n[ ] \nKettle\n[x] \nHall switch\n[x] \nHeater\n[ ] "));
    }

    @Test
    public void editDialogRenamesAddsAndRemovesMembers() {
        Phone phone = groups().tap("Living room");
        String dialog = phone.screen();
        assertTrue(dialog, dialog.contains("Desk lamp\n[x] \nKettle\n[x] \nHall switch\n[ ] \nHeater\n[ ] "));

        // An empty name is refused, and no success toast appears.
        phone.type("groupName", "").tap("Save");
        assertEquals("Invalid request.", phone.toast());
        assertFalse(ShadowToast.showedToast("Group successfully updated"));

        // tick toggles a box, so Desk lamp is removed and Heater added.
        phone.type("groupName", "Lounge").tick("Desk lamp").tick("Heater").tap("Save");
        assertEquals("Group successfully updated", phone.toast());
        reload(phone);
        assertFalse(phone.screen().contains("Living room"));
        // Heater is offline: the group's switch is off and takes no taps
        assertFalse(switchedOn(phone));
        assertFalse(phone.find("toggleGroupSwitch").isEnabled());

        dialog = phone.tap("Lounge").screen();
        assertTrue(dialog, dialog.contains("Desk lamp\n[ ] \nKettle\n[x] \nHall switch\n[ ] \nHeater\n[x] "));
    }

    @Test
    public void swipeRightOpensTheGroupsTimersToAddAndDelete() {
        // The same row gestures as on Devices: 0.4 to the right opens timers, 0.8 opens boost, and
        // a left swipe offers delete.
        Phone phone = groups().swipe("Living room", 0.4f);
        assertTrue(phone.activity() instanceof TimerActivity);
        assertTrue(phone.screen().contains("No timers yet"));

        // Only Monday is ticked, and the date and time are left as the picker sets them.
        phone.tap("fab").tap("repeatMon").tap("saveButton");
        assertEquals("Timer successfully added", phone.toast());
        assertTrue(phone.activity() instanceof TimerActivity);
        assertTrue(phone.screen().contains("Mon"));

        phone.swipe("Mon", -0.4f).tap("Delete");
        assertEquals("Timer successfully deleted", phone.toast());
        assertTrue(phone.screen().contains("No timers yet"));
    }

    @Test
    public void farRightSwipeBoostsTheGroupForThePickedMinutes() {
        Phone phone = groups().swipe("Living room", 0.8f);
        assertTrue(phone.screen().contains("Boost group"));
        ((NumberPicker) phone.find("boostNumberPicker")).setValue(30);
        // The expected time is taken on both sides of the tap, so one of them still matches if a
        // minute ends during the tap.
        String before = inMinutes(30);
        phone.tap("Start boost");
        String after = inMinutes(30);
        assertEquals("Boost activated", phone.toast());

        String timers = phone.swipe("Living room", 0.4f).screen();
        assertTrue(timers, timers.contains(before) || timers.contains(after));
        assertTrue(timers.contains("Does not repeat"));
    }

    /** The time a timer row shows for now plus these minutes. */
    private static String inMinutes(int minutes) {
        // For example, a time of 7 hours and 5 minutes renders as 7:05, with the day and month
        // padded to two digits and the month made one-based.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return String.format("%02d/%02d/%d %d:%02d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @Test
    public void swipeLeftDeletesTheGroup() {
        Phone phone = groups().swipe("Living room", -0.4f);
        assertTrue(phone.screen().contains("Delete group"));
        phone.tap("Delete");
        assertEquals("Group successfully deleted", phone.toast());
        assertTrue(phone.screen().contains("No groups yet"));
    }
}
