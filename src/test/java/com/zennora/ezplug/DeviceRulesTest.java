/*
 * Checks rules that the Devices tab's screens show, apart from any device setup flow.
 * DeviceAdapter is fed WPDevice objects parsed from JSON, EditDeviceActivity is built straight
 * from intent extras, the cost dialog is reached through a logged-in phone, and DateInputMask is
 * run on bare text.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.text.SpannableStringBuilder;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zennora.ezplug.adapters.DeviceAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.start.Phone;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.utils.DateInputMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the Devices tab's jobs rest on: state texts, MAC and load figures, cost units, the date mask. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest extends AppRun {

    @Test
    public void stateTextPerTypeScalesPowerReadingsButNotHomeOnesAndOfflineWins() {
        // Parsed with the app's own gson, so the fields come out as they would from the cloud.
        ArrayList<WPDevice> devices = WPAPI.gson.fromJson("["
                + "{\"id\":\"001\",\"majorType\":0,\"onLine\":true,\"power\":[{\"on\":true}]},"
                + "{\"id\":\"002\",\"majorType\":1,\"onLine\":true,\"power\":[{\"on\":true}],\"voltage\":2412,\"powerWatt\":31,\"current\":1234},"
                + "{\"id\":\"003\",\"majorType\":128,\"onLine\":true,\"power\":[{\"on\":true}],\"voltage\":241,\"powerWatt\":31,\"current\":1.234},"
                + "{\"id\":\"004\",\"majorType\":1,\"onLine\":false,\"power\":[{\"on\":false}],\"voltage\":2412}]",
                new TypeToken<ArrayList<WPDevice>>() {}.getType());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceAdapter adapter = new DeviceAdapter(activity, devices);
        // Device 002 is type 1 and its readings are scaled: 2412 shows as 241 V, 1234 as 1.23 A
        // and 31 as 3 W. Type 128's figures show as given, with 1.234 rounded to 1.23. A type 0
        // device with no readings shows the connected text, and an offline device shows the
        // offline text even though it has a voltage.
        String[] expected = {"Connected and online", "241 V, 1.23 A, 3 W", "241 V, 1.23 A, 31 W", "Disconnected and offline"};
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter build a new row for each position.
            TextView info = adapter.getView(i, null, new ListView(activity)).findViewById(R.id.deviceInfo);
            assertEquals(expected[i], info.getText().toString());
        }
    }

    private static EditDeviceActivity edit(String id, int type, int wattage) {
        Intent intent = new Intent().putExtra("device_id", id).putExtra("device_name", "Plug").putExtra("device_majortype", type)
                .putExtra("device_online", true).putExtra("device_wattage", wattage).putExtra("device_switches", 1);
        return Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
    }

    @Test
    public void macComesFromTheIdAndLoadIsAShareOfTheTypesMaximum() {
        EditDeviceActivity power = edit("000a0b0c0d0e0f", 1, 28500);
        // The 14-character id drops its leading "00"; the other twelve characters are split into
        // colon-separated pairs.
        assertEquals("0a:0b:0c:0d:0e:0f", ((TextView) power.findViewById(R.id.macFieldContent)).getText().toString());
        TextView load = power.findViewById(R.id.loadFieldContent);
        // 28500 W shows as 95% for type 1, which puts that type's maximum at 30000 W, and this
        // share is shown in red.
        assertEquals("95%", load.getText().toString());
        assertEquals(power.getResources().getColor(R.color.brandRed), load.getCurrentTextColor());

        load = edit("007C7A0A1B2C3D", 128, 1150).findViewById(R.id.loadFieldContent);
        // For type 128, 1150 W shows as 50%, a maximum of 2300 W, and this lower share is not in
        // red.
        assertEquals("50%", load.getText().toString());
        assertTrue(load.getCurrentTextColor() != power.getResources().getColor(R.color.brandRed));
    }

    @Test
    public void costIsInPoundsFromOneAndInTheMinorUnitOfTheChosenCurrencyBelow() {
        // "powerImage in Kettle" finds the power image in the Kettle row. The dates are typed as
        // bare digits and the mask turns them into 28/11/2026 and 03/12/2026.
        Phone phone = logIn().tap("powerImage in Kettle").tap("Cost")
                .type("billRate", "30").type("fromText", "28112026").type("toText", "03122026").tap("saveButton");
        assertTrue(phone.screen(), phone.screen().contains("The total cost for this period is £1.83"));
        phone.tap("Okay");

        ((AppCompatSpinner) phone.find("currencySpinner")).setSelection(3);
        phone.type("billRate", "16").tap("saveButton");
        assertTrue(phone.screen().contains("Cost per kWh (fen)"));
        // The same usage priced at 16 instead of 30 scales £1.83 by 16/30 to about 0.98, shown in
        // the minor unit as 98 fen.
        assertTrue(phone.screen(), phone.screen().contains("The total cost for this period is 98 fen"));
    }

    @Test
    public void dateMaskKeepsDigitsAsDayMonthYearWithinRange() {
        // "45" becomes 31, because the day is held to its range. "0013" becomes 01/12, because the
        // day 00 is raised to 01 and the month 13 is lowered to 12. Non-digits are dropped, and a
        // ninth digit is cut off.
        String[][] typed = {{"28112026", "28/11/2026"}, {"4", "4"}, {"45", "31"}, {"0013", "01/12"},
                {"2a8/1", "28/1"}, {"281120261", "28/11/2026"}};
        for (String[] each : typed) {
            SpannableStringBuilder text = new SpannableStringBuilder(each[0]);
            // The mask rewrites the Editable in place, so the same builder is read back.
            new DateInputMask().afterTextChanged(text);
            assertEquals(each[1], text.toString());
        }
    }
}
