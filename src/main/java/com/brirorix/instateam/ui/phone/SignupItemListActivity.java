/*
 * Displays the signup items of one schedule, fetched from the server by a SignupItemLoader and
 * drawn into a RecyclerView through a RenderHandler and a SignupItemAdapter. The static instance
 * field holds the current activity, and the loader, adapter, click listeners and handler read and
 * write its fields through it. The loading flag keeps two list requests from running at once. Each
 * render stores the result in MainApplication, and onResume redraws from that cache when no
 * request is running. Launch extras are saved across recreation and passed on to
 * SignupItemDetailActivity whenever an item is added or opened.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.model.SignupItemListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launch extras are read under the constant keys declared at the end of the class, while the
 * extras for SignupItemDetailActivity are written with that screen's own literal keys.
 */
public class SignupItemListActivity extends BaseActivity {

	/*
	 * UI
	 */
	private AlertDialog dialog;
	/**
	 * Shown by RenderHandler when the list has items and hidden when it is empty.
	 */
	private CustomRecyclerView recyclerView;
	
	/*
	 * DATA
	 */
	private SignupItemLoader loader;
	/**
	 * Created by RenderHandler on the first render and reused after that through setItems.
	 */
	private SignupItemAdapter adapter;
	/**
	 * A RenderHandler that receives RENDER_LIST messages from both onResume and the loader's
	 * success callback.
	 */
	private Handler handler;
	
	/**
	 * IntentExtraParam
	 */
	private String scheduleId;
	/**
	 * When true, bindViews opens the add screen at once and then sets this back to false.
	 */
	private boolean addSignupItem;
	/**
	 * Never changed here; it is only passed on to SignupItemDetailActivity.
	 */
	private ArrayList<String> selectedIds;
	private String teamId;
	private String startTime;
	private String endTime;
	/**
	 * Checked with Person.hasPrivilege(privilege, 1024) to show the add controls and to allow
	 * opening an item; it stays 0 when the extra is missing.
	 */
	private int privilege = 0;
	private boolean isForMultipleTeam;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to that activity, so a
	 * newer instance is not wiped by an older one being destroyed.
	 */
	private static SignupItemListActivity instance;

	/**
	 * This flag is set to true when load() method is called and is reset to
	 * false when response is returned from the server. This is needed to avoid
	 * multiple simultaneous load calls from the activity
	 */
	private boolean loading = false;

	/*
	 * UTILITY METHODS
	 */

	/**
	 * Binds views with the screen on first load
	 */
	private void bindViews() {
		Logger.logMessage("SignupItemListActivity", "bindViews()");

		initActionbarItems();

		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_signup_item_list);
		NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// A list request goes out only when a schedule id is known; otherwise the screen shows
		// only what onResume renders from the cache.
		if (!TextUtils.isEmpty(scheduleId)) {
			getLoader().loadSignupItemList();
		}
		// The Done button just closes the screen; it is shown only when the list has items.
		findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens the add screen right after the first bind, passing every launch extra except an
		// item index, so the detail screen treats it as a new item.
		if(addSignupItem) {
			Intent intentAdd = new Intent(SignupItemListActivity.instance, SignupItemDetailActivity.class);
			intentAdd.putExtra("SignupItemDetailActivity#SCHEDULE_ID", scheduleId);
			intentAdd.putExtra("SignupItemDetailActivity#TEAM_ID", teamId);
			intentAdd.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", privilege);
			intentAdd.putExtra("SignupItemDetailActivity#START_TIME", startTime);
			intentAdd.putExtra("SignupItemDetailActivity#END_TIME", endTime);
			intentAdd.putExtra("SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM", isForMultipleTeam);
			intentAdd.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", selectedIds);
			startActivity(intentAdd);
			// Cleared so that onSaveInstanceState stores false, and a recreated activity does not
			// open the add screen a second time.
			addSignupItem = false;
		}
	} // End bindViews()
	
	/**
	 * The loader is also created in onCreate, so this normally returns that one; the null check
	 * only covers a call that comes before it.
	 */
	private SignupItemLoader getLoader() {
		if (loader == null) {
			loader = new SignupItemLoader();
		}
		return loader;
	}

	@SuppressWarnings("deprecation")
	private void initActionbarItems() {
		Logger.logMessage("SignupItemListActivity", "initActionbarItems()");
		// The up arrow is handled in onOptionsItemSelected through android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	} // End initActionbarItems()

	/**
	 * Provides custom dialog box instead of flashy one
	 * @param dialogId
	 *            one of the values:
	 *            <ul>
	 *            <li>1</li>
	 *            <li>63</li>
	 *            </ul>
	 * @param dialogData
	 *            dialog message data. The data contains one or more of
	 *            following:
	 *            <ul>
	 *            <li>DIALOG_TITLE</li>
	 *            <li>DIALOG_MESSAGE</li>
	 *            </ul>
	 */
	private void showCustomDialog(int dialogId, Bundle dialogData) {
		// Both the title and the message keys must be present; if either one is missing, or the
		// bundle is null, nothing is shown and only a log line is written.
		if (dialogData == null || !dialogData.containsKey(instance.DIALOG_TITLE)
				|| !dialogData.containsKey(instance.DIALOG_MESSAGE)) {
			Logger.logMessage("SignupItemListActivity",
					"showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Eats the first press of the search key while the dialog is showing; every other key
		// returns false and goes to the default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		builder.setTitle(dialogData.getString(DIALOG_TITLE));
		builder.setMessage(dialogData.getString(DIALOG_MESSAGE));

		// Id 1 gives only an OK button and id 63 adds a re-login button; any other id builds a
		// dialog with a title and message but no buttons.
		switch (dialogId) {
		case 1:
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Dismisses the dialog through the field, which holds the dialog that
							// is created and stored below.
							SignupItemListActivity.this.dialog.dismiss();
						}
					});
			break;
		case 63:
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							SignupItemListActivity.this.dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.re_login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SignupItemListActivity.this.dialog.dismiss();
					// Starts LoginActivity without finishing this screen, so it stays in the back
					// stack.
					Intent loginIntent = new Intent(SignupItemListActivity.this,LoginActivity.class);
					startActivity(loginIntent);
				}
			});
			break;
		}

		/*
		 * if there is already some stored dialog, then dismiss it before
		 * launching a new one
		 */
		if (dialog != null) {
			// Only one custom dialog is kept; a dialog still open is closed before the field is
			// replaced.
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	} // End showCustomDialog()

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brirorix.instateam.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("SignupItemListActivity", "onCreate()");
		setContentView(R.layout.activity_signup_item_list);
		// Must be set before bindViews, because the loader reads instance.loading and
		// instance.scheduleId when the first request starts.
		instance = this;
		// A new loader is made for each creation, so a callback can never reach an activity from
		// before a rotation through it.
		loader = new SignupItemLoader();
		/*
		 * update reference of the loader object
		 */
		loader.setActivity(this);
		/*
		 * initialize the handler first
		 */
		handler = new RenderHandler(this);
		
		// On first launch the values come from the intent; after recreation they come from the
		// bundle written in onSaveInstanceState. A missing key leaves the field null, false or 0.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.getExtras() != null) {
					scheduleId = intent.getExtras().getString(
							SignupItemListActivity.SCHEDULE_ID);
					selectedIds = intent.getStringArrayListExtra(SignupItemListActivity.STRING_EXTRA_SELECTED_IDS);
					teamId =intent.getExtras().getString(
							SignupItemListActivity.TEAM_ID);
					addSignupItem = intent.getExtras().getBoolean(
							SignupItemListActivity.ADD_SIGNUP_ITEM);
					privilege = intent.getExtras().
							getInt(INT_EXTRA_PRIVILEGE, 0);
					startTime = intent.getExtras().getString(SignupItemListActivity.START_TIME);
					endTime = intent.getExtras().getString(SignupItemListActivity.END_TIME);
					isForMultipleTeam = intent.getExtras().getBoolean(IS_FOR_MULTIPLE_TEAM);
					
				}
			}
		} else {
			scheduleId = savedInstanceState.getString(SCHEDULE_ID);
			selectedIds = savedInstanceState.getStringArrayList(STRING_EXTRA_SELECTED_IDS);
			teamId = savedInstanceState.getString(SignupItemListActivity.TEAM_ID);
			addSignupItem = savedInstanceState.getBoolean(ADD_SIGNUP_ITEM);
			privilege = savedInstanceState.getInt(INT_EXTRA_PRIVILEGE);
			startTime = savedInstanceState.getString(START_TIME);
			endTime = savedInstanceState.getString(END_TIME);
			isForMultipleTeam = savedInstanceState.getBoolean(IS_FOR_MULTIPLE_TEAM);
		}
		
		// Runs only after every field is restored, because it checks scheduleId and addSignupItem.
		bindViews();
		loadBannerAd((AdView)findViewById(R.id.ad_view));
	} // End onCreate()
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
		// The add item in the menu is shown only when the privilege value passes hasPrivilege with
		// 1024.
		if(Person.hasPrivilege(privilege, 1024)){
			menu.findItem(R.id.menu_add_item).setVisible(true);
		}else{
			menu.findItem(R.id.menu_add_item).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage("SignupItemListActivity", "onDestroy()");
		RequestManager.getInstance().resetSignupItemService();
		/*
		 * Remove all pending messages from the queue of this handler so that
		 * the activity is not leaked.
		 */
		if (handler != null) {
			// A null token removes every pending message and callback, so a RENDER_LIST posted in
			// onResume does not run after the screen is destroyed.
			handler.removeCallbacksAndMessages(null);
		}
		// If another instance has already taken over the static field, it is left alone.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	} // End onDestroy()

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the first press of the search key and a long press of the menu key; all other
		// keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH)
				&& event.getRepeatCount() == 0) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	} // End onKeyDown()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("SignupItemListActivity", "onOptionsItemSelected()");
		int id = item.getItemId();
		// The up arrow closes the screen.
		if(id == android.R.id.home){
			finish();
			return super.onOptionsItemSelected(item);
		}
		
		// Opens the add screen with the same extras that bindViews uses for an automatic add.
		if(id == R.id.menu_add_item){
			Intent intentAdd = new Intent(SignupItemListActivity.instance, SignupItemDetailActivity.class);
			intentAdd.putExtra("SignupItemDetailActivity#SCHEDULE_ID", scheduleId);
			intentAdd.putExtra("SignupItemDetailActivity#TEAM_ID", teamId);
			intentAdd.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", privilege);
			intentAdd.putExtra("SignupItemDetailActivity#START_TIME", startTime);
			intentAdd.putExtra("SignupItemDetailActivity#END_TIME", endTime);
			intentAdd.putExtra("SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM", instance.isForMultipleTeam);
			intentAdd.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", instance.selectedIds);
			startActivity(intentAdd);
		}
		
		return super.onOptionsItemSelected(item);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		Logger.logMessage("SignupItemListActivity", "onPause()");

		// Detaches the loader, so any response that arrives while paused only resets the loading
		// state and shows no dialog or list.
		getLoader().setActivity(null);

		// dismiss the dialog (if any), if paused
		if (dialog != null) {
			// An open dialog is dismissed so that it does not stay attached to a paused window.
			dialog.dismiss();
		}

		super.onPause();
	} // End onPause()

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("SignupItemListActivity", "onResume()");
		// Attaches the loader again so that later responses are handled in full.
		getLoader().setActivity(this);

		/*
		 * populate the ListView with cached list
		 */
		if (!instance.loading) {
			Logger.logMessage("SignupItemListActivity",
					"onResume(): Render list with cached data");
			ArrayList<SignupItem> signupItems = ((MainApplication) getApplication())
					.getSignupItems();
			// The message is queued, so the render runs in a later pass of the main message loop
			// and not inside onResume.
			Message msg = handler.obtainMessage(RENDER_LIST, signupItems);
			handler.sendMessage(msg);
		}
	} // End onResume()
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores every launch value under the same keys that onCreate reads back, including
		// addSignupItem, which is false once bindViews has run.
		outState.putString(SCHEDULE_ID, scheduleId);
		outState.putStringArrayList(STRING_EXTRA_SELECTED_IDS, selectedIds);
		outState.putString(TEAM_ID, teamId);
		outState.putString(START_TIME, startTime);
		outState.putString(END_TIME, endTime);
		outState.putBoolean(ADD_SIGNUP_ITEM, addSignupItem);
		outState.putInt(INT_EXTRA_PRIVILEGE, privilege);
		outState.putBoolean(IS_FOR_MULTIPLE_TEAM, isForMultipleTeam);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * INNER CLASSES
	 */

	/**
	 * Loads the signup items of the schedule from the server
	 */
	public static class SignupItemLoader {

		/**
		 * Set in onCreate and onResume and cleared in onPause; null means the screen is not in the
		 * foreground and responses are handled without any UI beyond resetting state.
		 */
		private Activity activity;

		/**
		 * Is responsible for loading data into the signup item list view
		 */
		public void loadSignupItemList() {
			Logger.logLine("SignupItemListActivity", "loadSignupItemList()");
			// The flag is set before the activity and network checks, and each early exit sets it
			// back. For example, a second call made while a request is running returns here
			// without sending a request.
			if (instance.loading) {
				return;
			}
			instance.loading = true;
			if (activity == null) {
				instance.loading = false;
				return;
			}

			if (!checkNetwork()) {
				instance.loading = false;
				return;
			}

			// Hidden again by the handler on success or by each failure branch below.
			instance.showProgressIndicator();

			/*
			 * prepare the call
			 */
			Call<SignupItemListResponse> call = RequestManager
					.getInstance()
					.getSignupItemService(activity)
					.getSignupItems(instance.scheduleId);

			// Added here and removed in both callbacks, so the list holds only calls that are
			// still waiting.
			instance.networkCalls.add(call);

			/*
			 * invoke call back interface
			 */
			call.enqueue(new Callback<SignupItemListResponse>() {
				@Override
				public void onFailure(Call<SignupItemListResponse> call, Throwable t) {
					// If the screen is paused, the state is reset without a dialog and the
					// callback ends at the next check.
					if (instance != null && activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loading = false;
					instance.hideProgressIndicator();
					Logger.logMessage("SignupItemListActivity",
							"loadSignupItemList(): ERROR Case");
					// A canceled call ends silently, and only a real failure shows the network
					// error dialog with id 1.
					if (!call.isCanceled()) {
						Bundle dialogData = new Bundle(2);
						dialogData.putString(instance.DIALOG_TITLE, instance
								.getResources().getString(R.string.app_name));
						dialogData.putString(instance.DIALOG_MESSAGE, instance
								.getResources().getString(
										R.string.network_error));
						instance.showCustomDialog(1, dialogData);
					}
				}

				@Override
				public void onResponse(Call<SignupItemListResponse> call,
						Response<SignupItemListResponse> response) {
					// Same handling for a paused screen as in onFailure: reset the state and stop.
					if (instance != null && activity == null) {
						instance.hideProgressIndicator();
						instance.loading = false;
						instance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loading = false;
					Logger.logMessage("SignupItemListActivity",
							"loadSignupItemList()(): Success Case");
					// There are four outcomes. An HTTP success with status 200 renders the list.
					// Another status shows the server message if there is one. An empty body only
					// hides the indicator. An HTTP failure shows the message from the parsed error
					// body, or else the network error text.
					if (response != null && response.isSuccessful()) {
						SignupItemListResponse result = response.body();
						if (result != null) {
							// This status is a field in the response body and is separate from the
							// HTTP code checked above.
							if (result.status == 200) {
								Logger.logMessage(
										"SignupItemListActivity",
										"Signup item list loaded");
								// On this path the progress indicator is hidden by the handler
								// after the list is drawn, not here.
								Message msg = instance.handler.obtainMessage(
										RENDER_LIST, result.signupItems);
								instance.handler.sendMessage(msg);
							} else {
								Logger.logMessage(
										"SignupItemListActivity",
										"loadSignupItemList(): Success Case: error case");
								if (result.error != null) {
									Logger.logMessage(
											"SignupItemListActivity", "code = "
													+ result.error.code);
									Logger.logMessage(
											"SignupItemListActivity", "msg = "
													+ result.error.msg);
									instance.showMessageText(result.error.msg);
								}
								instance.hideProgressIndicator();
							}
						} else {
							instance.hideProgressIndicator();
						}
					} else {
						instance.hideProgressIndicator();

						if (response != null) {
							Logger.logMessage(
									"SignupItemListActivity",
									"loadSignupItemList(): Un-success Case: "
											+ response.message());
							CommonResponse errorResult = null;
							// The error body is parsed into the common error shape; a null result
							// or a missing error object leads to the generic network error text.
							errorResult = ResponseParser
									.parseCommonResponse(response.errorBody());
							if (errorResult != null
									&& errorResult.error != null) {
								Logger.logMessage("SignupItemListActivity",
										"code = " + errorResult.error.code);
								Logger.logMessage("SignupItemListActivity",
										"msg = " + errorResult.error.msg);
								instance.showMessageText(errorResult.error.msg);
							} else {
								instance
										.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SignupItemListActivity",
									"loadSignupItemList(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}
				}
			});
		} // End loadSignupItemList

		/**
		 * NOTE: this method should be used by any method of the loader, before
		 * any processing. This method first checks availability of the network
		 * and then displays an error message if not available
		 * 
		 * @return true if network is available false otherwise
		 */
		private boolean checkNetwork() {
			// Returns false without any message when there is no activity instance or the loader
			// is detached.
			if (instance == null || activity == null) {
				return false;
			}
			// When there is no network, the loading state is reset here as well, since the caller
			// then returns at once.
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("SignupItemListActivity",
						"isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loading = false;

				Bundle dialogData = new Bundle(2);
				dialogData.putString(instance.DIALOG_TITLE, activity.getResources()
						.getString(R.string.network_not_available_title));
				dialogData.putString(instance.DIALOG_MESSAGE, activity.getResources()
						.getString(R.string.network_not_available_msg));
				// Uses dialog id 1, so the dialog offers only an OK button.
				instance.showCustomDialog(1, dialogData);

				return false;
			}
			return true;
		} // End checkNetwork()

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	} // End SignupItemLoader

	/**
	 * Adapter showing the signup items of the schedule
	 */
	private static class SignupItemAdapter extends
			RecyclerView.Adapter<SignupItemAdapter.ViewHolder> {

		/**
		 * May be null, in which case getItemCount returns 0.
		 */
		private ArrayList<SignupItem> items;
		/**
		 * Used only to read string resources while binding.
		 */
		private Activity activity;
		
		public SignupItemAdapter(Activity activity,
				ArrayList<SignupItem> items) {
			this.items = items;
			this.activity = activity;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// The position is captured at bind time and passed to the detail screen as the item
			// index.
			final SignupItem item = items.get(position);
			if(item != null){
				Resources res = activity.getResources();
				// Shows the name with the count in brackets, for example "Snacks (3)".
				viewHolder.nameView.setText(item.name+" ("+item.count+")");
				
				// The time row is hidden only when both the start and end values are empty.
				if(TextUtils.isEmpty(item.time)
						&& TextUtils.isEmpty(item.endTime)){
					viewHolder.timeView.setVisibility(View.GONE);
				}else{
					viewHolder.timeView.setVisibility(View.VISIBLE);
					StringBuilder timeText = new StringBuilder();
					if(!TextUtils.isEmpty(item.time)){
						String startTime = null;
						try {
							// A numeric value is read as minutes and split into hours and minutes;
							// for example "570" gives 570 / 60 = 9 and 570 % 60 = 30, which are
							// passed to formatTime12Hour. A value that is not a number is shown as
							// it is.
							int totalMins = Integer.parseInt(item.time);
							int hour = totalMins / 60;
							int min = totalMins % 60;
							startTime = UiUtils.formatTime12Hour(hour, 
									min, true);
						} catch (NumberFormatException e) {
							startTime = item.time;
						}
						// With only a start time the start label is used; when both are set, the
						// shared time label is used and the end time follows after " - ".
						if(TextUtils.isEmpty(item.endTime)){
							timeText.append(res.getString(R.string.start_time)+": ");
						}else{
							timeText.append(res.getString(R.string.time)+": ");
						}
						timeText.append(startTime);
					}
					if(!TextUtils.isEmpty(item.endTime)){
						String endTime = null;
						try {
							// Split the same way as the start time, so "600" gives hour 10 and
							// minute 0.
							int totalMins = Integer.parseInt(item.endTime);
							int hour = totalMins / 60;
							int min = totalMins % 60;
							endTime = UiUtils.formatTime12Hour(hour, 
									min, true);
						} catch (NumberFormatException e) {
							endTime = item.endTime;
						}
						// With only an end time, the end-time label comes first; otherwise it
						// follows the start time after a dash.
						if(TextUtils.isEmpty(item.time)){
							timeText.append(res.getString(R.string.title_end_time)+": ");
						}else{
							timeText.append(" - ");
						}
						timeText.append(endTime);
					}
					viewHolder.timeView.setText(timeText);
				}
				
				// Notes are shown only when not empty, and the view is hidden again so that a
				// reused row does not keep notes from an earlier item.
				if(!TextUtils.isEmpty(item.notes)){
					viewHolder.notesView.setVisibility(View.VISIBLE);
					viewHolder.notesView.setText(item.notes);
				}else{
					viewHolder.notesView.setVisibility(View.GONE);
				}
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Without the 1024 privilege, tapping a row does nothing.
						if(!Person.hasPrivilege(instance.privilege, 1024)){
							return;
						}
						Intent intent = new Intent(SignupItemListActivity.instance, SignupItemDetailActivity.class);
						intent.putExtra("SignupItemDetailActivity#SCHEDULE_ID", instance.scheduleId);
						intent.putExtra("SignupItemDetailActivity#TEAM_ID", instance.teamId);
						// Only this path sends an index, which tells the detail screen which
						// existing item to open.
						intent.putExtra("SignupItemDetailActivity#SIGNUP_ITEM_INDEX", position);
						intent.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", instance.privilege);
						intent.putExtra("SignupItemDetailActivity#START_TIME", instance.startTime);
						intent.putExtra("SignupItemDetailActivity#END_TIME", instance.endTime);
						intent.putExtra("SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM", instance.isForMultipleTeam);
						intent.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", instance.selectedIds);
						SignupItemListActivity.instance.startActivity(intent);
					}
				});
			}
			
		} // End onBindViewHolder()

		@Override
		public SignupItemAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			// Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_for_signup_item_list, parent, false);
			return new ViewHolder(v);
		}
		
		/**
		 * Replaces the list reference and asks for a full redraw.
		 */
		public void setItems(ArrayList<SignupItem> items){
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			if (items == null)
				return 0;
			return items.size();
		} // End getItemCount()
		
		/**
		 * Holds the views of one signup item row
		 */
		public static class ViewHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public TextView nameView;
			public TextView timeView;
			public TextView notesView;

			public ViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				nameView = (TextView) itemView
						.findViewById(R.id.TextView_item_name);
				timeView = (TextView) itemView.findViewById(R.id.TextView_time);
				notesView = (TextView) itemView.findViewById(R.id.TextView_notes);
			}
		} // End ViewHolder
	} // End SignupItemAdapter

	/**
	 * The handler to render the signup item list. The static inner class is
	 * used to avoid leakage of activity contex. The usage of weak reference
	 * gives the ability to avoid the leak while using HANDLER
	 */
	private static class RenderHandler extends Handler {

		/**
		 * Only checked for null; all the rendering work goes through the static instance.
		 */
		private WeakReference<Activity> activityRef;

		public RenderHandler(Activity activity) {
			activityRef = new WeakReference<>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("SignupItemListActivity",
					"CustomHandler: handleMessage()");
			if (msg == null) {
				return;
			}
			// Rendering stops if the activity has been collected or no instance is registered.
			if (activityRef.get() == null || instance == null) {
				Logger.logLine("SignupItemListActivity",
						"CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
				return;
			}
			// RENDER_LIST is the only message handled; other values are ignored.
			switch (msg.what) {
			case RENDER_LIST:
				Logger.logLine("SignupItemListActivity",
						"CustomHandler: handleMessage(): RENDER_LIST");
				
				// The object is cast without a check and may be null, for example when onResume
				// sends an empty cache.
				ArrayList<SignupItem> allItems = (msg.obj != null) ? (ArrayList<SignupItem>) msg.obj
						: null;

				ArrayList<SignupItem> items = null;
				// A null or empty list shows the empty message and hides both the list and the
				// Done button. The add button is shown only with the 1024 privilege, and the cache
				// is cleared.
				if(allItems == null || (allItems != null && allItems.isEmpty())){
					instance.findViewById(R.id.TextView_empty_msg).
						setVisibility(View.VISIBLE);
					if(Person.hasPrivilege(instance.privilege, 1024)){
						instance.findViewById(R.id.Button_add_signup_item).
						setVisibility(View.VISIBLE);
						instance.findViewById(R.id.Button_add_signup_item).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intentAdd = new Intent(SignupItemListActivity.instance, SignupItemDetailActivity.class);
								intentAdd.putExtra("SignupItemDetailActivity#SCHEDULE_ID", instance.scheduleId);
								intentAdd.putExtra("SignupItemDetailActivity#TEAM_ID", instance.teamId);
								intentAdd.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", instance.privilege);
								intentAdd.putExtra("SignupItemDetailActivity#START_TIME", instance.startTime);
								intentAdd.putExtra("SignupItemDetailActivity#END_TIME", instance.endTime);
								intentAdd.putExtra("SignupItemDetailActivity#IS_FOR_MULTIPLE_TEAM", instance.isForMultipleTeam);
								intentAdd.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", instance.selectedIds);
								instance.startActivity(intentAdd);
							}
						});
					}else{
						instance.findViewById(R.id.Button_add_signup_item).
						setVisibility(View.GONE);
					}
					instance.findViewById(R.id.Button_done).
					setVisibility(View.GONE);
					instance.recyclerView.setVisibility(View.GONE);
					//update model
					((MainApplication)instance.getApplication()).setSignupItems(null);
				}else{
					instance.findViewById(R.id.TextView_empty_msg).
					setVisibility(View.GONE);
					instance.findViewById(R.id.Button_add_signup_item).
					setVisibility(View.GONE);
					instance.findViewById(R.id.Button_done).
					setVisibility(View.VISIBLE);
					instance.recyclerView.setVisibility(View.VISIBLE);
					// The adapter gets a new list with the same items, while the cache keeps the
					// original list, so the two are separate list objects.
					items = new ArrayList<SignupItem>();
					for(SignupItem item: allItems){
						items.add(item);
					}
					/*
					 * add all signup items in the model
					 */
					((MainApplication) instance.getApplication())
							.setSignupItems(allItems);
				}
				

				// The adapter is reused when it exists; in both cases a null list is replaced by
				// an empty one.
				if (instance.adapter != null) {
					instance.adapter.setItems(items != null ? items : new ArrayList<SignupItem>());
				} else {
					instance.adapter = new SignupItemAdapter(instance,
							items != null ? items : new ArrayList<SignupItem>());
					instance.recyclerView.setAdapter(instance.adapter);
				}
				// Every render path ends by hiding the indicator that was shown when loading
				// began.
				instance.hideProgressIndicator();
				break;
			}
		} // End handleMessage()

	} // End RenderHandler

	/*
	 * CONSTANTS
	 */
	public static final String SCHEDULE_ID = "SignupItemListActivity#SCHEDULE_ID";
	public static final String TEAM_ID = "SignupItemListActivity#TEAM_ID";
	public static final String STRING_EXTRA_SELECTED_IDS = "SignupItemListActivity#STRING_EXTRA_SELECTED_IDS";
	public static final String DIALOG_TITLE = "SignupItemListActivity#DIALOG_TITLE";
	public static final String DIALOG_MESSAGE = "SignupItemListActivity#DIALOG_MESSAGE";
	public static final String ADD_SIGNUP_ITEM = "SignupItemListActivity#ADD_SIGNUP_ITEM";
	public static final String INT_EXTRA_PRIVILEGE = "SignupItemListActivity#INT_EXTRA_PRIVILEGE";
	public static final String START_TIME = "SignupItemListActivity#START_TIME";
	public static final String END_TIME = "SignupItemListActivity#END_TIME";
	public static final String IS_FOR_MULTIPLE_TEAM = "SignupItemListActivity#IS_FOR_MULTIPLE_TEAM";
	/**
	 * The only message code that RenderHandler handles.
	 */
	public static final int RENDER_LIST = 1;
	
}
