/*
 * Shows an update prompt whose behaviour depends on whether the update is forced. onCreate reads
 * the forced flag from PreferenceStore before bindViews runs, because bindViews and every exit
 * path use that flag. The download button opens the store URI, the contact button composes a
 * support email, and the what's-new button opens a web page screen. leaveUpdateScreen handles the
 * not-now button and the back key. When the update is not forced, it starts HomeActivity if that
 * screen is not already running; when it is forced, it finishes any running HomeActivity.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;

public class AppUpdateActivity extends BaseActivity
{
	/**
	 * Set once in onCreate; read by bindViews, leaveUpdateScreen and the home-button handler, so
	 * it must be set before any of them runs.
	 */
	private boolean forceUpdate;

	/**
	 * Perform all data binding and add listeners in this method
	 * Call this in {@link #onCreate(Bundle)}
	 */
	private void bindViews()
	{
		Logger.logMessage("AppUpdateActivity", "bindViews()");

		// When forced, the not-now option is hidden, so the screen can only be left with the back
		// key or the home button.
		if(forceUpdate)
		{
			findViewById(R.id.TextView_not_now).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.TextView_not_now).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.TextView_contact_us).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Resources resources = getResources();
				String[] recipients = {resources.getString(R.string.android_support_email)};
				// The body is device info, a blank line, the sent-from text, a blank line, and
				// then the member email from PreferenceStore.
				String body = ShareUtil.getDeviceInfo(AppUpdateActivity.this) + "\n\n" + resources.getString(R.string.text_sent_from_android) + "\n\nMember email: " + PreferenceStore.getUserEmailId();
				String emailSubject = resources.getString(R.string.app_name);
				EmailUtils.sendEmail(AppUpdateActivity.this, recipients, null, null, emailSubject, body);
				AnalyticsEvents.logMoreTabItemClick(AppUpdateActivity.this, "contact_us");
			}
		});

		// get currently installed version name
		String currentAppVersion = "5.6.2";

		// The new version comes from stored preferences and is formatted into its label below.
		String newAppVersion = PreferenceStore.getAppUpdateNewVersion();

		((TextView) findViewById(R.id.TextView_current_version)).setText(String.format(getResources().getString(R.string.current_app_version), currentAppVersion));
		((TextView) findViewById(R.id.TextView_new_version)).setText(String.format(getResources().getString(R.string.new_app_version), newAppVersion));

		findViewById(R.id.TextView_not_now).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				leaveUpdateScreen();
			}
		});

		findViewById(R.id.TextView_download).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// If no app can handle the store URI, startActivity throws; the broad catch turns
				// that, or any other exception, into a short toast.
				try
				{
					String AndroidMarketUri = getResources().getString(R.string.android_market_uri);
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(AndroidMarketUri));
					startActivity(goToMarket);
				}
				catch (Exception exception)
				{
					ToastUtils.MakeShortToast(R.string.activity_not_found, AppUpdateActivity.this, false);
				}
			}
		});

		findViewById(R.id.TextView_whats_new).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(AppUpdateActivity.this, CustomWebViewActivity.class);
				// These extras are keyed by string and carry the page URL and title to
				// CustomWebViewActivity.
				intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.whatsNewUrl());
				intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.update_history));
				startActivity(intent);
			}
		});
	}

	/**
	 * Leaves the screen; which activities remain afterwards depends on forceUpdate.
	 */
	private void leaveUpdateScreen()
	{
		// start the home page if it is not started in background
		if (false == forceUpdate && null == HomeActivity.getInstance())
		{
			// NEW_TASK with SINGLE_TOP starts the home screen when it has no live instance, so
			// closing this screen does not leave the user with nothing behind it.
			Intent homeIntent = new Intent(AppUpdateActivity.this, HomeActivity.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		}
		// When forced, any home screen still alive is finished so it does not remain underneath
		// this one.
		if (forceUpdate && HomeActivity.getInstance() != null)
		{
			HomeActivity.getInstance().finish();
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.logMessage("AppUpdateActivity", "onCreate()");

		setContentView(R.layout.activity_app_update);

		// Must run before bindViews, which reads forceUpdate to decide the not-now visibility.
		forceUpdate = PreferenceStore.isAppUpdateForced();

		bindViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.logMessage("AppUpdateActivity", "onCreateOptionsMenu()");

		// clear the default menu
		menu.clear();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		Logger.logMessage("AppUpdateActivity", "onDestroy()");

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first press of the search key is consumed and ignored.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
		{
			return true;
		}
		else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress()))
		{
			// Consume the event
			return true;
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			// The back key leaves the screen the same way as not-now, and then still passes the
			// event on to super.onKeyDown.
			leaveUpdateScreen();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("AppUpdateActivity", "onOptionsItemSelected()");

		switch (item.getItemId())
		{
			case (android.R.id.home):
				finish();
				if(forceUpdate)
				{
					// In the forced case, the whole app process is ended after finishing this
					// screen.
					Process.killProcess(Process.myPid());
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		Logger.logMessage("AppUpdateActivity", "onPause()");

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logMessage("AppUpdateActivity", "onResume()");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
