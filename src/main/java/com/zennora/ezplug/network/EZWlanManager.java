package com.zennora.ezplug.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Multicast lock and home router configuration for the legacy plug setup.
 */
public class EZWlanManager {
    private WifiManager wifiManager;

    public EZWlanManager(WifiManager wifiManager, Context context) {
        this.wifiManager = wifiManager;
    }

    public WifiManager.MulticastLock createMulticastLock(String tag) {
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock(tag);
        lock.setReferenceCounted(true);
        return lock;
    }

    public WifiConfiguration getHomeRouterConfiguration(String ssid, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.preSharedKey = "\"" + password + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return configuration;
    }
}
