/*
 * Loads the user's devices from the cloud into a swipeable, pull-to-refresh list. getDevices runs
 * on every onResume and every pull. On success it parses "deviceList", rebuilds a DeviceAdapter
 * wrapped in a SwipeActionAdapter, and wires right swipes: a normal right swipe opens
 * TimerActivity and a far right swipe opens the boost dialog. Tapping a row opens
 * EditDeviceActivity with the device's fields and switch states. All UI work from network
 * callbacks goes through runOnActiveUiThread, which drops it once onDestroy has cleared
 * isViewActive. Swipe and tap positions index deviceList, so they refer to the last loaded list.
 */
package com.zennora.ezplug.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;
import com.zennora.ezplug.EditDeviceActivity;
import com.zennora.ezplug.R;
import com.zennora.ezplug.TimerActivity;
import com.zennora.ezplug.adapters.DeviceAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.types.WPDevice;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * The Devices tab: the user's devices, pull to refresh, tap to edit, swipe right for timers, far right for a boost.
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener} interface.
 */
public class DeviceFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * These three arrays are indexed together by switch number 0 to 2: the extras key for the on
     * state, the row's switch view id, and the extras key for the switch name.
     */
    private static final String[] SWITCH_ACTIVE_KEYS = {"is_switch_one_active", "is_switch_two_active", "is_switch_three_active"};
    private static final int[] SWITCH_VIEW_IDS = {R.id.toggleSwitchOne, R.id.toggleSwitchTwo, R.id.toggleSwitchThree};
    private static final String[] SWITCH_NAME_KEYS = {"switch_one_name", "switch_two_name", "switch_three_name"};

    /**
     * Replaced as a whole by each successful load and null until the first one; row positions from
     * taps and swipes index into it.
     */
    ArrayList<WPDevice> deviceList;
    /**
     * mListView and mListViewPure are the same android.R.id.list view. The first is typed as
     * AbsListView for the adapter and click listener, the second as ListView for
     * SwipeActionAdapter.setListView.
     */
    private AbsListView mListView;
    private ListView mListViewPure;
    private SwipeActionAdapter mAdapter;
    private DeviceAdapter deviceAdapter;
    private SwipeRefreshLayout swipeContainer;
    private OnFragmentInteractionListener mListener;
    View mView;

    /**
     * Set true in onCreateView and onResume and false in onDestroy; it gates every callback-driven
     * UI update.
     */
    Boolean isViewActive = true;

    /**
     * Safe to call from network callbacks because the change is posted through
     * runOnActiveUiThread; does nothing before onCreateView has stored the view.
     */
    public void setEmptyTextVisibility(final int visibility) {
        if (mView != null) {
            runOnActiveUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView emptyText = (TextView) mView.findViewById(R.id.empty);
                    if (emptyText != null) {
                        emptyText.setVisibility(visibility);
                    }
                }
            });
        }
    }

    public void getDevices() {
        // A pull-to-refresh already shows the spinner, so it is only turned on for other callers
        // such as onResume. Posting it to the container runs it on the UI thread after any pending
        // layout.
        if (swipeContainer != null && !swipeContainer.isRefreshing()) {
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        }
        // The empty text stays hidden while loading and comes back only for an empty list or an
        // unparseable response.
        setEmptyTextVisibility(View.GONE);
        WPDevices.getAllDevices(new WPAPICallback() {
            @Override
            public void onError(final String errorText, IOException error) {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
                        Log.i("WPLUG", errorText);
                        swipeContainer.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onSuccess(Call call, JsonObject object) {
                Log.i("WPLUG", object.toString());
                JsonElement deviceListElement = object.get("deviceList");
                // A response without "deviceList" goes to the else branch and leaves the previous
                // list and adapters in place.
                if (deviceListElement != null) {
                    deviceList = WPAPI.gson.fromJson(deviceListElement, new TypeToken<ArrayList<WPDevice>>() {
                    }.getType());

                    runOnActiveUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // New adapters are built on every load, so the rows always show only
                            // the latest list.
                            deviceAdapter = new DeviceAdapter(getActivity(), deviceList);
                            mAdapter = new SwipeActionAdapter(deviceAdapter);
                            mAdapter.setListView(mListViewPure);
                            mListView.setAdapter(mAdapter);
                            // The far right swipe reveals the boost background and the normal
                            // right swipe reveals the timer background; fixed backgrounds stay in
                            // place while the row slides.
                            mAdapter.addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.swipe_boost)
                                    .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.swipe_timer)
                                    .setFixedBackgrounds(true);

                            mAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
                                @Override
                                public boolean hasActions(int position, SwipeDirection direction) {
                                    // Deleting is done in EditDeviceActivity
                                    return direction.isRight();
                                }

                                @Override
                                public boolean shouldDismiss(int position, SwipeDirection direction) {
                                    return false;
                                }

                                @Override
                                public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
                                    // positionList and directionList are parallel arrays, one
                                    // entry per swiped row.
                                    for (int i = 0; i < positionList.length; i++) {
                                        Log.i("WPLUG", "Swipe direction: " + directionList[i].toString());
                                        final WPDevice device = deviceList.get(positionList[i]);
                                        switch (directionList[i]) {
                                            case DIRECTION_NORMAL_RIGHT:
                                                Intent intent = new Intent(getContext(), TimerActivity.class);
                                                intent.putExtra("isGroup", false);
                                                intent.putExtra("objectID", device.getId());
                                                intent.putExtra("objectName", device.getName());
                                                intent.putExtra("objectType", device.getMajorType());
                                                // The switch count is the length of the device's
                                                // power array, and the array itself is passed as
                                                // JSON text.
                                                intent.putExtra("objectSwitches", device.getPower().size());
                                                intent.putExtra("objectPower", device.getPower().toString());
                                                startActivity(intent);
                                                break;
                                            case DIRECTION_FAR_RIGHT:
                                                showBoostDialog(device);
                                                break;
                                        }
                                        // Refreshes the list after each handled swipe so the
                                        // swiped row is redrawn in its normal state.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            // An empty list shows the empty text; the spinner is stopped in either
                            // case.
                            if (deviceList.size() == 0) {
                                setEmptyTextVisibility(View.VISIBLE);
                            }

                            swipeContainer.setRefreshing(false);
                        }
                    });
                } else {
                    runOnActiveUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Could not parse server response.", Toast.LENGTH_SHORT).show();
                            Log.i("WPLUG", "Could not parse server response.");
                            setEmptyTextVisibility(View.VISIBLE);
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the dialog first so its NumberPicker can be limited to 1 to 60 before show(). On
     * positive, the value is read back from the same custom view and sent to WPDevices.addBoost
     * with the device id. The result toasts go through runOnActiveUiThread.
     */
    public void showBoostDialog(final WPDevice device) {
        MaterialDialog boostDialog = new MaterialDialog.Builder(getContext())
                .title("Boost device")
                .customView(R.layout.dialog_boost, true)
                .positiveText(R.string.start_boost)
                .negativeText(R.string.cancel_boost)
                .negativeColor(getResources().getColor(R.color.colorSecondary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        NumberPicker numberPicker = (NumberPicker) dialog.getCustomView().findViewById(R.id.boostNumberPicker);
                        WPDevices.addBoost(device.getId(), numberPicker.getValue(), true, new WPAPICallback() {
                            @Override
                            public void onError(final String errorText, IOException error) {
                                runOnActiveUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(Call call, JsonObject object) {
                                runOnActiveUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), getResources().getString(R.string.activated_boost), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                })
                .build();

        NumberPicker numberPicker = (NumberPicker) boostDialog.getCustomView().findViewById(R.id.boostNumberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(60);
        boostDialog.show();
    }

    /**
     * Takes no arguments; the fragment loads its data itself in onResume.
     */
    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // Same view as mListView, looked up again to get it typed as ListView.
        mListViewPure = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mView = view;
        // Re-arms callback UI updates whenever the view is recreated.
        isViewActive = true;

        //Enable pull to refresh
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.deviceSwipeContainer);
        // A pull calls getDevices while the container is already refreshing, so getDevices does
        // not set the spinner again.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDevices();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached the listener is null, so onItemClick does nothing.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are handled only while a listener is attached, even though the listener itself is
        // never called.
        if (null != mListener) {
            Log.i("WPLUG", "Tapped position: " + position);
            WPDevice device = deviceList.get(position);
            JsonArray power = device.getPower();

            Intent intent = new Intent(getContext(), EditDeviceActivity.class);
            intent.putExtra("device_id", device.getId());
            intent.putExtra("device_name", device.getName());
            intent.putExtra("device_majortype", device.getMajorType());
            intent.putExtra("device_online", device.isOnLine());
            intent.putExtra("device_firmwareVersion", device.getFirmwareVersion());
            intent.putExtra("device_wattage", (int) device.getPowerWatt());
            intent.putExtra("device_switches", power.size());
            // Devices with majorType 64 read their main state from toggleSwitchOne, others from
            // toggleSwitch. The fallback is the first power entry's "on" value, or false when
            // power is empty.
            intent.putExtra("is_active", shownOn(view, device.getMajorType() == 64 ? R.id.toggleSwitchOne : R.id.toggleSwitch,
                    power.size() > 0 && power.get(0).getAsJsonObject().get("on").getAsBoolean()));
            // Capped at three switches to match the key arrays. For example, a two-entry power
            // array sets the switch one and two extras and leaves switch three unset. A name extra
            // is added only when the entry has "name".
            for (int i = 0; i < power.size() && i < 3; i++) {
                JsonObject switchInfo = power.get(i).getAsJsonObject();
                intent.putExtra(SWITCH_ACTIVE_KEYS[i], shownOn(view, SWITCH_VIEW_IDS[i], switchInfo.get("on").getAsBoolean()));
                if (switchInfo.has("name")) {
                    intent.putExtra(SWITCH_NAME_KEYS[i], switchInfo.get("name").getAsString());
                }
            }
            startActivity(intent);
        }
    }

    /** The state the row's switch shows (the user may have switched it since the list was loaded), else the loaded one. */
    private static boolean shownOn(View row, int switchId, boolean loaded) {
        View shown = row.findViewById(switchId);
        return shown instanceof Checkable ? ((Checkable) shown).isChecked() : loaded;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    @Override
    public void onResume() {
        Log.i("WPLUG", "View visible again");

        // Set before getDevices so the callbacks of this load are not dropped; the list is
        // reloaded on every resume.
        isViewActive = true;

        super.onResume();

        getDevices();
    }

    @Override
    public void onDestroy() {
        Log.i("WPLUG", "View not visible any more");

        // From here on, runOnActiveUiThread drops any late network callbacks.
        isViewActive = false;

        super.onDestroy();
    }

    /**
     * Runs the block on the activity's UI thread only while isViewActive; otherwise the block is
     * silently discarded.
     */
    public void runOnActiveUiThread(Runnable runnable) {
        if (isViewActive) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
