/*
 * Collects the new device's name and the home Wi-Fi name and password, prefilling the Wi-Fi name
 * from the phone's current connection. When the user tries to leave the slide, isPolicyRespected
 * checks the fields and commits them to shared preferences under onboard_devicename, onboard_ssid
 * and onboard_password, which the next onboarding slide reads. Returning false keeps the user on
 * this slide, and after the first try it marks the first empty field.
 */
package com.zennora.ezplug.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.zennora.ezplug.R;

public class HomeStepTwoFragment extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private int layoutResId;
    /**
     * Lets the first failed empty-field check pass without marking any field.
     */
    private boolean firstRun = true;
    private View view;

    SharedPreferences sharedPreferences;
    EditText deviceName = null;
    EditText ssidEditText = null;
    EditText passwordEditText = null;

    public HomeStepTwoFragment() {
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

        // Same file name that HomeStepThreeFragment reads from.
        sharedPreferences = getActivity().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);

        this.deviceName = (EditText)view.findViewById(R.id.deviceName);
        this.ssidEditText = (EditText)view.findViewById(R.id.ssid);
        this.passwordEditText = (EditText)view.findViewById(R.id.password);

        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ssid  = wifiInfo.getSSID();

        // getSSID gives <unknown ssid> when no name is known; otherwise the name comes in double
        // quotes, which substring strips, so "Home" becomes Home.
        if(!ssid.contains("unknown ssid")) {
            ssidEditText.setText(ssid.substring(1, ssid.length() - 1));
        }

        return view;
    }

    public static HomeStepTwoFragment newInstance(int layoutResId) {
        HomeStepTwoFragment sampleSlide = new HomeStepTwoFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public boolean isPolicyRespected() {
        // Only one trailing space is trimmed: "Home " becomes "Home", but "Home  " keeps one
        // space.
        String ssidText = ssidEditText.getText().toString();
        String passwordText = passwordEditText.getText().toString();

        if(ssidText.endsWith(" "))
            ssidText = ssidText.substring(0, ssidText.length() - 1);

        if(passwordText.endsWith(" "))
            passwordText = passwordText.substring(0, passwordText.length() - 1);

        // A password under 4 characters fails here, before the field checks and without any error
        // shown on the field.
        if(passwordText.length() < 4)
            return false;

        if (deviceName != null && ssidEditText != null && passwordEditText != null) {

            // These checks use the raw field lengths, not the trimmed strings.
            if(deviceName.length() > 0 && ssidEditText.length() > 0 && passwordEditText.length() > 0){
                Log.i("KMB", "PASSED VALUES");
                boolean statuscode = true;

                boolean firstCommitStatus;
                boolean secondCommitStatus;

                Log.i("KMB", deviceName.getText().toString());

                Log.i("homewifix", ssidText);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("onboard_devicename", deviceName.getText().toString());
                editor.putString("onboard_ssid", ssidText);
                editor.putString("onboard_password", passwordText);
                // commit writes synchronously and reports whether the write succeeded.
                firstCommitStatus = editor.commit();

                SharedPreferences.Editor editor2 = sharedPreferences.edit();

                ssidEditText = (EditText)view.findViewById(R.id.ssid);
                passwordEditText = (EditText)view.findViewById(R.id.password);

                String devicenamex = deviceName.getText().toString();
                String homewifix = ssidEditText.getText().toString();
                String homepassx = passwordEditText.getText().toString();

                editor2.putString("onboard_devicename", devicenamex);
                editor2.putString("onboard_ssid", homewifix);
                editor2.putString("onboard_password", homepassx);

                Log.i("detailsx", homewifix);

                // Commits the first editor again; the slide may advance if either commit reported
                // success.
                secondCommitStatus = editor.commit();

                if (firstCommitStatus || secondCommitStatus) {
                    statuscode = true;
                }else {
                    statuscode = false; //In failure
                }
                return statuscode;

            }else{
                // Fields are checked in the order name, SSID, password, and only the first empty
                // one gets an error and a 700 ms shake.
                if(firstRun == true){
                    firstRun = false;
                } else if (deviceName.length() == 0) {
                    deviceName.setError("Please enter a name for your new device");
                    YoYo.with(Techniques.Shake)
                            .duration(700)
                            .playOn(view.findViewById(R.id.deviceName));
                } else if (ssidEditText.length() == 0) {
                    ssidEditText.setError("Please enter the name of your Wi-Fi network");
                    YoYo.with(Techniques.Shake)
                            .duration(700)
                            .playOn(view.findViewById(R.id.ssid));
                } else {
                    passwordEditText.setError("Please enter your network password");
                    YoYo.with(Techniques.Shake)
                            .duration(700)
                            .playOn(view.findViewById(R.id.password));
                }

                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The intro library shows this when isPolicyRespected returns false.
        Toast.makeText(getContext(), "There were errors with the submission.", Toast.LENGTH_SHORT).show();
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
}
