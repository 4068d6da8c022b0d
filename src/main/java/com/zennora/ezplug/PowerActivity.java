/*
 * Shows one device's power and cost pages as two tabs. onCreate reads the deviceName and deviceID
 * extras, uses the name as the toolbar title, and attaches PowerPagerAdapter to the pager. Both
 * pages are built from the same id and name. setupWithViewPager then takes the tab labels from
 * getPageTitle. The activity implements both fragments' listener interfaces through one empty
 * callback.
 */
package com.zennora.ezplug;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.zennora.ezplug.fragments.CostFragment;
import com.zennora.ezplug.fragments.PowerFragment;

/**
 * Implements both page fragments' listener interfaces, so each page can attach to this activity.
 */
public class PowerActivity extends AppCompatActivity implements PowerFragment.OnFragmentInteractionListener, CostFragment.OnFragmentInteractionListener {

    String deviceName;
    String deviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power);

        deviceName = getIntent().getStringExtra("deviceName");
        deviceID = getIntent().getStringExtra("deviceID");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(deviceName);
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.powerPager);
        viewPager.setAdapter(new PowerPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.powerTabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The single override for both listener interfaces; it does nothing, so interactions reported
     * by the pages have no effect here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public class PowerPagerAdapter extends FragmentPagerAdapter {

        public PowerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the Power page; every other position, which with getCount at 2 means
            // only position 1, is Cost.
            if (position == 0) {
                // DeviceAdapter passes no type; PowerFragment does not use it
                return PowerFragment.newInstance(deviceID, deviceName, 0);
            }
            return CostFragment.newInstance(deviceID, deviceName);
        }

        @Override
        public int getCount() {
            // Must stay in step with getItem and getPageTitle, which both treat position 0 as
            // Power and the rest as Cost.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Power" : "Cost";
        }
    }
}
