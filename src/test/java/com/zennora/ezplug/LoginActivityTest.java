package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zennora.ezplug.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsTheLoginFormAndRefusesBlankFields() {
        Phone phone = Phone.launch();
        assertTrue(phone.activity() instanceof LoginActivity);
        assertTrue(phone.screen(), phone.screen().contains("Just a sec"));
        phone.tap("accept_terms").tap("accept_privacy").tap("Continue");

        phone.tap("loginButton");

        assertEquals("Your username cannot be blank.", ((EditText) phone.find("loginUsername")).getError().toString());
        assertEquals("Your password cannot be blank.", ((EditText) phone.find("loginPassword")).getError().toString());
    }
}
