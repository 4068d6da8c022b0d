/*
 * Shows the details of one device whose properties arrive as Intent extras, and lets the user
 * rename it and its switches, attach a photo, toggle the beep on a Glass device, copy its MAC
 * address, delete it, or start a firmware update. onCreate reads the extras once, fills and hides
 * the detail rows by deviceMajorType, and wires every button. Network work goes through WPDevices
 * with WPAPICallback objects, and most callbacks come back through runOnActiveUiThread, which
 * stops posting once onDestroy clears isViewActive. A photo flows from dispatchTakePictureIntent
 * through createImageFile to the camera, then to onActivityResult, which saves its URI in
 * SharedPreferences under deviceID + "photoURI" so that later openings can load it.
 */
package com.zennora.ezplug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.picasso.Picasso;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.utils.Bayonet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * The device fields are filled from the launching Intent in onCreate and then only read by the
 * listeners, except switcherCount, which is also read from the Intent. The photo and
 * firmware-progress fields change while the screen is open.
 */
public class EditDeviceActivity extends AppCompatActivity {

    /**
     * Request codes that tie each startActivityForResult or permission request to its branch in
     * onActivityResult or onRequestPermissionsResult. They must stay distinct because those
     * methods tell the flows apart by comparing against them.
     */
    private static final int REQUEST_TAKE_PHOTO         = 1;
    private static final int REQUEST_SELECT_PHOTO       = 2;
    private static final int REQUEST_STORAGE_PERMISSION = 3;

    /**
     * Alias for this activity, used as the Context for dialogs, toasts, Picasso and resources
     * inside the anonymous listeners.
     */
    private Context          c;

    /**
     * Display size in pixels, filled by Display.getSize in onCreate.
     */
    private Point dSize;

    /**
     * True from onCreate and onResume until onDestroy. runOnActiveUiThread checks it so that
     * network callbacks arriving after the activity is destroyed are dropped instead of touching
     * its views.
     */
    private boolean isViewActive;

    private SharedPreferences sharedPreferences;

    /**
     * Defaults used when the matching extra is missing. deviceID has no usable default because
     * onCreate slices it into a MAC address straight away.
     */
    private boolean deviceOnline     = false;
    private String  deviceID         = "";
    private String  deviceName       = "";
    private int     deviceMajorType  = 0;
    private String  deviceFirmwareVersion = "";
    /**
     * Raw wattage reading. Power devices divide it by 10 before computing load, and Home devices
     * use it directly.
     */
    private int     deviceWattage;

    private ImageView ivDeviceIcon;
    private Button    btnImage;
    private Button    btnRemoveImage;

    private EditText etDeviceName;
    private EditText etSwitchOne;
    private EditText etSwitchTwo;
    private EditText etSwitchThree;

    private RelativeLayout rlBeep;
    private SwitchButton   sbBeep;
    private Button         btnUpdateFirmware;

    /**
     * On/off states from the Intent. isActive feeds the single status row of non-Glass devices,
     * and the three switch flags feed the Glass rows.
     */
    private boolean        isActive;
    private boolean        isSwitchOneActive;
    private boolean        isSwitchTwoActive;
    private boolean        isSwitchThreeActive;
    /**
     * Number of switches on a Glass device, from the "device_switches" extra. It decides which
     * switch name fields are shown, which Glass icon is drawn, and which rename request finishes
     * the activity on save.
     */
    private int            switcherCount = 0;
    private String         switchOneName = "";
    private String         switchTwoName = "";
    private String         switchThreeName = "";

    /**
     * Content URI handed to the camera as EXTRA_OUTPUT. The camera result carries no URI, so
     * onActivityResult reads this field, and onSaveInstanceState keeps it if the activity is
     * recreated while the camera is in front.
     */
    private Uri    photoURI       = null;
    /**
     * Absolute path of the latest temp image with a "file:" scheme, set by createImageFile.
     */
    private String devicePhotoPath;

    private Button btnSaveChanges;

    Handler handler;
    /**
     * Firmware progress percentage shared between timer ticks. It is reset to 0 before each update
     * dialog and raised by one per tick up to 100.
     */
    int progress;
    ProgressBar updateBar;
    /**
     * Timer that drives the firmware progress dialog. A new one is created per successful update
     * request and cancelled by its own task when done.
     */
    Timer timer;
    Runnable runnable;


    /**
     * Builds the whole screen in one pass: read extras, label the device type, derive the MAC
     * address, fill the rows for the device's type, set up the Glass beep and switch names, load
     * the stored or default icon, then attach every click listener. The listeners capture fields
     * and the final locals macAddress and the dialogs, so those must be assigned before the
     * listeners can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the SharedPreferences
        sharedPreferences = getSharedPreferences("com.zennora.ezplug.prefs", MODE_PRIVATE);

        // Keep track of whether this view is currently active. See onResume/onDestroy & runOnActiveUiThread.
        isViewActive = true;

        c = this;

        // Initialize shared preferences
        sharedPreferences = c.getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);

        // Store the display size.
        Display d = getWindowManager().getDefaultDisplay();
        dSize = new Point();
        d.getSize(dSize);

        btnUpdateFirmware = findViewById(R.id.updateFirmwareButton);

        Intent i = getIntent();
        // The "device_id" extra is required. It is cut into a MAC address below, so a missing or
        // short ID stops onCreate with an exception.
        deviceID         = i.getStringExtra("device_id");
        deviceName       = i.getStringExtra("device_name");
        deviceMajorType  = i.getIntExtra("device_majortype", 0);
        deviceOnline     = i.getBooleanExtra("device_online", false);
        deviceFirmwareVersion = i.getStringExtra("device_firmwareVersion");
        deviceWattage = i.getIntExtra("device_wattage", 0);
        isActive = i.getBooleanExtra("is_active", false);
        isSwitchOneActive   = i.getBooleanExtra("is_switch_one_active", false);
        isSwitchTwoActive   = i.getBooleanExtra("is_switch_two_active", false);
        isSwitchThreeActive = i.getBooleanExtra("is_switch_three_active", false);
        // Logs the raw wattage under the "wattz" tag.
        Log.i("wattz", String.valueOf(deviceWattage));

        etDeviceName     = findViewById(R.id.deviceName);
        etSwitchOne      = findViewById(R.id.switchOneName);
        etSwitchTwo      = findViewById(R.id.switchTwoName);
        etSwitchThree    = findViewById(R.id.switchThreeName);
        rlBeep           = findViewById(R.id.beepSwitch);


        LinearLayout macField = findViewById(R.id.macField);
        TextView macFieldTitle = findViewById(R.id.macFieldTitle);
        TextView macFieldContent = findViewById(R.id.macFieldContent);

        LinearLayout deviceTypeField = findViewById(R.id.deviceType);
        TextView deviceTypeTitle = findViewById(R.id.deviceTypeTitle);
        TextView deviceTypeContent = findViewById(R.id.deviceTypeContent);

        LinearLayout loadField = findViewById(R.id.loadField);
        TextView loadFieldTitle = findViewById(R.id.loadFieldTitle);
        TextView loadFieldContent = findViewById(R.id.loadFieldContent);

        LinearLayout firmwareField = findViewById(R.id.firmwareField);
        TextView firmwareFieldTitle = findViewById(R.id.firmwareFieldTitle);
        TextView firmwareFieldContent = findViewById(R.id.firmwareFieldContent);

        LinearLayout statusField = findViewById(R.id.statusField);
        TextView statusFieldTitle = findViewById(R.id.statusFieldTitle);
        TextView statusFieldContent = findViewById(R.id.statusFieldContent);

        LinearLayout switchOneStatusField = findViewById(R.id.switchOneStatusField);
        TextView switchOneStatusTitle = findViewById(R.id.switchOneStatusTitle);
        TextView switchOneStatusContent = findViewById(R.id.switchOneStatusContent);

        LinearLayout switchTwoStatusField = findViewById(R.id.switchTwoStatusField);
        TextView switchTwoStatusTitle = findViewById(R.id.switchTwoStatusTitle);
        TextView switchTwoStatusContent = findViewById(R.id.switchTwoStatusContent);

        LinearLayout switchThreeStatusField = findViewById(R.id.switchThreeStatusField);
        TextView switchThreeStatusTitle = findViewById(R.id.switchThreeStatusTitle);
        TextView switchThreeStatusContent = findViewById(R.id.switchThreeStatusContent);

        // Set the device type on the device details view
        if (deviceMajorType == 0) {
            deviceTypeContent.setText("MINI");
        }
        else if (deviceMajorType == 1) {
            deviceTypeContent.setText("POWER");
        }
        else if (deviceMajorType == 64) {
            deviceTypeContent.setText("GLASS/GLASS+");
        }
        else if (deviceMajorType == 128) {
            deviceTypeContent.setText("HOME");
        }
        else if (deviceMajorType == 65) {
            deviceTypeContent.setText("WiFiPlug V.1");
        }
        else if (deviceMajorType == 66) {
            deviceTypeContent.setText("WiFiPlug\u2082");
        }
        else {
            // Any majortype other than 0, 1, 64, 128, 65 or 66 is labelled with the generic text.
            // None of the type-specific blocks below run for it, so its MAC, load, status and
            // firmware rows keep their layout defaults.
            deviceTypeContent.setText("WIFIPLUG");
        }

        // Break up the device ID into a mac address
        String deviceIDNoPrefix = deviceID.substring(2);
        // Takes the two characters after the two-character prefix as each byte and expects exactly
        // 12 characters after the prefix, because the end indexes are measured back from the
        // length. For example, "ID0123456789AB" becomes "0123456789AB" and then "01", "23", "45",
        // "67", "89", "AB".
        String macFirstByte     = deviceIDNoPrefix.substring(0,deviceIDNoPrefix.length()-10);
        String macSecondByte    = deviceIDNoPrefix.substring(2,deviceIDNoPrefix.length()-8);
        String macThirdByte     = deviceIDNoPrefix.substring(4,deviceIDNoPrefix.length()-6);
        String macFourthByte    = deviceIDNoPrefix.substring(6,deviceIDNoPrefix.length()-4);
        String macFifthByte     = deviceIDNoPrefix.substring(8,deviceIDNoPrefix.length()-2);
        String macSixthByte     = deviceIDNoPrefix.substring(10);

        // Joins the six pairs with colons, giving "01:23:45:67:89:AB" for the example above. It is
        // final because the copy button listener captures it.
        final String macAddress      = macFirstByte + ":" + macSecondByte + ":" + macThirdByte + ":" + macFourthByte + ":" + macFifthByte + ":" + macSixthByte;

        // Set up device identification

        // Mini & WiFiPlugs
        if (deviceMajorType == 0 || deviceMajorType == 65 || deviceMajorType == 66) {

            // Mini and both WiFiPlug types show the MAC, online state and one on/off status, and
            // hide both the load row and the firmware row and button.
            macFieldContent.setText(macAddress);
            loadField.setVisibility(View.GONE);

            if(deviceOnline){
                statusFieldContent.setText("Online");
            } else {
                statusFieldContent.setText("Offline");
            }

            if (isActive) {
                switchOneStatusContent.setText("On");
            } else {
                switchOneStatusContent.setText("Off");
            }

            firmwareField.setVisibility(View.GONE);
            btnUpdateFirmware.setVisibility(View.GONE);

        }

        // Power
        if (deviceMajorType == 1) {

            macFieldContent.setText(macAddress);

            // Integer math truncates at each step. A raw 27500 gives 2750 watts, then 275000 /
            // 3000 = 91, shown as "91%". A raw 27009 gives 2700 and exactly 90%.
            int watts = deviceWattage / 10;
            int loadPercent = ((watts * 100) / 3000);
            Log.i("wattx", String.valueOf(loadPercent));
            loadFieldContent.setText(String.valueOf(loadPercent) + "%");

            // Only loads strictly above 90 turn the text red, so 90% stays in the default colour.
            if (loadPercent > 90) {
                loadFieldContent.setTextColor(getResources().getColor(R.color.brandRed));
            }

            if(deviceOnline){
                statusFieldContent.setText("Online");
            } else {
                statusFieldContent.setText("Offline");
            }

            if (isActive) {
                switchOneStatusContent.setText("On");
            } else {
                switchOneStatusContent.setText("Off");
            }

            firmwareField.setVisibility(View.GONE);
            btnUpdateFirmware.setVisibility(View.GONE);

        }

        // Home
        if (deviceMajorType == 128) {

            macFieldContent.setText(macAddress);

            // Home uses the raw wattage with no division by 10. For example, 2100 gives 210000 /
            // 2300 = 91 after truncation, which is shown in red by the check below.
            int loadPercent = ((deviceWattage * 100) / 2300);
            Log.i("wattx", String.valueOf(loadPercent));
            loadFieldContent.setText(String.valueOf(loadPercent) + "%");

            if (loadPercent > 90) {
                loadFieldContent.setTextColor(getResources().getColor(R.color.brandRed));
            }

            if (isActive) {
                switchOneStatusContent.setText("On");
            } else {
                switchOneStatusContent.setText("Off");
            }

            // Home is the only known type whose block shows the firmware version and does not hide
            // the update button.
            firmwareFieldContent.setText(deviceFirmwareVersion);

            if(deviceOnline){
                statusFieldContent.setText("Online");
            } else {
                statusFieldContent.setText("Offline");
            }

        }

        // Glass
        if (deviceMajorType == 64) {

            macFieldContent.setText(macAddress);
            loadField.setVisibility(View.GONE);

            if(deviceOnline){
                statusFieldContent.setText("Online");
            } else {
                statusFieldContent.setText("Offline");
            }

            firmwareField.setVisibility(View.GONE);
            btnUpdateFirmware.setVisibility(View.GONE);

        }

        // The switch count is read for every type. The Glass block uses it for the name fields,
        // and the icon, remove-image and save logic use it for all types.
        switcherCount = i.getIntExtra("device_switches", 0);

        if (deviceMajorType == 64) {

            // The beep toggle row is made visible only for Glass devices, and sbBeep is looked up
            // only here. Code outside this block must not touch sbBeep for other types.
            rlBeep.setVisibility(View.VISIBLE);
            boolean defaultBeepStatus = true;
            // The beep state is kept only locally, per device, under "BEEP" + deviceID. It
            // defaults to on when this device has no saved value.
            boolean beepStatus = sharedPreferences.getBoolean("BEEP" + deviceID, defaultBeepStatus);
            sbBeep = findViewById(R.id.enableBeep);

            // Recolours the toggle track on every check change, whether the change comes from a
            // user tap or from setChecked.
            sbBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked){
                        if (isChecked) {
                            sbBeep.setThumbColorRes(R.color.white);
                            sbBeep.setBackColorRes(R.color.colorToggleOn);
                        } else {
                            sbBeep.setThumbColorRes(R.color.white);
                            sbBeep.setBackColorRes(R.color.colorToggleOff);
                        }
                    }
            });

            // Called after the change listener is attached, so the saved state also gets its
            // matching track colour on first display.
            sbBeep.setChecked(beepStatus);

            // The request is sent from a click listener rather than the change listener, so the
            // programmatic setChecked calls here and in the error path do not send a request of
            // their own.
            sbBeep.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final boolean status = sbBeep.isChecked();
                    // status is captured before the request, so both callbacks act on the value
                    // the user tapped to, not on whatever the switch shows when the response
                    // arrives.
                    WPDevices.updateBeepForGlass(deviceID, status, new WPAPICallback() {
                        @Override
                        public void onError(String reason, final IOException e) {
                            // Display an error and revert the switch.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, "Couldn't update beep status", Toast.LENGTH_SHORT).show();
                                    // On failure the switch goes back to the opposite of the
                                    // tapped value, and that value is written back to preferences
                                    // so the saved state matches the switch.
                                    sbBeep.setChecked(!status);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("BEEP" + deviceID, !status);
                                    editor.apply();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, final JsonObject response) {
                            // Display success and store the beep status.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, "Status successfully updated", Toast.LENGTH_SHORT).show();
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("BEEP" + deviceID, status);
                                    editor.apply();
                                }
                            });
                        }
                    });
                }
            });

            // Every Glass device shows and edits the first switch name. The status row keeps its
            // default title unless there are more switches.
            switchOneName = i.getStringExtra("switch_one_name");
            final TextInputLayout switchOneNamePlaceholder = findViewById(R.id.switchOneNamePlaceholder);
            etSwitchOne.setText(switchOneName);
            if (isSwitchOneActive) {
                switchOneStatusContent.setText("On");
            } else {
                switchOneStatusContent.setText("Off");
            }

            // Set the visibility on the second switch name/input field for a GLASS+
            if (switcherCount == 2 || switcherCount == 3) {
                // Two or three switches show the second name and status. A count of 3 also passes
                // the check below for the third.
                switchTwoName = i.getStringExtra("switch_two_name");
                final TextInputLayout switchTwoNamePlaceholder = findViewById(R.id.switchTwoNamePlaceholder);
                etSwitchTwo.setText(switchTwoName);

                // With more than one switch, the first status row is retitled so it can be told
                // apart from the others.
                switchOneStatusTitle.setText("Switch one status:");
                switchTwoStatusField.setVisibility(View.VISIBLE);
                if (isSwitchOneActive) {
                    switchOneStatusContent.setText("On");
                } else {
                    switchOneStatusContent.setText("Off");
                }
                if (isSwitchTwoActive) {
                    switchTwoStatusContent.setText("On");
                } else {
                    switchTwoStatusContent.setText("Off");
                }
            }

            // Set the visibility on the third switch name/input field for the switches for a GLASS+
            if (switcherCount == 3) {
                // The third name and status appear only for exactly three switches. Any other
                // count leaves those views as the layout defines them.
                switchThreeName = i.getStringExtra("switch_three_name");
                final TextInputLayout switchThreeNamePlaceholder = findViewById(R.id.switchThreeNamePlaceholder);
                etSwitchThree.setText(switchThreeName);

                switchThreeStatusField.setVisibility(View.VISIBLE);
                if (isSwitchThreeActive) {
                    switchThreeStatusContent.setText("On");
                } else {
                    switchThreeStatusContent.setText("Off");
                }
            }

        }

        // Set up the device image click events and image selection.
        ivDeviceIcon     = findViewById(R.id.deviceDialogIcon);
        btnImage         = findViewById(R.id.selectDeviceImage);
        btnRemoveImage   = findViewById(R.id.removeDeviceImage);
        // A custom photo is looked up by deviceID + "photoURI". The empty default means no custom
        // photo, and the type icon is drawn instead.
        String devicePhotoURI = sharedPreferences.getString(deviceID + "photoURI","");
        Log.i("WPLUG","Found photoURI for this device in sharedPreferences: " + devicePhotoURI);
        if (!devicePhotoURI.equals("")) {
            Uri imageUri = Uri.parse(devicePhotoURI);
            try {
                // Used here for its FileNotFoundException, which signals that the stored URI no
                // longer points to a readable image and sends control to the cleanup branch.
                Bayonet.resizeImageFromUri(c, imageUri, 48);
                // Picasso loads asynchronously into the icon, scaled and centre-cropped to 150 by
                // 150. The remove button and the "Change image" label appear only when a stored
                // photo exists.
                Picasso.with(c).load(imageUri).resize(150, 150).centerCrop().into(ivDeviceIcon);
                btnRemoveImage.setVisibility(View.VISIBLE);
                btnImage.setText("Change image");
            } catch (FileNotFoundException e) {
                // Drops the stale key so later openings skip the failed load. The fallback picks
                // among the Power, Home, Mini and WiFiPlug icons, and every other type, Glass
                // included, gets the generic icon.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(deviceID + "photoURI");
                editor.apply();
                if (deviceMajorType == 1) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_power, null));
                }
                else if (deviceMajorType == 128) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_home, null));
                }
                else if (deviceMajorType == 0) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_mini, null));
                }
                else if (deviceMajorType == 65 || deviceMajorType == 66) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_wp2, null));
                }
                else {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_generic, null));
                }
            }
        }
        else {
            // With no custom photo, Glass devices choose an icon by switch count. Counts other
            // than 1, 2 or 3 use the three-switch artwork.
            if (deviceMajorType == 1) {
                ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_power, null));
            }
            else if (deviceMajorType == 64) {
                if (switcherCount == 1) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass1, null));
                }
                else if (switcherCount == 2) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass2, null));
                }
                else if (switcherCount == 3) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass3, null));
                } else {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass3, null));
                }
            }
            else if (deviceMajorType == 128) {
                ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_home, null));
            }
            else if (deviceMajorType == 65 || deviceMajorType == 66) {
                ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_wp2, null));
            }
            else if (deviceMajorType == 0) {
                ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_mini, null));
            }
            else {
                ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_generic, null));
            }
        }
        // The name field starts with the name from the Intent. The edit and save labels below only
        // toggle whether it can be typed into.
        etDeviceName.setText(deviceName);
        // The image button always opens the camera. The gallery picker is reached only through
        // onRequestPermissionsResult.
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start photo capture intent
                dispatchTakePictureIntent();
            }
        });
        btnRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing deletes only the stored URI, not the image file, and then draws the
                // type's default icon.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(deviceID + "photoURI");
                editor.apply();
                if (deviceMajorType == 1) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_power, null));
                }
                else if (deviceMajorType == 128) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_home, null));
                }
                else if (deviceMajorType == 0) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_mini, null));
                }
                else if (deviceMajorType == 65 || deviceMajorType == 66) {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_wp2, null));
                }
                else if (deviceMajorType == 64) {
                    // A Glass device whose count is not 1, 2 or 3 keeps the image already shown
                    // when its photo is removed.
                    if (switcherCount == 1) {
                        ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass1, null));
                    }
                    else if (switcherCount == 2) {
                        ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass2, null));
                    }
                    else if (switcherCount == 3) {
                        ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.glass3, null));
                    }
                }
                else {
                    ivDeviceIcon.setImageDrawable(ResourcesCompat.getDrawable(c.getResources(), R.drawable.device_icon_generic, null));
                }
                Toast.makeText(EditDeviceActivity.this, "Successfully removed image", Toast.LENGTH_SHORT).show();
                // Only the remove button is hidden. The image button keeps whatever label it had.
                btnRemoveImage.setVisibility(View.GONE);
            }
        });
        final TextView editText = findViewById(R.id.editText);
        final TextView saveText = findViewById(R.id.saveText);
        // Unlocks the name field and swaps the edit label for the save label.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDeviceName.setEnabled(true);
                editText.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);
            }
        });
        // Locks the field again without sending anything. The typed name reaches the server only
        // when the save button runs updateInfo.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDeviceName.setEnabled(false);
                editText.setVisibility(View.VISIBLE);
                saveText.setVisibility(View.GONE);
            }
        });

        // Set up the mac address copy button
        AppCompatButton btnMacCopy = findViewById(R.id.copyMacButton);
        btnMacCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies the formatted colon-separated address, not the raw device ID.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("mac address", macAddress);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(EditDeviceActivity.this, "MAC address copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        // Set up the device delete button to prompt the user before deleting the device.
        AppCompatButton btnDeleteDevice = findViewById(R.id.deleteDeviceButton);
        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is sent only from the dialog's positive button. The negative
                // button just closes the dialog.
                new MaterialDialog.Builder(c)
                        .title(R.string.dialog_delete_device)
                        .content(R.string.dialog_delete_warning_device)
                        .positiveText(R.string.dialog_delete_confirm)
                        .negativeText(R.string.dialog_delete_cancel)
                        .positiveColor(getResources().getColor(R.color.colorSecondary))
                        .negativeColor(getResources().getColor(R.color.textSecondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The error toast shows the reason string supplied by the callback
                                // as-is.
                                WPDevices.delete(deviceID, new WPAPICallback() {
                                    @Override
                                    public void onError(final String reason, final IOException e) {
                                        // Display an error.
                                        runOnActiveUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(c, reason, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(Call call, final JsonObject response) {
                                        // Display success and end activity if successful.
                                        runOnActiveUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // finish is called before the toast. The toast still
                                                // shows because it uses the application's window
                                                // rather than this activity's views.
                                                finish();
                                                Toast.makeText(c, "Device successfully deleted", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }).build().show();
            }
        });

        // Set up firmware update button
        btnUpdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The firmware request starts only after this confirmation, and an indeterminate
                // waiting dialog covers the wait.
                new MaterialDialog.Builder(c)
                        .title("Update firmware")
                        .content("Are you sure you would like to update your device?")
                        .positiveText("Yes")
                        .negativeText("No")
                        .positiveColor(getResources().getColor(R.color.colorSecondary))
                        .negativeColor(getResources().getColor(R.color.textSecondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Waiting Dialog
                                final MaterialDialog nowUpdatingDialog = new MaterialDialog.Builder(c)
                                        .title("Updating firmware")
                                        .content("Communicating with the server...")
                                        .cancelable(false)
                                        .progress(true, 0)
                                        .show();

                                // The waiting dialog cannot be cancelled, so it stays up until one
                                // of the callbacks below dismisses it. Both dismiss it only
                                // through runOnActiveUiThread.
                                WPDevices.updateFirmware(deviceID, new WPAPICallback() {
                                    @Override
                                    public void onError(String reason, final IOException e) {
                                        // Display an error.
                                        runOnActiveUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(EditDeviceActivity.this, "Your device is offline right now. Please try again later", Toast.LENGTH_SHORT).show();
                                                nowUpdatingDialog.dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(Call call, final JsonObject response) {
                                        // Show the update progress, or report that the device is up to date.
                                        runOnActiveUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The response must contain an integer
                                                // "updateSuccess". Values 1 to 4 start the progress
                                                // display, and every other value is reported as
                                                // already up to date.
                                                switch (response.get("updateSuccess").getAsInt()) {

                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        // Reset so that a second update in the same session
                                                        // starts its bar from zero.
                                                        progress = 0;
                                                        final MaterialDialog updatingDialog = new MaterialDialog.Builder(c)
                                                                .title("Updating firmware")
                                                                .content("Your device is updating. Please do not operate or disconnect it from power during this time")
                                                                .progress(false, 100)
                                                                .cancelable(false)
                                                                .show();

                                                        // The Timer runs its task on its own background
                                                        // thread, not the main thread.
                                                        timer = new Timer();

                                                        // Ticks every 1200 ms after a 1200 ms delay. Ticks 1
                                                        // to 100 raise progress to 100, reaching it at 120
                                                        // s. Tick 101 at 121.2 s only sets isDone, and tick
                                                        // 102 at 122.4 s dismisses, toasts, cancels and
                                                        // finishes. The bar is driven by time alone, not by
                                                        // any device response.
                                                        timer.scheduleAtFixedRate(new TimerTask() {
                                                            boolean isDone = false;

                                                            @Override
                                                            public void run() {
                                                                if (!isDone) {
                                                                    if (progress < 100) {
                                                                        progress++;
                                                                        updatingDialog.setProgress(progress);
                                                                    } else {
                                                                        isDone = true;
                                                                    }
                                                                }
                                                                else {
                                                                    // Runs on the timer thread, as does finish below.
                                                                    updatingDialog.dismiss();
                                                                    // The toast is posted to the main looper because the
                                                                    // timer thread has no Looper of its own to show it
                                                                    // from.
                                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(c, "Device successfully updated", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                    // Cancelling stops further ticks, so the dismiss and
                                                                    // finish path runs only once.
                                                                    timer.cancel();
                                                                    finish();
                                                                }
                                                            }
                                                        },1200, 1200);
                                                        nowUpdatingDialog.dismiss();
                                                        break;
                                                    // Any other value, including 0, leaves the activity
                                                    // open after dismissing the waiting dialog.
                                                    default:
                                                        Toast.makeText(EditDeviceActivity.this, "Your device is already up to date", Toast.LENGTH_SHORT).show();
                                                        nowUpdatingDialog.dismiss();
                                                        break;

                                                }

                                            }
                                        });

                                    }
                                });
                            }
                        })
                        .build()
                        .show();
            }
        });


        /*
            Set up the save button based on device type.
            GLASS+ and device types other than the known ones also get the
            switch names sent as glass commands.
        */
        btnSaveChanges = findViewById(R.id.saveButton);
        // Which requests are sent, and which callback closes the screen, depends on the device
        // type and switch count.
        btnSaveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Glass (64) and unknown types take this branch. The five listed types only rename
                // the device.
                if (deviceMajorType != 0 && deviceMajorType != 1 && deviceMajorType != 128 && deviceMajorType != 65 && deviceMajorType != 66) {

                    // This local shadows the deviceName field, so the field keeps the name from
                    // the Intent.
                    String deviceName = etDeviceName.getText().toString();
                    WPDevices.updateInfo(deviceID, deviceName, new WPAPICallback() {

                        @Override
                        public void onError(String reason, final IOException e) {
                            // Display an error.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, reason, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, final JsonObject response) {
                            // The rename's success does nothing here. Closing the activity is left
                            // to the switch-name requests that follow.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    });

                    // Glass command for switches
                    final int fSwitcherCount = switcherCount;
                    // fSwitcherCount is a final copy because the anonymous callbacks below can
                    // only capture final locals.
                    Log.i("WP", "SWITCHERS: " + String.valueOf(switcherCount));

                    String switchOneName = etSwitchOne.getText().toString();
                    // The first switch name is always sent, even when empty, at index 0. Indices 1
                    // and 2 are the second and third switches.
                    WPDevices.updateGlass(deviceID, 0, switchOneName, new WPAPICallback() {

                        @Override
                        public void onError(String reason, final IOException e) {
                            // Display an error.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, reason, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, final JsonObject response) {
                            // Display success and end activity if this is the last switch.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With one switch this is the last request, so its success
                                    // closes the screen. For other counts it succeeds silently.
                                    if (fSwitcherCount == 1) {
                                        Toast.makeText(c, "Device successfully updated", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            });
                        }
                    });

                    // The requests are not chained. All of them are sent at once, and each
                    // callback decides on its own whether it is the last one.
                    if (fSwitcherCount == 2 || fSwitcherCount == 3) {

                        String switchTwoName = etSwitchTwo.getText().toString();

                        // A blank second name sends nothing. With exactly two switches no success
                        // callback then calls finish, so the screen stays open.
                        if (!switchTwoName.equals("")) {
                            WPDevices.updateGlass(deviceID, 1, switchTwoName, new WPAPICallback() {
                                @Override
                                public void onError(String reason, final IOException e) {
                                    // Display an error.
                                    runOnActiveUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(c, reason, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(Call call, final JsonObject response) {
                                    // Display success and end activity if this is the last switch.
                                    runOnActiveUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only a two-switch device closes here. With three
                                            // switches the third request's callback handles the
                                            // close.
                                            if (fSwitcherCount == 2) {
                                                Toast.makeText(c, "Device successfully updated", Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    // The same blank check applies to the third name. If it is skipped, no request
                    // in this save closes the activity.
                    if (fSwitcherCount == 3) {

                        String switchThreeName = etSwitchThree.getText().toString();

                        if (!switchThreeName.equals("")) {
                            WPDevices.updateGlass(deviceID, 2, switchThreeName, new WPAPICallback() {
                                @Override
                                public void onError(String reason, final IOException e) {
                                    // Display an error.
                                    runOnActiveUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(c, reason, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(Call call, final JsonObject response) {
                                    // Display success and end activity if successful.
                                    runOnActiveUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // No count check is needed because this request is
                                            // only sent for three-switch devices.
                                            Toast.makeText(c, "Device successfully updated", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    }


                }
                else {
                    // Non-Glass types need one rename request, and its success closes the screen.
                    String deviceName = etDeviceName.getText().toString();
                    WPDevices.updateInfo(deviceID, deviceName, new WPAPICallback() {

                        @Override
                        public void onError(String reason, final IOException e) {
                            // Display an error.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, reason, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Call call, final JsonObject response) {
                            // Display success and end activity if successful.
                            runOnActiveUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(c, "Device successfully updated", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });

        // Enables the up arrow in the toolbar set as the support action bar at the top of
        // onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Start user photo capture
    private void dispatchTakePictureIntent() {
        // resolveActivity returns null when no app can take a picture, and the tap then does
        // nothing, with no message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // A failed file creation shows a toast, and the null photoFile then skips the
                // camera launch.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Show an error message
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditDeviceActivity.this, "Couldn't create a file to store the image.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for this app. The
                // content URI lets the camera app write into this app's private pictures
                // directory.
                photoURI = FileProvider.getUriForFile(this,
                        "com.zennora.ezplug.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result comes back to onActivityResult with REQUEST_TAKE_PHOTO, where
                // photoURI is read.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    // Create temporary image file
    private File createImageFile() throws IOException {
        // Create an image file in the pictures directory
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique number between the prefix and ".jpg", so each photo gets a
        // new file. Its prefix must have at least three characters, which the 14-character IDs the
        // MAC slicing expects always have.
        File currentPhoto = File.createTempFile(
                deviceID, ".jpg", storageDir);
        // Stores the path with a "file:" scheme prefix in devicePhotoPath. The camera itself is
        // given the FileProvider URI built from the returned File.
        devicePhotoPath = "file:" + currentPhoto.getAbsolutePath();
        return currentPhoto;
    }
    // Handle intent results on return, for photoURI
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera returns a result code other than RESULT_OK, so nothing is stored and
        // the current icon stays.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                // Resize the image before loading it
                Bayonet.resizeImageFromUri(c, photoURI, 48);
                // The resize call above throws FileNotFoundException when the camera wrote no
                // file, which skips storing the URI and shows the toast instead.
                Picasso.with(c).load(photoURI).resize(150,150).centerCrop().into(ivDeviceIcon);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The same key that onCreate reads, so the photo reappears on the next opening of
                // this device.
                editor.putString(deviceID + "photoURI", photoURI.toString());
                Log.i("WPLUG","Saving photo URI " + photoURI.toString() + " to sharedPreferences (" + deviceID + "photoURI" + ")");
                // commit writes to disk synchronously, while the other preference edits in this
                // class use apply.
                editor.commit();
                btnImage.setText("Change image");
                btnRemoveImage.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditDeviceActivity.this, "Could not find image file.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        else if (requestCode == REQUEST_SELECT_PHOTO && data != null) {
            // Only a non-null result Intent is handled. Its getData URI from the picker is stored
            // under the same key as a camera photo.
            try {
                // Resize the image before loading it
                Uri newPhotoURI = data.getData();
                // The same resize check as the camera path: a URI the resolver cannot open throws
                // before anything is stored.
                Bayonet.resizeImageFromUri(c, newPhotoURI, 48);
                Picasso.with(c).load(newPhotoURI).resize(150,150).centerCrop().into(ivDeviceIcon);
                Log.i("WPLUG","Saving photo URI " + newPhotoURI.toString() + " to sharedPreferences (" + deviceID + "photoURI" + ")");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(deviceID + "photoURI", newPhotoURI.toString());
                editor.commit();
                btnImage.setText("Change image");
                btnRemoveImage.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditDeviceActivity.this, "Could not find image file.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Keeps photoURI across recreation while the camera is in front. Without it onActivityResult
     * would read a null URI after the activity is rebuilt.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("photoURI",photoURI);
    }

    /**
     * Restores the camera URI before onActivityResult runs for the pending capture.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoURI = savedInstanceState.getParcelable("photoURI");
    }

    /**
     * Marks the activity active again on each resume. onCreate has already set the flag for the
     * first start.
     */
    @Override
    public void onResume() {
        isViewActive = true;
        super.onResume();
    }

    /**
     * After this, runOnActiveUiThread drops queued network responses instead of showing toasts or
     * calling finish on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        Log.i("WPLUG","View not visible any more");
        isViewActive = false;
        super.onDestroy();
    }

    // Check if the view is active or not and then run on UI thread if it is
    public void runOnActiveUiThread(Runnable runnable) {
        // The check happens when the callback arrives. A runnable already posted just before
        // onDestroy still runs.
        if (isViewActive) {
            runOnUiThread(runnable);
        }
    }

    /**
     * Handles the storage permission result by opening the gallery picker when the permission is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty grantResults array, which a cancelled request can return, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Launch the photo picker
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Restricts the picker to images. The chosen URI returns to onActivityResult under
                // REQUEST_SELECT_PHOTO.
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_SELECT_PHOTO);
            } else {
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditDeviceActivity.this, "Failed to start photo picker: we require the ACCESS_EXTERNAL_STORAGE permission.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
