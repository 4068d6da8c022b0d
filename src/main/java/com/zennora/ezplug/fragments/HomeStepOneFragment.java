/*
 * An intro slide that inflates the layout passed to newInstance and refuses to advance until
 * coarse location permission is granted and the connected Wi-Fi SSID contains the plug's network
 * name. The slide library asks isPolicyRespected before moving on; that method first calls
 * mayRequestLocation, and onUserIllegallyRequestedNextPage shows a message when the slide refuses
 * to advance.
 */
package com.zennora.ezplug.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.zennora.ezplug.R;

public class HomeStepOneFragment extends Fragment implements ISlidePolicy {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    /**
     * Request code passed with the permission request.
     */
    private static final int REQUEST_COARSE_LOCATION = 0;

    private int layoutResId;

    private View view;

    /**
     * Returns true when the permission is already held, or on versions before M, where it is
     * granted at install. Otherwise it starts a request, through a rationale snackbar or directly,
     * and returns false at once. The current attempt to advance therefore fails, and the user must
     * try again after granting.
     */
    private boolean mayRequestLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make(getView(), R.string.coarse_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
                        }
                    })
                    .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        }
        return false;
    }

    /**
     * The layout travels in the arguments, so it survives when the fragment is recreated.
     */
    public static HomeStepOneFragment newInstance(int layoutResId) {
        HomeStepOneFragment sampleSlide = new HomeStepOneFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument, layoutResId keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(layoutResId, container, false);
        return view ;
    }

    @Override
    public boolean isPolicyRespected() {
        // Connection info is read only once permission is held. No connection info, or an SSID
        // without the expected substring, shows a toast and blocks the slide.
        if(mayRequestLocation()) {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The setup can only continue while connected to the plug's own network
            if (wifiInfo != null) {
                if(wifiInfo.getSSID().contains("WIFIPLUG-HOME")) {
                    return true;
                }
                Toast.makeText(getContext(), "You must be connected to your WIFIPLUG HOME to continue", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                Toast.makeText(getContext(), "You must be connected to your WIFIPLUG HOME to continue", Toast.LENGTH_SHORT).show();
                return false;
            }
        }else{
            Toast.makeText(getContext(), "You must accept coarse location permissions.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getContext(), "You are not connected to your WIFIPLUG HOME", Toast.LENGTH_SHORT).show();
    }
}
