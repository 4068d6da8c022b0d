// Stand-in for the FingerLock library's FingerprintDialog: no fingerprint sensor here, so it asks for the password.
package com.aitorvs.android.fingerlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Shows only a password AlertDialog, ignoring the key name and request code, and reports the
 * PASSWORD stage at once, where the library first asks for a fingerprint; OK passes the typed text
 * to the Callback activity.
 */
public class FingerprintDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Callback callback;
    private final EditText password;

    public enum Stage {
        PASSWORD
    }

    public interface Callback {
        void onFingerprintDialogAuthenticated();

        void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password);

        void onFingerprintDialogStageUpdated(FingerprintDialog dialog, Stage stage);

        void onFingerprintDialogCancelled();
    }

    private FingerprintDialog(Activity activity) {
        callback = (Callback) activity;
        password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Password");
        new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(password)
                .setPositiveButton("OK", this)
                .setNegativeButton("Cancel", this)
                .setOnCancelListener(this)
                .show();
        callback.onFingerprintDialogStageUpdated(this, Stage.PASSWORD);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.onFingerprintDialogVerifyPassword(this, password.getText().toString());
        } else {
            callback.onFingerprintDialogCancelled();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onFingerprintDialogCancelled();
    }

    public static class Builder {
        private Activity activity;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setKeyName(String keyName) {
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            return this;
        }

        public FingerprintDialog show() {
            return new FingerprintDialog(activity);
        }
    }
}
