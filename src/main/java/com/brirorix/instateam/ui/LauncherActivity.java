/*
 * Entry screen that logs a launch event, checks for a version change and stores a deep-link
 * request ID. It then forwards at once to either the home screen or the splash screen and finishes
 * itself. Home is chosen only when a login token exists, the app-running flag is set and the
 * user's email is verified.
 */
package com.brirorix.instateam.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.util.AnalyticsEvents;

import java.util.UUID;

public class LauncherActivity extends BaseActivity {
	/**
	 * Reads the request_ids query parameter of the launch URI and stores only its first
	 * comma-separated entry, so "12,34" stores "12". With no URI or no parameter, the preference
	 * is left untouched.
	 */
	private void handleDeepLink() {

		Uri data = this.getIntent().getData();
		if (data != null) {
			String request_ids = data.getQueryParameter("request_ids");
			if (request_ids != null) {
				String[] splitted = request_ids.split(",");
				if (splitted.length > 0) {
					PreferenceStore.setFacebookDeepLinkRequestId(splitted[0]);
				}
			}
		}
	}

	/**
	 * Compares the installed version code with the stored one, and any mismatch clears the
	 * update-available flag. A failed package lookup is only printed, so launch goes on.
	 */
	private void checkAppUpdated() {
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo("com.brirorix.instateam",
					0);
			int code = PreferenceStore.getAppVersionCode();

			if (pInfo.versionCode != code) {
				// app updated
				Logger.logMessage("LauncherActivity",
						"takeSomeActionIfAppUpdated(): APP UPDATED or first launch");
				PreferenceStore.setAppUpdateAvailable(false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logLine("LauncherActivity", "onCreate()");
		Logger.tag = "5.6.2";

		// Analytics must be set up before the launch event is logged. This runs here, not in
		// onStart, which is skipped because this screen finishes inside onCreate.
		AnalyticsEvents.initAnalytics(this);
		AnalyticsEvents.logAppLaunch(this, "launch_normally", null);

		checkAppUpdated();

		// Store the deep link request ID, if any
		handleDeepLink();

		// All three conditions must hold for home; otherwise the user goes through the splash
		// screen.
		if (!TextUtils.isEmpty(PreferenceStore.getLoginToken()) &&
				PreferenceStore.isAppRunning() &&
				PreferenceStore.isUserEmailVerified()) {
			// launch home
			Logger.logLine("LauncherActivity", "onCreate(): Show Home Screen");

			// A device ID is assigned only once: the stored advertising ID if there is one, else a
			// random UUID. An existing ID is kept.
			if (PreferenceStore.getUserDeviceId() == null) {
				String deviceId = PreferenceStore.getGoogleAdvertisementId();
				if (!TextUtils.isEmpty(deviceId)) {
					// device id is google advertisement id
					Logger.logMessage("LauncherActivity",
							"onCreate(): deviceId  is google ads id");
					PreferenceStore.setUserDeviceId(deviceId);
				} else {
					Logger.logMessage("LauncherActivity",
							"onCreate(): deviceId  is GUID");
					PreferenceStore.setUserDeviceId(UUID.randomUUID()
							.toString());
				}
			}

			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(i);
			// Both branches reset the background timestamp to 0 before finishing.
			PreferenceStore.setBackgroundTimestamp(0L);

			// Finishing removes this screen from the back stack, so pressing back from home does
			// not return here.
			finish();
		} else {
			Logger.logLine("LauncherActivity",
					"onCreate(): Show Splash Screen");
			// show splash screen
			startActivity(new Intent(this, SplashActivity.class));
			PreferenceStore.setBackgroundTimestamp(0L);

			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logLine("LauncherActivity", "onDestroy()");
	}

}
