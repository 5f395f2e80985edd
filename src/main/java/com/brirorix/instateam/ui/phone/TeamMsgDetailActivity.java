/*
 * Shows one team message: the layout hosts the detail fragment and a banner ad, and the activity
 * sets the title from the message subject and puts an interstitial ad in front of leaving the
 * screen. On first creation the subject comes from the launch intent. After recreation it comes
 * from saved state, which onSaveInstanceState writes under the same key. Network-up events reach
 * the hosted fragment only between onResume and onPause, as tracked by the resumed flag.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;

public class TeamMsgDetailActivity extends BaseActivity{
	public static String EXTRA_MESSAGE_ID = "TeamMsgDetailActivity#MESSAGE_ID";
	public static String EXTRA_SUBJECT = "TeamMsgDetailActivity#SUBJECT";
	public static String EXTRA_TEAM_ID = "TeamMsgDetailActivity#TEAM_ID";
	public static String EXTRA_TEAM_NAME = "TeamMsgDetailActivity#TEAM_NAME";
	public static String EXTRA_TEAM_PRIVILEGE = "TeamMsgDetailActivity#TEAM_PRIVILEGE";
	public static String EXTRA_SENDER_AVATAR_IMAGE_URL = "TeamMsgDetailActivity#SENDER_AVTAR_IMAGE_URL";
	public static String EXTRA_SENDER_AVATAR_BIG_IMAGE_URL = "TeamMsgDetailActivity#SENDER_AVTAR_BIG_IMAGE_URL";
	public static String EXTRA_SENDER_NO_IMAGE_FLAG = "TeamMsgDetailActivity#SENDER_NO_IMAGE_FLAG";
	public static String EXTRA_IS_FOLLOWER = "TeamMsgDetailActivity#IS_FOLLOWER";
	/**
	 * Set true after super.onResume and false before super.onPause, so networkConnectionUp
	 * forwards only while the activity is in the foreground.
	 */
	private boolean resumed = false;
	private String subject;

	private Fragment fragment;

	/**
	 * Null and empty titles are both replaced by "", so a missing subject, such as a null value
	 * restored from saved state, clears the title text.
	 */
	private void updateTitle(String title) {
		Logger.logLine("TeamMsgDetailActivity", "setTitle()");
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		} else {
			setTitle("");
		}
	}

	@Override
	public boolean shouldRegisterNetworkReceiver() {
		return true;
	}

	@Override
	protected void networkConnectionUp() {
		Logger.logMessage("TeamMsgDetailActivity", "networkConnectionUp()");
		// Forwarding is skipped while paused or when the layout hosts no fragment, and a fragment
		// that is not a BaseFragment is ignored.
		if(resumed&&fragment!=null){
			if(fragment instanceof BaseFragment){
				((BaseFragment)fragment).onNetworkConnectionUp();	
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logLine("TeamMsgDetailActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_msg_detail);

		// Restore
		if (savedInstanceState != null) {
			subject = savedInstanceState.getString(EXTRA_SUBJECT);
			updateTitle(subject);
		} else {
			Intent data = getIntent();
			if (data != null && data.getExtras() != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Without this key, subject stays null and the title is left as it was, and
					// onSaveInstanceState later saves that null.
					if (bundle.containsKey(EXTRA_SUBJECT)) {
						subject = bundle.getString(EXTRA_SUBJECT);
						updateTitle(subject);
					}
				}
			}
		}

		// Fragment hosted by the layout
		fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_team_msg_detail);
		
		// interstitial ads
		initInterstitialAds();
		
		// ad
		AdView adView = (AdView) findViewById(R.id.ad_view);
		// The fragment lookup above depends on setContentView having inflated the layout first.
		// The interstitial is set up here, before the back and home handlers call
		// showAdmobInterstitialAdsIfLoaded.
		loadBannerAd(adView);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("TeamMsgDetailActivity", "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("TeamMsgDetailActivity", "onKeyDown()");
		// The first press of the search key and a long press of menu are consumed, so neither
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// back button
			if (!showAdmobInterstitialAdsIfLoaded()) {
				// The activity finishes directly only when no interstitial was shown; if one was
				// shown, it stays open here. A first back press is consumed either way, so super
				// never sees it.
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("TeamMsgDetailActivity", "onOptionsItemSelected()");
		
        switch (item.getItemId()) {
        case android.R.id.home:
			// Home behaves like back, but the method then falls through to super and returns its
			// result instead of true.
			if (!showAdmobInterstitialAdsIfLoaded()) {
	        	finish();
        	}
            break;
        default:
            break;
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed=true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logMessage("TeamMsgDetailActivity", "saveValuesForNextLaunch ");
		// Stored under EXTRA_SUBJECT, the key that onCreate's restore branch reads.
		savedInstanceState.putString(EXTRA_SUBJECT, subject);
		super.onSaveInstanceState(savedInstanceState);
	}
}
