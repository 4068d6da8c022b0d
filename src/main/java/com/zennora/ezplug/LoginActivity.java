/*
 * Entry screen for signing in, registering and recovering a password. onCreate shows a terms
 * dialog while no acceptance flag is stored, then builds the form and calls checkLoginStatus. That
 * call refills the fields from a saved token, username and encrypted password, and either signs in
 * at once or shows a fingerprint dialog whose callbacks lead to login. login validates the fields,
 * calls WPUser.login and on success saves the session, fills the static WPAPI fields and opens
 * MainActivity. register gets a uuid from WPUser.createAccount and hands the credentials to
 * EmailVerificationActivity, which writes the same preference keys.
 */
package com.zennora.ezplug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aitorvs.android.fingerlock.FingerprintDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPErrorText;
import com.zennora.ezplug.network.WPUser;
import com.zennora.ezplug.utils.Encryption;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;

public class LoginActivity extends AppCompatActivity implements FingerprintDialog.Callback {

    /**
     * Assigned in onCreate; displayError and login write their error text to these fields.
     */
    EditText usernameEditText;
    EditText passwordEditText;

    /**
     * Built with the same arguments as in EmailVerificationActivity, so passwords stored there
     * decrypt here.
     */
    Encryption encryption;

    SharedPreferences sharedPreferences;

    /**
     * Assigned only after checkLoginStatus has run in onCreate.
     */
    Context context;

    /**
     * The decrypted password found at startup. login compares against it so an unchanged password
     * is not encrypted and rewritten.
     */
    String oldPassword;

    /**
     * Posts to the main looper so network callbacks can call it. It shakes both fields, then puts
     * the message on the password field only when it exactly equals the incorrect-password text;
     * any other wording goes on the username field.
     */
    public void displayError(final String apiError) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.Shake)
                        .duration(700)
                        .playOn(findViewById(R.id.loginUsernamePlaceholder));
                YoYo.with(Techniques.Shake)
                        .duration(700)
                        .playOn(findViewById(R.id.loginPasswordPlaceholder));

                String errorText = WPErrorText.convert(apiError);
                Log.w("WPLUG", "Error: " + apiError);
                if(apiError.equals("The password is incorrect.")) {
                    passwordEditText.setError(apiError);
                } else {
                    usernameEditText.setError(apiError);
                }
            }
        });
    }

    /**
     * Acts only when a session token was saved. The token is not reused: the stored username and
     * password are sent to login again.
     */
    public void checkLoginStatus() {

        String sessionToken = sharedPreferences.getString("token", null);

        if(sessionToken != null) {
            String username = sharedPreferences.getString("username", null);
            String password = sharedPreferences.getString("password", null);

            // The stored value is ciphertext; a null result is treated as no saved password below.
            password = encryption.decryptOrNull(password);

            if(username != null) {
                usernameEditText.setText(username);
            }

            // oldPassword remembers the decrypted value, so a successful login with it leaves the
            // stored ciphertext untouched.
            if(password != null) {
                passwordEditText.setText(password);
                oldPassword = password;
            }

            // Defaults to false when the key has never been written.
            boolean needsFingerprint = sharedPreferences.getBoolean("fingerprintEnabled", false);

            if(needsFingerprint) {
                // Do fingerlock code
                passwordEditText.setText("");

                new FingerprintDialog.Builder()
                        .with(this)
                        .setKeyName("KEYNAME")
                        .setRequestCode(69)
                        .show();

            } else {

                // Without fingerprint, a login starts automatically only when both the username
                // and password were recovered.
                if(username != null && password != null) {
                    login(username, password);
                }

            }

        }

    }

    /**
     * Called after a successful fingerprint. It reads and decrypts the saved credentials again
     * rather than using the form fields.
     */
    @Override
    public void onFingerprintDialogAuthenticated() {
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);

        password = encryption.decryptOrNull(password);

        if(username != null && password != null) {
            login(username, password);
        } else {
            Toast.makeText(context, "Username or password not present.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fallback when the user types a password in the dialog. That password is sent with the saved
     * username, and login stores it encrypted if it differs from oldPassword.
     */
    @Override
    public void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password) {
        String username = sharedPreferences.getString("username", null);
        if(username != null) {
            login(username, password);
        } else {
            Toast.makeText(context, "Username cannot be empty.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFingerprintDialogStageUpdated(FingerprintDialog dialog, FingerprintDialog.Stage stage) {
        Log.d("WP", "Dialog stage: " + stage.name());
    }

    @Override
    public void onFingerprintDialogCancelled() {
        Toast.makeText(this, "Cancelled fingerprint authentication.", Toast.LENGTH_SHORT).show();
    }

    public enum Stage {
        FINGERPRINT,
        KEY_INVALIDATED,
        PASSWORD
    }

    /**
     * The blocking progress dialog is shown before validation. Both blanks are checked
     * independently, so two empty fields both get an error and a shake, and no request is sent.
     */
    public void login(final String username, final String password) {

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Logging in...")
                .content("Signing in to your WIFIPLUG account.")
                .cancelable(false)
                .progress(true, 0)
                .show();


        Log.i("WPL", "Trying to log in.");

        boolean valid = true;

        if(username.length() == 0) {
            usernameEditText.setError("Your username cannot be blank.");
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(findViewById(R.id.loginUsernamePlaceholder));
            valid = false;
        }

        if(password.length() == 0) {
            passwordEditText.setError("Your password cannot be blank.");
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(findViewById(R.id.loginPasswordPlaceholder));
            valid = false;
        }

        if(valid) {
            WPUser.login(username, password, new WPAPICallback() {
                @Override
                public void onError(final String apiError, IOException e) {

                    // displayError posts its own UI work, so only the dialog dismissal needs
                    // runOnUiThread here.
                    displayError(apiError);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                }

                @Override
                public void onSuccess(Call call, JsonObject response) {

                    // A response without "token" makes getAsString throw before anything is saved.
                    String sessionToken = response.get("token").getAsString();

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("token", sessionToken);
                    editor.putString("username", username);
                    // equals(null) is false, so when no password was recovered at startup, any
                    // successful password is written. Otherwise it is rewritten only when it
                    // differs.
                    if(!password.equals(oldPassword)) {
                        editor.putString("password", encryption.encryptOrNull(password));
                    }
                    editor.apply();

                    // These static fields are set the same way by EmailVerificationActivity after
                    // sign-up.
                    WPAPI.SESSION_TOKEN = sessionToken;
                    WPAPI.ACTIVE_USERNAME = username;
                    WPAPI.ACTIVE_PWD = password;

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putCustomAttribute("username", username));

                    // The username is passed as the crash-report user email.
                    Crashlytics.setUserEmail(username);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                    // MainActivity is started from the callback without finishing this activity,
                    // so Back returns here.
                    Intent mainIntent = new Intent(context, MainActivity.class);

                    startActivity(mainIntent);
                    
                }
            });

        } else {
            // The progress dialog is not cancelable, so close it when no request is made
            dialog.dismiss();
        }
    }

    /**
     * Validates like login, then creates the account with only the username. The password is not
     * sent here; it travels to EmailVerificationActivity, which sends it with the code. Errors go
     * through displayError.
     */
    public void register(final String username, final String password) {
        showLoadingPanel();

        Log.i("WPL", "Trying to register an account.");

        boolean valid = true;

        if(username.length() == 0) {
            usernameEditText.setError("Your username cannot be blank");
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(findViewById(R.id.loginUsernamePlaceholder));
            valid = false;
        }

        if(password.length() == 0) {
            passwordEditText.setError("Your password cannot be blank");
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(findViewById(R.id.loginPasswordPlaceholder));
            valid = false;
        }

        if(valid) {
            WPUser.createAccount(username, new WPAPICallback() {
                @Override
                public void onError(final String apiError, IOException e) {
                    displayError(apiError);
                }

                @Override
                public void onSuccess(Call call, JsonObject response) {
                    String uuid = response.get("uuid").getAsString();

                    Intent verifyIntent = new Intent(context, EmailVerificationActivity.class);

                    // These extra keys are the ones EmailVerificationActivity.onCreate reads.
                    verifyIntent.putExtra("username", username);
                    verifyIntent.putExtra("password", password);
                    verifyIntent.putExtra("uuid", uuid);

                    startActivity(verifyIntent);

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // From API 20 the translucent status flag is cleared so the window draws the bar
        // background. setStatusBarColor exists only from API 21, so on API 20 only the flags
        // change.
        if(Build.VERSION.SDK_INT > 19) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            }
        }

        // Loaded before the terms check, which reads its flag from these preferences.
        sharedPreferences = this.getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());

        // The terms dialog appears on every launch until both boxes are ticked and Continue is
        // pressed once.
        if(!sharedPreferences.getBoolean("gdpr_accepted", false)) {
            View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_gdpr, null);

            final CheckBox cbGDPRTerms = (CheckBox) dialogContent.findViewById(R.id.accept_terms);
            final CheckBox cbGDPRPrivacy = (CheckBox) dialogContent.findViewById(R.id.accept_privacy);

            TextView tvTermsText = (TextView) dialogContent.findViewById(R.id.accept_terms_text);
            TextView tvPrivacyText = (TextView) dialogContent.findViewById(R.id.accept_privacy_text);

            tvTermsText.setClickable(true);
            tvPrivacyText.setClickable(true);
            // LinkMovementMethod makes links inside these texts tappable.
            tvTermsText.setMovementMethod(LinkMovementMethod.getInstance());
            tvPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());

            // The buttons get null listeners here and the real handlers are attached after show,
            // because getButton returns the buttons only once the dialog is shown. Replacing the
            // button's click listener also stops the automatic dismiss, so the dialog stays open
            // until the handler closes it.
            final AlertDialog confirmGDPR = new AlertDialog.Builder(this)
                    .setTitle("Just a sec")
                    .setPositiveButton("Continue", null)
                    .setNegativeButton("Exit", null)
                    .setView(dialogContent)
                    .setCancelable(false)
                    .show();

            Button okButton = confirmGDPR.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both boxes must be ticked; otherwise the dialog stays open and a toast
                    // explains why.
                    if(cbGDPRTerms.isChecked() && cbGDPRPrivacy.isChecked()) {
                        sharedPreferences.edit().putBoolean("gdpr_accepted", true).apply();
                        confirmGDPR.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please accept the Terms of Use and Privacy policy", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            Button cancelButton = confirmGDPR.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finishAffinity closes this activity and the ones below it in the same task.
                    finishAffinity();
                }
            });
        }

        // Created before checkLoginStatus, which needs it to decrypt the saved password.
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);

        setContentView(R.layout.activity_login);

        usernameEditText = (EditText) findViewById(R.id.loginUsername);
        passwordEditText = (EditText) findViewById(R.id.loginPassword);

        // Drops any inserted chunk containing whitespace, e.g. typing or pasting "a b" inserts
        // nothing; returning null keeps the input as typed.
        InputFilter noWhitespaceFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {

                for(int index = start; index < end; index++) {

                    if(Character.isWhitespace(source.charAt(index))) {
                        return "";
                    }

                }

                return null;
            }
        };

        // Only the username field is filtered; passwords may contain whitespace.
        usernameEditText.setFilters(new InputFilter[] { noWhitespaceFilter });

        // Runs after the fields and the encryption object exist, since it fills the fields and may
        // start a login at once.
        checkLoginStatus();

        context = this;

        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button registerButton = (Button) findViewById(R.id.registerButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw field text; login itself rejects blank values.
                login(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.forgottenPassword);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ForgottenPasswordActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showLoadingPanel() {

    }

}
