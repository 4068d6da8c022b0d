/*
 * Shows each WPGroup as a row with a switch that reflects and changes the power state of the whole
 * group. getView scans the group's devices to decide whether all are online and all are on. It
 * then sets the switch's checked state, colours, enabled flag and a status tag of online, inactive
 * or offline. A click reads that tag to choose whether WPGroups.changeStatus turns the group off
 * or on, and the callbacks post back to the UI thread to settle the switch and update the tag, so
 * the tag is the state shared between binding and later clicks.
 */
package com.zennora.ezplug.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;
import com.zennora.ezplug.R;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPGroups;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.types.WPGroup;

import java.io.IOException;
import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

import okhttp3.Call;

public class GroupAdapter extends ArrayAdapter<WPGroup> {
	Context c;

	public GroupAdapter(Context context, ArrayList<WPGroup> groups) {
		super(context, 0, groups);
		this.c = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final WPGroup group = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_group, parent, false);
		}

		final TextView groupName = (TextView) convertView.findViewById(R.id.groupName);
		ImageView groupIcon = (ImageView) convertView.findViewById(R.id.groupIcon);
		final SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.toggleGroupSwitch);

		groupName.setText(group.groupName);
		AutofitHelper.create(groupName);

		groupIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.group_icon, null));

		// Both flags start true and are only ever cleared, so a group with no devices counts as
		// all online and all on and gets an enabled, checked switch tagged online.
		Boolean allOn = true;
		Boolean allOnline = true;
		for (WPDevice device : group.getDeviceList()) {
			JsonArray devicePower = device.getPower();
			Boolean on;
			// A device with no power entries counts as off; otherwise only the first entry's on
			// flag is read, e.g. one device off among three makes allOn false.
			if (devicePower.size() > 0) {
				on = devicePower.get(0).getAsJsonObject().get("on").getAsBoolean();
			} else {
				on = false;
			}
			if (!device.isOnLine()) {
				allOnline = false;
			}

			if (!on) {
				allOn = false;
			}
		}

		// Registered before the setChecked calls below, so those calls also pass through it and
		// keep the colours in step with the checked state.
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					switchButton.setThumbColorRes(R.color.white);
					switchButton.setBackColorRes(R.color.colorToggleOn);
				} else {
					switchButton.setThumbColorRes(R.color.white);
					switchButton.setBackColorRes(R.color.colorToggleOff);
				}
			}
		});

		if (allOnline) {
			switchButton.setEnabled(true);
			if (allOn) {
				switchButton.setChecked(true);
				switchButton.setThumbColorRes(R.color.white);
				switchButton.setBackColorRes(R.color.colorToggleOn);
				switchButton.setTag(R.id.TAG_ONLINE_STATUS, "online");
			} else {
				switchButton.setChecked(false);
				switchButton.setThumbColorRes(R.color.white);
				switchButton.setBackColorRes(R.color.colorToggleOff);
				switchButton.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
			}
		} else {
			switchButton.setChecked(false);
			switchButton.setEnabled(false);
			switchButton.setThumbColorRes(R.color.white);
			switchButton.setBackColorRes(R.color.colorToggleOffline);
			switchButton.setTag(R.id.TAG_ONLINE_STATUS, "offline");
		}

		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tags are compared by reference; this matches because every tag value is set from
				// a string literal, and equal literals are one interned object. online means the
				// group is on, so this click turns it off.
				if (switchButton.getTag(R.id.TAG_ONLINE_STATUS) == "online") {
					// group is on, turn it off
					WPGroups.changeStatus(group.getGroupId(), false, new WPAPICallback() {
						// The result is relayed to the UI thread through the Activity, so the
						// context given to the constructor must be an Activity. On failure the
						// switch goes back to checked.
						@Override
						public void onError(String error, IOException e) {
							((Activity) c).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchButton.setChecked(true);
									Toast.makeText(getContext(), "We could not mark the group as offline", Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onSuccess(Call call, JsonObject result) {
							Log.i("WPLUG", result.toString());
							((Activity) c).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The tag becomes inactive so the next click sends a turn-on
									// request.
									switchButton.setChecked(false);
									switchButton.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
									Toast.makeText(getContext(), "Switched off group", Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				} else if (switchButton.getTag(R.id.TAG_ONLINE_STATUS) == "inactive") {
					// group is off, turn it on
					WPGroups.changeStatus(group.getGroupId(), true, new WPAPICallback() {
						// Mirror of the turn-off branch: a failed request unchecks the switch
						// again, and a successful one checks it and tags it online so the next
						// click turns the group off.
						@Override
						public void onError(String error, IOException e) {
							((Activity) c).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchButton.setChecked(false);
									Toast.makeText(getContext(), "We could not mark the group as online", Toast.LENGTH_SHORT).show();
								}
							});
						}

						@Override
						public void onSuccess(Call call, JsonObject result) {
							Log.i("WPLUG", result.toString());
							((Activity) c).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switchButton.setChecked(true);
									switchButton.setTag(R.id.TAG_ONLINE_STATUS, "online");
									Toast.makeText(getContext(), "Turned on group", Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				} else {
					// Reached for the offline tag, set when any device in the group is offline; no
					// request is sent.
					Toast.makeText(getContext(), "Some devices in this group are offline. Could not turn group on.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

}
