/*
 * Hosts the live coverage fragment declared in the layout, with a banner ad and an up arrow that
 * finishes the activity. It asks the base activity for network change callbacks. A restored
 * connection is forwarded to the fragment only while resumed and only when that fragment is a
 * BaseFragment. The resumed flag is set in onResume and cleared in onPause.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;

public class LiveCoverageActivity extends BaseActivity {
    private Fragment fragment;
    private boolean resumed;

    @Override
    public boolean shouldRegisterNetworkReceiver() {
        return true;
    }

    /**
     * Called by the base class when the connection returns; it does nothing while paused or when
     * no fragment was found.
     */
    @Override
    protected void networkConnectionUp() {
        Logger.logMessage("LiveCoverageActivity", "networkConnectionUp()");

        if (resumed) {
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onNetworkConnectionUp();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine("LiveCoverageActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_coverage);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment comes from the layout, so this lookup works only after setContentView; a
        // null result makes networkConnectionUp do nothing.
        fragment = fragmentManager.findFragmentById(R.id.fragment_live_coverage);

        loadBannerAd((AdView) findViewById(R.id.ad_view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("LiveCoverageActivity", "onCreateOptionsMenu()");

        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("LiveCoverageActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.logLine("LiveCoverageActivity", "onKeyDown()");

        // A search press without repeat and a long-pressed menu key are consumed here and go no
        // further. A first back press calls finish and still reaches the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.logMessage("LiveCoverageActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls into default after finish, so the base class still sees the home item.
                this.finish();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Read by networkConnectionUp; stays false from here until onResume sets it again.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }
}
