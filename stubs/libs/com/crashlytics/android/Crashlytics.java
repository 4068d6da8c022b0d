// Stand-in for the Crashlytics crash-reporting kit: logs only, nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email: " + email);
    }
}
