/*
 * Collects a device name and Wi-Fi credentials for a Glass device, sends them to the device, and
 * then registers the device with the cloud once the phone is back online. Data from step one (user
 * SSID, device SSID, BSSID and type) arrives through onGlassDataReceived and fills the fields that
 * onCreateView and setUserVisibleHint display. Pressing the button validates the input and runs
 * GlassPlus.onboard on a new thread. If that succeeds, broadcastReceiver is registered on
 * networkThread, and on the first connectivity change with a working ping it calls
 * EZAddDevice.addDevice. Every onboarding or registration result hides the shared progress dialog
 * and finishes the host activity, and onDetach unregisters the receiver and stops the thread.
 */
package com.zennora.ezplug.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.zennora.ezplug.onboarding.OnboardingMessage;
import com.zennora.ezplug.onboarding.devices.GlassPlus;
import com.zennora.ezplug.onboarding.devices.OnboardingResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class GlassStepTwoFragment extends Fragment implements GlassStepOneFragment.GlassSetupListener {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    // The setup's callbacks come after a rotation too, when getActivity() is null
    private Activity activity;
    // Runs the network receiver, which pings
    private HandlerThread networkThread;
    /**
     * Created on each submit and updated from the UI thread at each later stage, so its text moves
     * through the plug, network and server steps.
     */
    private MaterialDialog dialog;
    /**
     * Filled by onGlassDataReceived and used to prefill the Wi-Fi field.
     */
    private String userSsid;
    /**
     * Filled by onGlassDataReceived and inserted into the step description in setUserVisibleHint.
     */
    private String deviceSsid;
    /**
     * Filled by onGlassDataReceived and turned into the cloud address by the receiver.
     */
    private String deviceBssid;
    /**
     * Kept as a field because the receiver reads the entered name when it registers the device. It
     * is assigned in onClick, so it is only set after the first submit.
     */
    private EditText etDeviceName;
    /**
     * Values 1 to 3 choose the secondary image. The value is also sent to the cloud with the
     * device.
     */
    private int deviceType;
    /**
     * Inflated layout, searched by submitListener and setUserVisibleHint.
     */
    View view;

    /**
     * Starts as WPA and is recomputed on each submit from whether the password is empty.
     */
    private GlassPlus.EncryptionType encryptionType = GlassPlus.EncryptionType.WPA;

    public String getUserSsid() {
        return userSsid;
    }

    public void setUserSsid(String userSsid) {
        this.userSsid = userSsid;
    }

    public String getDeviceSsid() {
        return deviceSsid;
    }

    public void setDeviceSsid(String deviceSsid) {
        this.deviceSsid = deviceSsid;
    }

    public String getDeviceBssid() {
        return deviceBssid;
    }

    public void setDeviceBssid(String deviceBssid) {
        this.deviceBssid = deviceBssid;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
    }

    /**
     * Runs a single ping and treats exit status 0 as online. waitFor blocks until ping exits, and
     * the only caller runs on networkThread, off the main thread. Any exception, including an
     * interrupted wait, returns false.
     */
    private boolean isInternetAvailable() {
        try {
            Process process = java.lang.Runtime.getRuntime().exec("ping -c 1 google.com");
            return process.waitFor() == 0;
        } catch (Exception ex) {
            Log.i("KMB", ex.getMessage());
            return false;
        }
    }

    /**
     * Stops the device from being registered twice, since connectivity broadcasts can repeat. It
     * is set before the cloud call, so later broadcasts only log. It is never reset, so one
     * fragment instance registers at most once.
     */
    private boolean startedOnboarding = false;
    /**
     * Delivered on networkThread's looper, so broadcasts are handled one at a time and the
     * check-and-set of startedOnboarding cannot interleave. All dialog and activity work is posted
     * back with runOnUiThread.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.i("KMB", "network state change detected");
            if (isInternetAvailable() && !startedOnboarding) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setContent(R.string.device_configure_server);
                    }
                });
                Log.i("KMB", "Connected succssfully, onboarding now");
                startedOnboarding = true;
                // Let's start the onboarding!
                // Remove all the ':' from the bssid
                String addr = "00" + getDeviceBssid().replaceAll(":", "");
                Log.i("KMB", "Addding " + addr);
                // Registers the device with the entered name, the fixed strings "64" and "v1.0.0",
                // and the type from step one. OkHttp calls back on its own threads, so the UI work
                // below is posted to the UI thread.
                EZAddDevice.addDevice(addr, etDeviceName.getText().toString(), "64", "v1.0.0", getDeviceType(), new Callback() {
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
                        // A non-2xx status is closed and routed through onFailure, so the user
                        // sees the same message as for a network error.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("fail"));
                            return;
                        }
                        // string() consumes the body, so it is read once here and the text is kept
                        // for parsing.
                        String responseBody = response.body().string();
                        Log.i("WPLUG", responseBody);
                        try {
                            final JsonObject object = new JsonParser().parse(responseBody).getAsJsonObject();
                            // A missing result field counts as false and falls through to the
                            // branch that shows the server's info text.
                            boolean result = (object.get("result") != null) ? object.get("result").getAsBoolean() : false;
                            if (result) {
                                // Show dialog success
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Answers.getInstance().logCustom(new CustomEvent("Added Device"));
                                        Toast.makeText(activity, "Successfully added device.", Toast.LENGTH_SHORT).show();
                                        dialog.hide();
                                        activity.finish();
                                        try {
                                            // Wrapped in a try because unregisterReceiver throws
                                            // if the receiver is no longer registered.
                                            activity.unregisterReceiver(broadcastReceiver);
                                        } catch (Exception ex) {
                                            Log.w("KMB", ex.getMessage());
                                        }
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, object.get("info").getAsString(), Toast.LENGTH_SHORT).show();
                                        dialog.hide();
                                        activity.finish();
                                        try {
                                            activity.unregisterReceiver(broadcastReceiver);
                                        } catch (Exception ex) {
                                            Log.w("KMB", ex.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (IllegalStateException | JsonParseException ex) {
                            // Reached when the body is not JSON or is not a JSON object, since
                            // getAsJsonObject throws IllegalStateException for the latter.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Setup unsuccessful. Could not register device with cloud.", Toast.LENGTH_SHORT).show();
                                    dialog.hide();
                                    activity.finish();
                                    try {
                                        activity.unregisterReceiver(broadcastReceiver);
                                    } catch (Exception ex) {
                                        Log.w("KMB", ex.getMessage());
                                    }
                                }
                            });
                        }
                    }
                });

            } else {
                Log.i("KMB", "Internet not available or onboarding already started");
            }
        }
    };

    public View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Looked up on every click. The name field is stored so the receiver can read it after
            // onboarding.
            etDeviceName = (EditText) view.findViewById(R.id.deviceName);
            final EditText etSsid = (EditText) view.findViewById(R.id.ssid);
            final EditText etPassword = (EditText) view.findViewById(R.id.password);

            // Shown before validation and made non-cancelable so it cannot be dismissed mid-setup.
            // If validation fails it is hidden again below.
            dialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.device_configure_title)
                    .content(R.string.device_configure_wlan)
                    .cancelable(false)
                    .progress(true, 0).show();

            // Name and SSID are required. The password may be empty, which selects an open
            // network.
            Boolean isFieldsFilled = true;
            if (etDeviceName.length() == 0) {
                etDeviceName.setError("Please enter a name for your new device");
                isFieldsFilled = false;
                YoYo.with(Techniques.Shake).duration(700).playOn(etDeviceName);
            }
            if (etSsid.length() == 0) {
                etSsid.setError("Please enter the name of your Wi-Fi network");
                isFieldsFilled = false;
                YoYo.with(Techniques.Shake).duration(700).playOn(etSsid);
            }
            // An empty password selects OPEN and anything else selects WPA. No other encryption
            // type is chosen here.
            if (etPassword.length() == 0) {
                encryptionType = GlassPlus.EncryptionType.OPEN;
            } else {
                encryptionType = GlassPlus.EncryptionType.WPA;
            }

            if (isFieldsFilled) {
                Log.i("WPLUG", "Adding new device");
                dialog.setContent(R.string.device_configure_plug);
                // Check if ssid ends with space, if so, remove it
                String ssid = etSsid.getText().toString();
                String password = etPassword.getText().toString();
                // Only one trailing space is dropped, so "Home  " becomes "Home ". Leading spaces
                // are kept.
                ssid = ssid.endsWith(" ") ? ssid.substring(0, ssid.length() - 1) : ssid;
                password = password.endsWith(" ") ? password.substring(0, password.length() - 1) : password;

                // Final copies so the anonymous Runnable can capture them.
                final String ssidValueF = ssid;
                final String passwordValueF = password;
                // Onboarding runs on its own thread, off the main thread, and its callbacks post
                // UI changes with runOnUiThread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("credx", ssidValueF);
                        GlassPlus.onboard(encryptionType, ssidValueF, passwordValueF, new OnboardingResponse() {
                            @Override
                            public void onSuccess(String message) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setContent(R.string.device_configure_network);
                                    }
                                });
                                // Starts listening for connectivity changes once the device has
                                // accepted the credentials.
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                                // A new thread is created for each successful onboard. The field
                                // keeps only the latest one, which onDetach quits.
                                networkThread = new HandlerThread("network");
                                networkThread.start();
                                activity.registerReceiver(broadcastReceiver, filter, null, new Handler(networkThread.getLooper()));
                            }

                            @Override
                            public void onError(int error, final String errorMsg) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The numeric error code is not used; only the message is
                                        // logged before the activity closes.
                                        Log.i("KMB", "ERR: " + errorMsg);
                                        Toast.makeText(activity, "Did not successfully configure device.", Toast.LENGTH_SHORT).show();
                                        dialog.hide();
                                        activity.finish();
                                    }
                                });
                            }
                        });
                    }
                });
                t.start();
            } else {
                // Validation failed, so the dialog is closed while the field errors stay visible
                // and the user can retry.
                dialog.hide();
            }

        }
    };

    /**
     * Use this factory method to create a new instance of
     * fragment GlassStepTwoFragment.
     *
     * @return A new instance of fragment GlassStepTwoFragment.
     */
    public static GlassStepTwoFragment newInstance() {
        return new GlassStepTwoFragment();
    }

    public GlassStepTwoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("KMB", "User ssid: " + userSsid);
        view = inflater.inflate(R.layout.fragment_glass_step_two, container, false);
        ImageView deviceImage = (ImageView) view.findViewById(R.id.onboardingTwoImage);
        // Types 1 to 3 choose an image. Any other value keeps the image from the layout.
        switch(deviceType) {
            case 1: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass1secondary)); break;
            case 2: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass2secondary)); break;
            case 3: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass3secondary)); break;
        }

        EditText ssidField = (EditText) view.findViewById(R.id.ssid);
        // Prefills the field with the SSID from step one, if it has arrived by the time the view
        // is created.
        ssidField.setText(getUserSsid());
        AppCompatButton joinButton = ((AppCompatButton) view.findViewById(R.id.nextButton));
        joinButton.setOnClickListener(submitListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. The same object is kept as the Activity used by
        // all later callbacks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            activity = (Activity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Wrapped in a try because unregisterReceiver throws when onboarding never reached the
        // point where the receiver is registered.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.w("KMB", e.getMessage());
        }
        // Still null if no onboard call succeeded.
        if (networkThread != null) {
            networkThread.quit();
        }
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Assumes onCreateView has already set view. It redraws the image, description and SSID
        // because step-one data may arrive after the view was created.
        if (visible) {
            Log.i("KMB","View became visible");
            ImageView deviceImage = (ImageView) view.findViewById(R.id.onboardingTwoImage);
            switch(deviceType) {
                case 1: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass1secondary)); break;
                case 2: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass2secondary)); break;
                case 3: deviceImage.setImageDrawable(getResources().getDrawable(R.drawable.glass3secondary)); break;
            }
            Log.i("KMB", "device type: " + getDeviceType());
            Log.i("KMB", "user ssid: " + getUserSsid());
            Log.i("KMB", "glass ssid: " + getDeviceSsid());

            TextView settingUpField = (TextView) view.findViewById(R.id.settingUpField);
            // The device SSID is inserted into an HTML string resource and rendered as styled
            // spans.
            String text = String.format(getResources().getString(R.string.new_glass_two_description), getDeviceSsid());
            Spanned result = Html.fromHtml(text);
            settingUpField.setVisibility(View.VISIBLE);
            settingUpField.setText(result);
            ((EditText) view.findViewById(R.id.ssid)).setText(getUserSsid());
        }
    }


    @Override
    public void onGlassDataReceived(OnboardingMessage message) {
        Log.i("KMB", "RECEIVED MESSAGE: " + message.getMessage());
        // Strips double quotes from both SSIDs, so a quoted "Home" becomes Home, and keeps the
        // BSSID as is. A non-numeric type throws NumberFormatException, and any other message type
        // is ignored.
        switch(message.messageType) {
            case USER_SSID: setUserSsid(message.getMessage().replaceAll("\"", "")); break;
            case DEVICE_SSID: setDeviceSsid(message.getMessage().replaceAll("\"", "")); break;
            case DEVICE_BSSID: setDeviceBssid(message.getMessage()); break;
            case DEVICE_TYPE: setDeviceType(Integer.parseInt(message.getMessage())); break;
        }

    }

    /**
     * onAttach requires the host activity to implement this interface.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String message);
    }

}
