/*
 * Puts a device onto the home Wi-Fi and reports its details. config sends the network credentials
 * through EZDeviceProxy while holding a multicast lock. It then waits until the phone is connected
 * to a Wi-Fi network not on its excluded list. Finally it hands the normalised MAC, name, type and
 * firmware string to the callback; every failure ends in callback.onError instead. newConfigure
 * only assembles an alternative configuration packet in memory and logs it.
 */
package com.zennora.ezplug.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.ezplug.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EZConfigureDevice {
    public EZConfigureDevice(Context context) {
        this.wadmin = new EZWifiAdmin(context);
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wlanManager = new EZWlanManager(this.wifiManager, context);
        // Stored statically, so each new instance replaces the context that every instance's
        // config uses.
        EZConfigureDevice.context = context;
    }

    public static Context context;
    private WifiManager wifiManager;
    private EZWlanManager wlanManager;
    private EZWifiAdmin wadmin;

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        return cm.getActiveNetworkInfo();
    }
    /**
     * Blocks the calling thread, sleeping up to about 30 seconds while polling. Each path calls
     * exactly one of onSuccess or onError. Exceptions thrown after the send, including the polling
     * timeout and InterruptedException, are caught by the outer handler and reported as
     * fail_to_add_master_device.
     */
    public void config(String host, String ssid, String password, String name, String mac, EZConfigureDeviceCallback callback)  {
        try {
            WifiManager.MulticastLock multicastLock = wlanManager
                    .createMulticastLock("multicast.test0");
            try {
                // The lock is held only while sending the init command; the finally block releases
                // it on both success and failure.
                multicastLock.acquire();
                // Start local configuration
                try {
                    EZDeviceProxy deviceProxy = new EZDeviceProxy();
                    deviceProxy.sendInitCommand(ssid, password);

                } catch (IOException e) {
                    e.printStackTrace();
                    // After a failed send, the home network configuration is added back before
                    // reporting the error and returning.
                    wadmin.addNetwork(wlanManager.getHomeRouterConfiguration(ssid, password));
                    callback.onError(context.getString(R.string.fail_to_receive_from_device));
                    return;
                }
            } finally {
                multicastLock.release();
            }
            boolean isNetwork = true;
            int polls = 0;

            // Poll until connected to a Wi-Fi network other than the device's own, for up to 30 seconds
            while (isNetwork) {
                // The counter is incremented before each check, so the 61st poll throws after at
                // most 60 sleeps of 500 ms.
                if (++polls > 60) {
                    throw new IOException("The phone did not rejoin a Wi-Fi network");
                }
                NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);

                if (activeNetworkInfo == null) {
                    Log.i("WPLUG", "No network found, waiting for 500ms");
                    Thread.sleep(500);
                } else {
                    if (activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
                        Log.i("WPLUG", "Network connectivity found");

                        WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

                        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                            Log.i("WPLUG", "No network found, waiting for 500ms");
                            Thread.sleep(500);
                        } else {
                            Log.i("WPLUG", wifiInfo.getSSID());

                            // An empty SSID or either of the two listed SSIDs counts as not yet
                            // connected, so polling continues.
                            if (wifiInfo.getSSID().equals("\"PTS-WiFi\"") || wifiInfo.getSSID().equals("\"Wifino1\"") || wifiInfo.getSSID().equals("")) {
                                Log.i("WPLUG", "No network found, waiting for 500ms");
                                Thread.sleep(500);
                            } else {
                                isNetwork = false;
                            }
                        }
                    } else {
                        Log.i("WPLUG", "No network found, waiting for 500ms");
                        Thread.sleep(500);
                    }
                }
            }

            // Type and firmware are read from static fields of EZDeviceProxy.
            int type = EZDeviceProxy.majorType;
            String[] macStringBytes = mac.split(":");
            String processedMac = "00";

            // Each colon-separated group is padded to two characters and prefixed with "00"; for
            // example "a:1b:2c:3d:4e:5f" becomes "000a1b2c3d4e5f".
            for (int i = 0; i < macStringBytes.length; i++) {
                if (macStringBytes[i].length() < 2) {
                    macStringBytes[i] = "0" + macStringBytes[i];
                }

                processedMac += macStringBytes[i];
            }

            Log.i("WPLUG", processedMac);

            String firmwareVersion = EZDeviceProxy.currentFirmwareVersionStr;

            // The type is passed as a decimal string.
            callback.onSuccess(processedMac, name, type + "", firmwareVersion);
        }catch (Exception e) {
            e.printStackTrace();
            callback.onError(context.getString(R.string.fail_to_add_master_device));
        }
    }

    /**
     * Builds the packet in memory and logs it; the callback is not called.
     */
    public void newConfigure(String ssid, String name, String host, String password, WPAPICallback callback)  {
        String encodedSSID = "";

        try {
            URLEncoder.encode(ssid, "utf-8");
            encodedSSID = URLEncoder.encode(ssid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("WPLUG", "Couldn't encode " + e);
            encodedSSID = host;
        }

        // URL-encoded output is all ASCII, so its character count equals the byte count that
        // getBytes writes.
        int ssidLength = encodedSSID.length();
        int passwordLength = password.getBytes().length;
        int hostLength = WPAPI.SERVER_IP.length();
        int port = WPAPI.SERVER_DEVICE_PORT;
        int ready = 6;

        ByteArrayOutputStream commData = new ByteArrayOutputStream();

        try {
            // An 11-byte header: two 0xEE bytes, then nine zeros; index 3 is overwritten with the
            // total length below.
            commData.write(new byte[]{(byte) 0xEE, (byte) 0xEE, 0x00, 0x00, 0x00, 0x00, 0x00, 0, 0, 0, 0});
            // ByteArrayOutputStream.write(int) writes only the low 8 bits, so each length prefix
            // wraps above 255.
            commData.write(ssidLength);
            commData.write(encodedSSID.getBytes());
            commData.write(passwordLength);
            commData.write(password.getBytes());
            commData.write(hostLength);
            commData.write(WPAPI.SERVER_IP.getBytes());
            commData.write(EZByteConversion.port2Byte(port));
            commData.write(ready);

            byte[] encodedData = commData.toByteArray();

            // With encoded SSID "My+Net" (6), password "abc" (3) and an 11-character server
            // address the total is 11+1+6+1+3+1+11+2+1 = 37, stored at index 3.
            encodedData[3] = (byte) encodedData.length;

            Log.i("WPLUG", encodedData.toString());
        } catch (IOException e) {
            Log.i("WPLUG", "Couldn't put together " + e);
        }
    }
}
