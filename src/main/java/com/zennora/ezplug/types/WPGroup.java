package com.zennora.ezplug.types;

import java.util.ArrayList;

/**
 * A group as the cloud lists it (groupInfoList).
 */
public class WPGroup {
    private String groupId;
    public String groupName;
    private ArrayList<WPDevice> deviceList;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public ArrayList<WPDevice> getDeviceList() {
        return deviceList;
    }
}
