package com.zennora.ezplug.network;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WPAPI {
    /* Used for re-authorization */
    public static String ACTIVE_USERNAME = "";
    public static String ACTIVE_PWD = "";

    /* Client */
    public static OkHttpClient client = new OkHttpClient();

    /* Session Token */
    public static String SESSION_TOKEN = "";

    /* General Server Information */
    public static String SERVER_IP = "cloud-server.example";
    public static int SERVER_DEVICE_PORT = 1681;

    /* Device IP and Port */
    public static int DEVICE_PORT = 50000;
    public static String DEVICE_ADDRESS = System.getProperty("ezplug.device", "192.168.1.100");

    /* Gson Serialization/Deserialization */
    public static Gson gson = new Gson();

    public WPAPI(String sessionToken) {
        SESSION_TOKEN = sessionToken;
    }

    /* Helper Methods for API Endpoints*/
    public static String BaseURLString() {
        return System.getProperty("ezplug.server", "https://cloud-server.example:3082") + "/zcloud/api";
    }

    public static String BaseURLString(int port) {
        return "https://cloud-server.example:" + port + "/zcloud/api";
    }

    /**
     * Generic GET request
     * @param endpoint The endpoint to make the request to
     * @param callback Handler on the receiving end
     */
    public static void get(String endpoint, final Callback callback) {
        Log.i("WPLUG", "Making a GET request to " + BaseURLString() + endpoint);
        Request request = new Request.Builder().url(WPAPI.BaseURLString() + endpoint).build();
        client.newCall(request).enqueue(callback);
    }

    public static void get(String endpoint, final WPAPICallback callback) {
        Log.i("WPLUG", "Making a GET request to " + BaseURLString() + endpoint);
        Request request = new Request.Builder().url(WPAPI.BaseURLString() + endpoint).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                Log.i("WPLUG", responseBody);
                JsonParser parser = new JsonParser();
                JsonObject json = null;
                try {
                    Log.i("WPLUG", "GOODSTATE");
                    json = parser.parse(responseBody).getAsJsonObject();
                    JsonElement infoElement = json.get("info");
                    if (infoElement != null) {
                        /* Server returned an error */
                        String info = WPErrorText.convert(infoElement.getAsString());

                        /* Check if status was "Unauthorized Token" which indicates
                        session expired so we need to get new session token */
                        WPAPI.checkIfAuthorizationExpired(infoElement.getAsString());
                        callback.onError(info, null);
                    } else {
                        /* No error returned by server*/
                        callback.onSuccess(call, json);
                    }

                } catch (IllegalStateException | JsonParseException e) {
                    /* Server didn't return a JSON object */
                    Log.i("WPLUG", "ILLEGALSTATE");
                    callback.onError("Couldn't parse the response from the server", null);
                }
            }
        });
    }

    /**
     * WPAPI's post method
     */
    public static void post(String endpoint, RequestBody formBody, final Callback callback) {
        Log.i("WPLUG", "Making a POST request to " + BaseURLString() + endpoint);
        Request request = new Request.Builder().url(WPAPI.BaseURLString() + endpoint).post(formBody).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * WPAPI's post method
     */
    public static void post(String endpoint, RequestBody formBody, final WPAPICallback callback) {
        Log.i("WPLUG", "Making a POST request to " + BaseURLString() + endpoint);
        Request request = new Request.Builder().url(WPAPI.BaseURLString() + endpoint).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                    /* Convert response to JSON object and verify is successful */
                String responseBody = response.body().string();
                Log.i("WPLUG", responseBody);
                JsonParser parser = new JsonParser();
                JsonObject json = null;
                try {
                    json = parser.parse(responseBody).getAsJsonObject();
                    JsonElement infoElement = json.get("info");
                    if (infoElement != null) {
                		/* Server returned an error */
                        String info = WPErrorText.convert(infoElement.getAsString());

                        /* Check if status was "Unauthorized Token" which indicates
                        session expired so we need to get new session token */
                        WPAPI.checkIfAuthorizationExpired(infoElement.getAsString());
                        callback.onError(info, null);
                    } else {
                		/* No error returned by server*/
                        callback.onSuccess(call, json);
                    }

                } catch (Exception e) {
                	/* Server didn't return valid JSON */
                    callback.onError("Couldn't parse the response from the server", null);
                }
            }
        });
    }

    /**
     * Verify the response we got from the server was due to an unauthorization error
     * which indicates the session token has expired and we should
     * get a new one.
     * @param status the status returned back from the server
     */
    public static void checkIfAuthorizationExpired(String status) {
        Log.i("WPLUG", "ERR: " + status);
        if (status.equals("Unauthorized Token")) {
            attemptRelogin();
        }
    }

    /**
     * Will attempt to regain a new session token assuming that the old one has
     * expired.
     */
    public static void attemptRelogin() {
        WPUser.login(ACTIVE_USERNAME, ACTIVE_PWD, new WPAPICallback() {
            @Override
            public void onSuccess(Call call, JsonObject json) {
                WPAPI.SESSION_TOKEN = json.get("token").getAsString();
            }

            @Override
            public void onError(String errorMsg, IOException e) {
                Log.i("WPLUG", "Failed to automatically re-login.");
            }
        });
    }
}
