/*
 * Shows three setup slides with the AppIntro library, each inflated from its own layout, with
 * themed bar and separator colours, no skip button and a flow animation. Pressing Done runs the
 * library's handling and then closes the activity.
 */
package com.zennora.ezplug.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.zennora.ezplug.R;
import com.zennora.ezplug.fragments.HomeStepOneFragment;
import com.zennora.ezplug.fragments.HomeStepThreeFragment;
import com.zennora.ezplug.fragments.HomeStepTwoFragment;

public class HomeOnboardingActivity extends AppIntro {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addSlide(HomeStepOneFragment.newInstance(R.layout.fragment_home_step_one));
		addSlide(HomeStepTwoFragment.newInstance(R.layout.fragment_home_step_two));
		addSlide(HomeStepThreeFragment.newInstance(R.layout.fragment_home_step_three));

		setBarColor(getResources().getColor(R.color.colorPrimary));
		setSeparatorColor(getResources().getColor(R.color.colorSecondary));

		showSkipButton(false);
		setFlowAnimation();
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		// Closes the activity so that the user returns to the screen that started it.
		finish();
	}
}
