// Stand-in for the Answers analytics kit's sign-up event.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class SignUpEvent {
    final Map<String, String> attributes = new HashMap<>();

    public SignUpEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
