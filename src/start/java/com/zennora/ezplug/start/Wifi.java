package com.zennora.ezplug.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/** The air around the phone: the Wi-Fi networks in range and the one the phone is on (Robolectric's shadows). */
public class Wifi {

    /** A network in range: it shows in the next scan. */
    public static void inRange(String ssid, String bssid) {
        List<ScanResult> results = new ArrayList<>();
        if (manager().getScanResults() != null) results.addAll(manager().getScanResults());
        results.add(ShadowScanResult.newInstance(ssid, bssid, "[ESS]", -50, 2412));
        shadowOf(manager()).setScanResults(results);
    }

    /**
     * The phone is on this network (its access point from the scan results, a loopback DhcpInfo 127.0.0.1/8) and
     * says so to the apps.
     */
    public static void join(String ssid) {
        WifiInfo info = manager().getConnectionInfo();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(ssid);
        if (manager().getScanResults() != null) {
            for (ScanResult result : manager().getScanResults()) {
                if (result.SSID.equals(ssid)) shadow.setBSSID(result.BSSID);
            }
        }
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(manager()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;    // 127.0.0.1, low byte first as Android keeps it
        dhcp.netmask = 0x000000FF;      // 255.0.0.0
        shadowOf(manager()).setDhcpInfo(dhcp);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static WifiManager manager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
