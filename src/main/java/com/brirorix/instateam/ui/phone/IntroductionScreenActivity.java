/*
 * Shows an introduction screen whose two start buttons both trigger the same one-time device-id
 * setup. The first tap logs device info and runs DeviceIdTask in the background. The task reads
 * the Google advertising id, stores it, and sets a stored device id if none exists yet. When the
 * task finishes on the main thread, it marks the intro as shown, opens LoginActivity with
 * HomeActivity as the next screen, and finishes.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;

import java.io.IOException;
import java.util.UUID;

public class IntroductionScreenActivity extends BaseActivity {

	Button startButtonFirst;
	Button startButtonSecond;
	/**
	 * Never reset, so only one task can run for the life of this activity, which finishes once the
	 * task completes.
	 */
	private boolean deviceIdTaskStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logLine("IntroductionScreenActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction_screen);
		startButtonFirst = (Button)findViewById(R.id.Button_start_1);
		startButtonSecond = (Button)findViewById(R.id.Button_start_2);
		startButtonFirst.setVisibility(View.VISIBLE);
		startButtonSecond.setVisibility(View.VISIBLE);
		startButtonFirst.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				fetchDeviceId();
			}
		});
		startButtonSecond.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				fetchDeviceId();
				
			}
		});
	}

	/**
	 * The first tap starts a DeviceIdTask; later taps are ignored.
	 */
	private void fetchDeviceId() {
		if (deviceIdTaskStarted) {
			return;
		}
		// Set before the task starts, so a second tap on either button returns at once.
		deviceIdTaskStarted = true;
		AnalyticsEvents.logDeviceInfo(this);
		@SuppressWarnings("unused")
		DeviceIdTask deviceIdTask = (DeviceIdTask) new DeviceIdTask().execute();
		
	}

	private void launchNextScreen() {
		Logger.logLine("IntroductionScreenActivity", "launchNextScreen()");
		// Marks the intro as shown before leaving, then finishes so Back does not return here.
		PreferenceStore.setIntroScreenShown(true);
		Intent intent = new Intent(IntroductionScreenActivity.this, LoginActivity.class);
		intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
		intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", HomeActivity.class.getName());
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("IntroductionScreenActivity", "onResume()");	
	}
	
	private class DeviceIdTask extends AsyncTask<Void, Void, Void> {
		private String tag = "NextScreenLauncherTask";
		@Override
		protected Void doInBackground(Void... params) {
			String googleAdvertisementId = null;
			try {
				// This call blocks, which is why it runs in doInBackground; any of the caught
				// exceptions skips storing the advertising id and only logs.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainApplication.appContext);
				if (!(adInfo == null)) {
					googleAdvertisementId = adInfo.getId();
					Logger.logMessage(tag, "doInBackground() advertise id = " + googleAdvertisementId);
				}
				// Reached only without an exception, and stores null when no Info object came
				// back.
				PreferenceStore.setGoogleAdvertisementId(googleAdvertisementId);
			} catch (IOException e) {
				Logger.logMessage(tag, "doInBackground(), Error = " + e);
			} catch (GooglePlayServicesNotAvailableException e) {
				Logger.logMessage(tag, "doInBackground(), Error = " + e);
			} catch (IllegalStateException e) {
				Logger.logMessage(tag, "doInBackground(), Error = " + e);
			} catch (GooglePlayServicesRepairableException e) {
				Logger.logMessage(tag, "doInBackground(), Error = " + e);
			}
			// fall back to a random GUID when no advertising id is available
			if (PreferenceStore.getUserDeviceId() == null) {
				// An already stored device id is kept. Otherwise a non-empty advertising id
				// becomes the device id, and failing that a random UUID string does.
				if (!TextUtils.isEmpty(googleAdvertisementId)) {
					Logger.logMessage(tag, "doInBackground(): deviceId  is google ads id");
					PreferenceStore.setUserDeviceId(googleAdvertisementId);
				} else {
					Logger.logMessage(tag, "doInBackground(): deviceId  is GUID");
					UUID uuid = UUID.randomUUID();
					PreferenceStore.setUserDeviceId(uuid.toString());
				}
			}
			Logger.logMessage(tag, "doInBackground() End");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.logMessage(tag, "onPostExecute()");
			// Runs on the main thread after doInBackground, whatever happened there, because every
			// failure it can hit is caught and logged.
			launchNextScreen();
			super.onPostExecute(result);
		}
	}
}
