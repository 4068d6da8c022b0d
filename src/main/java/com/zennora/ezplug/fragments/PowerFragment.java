/*
 * Shows live power readings for one device and sets up a power history chart. newInstance stores
 * the device ID, name and type in the arguments, and onCreate copies them into fields. onResume
 * starts a Timer that calls getCurrentPowerInfo at once and then every 10 seconds, and onPause
 * cancels it. Each reply is parsed, scaled according to the device ID and written into the watts,
 * volts and amps views on the UI thread. isViewActive is shared between the lifecycle methods and
 * runOnActiveUiThread, which drops UI updates that arrive while the flag is false.
 */
package com.zennora.ezplug.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennora.ezplug.R;
import com.zennora.ezplug.network.WPPower;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PowerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PowerFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_ID = "ARG_ID";
    public static final String ARG_NAME = "ARG_NAME";
    public static final String ARG_MAJOR = "ARG_MAJOR";

    private String deviceID;
    private String deviceName;
    private int majorType;

    /**
     * Created in onResume and cancelled in onPause and onDetach.
     */
    private Timer timer;
    private LineChart chart;

    /**
     * Set false in onPause and onDestroy, and set true again by onCreate, onCreateView,
     * onViewCreated and onResume. Network callbacks check it through runOnActiveUiThread.
     */
    private boolean isViewActive;

    private OnFragmentInteractionListener mListener;

    public PowerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PowerFragment.
     */
    public static PowerFragment newInstance(String deviceID, String deviceName, int majorType) {
        // The values go through the arguments Bundle so they are restored when the system
        // recreates the fragment with the empty constructor.
        PowerFragment fragment = new PowerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, deviceID);
        args.putString(ARG_NAME, deviceName);
        args.putInt(ARG_MAJOR, majorType);
        fragment.setArguments(args);
        return fragment;
    }

    public void getCurrentPowerInfo() {
        // Called from the Timer thread. The reply is handled in the callback, and failures are
        // only logged.
        WPPower.getCurrentPowerInformation(deviceID, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("WPLUG", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseString = response.body().string();
                Log.i("WPLUG", responseString);

                JsonParser parser = new JsonParser();
                JsonObject jsonResponse = parser.parse(responseString).getAsJsonObject();

                JsonElement statusHolder = jsonResponse.get("status");
                if (statusHolder != null) {
                    JsonObject status = statusHolder.getAsJsonObject();
                    // Watts and volts are read as integers but kept as doubles, so the scaling
                    // below keeps the fraction until the int casts.
                    double pWatt = status.get("powerWatt").getAsInt();
                    double voltage = status.get("voltage").getAsInt();
                    double powerAmp = status.get("current").getAsDouble();

                    // Rounds current to two decimals: 0.456 becomes round(45.6) = 46, then 0.46.
                    double amps = Math.round(powerAmp * 100);
                    amps = amps/100;

                    // Devices without "7C7A" in their ID report scaled values
                    if (deviceID.indexOf("7C7A") < 0) {
                        // For example, powerWatt 1234, voltage 2301 and current 1500 give 123 W,
                        // 230 V and 1.50 A after the int casts and formatting.
                        pWatt/=10;
                        voltage/=10;
                        amps/=1000;
                    }
                    final int watts = (int)pWatt;
                    final int volts = (int)voltage;
                    final double powerAmps = amps;

                    // UI updates are posted only while the fragment is active. The activity is
                    // checked again on the UI thread because it may be gone by then.
                    runOnActiveUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            TextView wattsField = (TextView)getActivity().findViewById(R.id.watts);
                            TextView voltsField = (TextView)getActivity().findViewById(R.id.volts);
                            TextView ampsField = (TextView)getActivity().findViewById(R.id.amps);
                            wattsField.setText(String.valueOf(watts));
                            voltsField.setText(String.valueOf(volts));
                            // String.format uses the default locale, so the decimal separator may
                            // be a comma.
                            ampsField.setText(String.format("%.2f", powerAmps));
                        }
                    });
                }
            }
        });
    }

    public void getHistoricalPowerInfo(String range) {
        // The reply is only acted on when it holds an energyList. The chart redraw is posted to
        // the UI thread only while an activity is attached and the view is active.
        WPPower.getHistoricalPowerInformation(range, deviceID, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("WPLUG", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String responseString = response.body().string();
                Log.i("WPLUG", responseString);

                JsonParser parser = new JsonParser();
                JsonObject jsonResponse = parser.parse(responseString).getAsJsonObject();

                JsonElement energyList = jsonResponse.get("energyList");
                if (energyList != null) {
                    energyList.getAsJsonArray();

                    ArrayList<String> axis = new ArrayList<>();
                    for (int i = 0; i < 30; i++){
                        axis.add(String.valueOf(i + 1));
                    }

                    if (getActivity() != null) {
                        runOnActiveUiThread(new Runnable() {
                            @Override
                            public void run() {

                                chart.invalidate();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // The flag is cleared before the timer stops, so replies already in flight no longer post
        // UI updates.
        isViewActive = false;
        super.onPause();
        // cancel stops future runs, and purge removes the cancelled tasks from the timer's queue.
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceID = getArguments().getString(ARG_ID);
            deviceName = getArguments().getString(ARG_NAME);
            majorType = getArguments().getInt(ARG_MAJOR);
            Log.i("WPLUG", deviceID);
            Log.i("WPLUG", deviceName);
        }

        isViewActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isViewActive = true;
        return inflater.inflate(R.layout.fragment_power, container, false);
    }

    /**
     * Forwards to the host only while attached, since mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
        // The timer is cancelled again here; cancelling a Timer that is already cancelled has no
        // effect.
        timer.cancel();
        timer.purge();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        chart = (LineChart)getView().findViewById(R.id.powerChart);
        // The chart shows only the left Y axis and draws no X-axis grid lines.
        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setEnabled(true);
        YAxis yAxis = chart.getAxisRight();
        yAxis.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setGridLineWidth(0f);

        isViewActive = true;

        // History for the "month" range is requested once per view creation, unlike the live
        // readings, which repeat while resumed.
        getHistoricalPowerInfo("month");


        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live readings while the screen shows: onPause cancels them
        isViewActive = true;
        // A cancelled Timer cannot schedule new tasks, so each resume creates a fresh one.
        timer = new Timer();
        // With delay 0 and period 10000 ms, the first reading is fetched immediately and then
        // every 10 seconds at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getCurrentPowerInfo();
            }
        }, 0, 10000);
    }

    @Override
    public void onDestroy() {
        Log.i("WPLUG", "View not visible any more");
        isViewActive = false;
        super.onDestroy();
    }

    /**
     * Checks only the flag; when it is true, the action runs on the activity's main thread.
     */
    public void runOnActiveUiThread(Runnable action) {
        if (isViewActive) {
            this.getActivity().runOnUiThread(action);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
