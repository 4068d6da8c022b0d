/*
 * Lets the user name a new group and choose devices for it. On create it fetches all devices from
 * the server, copies each into a group candidate and shows them in a list, and it posts all view
 * work from network callbacks back through runOnUiThread. The create button collects the ids of
 * candidates marked as in the group and asks the server to create the group. Once the new group id
 * arrives, it sends one add request per collected id. It then logs an analytics event, shows a
 * toast and finishes, without waiting for the add requests to answer.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zennora.ezplug.adapters.EditGroupDeviceAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.network.WPGroups;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.types.WPGroupDevice;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class NewGroupActivity extends AppCompatActivity {
    /**
     * Creates a new group and adds the selected devices to it.
     */

    private Context context;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        context = this;

        // Navigation and status bar color setters exist only from API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ListView deviceListView = (ListView) findViewById(R.id.addGroupList);

        WPDevices.getAllDevices(new WPAPICallback() {
            @Override
            public void onSuccess(Call call, final JsonObject json) {
                // The success response is expected to hold a deviceList array. It is parsed
                // through a TypeToken because a generic list type cannot be given as a class
                // literal.
                JsonElement deviceList = json.get("deviceList");
                Type sType = new TypeToken<ArrayList<WPDevice>>() {}.getType();
                ArrayList<WPDevice> devices = WPAPI.gson.fromJson(deviceList, sType);
                final ArrayList<WPGroupDevice> groupableDevices = new ArrayList<>();

                for (int i = 0; i < devices.size(); i++) {
                    WPDevice device = devices.get(i);
                    // Each device is copied into a WPGroupDevice with its id, pid, name, major
                    // type and power, plus a literal false flag.
                    groupableDevices.add(new WPGroupDevice(device.getId(), device.getPid(), device.getName(), device.getMajorType(), false, device.getPower()));
                }

                final EditGroupDeviceAdapter deviceAdapter = new EditGroupDeviceAdapter(context, groupableDevices);

                // Views may only be changed on the UI thread, so the adapter is set through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceListView.setAdapter(deviceAdapter);
                    }
                });
            }

            @Override
            public void onError(final String message, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a failed fetch the list stays empty and the server's message is
                        // shown.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        /*
         * Button that creates the group on the server and then adds each checked device to it.
         */
        AppCompatButton createGroupButton = (AppCompatButton) findViewById(R.id.addGroupButton);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText groupNameEditText = (EditText) findViewById(R.id.groupName);

                final List<String> devices = new ArrayList<>();
                ListView groupListView = (ListView) findViewById(R.id.addGroupList);

                // Walks every row the adapter reports. For each row it asks the adapter for a
                // fresh row view, with no recycled view and no parent, only to read the device id
                // stored as a tag on its checkbox. Whether the device is included comes from the
                // item's isInGroup, not from the checkbox state.
                for (int i = 0; i < groupListView.getCount(); i++) {
                    Log.i("WPLUG", "Checking deviceListView");
                    WPGroupDevice device = (WPGroupDevice) groupListView.getAdapter().getItem(i);
                    View v = groupListView.getAdapter().getView(i, null, null);
                    CheckBox checkbox = (CheckBox) v.findViewById(R.id.onCheckBox);
                    final String deviceId = (String) checkbox.getTag(R.id.TAG_DEVICE_ID);
                    Log.i("WPLUG", deviceId);
                    Log.i("WPLUG", "Is in group : " + device.isInGroup());

                    // Only candidates marked in the group are collected; if none are, the group is
                    // still created, and no add requests follow.
                    if (device.isInGroup()) {
                        Log.i("WPLUG", "ADDING DEVICE");
                        devices.add(deviceId);
                    }
                }

                // The group name is sent exactly as typed.
                WPGroups.createGroup(groupNameEditText.getText().toString(), new WPAPICallback() {
                    @Override
                    public void onError(final String message, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Call call, JsonObject json) {
                        JsonElement jsonGroupId = json.get("groupId");
                        // The add requests below all depend on groupId being present in the
                        // success response.
                        final String groupId = jsonGroupId.getAsString();

                        Log.i("WPLUG", "Successful");
                        Log.i("WPLUG", devices.toString());

                        for(int i = 0; i < devices.size(); i++) {
                            String deviceId = devices.get(i);

                            Log.i("WPLUG", "Making a request for " + deviceId);

                            // One request per device is issued without waiting for the previous
                            // one. Each failure shows its own toast, and successes are ignored.
                            WPGroups.addDeviceToGroup(groupId, deviceId, new WPAPICallback() {
                                @Override
                                public void onError(final String message, IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(Call call, JsonObject json) {
                                }
                            });
                        }

                        // Runs as soon as the add requests have been issued, not when they answer,
                        // so the success toast and finish do not depend on their outcome.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Answers.getInstance().logCustom(new CustomEvent("Created Group"));
                                Toast.makeText(context, "Successfully created group", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });

            }
        });
    }
}
