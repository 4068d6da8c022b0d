/*
 * Hosts a three-page setup ViewPager whose pages are step one, step two and step one again. A
 * step-one fragment reports received data through GlassSetupListener. The activity passes it to
 * the step-two fragment attached to the fragment manager, or to the adapter's own step-two
 * instance if none is attached. The ViewPager sits in a static field so that selectPage can switch
 * pages without an activity reference, which requires onCreate to have run first.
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
import android.util.Log;

import com.zennora.ezplug.R;
import com.zennora.ezplug.fragments.GlassStepOneFragment;
import com.zennora.ezplug.fragments.GlassStepTwoFragment;

import java.util.ArrayList;
import java.util.List;

public class GlassOnboardingActivity extends AppCompatActivity implements GlassStepOneFragment.OnFragmentInteractionListener, GlassStepOneFragment.GlassSetupListener, GlassStepTwoFragment.OnFragmentInteractionListener {

    private SectionsPagerAdapter _sectionsPagerAdapter;
    /**
     * Static and shared by every instance, so it holds the pager from the most recent onCreate;
     * selectPage hits a null reference before any onCreate.
     */
    private static ViewPager _viewPager;
    private List<Fragment> _fragments = new ArrayList<Fragment>(3);
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glass_onboarding);

        _fragments.add(GlassStepOneFragment.newInstance());
        _fragments.add(GlassStepTwoFragment.newInstance());
        _fragments.add(GlassStepOneFragment.newInstance());

        _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        _viewPager = (ViewPager) findViewById(R.id.container);
        _viewPager.setAdapter(_sectionsPagerAdapter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Setup GLASS+");
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        // The navigation and status bar colour methods exist only from API 21, so older devices
        // keep their default colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        CoordinatorLayout main_content = (CoordinatorLayout) findViewById(R.id.main_content);
        main_content.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onFragmentInteraction(String uri) {}

    /**
     * Changes the shown page; id is a page position from 0 to 2.
     */
    public static void selectPage(int id) {
        _viewPager.setCurrentItem(id);
    }

    /**
     * Creates its three fragments once, when the adapter is constructed, so each getItem call
     * returns the same object for a position. FragmentPagerAdapter asks getItem only when the
     * fragment manager holds no fragment for that page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter implements GlassStepOneFragment.GlassSetupListener {

        GlassStepOneFragment glassStepOneFragment = GlassStepOneFragment.newInstance();
        GlassStepTwoFragment glassStepTwoFragment = GlassStepTwoFragment.newInstance();
        GlassStepOneFragment glassStepThreeFragment = GlassStepOneFragment.newInstance();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return glassStepOneFragment;
                case 1:
                    return glassStepTwoFragment;
                case 2:
                    return glassStepThreeFragment;
                // getCount limits positions to 0 through 2, so this branch only guards against
                // other values by returning the first page.
                default:
                    return glassStepOneFragment;
            }
        }

        /**
         * Must match the number of cases in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }

        @Override
        public void onGlassDataReceived(OnboardingMessage message) {
            Log.i("KMB", "Received by viewpager, sending to second tab");
            // The cast holds because position 1 always returns this adapter's GlassStepTwoFragment
            // field.
            GlassStepTwoFragment gstf = (GlassStepTwoFragment) getItem(1);
            gstf.onGlassDataReceived(message);

        }

    }

    /**
     * Delivers the message to the first attached GlassStepTwoFragment and then returns, so it is
     * delivered once. The adapter is used only when no such fragment is attached.
     */
    @Override
    public void onGlassDataReceived(OnboardingMessage message) {
        Log.i("KMB", "Received message: " + message.getMessage());
        // The step two the pager shows: after a rotation the fragment manager restores it in super.onCreate,
        // before the adapter exists
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GlassStepTwoFragment) {
                ((GlassStepTwoFragment) fragment).onGlassDataReceived(message);
                return;
            }
        }
        _sectionsPagerAdapter.onGlassDataReceived(message);
    }

}
