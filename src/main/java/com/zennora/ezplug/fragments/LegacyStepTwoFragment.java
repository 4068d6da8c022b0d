/*
 * Collects a device name plus the home Wi-Fi SSID and password, then configures a plug while the
 * phone is joined to the plug's own network and registers it with the cloud. onCreateView inflates
 * the form, prefills the SSID from the current connection and wires submitListener to the next
 * button. On submit the listener shows a non-cancelable progress dialog, validates the fields and
 * checks that the current network is one of two hard-coded device SSIDs. It then runs
 * EZConfigureDevice.config on a new thread; on success it calls EZAddDevice.addDevice, and the
 * JSON reply decides the final message. The outcomes of the cloud call all finish the activity.
 */
package com.zennora.ezplug.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zennora.ezplug.R;
import com.zennora.ezplug.network.EZAddDevice;
import com.zennora.ezplug.network.EZConfigureDevice;
import com.zennora.ezplug.network.EZConfigureDeviceCallback;
import com.zennora.ezplug.network.WPAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LegacyStepTwoFragment extends Fragment {

    /**
     * Root of the inflated form, set in onCreateView. submitListener uses it to find the fields,
     * so the listener depends on the view existing.
     */
    private View mView;
    private OnFragmentInteractionListener mListener;
    /**
     * Handler for the next button: validation, network check, device configuration, then cloud
     * registration, in that order.
     */
    public View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final EditText etDeviceName = (EditText) mView.findViewById(R.id.deviceName);
            final EditText ssidField = (EditText) mView.findViewById(R.id.ssid);
            final EditText passwordField = (EditText) mView.findViewById(R.id.password);
            final String ssidValue = ssidField.getText().toString();
            String passwordValue = passwordField.getText().toString();

            String trimmedPassword;
            String trimmedSsid;
            // Only one trailing space is removed: "Home Net " becomes "Home Net", while "Home Net
            // " keeps one space. The same applies to the password.
            if (ssidValue.endsWith(" ")) {
                trimmedSsid = ssidValue.substring(0, ssidValue.length() - 1);
            } else {
                trimmedSsid = ssidValue;
            }

            if (passwordValue.endsWith(" ")) {
                trimmedPassword = passwordValue.substring(0, passwordValue.length() - 1);
            } else {
                trimmedPassword = passwordValue;
            }
            Log.i("ssidx", trimmedSsid);
            // The dialog is shown before validation, so each branch that stops early must hide it,
            // as the final else does.
            final MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.device_configure_title)
                    .content(R.string.device_configure_wlan)
                    .cancelable(false)
                    .progress(true, 0)
                    .show();
            Boolean valid = true;
            // All three checks run even after one fails, so every empty field gets its error and
            // shake at once.
            if (etDeviceName.length() == 0) {
                valid = false;
                etDeviceName.setError("Please enter a name for your device");
                YoYo.with(Techniques.Shake).duration(700).playOn(etDeviceName);
            }
            if (ssidField.length() == 0) {
                valid = false;
                ssidField.setError("Please enter the name of your Wi-Fi network");
                YoYo.with(Techniques.Shake).duration(700).playOn(ssidField);
            }
            if (passwordField.length() == 0) {
                valid = false;
                passwordField.setError("Please enter your network password");
                YoYo.with(Techniques.Shake).duration(700).playOn(passwordField);
            }
            if (valid) {
                Log.i("WPLUG", "Adding new device");
                ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // Defaults to "unknown" and is overwritten only when Wi-Fi connection info is
                // available.
                String ssid = "unknown";
                // No active network at all is reported to the user as Wi-Fi being off.
                if (activeNetwork == null) {
                    dialog.hide();
                    Toast.makeText(getContext(), "Please enable Wi-Fi.", Toast.LENGTH_SHORT).show();
                } else if (activeNetwork.isConnected()) {
                    WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        // getSSID returns the name wrapped in double quotes when it is valid
                        // UTF-8, which is why the comparison below includes the quotes.
                        ssid = wifiInfo.getSSID();
                        Log.i("WPLUG", ssid);
                        if (ssid.equals("\"PTS-WiFi\"") || ssid.equals("\"Wifino1\"")) {
                            // The BSSID of the device's access point is read here on the UI thread
                            // and passed to config.
                            final String bssid = wifiInfo.getBSSID();
                            dialog.setContent(R.string.device_configure_plug);
                            // The callbacks may come after a rotation, when getActivity() is null
                            final Activity activity = getActivity();
                            // config runs on a separate thread to keep its work off the UI thread.
                            // Its callbacks and the later HTTP callbacks post all dialog and Toast
                            // work through activity.runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes the trimmed SSID and password and the untrimmed
                                    // device name. WPAPI.SESSION_TOKEN is read when the thread
                                    // runs.
                                    new EZConfigureDevice(activity).config(WPAPI.SESSION_TOKEN, trimmedSsid, trimmedPassword, etDeviceName.getText().toString(), bssid, new EZConfigureDeviceCallback() {
                                        @Override
                                        public void onError(final String s) {
                                            // A configuration error only hides the dialog and
                                            // shows the message; the activity stays open, so the
                                            // form can be submitted again.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.hide();
                                                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(final String token, final String ip, final String gateway, final String mask) {
                                            // The dialog text switches to the server stage before
                                            // the cloud registration call starts.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.setContent(R.string.device_configure_server);
                                                }
                                            });
                                            // Registration uses the token and network settings
                                            // returned by the device configuration step.
                                            EZAddDevice.addDevice(token, ip, gateway, mask, new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(activity, "Setup unsuccessful. Could not register device with cloud.", Toast.LENGTH_SHORT).show();
                                                            dialog.hide();
                                                            activity.finish();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {
                                                    if (response.isSuccessful()) {
                                                        // string() reads the whole body, which also closes
                                                        // it.
                                                        String responseString = response.body().string();
                                                        Log.i("WPLUG", responseString);
                                                        try {
                                                            JsonParser parser = new JsonParser();
                                                            final JsonObject jsonResponse = parser.parse(responseString).getAsJsonObject();


                                                            // A missing "result" field counts as failure. For
                                                            // example {"result":true} finishes with success,
                                                            // while {"result":false,"info":"..."} shows the
                                                            // server's info text.
                                                            boolean isDone = (jsonResponse.get("result") != null) ? jsonResponse.get("result").getAsBoolean() : false;
                                                            if (isDone) {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The custom analytics event is logged only on
                                                                        // confirmed success.
                                                                        Answers.getInstance().logCustom(new CustomEvent("Added Device"));
                                                                        Toast.makeText(activity, "Successfully added device.", Toast.LENGTH_SHORT).show();
                                                                        dialog.hide();
                                                                        activity.finish();
                                                                    }
                                                                });
                                                            } else {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(activity, jsonResponse.get("info").getAsString(), Toast.LENGTH_SHORT).show();
                                                                        dialog.hide();
                                                                        activity.finish();
                                                                    }
                                                                });
                                                            }
                                                        } catch (IllegalStateException | JsonParseException e) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(activity, "Setup unsuccessful. Could not register device with cloud.", Toast.LENGTH_SHORT).show();
                                                                    dialog.hide();
                                                                    activity.finish();
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        // A reply outside the 2xx range closes the unread
                                                        // body and reuses onFailure, so the user sees the
                                                        // same message as for a network error.
                                                        response.close();
                                                        onFailure(call, new IOException("fail"));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // Connected, but to a network other than the two device SSIDs.
                            Toast.makeText(getContext(), "Could not begin setup. Please connect to your WIFIPLUG device.", Toast.LENGTH_LONG).show();
                            dialog.hide();
                        }
                    }
                } else {
                    // An active network exists but is not connected.
                    Toast.makeText(getContext(), "Could not begin setup. Please connect to your WIFIPLUG device.", Toast.LENGTH_LONG).show();
                    dialog.hide();
                }
            } else {
                dialog.hide();
            }
        }
    };

    public static LegacyStepTwoFragment newInstance() {
        return new LegacyStepTwoFragment();
    }

    public LegacyStepTwoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_device_fragment_two, container, false);
        mView = v;

        // Prefills the SSID field from the current Wi-Fi connection.
        WifiManager wifiMgr = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        EditText ssidField = (EditText)v.findViewById(R.id.ssid);
        // getSSID reports "<unknown ssid>" when no SSID is available. Otherwise the first and last
        // characters, the quotes, are cut off, so "\"Home\"" becomes "Home".
        if (!ssid.contains("unknown ssid")) {
            ssidField.setText(ssid.substring(1, ssid.length() - 1));
        }

        AppCompatButton nextButton = (AppCompatButton)v.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(submitListener);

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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String s);
    }
}
