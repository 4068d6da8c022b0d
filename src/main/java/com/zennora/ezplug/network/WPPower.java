/*
 * Builds energy query URLs and sends them through WPAPI.get with a raw okhttp Callback, so callers
 * must parse the JSON and handle errors themselves.
 */
package com.zennora.ezplug.network;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Callback;

public class WPPower {

    public static void getCurrentPowerInformation(String deviceID, Callback callback) {
        String endpoint = "/energy_current_get?token=" + WPAPI.SESSION_TOKEN + "&device_id=" + deviceID;
        WPAPI.get(endpoint, callback);
    }

    public static void getHistoricalPowerInformation(String period, String deviceID, Callback callback) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String currentDate = sdf.format(new Date());
        String endpoint = "/";

        // Only "month" builds a real endpoint, using the current month as yyyy-MM; any other
        // period leaves "/" and requests the bare base URL.
        if (period.equals("month")) {
            endpoint = "/electricity_per_month_query?token=" + WPAPI.SESSION_TOKEN + "&device_id=" + deviceID + "&date=" + currentDate;
        }

        WPAPI.get(endpoint, callback);
    }
}
