/*
 * Renders each WPTimer as a row showing its scheduled date and time, the weekdays it repeats on,
 * and whether its action turns the device on or off. getView formats the schedule fields into the
 * timer_date string, builds a comma-separated day list from the schedule's day flags, and picks
 * the toggle icon from the control device's first power entry.
 */
package com.zennora.ezplug.adapters;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.zennora.ezplug.R;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.types.WPTimer;
import com.zennora.ezplug.types.WPTimerSchedule;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends ArrayAdapter<WPTimer> {
	Context c;

	public TimerAdapter(Context context, ArrayList<WPTimer> timers) {
		super(context, 0, timers);
		this.c = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WPTimer timer = getItem(position);
		Log.i("WPLUG", "TimerAdapter called at position " + position);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_timer, parent, false);
		}

		ImageView timerIcon = (ImageView) convertView.findViewById(R.id.timerIcon);
		TextView timerHeader = (TextView) convertView.findViewById(R.id.timerHeader);
		TextView timerSubheader = (TextView) convertView.findViewById(R.id.timerDays);
		ImageView toggleImage = (ImageView) convertView.findViewById(R.id.toggleImage);

		timerSubheader.setText("");
		String hour;
		String minute;
		String date;
		String month;
		final WPTimerSchedule schedinfo = timer.getSchedinfo();
		final WPDevice ctrlinfo = timer.getCtrlinfo();
		hour = Integer.toString(schedinfo.getHour());
		// An hour of 24 is shown as 00. Hours are not zero-padded, while minute, date and month
		// below 10 get a leading zero, e.g. hour 9, minute 5, date 3 and month 11 give 9, 05, 03
		// and 11.
		if (hour.equals("24")) hour = "00";
		minute = Integer.toString(schedinfo.getMinute());
		if (schedinfo.getMinute() < 10) minute = "0" + minute;
		date = Integer.toString(schedinfo.getDate());
		month = Integer.toString(schedinfo.getMonth());
		if (schedinfo.getDate() < 10) date = "0" + date;
		if (schedinfo.getMonth() < 10) month = "0" + month;
		// Arguments go in the order date, month, year, hour, minute, which the timer_date format
		// must expect.
		timerHeader.setText(String.format(getContext().getResources().getString(R.string.timer_date), date, month, schedinfo.getYear(), hour, minute));


		// Timer repeat text days of week...
		Boolean[] days = schedinfo.getDay();
		// A non-empty day array is read at indexes 0 to 6, Monday first, so it needs at least
		// seven non-null entries. For example, Mon and Wed set gives Mon, Wed, and all seven false
		// gives an empty line.
		if (days.length > 0) {
			List<String> weekDays = new ArrayList<>();
			if (days[0]) {
				weekDays.add("Mon");
			}
			if (days[1]) {
				weekDays.add("Tue");
			}
			if (days[2]) {
				weekDays.add("Wed");
			}
			if (days[3]) {
				weekDays.add("Thu");
			}
			if (days[4]) {
				weekDays.add("Fri");
			}
			if (days[5]) {
				weekDays.add("Sat");
			}
			if (days[6]) {
				weekDays.add("Sun");
			}
			StringBuilder results = new StringBuilder();
			for (int i = 0; i < weekDays.size(); i++) {
				if (i != 0) {
					results.append(", " + weekDays.get(i));
				} else {
					results.append(weekDays.get(i));
				}
			}
			timerSubheader.setText(results.toString());
		} else {
			timerSubheader.setText(getContext().getResources().getString(R.string.timer_no_repeats));
		}

		Boolean on;
		JsonArray devicePower = ctrlinfo.getPower();
		// The first power entry's on flag decides the icon; an empty array shows the inactive
		// icon.
		if (devicePower.size() > 0) {
			on = devicePower.get(0).getAsJsonObject().get("on").getAsBoolean();
		} else {
			on = false;
		}

		// Toggle image
		if (on) {
			toggleImage.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_online, null));
		} else {
			toggleImage.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_inactive, null));
		}

		timerIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.timer_icon, null));

		return convertView;
	}

}
