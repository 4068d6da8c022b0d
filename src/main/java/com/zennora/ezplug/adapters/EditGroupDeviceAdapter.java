/*
 * Binds WPGroupDevice items to rows that let the user choose which devices belong to a group. Each
 * getView call reuses or inflates a row and replaces the checkbox listener, so that toggling
 * writes inGroup straight into that row's device. It then picks an icon from the device's major
 * type and sets the checkbox from isInGroup, so the chosen membership lives on the device objects
 * themselves.
 */
package com.zennora.ezplug.adapters;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennora.ezplug.R;
import com.zennora.ezplug.types.WPGroupDevice;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

public class EditGroupDeviceAdapter extends ArrayAdapter<WPGroupDevice> {
	/**
	 * Refers to the list handed to the constructor and the base adapter, so the inGroup flags
	 * changed by the row checkboxes can be read back through it.
	 */
	public ArrayList<WPGroupDevice> deviceList;
	Context c;

	public EditGroupDeviceAdapter(Context context, ArrayList<WPGroupDevice> deviceList) {
		super(context, 0, deviceList);
		this.deviceList = deviceList;
		this.c = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WPGroupDevice device = getItem(position);
		// Read for every device, not only major type 64, so getPower() must return a non-null
		// array for all items.
		final int size = device.getPower().size();
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_groupdevice, parent, false);
		}

		final TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
		final ImageView deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
		final CheckBox box = (CheckBox) convertView.findViewById(R.id.onCheckBox);

		// The listener is replaced before the setChecked call below on purpose: on a recycled row,
		// setting the checkbox first would fire the previous row's listener and write this row's
		// state into the other device.
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				Log.i("WPLUG", "TEST: " + isChecked);
				if (isChecked) {
					device.setInGroup(true);
				} else {
					device.setInGroup(false);
				}
			}
		});

		deviceName.setText(device.getName());
		AutofitHelper.create(deviceName);
		box.setTag(R.id.TAG_DEVICE_ID, device.getId());
		if (device.getMajorType() == 1) {
			deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_power, null));
		} else if (device.getMajorType() == 128) {
			deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_home, null));
		} else if (device.getMajorType() == 64) {
			Log.i("powerx", String.valueOf(size));
			// The number of power entries picks the icon, e.g. two entries give glass2; zero or
			// more than three fall back to glass1.
			switch (size) {
				case 1:
					deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass1, null));
					break;
				case 2:
					deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass2, null));
					break;
				case 3:
					deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass3, null));
					break;
				default:
					deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass1, null));
					break;
			}
		} else if (device.getMajorType() == 65 || device.getMajorType() == 66) {
			deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_wp2, null));
		} else {
			deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_mini, null));
		}

		// This setChecked fires the new listener, which only stores the same value back into the
		// device.
		if (device.isInGroup()) {
			box.setChecked(true);
		} else {
			box.setChecked(false);
		}

		return convertView;
	}
}
