/*
 * Wraps the cloud API's device endpoints. Each method puts WPAPI.SESSION_TOKEN and its arguments
 * into a query string or form body, then hands it to WPAPI.get or WPAPI.post, so results arrive
 * later through the callback. The token is read at call time, so a relogin that replaces it only
 * affects later calls. Boosts are one-shot timers set to now plus some minutes. Methods taking a
 * raw okhttp Callback receive the bare response, with no "info" error translation and no relogin
 * check.
 */
package com.zennora.ezplug.network;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;

public class WPDevices {

    /**
     * Returns list of devices the user owns
     */
    public static void getAllDevices(final WPAPICallback callback) {
        // SESSION_TOKEN starts as an empty string, so this only succeeds after something has
        // stored a real token.
        WPAPI.get("/device_query?" + "token=" + WPAPI.SESSION_TOKEN, callback);
    }


    /**
     * Change status of device
     * @param status   The new status of the device e.g. - Boolean.TRUE, Boolean.FALSE
     */
    public static void changeDeviceStatus(String deviceId, Boolean status, final Callback callback) {
        // status must be non-null because it is sent as "true" or "false" through toString; this
        // overload returns the raw okhttp response.
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).add("on", status.toString()).build();
        WPAPI.post("/device_control", formBody, callback);
    }

    /**
     * Same request as changeDeviceStatus plus the switcher index, sent as a decimal string.
     */
    public static void changeDeviceStatusWithSwitcher(String deviceId, Boolean status, int switcher, final Callback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).add("on", status.toString()).add("switcher", Integer.toString(switcher)).build();
        WPAPI.post("/device_control", formBody, callback);
    }

    /**
     * Add a timer to a device
     * @param deviceId The device ID to add the timer to
     * @param timestamp The time at which the timer should fire
     * @param status The new status of the device e.g. - Boolean.TRUE, Boolean.FALSE
     */
    public static void addTimer(String deviceId, Date timestamp, Boolean status, Boolean repeated, String repeatDays, final WPAPICallback callback) {
        /* Grab the current time from the phone */
        Date currentTime = new Date();
        // Seconds are always written as 00, so a phone time of 09:05:47 is sent as 09:05:00 in the
        // phone's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String formattedDate = sdf.format(currentTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        // Calendar.MONTH is zero-based, so one is added and a leading zero is padded on: MONTH 8
        // gives "09" and MONTH 9 gives "10". Date, hour and minute are not padded, so minute 5 is
        // sent as "5". The "day" field carries repeatDays unchanged.
        RequestBody formBody = new FormBody.Builder()
                .add("token", WPAPI.SESSION_TOKEN)
                .add("device_id", deviceId)
                .add("year", Integer.toString(cal.get(Calendar.YEAR)))
                .add("month", (cal.get(Calendar.MONTH) < 9 ? "0" : "") + Integer.toString((cal.get(Calendar.MONTH) + 1)))
                .add("day", repeatDays)
                .add("date", Integer.toString(cal.get(Calendar.DATE)))
                .add("hour", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)))
                .add("minute", Integer.toString(cal.get(Calendar.MINUTE)))
                .add("phone_current_time", formattedDate)
                .add("on", status.toString()).add("repeated", repeated.toString()).build();

        WPAPI.post("/device_timer_add", formBody, callback);
    }

    /**
     * Returns list of timers the device has.
     */
    public static void getTimers(String deviceID, final WPAPICallback callback) {
        WPAPI.get("/device_timer_query?token=" + WPAPI.SESSION_TOKEN + "&device_id=" + deviceID, callback);
    }

    public static void addBoost(String deviceId, int boostTimeInMinutes, Boolean newStatus, final WPAPICallback callback){
        /* Parse current date and add the specified number of minutes */
        Date boostTime = new Date();
        // The minute-to-millisecond product is int arithmetic, so boostTimeInMinutes stays exact
        // only up to 35791; for example, 30 minutes adds 1,800,000 ms to now.
        long intendedTimeInMilliseconds = boostTime.getTime() + (boostTimeInMinutes * 60 * 1000);
        Log.i("WPLUG", "Old date: " + boostTime.toString());
        boostTime.setTime(intendedTimeInMilliseconds);
        Log.i("WPLUG", "New date: " + boostTime.toString());

        // A boost is sent as a non-repeating timer whose repeat-day string is seven zeros.
        WPDevices.addTimer(deviceId, boostTime, newStatus, false, "0000000", callback);
    }

    /**
     * Delete a device from the user's list of devices
     */
    public static void delete(String deviceId, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).build();
        WPAPI.post("/device_delete", formBody, callback);

    }

    /**
     * Delete a timer from a device
     */
    public static void deleteTimer(String timerId, WPAPICallback callback) {
        // Only the timer ID is sent; the server finds the device from it.
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("timer_id", timerId).build();
        WPAPI.post("/device_timer_delete", formBody, callback);
    }

    /**
     * Update device name
     */
    public static void updateInfo(String deviceId, String name, final WPAPICallback callback) {
        // The same name fills both the name and desc fields.
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).add("name", name).add("desc", name).build();
        Log.i("KMB", formBody.toString());
        WPAPI.post("/device_update", formBody, callback);
    }

    public static void updateGlass(String deviceId, int switcher, String name, final WPAPICallback callback) {
        Log.i("WP", Integer.toString(switcher));
        Log.i("WP", "SWITCH: " + name);
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).add("switcher", Integer.toString(switcher)).add("name", name).add("desc", name).build();
        WPAPI.post("/device_update", formBody, callback);
    }

    /**
     * Update the beep option of the device
     */
    public static void updateBeepForGlass(String deviceId, Boolean beep, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("device_id", deviceId).add("beep", beep.toString()).build();
        WPAPI.post("/glass_beep", formBody, callback);
    }

    /**
     * Setup a home and add devices
     */
    public static void setupHome(final WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).build();
        WPAPI.post("/device_setup", formBody, callback);
    }

    public static void updateFirmware(String ID, final WPAPICallback callback) {
        WPAPI.get("/firmware_update?device_id=" + ID + "&token=" + WPAPI.SESSION_TOKEN, callback);
    }

    public static void getCost(String deviceID, String startDate, String endDate, WPAPICallback callback) {
        // IDs and dates are appended to the URL as given, so callers must pass values that are
        // already URL-safe.
        String endpoint = "/electricity_from_one_day_to_another_day_query?device_id=" + deviceID + "&token=" + WPAPI.SESSION_TOKEN + "&start_date=" + startDate + "&end_date=" + endDate;
        WPAPI.get(endpoint, callback);
    }

    public static void getGeofence(String appUUID, WPAPICallback callback) {
        String endpoint = "/geofence_get?uuid=" + appUUID + "&token=" + WPAPI.SESSION_TOKEN;
        WPAPI.get(endpoint, callback);
    }
}
