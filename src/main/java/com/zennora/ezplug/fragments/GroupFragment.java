/*
 * Shows the user's plug groups in a swipeable, pull-to-refresh list and lets them edit, delete,
 * schedule or boost a group through server calls. getGroups fetches the groups through WPGroups,
 * stores them in groupList and rebuilds the adapters. A row tap opens showEditGroupDialog, which
 * loads all devices and the group's current members; its Save button runs handleGroupDialogDismiss
 * to rename the group and send one add or remove call per changed device. Network callbacks touch
 * the UI only through runOnActiveUiThread, which drops work once onDestroy has cleared
 * isViewActive. Tap and swipe positions index into whichever groupList the latest refresh stored.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;
import com.zennora.ezplug.R;
import com.zennora.ezplug.TimerActivity;
import com.zennora.ezplug.adapters.EditGroupDeviceAdapter;
import com.zennora.ezplug.adapters.GroupAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.network.WPGroups;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.types.WPGroup;
import com.zennora.ezplug.types.WPGroupDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class GroupFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * Members of the group as loaded when the edit dialog opened. showEditGroupDialog replaces it
     * with the server's member list and handleGroupDialogDismiss diffs the user's choices against
     * it, so a Save pressed before that load finishes sees an empty list.
     */
    ArrayList<WPDevice> existingGroupDevices = new ArrayList<WPDevice>();
    /**
     * Cleared each time an edit dialog opens, but nothing in this class fills it.
     */
    ArrayList<WPDevice> existingAllDevices = new ArrayList<WPDevice>();
    /**
     * Groups from the last successful getGroups. It stays null until then, and every tap and swipe
     * handler indexes into it.
     */
    ArrayList<WPGroup> groupList;
    LayoutInflater layoutInflater;
    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;
    /**
     * The same view as mListView, fetched again as a ListView because
     * SwipeActionAdapter.setListView takes that type, while the click listener is set on the
     * AbsListView reference.
     */
    private ListView mListViewPure;
    /**
     * Wraps groupAdapter to add swipe backgrounds and actions; a new one is built on each
     * successful refresh.
     */
    private SwipeActionAdapter mAdapter;
    private GroupAdapter groupAdapter;
    /**
     * Null until onCreateView, which is why getGroups checks it before showing the spinner.
     */
    private SwipeRefreshLayout swipeContainer;
    /**
     * The host activity, set in onAttach and cleared in onDetach; onItemClick ignores taps while
     * it is null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Root of the inflated layout, used to find the empty-list message; null before onCreateView.
     */
    View mView;

    /**
     * Gate for runOnActiveUiThread: set true in onCreate, onCreateView and onResume, and false in
     * onDestroy.
     */
    Boolean isViewActive = true;

    /**
     * Saves the edit dialog. It reads which rows are marked as members, renames the group, and
     * only after the rename succeeds sends one add or delete call per changed device. Those calls
     * are fired without waiting for one another, and the success toast and dismiss follow as soon
     * as they are sent, not when they complete. If the rename fails, only a toast appears and the
     * dialog stays open, because autoDismiss is off.
     */
    public void handleGroupDialogDismiss(MaterialDialog dialog) {
        View dialogView = dialog.getCustomView();
        List<String> updatedGroupIDs = new ArrayList<String>();
        ListView devicesInGroup = (ListView) dialogView.findViewById(R.id.dialogList);
        // Builds a fresh row view for each position only to read the device ID tag the adapter put
        // on its checkbox. Membership comes from the WPGroupDevice item's isInGroup flag, not from
        // that checkbox's checked state.
        for (int i = 0; i < devicesInGroup.getCount(); i++) {
            View convertView = devicesInGroup.getAdapter().getView(i, null, null);
            final CheckBox deviceBox = (CheckBox) convertView.findViewById(R.id.onCheckBox);
            final WPGroupDevice currentDevice = (WPGroupDevice) devicesInGroup.getAdapter().getItem(i);
            final String deviceID = (String) deviceBox.getTag(R.id.TAG_DEVICE_ID);
            if (currentDevice.isInGroup()) {
                Log.i("WPLUG", currentDevice.getName() + " is in the updated group");
                updatedGroupIDs.add(deviceID);
            }
        }
        // IDs of the members as loaded when the dialog opened.
        List<String> oldGroupIDs = new ArrayList<String>();
        for (int i = 0; i < existingGroupDevices.size(); i++) {
            oldGroupIDs.add(existingGroupDevices.get(i).getId());
        }
        final EditText groupName = (EditText) dialogView.findViewById(R.id.groupName);
        // The group ID that showEditGroupDialog stored on the name field.
        final String groupID = (String) groupName.getTag(R.id.TAG_GROUP_ID);
        WPGroups.updateGroupName(groupID, groupName.getText().toString(), new WPAPICallback() {
            @Override
            public void onError(final String errorText, IOException error) {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(Call call, JsonObject object) {
                //Check to see which devices were turned on
                //Check to see which devices were turned off

                List<String> addedIDs = new ArrayList<String>(updatedGroupIDs);
                // Set difference: with old [A, B] and updated [B, C], addedIDs becomes [C]. It
                // must be taken before oldGroupIDs is trimmed below, because that trim changes
                // oldGroupIDs in place.
                addedIDs.removeAll(oldGroupIDs);
                Log.i("WPLUG", "ADDED TO GROUP: " + addedIDs.toString());

                for (int i = 0; i < addedIDs.size(); i++) {
                    WPGroups.addDeviceToGroup(groupID, addedIDs.get(i), new WPAPICallback() {
                        @Override
                        public void onError(final String errorText, IOException error) {
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, JsonObject object) {
                        }
                    });
                }

                // Continuing the example, old [A, B] minus updated [B, C] leaves [A] to remove.
                // Devices present in both lists get no call.
                oldGroupIDs.removeAll(updatedGroupIDs);
                Log.i("WPLUG", "REMOVED FROM GROUP: " + oldGroupIDs.toString());

                for (int i = 0; i < oldGroupIDs.size(); i++) {
                    WPGroups.deleteDeviceFromGroup(groupID, oldGroupIDs.get(i), new WPAPICallback() {
                        @Override
                        public void onError(final String errorText, IOException error) {
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, JsonObject object) {
                        }
                    });
                }

                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Group successfully updated", Toast.LENGTH_SHORT).show();
                    }
                });
                // Because this is the only dismiss, Save closes the dialog only after a successful
                // rename.
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the edit dialog for the tapped group and fills its device list asynchronously: first
     * every device, then the group's members, then a combined list with each device flagged as in
     * or out of the group.
     */
    public void showEditGroupDialog(int position) {
        // Clearing first means a Save pressed before the member list returns computes no removals
        // and sends only the name.
        existingGroupDevices.clear();
        existingAllDevices.clear();
        //Position is passed from onItemClick
        final WPGroup currentGroup = groupList.get(position);

        // autoDismiss(false) keeps the dialog open after a button press. Save therefore closes it
        // only through handleGroupDialogDismiss, and Cancel hides it itself.
        MaterialDialog groupDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.dialog_edit_group_title)
                .customView(R.layout.dialog_edit_group, true)
                .positiveColor(getResources().getColor(R.color.colorSecondary))
                .positiveText(R.string.dialog_edit_group_save)
                .negativeText(R.string.dialog_edit_group_cancel)
                .negativeColor(getResources().getColor(R.color.textSecondary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        handleGroupDialogDismiss(dialog);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.hide();
                    }
                })
                .autoDismiss(false)
                .build();

        View dialogView = groupDialog.getCustomView();
        //We need the listView
        final ListView dialogListView = (ListView) dialogView.findViewById(R.id.dialogList);
        final EditText groupName = (EditText) dialogView.findViewById(R.id.groupName);
        // These tags carry the group's name and ID; handleGroupDialogDismiss reads the ID back
        // from this view.
        groupName.setTag(R.id.TAG_GROUP_NAME, currentGroup.getGroupName());
        groupName.setTag(R.id.TAG_GROUP_ID, currentGroup.getGroupId());
        groupName.setText(currentGroup.getGroupName());
        // Shown before the devices arrive; the list stays empty until both requests below succeed.
        groupDialog.show();

        // The two requests are nested so the full device list is at hand when the member list
        // arrives. If either one fails, only a toast is shown and the dialog list stays empty.
        WPDevices.getAllDevices(new WPAPICallback() {
            @Override
            public void onError(final String errorText, IOException error) {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(Call call, JsonObject object) {
                // Both responses carry their devices under deviceList, parsed into WPDevice
                // objects with the shared Gson instance.
                JsonElement deviceListElement = object.get("deviceList");
                final ArrayList<WPDevice> allDevices = WPAPI.gson.fromJson(deviceListElement, new TypeToken<ArrayList<WPDevice>>() {
                }.getType());

                WPGroups.getDevices(currentGroup.getGroupId(), new WPAPICallback() {
                    @Override
                    public void onError(final String errorText, IOException error) {
                        runOnActiveUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Call call, JsonObject object) {
                        JsonElement deviceListElement = object.get("deviceList");
                        ArrayList<WPDevice> groupDevices = WPAPI.gson.fromJson(deviceListElement, new TypeToken<ArrayList<WPDevice>>() {
                        }.getType());

                        // Stored for handleGroupDialogDismiss, which diffs the user's selections
                        // against it.
                        existingGroupDevices = groupDevices;

                        List<String> existingDeviceIDs = new ArrayList<String>();
                        for (int i = 0; i < groupDevices.size(); i++) {
                            existingDeviceIDs.add(groupDevices.get(i).getId());
                        }

                        ArrayList<WPGroupDevice> groupEditDeviceList = new ArrayList<WPGroupDevice>();
                        // Flags each device by a linear search over the member IDs; for 10 devices
                        // and 3 members that is 30 comparisons. A member missing from the full
                        // device list does not appear in the dialog at all.
                        for (int i = 0; i < allDevices.size(); i++) {
                            WPDevice currentDevice = allDevices.get(i);
                            Boolean isDeviceInGroup = false;
                            String currentDeviceID = currentDevice.getId();

                            for (int j = 0; j < existingDeviceIDs.size(); j++) {
                                if (existingDeviceIDs.get(j).equals(currentDeviceID)) {
                                    isDeviceInGroup = true;
                                }
                            }
                            // Copies the device's fields into a row item that also carries its
                            // current membership, which the Save step later reads back.
                            WPGroupDevice item = new WPGroupDevice(currentDevice.getId(), currentDevice.getPid(), currentDevice.getName(), currentDevice.getMajorType(), isDeviceInGroup, currentDevice.getPower());
                            groupEditDeviceList.add(item);
                        }

                        // Built here, but attached to the list only on the UI thread.
                        final EditGroupDeviceAdapter deviceAdapter = new EditGroupDeviceAdapter(getContext(), groupEditDeviceList);

                        runOnActiveUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogListView.setAdapter(deviceAdapter);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches all groups and rebuilds the list. It runs from onAttach, onCreate, onResume and
     * pull-to-refresh, so the early calls happen before onCreateView and must cope with a null
     * swipeContainer and mView. Each response path that reaches the UI stops the spinner.
     */
    public void getGroups() {
        if (swipeContainer != null && !swipeContainer.isRefreshing()) {
            // Posted so the spinner starts once the layout can take it; skipped when a pull
            // gesture is already showing it.
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        }
        if (mView != null) {
            runOnActiveUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the empty message while loading; it is shown again only for an empty
                    // or unparseable result.
                    TextView emptyText = (TextView) mView.findViewById(R.id.empty);
                    if (emptyText != null) {
                        emptyText.setVisibility(View.GONE);
                    }
                }
            });
        }
        // On error, the message is shown as a toast and the spinner is stopped.
        WPGroups.getAllGroups(new WPAPICallback() {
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
                JsonElement groupListElement = object.get("groupInfoList");
                // A response without groupInfoList goes to the else branch below and is treated as
                // a parse failure.
                if (groupListElement != null) {

                    groupList = WPAPI.gson.fromJson(groupListElement, new TypeToken<ArrayList<WPGroup>>() {
                    }.getType());

                    // The new adapter wraps the freshly parsed list, so positions in every
                    // callback below match groupList.
                    groupAdapter = new GroupAdapter(getContext(), groupList);
                    runOnActiveUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new swipe adapter is built on each refresh. It needs the ListView
                            // for gesture handling and is itself set as the list's adapter.
                            mAdapter = new SwipeActionAdapter(groupAdapter);
                            mAdapter.setListView(mListViewPure);
                            mListView.setAdapter(mAdapter);
                            mAdapter.addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.swipe_boost)
                                    .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.swipe_timer)
                                    .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.swipe_delete)
                                    .setFixedBackgrounds(true);

                            mAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
                                @Override
                                public boolean hasActions(int position, SwipeDirection direction) {
                                    // Every left and right swipe has an action. A far-left swipe
                                    // is accepted here but matches no case in the switch below.
                                    if (direction.isLeft()) return true; // Change this to false to disable left swipes
                                    if (direction.isRight()) return true;
                                    return false;
                                }

                                @Override
                                public boolean shouldDismiss(int position, SwipeDirection direction) {
                                    // Returning false keeps the row in place after any swipe; a
                                    // group disappears only after a server delete and a refresh.
                                    return false;
                                }

                                @Override
                                public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
                                    for (int i = 0; i < positionList.length; i++) {
                                        Log.i("WPLUG", "Swipe direction: " + directionList[i].toString());
                                        final int position = positionList[i];
                                        final SwipeDirection direction = directionList[i];
                                        // A normal left swipe asks to confirm a delete, a normal
                                        // right swipe opens the timer screen for the group, and a
                                        // far right swipe opens a boost picker.
                                        switch (direction) {
                                            case DIRECTION_NORMAL_LEFT:
                                                new MaterialDialog.Builder(getContext())
                                                        .title(R.string.dialog_delete_group)
                                                        .content(R.string.dialog_delete_warning_group)
                                                        .positiveText(R.string.dialog_delete_confirm)
                                                        .negativeText(R.string.dialog_delete_cancel)
                                                        .positiveColor(getResources().getColor(R.color.colorSecondary))
                                                        .negativeColor(getResources().getColor(R.color.textSecondary))
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                // The position is resolved when the confirm button
                                                                // is tapped, against the groupList held at that
                                                                // moment.
                                                                WPGroups.delete(groupList.get(position).getGroupId(), new WPAPICallback() {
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
                                                                                // Reloading the list after a delete is how the
                                                                                // removed row disappears.
                                                                                getGroups();
                                                                                Toast.makeText(getContext(), "Group successfully deleted", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        })
                                                        .build()
                                                        .show();
                                                break;
                                            case DIRECTION_NORMAL_RIGHT:
                                                // The extras tell TimerActivity that the target is a
                                                // group and pass the group's ID and name.
                                                Intent intent = new Intent(getContext(), TimerActivity.class);
                                                intent.putExtra("isGroup", true);
                                                intent.putExtra("objectID", groupList.get(position).getGroupId());
                                                intent.putExtra("objectName", groupList.get(position).getGroupName());
                                                startActivity(intent);
                                                break;
                                            case DIRECTION_FAR_RIGHT:
                                                MaterialDialog boostDialog = new MaterialDialog.Builder(getContext())
                                                        .title(R.string.title_boost_group)
                                                        .customView(R.layout.dialog_boost, true)
                                                        .positiveText(R.string.start_boost)
                                                        .negativeText(R.string.cancel_boost)
                                                        .negativeColor(getResources().getColor(R.color.colorSecondary))
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                // Reads the picker value, limited to 1 through 60
                                                                // below, and sends it with the group ID to addBoost.
                                                                NumberPicker numberPicker = (NumberPicker) dialog.getCustomView().findViewById(R.id.boostNumberPicker);
                                                                int value = numberPicker.getValue();
                                                                WPGroups.addBoost(groupList.get(position).getGroupId(), value, true, new WPAPICallback() {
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

                                                // The picker range is set after build() and before
                                                // show(), so it is in place when the dialog appears.
                                                NumberPicker numberPicker = (NumberPicker) boostDialog.getCustomView().findViewById(R.id.boostNumberPicker);
                                                numberPicker.setMinValue(1);
                                                numberPicker.setMaxValue(60);
                                                boostDialog.show();
                                                break;
                                        }
                                        // Refreshes the list views after each swipe, including
                                        // far-left swipes that matched no case.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });

                            // A group list that is present but empty shows the empty message.
                            if (groupList.size() == 0) {
                                if (mView != null) {
                                    runOnActiveUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TextView emptyText = (TextView) mView.findViewById(R.id.empty);
                                            if (emptyText != null) {
                                                emptyText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }

                            // Stops the spinner once the list has been rebuilt.
                            swipeContainer.setRefreshing(false);
                        }
                    });
                } else {
                    // Missing groupInfoList: the user is told, the spinner stops and the empty
                    // message is shown.
                    runOnActiveUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Could not parse server response.", Toast.LENGTH_SHORT).show();
                            Log.i("WPLUG", "Could not parse server response.");
                            swipeContainer.setRefreshing(false);
                            if (mView != null) {
                                runOnActiveUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView emptyText = (TextView) mView.findViewById(R.id.empty);
                                        if (emptyText != null) {
                                            emptyText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GroupFragment.
     */
    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupFragment() {
    }

    /**
     * getGroups runs before super.onCreate, while no view exists yet; its UI steps are guarded or
     * posted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("WPLUG", "View created");
        isViewActive = true;
        getGroups();
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires row taps and pull-to-refresh, and stores the views that getGroups
     * later fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListViewPure = (ListView) view.findViewById(android.R.id.list);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        mView = view;

        Log.i("WPLUG", "View visible again");

        isViewActive = true;

        //Enable pull to refresh
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.groupSwipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; if it does not, the cast
     * failure is rethrown with a message naming the activity. On success a group fetch starts at
     * once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        getGroups();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Opens the edit dialog only while a listener is attached; the listener itself is not called
     * here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            Log.i("WPLUG", "Tapped position: " + position);
            showEditGroupDialog(position);
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Changes the text only when the list's empty view is a TextView. getGroups shows and
        // hides R.id.empty separately, by looking it up in mView.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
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

    /**
     * Reloads the groups each time the fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        Log.i("WPLUG", "View visible again");

        isViewActive = true;

        super.onResume();

        getGroups();
    }

    /**
     * Clearing the flag makes later network callbacks skip their UI work.
     */
    @Override
    public void onDestroy() {
        Log.i("WPLUG", "View not visible any more");

        isViewActive = false;

        super.onDestroy();
    }

    /**
     * Runs the task on the activity's UI thread only while isViewActive is set; otherwise the task
     * is dropped without running, so callers cannot count on it.
     */
    public void runOnActiveUiThread(Runnable runnable) {
        if (isViewActive) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
