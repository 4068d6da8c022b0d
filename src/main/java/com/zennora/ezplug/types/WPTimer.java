package com.zennora.ezplug.types;

/**
 * A timer as the cloud lists it (timerList): when it fires and the state it switches to.
 */
public class WPTimer {
    private WPTimerSchedule schedinfo;
    private WPDevice ctrlinfo;

    public WPTimerSchedule getSchedinfo() {
        return schedinfo;
    }

    public WPDevice getCtrlinfo() {
        return ctrlinfo;
    }
}
