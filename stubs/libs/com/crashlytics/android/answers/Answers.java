// Stand-in for the Answers analytics kit: logs the events, nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login " + event.attributes);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "sign up " + event.attributes);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event.name);
    }
}
