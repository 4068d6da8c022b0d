/*
 * Hosts the three-tab home screen. A bottom bar drives a fragment navigation controller that swaps
 * the device, group and settings fragments in one container, and each tab change recolors or hides
 * a floating button. Tapping that button expands a sheet layout. When the sheet's animation ends,
 * a device or group creation activity starts, chosen by currentTab, and that activity's result
 * contracts the sheet again. On launch a non-cancelable consent dialog appears until two
 * checkboxes are accepted, and the answer is stored in private preferences that also supply the
 * support chat identity email.
 */
package com.zennora.ezplug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.github.fabtransitionactivity.SheetLayout;
import com.ncapdevi.fragnav.FragNavController;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;
import com.zennora.ezplug.fragments.ActionsFragment;
import com.zennora.ezplug.fragments.DeviceFragment;
import com.zennora.ezplug.fragments.GroupFragment;
import com.zennora.ezplug.fragments.SettingsFragment;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity via homescreen.
 *
 */
public class MainActivity extends AppCompatActivity
        implements
        GroupFragment.OnFragmentInteractionListener,
        DeviceFragment.OnFragmentInteractionListener,
        ActionsFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        SheetLayout.OnFabAnimationEndListener
{
    private BottomBar _bar;
    private FragNavController _fragNavController;
    /**
     * Position in this list is the tab index the navigation controller switches to, so the order
     * must stay devices, groups, settings to match the menu branches and the color mapping at
     * indexes 0 to 2.
     */
    private List<Fragment> _fragments = new ArrayList<>(3);
    private SheetLayout _sheetLayout;

    /**
     * Private preferences file read for the stored username and written with the gdpr_accepted
     * flag.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Index of the visible tab, written by onTabTransaction and read by onFabAnimationEnd to pick
     * which creation screen to open.
     */
    int currentTab = 0;
    /**
     * Request code for both creation activities; onActivityResult matches on it to contract the
     * sheet when either returns.
     */
    int ANIMATED_ACTIVITY_LAUNCH_CODE = 1997;

    /**
     * Holds a tab index for the getter and setter below, written by the tab selection listener.
     */
    int lastPosition = 0;

    String userEmail = "";

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * Initialize Zendesk chat and assign user
     */
    private void initializeZendesk() {
        // init must run before setIdentity, and userEmail must already be loaded, which onCreate
        // does before calling this.
        ZendeskConfig.INSTANCE.init(getApplicationContext(), getString(R.string.com_zendesk_sdk_url),
                getString(R.string.com_zendesk_sdk_identifier), getString(R.string.com_zendesk_sdk_clientIdentifier));
        // Anonymous identity built from the stored username, or from the fallback address when no
        // username was saved.
        AnonymousIdentity identity = new AnonymousIdentity.Builder()
                .withNameIdentifier("Android User")
                .withEmailIdentifier(userEmail)
                .build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Show logo in the action bar instead of the title
        ActionBar actionBar = getSupportActionBar();
        // Replaces the title with a custom logo view; both display flags below are needed for the
        // custom view to show instead of the title.
        actionBar.setCustomView(R.layout.actionbar_logo);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Zendesk identification
        sharedPreferences = getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
        // Fallback value used when the preferences hold no username yet.
        userEmail = sharedPreferences.getString("username", "android@user.com");

        // The dialog appears on every launch until gdpr_accepted is true, and only the Continue
        // handler below writes that flag.
        if (!(sharedPreferences.getBoolean("gdpr_accepted", false))) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.dialog_gdpr, null);

            final CheckBox cbGDPRTerms = (CheckBox) promptView.findViewById(R.id.accept_terms);
            final CheckBox cbGDPRPrivacy = (CheckBox) promptView.findViewById(R.id.accept_privacy);
            TextView terms = (TextView) promptView.findViewById(R.id.accept_terms_text);
            TextView privacy = (TextView) promptView.findViewById(R.id.accept_privacy_text);

            terms.setClickable(true);
            privacy.setClickable(true);

            // LinkMovementMethod makes links inside these text views tappable.
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            privacy.setMovementMethod(LinkMovementMethod.getInstance());

            // Buttons get null listeners here and real ones after show(), because getButton
            // returns them only once the dialog is shown. A listener set that way replaces the
            // default dismiss-on-click, so the dialog stays open when a box is unticked.
            // setCancelable(false) stops back presses and outside taps from closing it.
            final AlertDialog confirmGDPR = new AlertDialog.Builder(this)
                    .setTitle("Just a sec")
                    .setPositiveButton("Continue", null)
                    .setNegativeButton("Exit", null)
                    .setView(promptView)
                    .setCancelable(false)
                    .show();

            confirmGDPR.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both boxes must be ticked; otherwise the flag stays false, the dialog stays
                    // up and a toast asks again.
                    if (cbGDPRTerms.isChecked() && cbGDPRPrivacy.isChecked()) {
                        sharedPreferences.edit().putBoolean("gdpr_accepted", true).apply();
                        confirmGDPR.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please accept the Terms of Use and Privacy policy", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            confirmGDPR.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exit closes this activity and the activities below it in the task.
                    finishAffinity();
                }
            });
        }

        // Disable logger (verbose logging)
        Logger.setLoggable(false);

        // Initialize Zendesk chat bot
        initializeZendesk();

        // Attaches the bar around the fragment container and restores its selected tab from
        // savedInstanceState; onSaveInstanceState writes that state back.
        _bar = BottomBar.attach(findViewById(R.id.mainFragmentContainer), savedInstanceState);
        _bar.setMaxFixedTabs(2);

        // Create fragment objects in the list
        _fragments.add(DeviceFragment.newInstance());
        _fragments.add(GroupFragment.newInstance());
        _fragments.add(SettingsFragment.newInstance());

        // The controller owns the container and keeps one back stack per fragment in the list.
        _fragNavController = new FragNavController(getSupportFragmentManager(), R.id.mainFragmentContainer, _fragments);

        // Set listener for when user changes the selected tab
        _bar.setItemsFromMenu(R.menu.main_tab, new OnMenuTabClickListener() {
            // Switch fragment to selected
            @Override
            public void onMenuTabSelected(@IdRes int menuItemId) {
                // Each branch switches the container to that tab's root fragment and records the
                // tab index through setLastPosition.
                switch (menuItemId) {
                    case R.id.menu_devices:
                        lastPosition = menuItemId;
                        _fragNavController.switchTab(FragNavController.TAB1);
                        MainActivity.this.setLastPosition(FragNavController.TAB1);
                        break;
                    case R.id.menu_groups:
                        _fragNavController.switchTab(FragNavController.TAB2);
                        MainActivity.this.setLastPosition(FragNavController.TAB2);
                        break;
                    case R.id.menu_settings:
                        _fragNavController.switchTab(FragNavController.TAB3);
                        MainActivity.this.setLastPosition(FragNavController.TAB3);
                        break;
                }
            }

            @Override
            public void onMenuTabReSelected(@IdRes int menuItemId) {
                // Selecting the already active tab clears that tab's stack back to its root
                // fragment.
                _fragNavController.clearStack();
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Initial tint matches the devices tab, which is the first tab shown.
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.devicesTab)));

        // Lets the button be dragged sideways and treats a release with little horizontal travel
        // as a tap.
        final View.OnTouchListener fabTouchListener = new View.OnTouchListener() {
            private int _lastAction;
            private float _startX;
            private float _startRawX;
            private float _dx;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // _startX is the offset between the view's x and the finger's raw x, so
                        // moves keep the same grab point. For example, a view at 500 touched at
                        // raw 520 gives -20, and a move to raw 600 places the view at 580.
                        _startX = view.getX() - event.getRawX();
                        _startRawX = event.getRawX();
                        _lastAction = MotionEvent.ACTION_DOWN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        view.setX(event.getRawX() + _startX);
                        _lastAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Check if action was a click or drag
                        _dx = event.getRawX() - _startRawX;

                        // Less than 10 pixels of horizontal travel counts as a tap. A press at 300
                        // released at 306 gives 6 and expands the sheet, while a release at 340
                        // gives 40 and is left as a drag.
                        if (Math.abs(_dx) < 10) {
                            // _sheetLayout is assigned later in onCreate; touches can only arrive
                            // after onCreate returns.
                            _sheetLayout.expandFab();
                        }

                        break;

                    default:
                        // Other actions return false and are left to default handling, while the
                        // handled ones return true.
                        return false;
                }

                return true;
            }
        };

        fab.setOnTouchListener(fabTouchListener);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sheetLayout.expandFab();
            }
        });

        // setFab links the sheet to the button it grows from, and the listener sends animation end
        // to onFabAnimationEnd.
        _sheetLayout = (SheetLayout) findViewById(R.id.bottom_sheet);
        _sheetLayout.setFab(fab);
        _sheetLayout.setFabAnimationEndListener(this);

        // Set listener for fragment changes
        _fragNavController.setNavListener(new FragNavController.NavListener() {
            // Set color of FAB on tab transactions
            @Override
            public void onTabTransaction(Fragment fragment, int index) {
                Log.i("WPLUG", "New tab at index " + index);
                // Stored so onFabAnimationEnd knows which creation screen belongs to the tab
                // shown.
                currentTab = index;
                switch (index) {
                    case FragNavController.TAB1:
                        fab.setVisibility(View.VISIBLE);
                        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.devicesTab)));
                        // The sheet takes the same color as the button, so the expansion matches
                        // the active tab.
                        _sheetLayout.setColor(getResources().getColor(R.color.devicesTab));
                        break;

                    case FragNavController.TAB2:
                        fab.setVisibility(View.VISIBLE);
                        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.groupsTab)));
                        _sheetLayout.setColor(getResources().getColor(R.color.groupsTab));
                        break;

                    case FragNavController.TAB3:
                        // The settings tab has no creation screen, so the button is hidden, and
                        // onFabAnimationEnd has no case for this index.
                        fab.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onFragmentTransaction(Fragment fragment) {
                Log.i("WPLUG", "New fragment");
            }
        });

        // Bar indexes 0 to 2 follow the same order as the fragment list and menu.
        _bar.mapColorForTab(0, ContextCompat.getColor(this, R.color.devicesTab));
        _bar.mapColorForTab(1, ContextCompat.getColor(this, R.color.groupsTab));
        _bar.mapColorForTab(2, ContextCompat.getColor(this, R.color.settingsTab));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the bar's selection so the attach call in onCreate can restore it.
        _bar.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back pops within the current tab while it holds more than its root fragment. At the
        // root, it closes this activity and the ones below it in the task.
        if (_fragNavController.getCurrentStack().size() > 1)
            _fragNavController.pop();
        else {
            finishAffinity();
        }
    }

    @Override
    public void onFabAnimationEnd() {
        Intent intent;

        // TAB3 has no case, so no screen starts when currentTab is the settings tab.
        switch (currentTab) {
            case FragNavController.TAB1:
                intent = new Intent(this, NewDeviceActivity.class);
                startActivityForResult(intent, ANIMATED_ACTIVITY_LAUNCH_CODE);
                break;

            case FragNavController.TAB2:
                intent = new Intent(this, NewGroupActivity.class);
                startActivityForResult(intent, ANIMATED_ACTIVITY_LAUNCH_CODE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the two creation screens shrink the sheet back into the button.
        if (requestCode == ANIMATED_ACTIVITY_LAUNCH_CODE) {
            _sheetLayout.contractFab();
        }
    }

    @Override
    public void onFragmentInteraction(String uri) {
        // Fragment interface method override
    }
}
