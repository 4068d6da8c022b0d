/*
 * Resets a forgotten password in two requests. The first button sends the username to
 * WPUser.forgotPasswordOne. On success it reveals the code field and finish button, hides the
 * request button and keeps the uuid returned by the server. The finish button then sends the
 * username, new password, emailed code and that uuid to WPUser.forgotPasswordTwo, and closes the
 * screen on success. The resetUUID field carries state from the first button handler to the
 * second, and callbacks apply their dialog and view changes through runOnUiThread.
 */
package com.zennora.ezplug;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPUser;

import java.io.IOException;

import okhttp3.Call;

public class ForgottenPasswordActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Declared final so the anonymous button listeners below can read them.
        final EditText etLoginUsername = (EditText) findViewById(R.id.loginUsername);
        final EditText etLoginPassword = (EditText) findViewById(R.id.loginPassword);
        final EditText etVerifyCode = (EditText) findViewById(R.id.verificationCode);

        // Captured for the dialog builders, where this would refer to the listener instead of the
        // activity.
        final ForgottenPasswordActivity activity = this;

        // Drops any inserted chunk that contains whitespace. Returning "" replaces the whole
        // insertion, so pasting "ab c" inserts nothing, while returning null keeps the input as
        // typed.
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

        // Only the username field gets the filter; the password and code fields accept whitespace.
        etLoginUsername.setFilters(new InputFilter[] { noWhitespaceFilter });

        // This layout wraps the code field and is made visible only after the first request
        // succeeds.
        final TextInputLayout verificationCodeLayout = (TextInputLayout) findViewById(R.id.verificationCodePlaceholder);

        // Records the first stage. The visible views are switched directly in the success
        // callback, not derived from this value.
        setViewState(VIEW_REQUEST_CODE);

        final Button getCodeButton = (Button) findViewById(R.id.getCodeButton);
        final Button finishButton = (Button) findViewById(R.id.finishCodeButton);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No local check is made here, so an empty username goes to the server and its
                // error comes back as a toast.
                String username = etLoginUsername.getText().toString();

                final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                        .title("Making request...")
                        .cancelable(false)
                        .progress(true, 0)
                        .build();
                dialog.show();

                WPUser.forgotPasswordOne(username, new WPAPICallback() {
                    @Override
                    public void onError(final String apiError, IOException e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // The server's error text is shown as a toast.
                                Toast.makeText(ForgottenPasswordActivity.this, apiError, Toast.LENGTH_SHORT).show();
                            }
                        });


                    }

                    @Override
                    public void onSuccess(Call call, JsonObject response) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Moves to the second stage and swaps the buttons so only the
                                // finish action remains.
                                setViewState(VIEW_VERIFY_CODE);
                                dialog.dismiss();

                                verificationCodeLayout.setVisibility(View.VISIBLE);
                                getCodeButton.setVisibility(View.GONE);

                                finishButton.setVisibility(View.VISIBLE);

                                // Keeps the uuid for the second request. A response without "uuid"
                                // would make getAsString throw here on the UI thread.
                                setResetUUID(response.get("uuid").getAsString());
                                Toast.makeText(ForgottenPasswordActivity.this, "Please check your email for the verification code.", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                });

            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The username is read again here, so editing it between the two steps sends the
                // new value with the uuid from the first request.
                String username = etLoginUsername.getText().toString();
                String password = etLoginPassword.getText().toString();
                String code = etVerifyCode.getText().toString();

                // Set only by the first request's success callback.
                String uuid = getResetUUID();

                final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                        .title("Making request...")
                        .cancelable(false)
                        .progress(true, 0)
                        .build();
                dialog.show();

                WPUser.forgotPasswordTwo(username, password, code, uuid, new WPAPICallback() {
                    @Override
                    public void onError(String apiError, IOException e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // The server's error text is not shown; a fixed message points the
                                // user to the verification code.
                                Toast.makeText(ForgottenPasswordActivity.this, "Could not change password. Check your verification code.", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onSuccess(Call call, JsonObject response) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Closes the screen and returns to the activity that started it.
                                ForgottenPasswordActivity.this.finish();
                                Toast.makeText(ForgottenPasswordActivity.this, "Password successfully changed.", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });

            }
        });

        // Enables the toolbar's up arrow, which relies on setSupportActionBar having run earlier.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Holds VIEW_REQUEST_CODE before a code is requested and VIEW_VERIFY_CODE after.
     */
    int viewState;

    int VIEW_REQUEST_CODE = 0;
    int VIEW_VERIFY_CODE = 1;

    public int getViewState() {
        return this.viewState;
    }

    public void setViewState(int state) {
        this.viewState = state;
    }

    /**
     * The uuid returned by forgotPasswordOne, passed unchanged to forgotPasswordTwo.
     */
    String resetUUID;

    public String getResetUUID() {
        return resetUUID;
    }

    public void setResetUUID(String resetUUID) {
        this.resetUUID = resetUUID;
    }
}
