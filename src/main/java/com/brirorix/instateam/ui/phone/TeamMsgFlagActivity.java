/*
 * Hosts the message-flagging fragment along with a banner ad, and gives that fragment the first
 * chance to handle the back key before the activity's default handling runs.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.TeamMsgFlagFragment;

public class TeamMsgFlagActivity extends BaseActivity{
	/**
	 * These keys share the TeamMsgDetailActivity# prefix, and the team and message keys hold the
	 * same strings as TeamMsgDetailActivity's EXTRA_TEAM_ID and EXTRA_MESSAGE_ID.
	 */
	public static String EXTRA_MC_ID = "TeamMsgDetailActivity#MC_ID";
	public static String EXTRA_FLAG_TEAM_ID = "TeamMsgDetailActivity#TEAM_ID";
	public static String EXTRA_FLAG_MESSAGE_ID = "TeamMsgDetailActivity#MESSAGE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logLine("TeamMsgFlagActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_msg_flag);
		
		// ad
		AdView adView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(adView);

	}

	@Override
	public void onDestroy() {
		Logger.logMessage("TeamMsgFlagActivity", "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("TeamMsgFlagActivity", "onKeyDown()");
		// A first search press and a long press of menu are consumed, as on the detail screen.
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
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentById(
					R.id.fragment_team_msg_flag);
			// The fragment is cast to TeamMsgFlagFragment, so that slot in the layout must hold
			// that type. When there is no fragment or handleBackKeyPress returns false, back falls
			// through to super.
			if(fragment!=null){
				if(((TeamMsgFlagFragment)fragment).handleBackKeyPress()){
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
