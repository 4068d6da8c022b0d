/*
 * First onboarding step for a GLASS+ device. After the user presses continue and location access
 * is granted, it scans for Wi-Fi networks, joins the device's open network, queries the device,
 * and reports each finding to the host activity as an OnboardingMessage through
 * GlassSetupListener. One BroadcastReceiver drives the progress: a scan result triggers the join,
 * and the later connectivity change starts a background query whose answer moves onboarding to the
 * next page. The flags hasRegisteredWifi and hasReconfigured stop the join and the port update
 * from repeating once they have happened.
 */
package com.zennora.ezplug.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zennora.ezplug.R;
import com.zennora.ezplug.onboarding.GlassOnboardingActivity;
import com.zennora.ezplug.onboarding.OnboardingMessage;
import com.zennora.ezplug.onboarding.devices.GlassPlus;

import java.util.List;

public class GlassStepOneFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Name and hardware address of the matched device network, set by the scan handler; the
     * connectivity handler compares the current SSID against _deviceSsid.
     */
    private String _deviceSsid;
    private String _deviceBssid;

    private MaterialDialog materialDialog;

    /**
     * Request code passed to requestPermissions for the location prompt.
     */
    private static final int REQUEST_COARSE_LOCATION = 0;

    /**
     * Set once the device network has been enabled, so later scan broadcasts do not join it again;
     * it stays false if the added network is missing from the configured list, so a later scan
     * tries again.
     */
    private boolean hasRegisteredWifi = false;
    /**
     * Lets GlassPlus.updatePort run only once even when several connectivity broadcasts start
     * query threads; it is read and written under the fragment's lock.
     */
    private boolean hasReconfigured = false;

    WifiManager wifiManager;

    /**
     * Channel to the host activity for the user SSID, the device SSID and BSSID, and the device
     * type. onAttach casts the activity to it, so the host must implement this as well as
     * OnFragmentInteractionListener.
     */
    public interface GlassSetupListener {
        public void onGlassDataReceived(OnboardingMessage message);
    }
    GlassSetupListener glassSetupListener;

    /**
     * Returns true when scanning may start: always below Android M, and otherwise only when coarse
     * location is granted. If it is not granted, the method starts the permission request, behind
     * a snackbar rationale when the system asks for one, and returns false, so the user has to
     * press continue again after granting.
     */
    private boolean mayRequestLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make(GlassStepOneFragment.this.getView(), R.string.coarse_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        }
        return false;
    }

    public static GlassStepOneFragment newInstance() {
        return new GlassStepOneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Relies on glassSetupListener being set, which holds because onAttach runs before
        // onCreate. When Wi-Fi is off it is only switched on, and no USER_SSID message is sent.
        if (wifiManager.isWifiEnabled()) {
            String currentSSID = wifiManager.getConnectionInfo().getSSID();
            glassSetupListener.onGlassDataReceived(new OnboardingMessage(OnboardingMessage.MessageType.USER_SSID, currentSSID));
            Log.i("KMB", "Current SSID: " + currentSSID);
        }

        else {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Handles both stages of the join: scan results pick the device network and connect to it, and
     * connectivity changes detect when the phone is on that network. The continue button registers
     * it, and it is unregistered after the device answers or on detach.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("KMB", intent.getAction());

            if (intent.getAction().equals(wifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.i("KMB", "Finished wireless scan");
                List<ScanResult> scanResults = wifiManager.getScanResults();

                Boolean glassFound = false;
                String bssid = "";
                String ssid = "";
                // Matches networks whose first eight characters equal the glass_ssid_eight string.
                // Names shorter than eight characters are skipped so substring cannot throw, and
                // when several networks match, the last one in the list wins.
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    String myssid = scanResult.SSID;
                    String mybssid = scanResult.BSSID;

                    if (myssid.length() >= 8) {
                        if (myssid.substring(0, 8).equals(getResources().getString(R.string.glass_ssid_eight))) {
                            Log.i("KMB", "FOUND GLASS: " + myssid);
                            glassFound = true;
                            bssid = mybssid;
                            ssid = myssid;
                        }
                    }
                }
                if (glassFound && !hasRegisteredWifi) {
                    _deviceSsid = ssid;
                    _deviceBssid = bssid;
                    glassSetupListener.onGlassDataReceived(new OnboardingMessage(OnboardingMessage.MessageType.DEVICE_SSID, _deviceSsid));
                    glassSetupListener.onGlassDataReceived(new OnboardingMessage(OnboardingMessage.MessageType.DEVICE_BSSID, _deviceBssid));
                    // Adds the device as an open network with a quoted SSID and a very high
                    // priority, then finds the saved entry by the same quoted name to get its
                    // networkId. Enabling it with true disables other networks, so the phone
                    // switches to the device.
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = String.format("\"%s\"", ssid);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.priority = 999999;
                    wifiManager.addNetwork(wifiConfig);
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

                    for (WifiConfiguration i : list) {
                        if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                            Log.i("KMB", "Found Glass in list, starting to register");
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(i.networkId, true);
                            wifiManager.reconnect();
                            hasRegisteredWifi = true;
                            break;
                        }
                    }
                }

                else {
                    Log.i("KMB", "WIFIPLUG not found or registration process already initiated");
                }
            }

            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.i("KMB", "Connection type change found");

                if (wifiManager.isWifiEnabled()) {
                    String currentSSID = wifiManager.getConnectionInfo().getSSID();

                    Log.i("KMB", "Connected to network " + currentSSID);

                    // getSSID returns the name in double quotes, so the stored name is wrapped the
                    // same way before comparing.
                    if (currentSSID.equals("\"" + _deviceSsid + "\"")) {
                        Log.i("KMB", "Connected to Glass+ - send query packet");
                        // The user may leave while the thread waits on the device: getActivity() is null then
                        final Activity activity = getActivity();
                        // Runs the sleep and the GlassPlus calls off the UI thread, waiting one
                        // second after the connection change before querying.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    Log.i("KMB", e.getMessage());
                                }

                                // Several connectivity broadcasts can each start a thread; the
                                // lock on the fragment together with hasReconfigured lets only the
                                // first one call updatePort, while every thread still queries the
                                // device.
                                synchronized (GlassStepOneFragment.this) {
                                    if (!hasReconfigured) {
                                        GlassPlus.updatePort();
                                        hasReconfigured = true;
                                    } else {
                                        Log.i("KMB", "Already reconfigured, trying to onboard");
                                    }
                                }

                                byte[] response = GlassPlus.getInformation();
                                for (byte element : response) {
                                    System.out.print("0x" + element);
                                }
                                try {
                                    for (byte element : response) {
                                        System.out.print(String.format("0x%02X, ", element));
                                    }
                                    Log.i("KMB", new String(response, "UTF-8"));
                                } catch (Exception e) {

                                }
                                // Only a reply longer than 20 bytes with 'r' at index 13 is
                                // accepted. Byte 16 then sets the switch count: 12 gives 2, 13
                                // gives 3, and anything else gives 1. A reply that fails either
                                // check leaves the dialog and page as they are.
                                if (response.length > 20) {
                                    int devIdentifier = 13;
                                    if (response[devIdentifier] == 'r') {
                                        int switchCount = 1;
                                        switch (response[16]) {
                                            case 12:
                                                switchCount = 2;
                                                break;
                                            case 13:
                                                switchCount = 3;
                                                break;
                                            default: switchCount = 1;
                                        }
                                        Log.i("KMB", "Connected to Glass+ with switch count of" + switchCount);
                                        final int fSwitches = switchCount;
                                        // Uses the activity captured before the thread started.
                                        // The UI work reports DEVICE_TYPE, stops listening for
                                        // Wi-Fi broadcasts, hides the search dialog and moves
                                        // onboarding to page 1.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                glassSetupListener.onGlassDataReceived(new OnboardingMessage(OnboardingMessage.MessageType.DEVICE_TYPE, Integer.toString(fSwitches)));

                                                try {
                                                    // Wrapped because unregisterReceiver throws when the
                                                    // receiver is no longer registered, for example when
                                                    // an earlier query thread has already removed it.
                                                    getActivity().unregisterReceiver(scanReceiver);
                                                }
                                                catch (Exception e) {
                                                    Log.w("KMB", e.getMessage());
                                                }

                                                materialDialog.hide();
                                                GlassOnboardingActivity.selectPage(1);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }

                    else {
                        Log.i("KMB", "Not connected to Glass+");
                    }
                }

                else {
                    Log.i("KMB", "WiFi not enabled");
                }
            }

            else {
                Log.i("KMB", "Unrelated intent");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_glass_step_one, container, false);
        AppCompatButton continueButton = (AppCompatButton) root.findViewById(R.id.continueButton);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mayRequestLocation()) {

                    // The receiver is registered before startScan, so the scan-results broadcast
                    // cannot arrive before it is in place; the progress dialog stays up until the
                    // device replies.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                    getActivity().registerReceiver(scanReceiver, intentFilter);

                    materialDialog = new MaterialDialog.Builder(getContext()).title("Finding your GLASS+...").content("If your GLASS+ hasn't been detected after 30 seconds, please manually select it from the Wi-Fi screen in Settings.").progress(true, 0).show();
                    wifiManager.startScan();
                    Log.i("KMB", "Started wireless scan");
                }
                else {
                    // Also shown right after a permission request has just been started, because
                    // mayRequestLocation returns false in that case too.
                    Toast.makeText(getContext(), "You must accept coarse location permissions for us to start a Wi-Fi scan.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GlassStepOneFragment.OnFragmentInteractionListener) {
            mListener = (GlassStepOneFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // A host that implements OnFragmentInteractionListener but not GlassSetupListener fails
        // here with a ClassCastException.
        glassSetupListener = (GlassSetupListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Unregistering throws if continue was never pressed or the receiver was already
            // removed after detection, so the failure is only logged.
            getActivity().unregisterReceiver(scanReceiver);
        }
        catch (Exception e) {
            Log.w("KMB", e.getMessage());
        }
        mListener = null;
    }

    /**
     * Host callback enforced by onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
