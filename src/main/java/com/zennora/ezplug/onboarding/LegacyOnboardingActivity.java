/*
 * Sets up a three-page setup ViewPager and colours the toolbar, system bars and background
 * according to an optional "type" intent extra. Unlike the GLASS+ screen, this adapter builds a
 * new fragment on every getItem call and leaves the fragment manager to keep the instances. The
 * ViewPager is held in a static field so that selectPage can change pages, which works only after
 * onCreate has assigned it.
 */
package com.zennora.ezplug.onboarding;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.zennora.ezplug.R;
import com.zennora.ezplug.fragments.LegacyStepOneFragment;
import com.zennora.ezplug.fragments.LegacyStepThreeFragment;
import com.zennora.ezplug.fragments.LegacyStepTwoFragment;

import java.util.ArrayList;
import java.util.List;

public class LegacyOnboardingActivity extends AppCompatActivity implements LegacyStepOneFragment.OnFragmentInteractionListener, LegacyStepTwoFragment.OnFragmentInteractionListener, LegacyStepThreeFragment.OnFragmentInteractionListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private static ViewPager mViewPager;
    private List<Fragment> _fragments = new ArrayList<Fragment>(3);
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy_onboarding);

        // Looked up before the branch because both paths colour the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (getIntent().hasExtra("type")) {
            String type = getIntent().getStringExtra("type");

            // These devicesTab defaults remain when type matches none of the cases below, and then
            // the title keeps whatever the layout sets.
            int colorPrimary = getResources().getColor(R.color.devicesTab);
            int colorSecondary = getResources().getColor(R.color.devicesTab);

            // A switch on a String compares with equals. Each of "mini", "two" and "power" sets
            // both colours to white and a matching title, and "two" uses the Unicode subscript two
            // character.
            switch(type) {
                case "mini":
                    colorPrimary = getResources().getColor(R.color.white);
                    colorSecondary = getResources().getColor(R.color.white);
                    toolbar.setTitle("Setup MINI");
                    break;
                case "two":
                    colorPrimary = getResources().getColor(R.color.white);
                    colorSecondary = getResources().getColor(R.color.white);
                    toolbar.setTitle("Setup WiFiPlug\u2082");
                    break;
                case "power":
                    colorPrimary = getResources().getColor(R.color.white);
                    colorSecondary = getResources().getColor(R.color.white);
                    toolbar.setTitle("Setup POWER");
                    break;
            }

            toolbar.setBackgroundColor(colorSecondary);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(colorPrimary);
                getWindow().setStatusBarColor(colorPrimary);
            }

            // The background is coloured only when a type extra is present.
            CoordinatorLayout main_content = (CoordinatorLayout) findViewById(R.id.main_content);
            main_content.setBackgroundColor(colorPrimary);

        } else {

            // Without a type extra, only the toolbar and system bars get the devicesTab colour,
            // and the background is left as the layout sets it.
            toolbar.setBackgroundColor(getResources().getColor(R.color.devicesTab));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.devicesTab));
                getWindow().setStatusBarColor(getResources().getColor(R.color.devicesTab));
            }

        }

        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This runs after either branch, so on API 21 and later the final navigation bar colour is
        // transparent and the status bar is colorPrimary, whatever the type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }


        _fragments.add(LegacyStepOneFragment.newInstance());
        _fragments.add(LegacyStepTwoFragment.newInstance());
        _fragments.add(LegacyStepThreeFragment.newInstance());

        // Uses the support fragment manager, which keeps the created page fragments across
        // configuration changes.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    @Override
    public void onFragmentInteraction(String uri) {

    }

    /**
     * Changes the shown page; id is a page position from 0 to 2.
     */
    public static void selectPage(int id) {
        mViewPager.setCurrentItem(id);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns a fresh instance each time. FragmentPagerAdapter calls this only when the
         * fragment manager has no fragment for the page, so any page state lives in the instance
         * the manager keeps.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return LegacyStepOneFragment.newInstance();
                case 1:
                    return LegacyStepTwoFragment.newInstance();
                case 2:
                    return LegacyStepThreeFragment.newInstance();
                // Positions outside 0 to 2 fall back to step two, although getCount never yields
                // them.
                default:
                    return LegacyStepTwoFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get a null title.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }
}
