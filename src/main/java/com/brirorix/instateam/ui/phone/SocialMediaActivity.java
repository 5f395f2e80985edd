/*
 * Shows the social media list screen with a banner ad and an up arrow that closes it; pausing and
 * resuming only write log lines.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;

public class SocialMediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting content view from xml file
        this.setContentView(R.layout.activity_social_media_list);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Advertisement
        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        this.loadBannerAd(mAdView);
    }

    @Override
    protected void onPause() {
        Logger.logLine("SocialMediaActivity", "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logLine("SocialMediaActivity", "onResume()");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow finishes this screen, and super is still called for every item, this one
        // included.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
