/*
 * Lists a team's payment reminders fetched from a payment service, and lets the user pull to
 * refresh, view a reminder's message, delete one after confirmation, or open
 * PaymentReminderActivity to add one. The nested ReminderController and ReminderAdapter reach the
 * activity's views and flags through the static instance field rather than holding their own
 * references. The controller starts Retrofit calls, claims the shared loading flag so a second
 * request is dropped, and keeps each call in networkCalls until its callback removes it. Lifecycle
 * methods attach the controller in onCreate, onResume and onActivityResult and detach it in
 * onPause. A callback that arrives while the controller is detached only resets the progress,
 * refresh and loading state. Each dialog shown is stored in the single dialog field, which onPause
 * dismisses.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentReminder;
import com.brirorix.instateam.model.PaymentReminderListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Team and member ids and names come from the launching intent or from saved state and are passed
 * on to PaymentReminderActivity; the reminder list itself is not saved and is fetched again
 * whenever the activity is created.
 */
public class PaymentReminderListActivity extends BaseActivity {
	private static final String TAG = "PaymentReminderListActivity";
	// Currently active instance, used by the controller callbacks and the list rows
	static PaymentReminderListActivity instance;
	private CustomRecyclerView recyclerView;
	private ReminderAdapter adapter;
	/**
	 * Holds the dialog currently on screen; each new dialog replaces it, and onPause dismisses it.
	 */
	AlertDialog dialog;
	/**
	 * True until the first list load that returns status 200; it is saved and restored, so an
	 * activity recreated after that load does not open the create screen again from onCreate.
	 */
	private boolean fetchOnce;
	private ReminderController reminderController;
	private String teamId, teamName, memberName, memberId, defaultMessage;
	private GeneralSwipeRefreshLayout swipeRefresh;
	/**
	 * Busy flag shared by list loads and deletes: set before a request starts, cleared by its
	 * callbacks and by the no-network and detached exits, and any new request is dropped while it
	 * is true.
	 */
	private boolean loading;
	/**
	 * Set when the create screen returns RESULT_OK with data; onResume then reloads once and
	 * clears it.
	 */
	public boolean refreshOnResume;
	/**
	 * Reminder picked with Delete in the row menu, kept here until the user answers the
	 * confirmation dialog with id 116.
	 */
	PaymentReminder reminderToDelete;

	/**
	 * Looks up the list and refresh views, gives the list a linear layout manager, and wires
	 * pull-to-refresh to a list load.
	 */
	private void bindViews() {
		Logger.logMessage(TAG, "bindViews()");
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		this.recyclerView = (CustomRecyclerView) this.findViewById(R.id.RecyclerView);
		this.swipeRefresh = (GeneralSwipeRefreshLayout) this.findViewById(R.id.SwipeRefreshLayout);
		this.recyclerView.setLayoutManager(layoutManager);
		this.swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				// The refresh layout asks this before it starts a pull; returning true hands the
				// gesture to the list instead.
				final int itemCount = (adapter != null) ? adapter.getItemCount() : 0;
				// With 5 items and the first fully visible row at position 2 the list can still
				// scroll up, so there is no refresh; with row 0 fully visible and its top at 0,
				// every clause is false and the pull starts a refresh. A first child whose top is
				// greater than 0 also blocks the pull.
				final boolean canScrollUp = (itemCount != 0) && layoutManager.findFirstCompletelyVisibleItemPosition() != 0
						|| (itemCount == 0) && layoutManager.findFirstCompletelyVisibleItemPosition() > 0
						|| layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0;
				return canScrollUp;
			}
		});
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage(TAG, "onRefresh()");
				// Passes true, so a refresh that returns an empty list also opens the create
				// screen, as the first load does.
				getReminderController().loadReminders(true);
			}
		});
		this.swipeRefresh.setColorSchemeResources(R.color.accent_color);
	}

	/**
	 * Creates the controller lazily on first use; the same controller then serves this activity
	 * object for its whole life.
	 */
	private ReminderController getReminderController() {
		if (this.reminderController == null) {
			this.reminderController = new ReminderController();
		}
		return this.reminderController;
	}

	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds and shows a dialog from the title and message in the bundle; when either key is
	 * missing it only logs and shows nothing.
	 */
	final void showAlertDialog(final int dialogId, final Bundle bundle) {
		if (bundle != null && bundle.containsKey("PaymentReminderListActivity#DIALOG_TITLE") && bundle.containsKey("PaymentReminderListActivity#DIALOG_MESSAGE")) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
					// Swallow the search key while the dialog is shown
					return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
				}
			});
			builder.setTitle(bundle.getString("PaymentReminderListActivity#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("PaymentReminderListActivity#DIALOG_MESSAGE"));
			// Id 1 gives a lone OK button, and id 116 gives a Yes/No confirmation whose Yes
			// deletes reminderToDelete; any other id shows the title and message with no buttons.
			switch (dialogId) {
				case 1: {
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							PaymentReminderListActivity.this.dialog.dismiss();
						}
					});
					break;
				}
				case 116: {
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PaymentReminderListActivity.this.dialog.dismiss();
							// The dialog is dismissed first, then the delete starts; the reminder
							// is the one stored when Delete was chosen in the row menu.
							getReminderController().deleteReminder(reminderToDelete);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PaymentReminderListActivity.this.dialog.dismiss();
						}
					});
					break;
				}
			}
			// A dialog still showing is dismissed before the field is overwritten, so the activity
			// never loses its reference to a dialog that is still open.
			if (this.dialog != null) {
				this.dialog.dismiss();
			}
			this.dialog = builder.create();
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.show();
		} else {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
		}
	}

	/**
	 * Re-attaches the controller and restores the static instance before anything else, since a
	 * result can arrive before onResume and the callbacks need both.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		this.getReminderController().setActivity(this);
		PaymentReminderListActivity.instance = this;
		// Request code 1 is used for PaymentReminderActivity both from the menu and from the
		// automatic launch after an empty first load. A RESULT_OK with an intent schedules a
		// reload in onResume, a RESULT_OK without one closes this list, and other result codes
		// change nothing.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_REFRESH_ITEM");
				if (data != null) {
					Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_REFRESH_ITEM: intent valid");
					this.refreshOnResume = true;
				} else {
					this.finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saved state, when present, takes priority over the intent and also restores the default
	 * message and fetchOnce; from the intent only ids and names are read, so fetchOnce stays true
	 * on a fresh start.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		this.setContentView(R.layout.activity_payment_reminder_list);
		PaymentReminderListActivity.instance = this;
		this.fetchOnce = true;
		if (savedInstanceState != null) {
			this.teamId = savedInstanceState.getString("PaymentReminderListActivity#TEAM_ID");
			this.teamName = savedInstanceState.getString("PaymentReminderListActivity#TEAM_NAME");
			this.memberName = savedInstanceState.getString("PaymentReminderListActivity#MEMBER_NAME");
			this.memberId = savedInstanceState.getString("PaymentReminderListActivity#MEMBER_ID");
			this.defaultMessage = savedInstanceState.getString("PaymentReminderListActivity#DEFAULT_REMINDER_MESSAGE");
			this.fetchOnce = savedInstanceState.getBoolean("PaymentReminderListActivity#GET_REMINDER_LIST_ONCE");
		} else {
			final Intent intent = this.getIntent();
			if (intent != null) {
				this.teamId = intent.getStringExtra("PaymentReminderListActivity#TEAM_ID");
				this.teamName = intent.getStringExtra("PaymentReminderListActivity#TEAM_NAME");
				this.memberId = intent.getStringExtra("PaymentReminderListActivity#MEMBER_ID");
				this.memberName = intent.getStringExtra("PaymentReminderListActivity#MEMBER_NAME");
			}
		}
		this.bindViews();
		this.initActionBar();
		// The controller must be attached before the load, otherwise loadReminders takes its
		// detached path and fetches nothing.
		this.getReminderController().setActivity(this);
		this.getReminderController().loadReminders(this.fetchOnce);
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// Clearing first keeps repeated calls from adding the add-item entry twice.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine(TAG, "onDestroy()");
		RequestManager.getInstance().resetPaymentService();
		// The static instance is cleared only while it still points to this object, so a newer
		// activity that has already taken over keeps its reference.
		if (PaymentReminderListActivity.instance == this) {
			PaymentReminderListActivity.instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			// Opens the create screen with the recipient field locked and the default message from
			// the last successful load; member id and name go along only when both are non-empty,
			// and request code 1 routes the result to onActivityResult.
			case R.id.menu_add_item: {
				final Intent intent = new Intent(this, PaymentReminderActivity.class);
				intent.putExtra("PaymentReminderActivity#TEAM_NAME", this.teamName);
				intent.putExtra("PaymentReminderActivity#TEAM_ID", this.teamId);
				intent.putExtra("PaymentReminderActivity#DEFAULT_MESSAGE", this.defaultMessage);
				intent.putExtra("PaymentReminderActivity#DISABLE_TO_FIELD_EDIT", true);
				if (!TextUtils.isEmpty(instance.memberId) && !TextUtils.isEmpty(instance.memberName)) {
					intent.putExtra("PaymentReminderActivity#MEMBER_ID", instance.memberId);
					intent.putExtra("PaymentReminderActivity#MEMBER_NAME", instance.memberName);
				}
				this.startActivityForResult(intent, 1);
				break;
			}
			case android.R.id.home: {
				this.finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses any open dialog and detaches the controller; a callback that lands while detached
	 * only resets the progress, refresh and loading state and leaves the list untouched.
	 */
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		this.getReminderController().setActivity(null);
		super.onPause();
	}

	/**
	 * Reattaches the controller, then runs the reload requested by onActivityResult once, passing
	 * false so an empty result does not reopen the create screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.getReminderController().setActivity(this);
		Logger.logMessage(TAG, "onResume()");
		if (this.refreshOnResume) {
			this.refreshOnResume = false;
			this.getReminderController().loadReminders(false);
		}
	}

	/**
	 * Saves the same keys that onCreate reads back; the adapter's list is not part of the saved
	 * state.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		Logger.logMessage(TAG, "onSaveInstanceState()");
		savedInstanceState.putString("PaymentReminderListActivity#TEAM_ID", this.teamId);
		savedInstanceState.putString("PaymentReminderListActivity#TEAM_NAME", this.teamName);
		savedInstanceState.putString("PaymentReminderListActivity#DEFAULT_REMINDER_MESSAGE", this.defaultMessage);
		savedInstanceState.putBoolean("PaymentReminderListActivity#GET_REMINDER_LIST_ONCE", this.fetchOnce);
		savedInstanceState.putString("PaymentReminderListActivity#MEMBER_ID", this.memberId);
		savedInstanceState.putString("PaymentReminderListActivity#MEMBER_NAME", this.memberName);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs the list and delete requests. It holds only the attached activity and reaches every
	 * view and flag through the static instance; a null activity means detached, so new requests
	 * are refused and callbacks only clean up.
	 */
	public static class ReminderController {
		private Activity activity;

		/**
		 * Returns false when detached without touching any state. When there is no connection, it
		 * also undoes the busy state the caller set and shows dialog id 1, so callers simply
		 * return on false.
		 */
		private boolean isNetworkAvailable() {
			if (this.activity == null) {
				return false;
			}
			if (!NetworkUtils.isConnected(this.activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loading = false;
				if (instance.swipeRefresh != null) {
					instance.swipeRefresh.setRefreshing(false);
				}
				final Bundle b = new Bundle(2);
				b.putString("PaymentReminderListActivity#DIALOG_TITLE", this.activity.getResources().getString(R.string.network_not_available_title));
				b.putString("PaymentReminderListActivity#DIALOG_MESSAGE", this.activity.getResources().getString(R.string.network_not_available_msg));
				instance.showAlertDialog(1, b);
				return false;
			}
			return true;
		}

		/**
		 * Order matters: the detached check comes first, then the busy flag is claimed, then the
		 * connection is checked, which releases the flag again when offline. A delete or load
		 * started while another request is running is ignored.
		 */
		public void deleteReminder(final PaymentReminder reminder) {
			Logger.logLine(TAG, "deletePaymentReminder()");
			if (this.activity == null) {
				return;
			}
			if (!instance.loading) {
				instance.loading = true;
			} else {
				return;
			}
			if (!this.isNetworkAvailable()) {
				return;
			}
			instance.showProgressIndicator();
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getPaymentService(this.activity).deletePaymentReminder(reminder.reminderId);
			// Tracked in networkCalls until one of the callbacks below removes it.
			instance.networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(final Call<CommonResponse> apiCall, Response<CommonResponse> response) {
					// Callback while detached: stop the indicators and release the busy flag on
					// the current instance, then drop the result.
					if (instance != null && ReminderController.this.activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
						instance.networkCalls.remove(apiCall);
					}
					if (ReminderController.this.activity == null) {
						return;
					}
					instance.networkCalls.remove(apiCall);
					instance.loading = false;
					Logger.logMessage(TAG, "deletePaymentReminder(): Success Case");
					// A body status of 200 removes the row locally instead of refetching; the list
					// is loaded again only when no adapter exists yet. Other statuses show the
					// server's error text when there is one.
					if (response != null && response.isSuccessful()) {
						final CommonResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == 200) {
								Logger.logMessage(TAG, "deletePaymentReminder : success 200");
								if (instance.adapter != null) {
									instance.adapter.removeReminder(reminder);
								} else {
									ReminderController.this.loadReminders(false);
								}
							} else {
								Logger.logMessage(TAG, "deletePaymentReminder(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									instance.showMessageText(commonResponse.error.msg);
								}
							}
						}
					} else if (response != null) {
						Logger.logMessage(TAG, "deletePaymentReminder(): Un-success Case: " + response.message());
						final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
						if (errorResponse != null && errorResponse.error != null) {
							Logger.logMessage(TAG, "code = " + errorResponse.error.code);
							Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
							instance.showMessageText(errorResponse.error.msg);
						} else {
							instance.showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage(TAG, "deletePaymentReminder(): Un-success Case");
						instance.showMessageRes(R.string.network_error);
					}
					// Every attached response path reaches this point, so the progress indicator
					// and refresh spinner stop after the result is handled.
					instance.hideProgressIndicator();
					if (instance.swipeRefresh != null) {
						instance.swipeRefresh.setRefreshing(false);
					}
				}

				@Override
				public void onFailure(final Call<CommonResponse> apiCall, final Throwable t) {
					if (instance != null && ReminderController.this.activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
						instance.networkCalls.remove(apiCall);
					}
					if (ReminderController.this.activity == null) {
						return;
					}
					instance.networkCalls.remove(apiCall);
					if (instance.swipeRefresh != null) {
						instance.swipeRefresh.setRefreshing(false);
					}
					instance.loading = false;
					instance.hideProgressIndicator();
					Logger.logMessage(TAG, "deletePaymentReminder(): ERROR Case");
					// A canceled call also ends in onFailure; the error dialog appears only when
					// the call was not canceled.
					if (!apiCall.isCanceled()) {
						final Bundle b = new Bundle(2);
						b.putString("PaymentReminderListActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
						b.putString("PaymentReminderListActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
						instance.showAlertDialog(1, b);
					}
				}
			});
		}

		/**
		 * Fetches the current team's reminders; the fetchOnce argument only decides whether an
		 * empty result opens the create screen. A call made while busy is dropped, so a swipe
		 * refresh or an onResume reload does nothing while a delete is running.
		 */
		public void loadReminders(final boolean fetchOnce) {
			Logger.logLine(TAG, "loadPaymentReminderList(): refresh = " + instance.loading);
			if (instance.loading) {
				return;
			}
			if (instance.swipeRefresh != null) {
				// Stops the spinner started by a pull gesture at once; the progress indicator
				// shown below takes its place.
				instance.swipeRefresh.setRefreshing(false);
			}
			instance.loading = true;
			if (this.activity == null) {
				instance.hideProgressIndicator();
				instance.loading = false;
				if (instance.swipeRefresh != null) {
					instance.swipeRefresh.setRefreshing(false);
				}
				return;
			}
			if (!this.isNetworkAvailable()) {
				return;
			}
			instance.showProgressIndicator();
			// Resources are captured now so that the failure callback can build its dialog text
			// from them.
			final Resources res = instance.getResources();
			final Call<PaymentReminderListResponse> call = RequestManager.getInstance().getPaymentService(this.activity).getPaymentReminderList(instance.teamId);
			instance.networkCalls.add(call);
			call.enqueue(new Callback<PaymentReminderListResponse>() {
				@Override
				public void onResponse(final Call<PaymentReminderListResponse> apiCall, Response<PaymentReminderListResponse> response) {
					// Same detached handling as for deletes: reset the state and ignore the
					// response.
					if (instance != null && ReminderController.this.activity == null) {
						instance.hideProgressIndicator();
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
						instance.loading = false;
						instance.networkCalls.remove(apiCall);
					}
					if (ReminderController.this.activity == null) {
						return;
					}
					instance.networkCalls.remove(apiCall);
					instance.loading = false;
					Logger.logMessage(TAG, "loadPaymentReminderList(): Success Case");
					if (response != null && response.isSuccessful()) {
						final PaymentReminderListResponse paymentReminderListResponse = response.body();
						if (paymentReminderListResponse != null) {
							if (paymentReminderListResponse.status == 200) {
								Logger.logMessage(TAG, "loadPaymentReminderList : success 200");
								// A missing or empty defaultMsg is stored as an empty string,
								// which is what the create screen then receives.
								instance.defaultMessage = ((paymentReminderListResponse.defaultMsg != null) && !TextUtils.isEmpty(paymentReminderListResponse.defaultMsg)) ? paymentReminderListResponse.defaultMsg : "";
								instance.fetchOnce = false;
								// The adapter is created on the first successful load and reused
								// afterwards; its constructor and setReminders both update the
								// empty-list text.
								if (instance.adapter != null) {
									instance.adapter.setReminders(paymentReminderListResponse.reminders);
									instance.adapter.notifyDataSetChanged();
								} else {
									instance.adapter = instance.new ReminderAdapter(paymentReminderListResponse.reminders);
									instance.recyclerView.setAdapter(instance.adapter);
								}
								// With no reminders yet, go straight to creating one
								if (fetchOnce && (paymentReminderListResponse.reminders == null || paymentReminderListResponse.reminders.isEmpty())) {
									((MainApplication) instance.getApplication()).notificationItems = null;
									// The create screen receives the same extras as from the menu,
									// with request code 1 so its result reaches onActivityResult.
									final Intent i = new Intent(instance, PaymentReminderActivity.class);
									i.putExtra("PaymentReminderActivity#TEAM_NAME", instance.teamName);
									i.putExtra("PaymentReminderActivity#TEAM_ID", instance.teamId);
									i.putExtra("PaymentReminderActivity#DISABLE_TO_FIELD_EDIT", true);
									i.putExtra("PaymentReminderActivity#DEFAULT_MESSAGE", instance.defaultMessage);
									if (!TextUtils.isEmpty(instance.memberId) && !TextUtils.isEmpty(instance.memberName)) {
										i.putExtra("PaymentReminderActivity#MEMBER_ID", instance.memberId);
										i.putExtra("PaymentReminderActivity#MEMBER_NAME", instance.memberName);
									}
									instance.startActivityForResult(i, 1);
								}
							} else {
								Logger.logMessage(TAG, "loadPaymentReminderList(): Success Case: error case");
								if (paymentReminderListResponse.error != null) {
									Logger.logMessage(TAG, "code = " + paymentReminderListResponse.error.code);
									Logger.logMessage(TAG, "msg = " + paymentReminderListResponse.error.msg);
									instance.showMessageText(paymentReminderListResponse.error.msg);
								}
							}
						}
						// For a successful HTTP response, the indicators stop after the body is
						// handled, whatever status it carried.
						instance.hideProgressIndicator();
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
					} else {
						// For a non-successful or missing response, the indicators stop first,
						// then an error message is chosen the same way as for deletes.
						instance.hideProgressIndicator();
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
						if (response != null) {
							Logger.logMessage(TAG, "loadPaymentReminderList(): Un-success Case: " + response.message());
							final CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (commonResponse != null && commonResponse.error != null) {
								Logger.logMessage(TAG, "code = " + commonResponse.error.code);
								Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
								instance.showMessageText(commonResponse.error.msg);
							} else {
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG, "loadPaymentReminderList(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(final Call<PaymentReminderListResponse> apiCall, final Throwable t) {
					if (instance != null && ReminderController.this.activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						if (instance.swipeRefresh != null) {
							instance.swipeRefresh.setRefreshing(false);
						}
						instance.networkCalls.remove(apiCall);
					}
					if (ReminderController.this.activity == null) {
						return;
					}
					if (instance.swipeRefresh != null) {
						instance.swipeRefresh.setRefreshing(false);
					}
					instance.networkCalls.remove(apiCall);
					instance.loading = false;
					instance.hideProgressIndicator();
					Logger.logMessage(TAG, "loadPaymentReminderList(): ERROR Case");
					// Same check as in deleteReminder: canceled calls get no dialog.
					if (!apiCall.isCanceled()) {
						final Bundle b = new Bundle(2);
						b.putString("PaymentReminderListActivity#DIALOG_TITLE", res.getString(R.string.app_name));
						b.putString("PaymentReminderListActivity#DIALOG_MESSAGE", res.getString(R.string.network_error));
						instance.showAlertDialog(1, b);
					}
				}
			});
		}

		/**
		 * Called with the activity when it becomes usable and with null from onPause; the
		 * callbacks read this field when they run, not when their call was enqueued.
		 */
		public void setActivity(final Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Shows the list it is given without copying it, so removeReminder changes the list received
	 * from the response. It also switches the current instance's empty-list text on and off.
	 */
	class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {
		public List<PaymentReminder> reminders;

		public ReminderAdapter(final List<PaymentReminder> reminders) {
			this.reminders = reminders;
			this.updateEmptyView();
		}

		@Override
		public void onBindViewHolder(final ReminderViewHolder holder, final int position) {
			final PaymentReminder item = this.reminders.get(position);
			if (item != null) {
				// A new listener on each bind ties the row to the reminder it shows now.
				holder.itemView.setOnClickListener(new ReminderClickListener(item));
				holder.itemNameView.setText(item.itemName);
				holder.itemNameView.setVisibility(TextUtils.isEmpty(item.itemName) ? View.GONE : View.VISIBLE);
				// item.time is read as milliseconds since the epoch. The pattern gives the
				// abbreviated month, two-digit day, year, full weekday and 12-hour time with
				// AM/PM, in US English whatever the device locale.
				final Date date = new Date(item.time);
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, EEEE, h:mm a", Locale.US);
				holder.titleView.setText(String.format(instance.getResources().getString(R.string.scheduled_x), simpleDateFormat.format(date)));
				if (!TextUtils.isEmpty(item.message)) {
					holder.messageView.setText(item.message);
					holder.messageView.setVisibility(View.VISIBLE);
				} else {
					holder.messageView.setVisibility(View.GONE);
				}
				if (item.creator != null && !TextUtils.isEmpty(item.creator.name)) {
					// The localized word for "you" is passed to the creator's name helper; the
					// line is hidden when there is no creator or the creator's name is empty.
					holder.creatorView.setText(String.format(instance.getResources().getString(R.string.created_by_label), item.creator.getFullNameWithYouIndicator(instance.getResources().getString(R.string.you))));
					holder.creatorView.setVisibility(View.VISIBLE);
				} else {
					holder.creatorView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public ReminderViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new ReminderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_payment_reminder_list, parent, false));
		}

		/**
		 * Finds the reminder by equals, removes it and redraws all rows; when it was the last one,
		 * the empty-list text is shown. Hiding that text again is left to updateEmptyView.
		 */
		public void removeReminder(final PaymentReminder reminderToRemove) {
			int position = this.reminders.indexOf(reminderToRemove);
			this.reminders.remove(position);
			this.notifyDataSetChanged();
			if (this.reminders.isEmpty()) {
				instance.findViewById(R.id.TextView_empty_list).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			// A null list, as from a response without reminders, counts as empty.
			return (this.reminders == null) ? 0 : this.reminders.size();
		}

		public void updateEmptyView() {
			if (this.reminders == null || this.reminders.isEmpty()) {
				instance.findViewById(R.id.TextView_empty_list).setVisibility(View.VISIBLE);
			} else {
				instance.findViewById(R.id.TextView_empty_list).setVisibility(View.GONE);
			}
		}

		/**
		 * Replaces the list reference, then refreshes both the empty-list text and the rows.
		 */
		public void setReminders(final List<PaymentReminder> reminders) {
			this.reminders = reminders;
			this.updateEmptyView();
			this.notifyDataSetChanged();
		}

		/**
		 * Caches the row's four text views once, so binding does no view lookups.
		 */
		public class ReminderViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public TextView itemNameView;
			public TextView titleView;
			public TextView messageView;
			public TextView creatorView;

			public ReminderViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				this.itemNameView = (TextView) itemView.findViewById(R.id.TextView_item_name);
				this.titleView = (TextView) itemView.findViewById(R.id.TextView_title);
				this.messageView = (TextView) itemView.findViewById(R.id.TextView_message);
				this.creatorView = (TextView) itemView.findViewById(R.id.TextView_creator);
			}
		}

		/**
		 * Opens a two-entry menu, View then Delete, for the reminder bound to the tapped row.
		 */
		class ReminderClickListener implements View.OnClickListener {
			final PaymentReminder reminder;

			ReminderClickListener(final PaymentReminder reminder) {
				this.reminder = reminder;
			}

			@Override
			public void onClick(View view) {
				List<String> actionItemList = new ArrayList<>();
				actionItemList.add(getResources().getString(R.string.view));
				actionItemList.add(getResources().getString(R.string.delete));
				final AlertDialog.Builder builder = new AlertDialog.Builder(PaymentReminderListActivity.instance);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
					}
				});
				final Resources resources = PaymentReminderListActivity.instance.getResources();
				// Always true with the two entries added above.
				if (actionItemList.size() > 0) {
					final String[] items = actionItemList.toArray(new String[actionItemList.size()]);
					builder.setItems(items, new ActionItemListener(items, resources));
					// Replaces any dialog the activity holds, as showAlertDialog does.
					if (PaymentReminderListActivity.instance.dialog != null) {
						PaymentReminderListActivity.instance.dialog.dismiss();
					}
					PaymentReminderListActivity.instance.dialog = builder.create();
					PaymentReminderListActivity.instance.dialog.setCanceledOnTouchOutside(true);
					PaymentReminderListActivity.instance.dialog.show();
				}
			}

			/**
			 * Maps a tapped entry back to its action by comparing its label, ignoring case, with
			 * the localized View and Delete strings rather than by its index.
			 */
			class ActionItemListener implements DialogInterface.OnClickListener {
				final String[] items;
				final Resources resources;

				ActionItemListener(String[] items, Resources resources) {
					this.items = items;
					this.resources = resources;
				}

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The menu closes before either follow-up dialog opens.
					dialog.dismiss();
					if (items[which].equalsIgnoreCase(this.resources.getString(R.string.delete))) {
						// Stored on the activity because the Yes button of the confirmation reads
						// it later.
						reminderToDelete = reminder;
						final Bundle b = new Bundle(2);
						b.putString("PaymentReminderListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						b.putString("PaymentReminderListActivity#DIALOG_MESSAGE", getResources().getString(R.string.want_to_remove_reminder));
						instance.showAlertDialog(116, b);
					} else if (items[which].equalsIgnoreCase(this.resources.getString(R.string.view))) {
						// Reuses the edit-box dialog layout with its input hidden, showing the
						// message read-only and scrollable, with every kind of link Linkify
						// detects made clickable.
						final AlertDialog.Builder builder = new AlertDialog.Builder(PaymentReminderListActivity.instance);
						final View dialog_content_view = LayoutInflater.from(PaymentReminderListActivity.instance).inflate(R.layout.dialog_edit_box, null);
						UiUtils.setDialogTitle(R.string.reminder, dialog_content_view.findViewById(R.id.RelativeLayout_title_container_ref));
						builder.setView(dialog_content_view);
						final View editTextView = dialog_content_view.findViewById(R.id.EditText_box);
						editTextView.setVisibility(View.GONE);
						final TextView messageTextView = (TextView) dialog_content_view.findViewById(R.id.TextView_message);
						messageTextView.setText(reminder.message);
						messageTextView.setVisibility(View.VISIBLE);
						messageTextView.setMovementMethod(new ScrollingMovementMethod());
						Linkify.addLinks(messageTextView, Linkify.ALL);
						builder.setPositiveButton(android.R.string.ok, new OkClickListener(dialog_content_view));
						// The field still points to the menu dismissed above, so it is simply
						// overwritten.
						PaymentReminderListActivity.instance.dialog = builder.create();
						PaymentReminderListActivity.instance.dialog.setOnKeyListener(new SearchKeyListener());
						PaymentReminderListActivity.instance.dialog.setCanceledOnTouchOutside(true);
						PaymentReminderListActivity.instance.dialog.show();
					}
				}

				/**
				 * Closes the message dialog and hides the soft keyboard through the dialog's view.
				 */
				class OkClickListener implements DialogInterface.OnClickListener {
					final View dialogView;

					OkClickListener(final View dialogView) {
						this.dialogView = dialogView;
					}

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						PaymentReminderListActivity.this.dialog.dismiss();
						UiUtils.hideKeyboard(PaymentReminderListActivity.instance, this.dialogView);
					}
				}

				/**
				 * Consumes the first press of the search key while the message dialog is open,
				 * like the listeners on the other dialogs.
				 */
				class SearchKeyListener implements DialogInterface.OnKeyListener {
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
					}
				}
			}
		}
	}
}
