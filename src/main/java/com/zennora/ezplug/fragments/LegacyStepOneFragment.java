/*
 * Walks the user through the first onboarding step. The continue button checks for coarse location
 * access: if it is already held, the step moves to page 1, and a newly granted permission starts a
 * Wi-Fi scan instead. Scan results arrive in scanReceiver. It looks for either of two hard-coded
 * open-network SSIDs, adds a matching open network configuration, connects to it once and then
 * also moves to page 1. startScanning fetches the WifiManager that the receiver reads and
 * registers the receiver, and onDetach unregisters it.
 */
package com.zennora.ezplug.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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

import com.zennora.ezplug.R;
import com.zennora.ezplug.onboarding.LegacyOnboardingActivity;

import java.util.List;

public class LegacyStepOneFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the host activity must implement the interface.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Assigned in startScanning and read by scanReceiver, so it stays null until a scan has been
     * started.
     */
    WifiManager wifiManager;
    private static final int REQUEST_COARSE_LOCATION = 0;
    /**
     * Guards the disconnect, enable and reconnect sequence in scanReceiver. It is set once and not
     * cleared here, so that sequence runs at most once per fragment instance even if several scan
     * results match.
     */
    private Boolean alreadyConnecting = false;

    /**
     * Returns true only when the permission is already held or the platform predates runtime
     * permissions (API 23). Otherwise it starts the request and returns false at once, and the
     * outcome arrives later in onRequestPermissionsResult.
     */
    private boolean mayRequestLocation() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // If the user denied access before, a persistent Snackbar explains why and asks again only
        // when OK is tapped. Otherwise the system dialog is shown straight away.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make(getView(), R.string.coarse_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_COARSE_LOCATION);
                        }
                    }).show();
        } else {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_COARSE_LOCATION);
        }
        return false;
    }

    public static LegacyStepOneFragment newInstance() {
        return new LegacyStepOneFragment();
    }

    /**
     * Called from onRequestPermissionsResult once location access is granted, since reading scan
     * results needs that permission on API 23 and later.
     */
    public void startScanning() {
        wifiManager = (WifiManager)this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The receiver is registered before the scan starts so the results broadcast for this scan
        // is not missed.
        getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();
    }

    public LegacyStepOneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_device_fragment_one, container, false);
        AppCompatButton next = (android.support.v7.widget.AppCompatButton)v.findViewById(R.id.continueButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue to next setup page
                if (mayRequestLocation()) {
                    // With the permission already held, the step advances straight away without
                    // scanning; the scan path is only taken after a fresh grant.
                    LegacyOnboardingActivity.selectPage(1);
                } else {
                    Toast.makeText(getContext(), "You must accept coarse location permissions.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host implements
        // OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // unregisterReceiver throws when the receiver was never registered, which is the case
        // whenever startScanning was not reached; the exception is only logged.
        try {
            getActivity().unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            Log.w("KMB", e.getMessage());
        }
        mListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION:
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning();
                } else {
                    Toast.makeText(getContext(), "Could not get permission to scan for devices. Allow Coarse Location Access in settings.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                Log.i("WPLUG", scanResults.toString());

                // pts and no1 record which of the two SSIDs appear anywhere in the results; the
                // loop scans every result without stopping early.
                Boolean pts = false;
                Boolean no1 = false;
                for (int i = 0; i < scanResults.size(); i++) {
                    String ssid = scanResults.get(i).SSID;

                    if (ssid.equals("PTS-WiFi")) {
                        pts = true;
                        Log.i("WPLUG", "Found PTS-WiFi, automatically connecting...");
                    } else if (ssid.equals("Wifino1")) {
                        no1 = true;
                        Log.i("WPLUG", "Found No1, automatically connecting...");
                    }
                }

                if (pts || no1) {
                    Log.i("WPLUG", "CONNECTION INITIATED");
                    WifiConfiguration conf = new WifiConfiguration();
                    // If both SSIDs are visible the first wins: pts true and no1 true gives the
                    // PTS-WiFi configuration.
                    if (pts) {
                        conf.SSID = "\"PTS-WiFi\""; // Please note the quotes. String should contain SSID in quotes
                    } else {
                        conf.SSID = "\"Wifino1\""; // Please note the quotes. String should contain SSID in quotes
                    }
                    // KeyMgmt.NONE marks the network as open, so no password is set.
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.priority = 12245933;
                    conf.status = WifiConfiguration.Status.ENABLED;

                    // addNetwork runs for every matching scan result, even after the connection
                    // sequence has already started.
                    int netId = wifiManager.addNetwork(conf);

                    if (!alreadyConnecting) {
                        alreadyConnecting = true;
                        // Disconnecting first and calling enableNetwork with true disables other
                        // configured networks, so reconnect moves the phone onto the chosen
                        // network.
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(netId, true);
                        wifiManager.reconnect();
                    }

                    scanReceiver.abortBroadcast();
                    // Continue to next setup page
                    LegacyOnboardingActivity.selectPage(1);
                }
            }
        }
    };

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String s);
    }
}
