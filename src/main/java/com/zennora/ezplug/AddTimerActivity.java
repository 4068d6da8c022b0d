/*
 * Lets the user pick a date, time, on/off state and weekly repeat days for a new timer on one
 * device or group, then sends it to the cloud. onCreate reads the target (group flag, id, name)
 * from the intent extras and prepares the pickers. The save listener builds a Calendar and a
 * seven-character day mask and passes them to WPGroups.addTimer or WPDevices.addTimer. Results
 * come back through a callback that posts its toasts to the UI thread; on success it sets
 * RESULT_OK and finishes.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.network.WPGroups;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;

public class AddTimerActivity extends AppCompatActivity {
    Context c;
    /**
     * Stays false when the intent has no extras, so the timer then goes to WPDevices.
     */
    Boolean isGroup = false;
    String objectID;
    String objectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_timer);

        Bundle extras = getIntent().getExtras();
        // Without extras, objectID and objectName stay null: the subtitle is empty and addTimer
        // receives a null id.
        if (extras != null) {
            isGroup = extras.getBoolean("isGroup");
            objectID = extras.getString("objectID");
            objectName = extras.getString("objectName");
        }

        // Kept for the toasts inside the callbacks, where `this` would mean the anonymous callback
        // object.
        c = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("New timer");
        toolbar.setSubtitle(objectName);
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        // Start on today (the picker may not read the clock itself)
        Calendar now = Calendar.getInstance();
        final DatePicker datePicker = (DatePicker) findViewById(R.id.timerDatePicker);
        datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = (TimePicker) findViewById(R.id.timerTimePicker);
        timePicker.setIs24HourView(true);
        final Switch statusSwitch = (Switch) findViewById(R.id.timerStatusSwitch);
        // Mon..Sun, the order of the "day" string the cloud takes
        final CheckBox[] repeatBoxes = {
                (CheckBox) findViewById(R.id.repeatMon), (CheckBox) findViewById(R.id.repeatTue),
                (CheckBox) findViewById(R.id.repeatWed), (CheckBox) findViewById(R.id.repeatThu),
                (CheckBox) findViewById(R.id.repeatFri), (CheckBox) findViewById(R.id.repeatSat),
                (CheckBox) findViewById(R.id.repeatSun)};

        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Months are zero-based in both DatePicker and Calendar, so they pass straight
                // through. This set overload leaves MILLISECOND at the value taken from the
                // current clock.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);

                // One character per box in Monday-to-Sunday order; for example, Monday and Friday
                // checked gives "1000100".
                StringBuilder repeatDays = new StringBuilder();
                Boolean repeated = false;
                for (CheckBox box : repeatBoxes) {
                    repeatDays.append(box.isChecked() ? "1" : "0");
                    // True as soon as any box is checked; with none checked the mask is "0000000"
                    // and repeated stays false.
                    repeated = repeated || box.isChecked();
                }

                WPAPICallback callback = new WPAPICallback() {
                    @Override
                    public void onError(final String errorText, IOException error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(c, errorText, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Call call, JsonObject object) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(c, "Timer successfully added", Toast.LENGTH_SHORT).show();
                                // Tells the activity that started this one that a timer was added.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                };

                // The same arguments go to the group or the device endpoint depending on the
                // isGroup extra.
                if (isGroup)
                    WPGroups.addTimer(objectID, cal.getTime(), statusSwitch.isChecked(), repeated, repeatDays.toString(), callback);
                else
                    WPDevices.addTimer(objectID, cal.getTime(), statusSwitch.isChecked(), repeated, repeatDays.toString(), callback);
            }
        });
    }
}
