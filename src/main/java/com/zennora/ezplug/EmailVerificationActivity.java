/*
 * Completes sign-up. The screen receives a username, password and server-issued uuid from the
 * launching intent and sends them, with the typed verification code, to WPUser.verifyEmail. On
 * success it logs in at once with the same credentials through WPUser.login. A successful login
 * stores the session token, username and encrypted password under the preference keys that
 * LoginActivity reads at startup, copies them into the static WPAPI fields, logs a sign-up
 * analytics event and opens MainActivity. Callbacks hand their dialog and error-field changes to
 * runOnUiThread.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPUser;
import com.zennora.ezplug.utils.Encryption;

import java.io.IOException;

import okhttp3.Call;

public class EmailVerificationActivity extends AppCompatActivity {

    /**
     * Built with the same arguments as in LoginActivity, because the password encrypted here is
     * decrypted there by checkLoginStatus on a later launch.
     */
    Encryption encryption;
    SharedPreferences sharedPreferences;
    /**
     * Kept so the anonymous callbacks can build the progress dialog and the MainActivity intent.
     */
    Context context;

    /**
     * Supplied by LoginActivity.register through intent extras. If the activity starts without
     * extras, these fields stay null and are passed to the requests as null.
     */
    String uuid;

    String username;
    String password;

    protected void onCreate(Bundle savedInstanceState) {

        // Applies the slide animations for the transition into this screen.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        sharedPreferences = this.getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            uuid = extras.getString("uuid");
            username = extras.getString("username");
            password = extras.getString("password");
        }

        AppCompatButton verifyBtn = (AppCompatButton) findViewById(R.id.verifyButton);


        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyEmail();
            }
        });

        // Enables the toolbar's up arrow, which relies on setSupportActionBar having run above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The only local check is for an empty code. Any other text, including whitespace, is sent as
     * typed.
     */
    public void verifyEmail() {
        final EditText verifyCode = (EditText) findViewById(R.id.verifyCode);

        String code = verifyCode.getText().toString();

        // An empty field gets an inline error and a shake, and no request is made.
        if(code.equals("")) {
            verifyCode.setError("The verification code cannot be blank.");
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .playOn(findViewById(R.id.verifyCode));
        } else {

            // This progress dialog cannot be cancelled, so it blocks the screen until one of the
            // callbacks hides it.
            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title("Making request...")
                    .cancelable(false)
                    .progress(true, 0)
                    .build();
            dialog.show();

            // Arguments go in the order username, password, uuid, code.
            WPUser.verifyEmail(username, password, uuid, code, new WPAPICallback() {
                @Override
                public void onError(final String apiError, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.hide();
                            // The server's error text goes on the code field, because it is the
                            // only input on this screen.
                            verifyCode.setError(apiError);
                            YoYo.with(Techniques.Shake)
                                    .duration(700)
                                    .playOn(findViewById(R.id.verifyCode));
                        }
                    });
                }

                @Override
                public void onSuccess(Call call, JsonObject response) {

                    // Verification gives no token, so a login with the same credentials follows to
                    // obtain a session.
                    WPUser.login(username, password, new WPAPICallback() {
                        @Override
                        public void onError(final String apiError, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hide();
                                    // Login failures are also reported on the code field.
                                    verifyCode.setError(apiError);
                                    YoYo.with(Techniques.Shake)
                                            .duration(700)
                                            .playOn(findViewById(R.id.verifyCode));
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, JsonObject response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.hide();
                                }
                            });
                            // Gson's get returns null for a missing member, so a response without
                            // "token" would throw here before anything is saved.
                            String sessionToken = response.get("token").getAsString();

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("token", sessionToken);
                            editor.putString("username", username);
                            // Only the password is stored through encryptOrNull.
                            // LoginActivity.checkLoginStatus reverses it with decryptOrNull.
                            editor.putString("password", encryption.encryptOrNull(password));
                            // apply writes in the background, and the static fields below are set
                            // without waiting for it.
                            editor.apply();

                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putCustomAttribute("username", username));

                            // The username is passed as the crash-report user email.
                            Crashlytics.setUserEmail(username);

                            // These static fields are set the same way by LoginActivity.login.
                            WPAPI.SESSION_TOKEN = sessionToken;
                            WPAPI.ACTIVE_USERNAME = username;
                            WPAPI.ACTIVE_PWD = password;

                            // MainActivity is started without finishing this activity, so it stays
                            // on the back stack.
                            Intent mainIntent = new Intent(context, MainActivity.class);

                            startActivity(mainIntent);
                        }
                    });

                }
            });
        }
    }

}
