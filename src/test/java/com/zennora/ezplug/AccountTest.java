/*
 * Drives the account screens end to end on a Robolectric phone, against the local cloud server
 * that AppRun starts fresh for each test. Each test begins with Phone.launch or logIn, then taps
 * and types into views found by id or visible text. It checks the activity that results, the field
 * errors read through the error helper, the toasts, and the SharedPreferences entries for consent,
 * username, encrypted password and token. WPAPI.SESSION_TOKEN and WPAPI.ACTIVE_PWD are static
 * state shared by the app and the tests, and some tests overwrite the token to steer the app down
 * its re-login paths.
 */
package com.zennora.ezplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.start.Phone;
import com.zennora.ezplug.utils.Encryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRun {

    /**
     * Reads the error set on the TextView found by this id, or null when none is set, so an
     * assertEquals against a message fails plainly instead of throwing on a missing error.
     */
    private static String error(Phone phone, String id) {
        CharSequence error = ((TextView) phone.find(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void consentNeedsBothBoxesAndIsRemembered() {
        Phone phone = Phone.launch();
        // Only the terms box is ticked, so Continue refuses with a toast and the consent dialog,
        // whose text holds "Just a sec", stays up.
        phone.tap("accept_terms").tap("Continue");
        assertEquals("Please accept the Terms of Use and Privacy policy", phone.toast());
        assertTrue(phone.screen().contains("Just a sec"));

        phone.tap("accept_privacy").tap("Continue");
        assertFalse(phone.screen().contains("Just a sec"));
        // A fresh launch without the dialog proves the consent was stored, not just dismissed for
        // this one activity.
        assertFalse(Phone.launch().screen().contains("Just a sec"));
    }

    @Test
    public void theLauncherShowsTheLoginFormAndRefusesBlankFields() {
        Phone phone = Phone.launch();
        assertTrue(phone.activity() instanceof LoginActivity);
        phone.tap("accept_terms").tap("accept_privacy").tap("Continue");

        // Both fields are blank, so each gets its own error, not just the first one checked.
        phone.tap("loginButton");

        assertEquals("Your username cannot be blank.", error(phone, "loginUsername"));
        assertEquals("Your password cannot be blank.", error(phone, "loginPassword"));
    }

    @Test
    public void consentExitClosesTheApp() {
        Phone phone = Phone.launch();
        phone.tap("Exit");
        // isFinishing only turns true once finish was called, which is what Exit is expected to
        // do.
        assertTrue(phone.activity().isFinishing());
    }

    @Test
    public void mainScreenAsksForConsentToo() {
        // Consent was never stored here, yet the login still goes through and the main screen
        // raises the consent dialog itself.
        Phone phone = Phone.launch().type("loginUsername", "demo@example.com").type("loginPassword", "secret").tap("loginButton");
        assertTrue(phone.activity() instanceof MainActivity);
        assertTrue(phone.screen().contains("Just a sec"));
    }

    @Test
    public void logInSavesTheSessionAndOpensTheMainScreen() {
        Phone phone = logIn();

        assertTrue(phone.activity() instanceof MainActivity);
        assertEquals("demo@example.com", prefs().getString("username", null));
        // The saved password must not be the plain text, yet it must decrypt back to it with the
        // same Encryption settings.
        String saved = prefs().getString("password", null);
        assertNotEquals("secret", saved);
        assertEquals("secret", Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]).decryptOrNull(saved));
        // The saved token must equal the one held in memory after the login.
        assertEquals(WPAPI.SESSION_TOKEN, prefs().getString("token", null));
    }

    @Test
    public void logInShowsTheServersErrorsOnTheFields() {
        // Consent is written straight into the preferences so the dialog does not cover the login
        // form.
        prefs().edit().putBoolean("gdpr_accepted", true).apply();
        Phone phone = Phone.launch();
        phone.type("loginUsername", "demo@example.com").type("loginPassword", "wrong").tap("loginButton");
        // The server's error for a wrong password lands on the password field; the next attempt
        // shows an unknown user's error on the username field, and no login happens.
        assertEquals("The password is incorrect.", error(phone, "loginPassword"));

        phone.type("loginUsername", "nobody@example.com").type("loginPassword", "secret").tap("loginButton");
        assertEquals("The username does not exist.", error(phone, "loginUsername"));
        assertTrue(phone.activity() instanceof LoginActivity);
    }

    @Test
    public void aSavedSessionLogsInByItself() {
        logIn();
        // Clearing the in-memory token leaves only the saved preferences, so the non-empty token
        // after the relaunch shows that a fresh login ran from them.
        WPAPI.SESSION_TOKEN = "";

        Phone again = Phone.launch();

        assertTrue(again.activity() instanceof MainActivity);
        assertFalse(WPAPI.SESSION_TOKEN.isEmpty());
    }

    @Test
    public void registerVerifyTheMailedCodeAndLogIn() {
        prefs().edit().putBoolean("gdpr_accepted", true).apply();
        Phone phone = Phone.launch();
        // Registration reuses the login form's two fields and moves on to the code screen.
        phone.type("loginUsername", "new@example.com").type("loginPassword", "pass1").tap("registerButton");
        assertTrue(phone.activity() instanceof EmailVerificationActivity);

        phone.tap("verifyButton");
        assertEquals("The verification code cannot be blank.", error(phone, "verifyCode"));
        // A code that is present but wrong gets a different error from the blank one.
        phone.type("verifyCode", "000000x").tap("verifyButton");
        assertEquals("The verification code is incorrect.", error(phone, "verifyCode"));

        // mailedCode reads the last code the cloud printed, so it has to be called after the
        // register request was sent.
        phone.type("verifyCode", mailedCode()).tap("verifyButton");

        assertTrue(phone.activity() instanceof MainActivity);
        assertEquals("new@example.com", prefs().getString("username", null));
    }

    @Test
    public void registeringATakenNameShowsTheError() {
        prefs().edit().putBoolean("gdpr_accepted", true).apply();
        Phone phone = Phone.launch();
        phone.type("loginUsername", "demo@example.com").type("loginPassword", "x").tap("registerButton");
        // Registering a taken name reports the server's error on the username field.
        assertEquals("Th username already exists.", error(phone, "loginUsername"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        prefs().edit().putBoolean("gdpr_accepted", true).apply();
        Phone phone = Phone.launch().tap("forgottenPassword");
        assertTrue(phone.activity() instanceof ForgottenPasswordActivity);
        phone.type("loginUsername", "demo@example.com").tap("getCodeButton");
        assertEquals("Please check your email for the verification code.", phone.toast());

        // A one-digit code fails with a toast and the user stays on the reset screen, so the right
        // code can be sent next with the same new password.
        phone.type("verificationCode", "1").type("loginPassword", "newpass").tap("finishCodeButton");
        assertEquals("Could not change password. Check your verification code.", phone.toast());
        phone.type("verificationCode", mailedCode()).tap("finishCodeButton");
        assertEquals("Password successfully changed.", phone.toast());

        // After the reset the flow goes back to the login form, and the new password works there.
        assertTrue(phone.activity() instanceof LoginActivity);
        phone.type("loginUsername", "demo@example.com").type("loginPassword", "newpass").tap("loginButton");
        assertTrue(phone.activity() instanceof MainActivity);
    }

    @Test
    public void changePasswordFromTheSettings() {
        Phone phone = logIn().tap("Settings").tap("Change password");
        assertTrue(phone.activity() instanceof ChangePasswordActivity);
        phone.tap("changePasswordButton");
        // An empty form is checked from the current password first.
        assertEquals("Your current password cannot be blank.", error(phone, "oldPassword"));

        phone.type("oldPassword", "wrong").type("newPassword", "next").type("confirmPassword", "next").tap("changePasswordButton");
        assertEquals("The password is incorrect.", error(phone, "oldPassword"));
        // Only the current password is retyped; the new and confirm fields still hold "next" from
        // the last attempt.
        phone.type("oldPassword", "secret").tap("changePasswordButton");

        assertEquals("Password changed", phone.toast());
        assertTrue(phone.activity() instanceof MainActivity);
        // The in-memory active password follows the change, not just the server.
        assertEquals("next", WPAPI.ACTIVE_PWD);
    }

    @Test
    public void fingerprintLoginAsksForThePasswordWhenOn() {
        // Turning fingerprint login on sends the user back to LoginActivity to authenticate again
        // before going on.
        Phone phone = logIn().tap("Settings").tap("Enable fingerprint login");
        assertEquals("Preference updated. Reauthenticate to continue...", phone.toast());
        assertTrue(phone.activity() instanceof LoginActivity);

        phone.type("Password", "secret").tap("OK");

        assertTrue(phone.activity() instanceof MainActivity);
        phone.tap("Settings").tap("Disable fingerprint login");
        assertEquals("Preference updated.", phone.toast());
        // getBoolean defaults to true here, so a missing key fails; only an explicitly stored
        // false passes.
        assertFalse(prefs().getBoolean("fingerprintEnabled", true));
    }

    @Test
    public void logOutClearsTheCredentials() {
        Phone phone = logIn().tap("Settings").tap("Log out");

        assertTrue(phone.activity() instanceof LoginActivity);
        // Both token and password must be removed, and a fresh launch must land on the login form,
        // not log in by itself.
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("password", null));
        assertTrue(Phone.launch().activity() instanceof LoginActivity);
    }

    @Test
    public void anExpiredTokenIsRenewedByLoggingInAgain() {
        Phone phone = logIn();
        // The Groups tab's request is made with a token the cloud does not hold, so the app must
        // log in again with the saved credentials; settle(500) lets that background work finish.
        WPAPI.SESSION_TOKEN = "expired";

        phone.tap("Groups").settle(500);

        assertNotEquals("expired", WPAPI.SESSION_TOKEN);
        phone.tap("Devices");
        // The seeded device shows afterwards, so requests work again with the renewed token.
        assertTrue(phone.screen().contains("Desk lamp"));
    }
}
