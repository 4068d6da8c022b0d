/*
 * Adds a Wi-Fi configuration to the system and enables it through the WifiManager taken from the
 * context at construction.
 */
package com.zennora.ezplug.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a Wi-Fi network through the WifiManager.
 */
public class EZWifiAdmin {
    private WifiManager wifiManager;

    public EZWifiAdmin(Context context) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void addNetwork(WifiConfiguration configuration) {
        int networkId = wifiManager.addNetwork(configuration);
        // The id returned by addNetwork identifies the entry to enable; true asks the system to
        // connect to it, disabling the other networks.
        wifiManager.enableNetwork(networkId, true);
    }
}
