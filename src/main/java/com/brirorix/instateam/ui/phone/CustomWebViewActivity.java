/*
 * Hosts a CustomWebviewFragment on a screen that can show a banner ad and an agree button. Two
 * flags drive this: they come from intent extras on first creation and from saved state after
 * that. onSaveInstanceState writes them back under the same keys. The agree button returns
 * RESULT_OK and closes the screen, and the back key first asks the fragment to go back.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.CustomWebviewFragment;

public class CustomWebViewActivity  extends BaseActivity {
    private CustomWebviewFragment webviewFragment;
    private boolean hideAds;
    private boolean showAgreeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webview);
        webviewFragment = (CustomWebviewFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_custom_webview_fragment);
        if (savedInstanceState == null){
        	Intent intent = getIntent();
	        if (intent != null) {
	            Bundle extras = intent.getExtras();
	            if (extras != null) {
	            	// Both flags default to false, so without extras the ad loads and the agree
	            	// button stays hidden.
	            	hideAds = intent.getBooleanExtra("CustomWebViewActivity#HIDE_ADS", false);
	            	showAgreeButton = intent.getBooleanExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", false);
	            }
	        }
        }
        else if (savedInstanceState != null){
        	hideAds = savedInstanceState.getBoolean("CustomWebViewActivity#HIDE_ADS");
        	showAgreeButton = savedInstanceState.getBoolean("CustomWebViewActivity#SHOW_AGREE_BUTTON");
        }
		if (!hideAds){
	    	AdView adView = (AdView)this.findViewById(R.id.ad_view);
	    	loadBannerAd(adView);
		}
		Button agreeButton = (Button)findViewById(R.id.Button_I_agree);
		if (showAgreeButton){
			agreeButton.setVisibility(View.VISIBLE);
			agreeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// A caller that started this screen for a result can read RESULT_OK as the
					// user agreeing.
					CustomWebViewActivity.this.setResult(RESULT_OK);
					CustomWebViewActivity.this.finish();					
				}});
		}
		else{
			agreeButton.setVisibility(View.GONE);
		}
    }

    @Override
    public void onDestroy() {
        Logger.logLine("CustomWebViewActivity", "onDestroy()");
        super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logMessage("CustomWebViewActivity", "onKeyDown()");
		// Search presses and long presses on Menu are consumed, so they do nothing on this screen.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH)
				&& (event.getRepeatCount() == 0)) {
			return true; // Handled "Search" key
		}
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (event.isLongPress())) {
			return true; // Handled long press on "Menu" key
		}
		// When the fragment does not handle Back, the activity finishes, but the event still falls
		// through to super.onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// Let the web view go back first; otherwise close the activity
			if (webviewFragment.handleBackPress()){
				return true;
			}
			else{
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match the ones read in onCreate, so both flags survive recreation.
		outState.putBoolean("CustomWebViewActivity#HIDE_ADS", hideAds);
		outState.putBoolean("CustomWebViewActivity#SHOW_AGREE_BUTTON", showAgreeButton);
		super.onSaveInstanceState(outState);
	}


}
