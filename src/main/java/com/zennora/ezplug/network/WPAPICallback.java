/*
 * Callbacks for WPAPI requests: parsed JSON on success, otherwise a message and an optional
 * exception.
 */
package com.zennora.ezplug.network;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;

public interface WPAPICallback {
    public void onSuccess(Call call, JsonObject info);
    public void onError(String errorMsg, IOException e);
}
