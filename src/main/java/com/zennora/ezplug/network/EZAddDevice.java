/*
 * Registers a device with the server by posting a form to /device_add through WPAPI.post; the
 * response reaches the supplied OkHttp Callback. The two overloads differ only in the extra
 * switcher_count field.
 */
package com.zennora.ezplug.network;

import android.util.Log;

import okhttp3.Callback;
import okhttp3.FormBody;

public class EZAddDevice {
    public static void addDevice(String deviceId, String deviceName, String deviceType, String firmware, Callback callback) {
        Log.i("WPLUG", "Add device called");

        // The session token is read at call time, so after logout it is sent as an empty string.
        FormBody requestBody = new FormBody.Builder()
                .add("token", WPAPI.SESSION_TOKEN)
                .add("mac", deviceId)
                .add("name", deviceName)
                .add("type", deviceType)
                .add("firmware_version", firmware)
                .build();

        Log.i("WPLUG", requestBody.toString());

        WPAPI.post("/device_add", requestBody, callback);
    }

    /**
     * Adds switchCount as a decimal string field; for example 3 is sent as "3".
     */
    public static void addDevice(String deviceId, String deviceName, String deviceType, String firmware, int switchCount, Callback callback) {
        Log.i("WPLUG", "Add device called");

        FormBody requestBody = new FormBody.Builder()
                .add("token", WPAPI.SESSION_TOKEN)
                .add("mac", deviceId)
                .add("name", deviceName)
                .add("type", deviceType)
                .add("firmware_version", firmware)
                .add("switcher_count", Integer.toString(switchCount))
                .build();

        Log.i("WPLUG", requestBody.toString());

        WPAPI.post("/device_add", requestBody, callback);
    }
}
