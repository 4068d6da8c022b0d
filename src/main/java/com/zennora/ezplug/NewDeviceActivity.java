/*
 * Shows a device-type picker. Each of its five cells launches an onboarding activity with its own
 * request code, and four of them pass a "type" extra. Whatever result comes back, onActivityResult
 * closes the picker and returns to the screen that opened it.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zennora.ezplug.onboarding.GlassOnboardingActivity;
import com.zennora.ezplug.onboarding.HomeOnboardingActivity;
import com.zennora.ezplug.onboarding.LegacyOnboardingActivity;

public class NewDeviceActivity extends AppCompatActivity {
    /**
     * One request code per cell; onActivityResult does not compare them, so the result of any
     * onboarding flow closes this screen.
     */
    private static int TWO_RESULT = 1000;
    private static int MINI_RESULT = 1001;
    private static int POWER_RESULT = 1002;
    private static int GLASS_RESULT = 1003;
    private static int HOME_RESULT = 1004;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        // Stored so the anonymous listeners below can build intents, since this inside them refers
        // to the listener.
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Choose your device");
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        toolbar.setTitleTextColor(getResources().getColor(R.color.textPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout twoCell = (LinearLayout) findViewById(R.id.twoCell);
        LinearLayout miniCell = (LinearLayout) findViewById(R.id.miniCell);
        LinearLayout powerCell = (LinearLayout) findViewById(R.id.powerCell);
        LinearLayout glassCell = (LinearLayout) findViewById(R.id.glassCell);
        LinearLayout homeCell = (LinearLayout) findViewById(R.id.homeCell);

        twoCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three legacy models share one onboarding activity, told apart only by the
                // type extra: two, mini or power.
                Intent intent = new Intent(context, LegacyOnboardingActivity.class);
                intent.putExtra("type", "two");
                startActivityForResult(intent, TWO_RESULT);
            }
        });
        miniCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LegacyOnboardingActivity.class);
                intent.putExtra("type", "mini");
                startActivityForResult(intent, MINI_RESULT);
            }
        });
        powerCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LegacyOnboardingActivity.class);
                intent.putExtra("type", "power");
                startActivityForResult(intent, POWER_RESULT);
            }
        });
        glassCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The glass flow is the only one launched without a type extra.
                Intent intent = new Intent(context, GlassOnboardingActivity.class);
                startActivityForResult(intent, GLASS_RESULT);
            }
        });
        homeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("KMB", "HOME CELL CLICKED");
                // The home flow has its own activity but still receives a type extra of home.
                Intent intent = new Intent(context, HomeOnboardingActivity.class);
                intent.putExtra("type", "home");
                startActivityForResult(intent, HOME_RESULT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes on every result, whatever the request code, and including a canceled result.
        finish();
    }
}
