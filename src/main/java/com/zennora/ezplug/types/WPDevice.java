package com.zennora.ezplug.types;

import com.google.gson.JsonArray;

/**
 * A device as the cloud lists it (deviceList, a group's deviceList, a timer's ctrlinfo).
 */
public class WPDevice {
    private String id;
    private String pid;
    private String name;
    private int majorType;
    public boolean onLine;
    private String firmwareVersion;
    private JsonArray power;
    private double voltage;
    private double powerWatt;
    private double current;

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public int getMajorType() {
        return majorType;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public JsonArray getPower() {
        return power;
    }

    public double getVoltage() {
        return voltage;
    }

    public double getPowerWatt() {
        return powerWatt;
    }

    public double getCurrent() {
        return current;
    }
}
