/*
 * Shows a sponsored offer's web page, or its award certificate, in a WebView with back, forward,
 * stop and refresh controls and pull-to-refresh, plus shortcuts to the business's map location,
 * website, email and phone. The options menu offers the rules page and, for Reward offers, a
 * sign-up or redeem action chosen from the registration flag and award state. Offer data comes
 * from intent extras on first creation and from the saved-instance bundle afterwards, under the
 * same keys onSaveInstanceState writes. Redemption runs through OfferRedeemer, which is attached
 * in onResume, detached in onPause and reaches the screen through the static activeInstance. The
 * two web clients share pageLoading, loadFailed and currentUrl with refreshPage and
 * updateWebNavigationButton.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.model.LatLng;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Callback;
import retrofit2.Response;

public class SponsoredOfferDetailActivity extends BaseActivity {
	private OfferRedeemer redeemer;
	private GeneralSwipeRefreshLayout swipeRefresh;
	private WebView webView;
	private ProgressBar progressBar;
	private ImageView previousButton, nextButton, stopButton, refreshButton;
	/**
	 * pageLoading is set by onPageStarted and cleared after shouldOverrideUrlLoading starts its
	 * own load, and onPageFinished acts only while it is set. loadFailed is set by onReceivedError
	 * and keeps the following finished page from becoming currentUrl. It is cleared by refresh,
	 * the back and forward buttons, and each intercepted link. redeemInProgress blocks a second
	 * redeem request while one is pending.
	 */
	private boolean pageLoading, loadFailed = false, registeredForOffer, redeemInProgress;
	/**
	 * currentUrl is what refreshPage reloads: first the certificate or offer URL, then each page
	 * that finishes without error and is not about:blank.
	 */
	private String offerUrl, currentUrl, certificateUrl;
	private String businessEmail, businessPhone, businessWebsite, businessName;
	private String offerId, sponsorId, offerType, offerRulesUrl;
	/**
	 * Only the values 1 and 3 are tested in this class; a missing extra leaves 0, which matches
	 * neither.
	 */
	private int awardState;
	/**
	 * Holds the single dialog on screen; showCustomDialog dismisses the previous one before
	 * replacing it, and onPause dismisses it.
	 */
	private AlertDialog dialog;
	/**
	 * A pair of 0 and 0 is treated as "no location" and hides the map shortcut.
	 */
	private double businessLat, businessLon;
	private String offerName;

	/**
	 * The last instance that was created or received an activity result; OfferRedeemer and the web
	 * error handler reach the screen through it. onDestroy clears it only when it still refers to
	 * the instance being destroyed.
	 */
	private static SponsoredOfferDetailActivity activeInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("SponsoredOfferDetailActivity", "onCreate()");
		setContentView(R.layout.activity_sponsored_offer_detail);
		// Set before anything else so redeem callbacks and web clients have an instance to call
		// back into.
		activeInstance = this;
		redeemer = new OfferRedeemer();
		
		// On first creation every field comes from the intent, and a missing extra leaves null, 0
		// or false. On re-creation the bundle supplies the same keys.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			if(intent != null && intent.getExtras() != null) {
				sponsorId = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID");
				offerId = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID");
				businessEmail = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL");
				businessWebsite = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE");
				businessPhone = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE");
				businessName = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME");
				offerUrl = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL");
				offerRulesUrl = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL");
				offerType = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE");
				// A 0 default for both coordinates makes bindViews hide the location icon.
				businessLat = intent.getDoubleExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", 0);
				businessLon= intent.getDoubleExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", 0);
				registeredForOffer = intent.getBooleanExtra("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", false);
				awardState = intent.getIntExtra("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE", 0);
				certificateUrl = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL");
				offerName = intent.getStringExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME");
			}
		} else {
			sponsorId = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID");
			offerId = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID");
			businessEmail = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL");
			businessWebsite = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE");
			businessPhone = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE");
			businessName = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME");
			offerUrl = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL");
			offerRulesUrl = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL");
			offerType = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE");
			businessLat = savedInstanceState.getDouble("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT");
			businessLon = savedInstanceState.getDouble("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON");
			registeredForOffer = savedInstanceState.getBoolean("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER");
			awardState = savedInstanceState.getInt("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE");
			certificateUrl = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL");
			offerName = savedInstanceState.getString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME");
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Falls back to the business name when the offer name is null or empty.
		getSupportActionBar().setTitle(!TextUtils.isEmpty(offerName) ? offerName : businessName);
		// Must run after the fields are filled, because it picks the URL to load and the contact
		// icons to show from them.
		bindViews();
	}
	
	@Override
	protected void onPause() {
		Logger.logLine("SponsoredOfferDetailActivity", "onPause()");
		if(dialog != null)
			dialog.dismiss();
		// Detaching makes a redeem response that arrives while paused take the early-return branch
		// in the callbacks, so no dialog or message is shown then.
		getRedeemer().attach(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("SponsoredOfferDetailActivity", "onResume()");
		// Reattaches so later redeem responses update this screen again.
		getRedeemer().attach(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("SponsoredOfferDetailActivity", "onSaveInstanceState ");
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID", sponsorId);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID", offerId);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL", businessEmail);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE", businessWebsite);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE", businessPhone);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME", businessName);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL", offerUrl);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL", offerRulesUrl);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE", offerType);
		outState.putDouble("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", businessLat);
		outState.putDouble("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", businessLon);
		outState.putBoolean("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", registeredForOffer);
		outState.putInt("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE", awardState);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL", certificateUrl);
		outState.putString("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME", offerName);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		if(webView != null) {
			// Clears the WebView cache and destroys the WebView before the activity goes away.
			webView.clearCache(true);
			webView.destroy();
		}
		if(activeInstance == this)
			activeInstance = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("SponsoredOfferDetailActivity", "onActivityResult()");
		// An activity result is delivered before onResume, so the static reference and the
		// redeemer are pointed at this instance here first.
		activeInstance = this;
		getRedeemer().attach(this);
		if(activeInstance != null) {
			hideProgressIndicator();
			// Request code 1 is the sign-up screen started from the menu. A successful sign-up
			// passes RESULT_OK on to this screen's caller and closes this screen.
			if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("SponsoredOfferDetailActivity", "onCreateOptionsMenu()");
		// The menu is rebuilt from scratch each time, so the items always reflect the current
		// rules URL, registration and award state.
		menu.clear();
		if(!TextUtils.isEmpty(offerRulesUrl)) {
			getMenuInflater().inflate(R.menu.info_menu_item, menu);
			menu.findItem(R.id.menu_info).setTitle(R.string.signup_rules);
		}

		// Only Reward offers get an action. An unregistered user sees Sign up, a registered one
		// with award state 1 sees Redeem, and any other award state shows no action.
		if(!TextUtils.isEmpty(offerType) && offerType.equalsIgnoreCase("Reward")) {
			if(!registeredForOffer) {
				getMenuInflater().inflate(R.menu.done_menu_item, menu);
				// The item uses a custom action view, so its click listener forwards to menu_done
				// and onOptionsItemSelected handles both cases in one place.
				View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
				TextView textView = ((TextView) view.findViewById(R.id.TextView_menu_title));
				textView.setText(getString(R.string.sign_up));
				view.findViewById(R.id.View_line).setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.performIdentifierAction(R.id.menu_done, 0);
					}
				});
			}
			else if(awardState == 1) {
				getMenuInflater().inflate(R.menu.done_menu_item, menu);
				View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
				TextView textView = ((TextView) view.findViewById(R.id.TextView_menu_title));
				textView.setText(getString(R.string.redeem));
				view.findViewById(R.id.View_line).setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.performIdentifierAction(R.id.menu_done, 0);
					}
				});
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("SponsoredOfferDetailActivity", "onOptionsItemSelected()");
		int itemId = item.getItemId();
		switch(itemId) {
		case R.id.menu_done:
			// Uses the same conditions as onCreateOptionsMenu, so the action matches the label
			// that was shown.
			if(offerType.equalsIgnoreCase("Reward")) {
				if(!registeredForOffer) {
					Intent intent = new Intent(this, SponsoredOfferSignupActivity.class);
					intent.putExtra("SponsoredOfferSignupActivity#STRING_EXTRA_RULES_URL", offerRulesUrl);
					intent.putExtra("SponsoredOfferSignupActivity#STRING_EXTRA_OFFER_ID", offerId);
					intent.putExtra("SponsoredOfferSignupActivity#STRING_EXTRA_BUSINESS_NAME", businessName);
					intent.putExtra("SponsoredOfferSignupActivity#REGISTERED_FOR_OFFER", registeredForOffer);
					// Request code 1 is checked in onActivityResult to close this screen after a
					// successful sign-up.
					startActivityForResult(intent, 1);
				}
				else if(awardState == 1) {
					// The CONFIRM_REDEEM_DIALOG flag makes showCustomDialog add Yes and No
					// buttons; Yes starts the redeem request.
					Bundle bundle = new Bundle(3);
					bundle.putString("SponsoredOfferDetailActivity#DIALOG_TITLE", activeInstance.getResources()
							.getString(R.string.app_name));
					bundle.putString("SponsoredOfferDetailActivity#DIALOG_MESSAGE", activeInstance.getResources()
							.getString(R.string.offer_redeem_confirmation_msg));
					bundle.putBoolean("SponsoredOfferDetailActivity#CONFIRM_REDEEM_DIALOG", true);
					activeInstance.showCustomDialog(1, bundle);
				}
			}
			break;

		case android.R.id.home:
			finish();
			break;

		case R.id.menu_info:
			if(!TextUtils.isEmpty(offerRulesUrl)) {
				Intent intent = new Intent(this, CustomWebViewActivity.class);
				intent.putExtra("CustomWebviewFragment#title", getString(R.string.signup_rules));
				intent.putExtra("CustomWebviewFragment#web_url", offerRulesUrl);
				startActivity(intent);
			}
			else 
				ToastUtils.showToast(R.string.no_signup_rule_url, activeInstance, false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		Logger.logLine("SponsoredOfferDetailActivity", "onKeyDown()");
		// The first press of the search key and a long press of the menu key are consumed and do
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && e.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && e.isLongPress()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
			// Back closes the screen instead of stepping back through WebView history; history is
			// reached only through the previous button.
			finish();
		}
		return super.onKeyDown(keyCode, e);
	}
	
	private void bindViews() {
		Logger.logLine("SponsoredOfferDetailActivity", "bindViews()");
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar_page_loading);
		previousButton = (ImageView) findViewById(R.id.ImageView_previous);
		nextButton = (ImageView) findViewById(R.id.ImageView_next);
		stopButton = (ImageView) findViewById(R.id.ImageView_stop);
		refreshButton = (ImageView) findViewById(R.id.ImageView_refresh);
		webView = (WebView) findViewById(R.id.WebView);

		WebSettings webSettings = webView.getSettings();
		// Every page is fetched from the network rather than from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		// Keeps pinch zoom while hiding the on-screen zoom buttons; that setting exists only from
		// API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		// Together with overview mode, the page is laid out on a wide viewport and zoomed out to
		// fit the screen width.
		webSettings.setUseWideViewPort(true);

		webView.setWebChromeClient(new OfferChromeClient());
		webView.setWebViewClient(new OfferWebViewClient());
		webView.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus on touch down and up. Returning false leaves the touch itself to
		// the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		//showing the certificate instead of offer Url, if its a registered reward and awarded.
		if(registeredForOffer && ((awardState==1) || (registeredForOffer && awardState==3))) {
			if(!TextUtils.isEmpty(certificateUrl)) {
				String loginToken = PreferenceStore.getLoginToken();
				currentUrl = certificateUrl;
				if(!TextUtils.isEmpty(loginToken)) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("token", loginToken);
					// Only this first load carries the header; refreshPage and link handling call
					// loadUrl without headers.
					webView.loadUrl(certificateUrl, extraHeaders);
				}
				else
					webView.loadUrl(certificateUrl);
			}
			else if(!TextUtils.isEmpty(offerUrl)) {
				currentUrl = offerUrl;
				webView.loadUrl(currentUrl);
			}
			else {
				// With no URL to show, the WebView is hidden and the empty-detail text takes its
				// place.
				webView.setVisibility(View.GONE);
				findViewById(R.id.TextView_empty_offer_detail).setVisibility(View.VISIBLE);
			}
		} 
		else {
			if(!TextUtils.isEmpty(offerUrl)) {
				currentUrl = offerUrl;
				webView.loadUrl(currentUrl);
			}
			else {
				webView.setVisibility(View.GONE);
				findViewById(R.id.TextView_empty_offer_detail).setVisibility(View.VISIBLE);
			}
		}

		// Both coordinates must be exactly 0 to hide the icon; for example, lat 0 and lon 10 still
		// shows it.
		if(businessLat==0 && businessLon==0)
			findViewById(R.id.ImageView_location).setVisibility(View.GONE);
		else {
			findViewById(R.id.ImageView_location).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageView_location).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens MapActivity at the business coordinates, using the business name as
					// its title.
					LatLng businessLocation = new LatLng(businessLat, businessLon);
					Intent intent = new Intent(SponsoredOfferDetailActivity.this, MapActivity.class);
					intent.putExtra("MapActivity#LAT", businessLocation.latitude);
					intent.putExtra("MapActivity#LON", businessLocation.longitude);
					intent.putExtra("MapActivity#TITLE", businessName);
					SponsoredOfferDetailActivity.this.startActivity(intent);
				}
			});	
		}

		if(TextUtils.isEmpty(businessWebsite))
			findViewById(R.id.ImageView_website).setVisibility(View.GONE);
		else {
			findViewById(R.id.ImageView_website).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageView_website).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the website in the in-app web screen, titled with the business name
					// and with the interstitial-ads extra set to true.
					Intent intent = new Intent(SponsoredOfferDetailActivity.this, CustomWebViewActivity.class);
					intent.putExtra("CustomWebviewFragment#web_url", businessWebsite);
					intent.putExtra("CustomWebviewFragment#title", businessName);
					intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS",true);
					SponsoredOfferDetailActivity.this.startActivity(intent);
				}
			});
		}

		if(TextUtils.isEmpty(businessEmail))
			findViewById(R.id.ImageView_email).setVisibility(View.GONE);
		else {
			findViewById(R.id.ImageView_email).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageView_email).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens an email to the business address through EmailUtils, passing the app
					// name among the arguments.
					EmailUtils.sendEmail(activeInstance, new String[] { businessEmail }, null,  null, getResources().getString(R.string.app_name), "");
				}
			});
		}

		if(TextUtils.isEmpty(businessPhone))
			findViewById(R.id.ImageView_call).setVisibility(View.GONE);
		else {
			findViewById(R.id.ImageView_call).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageView_call).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hands the number to CallHelper, which makes the actual call request.
					CallHelper.requestCall(businessPhone, SponsoredOfferDetailActivity.this);
				}
			});
		}

		//pull to refresh
		swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_webview);
		swipeRefresh.setColorSchemeResources(R.color.accent_color);
		// Tells the refresh layout whether the WebView can still scroll up. At scrollY 120 the
		// answer is true; only at 0 is it false.
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				return webView.getScrollY() > 0;
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Both the swipe gesture and the refresh button go through refreshPage.
				refreshPage();
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing loadFailed lets the page reached through history become currentUrl when
				// it finishes.
				loadFailed = false;
				if (webView.canGoBack())
					webView.goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFailed = false;
				if (webView.canGoForward())
					webView.goForward();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.stopLoading();
				// After stopping, the refresh button replaces the stop button.
				updateWebNavigationButton(true);
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshPage();
			}
		});
	}


	/**
	 * Takes care of refreshing the local webview manually. Reloads the content
	 * from the current url.
	 */
	private void refreshPage() {
		Logger.logLine("SponsoredOfferDetailActivity", "refreshPage()");
		progressBar.setVisibility(View.VISIBLE);
		loadFailed = false;
		// Fresh client instances are installed before the reload; their state lives in the
		// activity fields they share.
		webView.setWebChromeClient(new OfferChromeClient());
		webView.setWebViewClient(new OfferWebViewClient());
		// Reloads the last successfully finished URL, not a page that failed.
		webView.loadUrl(currentUrl);
		updateWebNavigationButton(false);
		// Stops the swipe spinner right away; the progress bar shows load progress instead.
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Performs updating the WebBrowser button according to stop and refresh algorithm
	 * @param state
	 *            <code>true</code> when loading has finished, otherwise <code>false</code>
	 */
	private void updateWebNavigationButton(boolean state) {
		Logger.logLine("SponsoredOfferDetailActivity", "updateWebNavigationButton()");
		//for previous button
		if(webView.canGoBack() && 
				!TextUtils.isEmpty(currentUrl) &&	!currentUrl.equalsIgnoreCase("about:blank")) {
			previousButton.setImageResource(R.drawable.ic_previous);
			previousButton.setEnabled(true);
		}
		else {
			previousButton.setImageResource(R.drawable.ic_previous_disable);
			previousButton.setEnabled(false);
		}

		//forward button
		if(webView.canGoForward() &&  
				!TextUtils.isEmpty(currentUrl) &&	!currentUrl.equalsIgnoreCase("about:blank")) {
			nextButton.setImageResource(R.drawable.ic_next);
			nextButton.setEnabled(true);
		}
		else {
			nextButton.setImageResource(R.drawable.ic_next_disable);
			nextButton.setEnabled(false);
		}

		//stop
		if(state){
			//enabling refresh button
			refreshButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
		}
		else {
			//enabling stop button
			refreshButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A custom dialog for base application.
	 * 
	 * @param buttonId 1 adds the dialog buttons
	 * @param bundle title, message and flags of the dialog
	 */
	private void showCustomDialog(final int buttonId, Bundle bundle) {
		// A missing bundle, title or message is logged and no dialog is shown.
		if(bundle == null || !bundle.containsKey("SponsoredOfferDetailActivity#DIALOG_TITLE") || !bundle.containsKey("SponsoredOfferDetailActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("SponsoredOfferDetailActivity", "showCustomDialog(): bundle is null");
			return;
		}
		final Bundle args = bundle;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// The dialog is cancelable unless IS_NOT_DIALOG_CANCELABLE is true; a missing key reads as
		// false.
		dialogBuilder.setCancelable(!args.getBoolean("SponsoredOfferDetailActivity#IS_NOT_DIALOG_CANCELABLE"));
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key inside the dialog; all other keys get
				// default handling.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				else
					return false;
			}
		});
		dialogBuilder.setTitle(args.getString("SponsoredOfferDetailActivity#DIALOG_TITLE"));
		dialogBuilder.setMessage(args.getString("SponsoredOfferDetailActivity#DIALOG_MESSAGE"));
		// Only buttonId 1 adds buttons; any other id builds a dialog with just a title and
		// message.
		switch(buttonId) {
		case 1:
			//for other occasions like close the dialog and finish the activity etc.
			if(args.getBoolean("SponsoredOfferDetailActivity#CONFIRM_REDEEM_DIALOG")) { 
				dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field refers to this dialog by the time a button can be clicked,
						// because it is assigned in the create step below.
						SponsoredOfferDetailActivity.this.dialog.dismiss();
						getRedeemer().redeemOffer(offerId);
					}
				});

				dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SponsoredOfferDetailActivity.this.dialog.dismiss();
					}
				});

			} 
			else {
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						SponsoredOfferDetailActivity.this.dialog.dismiss();
						// CLOSE_DIALOG is set only by a successful redemption. OK then returns
						// RESULT_OK to the caller and closes the screen.
						if(args.getBoolean("SponsoredOfferDetailActivity#CLOSE_DIALOG")){
							SponsoredOfferDetailActivity.this.setResult(RESULT_OK);
							finish();
						}
					}
				});
			}
			break;
		}
		// Only one dialog is kept on screen; a previous one is dismissed before the new one
		// replaces it in the field.
		if(dialog != null)
			dialog.dismiss();

		dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private OfferRedeemer getRedeemer() {
		// Created lazily as well as in onCreate, so callers always get a non-null redeemer.
		if(redeemer == null)
			redeemer = new OfferRedeemer();
		
		return redeemer;
	}
	
	/**
	 * Static nested class holding the activity only while it is resumed. A null activity means
	 * "paused", and UI work is then skipped. All screen updates go through activeInstance.
	 */
	public static class OfferRedeemer {
		private Activity activity;
		
		public void redeemOffer(String offerId) {
			Logger.logLine("SponsoredOfferDetailActivity", "redeemOffer()");
			// An empty or null offer id is logged and nothing is sent.
			if (TextUtils.isEmpty(offerId)) {
				Logger.logLine("SponsoredOfferDetailActivity", "redeemOffer(): offerId should not be empty.");
				return;
			}
			
			if (!activeInstance.redeemInProgress) {
				// The flag is set first and reset on each early return, so only a real request
				// leaves it set until its callback runs.
				activeInstance.redeemInProgress = true;
				if (activity == null) {
					activeInstance.redeemInProgress = false;
					return;
				}
				// checkNetwork shows its own dialog when offline, so this path only needs to reset
				// the flag and return.
				if (!checkNetwork()) {
					activeInstance.redeemInProgress = false;
					return;
				}

				activeInstance.showProgressIndicator();

				final Resources res = activeInstance.getResources();
				// The call is registered in the activity's networkCalls and removed again in
				// whichever callback runs.
				final retrofit2.Call<CommonResponse> networkCall = RequestManager.getInstance().getSignedUpOffersService(activity).redeemOffer(offerId);
				activeInstance.networkCalls.add(networkCall);
				networkCall.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
						// The signed-up offers service is reset after every response, successful
						// or not.
						RequestManager.getInstance().resetSignedUpOffersService();
						// When the screen is paused, progress and the in-progress flag are cleared
						// and the call is removed, then the method returns without showing any
						// result.
						if (activeInstance != null && activity == null) {
							activeInstance.hideProgressIndicator();
							activeInstance.redeemInProgress = false;
							activeInstance.networkCalls.remove(call);
						}
						
						if (activity == null) {
							return;
						}
						
						activeInstance.networkCalls.remove(call);

						Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer(): Success Case");
						activeInstance.hideProgressIndicator();
						activeInstance.redeemInProgress = false;

						if (apiResponse != null && apiResponse.isSuccessful()) {
							CommonResponse response = apiResponse.body();
							if (response != null) {
								// A body status of 200 means the offer was redeemed. Any other
								// status shows the server's error message if one is present;
								// otherwise only the progress indicator is hidden.
								if (response.status == 200) {
									Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer : offer Redeemed");
									// Sets the stored sponsor-offers timestamp to 0.
									PreferenceStore.setSponsorOffersTimestamp(0L);
									Bundle bundle = new Bundle(3);
									bundle.putString("SponsoredOfferDetailActivity#DIALOG_TITLE", res.getString(R.string.app_name));
									bundle.putString("SponsoredOfferDetailActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string.offer_redeem_success));
									// CLOSE_DIALOG makes the OK button finish the screen with
									// RESULT_OK.
									bundle.putBoolean("SponsoredOfferDetailActivity#CLOSE_DIALOG", true);
									activeInstance.showCustomDialog(1, bundle);
								}
								else {
									Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer(): Success Case: error case");
									if (response.error != null) {
										Logger.logMessage("SponsoredOfferDetailActivity", "code = " + response.error.code);
										Logger.logMessage("SponsoredOfferDetailActivity", "msg = " + response.error.msg);
										activeInstance.showMessageText(response.error.msg);
									}
								}
							}
						} 
						else {
							activeInstance.hideProgressIndicator();
							if (apiResponse != null) {
								Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer(): Un-success Case: " +	apiResponse.message());
								CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
								if(response != null && response.error != null) {
									Logger.logMessage("SponsoredOfferDetailActivity", "code = " + response.error.code);
									Logger.logMessage("SponsoredOfferDetailActivity", "msg = " + response.error.msg);
									activeInstance.showMessageText(response.error.msg);
								} else {
									activeInstance.showMessageRes(R.string.network_error_offer_redeem_request_failed);
								}
							} 
							else {
								Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer(): Un-success Case");
								activeInstance.showMessageRes(R.string.network_error_offer_redeem_request_failed);
							}
						}
					}

					@Override
					public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
						RequestManager.getInstance().resetSignedUpOffersService();
						// This applies the same paused handling as the response path: state is
						// cleared and no dialog is shown.
						if (activeInstance != null && activity == null) {
							activeInstance.redeemInProgress = false;
							activeInstance.hideProgressIndicator();
							activeInstance.networkCalls.remove(call);
						}
						
						if (activity == null) {
							return;
						}
						
						activeInstance.networkCalls.remove(call);
						activeInstance.redeemInProgress = false;
						activeInstance.hideProgressIndicator();
						Logger.logMessage("SponsoredOfferDetailActivity", "redeemOffer(): ERROR Case");
						// A cancelled call ends silently; any other failure shows the
						// redeem-failed dialog.
						if (!call.isCanceled()) {
							Bundle  bundle = new Bundle(2);
							bundle.putString("SponsoredOfferDetailActivity#DIALOG_TITLE", res.getString(R.string.app_name));
							bundle.putString("SponsoredOfferDetailActivity#DIALOG_MESSAGE", res.getString(R.string.network_error_offer_redeem_request_failed));
							activeInstance.showCustomDialog(1, bundle);
						}
					}
				});
			}
		}
		
		/**
		 * Used to check network status are good or not.
		 * 
		 * @return true if value is good otherwise false.
		 */
		private boolean checkNetwork() {
			// Reports false while detached, and otherwise shows the no-network dialog itself
			// before returning false.
			if (activity == null)
				return false;
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("SponsoredOfferDetailActivity", "isNetworkAvailable(): No N/w Available");
				activeInstance.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString("SponsoredOfferDetailActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("SponsoredOfferDetailActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				activeInstance.showCustomDialog(1, bundle);
				return false;
			}
			return true;
		}
		
		public void attach(Activity activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * A private class for using as a client for local webview
	 */
	private final class OfferChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Moves the progress bar to the WebView's 0–100 load progress.
			progressBar.setProgress(newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Page alerts are confirmed at once without showing anything; returning true tells the
			// WebView the alert was handled.
			result.confirm();
			return true;
		}
	}

	/**
	 * A private client class for using as a client for local webview.
	 *
	 */
	private final class OfferWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Acts only after a start that has not been followed by an intercepted link load.
			if(pageLoading) {
				progressBar.setVisibility(View.GONE);
				// After an error, the blank replacement page does not overwrite currentUrl, so
				// refresh retries the last page that loaded cleanly.
				if (!loadFailed && !url.equalsIgnoreCase("about:blank")) {
					currentUrl = url;
				}
				updateWebNavigationButton(true);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			updateWebNavigationButton(false);
			progressBar.setVisibility(View.VISIBLE);
			pageLoading = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.logMessage("SponsoredOfferDetailActivity", "onReceivedError(): failingUrl = " + failingUrl);
			if (activeInstance != null && !activeInstance.isFinishing()) {
				// The error page is replaced by empty HTML whose history URL is currentUrl. The
				// error description is then shown in a dialog.
				activeInstance.webView.clearView();
				activeInstance.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", currentUrl);
				
				try {
					if (!activeInstance.isFinishing()) {
						Bundle bundle = new Bundle(2);
						bundle.putString("SponsoredOfferDetailActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						bundle.putString("SponsoredOfferDetailActivity#DIALOG_MESSAGE", description);
						showCustomDialog(1, bundle);
					}
				} catch (Exception e) {
					Log.e("SponsorDetail", "onReceivedError(): " + e);
				}
				// Leaves the stop button showing, since the blank replacement page is still
				// loading.
				activeInstance.updateWebNavigationButton(false);
			}
			// Set in every case, so the next onPageFinished keeps currentUrl unchanged.
			loadFailed = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.logMessage("SponsoredOfferDetailActivity", "shouldOverrideUrlLoading(): url = " + url);
			// Each intercepted link starts with a clean error state.
			loadFailed = false;
			try {
				// tel, mailto, market and geo links go to other apps. Geo shows a toast on Amazon
				// devices or when offline, and tel shows a toast without telephony; the rest are
				// opened with ACTION_VIEW.
				if (url != null && (url.toLowerCase(Locale.getDefault()).startsWith("tel:")
						|| url.toLowerCase(Locale.getDefault()).startsWith("mailto")
						|| url.toLowerCase(Locale.getDefault()).startsWith("market:")
						|| url.toLowerCase(Locale.getDefault()).startsWith("geo:")
						)) {
					if(url.toLowerCase(Locale.getDefault()).startsWith("geo:") && UiUtils.isAmazonDevice())
						ToastUtils.showToast(R.string.toast_map_feature_not_supported, activeInstance, false);
					else if(url.toLowerCase(Locale.getDefault()).startsWith("tel:")
							&& !UiUtils.hasTelephony(activeInstance)){		
						ToastUtils.showToast(R.string.toast_call_feature_not_supported, activeInstance, false);

					}
					else if(url.toLowerCase(Locale.getDefault()).startsWith("geo:")
							&& !NetworkUtils.isNetworkAvailable(activeInstance))
						ToastUtils.showToast(R.string.network_not_available_msg, activeInstance, false);
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						// After a market link is opened, this screen also finishes.
						if(url.toLowerCase(Locale.getDefault()).startsWith("market:"))
							activeInstance.finish();
					}
				}
				else {
					if(url !=null){
						// URLs starting with "authorize" return false so the WebView loads them
						// itself.
						if(url.startsWith("authorize")){
							Logger.logMessage("SponsoredOfferDetailActivity", "shouldOverrideUrlLoading(): starts with authorize ");
							return false;
						}
					}
					Logger.logMessage("SponsoredOfferDetailActivity", "shouldOverrideUrlLoading(): url = " + url);
					// Every other link is loaded explicitly, and pageLoading is then cleared until
					// the next onPageStarted sets it again.
					view.loadUrl(url);
					pageLoading = false;
				}
			} catch (Exception e) {
				// Any exception, such as startActivity finding no app for the link, is logged and
				// the link is treated as handled.
				Log.e("SponsorOfferDetail", "Exception: " + e);
			}
			// true tells the WebView not to load the URL itself, since it was either loaded above
			// or handed to another app.
			return true;
		}
	}
}
