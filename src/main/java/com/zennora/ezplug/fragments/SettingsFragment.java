/*
 * Shows the entries of Setting.ITEMS as a tappable list and maps each tapped position to an
 * action: opening an activity, a help page in a Custom Tab, the support screen, toggling
 * fingerprint login, or logging out. onCreate builds the adapter and binds the Custom Tabs
 * service, which onDestroy unbinds. onCreateView attaches that adapter and this fragment as the
 * click listener. After every click the hosting activity, which must implement
 * OnFragmentInteractionListener, receives the tapped item's id. The nested PrefsFragment is a
 * separate preference screen that only logs changes and clicks.
 */
package com.zennora.ezplug.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennora.ezplug.ChangePasswordActivity;
import com.zennora.ezplug.LoginActivity;
import com.zennora.ezplug.NewDeviceActivity;
import com.zennora.ezplug.R;
import com.zennora.ezplug.fragments.content.Setting;
import com.zennora.ezplug.network.WPAPI;
import com.zendesk.sdk.support.SupportActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached;
     * onItemClick checks it before use.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Holds SettingItem objects, so each row's text is the item's toString, which is its content.
     */
    private ListAdapter mAdapter;
    private AbsListView mListView;
    /**
     * Private preferences file holding the fingerprintEnabled flag and the stored username,
     * password and token that logout clears.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Set by the service connection callback; null until binding completes and again after a
     * disconnect.
     */
    CustomTabsClient customTabsClient;
    CustomTabsServiceConnection customTabsConnection;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A separate list, so replacing the fingerprint placeholder below leaves Setting.ITEMS
        // unchanged; all the other entries are the same shared objects.
        List<Setting.SettingItem> items = new ArrayList<Setting.SettingItem>();

        this.sharedPreferences = this.getActivity().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);

        for (Setting.SettingItem item : Setting.ITEMS) {
            // Matches the placeholder by its display text. The replacement keeps id "9" so it
            // lines up with Setting.ITEMS, and its label names the opposite of the stored state:
            // with fingerprintEnabled true the row reads "Disable fingerprint login".
            if (item.toString().equals("FINGERPRINT_PLACEHOLDER")) {
                if (this.sharedPreferences.getBoolean("fingerprintEnabled", false)) {
                    item = new Setting.SettingItem("9", "Disable fingerprint login");
                } else {
                    item = new Setting.SettingItem("9", "Enable fingerprint login");
                }
            }

            items.add(item);
        }

        // simple_list_item_1 with text1 is a single-line row; ArrayAdapter fills text1 from each
        // item's toString.
        mAdapter = new ArrayAdapter<Setting.SettingItem> (
                getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                items
        );

        customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                SettingsFragment.this.customTabsClient = customTabsClient;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                SettingsFragment.this.customTabsClient = null;
            }
        };
        // Binds under the app's own package name; onDestroy must unbind this same connection
        // object.
        CustomTabsClient.bindCustomTabsService(getContext(), "com.zennora.ezplug", customTabsConnection);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while getContext still returns the attached context.
        getContext().unbindService(customTabsConnection);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        this.sharedPreferences = this.getActivity().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        // mAdapter is built in onCreate, which runs before onCreateView, so it is never null here.
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming the activity instead of a bare cast error.
            mListener = (SettingsFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Built on every click, including positions that never launch a Custom Tab.
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        intentBuilder.setToolbarColor(this.getResources().getColor(R.color.colorPrimary));
        CustomTabsIntent customTabsIntent = intentBuilder.build();

        // Positions follow the order of Setting.ITEMS, so position equals item id minus one
        // (position 8 is id "9", the fingerprint row); reordering Setting's static block changes
        // which action each row triggers.
        switch(position) {
            case 0:
                Intent newDeviceIntent = new Intent(this.getContext(), NewDeviceActivity.class);
                this.startActivity(newDeviceIntent);
                break;
            case 1:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://support.vendor.example/hc/en-us/articles/115002823869-Setup-IFTTT"));
                break;
            case 2:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://support.vendor.example/hc/en-us/articles/115002834845-Setup-Amazon-Alexa"));
                break;
            case 3:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://support.vendor.example/hc/en-us/articles/115005790585-Setup-The-Google-Assistant"));
                break;
            case 4:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://support.vendor.example/hc/en-us/sections/360000019533-Fun-Things-to-Try"));
                break;
            case 5:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://www.vendor.example/store/"));
                break;
            case 6:
                customTabsIntent.launchUrl(this.getActivity(), Uri.parse("https://www.vendor.example/about/"));
                break;
            case 7:
                Intent changePasswordIntent = new Intent(this.getContext(), ChangePasswordActivity.class);
                this.startActivity(changePasswordIntent);
                break;
            case 8:
                // Disabling writes false, rewrites the adapter's own row label in place and
                // redraws the list. Enabling writes true and then restarts at the login screen so
                // the user authenticates again; that branch leaves the label unchanged.
                SharedPreferences.Editor editor = this.sharedPreferences.edit();
                if (this.sharedPreferences.getBoolean("fingerprintEnabled", false)) {
                    editor.putBoolean("fingerprintEnabled", false);
                    editor.apply();
                    ((Setting.SettingItem) mAdapter.getItem(position)).content = "Enable fingerprint login";
                    ((ArrayAdapter) mAdapter).notifyDataSetChanged();
                    Toast.makeText(this.getContext(), "Preference updated.", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("fingerprintEnabled", true);
                    editor.apply();
                    Toast.makeText(this.getContext(), "Preference updated. Reauthenticate to continue...", Toast.LENGTH_SHORT).show();

                    Intent loginIntent = new Intent(this.getContext(), LoginActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                    // FLAG_ACTIVITY_NEW_TASK; together they finish the current task's activities,
                    // including the one hosting this fragment.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(loginIntent);
                }
                break;
            case 9:
                new SupportActivity.Builder().show(this.getActivity());

                break;
            case 10:
                SharedPreferences.Editor logoutPreferences = this.sharedPreferences.edit();
                // Passing null to putString removes the key, so the stored credentials and token
                // are deleted, not set to an empty string.
                logoutPreferences.putString("username", null);
                logoutPreferences.putString("password", null);
                logoutPreferences.putString("token", null);
                logoutPreferences.apply();

                // Clears the in-memory token that requests such as EZAddDevice.addDevice send as
                // their "token" field.
                WPAPI.SESSION_TOKEN = "";

                Intent logoutIntent = new Intent(this.getContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(logoutIntent);
                break;
            default:
        }

        // Runs after every case, even those that started a new task. The id comes from
        // Setting.ITEMS, so position 8 reports "9".
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(Setting.ITEMS.get(position).id);
        }
    }

    /**
     * Sets the text of the list's empty view, if that view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        // mListView is set in onCreateView, so this needs the view to exist; earlier calls throw
        // NullPointerException.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Preference screen inflated from R.xml.preferences that logs each changed key and each
     * clicked preference; its change listener is registered only between onResume and onPause.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with the unregister in onPause, so the preferences never hold this listener
            // while the fragment is paused.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i("WP", key);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Log.i("WP", preference.getKey() + " clicked");

            // Returns true without calling super, so the base class's own handling of the click is
            // skipped.
            return true;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment; it receives the id of the clicked settings item.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the SettingItem id of the tapped row, "1" through "11".
         */
        void onFragmentInteraction(String id);
    }
}
