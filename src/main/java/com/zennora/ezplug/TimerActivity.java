/*
 * Shows the timers of one device or one group in a swipeable list, and lets the user delete them
 * or open a screen to add one. The caller passes the target through intent extras, and isGroup
 * chooses whether WPGroups or WPDevices is queried; the same flag chooses the delete call and the
 * reload after it. Each load is a network call with a callback, and a successful result flows into
 * displayTimers. displayTimers parses the timerList array, builds the adapters and switches
 * between the list and an empty message. UI work from callbacks goes through runOnActiveUiThread,
 * so it is dropped while the activity is paused, and onResume fetches the list again.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;
import com.zennora.ezplug.adapters.TimerAdapter;
import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.network.WPAPICallback;
import com.zennora.ezplug.network.WPDevices;
import com.zennora.ezplug.network.WPGroups;
import com.zennora.ezplug.types.WPTimer;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

public class TimerActivity extends AppCompatActivity {
    /**
     * Wraps timerAdapter to add left-swipe handling; a new one is built on every successful load
     * rather than updated in place.
     */
    private SwipeActionAdapter mAdapter;
    /**
     * Timers parsed from the last successful response; swiped positions index into this list when
     * a delete is confirmed.
     */
    ArrayList<WPTimer> timerList;
    private View mView;
    /**
     * mListView and mListViewPure hold the same android.R.id.list view: the swipe adapter needs it
     * as a ListView, while the adapter itself is set through the AbsListView reference.
     */
    private AbsListView mListView;
    private ListView mListViewPure;
    /**
     * The activity itself, set in onCreate and used as the context for toasts, dialogs, adapters
     * and intents from inside anonymous classes.
     */
    Context c;
    private TimerAdapter timerAdapter;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Gate for runOnActiveUiThread: set true in onCreate and onResume, false in onPause and
     * onDestroy.
     */
    private Boolean isViewActive;
    /**
     * Read from the isGroup extra; chooses group or device endpoints for loading and deleting.
     */
    Boolean isGroup;
    /**
     * Identifier of the device or group, used for loading and for group deletes; it is passed on
     * with the other object fields to AddTimerActivity.
     */
    String objectID;
    String objectName;
    int objectType;
    int objectSwitches;
    String objectPower;

    /**
     * Turns a server response into the list. When the timerList key is present, Gson parses it and
     * the TimerAdapter is built on the calling thread, while all view work is posted through
     * runOnActiveUiThread. When the key is absent, a parse-error toast is shown and the refresh
     * spinner is stopped.
     */
    public void displayTimers(JsonObject result) {
        JsonElement timerJson = result.get("timerList");
        if (timerJson!=null) {
            Log.i("KMB","Timer list JSON is not null");
            // The TypeToken keeps the ArrayList<WPTimer> generic type, which Gson needs to build
            // WPTimer elements instead of generic maps.
            timerList = WPAPI.gson.fromJson(timerJson, new TypeToken<ArrayList<WPTimer>>(){}.getType());
            Log.i("KMB",Integer.toString(timerList.size()));
            timerAdapter = new TimerAdapter(c, timerList);

            runOnActiveUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each load replaces the previous SwipeActionAdapter, so its list view,
                    // background and listener are all set up again below.
                    mAdapter = new SwipeActionAdapter(timerAdapter);

                    mAdapter.setListView(mListViewPure);
                    mListView.setAdapter(mAdapter);
                    mAdapter.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.swipe_delete)
                            .setFixedBackgrounds(false);

                    mAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
                        @Override
                        public boolean hasActions(int position, SwipeDirection direction) {
                            // Only left swipes count as actions; right swipes report none.
                            if (direction.isLeft()) return true;
                            return false;
                        }

                        @Override
                        public boolean shouldDismiss(int position, SwipeDirection direction) {
                            // The adapter never dismisses a row itself; a row disappears only when
                            // the reload after a confirmed delete returns a list without it.
                            return false;
                        }

                        @Override
                        public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
                            // positionList and directionList are parallel arrays. For example,
                            // positionList [2] with directionList [DIRECTION_NORMAL_LEFT] opens
                            // one confirmation dialog for the timer at index 2. Any other
                            // direction falls through the switch and nothing happens.
                            for (int i = 0; i < positionList.length; i++) {
                                final int position = positionList[i];
                                SwipeDirection direction = directionList[i];
                                switch (direction) {
                                    case DIRECTION_NORMAL_LEFT:
                                        MaterialDialog deleteDialog = new MaterialDialog.Builder(c)
                                                .title(R.string.dialog_delete_timer)
                                                .content(R.string.dialog_delete_warning_timer)
                                                .positiveText(R.string.dialog_delete_confirm)
                                                .negativeText(R.string.dialog_delete_cancel)
                                                .positiveColor(getResources().getColor(R.color.colorSecondary))
                                                .negativeColor(getResources().getColor(R.color.textSecondary))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                        // The position is captured at swipe time but read
                                                        // only when the positive button is pressed; the
                                                        // timer's schedinfo id is the key both delete calls
                                                        // take.
                                                        String timerId = timerList.get(position).getSchedinfo().getId();

                                                        // Groups delete by group id plus timer id, devices
                                                        // by timer id alone. Each success reloads through
                                                        // the matching load method, so the list is rebuilt
                                                        // from the server rather than edited locally.
                                                        if (isGroup) {
                                                            WPGroups.deleteTimer(objectID, timerId, new WPAPICallback() {
                                                                @Override
                                                                public void onError(final String message, final IOException e){
                                                                    runOnActiveUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // The callback's error message is shown as is, and
                                                                            // the list stays unchanged.
                                                                            Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onSuccess(Call call, final JsonObject result){
                                                                    runOnActiveUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(c, "Timer successfully deleted", Toast.LENGTH_SHORT).show();
                                                                            loadGroupTimers();
                                                                        }
                                                                    });

                                                                }
                                                            });
                                                        }
                                                        else {
                                                            WPDevices.deleteTimer(timerId, new WPAPICallback() {
                                                                @Override
                                                                public void onError(final String message, final IOException e){
                                                                    runOnActiveUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onSuccess(Call call, final JsonObject result){
                                                                    runOnActiveUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(c, "Timer successfully deleted", Toast.LENGTH_SHORT).show();
                                                                            loadDeviceTimers();
                                                                        }
                                                                    });

                                                                }
                                                            });
                                                        }
                                                    }
                                                })
                                                .build();
                                        deleteDialog.show();
                                        break;
                                }
                            }
                        }
                    });

                    // Refreshes the newly set adapter, then stops the spinner started by onCreate
                    // or by a pull-to-refresh.
                    mAdapter.notifyDataSetChanged();

                    swipeContainer.setRefreshing(false);


                    // An empty list hides the whole swipe container and shows the R.id.empty text;
                    // any other size does the reverse. These inner calls already run on the UI
                    // thread, where runOnUiThread executes the action at once, so they run only
                    // while the activity is active.
                    if (timerList.size()==0) {
                        runOnActiveUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both views are looked up again and null-checked, so a layout
                                // lacking either id is skipped for that view.
                                TextView textEmpty = (TextView) findViewById(R.id.empty);
                                SwipeRefreshLayout swipeList = (SwipeRefreshLayout) findViewById(R.id.timerSwipeContainer);
                                if (swipeList != null)
                                    swipeList.setVisibility(View.GONE);
                                if (textEmpty != null) {
                                    textEmpty.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    else {
                        runOnActiveUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView textEmpty = (TextView) findViewById(R.id.empty);
                                SwipeRefreshLayout swipeList = (SwipeRefreshLayout) findViewById(R.id.timerSwipeContainer);
                                if (textEmpty != null)
                                    textEmpty.setVisibility(View.GONE);
                                if (swipeList != null) {
                                    swipeList.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                }
            });

        }
        else {
            // A response without timerList leaves the list that is currently shown in place.
            runOnActiveUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(c, "Could not parse server response.", Toast.LENGTH_SHORT).show();
                    Log.i("WPLUG","Could not parse server response.");
                    swipeContainer.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Fetches timers for the group objectID. Success hands the response to displayTimers; an error
     * shows the message and stops the spinner, but only while the activity is active.
     */
    public void loadGroupTimers() {
        WPGroups.getTimers(objectID, new WPAPICallback(){

            @Override
            public void onError(final String message, final java.io.IOException e){
                Log.i("WPLUG", "Error: "+message);
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                        swipeContainer.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onSuccess(Call call, JsonObject result){
                Log.i("WPLUG", result.toString());
                displayTimers(result);
            }
        });
    }

    /**
     * Same flow as loadGroupTimers, but against the device endpoint for objectID.
     */
    public void loadDeviceTimers() {
        WPDevices.getTimers(objectID, new WPAPICallback(){

            @Override
            public void onError(final String message, final java.io.IOException e){
                Log.i("WPLUG", "Error: "+message);
                runOnActiveUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
                        swipeContainer.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onSuccess(Call call, JsonObject result){
                Log.i("WPLUG", result.toString());
                displayTimers(result);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so callbacks from the loads started further down are not dropped by
        // runOnActiveUiThread.
        isViewActive = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        // The extras describe the target; the same six keys are forwarded to AddTimerActivity by
        // the button below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isGroup = extras.getBoolean("isGroup");
            objectID = extras.getString("objectID");
            objectName = extras.getString("objectName");
            objectType = extras.getInt("objectType");
            objectSwitches = extras.getInt("objectSwitches");
            objectPower = extras.getString("objectPower");
        }

        c = this;

        // Toolbar is styled in code with a white background and primary text color before becoming
        // the action bar, so getSupportActionBar below returns it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Timers");
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (AbsListView) findViewById(android.R.id.list);
        mListViewPure = (ListView) findViewById(android.R.id.list);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.timerSwipeContainer);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Posted to the view's message queue rather than set directly, so the spinner turns on
        // once the current onCreate work has finished; the isRefreshing check avoids restarting
        // one that is already shown.
        if (swipeContainer!=null && !swipeContainer.isRefreshing()) {
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        }

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the same endpoint that isGroup chose.
                if (isGroup)
                        loadGroupTimers();
                    else
                        loadDeviceTimers();
            }
        });

        // Initial load; displayTimers or the error callback turns the spinner off again.
        if (isGroup)
            loadGroupTimers();
        else
            loadDeviceTimers();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the six target extras received in onCreate, so the add screen works on
                // the same device or group.
                Intent i = new Intent(c,AddTimerActivity.class);
                i.putExtra("isGroup",isGroup);
                i.putExtra("objectID",objectID);
                i.putExtra("objectType",objectType);
                i.putExtra("objectSwitches",objectSwitches);
                i.putExtra("objectPower",objectPower);
                i.putExtra("objectName",objectName);
                startActivity(i);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume() {
        // Runs after onCreate and on each return to the foreground, for example from
        // AddTimerActivity, reloading so the list reflects the server's current timers.
        isViewActive = true;
        super.onResume();

        if (isGroup)
            loadGroupTimers();
        else
            loadDeviceTimers();
    }

    @Override
    public void onPause() {
        // From here on, callback UI work is dropped, including stopping the spinner; the reload in
        // onResume rebuilds the view.
        isViewActive = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the gate here as well, so callbacks arriving after destruction touch no views.
        isViewActive = false;
        super.onDestroy();
    }

    // Posts to the UI thread only while the activity is active
    public void runOnActiveUiThread(Runnable action) {
        // isViewActive is read on the calling thread at the moment of the call, so an action
        // queued just before onPause still runs.
        if(isViewActive)
            runOnUiThread(action);
    }
}
