/*
 * Drives the last onboarding slide, which sends the new device its home Wi-Fi details and then
 * registers it with the cloud. Selecting the slide starts a background thread that queries the
 * device, reads its MAC and ID from the reply, sends the SSID and password saved by the previous
 * slide, and listens for network changes on a private handler thread. Once the phone is online
 * again on that same SSID, the receiver asks the cloud for a setup token. Worker threads then find
 * the device's IP by MAC and pass it the token, retrying each step on a new thread until it
 * answers. The dialog built in startOnboarding reports progress throughout and is hidden at the
 * end.
 */
package com.zennora.ezplug.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.github.paolorotolo.appintro.ISlideSelectionListener;
import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.onboarding.devices.Phoenix;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import okhttp3.Call;

/**
 * Implements the intro-slide hooks: selection starts onboarding, the policy lets the user move on,
 * and the background colour is applied to the inflated view.
 */
public class HomeStepThreeFragment extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder, ISlideSelectionListener {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private int layoutResId;
    private SharedPreferences sharedPreferences;
    private View view;
    private MaterialDialog materialDialog;
    /**
     * Set true once the device has accepted its cloud token, whatever the name update's outcome;
     * set false when the cloud setup call fails.
     */
    private boolean nextStageAvailable = false;
    /**
     * Token from the cloud setup reply, which awaitDeviceOnboard sends to the device.
     */
    private String oneTimeToken;
    /**
     * Incremented by awaitWifiAndFinish on each lookup and again when the device is found.
     */
    private int serial;
    /**
     * Lower-cased text from the device's query reply, used both to find its IP and to name it in
     * the cloud.
     */
    private String macAddress;
    private String deviceUuid;
    private String onboard_ssid;
    private String onboard_password;
    private String onboard_devicename;
    /**
     * Set once the phone is seen on the target network, so broadcasts already queued on the
     * handler thread cannot start a second cloud setup.
     */
    private boolean calledSetup = false;
    // The onboarding's threads and callbacks go on after a rotation, when getActivity() is null
    private Activity activity;
    // Runs the network receiver, which pings and waits
    private HandlerThread networkThread;

    /**
     * Runs on networkThread, not the UI thread, because each broadcast blocks on a ping, so every
     * UI change is posted through activity.runOnUiThread.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("KMB", "network state change detected");
            System.out.println(isInternetAvailable());
            System.out.println(calledSetup);
            if(isInternetAvailable() && calledSetup == false) {
                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                System.out.print("got connection info");
                onboard_ssid = sharedPreferences.getString("onboard_ssid", "");
                Log.i("ssidfirst", onboard_ssid);
                onboard_password = sharedPreferences.getString("onboard_password", "");
                // Only a finished association is checked; any other supplicant state leaves the
                // dialog text unchanged.
                if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED){
                    System.out.println(wifiInfo.getSSID());
                    System.out.println(onboard_ssid);
                    // getSSID wraps a UTF-8 name in double quotes, so the stored plain name is
                    // quoted before comparing: a stored Home matches "Home" with quotes.
                    if(wifiInfo.getSSID().equals("\"" + onboard_ssid + "\"")) {
                        System.out.println("ON RIGHT NETWORK");
                        calledSetup = true;
                        // Unregistering and quitting the looper happen before the slow calls
                        // below; quit lets this running broadcast finish but drops any broadcasts
                        // still queued.
                        activity.unregisterReceiver(broadcastReceiver);
                        networkThread.quit();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                materialDialog.setContent("Connecting to the cloud...");
                            }
                        });
                        try{
                            Thread.sleep(1 * 1000);
                        }catch(Exception e){ System.out.println("couldn't sleep"); }

                        // The reply must carry setupToken and uuid; the device can only be
                        // onboarded with the token, so the search for it starts only from
                        // onSuccess.
                        WPDevices.setupHome(new WPAPICallback() {

                            @Override
                            public void onError(String err, IOException e) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                                        // calledSetup stays true and the receiver is gone, so a
                                        // later network change does not retry setup.
                                        nextStageAvailable = false;
                                        materialDialog.hide();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Call call, JsonObject response) {
                                oneTimeToken = response.get("setupToken").getAsString();
                                deviceUuid = response.get("uuid").getAsString();
                                Log.i("KMB", "GOT TOKEN");
                                System.out.println(deviceUuid);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        materialDialog.setContent("Finishing up...");
                                    }
                                });
                                awaitWifiAndFinish();
                            }
                        });
                    }else{
                        // Connected, but to another network: the user is prompted to switch, and
                        // the receiver stays registered to check again on the next broadcast.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                materialDialog.setContent("Now, connect your mobile device to the network you specified in the last step");
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Returns the broadcast address of the current Wi-Fi subnet, for the MAC lookup in
     * awaitWifiAndFinish.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp != null) {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // The loop takes the lowest byte first, so the int holds the first octet in its low
            // byte; the example above is 0xFF01A8C0, giving bytes C0 A8 01 FF.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        }else{
            // Without DHCP details, a fixed address is used instead.
            return InetAddress.getByName("192.168.1.255");
        }
    }

    /**
     * These use getActivity(), so they only work while the fragment is attached, and both need
     * startOnboarding to have built materialDialog first.
     */
    public void hideDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                materialDialog.hide();
            }
        });
    }
    public void showDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                materialDialog.show();
            }
        });
    }

    // onboard the device at the given address to the cloud, retrying until it answers
    private void awaitDeviceOnboard(final InetAddress ip){
        // A null result means the device has not accepted the token yet; any non-null array counts
        // as success, whatever it contains.
        byte[] data = Phoenix.cloud_onboard("device-cloud.example", 5623, ip, oneTimeToken, 0);
        if(data != null){
            // The outcome of the name update only changes the toast: both callbacks mark the step
            // done, delete the three onboard_ keys written by the previous slide and hide the
            // dialog.
            WPDevices.updateInfo(macAddress, onboard_devicename, new WPAPICallback() {
                @Override
                public void onError(String err, IOException e) {
                    nextStageAvailable = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Could not update device name.", Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("onboard_devicename");
                            editor.remove("onboard_ssid");
                            editor.remove("onboard_password");
                            editor.apply();
                            materialDialog.setContent("Done!");
                            materialDialog.hide();
                        }
                    });
                }

                @Override
                public void onSuccess(Call call, JsonObject data) {
                    nextStageAvailable = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("onboard_devicename");
                            editor.remove("onboard_ssid");
                            editor.remove("onboard_password");
                            editor.apply();
                            materialDialog.setContent("Done!");
                            materialDialog.hide();
                        }
                    });
                }
            });
        } else{
            // Again on a new thread, as awaitWifiAndFinish does: a call from here deepens this thread's stack each try
            new Thread(new Runnable() {
                public void run() {
                    awaitDeviceOnboard(ip);
                }
            }).start();
        }
    }

    /**
     * Each call starts its own thread, so a retry after a null lookup ends the old thread instead
     * of nesting inside it; there is no delay or limit between tries.
     */
    private void awaitWifiAndFinish(){
        new Thread(new Runnable() {
            public void run() {
                System.out.println("RUNNING REFRESH THREAD");
                try {
                    serial += 1;

                    // Looks the device up by MAC on the subnet's broadcast address; null means it
                    // has not answered yet.
                    InetAddress data = Phoenix.queryIPForMac(macAddress, getBroadcastAddress(), 0);

                    System.out.println("MAC IP RESPONSE");
                    if (data != null) {
                        serial += 1;
                        awaitDeviceOnboard(data);
                    } else {
                        // device not found on the network yet, try again
                        awaitWifiAndFinish();
                    }
                } catch (Exception e) {
                    // Not the device being away (that is null above): stop, do not try again at once and for ever
                    Log.i("KMB", e.toString());
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            materialDialog.hide();
                            Toast.makeText(activity, "There was an error setting up your WIFIPLUG HOME", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Blocks the calling thread until a single ping exits; exit status 0 means a reply came back,
     * and any failure to run it, interruption included, counts as offline.
     */
    private boolean isInternetAvailable() {
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            return (process.waitFor() == 0);
        } catch (Exception e) {
            Log.i("KMB", e.getMessage());
        }
        return false;
    }

    /**
     * Caches the activity for the later threads and callbacks, then shows a non-cancelable,
     * indeterminate dialog before any network work starts.
     */
    public void startOnboarding() {
        activity = getActivity();
        this.materialDialog = new MaterialDialog.Builder(getContext())
                .title("Onboarding")
                .content("Contacting your WIFIPLUG HOME...")
                .cancelable(false)
                .progress(true, 0)
                .build();
        this.materialDialog.show();

        // Everything below runs off the UI thread, because queryDevice and onboard block.
        new Thread(new Runnable() {
            public void run() {

                try{
                    Thread.sleep(1 * 1000);
                }catch(Exception e){ Log.i("KMB", e.getMessage()); }
                byte[] queryResponse = Phoenix.queryDevice(0);
                System.out.println("GOT QUERY RESPONSE");
                // A reply shorter than 60 bytes counts as no device found.
                if (queryResponse.length >= 60) {
                    Log.i("KMB", "Got mad stacks");
                    // Fixed offsets: header at bytes 0 to 9, version at 10 and 11, MAC text from
                    // 11 to 22, ID text from 24 to 55; the MAC and ID are decoded as characters.
                    byte[] header = Arrays.copyOfRange(queryResponse, 0, 10);

                    byte[] version = Arrays.copyOfRange(queryResponse, 10, 12);
                    byte[] macBytes = Arrays.copyOfRange(queryResponse, 11, 23);
                    byte[] uuid = Arrays.copyOfRange(queryResponse, 24, 56);

                    deviceUuid = new String(uuid);

                    String mac = new String(macBytes);

                    // Lower-casing keeps the MAC in a single form for queryIPForMac and
                    // updateInfo.
                    mac = mac.toLowerCase();

                    macAddress = mac;

                    // Header bytes 2 and 3 form a big-endian 16-bit value: 0x01 then 0x2C gives
                    // 256 + 44 = 300.
                    int serial = (header[2] & 0xFF) << 8 | (header[3] & 0xFF);

                    System.out.println(serial);
                    System.out.println(deviceUuid);
                    System.out.println(macAddress);

                    System.out.println("QUERY RESPONSE:");
                    for (byte b : queryResponse) {
                        System.out.print(String.format("0y%02X, ", b));
                    }
                    System.out.println("ayy");

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            materialDialog.setContent("Joining your network...");
                        }
                    });

                    // Read again because the previous slide writes these keys when the user leaves
                    // it, which can happen after onCreateView has read them.
                    onboard_ssid = sharedPreferences.getString("onboard_ssid", "");
                    Log.i("ssidsecond", onboard_ssid);
                    onboard_password = sharedPreferences.getString("onboard_password", "");
                    onboard_devicename = sharedPreferences.getString("onboard_devicename", "");
                    Log.i("onboardx", onboard_ssid);
                    
                    // Sends the network name and password to the device; the receiver below is
                    // registered only after this returns.
                    byte[] onboardResponse = Phoenix.onboard(onboard_ssid, onboard_password, 0);

                    System.out.print(onboardResponse.toString());

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Register network receivers
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                            // A new handler thread on each run; the receiver quits it on success,
                            // and onDetach quits it otherwise.
                            networkThread = new HandlerThread("network");
                            networkThread.start();
                            // Passing a Handler makes onReceive run on that thread's looper
                            // instead of the main one.
                            activity.registerReceiver(broadcastReceiver, filter, null, new Handler(networkThread.getLooper()));
                        }
                    });

                } else {
                    System.out.print("NO QUERY RESPONSE");
                    System.out.print(queryResponse);
                    // Short reply: the dialog closes and no receiver is registered, so nothing
                    // retries.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            materialDialog.hide();
                            Toast.makeText(activity, "There was an error setting up your WIFIPLUG HOME", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    public HomeStepThreeFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(layoutResId, container, false);

        // Same preferences file and keys that HomeStepTwoFragment writes; these values may be
        // stale, as noted in startOnboarding.
        sharedPreferences = getActivity().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
        onboard_devicename = sharedPreferences.getString("onboard_devicename", "");
        onboard_ssid = sharedPreferences.getString("onboard_ssid", "");
        onboard_password = sharedPreferences.getString("onboard_password", "");

        return view;
    }

    /**
     * The layout ID goes into the arguments, which the system restores when it recreates the
     * fragment and onCreate reads back.
     */
    public static HomeStepThreeFragment newInstance(int layoutResId) {
        HomeStepThreeFragment sampleSlide = new HomeStepThreeFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The receiver may never have been registered, or may already have unregistered
            // itself, so the exception is caught and logged.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.w("KMB", e.getMessage());
        }
        // networkThread exists only once startOnboarding has reached the registration step.
        if (networkThread != null) {
            networkThread.quit();
        }
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getContext(), "You are not connected to your WIFIPLUG HOME", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.parseColor("#95a5a6");
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // view is null until onCreateView runs.
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onSlideSelected() {
        Log.i("KMB", "NEW SLIDE SELECTED");
        // Each selection starts a new onboarding run with a new dialog.
        startOnboarding();
    }

    @Override
    public void onSlideDeselected() {
        Log.i("KMB", "SLIDE DESELECTED");

    }
}
