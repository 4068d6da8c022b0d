/*
 * Binds a list of WPDevice records to list rows and turns taps on a row's switches into
 * status-change requests to the cloud. getItemViewType picks one of four row layouts from the
 * major type and, for major type 64, the size of the power array. getView inflates that same
 * layout when no recycled row is given, so the two methods must map counts in the same way. Each
 * bind fills the name, readings or status text and the icon, then sets every switch's checked
 * state, its TAG_ONLINE_STATUS tag and fresh listeners that capture this row's device. A click
 * reads that tag to pick the request sent through WPDevices, and onResponse first passes the reply
 * through refused; view changes then run on the UI thread through the Activity held in c.
 */
package com.zennora.ezplug.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.squareup.picasso.Picasso;
import com.zennora.ezplug.PowerActivity;
import com.zennora.ezplug.R;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.types.WPDevice;
import com.zennora.ezplug.utils.Bayonet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Array-backed adapter whose getView builds every row itself, so the row's look depends only on
 * the WPDevice at that position and not on any layout given to the superclass.
 */
public class DeviceAdapter extends ArrayAdapter<WPDevice> {

    /**
     * The constructor's context, kept for Picasso and Bayonet and cast to Activity in every
     * network callback to reach runOnUiThread, so the adapter must be built with an Activity or
     * each status reply throws ClassCastException on the OkHttp thread.
     */
    Context c;

    public DeviceAdapter(Context context, ArrayList<WPDevice> devices) {
        // Resource id 0 is passed because getView inflates its own layouts and never falls back to
        // ArrayAdapter's default row.
        super(context, 0, devices);
        c = context;
    }

    // The rows have four layouts: a plug's and a GLASS+ one's with one, two or three switches
    @Override
    public int getViewTypeCount() {
        // Must stay above the largest value getItemViewType returns, which is 3, or the list view
        // rejects the type.
        return 4;
    }

    /**
     * Returns 0 for every major type other than 64; for 64 it returns the switch count when that
     * is 2 or 3 and 1 otherwise. For example, a type-64 device with an empty power array or with
     * four entries gets 1, which matches getView inflating listview_glass_one for those counts, so
     * recycled rows of one type always share a layout.
     */
    @Override
    public int getItemViewType(int position) {
        WPDevice device = getItem(position);
        if (device.getMajorType() != 64) {
            return 0;
        }
        int total = device.getPower().size();
        return total == 2 || total == 3 ? total : 1;
    }

    /** Reads the cloud's answer to a status change; a refused one (an HTTP error or an "info" reply) goes to onFailure. */
    private static boolean refused(Callback callback, Call call, Response response) throws IOException {
        // ResponseBody.string() reads and closes the body, so it can be taken only once; callers
        // must not read this response again after the call returns.
        String body = response.body().string();
        Log.i("WPLUG", body);
        // A 2xx status is not enough on its own: any body containing the quoted key info counts as
        // a refusal, so a 200 reply whose JSON has an info field still goes to onFailure.
        if (response.isSuccessful() && !body.contains("\"info\"")) {
            return false;
        }
        // The callback passed in is the caller's own, so its onFailure reverts the switch and
        // shows the error toast; the body text becomes the exception message, and the caller
        // returns true-checked without touching the UI.
        callback.onFailure(call, new IOException(body));
        return true;
    }

    /**
     * Major types 0, 1, 65, 66 and 128 share listview_device with a single switch, and type 64
     * gets a layout with one to three switches. Any other type matches neither branch, so
     * convertView is returned as it came in. Everything on a recycled row, including listeners and
     * tags, is set again on each bind because the old listeners captured another device.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final WPDevice device = getItem(position);

        if (device.getMajorType() == 0
                || device.getMajorType() == 1
                || device.getMajorType() == 65
                || device.getMajorType() == 66
                || device.getMajorType() == 128) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row here has view type 0, so it is already a listview_device row and only
            // needs repopulating.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_device, parent, false);
        }

        // Lookup view for data population
        TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
            TextView deviceInfo = (TextView) convertView.findViewById(R.id.deviceInfo);

        final ImageView deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
        final ImageView powerImage = (ImageView) convertView.findViewById(R.id.powerImage);
            final SwitchButton switchButton = (SwitchButton) convertView.findViewById(R.id.toggleSwitch);
        // Populate the data into the template view using the data object
        deviceName.setText(device.getName());
        AutofitHelper.create(deviceName);
            // Set on every bind so a recycled row never keeps the previous device's id.
            convertView.setTag(R.id.TAG_DEVICE_ID, device.getId());

            // Type 1 readings are scaled before display: voltage and power are divided by 10 and
            // current by 1000.
            if (device.getMajorType() == 1) {
                // Math.round returns a whole number, so /100 here is integer division and the *100
                // round trip drops any fraction. For example, voltage 2305 and power 1234 give
                // 230.5 V and 123.4 W, which the int casts below show as 230 V and 123 W.
                double rawVoltage = Math.round(device.getVoltage() * 100)/100;
                   double volts = rawVoltage / 10;
                   double rawPower =  Math.round((device.getPowerWatt() * 100))/100;
                   double watts = rawPower / 10;
                   // Dividing by 100.00, a double, keeps two decimals; for example, a current of
                   // 1234 stays 1234.0, then becomes 1.234 A and is formatted as 1.23.
                   double rawCurrent =  Math.round(device.getCurrent() * 100)/100.00;
                   double amps = rawCurrent / 1000;

                int wholeVolts = (int) volts;
                int wholeWatts = (int) watts;
                // String.format uses the default locale, so the decimal separator may be a comma.
                String ampsText = String.format("%.2f",amps);
                Log.i("energyx", device.getName() + String.valueOf(wholeVolts) + " "
                        + String.valueOf(wholeWatts) + " " + ampsText);
                // With the numbers above, the text reads 230 V, 1.23 A, 123 W.
                deviceInfo.setText(wholeVolts + " V, "
                        + ampsText + " A, "
                        +wholeWatts
                        + " W");
            }

            // Type 128 readings are shown unscaled, and voltage and power are cut to whole units
            // by the same integer division; for example, 230.7 becomes round(23070)/100 = 230.
            // Current keeps two decimals and is printed by double-to-string concatenation, so
            // 1.256 shows as 1.26 and 2 shows as 2.0.
            if (device.getMajorType() == 128) {
                double volts = Math.round(device.getVoltage() * 100) / 100;
                double watts = Math.round((device.getPowerWatt() * 100)) / 100;

                int wholeVolts = (int) volts;
                int wholeWatts = (int) watts;
                deviceInfo.setText(wholeVolts + " V, "
                        + Math.round(device.getCurrent() * 100) / 100.00
                        + " A, "
                        + wholeWatts
                        + " W");
            }

            // These types have no readings and show a fixed status line instead.
            if (device.getMajorType() == 0 || device.getMajorType() == 65 || device.getMajorType() == 66) {
                deviceInfo.setText("Connected and online");
            }

            // This check runs after the type-specific text, so an offline device of any of these
            // five types shows this line in place of its readings.
            if (!device.isOnLine()) {
                deviceInfo.setText("Disconnected and offline");
            }

            JsonArray power = device.getPower();

            Boolean active;

            // Only the first power entry drives this row's single switch; an empty array is
            // treated as off.
            if (power.size() > 0) {
                active = power.get(0).getAsJsonObject().get("on").getAsBoolean();
            } else {
                active = false;
            }

            Log.i("activeX", active + device.getName());

            // Custom photos are stored per device under the key id followed by photoURI, and the
            // empty default means none is set.
            SharedPreferences sharedPref = getContext().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
            String photoURIstring = sharedPref.getString(device.getId() + "photoURI", "");

            Log.i("WPLUG", "Found photoURI for this device in sharedPreferences: "+photoURIstring);

            if (!photoURIstring.equals("")){// photoURI Found. Show the image
                Uri photoURI = Uri.parse(photoURIstring);
                try {
                    // The return value is not used. If this call throws FileNotFoundException,
                    // Picasso is never reached and the catch block below shows the type icon
                    // instead.
                    Bayonet.resizeImageFromUri(c, photoURI, 48);
                    // Picasso loads the photo asynchronously, scaled and center-cropped to 72 by
                    // 72 pixels.
                    Picasso
                            .with(c)
                            .load(photoURI)
                            .resize(72, 72)
                            .centerCrop()
                            .into(deviceIcon);
                    // The readings button is visible only for types 1 and 128, the two types that
                    // show voltage, current and power; both icon fallbacks below keep the same
                    // split.
                    if (device.getMajorType() == 1 || device.getMajorType() == 128) {
                        powerImage.setVisibility(View.VISIBLE);
                    } else {
                       powerImage.setVisibility(View.GONE);
                    }

                } catch (FileNotFoundException e) { // Photo can not be found. Remove the URI from SharedPreferences and show the default icon
                    //catch this exception and remove the wrong photoURI from sharedpreferences
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Removing the key makes later binds skip the photo attempt and go straight to
                    // the type icon; apply() writes the change asynchronously.
                    editor.remove(device.getId()+"photoURI");
                    editor.apply();

                    // Icons by major type: 0 gets the mini icon, 1 the power icon, 65 and 66 the
                    // wp2 icon, and 128 the home icon.
                    if (device.getMajorType() == 0) {
                       deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_mini, null));
                        powerImage.setVisibility(View.GONE);
                    }else if (device.getMajorType() == 1) {
                       deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_power, null));
                        powerImage.setVisibility(View.VISIBLE);
                    }else if (device.getMajorType() == 65 || device.getMajorType() == 66) {
                       deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_wp2, null));
                        powerImage.setVisibility(View.GONE);
                    }else if (device.getMajorType() == 128) {
                       deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_home, null));
                        powerImage.setVisibility(View.VISIBLE);
                    } else {
                       deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_generic, null));
                        powerImage.setVisibility(View.GONE);
                    }
                }
            } else { //photoURIstring.equals("") Photo Uri couldn't be found for this device in sharePreferences. Show the icon based on device type
                // Same type-to-icon and readings-button mapping as the catch block above; keep the
                // two in step when adding a type.
                if (device.getMajorType() == 0) {
                    deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_mini, null));
                    powerImage.setVisibility(View.GONE);
            } else if (device.getMajorType() == 1) {
                    deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_power, null));

                    powerImage.setVisibility(View.VISIBLE);
            } else if  (device.getMajorType() == 65 || device.getMajorType() == 66) {
                    deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_wp2, null));
                    powerImage.setVisibility(View.GONE);
            } else if  (device.getMajorType() == 128) {
                    deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_home, null));
                    powerImage.setVisibility(View.VISIBLE);
                } else {
                    deviceIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.device_icon_generic, null));
                    powerImage.setVisibility(View.GONE);
                }
            }

            // Keeps the track color in step with the checked state whenever it changes. Setting
            // the listener on each bind replaces the one left by the row's previous device.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        switchButton.setThumbColorRes(R.color.white);
                        switchButton.setBackColorRes(R.color.colorToggleOn);
                    } else {
                        switchButton.setThumbColorRes(R.color.white);
                        switchButton.setBackColorRes(R.color.colorToggleOff);
                    }
                }
            });

            // The tag records what a tap should do. online means the outlet is on and a tap turns
            // it off, inactive means it is off and a tap turns it on, and offline blocks the tap.
            if (device.onLine) {
                switchButton.setEnabled(true);
                if (active){
                    switchButton.setChecked(true);
                    switchButton.setThumbColorRes(R.color.white);
                    switchButton.setBackColorRes(R.color.colorToggleOn);
                    switchButton.setTag(R.id.TAG_ONLINE_STATUS,"online");

                } else if (!active) {
                    switchButton.setChecked(false);
                    switchButton.setThumbColorRes(R.color.white);
                    switchButton.setBackColorRes(R.color.colorToggleOff);
                    switchButton.setTag(R.id.TAG_ONLINE_STATUS,"inactive");
                }
            } else if (!device.onLine) {
                // An offline device gets a disabled, unchecked switch in the offline color,
                // whatever its power entry says.
                switchButton.setChecked(false);
                switchButton.setEnabled(false);
                switchButton.setThumbColorRes(R.color.white);
                switchButton.setBackColorRes(R.color.colorToggleOffline);
                switchButton.setTag(R.id.TAG_ONLINE_STATUS,"offline");
            }

            // Opens PowerActivity with the device's name and id as extras, and only for types 1
            // and 128, the same types for which the button is made visible.
            powerImage.setOnClickListener(new View.OnClickListener() {
                @Override
        public void onClick(final View v) {
            if (device.getMajorType() == 1 || device.getMajorType() == 128) {
                    Intent intent = new Intent(getContext(), PowerActivity.class);
                    intent.putExtra("deviceName", device.getName());
                    intent.putExtra("deviceID", device.getId());
                    v.getContext().startActivity(intent);
            }
            }
            });


            // Sends the opposite of the state in the tag and moves the tag only after the cloud
            // accepts the change. A failed or refused request therefore leaves the tag as it was,
            // and the next tap retries the same change.
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(final View v) {
                // Tags are matched by reference with ==, which holds because they are set from the
                // same string literals, which Java interns; a tag built at run time with equal
                // text would not match.
                if (switchButton.getTag(R.id.TAG_ONLINE_STATUS) == "online") { // device is online. Send the new status
                    // Asks the cloud to switch the device off. OkHttp calls back on a background
                    // thread, so every view change goes through runOnUiThread on the Activity in
                    // c.
                    WPDevices.changeDeviceStatus(device.getId(), false, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i("WPLUG", e.toString());
                            ((Activity) c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the checked state the switch had before the tap,
                                    // since the outlet did not change.
                                    switchButton.setChecked(true);
                                    Toast.makeText(getContext(), "We could not mark the device as offline", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A refused reply has already gone through onFailure, which undid the
                            // switch, so nothing more happens here.
                            if (refused(this, call, response)) return;
                            ((Activity) c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only after acceptance does the tag move to inactive, which
                                    // makes the next tap a switch-on request.
                                    switchButton.setChecked(false);
                                    switchButton.setTag(R.id.TAG_ONLINE_STATUS,"inactive");
                                    Toast.makeText(getContext(), "Switched off: " + device.getName(), Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                    });
            } else if (switchButton.getTag(R.id.TAG_ONLINE_STATUS) == "inactive") {
                     // Mirror of the branch above: turns the device on, reverts to unchecked on
                     // failure and moves the tag to online on success.
                     WPDevices.changeDeviceStatus(device.getId(), true, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i("WPLUG", e.toString());
                            ((Activity) c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchButton.setChecked(false);
                                    Toast.makeText(getContext(), "We could not mark the device as online.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (refused(this, call, response)) return;
                            ((Activity) c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchButton.setChecked(true);
                                    switchButton.setTag(R.id.TAG_ONLINE_STATUS,"online");
                                    Toast.makeText(getContext(), "Switched on: " + device.getName(), Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                    });

                } else {
                    // Reached when the tag is offline or any value other than the two literals
                    // above; no request is sent.
                    Toast.makeText(getContext(), "The device is not online. Please try again later.", Toast.LENGTH_SHORT).show();
                }

            }
            });

        } else if (device.getMajorType() == 64) {
            // A type-64 row gets one switch per power entry, up to three. Each switch's position
            // in this array is also the index sent with its request.
            final JsonArray power = device.getPower();
            final int total = power.size();
            // skin picks the icon and how many extra switches are wired. It equals total for 1 to
            // 3 entries and is forced to 1 below for 0 or more than 3; for example, four entries
            // show glass1 and a single switch.
            int skin = total;
            // Check if an existing view is being reused, otherwise inflate the view
            if (total == 1) {
                // A recycled row has the same view type, so it already has the layout for this
                // count, because getItemViewType groups counts in the same way.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_glass_one, parent, false);
                }
            } else if (total == 2) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_glass_two, parent, false);
                }

            } else if (total == 3) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_glass_three, parent, false);
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_glass_one, parent, false);
                }
                skin = 1;
            }

            // Lookup view for data population
            convertView.setTag(R.id.TAG_DEVICE_ID, device.getId());
            TextView glassName = (TextView) convertView.findViewById(R.id.deviceName);
            // Populate the data into the template view using the data object
            ImageView icon = (ImageView) convertView.findViewById(R.id.deviceIcon);
            glassName.setText(device.getName());
            AutofitHelper.create(glassName);

            // The icon shows how many switches the row has; the default case repeats case 1, since
            // skin is only ever 1, 2 or 3.
            switch (skin) {
               case 1:
                   icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass1, null));
                    break;
                case 2:
                   icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass2, null));
                    break;
                case 3:
                   icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass3, null));
                    break;
                default:
                   icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.glass1, null));
                    break;
            }

            final TextView switchName1 = (TextView) convertView.findViewById(R.id.switchOneName);
            final SwitchButton switchButtonOne = (SwitchButton) convertView.findViewById(R.id.toggleSwitchOne);

            // The null check allows a layout without a switch-name view and leaves the fixed label
            // in place until a name is found.
            if (switchName1 != null) {
                switchName1.setText("Switch 1");
                AutofitHelper.create(switchName1);
            }
            Boolean active1;

            // With an empty power array, switch 1 is shown as off.
            if (power.size() > 0) {
                JsonObject switch1 = power.get(0).getAsJsonObject();
                active1 = switch1.get("on").getAsBoolean();
                // Only the first switch takes a custom label, from the entry's name field;
                // switches 2 and 3 always keep their fixed labels.
                if (switch1.get("name") != null) {

                    switchName1.setText(switch1.get("name").getAsString());

                }
            } else {
                active1 = false;
            }

            // Same color-sync listener as the single-switch row, replaced on each bind.
            switchButtonOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        switchButtonOne.setThumbColorRes(R.color.white);
                        switchButtonOne.setBackColorRes(R.color.colorToggleOn);
                    } else {
                        switchButtonOne.setThumbColorRes(R.color.white);
                        switchButtonOne.setBackColorRes(R.color.colorToggleOff);
                    }
                }
            });

            // Same state, color and tag rules as the single-switch row, applied to switch 1.
            if (device.onLine) {
                switchButtonOne.setEnabled(true);
                if (active1) {
                    switchButtonOne.setChecked(true);
                    switchButtonOne.setThumbColorRes(R.color.white);
                    switchButtonOne.setBackColorRes(R.color.colorToggleOn);
                    switchButtonOne.setTag(R.id.TAG_ONLINE_STATUS, "online");
                } else if (!active1) {
                    switchButtonOne.setChecked(false);
                    switchButtonOne.setThumbColorRes(R.color.white);
                    switchButtonOne.setBackColorRes(R.color.colorToggleOff);
                    switchButtonOne.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                }
            } else if (!device.onLine) {
                if(switchButtonOne != null) {
                    switchButtonOne.setChecked(false);
                    switchButtonOne.setEnabled(false);
                    switchButtonOne.setThumbColorRes(R.color.white);
                    switchButtonOne.setBackColorRes(R.color.colorToggleOffline);
                    switchButtonOne.setTag(R.id.TAG_ONLINE_STATUS, "offline");
                }
            }

            // Every click handler in this branch follows the single-switch rules: the tag picks
            // the direction, failure restores the previous checked state, and only success moves
            // the tag.
            if (switchButtonOne != null) {
                switchButtonOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (switchButtonOne.getTag(R.id.TAG_ONLINE_STATUS) == "online") { // device is online. Send the new status
                            // Index 0 identifies the first entry of the power array.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), false, 0, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonOne.setChecked(true);
                                            Toast.makeText(getContext(), "We could not mark the device as offline", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // A refused reply has already restored the switch through
                                    // onFailure.
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonOne.setChecked(false);
                                            switchButtonOne.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                                            Toast.makeText(getContext(), "Switched off: " + device.getName(), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            });
                        } else if (switchButtonOne.getTag(R.id.TAG_ONLINE_STATUS) == "inactive") {
                            // Turns switch 1 on; a failed or refused reply leaves it unchecked and
                            // the tag at inactive.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), true, 0, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonOne.setChecked(false);
                                            Toast.makeText(getContext(), "We could not mark the device as online.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                            public void run() {
                                                switchButtonOne.setChecked(true);
                                                switchButtonOne.setTag(R.id.TAG_ONLINE_STATUS, "online");
                                            Toast.makeText(getContext(), "Switched on: " + device.getName(), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            });

                        } else {
                            Toast.makeText(getContext(), "The device is not online. Please try again later.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

            // skin 2 or 3 means total is 2 or 3, so power holds at least two entries and index 1
            // below exists.
            if (skin == 2 || skin == 3) {
                final TextView switchName2 = (TextView) convertView.findViewById(R.id.switchTwoName);
                final SwitchButton switchButtonTwo = (SwitchButton) convertView.findViewById(R.id.toggleSwitchTwo);

                switchName2.setText("Switch 2");
                AutofitHelper.create(switchName2);

                Boolean active2;

                if (power.size() > 0) {
                    // The second entry's on flag drives switch 2; its name field is not read.
                    JsonObject switch2 = power.get(1).getAsJsonObject();
                    active2 = switch2.get("on").getAsBoolean();

                } else {
                    active2 = false;
                }

                switchButtonTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            switchButtonTwo.setThumbColorRes(R.color.white);
                            switchButtonTwo.setBackColorRes(R.color.colorToggleOn);
                        } else {
                            switchButtonTwo.setThumbColorRes(R.color.white);
                            switchButtonTwo.setBackColorRes(R.color.colorToggleOff);
                        }
                    }
                });

                // State, color and tag are set exactly as for switch 1.
                if (device.onLine) {
                    switchButtonTwo.setEnabled(true);
                    if (active2) {
                        switchButtonTwo.setChecked(true);
                        switchButtonTwo.setThumbColorRes(R.color.white);
                        switchButtonTwo.setBackColorRes(R.color.colorToggleOn);
                        switchButtonTwo.setTag(R.id.TAG_ONLINE_STATUS, "online");
                    } else if (!active2) {
                        switchButtonTwo.setChecked(false);
                        switchButtonTwo.setThumbColorRes(R.color.white);
                        switchButtonTwo.setBackColorRes(R.color.colorToggleOff);
                        switchButtonTwo.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                    }
                } else if (!device.onLine && switchButtonTwo != null) {
                        switchButtonTwo.setChecked(false);
                        switchButtonTwo.setEnabled(false);
                        switchButtonTwo.setThumbColorRes(R.color.white);
                        switchButtonTwo.setBackColorRes(R.color.colorToggleOffline);
                        switchButtonTwo.setTag(R.id.TAG_ONLINE_STATUS, "offline");
                }

                // Click rules match switch 1's, with index 1 sent to identify this switch.
                switchButtonTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (switchButtonTwo.getTag(R.id.TAG_ONLINE_STATUS) == "online") { // device is online. Send the new status
                            // Turns switch 2 off; on failure it is put back to checked.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), false, 1, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonTwo.setChecked(true);
                                            Toast.makeText(getContext(), "We could not mark the device as offline", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonTwo.setChecked(false);
                                            switchButtonTwo.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                                            Toast.makeText(getContext(), "Switched off: " + device.getName(), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            });
                        } else if (switchButtonTwo.getTag(R.id.TAG_ONLINE_STATUS) == "inactive") {
                            // Turns switch 2 on; on failure it is put back to unchecked.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), true, 1, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonTwo.setChecked(false);
                                            Toast.makeText(getContext(), "We could not mark the device as online.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonTwo.setChecked(true);
                                            switchButtonTwo.setTag(R.id.TAG_ONLINE_STATUS, "online");
                                            Toast.makeText(getContext(), "Switched on: " + device.getName(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });

                        } else {
                            Toast.makeText(getContext(), "The device is not online. Please try again later.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

            // Only a three-entry array reaches here, so power.get(2) exists and maps to switch 3.
            if (skin == 3) {
                final TextView switchName3 = (TextView) convertView.findViewById(R.id.switchThreeName);
                final SwitchButton switchButtonThree = (SwitchButton) convertView.findViewById(R.id.toggleSwitchThree);

                switchName3.setText("Switch 3");
                AutofitHelper.create(switchName3);
                Boolean active3;

                if (power.size() > 0) {
                    JsonObject switch3 = power.get(2).getAsJsonObject();
                    active3 = switch3.get("on").getAsBoolean();

                } else {
                    active3 = false;
                }

                switchButtonThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            switchButtonThree.setThumbColorRes(R.color.white);
                            switchButtonThree.setBackColorRes(R.color.colorToggleOn);
                        } else {
                            switchButtonThree.setThumbColorRes(R.color.white);
                            switchButtonThree.setBackColorRes(R.color.colorToggleOff);
                        }
                    }
                });

                // State, color and tag are set exactly as for switches 1 and 2.
                if (device.onLine) {
                    switchButtonThree.setEnabled(true);
                    if (active3) {
                        switchButtonThree.setChecked(true);
                        switchButtonThree.setThumbColorRes(R.color.white);
                        switchButtonThree.setBackColorRes(R.color.colorToggleOn);
                        switchButtonThree.setTag(R.id.TAG_ONLINE_STATUS, "online");
                    } else if (!active3) {
                        switchButtonThree.setChecked(false);
                        switchButtonThree.setThumbColorRes(R.color.white);
                        switchButtonThree.setBackColorRes(R.color.colorToggleOff);
                        switchButtonThree.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                    }
                } else if (!device.onLine && switchButtonThree != null) {
                        switchButtonThree.setChecked(false);
                        switchButtonThree.setEnabled(false);
                        switchButtonThree.setThumbColorRes(R.color.white);
                        switchButtonThree.setBackColorRes(R.color.colorToggleOffline);
                        switchButtonThree.setTag(R.id.TAG_ONLINE_STATUS, "offline");
                }

                switchButtonThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (switchButtonThree.getTag(R.id.TAG_ONLINE_STATUS) == "online") { // device is online. Send the new status
                            // Index 2 identifies the third switch; the revert-on-failure and
                            // tag-on-success steps match the other switches.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), false, 2, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonThree.setChecked(true);
                                            Toast.makeText(getContext(), "We could not mark the device as offline", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonThree.setChecked(false);
                                            switchButtonThree.setTag(R.id.TAG_ONLINE_STATUS, "inactive");
                                            Toast.makeText(getContext(), "Switched off: " + device.getName(), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            });
                        } else if (switchButtonThree.getTag(R.id.TAG_ONLINE_STATUS) == "inactive") {
                            // Turns switch 3 on; a failed or refused reply leaves it unchecked and
                            // the tag at inactive.
                            WPDevices.changeDeviceStatusWithSwitcher(device.getId(), true, 2, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("WPLUG", e.toString());
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonThree.setChecked(false);
                                            Toast.makeText(getContext(), "We could not mark the device as online.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (refused(this, call, response)) return;
                                    ((Activity) c).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switchButtonThree.setChecked(true);
                                            switchButtonThree.setTag(R.id.TAG_ONLINE_STATUS, "online");
                                            Toast.makeText(getContext(), "Switched on: " + device.getName(), Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                }
                            });

                        } else {
                            Toast.makeText(getContext(), "The device is not online. Please try again later.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

        }

        // Return the completed view to render on screen
        return convertView;
    }

}
