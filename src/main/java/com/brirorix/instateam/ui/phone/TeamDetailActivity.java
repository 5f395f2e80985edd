/*
 * Hosts the team detail fragment declared in its layout, plus a banner ad. It registers for
 * network changes and passes a restored connection on to the fragment only while the activity is
 * resumed. A flag set in onResume and cleared in onPause tracks that state. Key handling swallows
 * some hardware keys and lets the fragment consume the back key before the default behavior runs.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;
import com.brirorix.instateam.ui.TeamDetailFragment;

public class TeamDetailActivity extends BaseActivity {
        /*
     * Variables
     */
    private final static String TAG = "TeamDetailActivity";

    /**
     * Keys for intent extras passed to this screen; each one starts with the activity name, which
     * keeps it apart from other screens' keys.
     */
    public static String EXTRA_IS_TEAM_ADMIN = "TeamDetailActivity#IS_TEAM_ADMIN";

    public static String EXTRA_IS_TEAM_MEMBER = "TeamDetailActivity#IS_TEAM_MEMBER";
    public static String EXTRA_JOIN_REQUEST_PENDING = "TeamDetailActivity#JOIN_REQUEST_PENDING";
    public static String EXTRA_IS_FOLLOWER = "TeamDetailActivity#IS_FOLLOWER";
    public static String EXTRA_IS_MEMBER_ONLY_TEAM = "TeamDetailActivity#IS_MEMBER_ONLY_TEAM";

    public static String EXTRA_IS_PAID_TEAM = "TeamDetailActivity#IS_PAID_TEAM";
    public static String EXTRA_IS_PAYMENT_SUPPORTED = "TeamDetailActivity#IS_PAYMENT_SUPPORTED";

    public static String EXTRA_TEAM_ID = "TeamDetailActivity#TEAM_ID";
    public static String EXTRA_TEAM_CODE = "TeamDetailActivity#TEAM_CODE";
    public static String EXTRA_TEAM_TYPE = "TeamDetailActivity#TEAM_TYPE";
    public static String EXTRA_USER_ADMIN_TEAM_COUNT = "TeamDetailActivity#USER_IS_ADMIN_OF_TEAM_COUNT";
    public static String EXTRA_TEAM_PRIVACY = "TeamDetailActivity#TEAM_PRIVACY";

    private Fragment fragment;
    /**
     * True only between onResume and onPause; networkConnectionUp reads it to skip notifications
     * while the screen is not in the foreground.
     */
    private boolean resumed;

    @Override
    public boolean shouldRegisterNetworkReceiver() {
        // Opts in to the base activity's network receiver; networkConnectionUp below handles its
        // connection-up event.
        return true;
    }

    @Override
    protected void networkConnectionUp() {
        Logger.logMessage(TAG, "networkConnectionUp()");
        // Uses the fragment looked up once in onCreate, and only a BaseFragment receives the
        // notice.
        if (resumed && fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onNetworkConnectionUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_detail);
        // Cached here for networkConnectionUp, which would otherwise have nothing to notify.
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_team_detail);
        AdView adView = findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");

        // The first press of the search key and a long press on the menu key are consumed, so they
        // trigger nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        // On the first back press the fragment gets the chance to handle it; if handleBackPress
        // returns true the activity does not go back, otherwise the default handling below runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_team_detail);
            if (fragment != null) {
                TeamDetailFragment f = (TeamDetailFragment) fragment;
                if (f.handleBackPress()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause and set after super.onResume, so the flag is true only
        // while the activity is fully resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

}
