package com.zennora.ezplug.types;

import com.google.gson.JsonArray;

/**
 * A device in the group editor's list, with whether it is ticked as a member.
 */
public class WPGroupDevice {
    private String id;
    private String pid;
    private String name;
    private int majorType;
    private Boolean inGroup;
    private JsonArray power;

    public WPGroupDevice(String id, String pid, String name, int majorType, Boolean inGroup, JsonArray power) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.majorType = majorType;
        this.inGroup = inGroup;
        this.power = power;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMajorType() {
        return majorType;
    }

    public JsonArray getPower() {
        return power;
    }

    public Boolean isInGroup() {
        return inGroup;
    }

    public void setInGroup(Boolean inGroup) {
        this.inGroup = inGroup;
    }
}
