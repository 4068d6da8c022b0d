package com.zennora.ezplug.network;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class WPGroups {

    /**
     * Returns list of groups.
     */
    public static void getAllGroups(WPAPICallback callback) {
        WPAPI.get("/group_query?token=" + WPAPI.SESSION_TOKEN, callback);
    }

    /**
     * Change the status of a group.
     */
    public static void changeStatus(String groupId, Boolean newStatus, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).add("on", newStatus.toString()).build();
        WPAPI.post("/group_control", formBody, callback);
    }

    /**
     * Add a timer to a group
     * @param groupId Group ID to add the timer to
     * @param timestamp The time at which the timer should fire
     * @param status The new status of the group e.g. - Boolean.TRUE, Boolean.FALSE
     */
    public static void addTimer(String groupId, Date timestamp, Boolean status, Boolean repeated, String repeatDays, WPAPICallback callback) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        /* Grab the current time from the phone */
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String formattedDate = sdf.format(currentTime);

        RequestBody formBody = new FormBody.Builder()
                .add("token", WPAPI.SESSION_TOKEN)
                .add("group_id", groupId)
                .add("year", Integer.toString(cal.get(Calendar.YEAR)))
                .add("month", (cal.get(Calendar.MONTH) < 9 ? "0" : "") + Integer.toString((cal.get(Calendar.MONTH) + 1)))
                .add("date", Integer.toString(cal.get(Calendar.DATE)))
                .add("day", repeatDays)
                .add("hour", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)))
                .add("minute", Integer.toString(cal.get(Calendar.MINUTE)))
                .add("phone_current_time", formattedDate).add("on", status.toString()).add("repeated", repeated.toString()).build();

        WPAPI.post("/group_timer_add", formBody, callback);
    }

    /**
     * Get a list of a group's timers.
     */
    public static void getTimers(String groupId, WPAPICallback callback) {
        WPAPI.get("/group_timer_query?token=" + WPAPI.SESSION_TOKEN + "&group_id=" + groupId, callback);
    }

    /**
     * Get the list of devices in a group.
     */
    public static void getDevices(String groupId, WPAPICallback callback) {
        WPAPI.get("/group_device_query?token=" + WPAPI.SESSION_TOKEN + "&group_id=" + groupId, callback);
    }

    /**
     * Add a boost to a group.
     */
    public static void addBoost(String groupId, int boostTimeInMinutes, Boolean newStatus, WPAPICallback callback) {
        /* Parse current date and add the specified number of minutes */
        Date boostTime = new Date();
        long intendedTimeInMilliseconds = boostTime.getTime() + (boostTimeInMinutes * 60 * 1000);
        Log.i("WPLUG", "Old date: " + boostTime.toString());
        boostTime.setTime(intendedTimeInMilliseconds);
        Log.i("WPLUG", "New date: " + boostTime.toString());

        WPGroups.addTimer(groupId, boostTime, newStatus, false, "0000000", callback);

    }

    /**
     * Update the group's name.
     */
    public static void updateGroupName(String groupId, String name, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).add("group_name", name).build();
        Log.i("WPLUG", "Group ID: " + groupId);
        Log.i("WPLUG", "Group Name: " + name);
        WPAPI.post("/group_update", formBody, callback);
    }

    /**
     * Delete a device from the group
     */
    public static void deleteDeviceFromGroup(String groupId, String deviceId, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).add("device_id", deviceId).build();
        WPAPI.post("/group_device_delete", formBody, callback);
    }

    /**
     * Add a device to the group
     */
    public static void addDeviceToGroup(String groupId, String deviceId, WPAPICallback callback) {
        RequestBody formBody =  new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).add("device_id", deviceId).build();
        WPAPI.post("/group_device_add", formBody, callback);
    }

    /**
     * Create a new group
     */
    public static void createGroup(String groupName, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_name", groupName).build();
        WPAPI.post("/group_add", formBody, callback);
    }

    /**
     * Delete a group
     */
    public static void delete(String groupId, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).build();
        WPAPI.post("/group_delete", formBody, callback);
    }

    /**
     * Delete a timer from the group
     */
    public static void deleteTimer(String groupId, String timerId, WPAPICallback callback) {
        RequestBody formBody = new FormBody.Builder().add("token", WPAPI.SESSION_TOKEN).add("group_id", groupId).add("timer_id", timerId).build();
        WPAPI.post("/group_timer_delete", formBody, callback);
    }


}
