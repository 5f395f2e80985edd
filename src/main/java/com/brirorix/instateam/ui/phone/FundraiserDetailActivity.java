/*
 * Shows one fundraiser's details fetched from the server by id, and offers actions on it:
 * donating, viewing supporters and transactions, sharing or copying its public link, adding it to
 * the calendar, contacting the organizer, reporting abuse, and, for permitted users, editing or
 * deleting it. FundraiserRequester sends the get, delete and report calls. A successful get is
 * posted as message 1 to RenderHandler, which fills the views and stores the admin flag,
 * privilege, link, currency, team and a FundraiserSummary in activity fields that the menu and
 * action dialog later read. One busy flag lets only one request run at a time and empties the menu
 * while set.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import at.blogc.android.views.ExpandableTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AttachmentInfo;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FundraiserGetResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.WebLinkInfo;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fundraiser id comes from an intent extra or from saved state. The whole fundraiser is
 * fetched again on every onResume, so coming back from the edit, donate or other screens shows
 * current data.
 */
public class FundraiserDetailActivity extends BaseActivity {
	private static final String TAG = "FundraiserDetailActivity";

	/* UI Fields */
	private ImageLoader imageLoader;
	/**
	 * Built once by getImageOptions and reused for every image load on this screen.
	 */
	private DisplayImageOptions imageOptions;

	/* Details to run the Activity*/
	private String fundraiserId;
	/**
	 * Overwritten on each render. Before the first render it is false, so the edit icon and
	 * admin-only actions stay hidden.
	 */
	private boolean isAdmin;
	/**
	 * Bit set read through Person.hasPrivilege; bit 8192 is tested in the menu, the action list
	 * and the render. It is 0 until the first render and is also forwarded to DonorsActivity.
	 */
	private int privilege;
	/**
	 * Stays null until a render with a fundraiser completes; while null, addToCalendar returns
	 * early and the action list omits the calendar entry.
	 */
	private FundraiserSummary summary;

	/* Data Fields */
	private RenderHandler renderHandler;
	/**
	 * Set true when a request starts and cleared by that request's early exits or callbacks. While
	 * true, the three request methods return without sending anything and onCreateOptionsMenu
	 * leaves the menu empty.
	 */
	private boolean busy = false;
	/**
	 * Built in the render as the fundraiser_url_part string followed by the public keyword, or
	 * null when the keyword is empty. A null value removes the share entry from the action list.
	 */
	private String publicUrl;
	/**
	 * Empty string when the response has no payment info and null before the first render;
	 * forwarded to the edit, donors and donate screens.
	 */
	private String currencySymbol;
	/**
	 * Team id and name from the last render, forwarded only to the edit screen.
	 */
	private String teamId;
	private String teamName;
	/**
	 * Sends all server requests; its activity reference is set in onResume and cleared in onPause,
	 * and callbacks use that reference to decide whether to touch the screen.
	 */
	private FundraiserRequester requester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		setContentView(R.layout.activity_fundraiser_detail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Enables the up arrow, whose android.R.id.home item closes the screen in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The details container stays hidden until RenderHandler has data to show, and it is
		// hidden again when a response carries no fundraiser.
		findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);

		// On first launch the id comes from the intent; after recreation it comes from the same
		// key written by onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				// The id is read only when the intent has extras, so without extras fundraiserId
				// stays null and the fetch is sent with a null id.
				if (bundle != null) {
					fundraiserId = intent.getStringExtra("FundraiserDetailActivity#FUNDRAISER_ID");
				}
			}
		} else {
			fundraiserId = savedInstanceState.getString("FundraiserDetailActivity#FUNDRAISER_ID");
		}

		// The no-argument Handler constructor binds to the current thread's Looper, which is the
		// main thread here, so render messages run on the UI thread.
		renderHandler = new RenderHandler(this);

		// onResume sets the activity again right after this, and onPause clears it.
		requester = new FundraiserRequester();
		requester.setActivity(FundraiserDetailActivity.this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the id across recreation so the next onResume can refetch the same fundraiser.
		outState.putString("FundraiserDetailActivity#FUNDRAISER_ID", fundraiserId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built from scratch every time it is created, so items from a previous state
		// never linger.
		menu.clear();

		// While a request runs the menu stays empty, which also blocks a second refresh until the
		// current one finishes.
		if (!busy) {
			TextView title = findViewById(R.id.TextView_event_name);
			// The title view has non-blank text only after a render has filled it, so the edit
			// icon waits until data has loaded.
			if (title != null && !TextUtils.isEmpty(title.getText().toString().trim())) {
				// Same permission test as in showEventActions: the admin flag or privilege bit
				// 8192.
				if (isAdmin || Person.hasPrivilege(privilege, 8192)) {
					getMenuInflater().inflate(R.menu.icon_menu, menu);
					MenuItem item = menu.findItem(R.id.menu_icon);
					item.setIcon(R.drawable.ic_action_edit);
				}
			}

			// Refresh and options menus appear whenever no request is running, even before any
			// data has loaded.
			getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
			getMenuInflater().inflate(R.menu.menu_options, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				break;
			}

			case R.id.menu_icon: {
				openEditScreen();
				break;
			}

			case R.id.menu_options: {
				showEventActions();
				break;
			}

			// The activity is attached again before fetching; getEventDetail returns without
			// sending if another request is still busy.
			case R.id.menu_refresh: {
				getRequester().setActivity(FundraiserDetailActivity.this);
				getRequester().getEventDetail();
				break;
			}

			default: {
				break;
			}
		}

		// Each handled case breaks and falls through to the base class, so its result is returned
		// for every item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A requester created here has no activity, so its requests return at the null check until
	 * setActivity is called.
	 */
	private FundraiserRequester getRequester() {
		if (requester == null) {
			requester = new FundraiserRequester();
		}

		return requester;
	}

	/**
	 * Passes values from the last render, so before any render the currency and team extras are
	 * null.
	 */
	private void openEditScreen() {
		Intent editIntent = new Intent(FundraiserDetailActivity.this, EditFundRaiserActivity.class);
		editIntent.putExtra("EditFundRaiserActivity#FUNDRAISER_ID", fundraiserId);
		editIntent.putExtra("EditFundRaiserActivity#CURRENCY_SYMBOL", currencySymbol);
		editIntent.putExtra("EditFundRaiserActivity#TEAM_ID", teamId);
		editIntent.putExtra("EditFundRaiserActivity#TEAM_NAME", teamName);
		startActivity(editIntent);
	}

	/**
	 * Builds the overflow action list from the current state, so entries appear only when their
	 * data or permission is present.
	 */
	private void showEventActions() {
		Logger.logMessage(TAG, "showEventActions()");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The first SEARCH key press, one with a repeat count of 0, is consumed so it does not act
		// on the dialog; all other keys pass through.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		final Resources resources = getResources();
		// Entry order: share, calendar, supporters, transactions, report, edit, delete. Share,
		// calendar and the admin-only entries are added conditionally.
		ArrayList<String> actions = new ArrayList<>();

		if (!TextUtils.isEmpty(publicUrl)) {
			actions.add(resources.getString(R.string.share_fundraiser_url));
		}

		if (summary != null) {
			actions.add(resources.getString(R.string.add_to_calendar));
		}

		// View supporters and report abuse are always added, so the list is never empty.
		actions.add(resources.getString(R.string.view_supporters));

		// Transactions, edit and delete all require the admin flag or privilege bit 8192.
		if (isAdmin || Person.hasPrivilege(privilege, 8192)) {
			actions.add(resources.getString(R.string.view_transactions));
		}

		actions.add(resources.getString(R.string.report_abuse));

		if (isAdmin || Person.hasPrivilege(privilege, 8192)) {
			actions.add(resources.getString(R.string.edit_fundraiser));
			actions.add(resources.getString(R.string.delete_fundraiser));
		}

		if (actions.size() > 0) {
			final String[] items = actions.toArray(new String[actions.size()]);

			// The click is dispatched by comparing label text, not by index, because positions
			// shift with the optional entries. For example, a non-admin with no public link and no
			// summary gets [view supporters, report abuse], and which=1 matches report abuse.
			alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// alertDialog is assigned below before show(), so it refers to this dialog
					// when a click arrives.
					alertDialog.dismiss();

					if (items[which].equalsIgnoreCase(resources.getString(R.string.view_supporters))) {
						openDonors();
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.view_transactions))) {
						openTransactions();
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.share_fundraiser_url))) {
						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND);
						share.putExtra(Intent.EXTRA_TEXT, publicUrl);
						share.setType("text/plain");
						startActivity(Intent.createChooser(share, getResources().getText(R.string.share_fundraiser_url)));
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.edit_fundraiser))) {
						openEditScreen();
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.delete_fundraiser))) {
						// Deletion asks for confirmation first; only the positive button sends the
						// request, and cancel just closes the dialog.
						showAlertDialog(
								createAlertDialogBuilder()
										.setTitle(getResources().getString(R.string.delete_fundraiser) + "?")
										.setMessage(R.string.want_to_delete_fundraiser)
										.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												/* Delete Fundraiser Request */
												getRequester().setActivity(FundraiserDetailActivity.this);
												getRequester().deleteFundraiser(fundraiserId);
											}
										})
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						);
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.add_to_calendar))) {
						addToCalendar();
					} else if (items[which].equalsIgnoreCase(resources.getString(R.string.report_abuse))) {
						showReportAbuseDialog();
					}
				}
			});

			// Any earlier dialog held in alertDialog is dismissed before being replaced, so only
			// one action list is open at a time.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}

			alertDialog = alertDialogBuilder.create();
			// Touching outside the list closes it without choosing an action.
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	}

	/**
	 * Collects free-text feedback in a custom view and sends it with the report when the report
	 * button is pressed.
	 */
	private void showReportAbuseDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_fundraiser_report_abuse, null);

		final EditText feedbackInput = dialogView.findViewById(R.id.EditText_feedback);

		// Touching the dialog background hides the keyboard. Returning false leaves the touch
		// unconsumed, so other handlers still receive it.
		dialogView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				UiUtils.hideKeyboardOnly(FundraiserDetailActivity.this, feedbackInput);
				return false;
			}
		});

		showAlertDialog(
				createAlertDialogBuilder()
						.setTitle(R.string.app_name)
						.setView(dialogView)
						.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								// The text is read at click time and sent as entered, including an
								// empty string.
								String feedback = feedbackInput.getText().toString();
								// The requester's activity is not set here; it relies on the one
								// set in onResume.
								getRequester().reportAbuse(fundraiserId, feedback);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
		);
	}

	/**
	 * Opens a calendar editor prefilled from the rendered summary; any failure while building or
	 * launching shows an error dialog.
	 */
	private void addToCalendar() {
		Logger.logLine(TAG, "addToCalendar()");

		// Reachable only after a render; the menu entry is not offered while summary is null.
		if (summary == null) {
			return;    /* Invalid Flow */
		}

		/* Current Resources */
		final Resources resources = getResources();

		try {
			// An ACTION_EDIT intent with the calendar event item MIME type and the extras title,
			// beginTime, endTime, allDay and description, which calendar apps read to prefill a
			// new event.
			Intent calIntent = new Intent(Intent.ACTION_EDIT);
			calIntent.setType("vnd.android.cursor.item/event");
			calIntent.putExtra("allDay", false);

			if (summary.title != null) {
				calIntent.putExtra("title", summary.title);
			}

			if (summary.startDate != null) {
				// A yyyy-MM-dd string has no time part, so it parses to local midnight of that day
				// in the default time zone, and beginTime is that instant in milliseconds. A
				// malformed string throws ParseException and lands in the catch below.
				Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(summary.startDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				calIntent.putExtra("beginTime", cal.getTimeInMillis());
			}

			if (summary.endDate != null) {
				// The end time is likewise midnight at the start of the end day.
				Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(summary.endDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				calIntent.putExtra("endTime", cal.getTimeInMillis());
			}

			if (!TextUtils.isEmpty(summary.description)) {
				calIntent.putExtra("description", summary.description);
			}

			// The chooser lets the user pick among installed calendar apps.
			startActivity(Intent.createChooser(calIntent, resources.getString(R.string.title_calendar_event)));
		} catch (Exception e) {
			showAlertDialog(
					createAlertDialogBuilder()
							.setTitle(R.string.app_name)
							.setMessage(R.string.error_loading_calendar)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");

		// The fetch runs on every resume, including the first one after onCreate, so data edited
		// elsewhere shows on return.
		getRequester().setActivity(FundraiserDetailActivity.this);
		getRequester().getEventDetail();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logMessage(TAG, "onPause()");

		// Clearing the activity makes callbacks that arrive while paused skip rendering and
		// dialogs; they only reset progress and busy.
		getRequester().setActivity(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logMessage(TAG, "onActivityResult()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logMessage(TAG, "onDestroy()");
	}

	/**
	 * Returns the library's shared ImageLoader instance, fetched on first use.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}

		return imageLoader;
	}

	/* Get default Image Loader Options */
	private DisplayImageOptions getImageOptions() {
		// Built on first use: memory and disk caching are enabled, and ARGB_8888 keeps full colour
		// at 4 bytes per pixel.
		if (imageOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			imageOptions = builder.build();
		}

		return imageOptions;
	}

	/**
	 * Also called from the donors container click set in the render.
	 */
	private void openDonors() {
		Intent donorsList = new Intent(FundraiserDetailActivity.this, DonorsActivity.class);
		donorsList.putExtra("DonorsActivity#FUNDRAISER_ID", fundraiserId);
		donorsList.putExtra("DonorsActivity#CURRENCY_SYMBOL", currencySymbol);
		donorsList.putExtra("DonorsActivity#PRIVILEGE", privilege);
		startActivity(donorsList);
	}

	/**
	 * Shows the payment report in a web view at a URL built from the fundraiser id; the last extra
	 * is a flag read by the web view screen.
	 */
	private void openTransactions() {
		Intent transactionsList = new Intent(FundraiserDetailActivity.this, CustomWebViewActivity.class);
		transactionsList.putExtra("CustomWebviewFragment#web_url", AppConfig.urls.fundraiserPaymentReportUrl(fundraiserId));
		transactionsList.putExtra("CustomWebviewFragment#title", getString(R.string.transactions));
		transactionsList.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
		startActivity(transactionsList);
	}

	/* #########################################################################################
	 *
	 *                                  Custom Classes
	 *
	 * #########################################################################################
	 *
	 */

	private static class FundraiserSummary {
		/**
		 * Snapshot of the last rendered fundraiser for addToCalendar. Dates are yyyy-MM-dd
		 * strings, and description is left null when empty.
		 */
		public String title;
		public String startDate;
		public String endDate;
		public String description;
	}

	/**
	 * A non-static inner class, so besides the weak reference it reads and writes the activity's
	 * fields directly. It handles only message code 1, which getEventDetail posts with a
	 * FundraiserGetResponse.
	 */
	private class RenderHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public RenderHandler(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(TAG, "CustomHandler: handleMessage()");

			if (msg == null) {
				return;
			}

			// Rendering happens only while the referenced activity still exists and is not
			// finishing; otherwise the message is logged and dropped.
			if (activityRef != null && activityRef.get() != null && !isFinishing()) {
				if (msg.what == 1) {
					Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_EVENT_INFO");

					/* Use Local Variables */
					final FundraiserGetResponse response = msg.obj != null ? (FundraiserGetResponse) msg.obj : null;

					// Cleared before rendering so a link or summary from an earlier render does
					// not survive a response without a fundraiser.
					publicUrl = null;
					summary = null;

					if (response != null && response.fundraiser != null) {
						isAdmin = response.fundraiser.admin;
						privilege = response.fundraiser.privilege;
						// Example: a keyword k gives the fundraiser_url_part string followed by k;
						// an empty keyword gives null, which drops the share entry.
						publicUrl = !TextUtils.isEmpty(response.fundraiser.publicUrlKeyword) ? getResources()
								.getString(R.string.fundraiser_url_part) + response.fundraiser.publicUrlKeyword : null;
						// Falls back to an empty string so the symbol view and the extras passed
						// to other screens are not null.
						currencySymbol = response.fundraiser.paymentInfo != null ? response.fundraiser.paymentInfo.currencySymbol : "";

						teamId = response.fundraiser.teamId;
						teamName = response.fundraiser.teamName;

						// Revealed only here, once there is a fundraiser to show.
						findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.VISIBLE);

						/* Render First Row */
						((TextView) findViewById(R.id.TextView_event_name)).setText(response.fundraiser.title);
						((TextView) findViewById(R.id.TextView_currency_symbol)).setText(currencySymbol);
						((TextView) findViewById(R.id.TextView_raised_amount)).setText(
								response.fundraiser.paymentInfo != null ? UiUtils.formatMoney(response.fundraiser.paymentInfo.amountRaised) : null
						);
						((TextView) findViewById(R.id.TextView_goal_amount)).setText(
								response.fundraiser.paymentInfo != null
										? response.fundraiser.paymentInfo.currencySymbol + " " + UiUtils.formatMoney(response.fundraiser.paymentInfo.amount)
										: null);
						((TextView) findViewById(R.id.TextView_days_left)).setText(response.fundraiser.daysLeft);
						((TextView) findViewById(R.id.TextView_total_donors)).setText(response.fundraiser.supportersCount + "");
						// The listener is replaced on each render, so it always opens donors for
						// the current id.
						findViewById(R.id.LinearLayout_donors_container).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openDonors();
							}
						});

						// Defaults to 0 when payment or payee info is missing. It is captured as a
						// final local so the donate click passes the value from this render.
						final int gateway = response.fundraiser.paymentInfo != null && response.fundraiser.paymentInfo.payeeInfo != null
								                    ? response.fundraiser.paymentInfo.payeeInfo.paymentGateway : 0;
						findViewById(R.id.TextView_donate_action).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent donateIntent = new Intent(FundraiserDetailActivity.this, FundraiserDonateActivity.class);
								donateIntent.putExtra("FundraiserDonateActivity#CURRENCY_SYMBOL", currencySymbol);
								donateIntent.putExtra("FundraiserDonateActivity#PAYMENT_GATEWAY", gateway);
								donateIntent.putExtra("FundraiserDonateActivity#EVENT_ID", fundraiserId);
								startActivity(donateIntent);
							}
						});
						((TextView) findViewById(R.id.TextView_donation_status)).setText(response.fundraiser.isDonated() ?
								                                                                 R.string.you_have_donated : R.string.you_have_not_donated);
						((TextView) findViewById(R.id.TextView_donation_status)).setTextColor(getResources().getColor(response.fundraiser
								                                                                                              .isDonated() ?
								                                                                                              R.color.green_darker
								                                                                                              :
								                                                                                              R.color.gray_medium));
						((TextView) findViewById(R.id.TextView_donation_status)).setCompoundDrawablesWithIntrinsicBounds(response.fundraiser
								                                                                                                .isDonated() ?
								                                                                                                R.drawable.ic_radio_checked :
								                                                                                                0, 0, 0, 0);
						((TextView) findViewById(R.id.TextView_donation_status)).setCompoundDrawablePadding(12);

						/** Set progress for fundraiser's goal */
						if (response.fundraiser.paymentInfo != null) {
							// Example: perc 25.0 shows the bar at 25 and the text 25%. perc 0.4
							// shows the bar at its floor of 5 and the text formatMoney(0.4)
							// followed by %. perc 120 shows goal_reached. When perc is not above
							// 0, the bar is hidden and the status view keeps its previous
							// visibility.
							double perc = (response.fundraiser.paymentInfo.amountRaised / response.fundraiser.paymentInfo.amount) * 100.0;
							if (perc > 0) {
								(findViewById(R.id.ProgressBar)).setVisibility(View.VISIBLE);
								(findViewById(R.id.TextView_goal_status)).setVisibility(View.VISIBLE);
								((ProgressBar) findViewById(R.id.ProgressBar)).setProgress((int) (perc < 5 ? 5 : perc));
								((TextView) findViewById(R.id.TextView_goal_status)).setText(perc >= 100 ? getResources().getString(R.string
										                                                                                                   .goal_reached) : (perc < 1.0 ? UiUtils
										.formatMoney(perc) : (int) perc) + "%");
							} else {
								(findViewById(R.id.ProgressBar)).setVisibility(View.GONE);
							}
						} else {
							(findViewById(R.id.ProgressBar)).setVisibility(View.GONE);
							(findViewById(R.id.TextView_goal_status)).setVisibility(View.GONE);
						}

						/*
						 * Organizer Information
						 */
						((TextView) findViewById(R.id.TextView_organizer_name)).setText(response.fundraiser.contactInfo.name);
						((TextView) findViewById(R.id.TextView_event_created_on)).setText(String.format(getResources().getString(R.string
								                                                                                                         .started_on_label), DateHelper
								.formatFriendlyDate(response.fundraiser.startDate, "yyyy-MM-dd", FundraiserDetailActivity.this, false)));
						((TextView) findViewById(R.id.TextView_organizer_name)).setText(response.fundraiser.contactInfo.name);

						// The email icon shows only for a non-empty email and opens a compose
						// screen addressed to it through EmailUtils.
						if (!TextUtils.isEmpty(response.fundraiser.contactInfo.email)) {
							findViewById(R.id.ImageView_email).setVisibility(View.VISIBLE);
							final String email = response.fundraiser.contactInfo.email;
							findViewById(R.id.ImageView_email).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									EmailUtils.sendEmail(FundraiserDetailActivity.this, new String[] {email}, null, null, null, null);
								}
							});
						} else {
							findViewById(R.id.ImageView_email).setVisibility(View.GONE);
						}

						// The SMS and call icons both depend on a non-empty phone number.
						if (!TextUtils.isEmpty(response.fundraiser.contactInfo.phone)) {
							findViewById(R.id.ImageView_sms).setVisibility(View.VISIBLE);
							findViewById(R.id.ImageView_call).setVisibility(View.VISIBLE);
							final String phone = response.fundraiser.contactInfo.phone;
							// A local copy of the team id for the SMS feature check; it shadows
							// the field of the same name.
							final String teamId = response.fundraiser.teamId;
							findViewById(R.id.ImageView_sms).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// SMS opens only when LicenceManager reports the teamSendSms
									// feature available for this team.
									if (LicenceManager.checkFeatureAvailable(FundraiserDetailActivity.this, "teamSendSms", teamId)) {
										ShareUtil.sendSms(FundraiserDetailActivity.this, phone, "");
									}
								}
							});
							findViewById(R.id.ImageView_call).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									CallHelper.requestCall(phone, FundraiserDetailActivity.this);
								}
							});
						} else {
							findViewById(R.id.ImageView_sms).setVisibility(View.GONE);
							findViewById(R.id.ImageView_call).setVisibility(View.GONE);
						}

						// Prepares a text share restricted to one messaging app package, with the
						// greeting "Hello " followed by the organizer name and ", ". The icon is
						// shown only when UiUtils.canHandleIntent reports a handler for it.
						String organizerMessage = "Hello " + response.fundraiser.contactInfo.name + ", ";
						final Intent sendIntent = new Intent();
						sendIntent.setPackage("com.whatsapp");
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, organizerMessage);
						sendIntent.setType("text/plain");

						if (UiUtils.canHandleIntent(FundraiserDetailActivity.this, sendIntent)) {
							findViewById(R.id.ImageView_whatsapp).setVisibility(View.VISIBLE);
							findViewById(R.id.ImageView_whatsapp).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(sendIntent);
								}
							});
						} else {
							findViewById(R.id.ImageView_whatsapp).setVisibility(View.GONE);
						}

						// Uses the values from this response, matching the isAdmin and privilege
						// fields set above.
						if (response.fundraiser.admin || Person.hasPrivilege(response.fundraiser.privilege, 8192)) {
							findViewById(R.id.TextView_view_transactions).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_view_transactions).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openTransactions();
								}
							});

							// The admin badge only explains, in a dialog, that the user can manage
							// this fundraiser.
							findViewById(R.id.ImageView_admin_badge).setVisibility(View.VISIBLE);
							findViewById(R.id.ImageView_admin_badge).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showAlertDialog(
											createAlertDialogBuilder()
													.setTitle(R.string.app_name)
													.setMessage(R.string.you_can_manage_this_fundraiser)
													.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													})
									);
								}
							});
						} else {
							findViewById(R.id.TextView_view_transactions).setVisibility(View.GONE);
							findViewById(R.id.ImageView_admin_badge).setVisibility(View.GONE);
						}

						// The inline report link opens the same dialog as the report entry in the
						// action list.
						findViewById(R.id.TextView_report).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showReportAbuseDialog();
							}
						});

						/* Render Second Row */
						((TextView) findViewById(R.id.TextView_beneficiary_name)).setText(
								response.fundraiser.paymentInfo != null ? response.fundraiser.paymentInfo.beneficiaryName : null);
						((TextView) findViewById(R.id.TextView_team_names)).setText(response.fundraiser.teamName);
						((TextView) findViewById(R.id.TextView_fundraiser_description)).setText(response.fundraiser.description);

						// The description starts collapsed with the expand icon on every render;
						// the toggle switches state and swaps the icon to match.
						final ExpandableTextView descriptionView = findViewById(R.id.TextView_fundraiser_description);
						descriptionView.setInterpolator(new OvershootInterpolator());
						final ImageView toggleView = findViewById(R.id.ImageView_toggle_fundraiser_description);
						toggleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_expand));
						toggleView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (descriptionView.isExpanded()) {
									descriptionView.collapse();
									toggleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_expand));
								} else {
									descriptionView.expand();
									toggleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_wrapper_collapse));
								}
							}
						});

						/* Render Third Row */
						if (!TextUtils.isEmpty(response.fundraiser.publicUrlKeyword)) {
							// This block runs when the keyword is non-empty, which is also when
							// publicUrl is non-null. The label and hint texts depend on
							// publicEvent.
							findViewById(R.id.view_separator4).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_share_label).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_public_url_label).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_public_url_hint).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.TextView_public_url_label)).setText(
									response.fundraiser.publicEvent ? R.string.public_fundraiser_msg : R.string.private_fundraiser_msg);
							((TextView) findViewById(R.id.TextView_public_url_hint)).setText(
									response.fundraiser.publicEvent ? R.string.public_event_msg_fundraiser
											: R.string.private_event_msg_fundraiser);
							findViewById(R.id.TextView_public_url).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.TextView_public_url)).setText(publicUrl);

							// Copies the current publicUrl as plain text with the copied_text
							// label and confirms with a toast.
							findViewById(R.id.TextView_copy_public_url).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_copy_public_url).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clipData = ClipData.newPlainText(FundraiserDetailActivity.this.getString(R.string.copied_text), publicUrl);
									clipboardManager.setPrimaryClip(clipData);
									ToastUtils.showToast(R.string.url_copied, FundraiserDetailActivity.this, false);
								}
							});

							// Shares the link through the system chooser, the same way as the
							// share entry in the action list.
							findViewById(R.id.TextView_share_event).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_share_event).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent share = new Intent();
									share.setAction(Intent.ACTION_SEND);
									share.putExtra(Intent.EXTRA_TEXT, publicUrl);
									share.setType("text/plain");
									startActivity(Intent.createChooser(share, getResources().getText(R.string.share_fundraiser_url)));
								}
							});
						} else {
							findViewById(R.id.view_separator4).setVisibility(View.GONE);
							findViewById(R.id.TextView_share_label).setVisibility(View.GONE);
							findViewById(R.id.TextView_public_url_label).setVisibility(View.GONE);
							findViewById(R.id.TextView_public_url_hint).setVisibility(View.GONE);
							findViewById(R.id.TextView_public_url).setVisibility(View.GONE);
							findViewById(R.id.TextView_copy_public_url).setVisibility(View.GONE);
							findViewById(R.id.TextView_share_event).setVisibility(View.GONE);
						}

						/* Render Forth Row */
						final ImageView imageView = findViewById(R.id.imgDisplay);
						ImageViewAware imageAware = new ImageViewAware(imageView, false);
						// The preview always loads the thumbnail, with the shared cached options.
						getImageLoader().displayImage(response.fundraiser.thumbnail, imageAware, getImageOptions());

						// Tapping opens the large image when present, otherwise the thumbnail.
						final String thumbnail = TextUtils.isEmpty(response.fundraiser.bigImage) ? response.fundraiser.thumbnail : response.fundraiser.bigImage;
						if (!TextUtils.isEmpty(thumbnail)) {
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(FundraiserDetailActivity.this, ImageActivity.class);
									intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", thumbnail);
									// The image view is the shared element for the transition,
									// under the name "profile".
									ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(FundraiserDetailActivity.this, imageView, "profile");
									startActivity(intent, options.toBundle());
								}
							});
						} else {
							// The listener is cleared so a listener from an earlier render cannot
							// open an older image.
							imageView.setOnClickListener(null);
						}

						/*Render 5th Row */
						if (response.fundraiser.hasAttachments()) {
							// Each attachment kind gets a count text and a button that is shown
							// only when that kind exists.
							final String attachedFundraiserId = response.fundraiser.fundraiserId;

							if (response.fundraiser.hasImageAttachments()) {
								// The plural string is chosen when the count is above 1: a count
								// of 1 uses x_image_attached, and 3 uses x_images_attached. The
								// formatted text is passed through UiUtils.boldBracedText.
								findViewById(R.id.TextView_view_image_attachments).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.TextView_image_attachment_count)).setText(UiUtils.boldBracedText(String
										                                                                                               .format(getResources()
												                                                                                                       .getString
														                                                                                                               (response
																                                                                                                                .fundraiser
																                                                                                                                .getImageAttachmentsCount() >
																                                                                                                                1 ?
																                                                                                                                R.string
																                                                                                                                        .x_images_attached
																                                                                                                                :
																                                                                                                                R.string
																                                                                                                                        .x_image_attached),
												                                                                                               response.fundraiser
														                                                                                               .getImageAttachmentsCount
														                                                                                               ())));
								findViewById(R.id.TextView_view_image_attachments).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent gridAttachActivity = new Intent(FundraiserDetailActivity.this, FundraiserPhotoGridActivity.class);
										gridAttachActivity.putExtra("FundraiserPhotoGridActivity#FUNDRAISER_ID", attachedFundraiserId);
										// Image attachments open the grid with media type 1;
										// document attachments pass 3 to the same screen.
										gridAttachActivity.putExtra("FundraiserPhotoGridActivity#MEDIA_TYPE", (byte) 1);
										startActivity(gridAttachActivity);
									}
								});
							} else {
								((TextView) findViewById(R.id.TextView_image_attachment_count)).setText(R.string.no_images_attached);
								findViewById(R.id.TextView_view_image_attachments).setVisibility(View.GONE);
							}

							if (response.fundraiser.hasDocumentAttachments()) {
								findViewById(R.id.TextView_view_document_attachments).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.TextView_document_attachment_count)).setText(UiUtils.boldBracedText(String
										                                                                                                  .format(getResources()
												                                                                                                          .getString
														                                                                                                                  (response
																                                                                                                                   .fundraiser
																                                                                                                                   .getDocumentAttachmentsCount
																		                                                                                                                   () >
																                                                                                                                   1 ? R.string
																                                                                                                                               .x_documents_attached
																                                                                                                                               :
																                                                                                                                               R.string
																                                                                                                                                       .x_document_attached),
												                                                                                                  response.fundraiser
														                                                                                                  .getDocumentAttachmentsCount
														                                                                                                  ())));
								findViewById(R.id.TextView_view_document_attachments).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent gridAttachActivity = new Intent(FundraiserDetailActivity.this, FundraiserPhotoGridActivity.class);
										gridAttachActivity.putExtra("FundraiserPhotoGridActivity#FUNDRAISER_ID", attachedFundraiserId);
										gridAttachActivity.putExtra("FundraiserPhotoGridActivity#MEDIA_TYPE", (byte) 3);
										startActivity(gridAttachActivity);
									}
								});
							} else {
								((TextView) findViewById(R.id.TextView_document_attachment_count)).setText(R.string.no_document_attached);
								findViewById(R.id.TextView_view_document_attachments).setVisibility(View.GONE);
							}

							if (response.fundraiser.hasWeblinkAttachments()) {
								findViewById(R.id.TextView_view_weblinks_attachments).setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.TextView_weblinks_attachment_count)).setText(UiUtils.boldBracedText(String
										                                                                                                  .format(getResources()
												                                                                                                          .getString
														                                                                                                                  (response
																                                                                                                                   .fundraiser
																                                                                                                                   .getWeblinkAttachmentsCount
																		                                                                                                                   () >
																                                                                                                                   1 ? R.string
																                                                                                                                               .x_weblinks_attached
																                                                                                                                               :
																                                                                                                                               R.string
																                                                                                                                                       .x_weblink_attached),
												                                                                                                  response.fundraiser
														                                                                                                  .getWeblinkAttachmentsCount
														                                                                                                  ())));

								// The link list is captured from this response for the click
								// below.
								final ArrayList<String> weblinks = response.fundraiser.weblinks;
								findViewById(R.id.TextView_view_weblinks_attachments).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent gridAttachActivity = new Intent(FundraiserDetailActivity.this, FundraiserWebLinkActivity.class);
										gridAttachActivity.putExtra(FundraiserWebLinkActivity.PARAM_READ_ONLY, true);

										// Each link is wrapped as an AttachmentInfo of type 4
										// holding a WebLinkInfo with a null second argument. The
										// list is serialized with Gson using a TypeToken so the
										// generic element type is used during serialization.
										ArrayList<AttachmentInfo> attachments = new ArrayList<>();
										if (weblinks != null && weblinks.size() > 0) {
											for (String link : weblinks) {
												attachments.add(new AttachmentInfo(new WebLinkInfo(link, null), (byte) 4));
											}
										}

										// The extra is omitted when there are no links, and the
										// screen is opened read-only either way.
										if (!attachments.isEmpty()) {
											gridAttachActivity.putExtra(FundraiserWebLinkActivity.PARAM_FUNDRAISER_WEB_LINKS, new Gson().toJson(attachments,
													new TypeToken<ArrayList<AttachmentInfo>>() {}.getType()));
										}

										startActivity(gridAttachActivity);
									}
								});
							} else {
								((TextView) findViewById(R.id.TextView_weblinks_attachment_count)).setText(R.string.no_web_link_attached);
								findViewById(R.id.TextView_view_weblinks_attachments).setVisibility(View.GONE);
							}
						} else {
							((TextView) findViewById(R.id.TextView_image_attachment_count)).setText(R.string.no_images_attached);
							// Without attachments, all three rows show their "none" texts and hide
							// their buttons.
							findViewById(R.id.TextView_view_image_attachments).setVisibility(View.GONE);

							((TextView) findViewById(R.id.TextView_document_attachment_count)).setText(R.string.no_document_attached);
							findViewById(R.id.TextView_view_document_attachments).setVisibility(View.GONE);

							((TextView) findViewById(R.id.TextView_weblinks_attachment_count)).setText(R.string.no_web_link_attached);
							findViewById(R.id.TextView_view_weblinks_attachments).setVisibility(View.GONE);
						}

						/* Summary Build */
						summary = new FundraiserSummary();
						summary.title = response.fundraiser.title;
						if (!TextUtils.isEmpty(response.fundraiser.description)) {
							summary.description = response.fundraiser.description;
						}
						summary.startDate = response.fundraiser.startDate;
						summary.endDate = response.fundraiser.endDate;
					} else {
						// A response or fundraiser of null hides the container; publicUrl and
						// summary stay null from the reset above.
						findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);
					}

					// Rebuilding the menu here lets the edit icon appear now that the title is
					// filled.
					hideProgressIndicator();
					refreshOptionsMenu();
				}
			} else {
				/* We only need to log it here, as we can handle the situation to allow other exec to run without any error to fullfill the invalid path */
				Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
			}
		}
	}

	private class FundraiserRequester {
		/**
		 * Null while paused. Every request method returns early when it is null, and callbacks
		 * check it before touching the screen.
		 */
		private Activity activity;

		void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false without any dialog when no activity is attached. When the device is
		 * offline, it also hides progress, clears busy and shows a network dialog before returning
		 * false.
		 */
		boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				/* Network not available */
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

				hideProgressIndicator();
				busy = false;
				showAlertDialog(
						createAlertDialogBuilder()
								.setTitle(R.string.network_not_available_title)
								.setMessage(R.string.network_not_available_msg)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Dismisses the dialog held in the inherited alertDialog
										// field.
										alertDialog.dismiss();
									}
								})
				);

				return false;
			}

			return true;
		}

		/**
		 * Sends the delete request. On status 200 it shows a toast, logs an analytics event and
		 * closes this screen; otherwise it shows the server message or a generic failure.
		 */
		void deleteFundraiser(final String event_id) {
			Logger.logLine(TAG, "deleteFundraiser()");

			// A request already in flight makes this call do nothing.
			if (!busy) {
				busy = true;
				if (this.activity == null) {
					busy = false;
					return;
				}

				/* Check Network availability first and then get to it */
				if (!isNetworkAvailable()) {
					busy = false;
					return;
				}

				/* Network is available */
				showProgressIndicator();
				// The service is obtained through the attached activity, so the null check above
				// must come first.
				final Call<CommonResponse> deleteFundraiserCall = RequestManager.getInstance().getFundraiserService(this.activity)
						.deleteFundraiser(event_id);
				// The call is tracked in the inherited networkCalls collection while pending;
				// every callback path that goes on removes it.
				networkCalls.add(deleteFundraiserCall);
				deleteFundraiserCall.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						// Runs when onPause has cleared the activity and this screen is not
						// finishing: it hides progress, clears busy and untracks the call, and the
						// next check then returns.
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						// Delete and report also stop when the attached activity is finishing.
						if (activity == null || activity.isFinishing()) {
							return;
						}

						networkCalls.remove(call);
						busy = false;
						hideProgressIndicator();

						Logger.logMessage(TAG, "deleteFundraiser(): ERROR Case");
						// Canceled calls end silently; only real failures show the delete error
						// dialog.
						if (!call.isCanceled()) {
							showAlertDialog(
									createAlertDialogBuilder()
											.setTitle(R.string.app_name)
											.setMessage(R.string.network_error_fundraiser_delete_failed)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											})
							);
						}
					}

					@Override
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						if (activity == null || activity.isFinishing()) {
							return;
						}

						networkCalls.remove(call);
						busy = false;

						Logger.logMessage(TAG, "deleteFundraiser(): Success Case");

						// Success requires both HTTP success and status 200 in the body; a non-200
						// body shows the server's message when one is present.
						if (response != null && response.isSuccessful()) {
							final CommonResponse responseData = response.body();
							if (responseData != null) {
								if (responseData.status == 200) {
									Logger.logMessage(TAG, "deleteFundraiser : success 200");

									ToastUtils.showToast(R.string.fundraiser_deleted, FundraiserDetailActivity.this, false);
									AnalyticsEvents.logScheduleEvent(activity, "fundraiser_deleted", null, event_id, null);

									/* Event Removed, so close UI */
									FundraiserDetailActivity.this.finish();
								} else {
									Logger.logMessage(TAG, "deleteFundraiser(): Success Case: error case");
									hideProgressIndicator();

									/* Error case */
									if (responseData.error != null) {
										Logger.logMessage(TAG, "code = " + responseData.error.code);
										Logger.logMessage(TAG, "msg = " + responseData.error.msg);
										showMessageText(responseData.error.msg);
									}
								}
							} else {
								hideProgressIndicator();
							}
						} else {
							/* Server side error */
							hideProgressIndicator();

							if (response != null) {
								Logger.logMessage(TAG, "deleteFundraiser(): Un-success Case: " + response.message());
								// For HTTP errors, the error body is parsed as a CommonResponse;
								// its message is shown when present, otherwise the generic delete
								// failure text.
								final CommonResponse responseData = ResponseParser.parseCommonResponse(response.errorBody());
								if (responseData != null && responseData.error != null) {
									Logger.logMessage(TAG, "code = " + responseData.error.code);
									Logger.logMessage(TAG, "msg = " + responseData.error.msg);
									showMessageText(responseData.error.msg);
								} else {
									showMessageRes(R.string.network_error_fundraiser_delete_failed);
								}
							} else {
								Logger.logMessage(TAG, "deleteFundraiser(): Un-success Case");
								showMessageRes(R.string.network_error_fundraiser_delete_failed);
							}
						}
					}
				});
			}
		}

		/**
		 * Fetches the fundraiser for fundraiserId and hands a status-200 body to RenderHandler;
		 * other outcomes show a server message or the network error text.
		 */
		void getEventDetail() {
			Logger.logMessage(TAG, "getEventDetail()");

			if (!busy) {
				busy = true;
				if (activity == null) {
					busy = false;
					return;
				}

				/* Check Network availability, if available then get from network */
				if (!isNetworkAvailable()) {
					busy = false;
					return;
				}

				/* Network is available, download from network */
				showProgressIndicator();
				final Call<FundraiserGetResponse> getFundraiserDetailCall = RequestManager.getInstance().getFundraiserService(activity)
						.getFundraiser(fundraiserId);
				networkCalls.add(getFundraiserDetailCall);
				getFundraiserDetailCall.enqueue(new Callback<FundraiserGetResponse>() {
					@Override
					public void onFailure(Call<FundraiserGetResponse> call, Throwable t) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						// Unlike delete and report, this callback checks only for a null activity,
						// not for finishing.
						if (activity == null) {
							return;
						}

						networkCalls.remove(call);
						busy = false;
						// busy has just been cleared, so the menu is rebuilt to show the refresh
						// and options items again.
						refreshOptionsMenu();
						Logger.logMessage(TAG, "getEventDetail(): ERROR Case");

						if (!call.isCanceled()) {
							showAlertDialog(
									createAlertDialogBuilder()
											.setTitle(R.string.app_name)
											.setMessage(R.string.network_error)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													alertDialog.dismiss();
												}
											})
							);
						}

						// Progress is hidden after the dialog on every path that gets this far.
						hideProgressIndicator();
					}

					@Override
					public void onResponse(Call<FundraiserGetResponse> call, Response<FundraiserGetResponse> response) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						if (activity == null) {
							return;
						}

						networkCalls.remove(call);
						busy = false;
						// The menu is rebuilt before rendering; RenderHandler rebuilds it again
						// once the title is filled.
						refreshOptionsMenu();
						Logger.logMessage(TAG, "getEventDetail(): Success Case");

						if (response != null && response.isSuccessful()) {
							final FundraiserGetResponse responseData = response.body();
							if (responseData != null) {
								if (responseData.status == 200) {
									Logger.logMessage(TAG, "Event detail downloaded");
									// Posts message 1 with the body. Rendering happens later on
									// the handler's looper, which then hides progress.
									renderHandler.sendMessage(renderHandler.obtainMessage(1, responseData));
								} else {
									Logger.logMessage(TAG, "getEventDetail(): Success Case: error case");

									/* Error case */
									if (responseData.error != null) {
										Logger.logMessage(TAG, "code = " + responseData.error.code);
										Logger.logMessage(TAG, "msg = " + responseData.error.msg);
										showMessageText(responseData.error.msg);
									}

									// Non-200 bodies leave the screen as it was and only hide
									// progress after any message.
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
							}
						} else {
							/* Server side error */
							hideProgressIndicator();
							if (response != null) {
								Logger.logMessage(TAG, "getEventDetail(): Un-success Case: " + response.message());
								final CommonResponse responseData = ResponseParser.parseCommonResponse(response.errorBody());
								if (responseData != null && responseData.error != null) {
									Logger.logMessage(TAG, "code = " + responseData.error.code);
									Logger.logMessage(TAG, "msg = " + responseData.error.msg);
									showMessageText(responseData.error.msg);
								} else {
									showMessageRes(R.string.network_error);
								}
							} else {
								Logger.logMessage(TAG, "getEventDetail(): Un-success Case");
								showMessageRes(R.string.network_error);
							}
						}
					}
				});
			}
		}

		/**
		 * Sends the abuse report with the user's feedback. On status 200 it thanks the user and
		 * logs an analytics event, and the screen stays open.
		 */
		void reportAbuse(final String fundraiser_id, final String feedback) {
			Logger.logLine(TAG, "reportAbuse()");

			if (!busy) {
				busy = true;
				if (this.activity == null) {
					busy = false;
					return;
				}

				/* Check Network availability first and then get to it */
				if (!isNetworkAvailable()) {
					busy = false;
					return;
				}

				/* Network is available */
				showProgressIndicator();
				final Call<CommonResponse> reportFundraiserCall = RequestManager.getInstance().getFundraiserService(this.activity)
						.reportAbuse(fundraiser_id, feedback);
				networkCalls.add(reportFundraiserCall);
				reportFundraiserCall.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						// Stops when the activity is detached or finishing, after the cleanup
						// above when the activity was detached.
						if (activity == null || activity.isFinishing()) {
							return;
						}

						networkCalls.remove(call);
						busy = false;
						hideProgressIndicator();

						Logger.logMessage(TAG, "reportAbuse(): ERROR Case");
						// As with delete, a canceled call shows no dialog.
						if (!call.isCanceled()) {
							showAlertDialog(
									createAlertDialogBuilder()
											.setTitle(R.string.app_name)
											.setMessage(R.string.network_error_fundraiser_report_abuse_failed)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											})
							);
						}
					}

					@Override
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							busy = false;
							networkCalls.remove(call);
						}

						if (activity == null || activity.isFinishing()) {
							return;
						}

						networkCalls.remove(call);
						busy = false;

						Logger.logMessage(TAG, "reportAbuse(): Success Case");

						if (response != null && response.isSuccessful()) {
							final CommonResponse responseData = response.body();
							if (responseData != null) {
								// Success keeps the screen open; only progress, a toast and the
								// analytics event follow.
								if (responseData.status == 200) {
									Logger.logMessage(TAG, "reportAbuse : success 200");

									hideProgressIndicator();
									ToastUtils.showToast(R.string.thanks_for_feedback, FundraiserDetailActivity.this, false);
									AnalyticsEvents.logScheduleEvent(activity, "fundraiser_report_abuse", null, fundraiser_id, null);
								} else {
									Logger.logMessage(TAG, "reportAbuse(): Success Case: error case");
									hideProgressIndicator();

									/* Error case */
									if (responseData.error != null) {
										Logger.logMessage(TAG, "code = " + responseData.error.code);
										Logger.logMessage(TAG, "msg = " + responseData.error.msg);
										showMessageText(responseData.error.msg);
									}
								}
							} else {
								hideProgressIndicator();
							}
						} else {
							/* Server side error */
							hideProgressIndicator();

							if (response != null) {
								Logger.logMessage(TAG, "reportAbuse(): Un-success Case: " + response.message());
								// HTTP errors show the parsed server message or the generic report
								// failure text.
								final CommonResponse responseData = ResponseParser.parseCommonResponse(response.errorBody());
								if (responseData != null && responseData.error != null) {
									Logger.logMessage(TAG, "code = " + responseData.error.code);
									Logger.logMessage(TAG, "msg = " + responseData.error.msg);
									showMessageText(responseData.error.msg);
								} else {
									showMessageRes(R.string.network_error_fundraiser_report_abuse_failed);
								}
							} else {
								Logger.logMessage(TAG, "reportAbuse(): Un-success Case");
								showMessageRes(R.string.network_error_fundraiser_report_abuse_failed);
							}
						}
					}
				});
			}
		}
	}
}
