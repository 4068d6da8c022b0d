/*
 * Checks the old, new and confirmation password fields, then asks the server to change the
 * password of the username stored in shared preferences. A progress dialog that cannot be
 * cancelled covers the request. Both callbacks hop to the UI thread to hide it. On success, the
 * new password is encrypted and saved to the same preferences and also set in WPAPI.ACTIVE_PWD, so
 * later requests use it, before the activity finishes.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPUser;
import com.zennora.ezplug.utils.Encryption;

import java.io.IOException;

import okhttp3.Call;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * The "com.zennora.ezplug.prefs" file, read here for "username" and written for "password".
     */
    SharedPreferences sharedPreferences;
    /**
     * Used only in onSuccess, to encrypt the new password before it is stored.
     */
    Encryption encryption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Change password");
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        sharedPreferences = this.getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);

        final EditText etOldPassword = (EditText) findViewById(R.id.oldPassword);
        final EditText etNewPassword = (EditText) findViewById(R.id.newPassword);
        final EditText etConfirmPassword = (EditText) findViewById(R.id.confirmPassword);

        Button changeButton = (Button) findViewById(R.id.changePasswordButton);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = etOldPassword.getText().toString();
                final String newPassword = etNewPassword.getText().toString();
                String confirmPassword = etConfirmPassword.getText().toString();

                // All checks run before returning, so every field with a problem shows its error
                // at once.
                boolean valid = true;
                if (oldPassword.length() == 0) {
                    etOldPassword.setError("Your current password cannot be blank.");
                    valid = false;
                }
                if (newPassword.length() == 0) {
                    etNewPassword.setError("Your new password cannot be blank.");
                    valid = false;
                }
                if (confirmPassword.length() == 0) {
                    etConfirmPassword.setError("Your password confirmation cannot be blank.");
                    valid = false;
                } else if (!confirmPassword.equals(newPassword)) {
                    etConfirmPassword.setError("The passwords do not match.");
                    valid = false;
                }
                if (!valid) {
                    return;
                }

                // cancelable(false) keeps the dialog up for the whole request, and progress(true,
                // 0) makes it an indeterminate spinner.
                final MaterialDialog dialog = new MaterialDialog.Builder(ChangePasswordActivity.this)
                        .title("Making request...")
                        .cancelable(false)
                        .progress(true, 0)
                        .show();

                // Falls back to an empty string when no username is stored.
                String username = sharedPreferences.getString("username", "");
                WPUser.updatePassword(username, oldPassword, newPassword, new WPAPICallback() {
                    @Override
                    public void onError(final String apiError, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hide();
                                // Any API error text is shown on the old-password field.
                                etOldPassword.setError(apiError);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Call call, JsonObject response) {
                        // Both the stored password and WPAPI.ACTIVE_PWD are updated on the
                        // callback's thread, before the UI work is posted, so they already hold
                        // the new value when the activity finishes.
                        sharedPreferences.edit().putString("password", encryption.encryptOrNull(newPassword)).apply();
                        WPAPI.ACTIVE_PWD = newPassword;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.hide();
                                Toast.makeText(ChangePasswordActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }
}
