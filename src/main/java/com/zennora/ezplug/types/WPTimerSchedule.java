package com.zennora.ezplug.types;

/**
 * When a timer fires; day holds the repeat days Mon..Sun (empty when it does not repeat).
 */
public class WPTimerSchedule {
    private String id;
    private int year;
    private int month;
    private int date;
    private int hour;
    private int minute;
    private Boolean[] day;

    public String getId() {
        return id;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDate() {
        return date;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public Boolean[] getDay() {
        return day;
    }
}
