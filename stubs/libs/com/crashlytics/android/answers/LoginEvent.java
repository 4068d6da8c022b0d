// Stand-in for the Answers analytics kit's login event.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class LoginEvent {
    final Map<String, String> attributes = new HashMap<>();

    public LoginEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
