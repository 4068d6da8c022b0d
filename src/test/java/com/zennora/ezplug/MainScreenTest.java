/*
 * Checks the main screen's three tabs and the Settings tab's entries through Phone after logIn.
 * Each tab changes the list shown and the screen the floating button opens, and Settings hides
 * that button. Links and other external screens are checked from the intents Phone records in
 * outside, not by following them.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.zendesk.sdk.support.SupportActivity;
import com.zennora.ezplug.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

    @Test
    public void tabsSwitchTheListsAndTheButtonOpensTheTabsNewScreen() {
        Phone phone = logIn();
        assertTrue(phone.screen().contains("Desk lamp"));

        phone.tap("Groups");
        assertTrue(phone.screen().contains("Living room"));
        assertFalse(phone.screen().contains("Desk lamp"));
        phone.tap("fab");
        assertTrue(phone.activity() instanceof NewGroupActivity);
        phone.back();

        phone.tap("Devices").tap("fab");
        assertTrue(phone.activity() instanceof NewDeviceActivity);
        phone.back();

        phone.tap("Settings");
        // On Settings the button is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, phone.find("fab").getVisibility());
        assertTrue(phone.screen().contains("Log out"));
        android.app.Activity main = phone.activity();
        phone.back();
        // Pressing back on the main screen finishes the activity rather than returning to a tab.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsLinksOpenInACustomTab() {
        Phone phone = logIn().tap("Settings");
        String[][] links = {
                {"Connect IFTTT", "Setup-IFTTT"},
                {"Connect Amazon Alexa", "Setup-Amazon-Alexa"},
                {"Connect Google Assistant", "Setup-The-Google-Assistant"},
                {"Fun things to try", "Fun-Things-to-Try"},
                {"Store", "/store/"},
                {"About us", "/about/"}};
        // For each pair, the tapped entry's intent is the last one recorded. It must be a VIEW
        // intent whose URL contains the expected part, and it must carry the Custom Tabs session
        // extra.
        for (String[] link : links) {
            phone.tap(link[0]);
            Intent sent = phone.outside.get(phone.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertTrue(sent.getDataString(), sent.getDataString().contains(link[1]));
            assertTrue(sent.hasExtra("android.support.customtabs.extra.SESSION"));
        }
    }

    @Test
    public void settingsOpenNewDeviceAndTheSupportCentre() {
        Phone phone = logIn().tap("Settings").tap("Add new device");
        assertTrue(phone.activity() instanceof NewDeviceActivity);
        // back returns from NewDeviceActivity to Settings, where Support centre is then tapped.
        phone.back().tap("Support centre");
        assertTrue(phone.activity() instanceof SupportActivity);
        assertTrue(phone.screen().contains("Support centre"));
    }
}
