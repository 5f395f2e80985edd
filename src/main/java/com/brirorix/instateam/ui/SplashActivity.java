/*
 * Shows the splash screen, then sends the user to the intro, home, email-verification or login
 * screen and finishes itself. onCreate starts a background task that stores a device id and checks
 * Google Play Services. It also posts a delayed timer on the shared handler. Whichever of the two
 * ends last triggers the launch, coordinated through adIdTaskDone and launchAfterTask. When Play
 * Services needs user action, the timer is cancelled and a dialog takes over; onActivityResult and
 * onResume re-check and launch once services are available.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.phone.EmailVerificationActivity;
import com.brirorix.instateam.ui.phone.IntroductionScreenActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class SplashActivity extends BaseActivity {

	/**
	 * Guards setTimerToLaunchNextActivity so the delayed launch is posted at most once per
	 * instance.
	 */
	private boolean timerStarted;
	/**
	 * Static, so all instances share it and each onCreate replaces it; it is created on the main
	 * thread, so runnables posted from the background task run there.
	 */
	private static Handler handler;
	/**
	 * Volatile because checkPlayServices sets it on the background thread while the main thread
	 * reads or clears it. While true, the task's completion does not launch the next screen.
	 */
	private volatile boolean playServicesErrorShown = false;
	/**
	 * Set on the main thread in onPostExecute; the timer reads it to decide whether it may launch
	 * now.
	 */
	private boolean adIdTaskDone;
	/**
	 * Set when the timer fires before the task is done, handing the launch to onPostExecute.
	 * Example: if the task ends at 5 s, the timer sets this at 3 s and the launch happens at 5 s.
	 */
	private boolean launchAfterTask;

	/**
	 * Milliseconds the timer waits before firing; onCreate sets 3000.
	 */
	private long splashDelay;

	private final Runnable launchTimerTask = new Runnable() {

		@Override
		public void run() {
			Logger.logMessage("SplashActivity", "mRunnable: timer invoked");
			// Defers to onPostExecute rather than launching before the device id is stored.
			if (!adIdTaskDone) {
				launchAfterTask = true;
				return;
			}
			launchNextActivityAfterSplash();
		}
	};

	/**
	 * Sets the given bits when on is true and clears them otherwise, then writes the params back
	 * so the window applies the change.
	 */
	private void setWindowFlag(Activity activity, final int bits, boolean on) {
		Window     window = activity.getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		window.setAttributes(winParams);
	} 

	/**
	 * Draws the splash under a see-through status bar. KitKat uses the translucent-status flag,
	 * while Lollipop and later clear that flag and paint the bar transparent instead; from KitKat
	 * on, the layout extends behind the bar.
	 */
	private void setupSystemBars() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT 
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Stores a device id and checks Play Services off the main thread, then marks itself done on
	 * the main thread so a pending launch can go ahead.
	 */
	private class AdIdLoaderTask extends AsyncTask<Void, Void, Void> {

		private String			logTag	= "NextScreenLauncherTask";
		private WeakReference<Activity>	activityRef;

		/**
		 * Held weakly so the task does not keep the activity alive; a cleared reference makes
		 * checkPlayServices skip its dialog.
		 */
		public AdIdLoaderTask(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		/**
		 * Stores the advertising id even when it is null; any caught exception skips that store
		 * and leaves adId null. The device id is written only if none is stored yet: it becomes
		 * the advertising id when non-empty, otherwise a random UUID.
		 */
		private void ensureDeviceId() {
			String adId = null;

			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo
						(MainApplication.appContext);
				if (adInfo != null) {
					adId = adInfo.getId();
					Logger.logMessage(logTag, "doInBackground() advertise id = " + adId);
				}

				PreferenceStore.setGoogleAdvertisementId(adId);
			} catch (IOException e) {
				Logger.logMessage(logTag, "doInBackground(), Error = " + e);
			} catch (GooglePlayServicesNotAvailableException e) {
				Logger.logMessage(logTag, "doInBackground(), Error = " + e);
			} catch (IllegalStateException e) {
				Logger.logMessage(logTag, "doInBackground(), Error = " + e);
			} catch (GooglePlayServicesRepairableException e) {
				Logger.logMessage(logTag, "doInBackground(), Error = " + e);
			}

			if (PreferenceStore.getUserDeviceId() == null) {

				if (!TextUtils.isEmpty(adId)) {
					Logger.logMessage(logTag, "doInBackground(): deviceId "
							+ " is google ads id");
					PreferenceStore.setUserDeviceId(adId);
				} else {
					Logger.logMessage(logTag, "doInBackground(): deviceId "
							+ " is GUID");
					PreferenceStore.setUserDeviceId(UUID.randomUUID().toString());
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			ensureDeviceId();
			// Shows the error dialog if GooglePlayService is not available.
			checkPlayServices(activityRef.get());
			Logger.logMessage(logTag, "doInBackground() End");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.logMessage(logTag, "onPostExecute()");
			super.onPostExecute(result);
			// Runs on the main thread, possibly after the timer has already fired.
			adIdTaskDone = true;
			// Launches only if the timer already asked for it, no Play Services dialog has taken
			// over and the activity is not closing; otherwise the timer launches when it fires.
			if (launchAfterTask && !playServicesErrorShown && !isFinishing()) {
				launchNextActivityAfterSplash();
			}
		}

	}

	/**
	 * Checks the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices(final Activity hostActivity) {
		// If GMS is not supported on Amazon phone
		if (UiUtils.isAmazonDevice()) {
			// Amazon devices skip the check with no dialog, so the normal timer path still
			// launches.
			return false;
		}

		Logger.logLine("SplashActivity", "checkPlayServices()");

		// Returns true only for SUCCESS; both failure branches return false.
		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(status)) {

				// A resolvable error halts the normal flow: the flag stops onPostExecute from
				// launching and the pending timer is removed.
				playServicesErrorShown = true;
				splashDelay = 0;
				handler.removeCallbacks(launchTimerTask);
				if ((hostActivity != null) && !hostActivity.isFinishing()) {
					// This runs on the background thread when called from doInBackground, so the
					// dialog is built and shown through the handler on the main thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if ((hostActivity != null) && !hostActivity.isFinishing()) {
								hostActivity.findViewById(R.id.progressbar_loading).setVisibility(View.INVISIBLE);
								// Request code 9000 is what onActivityResult later matches.
								Dialog errorDialog = apiAvailability.getErrorDialog(hostActivity, status, 
										9000, 
										new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialog) {
												Logger.logLine("SplashActivity", "checkPlayServices(): Cancel clicked");
												if ((hostActivity != null) && !hostActivity.isFinishing()) {
													// Cancelling leaves Play Services unresolved, so a
													// notice that cannot be cancelled is shown; its OK
													// button finishes the splash without launching any
													// screen.
													Resources res = hostActivity.getResources();
													AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
													builder.setCancelable(false);
													builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
														
														@Override
														public boolean onKey(DialogInterface dialog, int keyCode,
																KeyEvent event) {
															// Consumes the first search key press so it does not
															// act on the dialog.
															return ((keyCode == KeyEvent.KEYCODE_SEARCH) 
																	&& (event.getRepeatCount() == 0));
														}
													});
													builder.setTitle(res.getString(R.string.app_name));
													builder.setMessage("instaTeam " + res.getString(R.string.play_service_update_needed));
													builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															finish();
														}
													});
													AlertDialog alertDialog = builder.create();
													alertDialog.setCanceledOnTouchOutside(false);
													alertDialog.show();
												}
											}
										}
                                    );
									// Outside taps are ignored so the user must act on the dialog
									// itself.
									errorDialog.setCanceledOnTouchOutside(false);
									errorDialog.show();
								}
						}
					});
					}
					return false;
			} else {
				// Errors the user cannot resolve are only logged; no flag is set, so the timer or
				// onPostExecute still launches.
				Logger.logLine("SplashActivity",
						"checkPlayServices(): This device is not support"
								+ " GooglePlayService.");
                	return false;
				}
			}
		return true;
	}

	/**
	 * Checks stored state in order: intro not yet shown goes to the intro; a non-empty login token
	 * with a verified email goes home; a token without verification goes to email verification;
	 * anything else goes to login. The last two pass HomeActivity's class name as the screen to
	 * open afterwards.
	 */
	private void launchNextActivityAfterSplash() {
		Logger.logLine("SplashActivity", "launchNextActivityAfterSplash()");
		if (!PreferenceStore.isIntroScreenShown()) {
			startActivity(new Intent(this, IntroductionScreenActivity.class));
		} else if (!TextUtils.isEmpty(PreferenceStore.getLoginToken())
				&& PreferenceStore.isUserEmailVerified()) {
			Logger.logLine("SplashActivity", "launchNextActivityAfterSplash():"
					+ " Show Home screen");
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (!PreferenceStore.isUserEmailVerified()
				&& !TextUtils.isEmpty(PreferenceStore.getLoginToken())) {
			Logger.logLine("SplashActivity", "launchNextActivityAfterSplash():"
					+ " Show email verification screen");
			Intent intent = new Intent(this, EmailVerificationActivity.class);
			intent.putExtra("EmailVerificationActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
			intent.putExtra("EmailVerificationActivity#NEW_SCREEN_CLASS_NAME", HomeActivity.class.getName());
			startActivity(intent);
		} else {
			Logger.logLine("SplashActivity", "launchNextActivityAfterSplash():"
					+ " Show login screen");
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED",
					true);
			loginIntent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME",
					HomeActivity.class.getName());
			startActivity(loginIntent);
		}
		// Finishes in every branch so back does not return to the splash.
		finish();
	}

	private void setTimerToLaunchNextActivity() {
		Logger.logMessage("SplashActivity", "setTimerToLaunchNextActivity()");
		if (timerStarted) {
			return;
		}
		timerStarted = true;
		// When this fires, launchTimerTask either launches or defers to the task.
		handler.postDelayed(launchTimerTask, splashDelay);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 9000 matches the request code given to getErrorDialog.
		if (requestCode == 9000) {
			// Cleared here so onResume, which Android calls after this result, does not run a
			// second re-check.
			playServicesErrorShown = false;

			AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return ((keyCode == KeyEvent.KEYCODE_SEARCH) 
							&& (event.getRepeatCount() == 0));
				}
			});
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.google_play_service_updated_proceed_now);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Launches only when services now report SUCCESS; otherwise checkPlayServices
					// may show its dialog again and the splash stays.
					if (checkPlayServices(SplashActivity.this))
					launchNextActivityAfterSplash();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupSystemBars();

		setContentView(R.layout.activity_splash);

		Logger.logLine("SplashActivity", "onCreate()");

		TextView textView = (TextView) findViewById(R.id.TextView_version);

		// The custom-splash flavor hides the version text, spinner and text logo and shows only
		// the splash drawable.
		if (AppFlavor.useCustomSplash()) {

			textView.setVisibility(View.GONE);
			findViewById(R.id.progressbar_loading).setVisibility(View.GONE);
			findViewById(R.id.TextView_splash_logo).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.ImageView_splash))
					.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		} else {
			textView.setText(String.format(getResources().getString(R.string.label_app_version), "5.6.2"));
		}
		// Must exist before the task starts, since checkPlayServices posts to it and cancels the
		// timer on it.
		handler = new Handler();
		splashDelay = 3000;

		// The task and timer run at the same time; the adIdTaskDone and launchAfterTask flags
		// decide which one launches.
		new AdIdLoaderTask(this).execute();

		setTimerToLaunchNextActivity();

		canFetchPendingRequests = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.logLine("SplashActivity", "onDestroy()");
		// Drops the pending timer so it cannot start a screen from a destroyed activity.
		handler.removeCallbacks(launchTimerTask);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Swallows the first search press and a long menu press; back cancels the timer, then
		// falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			handler.removeCallbacks(launchTimerTask);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logLine("SplashActivity", "onResume(): " + playServicesErrorShown);
		
		// True only after a resolution dialog was shown; on returning, this re-checks and launches
		// once services are available.
		if (playServicesErrorShown) {
			playServicesErrorShown = false;
			if (checkPlayServices(this))
				launchNextActivityAfterSplash();
		}
			
	}

}
