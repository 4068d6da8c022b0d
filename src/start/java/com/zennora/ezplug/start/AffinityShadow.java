package com.zennora.ezplug.start;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity with finishAffinity marked, so that Phone closes every activity of the app then, as a
 * phone does (robolectric.properties registers it).
 */
@Implements(Activity.class)
public class AffinityShadow extends ShadowActivity {
    boolean closesApp;

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        closesApp = true;
    }
}
