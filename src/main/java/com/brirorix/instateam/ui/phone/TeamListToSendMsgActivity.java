/*
 * Shows a searchable list of teams taken from the application object, and works in one of two
 * modes set by an option byte from the launching intent or saved state. In mode 0 the user ticks
 * several teams and presses Next to open the message screen with their ids; in modes 1 and 2
 * tapping a row fetches that team's details and opens a member picker. onCreate reads the option,
 * binds views, then posts the list to a handler that creates or refreshes the adapter.
 * TeamDetailsLoader only starts requests and updates the UI while an activity is attached, which
 * onResume sets and onPause clears. Results from the started screens close this one.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamListToSendMsgActivity extends BaseActivity {
	/**
	 * Set in onCreate and again in onActivityResult; the handler, loader and adapter reach the
	 * activity through it, and the handler stops when it is null.
	 */
	private static TeamListToSendMsgActivity instance;
	/**
	 * At most one dialog is kept here: showCustomDialog dismisses the previous one before
	 * replacing it, and onPause dismisses it.
	 */
	private AlertDialog dialog;
	private MessageHandler handler;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private ArrayList<TeamToSendMsg> teams;
	/**
	 * 0 shows checkboxes and the Next menu; 1 or 2 make a row tap load team details. Stays 0 when
	 * the intent has no extras.
	 */
	private byte selectedOption = 0;
	private CustomRecyclerView recyclerView;
	private EditText searchField;
	private ImageView clearSearchButton;
	/**
	 * Toggle state for select-all, flipped on each press and recomputed by isAllSelected after
	 * each row tap.
	 */
	private boolean allSelected = false;
	private TeamDetailsLoader teamDetailsLoader;
	private Resources resources;
	/**
	 * Null until the first render message is handled, so every caller checks it first.
	 */
	private TeamListAdapter adapter;

	/**
	 * Must run after setContentView and before the render message is handled, because the handler
	 * attaches the adapter to recyclerView.
	 */
	private void bindViews() {
		Logger.logLine("TeamListToSendMsgActivity", "bindViews()");

		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_team_list_to_send_msg);
		NpaLinearLayoutManager mLayoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		resources = getResources();

		searchField = (EditText) findViewById(R.id.EditText_team_search);
		clearSearchButton = (ImageView) findViewById(R.id.ImageView_reset_team_filter);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs on every edit with trimmed text, so "  ab " filters on "ab";
				// blank text shows the full list and hides the clear button.
				String query = s.toString().trim();
				if (adapter != null) {
					adapter.filterTeams(query);
				}
				if (TextUtils.isEmpty(query)) {
					clearSearchButton.setVisibility(View.GONE);
				} else {
					clearSearchButton.setVisibility(View.VISIBLE);
				}
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, Done, IME_NULL, a null event or the Enter key only hide the keyboard,
				// since filtering already follows each edit. The null check comes before
				// getKeyCode, so a null event never reaches that call.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(instance, searchField);
					return true;
				}
				return false;
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the filter and then clears the text; setText(null) also fires
				// afterTextChanged with an empty query, which shows the full list again.
				if (adapter != null) {
					adapter.filterTeams(null);
				}
				clearSearchButton.setVisibility(View.GONE);
				searchField.setText(null);
			}
		});

		recyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch still scrolls the list and reaches the rows.
				UiUtils.hideKeyboardAndRestore(instance, searchField);
				return false;
			}
		});
	}

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and reused for every row: the same group icon serves for loading, empty URI and
	 * failure, drawn as a circle with a light gray border of width 1.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			DisplayImageOptions.Builder optionBuilder = new DisplayImageOptions.Builder();
			optionBuilder.showImageOnLoading(R.drawable.ic_action_group);
			optionBuilder.showImageForEmptyUri(R.drawable.ic_action_group);
			optionBuilder.showImageOnFail(R.drawable.ic_action_group);
			optionBuilder.cacheInMemory(true);
			optionBuilder.cacheOnDisk(true);
			optionBuilder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));
			optionBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = optionBuilder.build();
		}
		return displayOptions;
	}

	private TeamDetailsLoader getTeamDetailsLoader() {
		if (teamDetailsLoader == null) {
			teamDetailsLoader = new TeamDetailsLoader();
		}
		return teamDetailsLoader;
	}

	private void initActionbarItems() {
		Logger.logMessage("TeamListToSendMsgActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Joins ids with commas and cuts at the last comma, so ids 7 and 9 give "7,9," and then "7,9".
	 * Needs a non-empty list, which the Next handler guarantees. Request code 1 lets a RESULT_OK
	 * from the message screen close this one.
	 */
	private void sendMessageToTeams(ArrayList<TeamToSendMsg> selectedTeams) {
		StringBuilder teamIdsBuilder = new StringBuilder();
		for (TeamToSendMsg team : selectedTeams) {
			teamIdsBuilder.append(team.teamId).append(",");
		}

		String teamIdsString = teamIdsBuilder.toString();
		teamIdsString = teamIdsString.substring(0, teamIdsString.lastIndexOf(","));
		Intent intent = new Intent(this, SendMessageActivity.class);
		intent.putExtra("SendMessageActivity#KEY_NAME_TEAM_IDS_TO_SEND", teamIdsString);
		intent.putExtra("SendMessageActivity#IS_FROM_TEAM_LIST_TO_SEND_MSG_SCREEN", true);
		intent.putExtra("SendMessageActivity#SCREEN_TITLE", getString(R.string.send_team_msg));
		startActivityForResult(intent, 1);
	}

	private void showCustomDialog(int dialogType, Bundle bundle) {
		// Shows nothing unless both title and message are present. The key listener swallows the
		// first press of the search key; other keys work as normal.
		if (bundle != null && bundle.containsKey("TeamListToSendMsgActivity#DIALOG_TITLE") && bundle.containsKey("TeamListToSendMsgActivity#DIALOG_MESSAGE")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(bundle.getString("TeamListToSendMsgActivity#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("TeamListToSendMsgActivity#DIALOG_MESSAGE"));
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
						return true; // Pretend I processed it //
					}
					return false; // Any other keys are still processed as
									// normal
				}
			});

			// 1: plain message dialog with an OK button
			if (dialogType == 1) {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TeamListToSendMsgActivity.this.dialog.dismiss();
					}
				});
			}
			// Dismissing the old dialog first keeps the field pointing at the only visible dialog.
			if (this.dialog != null) {
				this.dialog.dismiss();
			}

			this.dialog = builder.create();
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.show();
		} else {
			Logger.logMessage("TeamListToSendMsgActivity", "showCustomDialog(): bundle is null");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reassigned because the nested code reads the static reference.
		instance = this;
		// Request 2 is the member picker opened in mode 2: its 2005 result is passed up with the
		// same code and data. Request 1 is the message screen or the mode 1 picker: RESULT_OK
		// closes this screen. Any other result leaves it open.
		if (requestCode == 2 && resultCode == 2005) {
			setResult(2005, data);
			finish();
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("TeamListToSendMsgActivity", "onCreate()");
		setContentView(R.layout.activity_teamlist_to_send_msg);
		instance = this;
		// Saved state wins over the intent extra; both use the same key.
		if (savedInstanceState != null) {
			this.selectedOption = savedInstanceState.getByte("SendMessageActivity#OPTION_SELECTED");
		} else {
			Bundle bundle = null;
			final Intent intent = getIntent();

			if (intent != null) {
				if (intent.getExtras() != null) {
					bundle = intent.getExtras();
				}
			}

			if (bundle != null) {
				if (bundle.containsKey("SendMessageActivity#OPTION_SELECTED")) {
					this.selectedOption = bundle.getByte("SendMessageActivity#OPTION_SELECTED");
				} else {
					this.selectedOption = 0;
				}
			}
		}
		// The handler is created before the render message is posted, and bindViews must run
		// before the message is handled.
		this.handler = new MessageHandler(this);
		initActionbarItems();
		bindViews();
		// The team list is handed over through the application object and released in onDestroy
		// when the screen closes.
		teams = ((MainApplication) instance.getApplication()).getTeamsToSendAlt();
		// 1: render the team list
		Message message = instance.handler.obtainMessage(1, teams);
		// Queued on this thread's looper, so the adapter is created only after onCreate returns.
		instance.handler.sendMessage(message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logLine("TeamListToSendMsgActivity", "onCreateOptionsMenu()");
		menu.clear();
		// Only mode 0 gets a menu: select-all plus a done item whose action view is relabelled
		// Next. Modes 1 and 2 keep an empty menu.
		if (selectedOption == 0) {
			getMenuInflater().inflate(R.menu.menu_for_select_all, menu);
			getMenuInflater().inflate(R.menu.done_menu_item, menu);
			View v = androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
			if (v != null) {
				TextView titleText = (TextView) v.findViewById(R.id.TextView_menu_title);
				titleText.setText(R.string.next);
				// The click is handled on the action view itself. With a selection it opens the
				// message screen; with none it shows a dialog asking for a team.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (adapter != null) {
							ArrayList<TeamToSendMsg> selectedTeams = adapter.getSelectedTeams();
							if (selectedTeams != null && selectedTeams.size() > 0) {
								sendMessageToTeams(selectedTeams);
							} else {
								Bundle bundle = new Bundle(2);
								bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
								bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.msg_team_missing));
								showCustomDialog(1, bundle);
							}
						}
					}
				});
			}
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		Logger.logLine("TeamListToSendMsgActivity", "onDestroy()");
		MainApplication application = ((MainApplication) this.getApplication());
		if (application != null && !isChangingConfigurations()) {
			// Releases the list handed over for this screen, unless the screen is being recreated
			// and its new instance reads the list again.
			application.setTeamsToSendAlt(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first press of the search key and a long press of the menu key; other keys
		// get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true; // Do Nothing
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logLine("TeamListToSendMsgActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		// Home closes the screen. Every item still reaches super afterwards.
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_select_all:
			if (adapter != null) {
				// Each press toggles. The selection is cleared first, and when not all were
				// selected, every team is added, including teams hidden by the current filter and
				// teams whose rows are not bound yet.
				adapter.clearSelection();
				if (!allSelected) {
					if (teams != null) {
						int size = teams.size();
						for (int i = 0; i < size; i++) {
							adapter.selectedTeamIds.add(teams.get(i).teamId);
							adapter.selectedTeams.add(teams.get(i));
						}
					}
				}
				// Rebinding the visible rows updates their checkboxes from selectedTeamIds.
				adapter.notifyDataSetChanged();
				allSelected = !allSelected;
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logLine("TeamListToSendMsgActivity", "onPause()");
		// Detached before pausing, so responses that arrive while paused only hide the progress
		// indicator and unregister their call.
		getTeamDetailsLoader().setActivity(null);

		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("TeamListToSendMsgActivity", "onResume()");
		// Reattaches the loader so new taps can start requests.
		getTeamDetailsLoader().setActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("TeamListToSendMsgActivity", "onSaveInstanceState() ");

		// Only the mode is saved. The team list is read again from the application object, which
		// onDestroy keeps during a configuration change; the selection is not saved here.
		outState.putByte("SendMessageActivity#OPTION_SELECTED", this.selectedOption);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds the activity weakly and does nothing once it is gone or instance is null. The work
	 * itself goes through instance.
	 */
	private class MessageHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public MessageHandler(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("TeamListToSendMsgActivity", "CustomHandler: handleMessage()");
			if (msg != null) {
				if ((this.activityRef.get() == null) || (instance == null)) {
					Logger.logLine("TeamListToSendMsgActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
					return;
				}
				switch (msg.what) {
				// Only message 1 is handled; other codes are ignored.
				case 1: // render the team list
					Logger.logLine("TeamListToSendMsgActivity", "CustomHandler: handleMessage(): RENDER_TEAM_LIST");
					ArrayList<TeamToSendMsg> teams = null;
					Object obj = msg.obj;
					if (obj != null) {
						teams = (ArrayList<TeamToSendMsg>) obj;
					}
					// The first render creates the adapter and attaches it; later renders replace
					// its filtered copy. A null list becomes an empty one, so the adapter always
					// gets a list.
					if (instance.adapter != null) {
						instance.adapter.setTeams(teams != null ? teams : new ArrayList<TeamToSendMsg>(1));
						instance.adapter.notifyDataSetChanged();
					} else {
						instance.adapter = new TeamListAdapter(teams != null ? teams : new ArrayList<TeamToSendMsg>(1));
						instance.recyclerView.setAdapter(instance.adapter);
					}

					instance.hideProgressIndicator();
					break;
				}
			}
		}
	}

	/**
	 * Requests start only while an activity is set, and responses use that same field to decide
	 * whether to touch the UI.
	 */
	public class TeamDetailsLoader {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * With no activity it returns false silently. With an activity but no network it hides the
		 * progress indicator and shows a network dialog.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("TeamListToSendMsgActivity", "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				instance.showCustomDialog(1, bundle);
				return false;
			}
			return true;
		}

		/**
		 * Does nothing while detached or offline. Otherwise it shows progress and registers the
		 * call in networkCalls; each outcome removes it again.
		 */
		public void loadTeamDetails(String teamId, String guestToken, final int privilege) {
			Logger.logLine("TeamListToSendMsgActivity", "loadTeamDetails()");
			if (activity == null) {
				return;
			}
			if (!isNetworkAvailable()) {
				return;
			}
			final Resources resources = getResources();
			instance.showProgressIndicator();
			Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity).getTeamDetails(teamId, guestToken);
			instance.networkCalls.add(call);

			call.enqueue(new Callback<TeamDetailResponse>() {

				@Override
				public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> httpResponse) {
					// The service is reset first on every response, whether the activity is
					// attached or not.
					RequestManager.getInstance().resetTeamDetailService();

					// When detached, it only hides progress and unregisters the call, then returns
					// without any UI work.
					if (activity == null) {
						instance.hideProgressIndicator();
						instance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);

					Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails(): Success Case");
					TeamDetailResponse teamDetailResponse;
					// Outcomes: HTTP success with status 200 shows a dialog or opens a picker; any
					// other status shows the server's message if given; a null body only hides
					// progress. An HTTP failure shows the parsed error message or a generic
					// network error.
					if (httpResponse != null && httpResponse.isSuccessful()) {
						teamDetailResponse = httpResponse.body();
						if (teamDetailResponse != null) {
							if (teamDetailResponse.status == 200) {
								Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails : success 200");
								instance.hideProgressIndicator();
								if (teamDetailResponse.team != null) {
									// A pending join request blocks the member screens and shows a
									// dialog instead.
									if (teamDetailResponse.team.pending) {
										Bundle bundle = new Bundle(2);
										bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
										bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.team_join_request_pending_msg));
										showCustomDialog(1, bundle);
									} else {
										MainApplication application = (MainApplication) instance.getApplication();

										List<Group> groups = teamDetailResponse.team.groups;

										// The groups are copied into the application only when the
										// team has some; otherwise the previously stored groups
										// stay.
										if ((groups != null) && (!groups.isEmpty())) {
											ArrayList<Group> mGroups = new ArrayList<Group>();
											Iterator<Group> iterator = teamDetailResponse.team.groups.iterator();
											Group group;
											while (iterator.hasNext()) {
												group = iterator.next();
												mGroups.add(group);
											}
											application.setGroups(mGroups);
										}

										// Mode 2: registered members, passed through removeYou.
										// When any are left, saved message preferences are cleared
										// and the picker opens with request code 2 and option byte
										// 1. With none left nothing is shown, since progress is
										// already hidden.
										if (instance.selectedOption == 2) {
											PersonWrapper wrapper = new PersonWrapper(teamDetailResponse.team);
											application.setPersonWrapper(wrapper);

											ArrayList<Person> people = PersonWrapper.getAllRegisteredMembers(wrapper.getAllMembers());
											people = PersonWrapper.removeYou(people);

											if (people != null && people.size() > 0) {
												SendMessageActivity.clearSavedPreferences();
												application.setPeople(people);

												Intent intent = new Intent(instance, MemberListToSendMsgActivity.class);
												intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
												intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 1);
												TeamListToSendMsgActivity.this.startActivityForResult(intent, 2);
											}
										} else if (instance.selectedOption == 1) {
											PersonWrapper wrapper = new PersonWrapper(teamDetailResponse.team);
											application.setPersonWrapper(wrapper);
											ArrayList<Person> people = PersonWrapper.getAllAccountMembers(wrapper.getAllMembers());
											people = PersonWrapper.removeYou(people);

											if (people != null && people.size() > 0) {
												SendMessageActivity.clearSavedPreferences();
												application.setPeople(people);

												Intent intent = new Intent(instance, MemberListToSendMsgActivity.class);
												intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
												intent.putExtra("MemberListToSendMsgActivity#PRIVILEGE", privilege);
												intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 0);
												TeamListToSendMsgActivity.this.startActivityForResult(intent, 1);
											}
										} else {
											// Any other mode gets a dialog instead of a picker.
											Bundle bundle = new Bundle(2);
											bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
											bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.no_registered_user_to_send_msg));
											showCustomDialog(1, bundle);
										}
									}
								} else {
									// Status 200 without a team gets a dialog saying no team info
									// was found.
									Bundle bundle = new Bundle(2);
									bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
									bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.no_team_info_found));
									showCustomDialog(1, bundle);
								}
								// Returns early because progress was already hidden at the start
								// of the status 200 branch.
								return;
							} else {
								Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails(): Success Case: error case");
								if (teamDetailResponse.error != null) {
									Logger.logMessage("TeamListToSendMsgActivity", "code = " + teamDetailResponse.error.code);
									Logger.logMessage("TeamListToSendMsgActivity", "msg = " + teamDetailResponse.error.msg);
									showMessageText(teamDetailResponse.error.msg);
								}
							}
						}
						// Reached for a null body or a non-200 status.
						instance.hideProgressIndicator();
						return;
					} else {
						// failed case
						instance.hideProgressIndicator();
						if (httpResponse != null) {
							Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails(): Un-success Case: " + httpResponse.message());
							// The error body is parsed for a server message; without one, a
							// generic network error is shown.
							CommonResponse response = ResponseParser.parseCommonResponse(httpResponse.errorBody());
							if (response != null && response.error != null) {
								Logger.logMessage("TeamListToSendMsgActivity", "code = " + response.error.code);
								Logger.logMessage("TeamListToSendMsgActivity", "msg = " + response.error.msg);
								showMessageText(response.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(Call<TeamDetailResponse> call, Throwable t) {
					RequestManager.getInstance().resetTeamDetailService();

					// Same detach handling as onResponse.
					if (activity == null) {
						instance.hideProgressIndicator();
						instance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.hideProgressIndicator();
					Logger.logMessage("TeamListToSendMsgActivity", "loadTeamDetails(): ERROR Case");

					// A cancelled call ends quietly after cleanup; only other failures show the
					// network error dialog.
					if (call.isCanceled()) {
						return;
					}

					Bundle bundle = new Bundle(2);
					bundle.putString("TeamListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
					bundle.putString("TeamListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.network_error));

					showCustomDialog(1, bundle);
				}
			});
		}
	}

	/**
	 * filteredTeams holds the rows shown. selectedTeams and selectedTeamIds are kept side by side:
	 * the ids drive checkbox state when rows are bound, and the objects are what Next sends.
	 */
	private class TeamListAdapter extends RecyclerView.Adapter<TeamListToSendMsgActivity.TeamListAdapter.TeamViewHolder> {
		public ArrayList<String> selectedTeamIds;
		private ArrayList<TeamToSendMsg> filteredTeams;
		private ArrayList<TeamToSendMsg> selectedTeams = new ArrayList<TeamToSendMsg>();

		public TeamListAdapter(ArrayList<TeamToSendMsg> objects) {
			// Copies the list, so filtering never changes the activity's full list.
			filteredTeams = new ArrayList<TeamToSendMsg>(objects);
			selectedTeamIds = new ArrayList<String>();
		}

		public void clearSelection() {
			selectedTeams.clear();
			selectedTeamIds.clear();
		}

		public boolean filterTeams(String query) {
			// A null or blank query, or no source list, restores the full list. Otherwise names
			// are matched case-insensitively by substring in the default locale, skipping null
			// teams. For example, "Ab" becomes "ab", which matches "Tabby" but not "Bob".
			if (query == null || query.trim().isEmpty() || instance.teams == null) {
				filteredTeams.clear();
				if (instance.teams != null) {
					filteredTeams.addAll(instance.teams);
				}
			} else {
				query = query.trim().toLowerCase(Locale.getDefault());
				ArrayList<TeamToSendMsg> filteredTeam = new ArrayList<TeamToSendMsg>();
				int size = instance.teams.size();
				TeamToSendMsg team;
				for (int i = 0; i < size; i++) {
					team = instance.teams.get(i);
					if (team == null) {
						continue;
					}
					if (team.name.toLowerCase(Locale.getDefault()).contains(query)) {
						filteredTeam.add(team);
					}
				}
				filteredTeams.clear();
				filteredTeams.addAll(filteredTeam);
			}

			// True when any row remains; the callers in this class ignore it.
			boolean result = !filteredTeams.isEmpty();

			notifyDataSetChanged();
			return result;
		}

		@Override
		public int getItemCount() {
			if (filteredTeams == null) {
				return 0;
			}
			return filteredTeams.size();
		}

		public ArrayList<TeamToSendMsg> getSelectedTeams() {
			Logger.logLine("TeamListToSendMsgActivity", "team size" + selectedTeams.size());
			return selectedTeams;
		}

		/**
		 * Compares counts only. For example, with 3 visible rows and 3 selected teams it returns
		 * true, even if some of the selected teams are hidden by the filter.
		 */
		public boolean isAllSelected() {
			if ((filteredTeams != null) && (selectedTeams != null)) {
				if (filteredTeams.size() == selectedTeams.size()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onBindViewHolder(final TeamViewHolder holder, int position) {
			final TeamToSendMsg team = filteredTeams.get(position);

			// Checkboxes appear only in mode 0; in modes 1 and 2 a tap opens details instead.
			if (selectedOption == 0) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			holder.teamNameView.setText(team.name);
			
			// The checked state comes from the id list. A selected team bound here is also added
			// to selectedTeams if missing, so the object list catches up with ids added elsewhere.
			if ((selectedTeamIds != null) && (selectedTeamIds.contains(team.teamId))) {
				holder.checkBox.setChecked(true);
				if (!selectedTeams.contains(team)) {
					selectedTeams.add(team);
				}
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Modes 1 and 2 reattach the loader to instance before loading, so a tap works
					// even if onPause cleared it. Mode 0 updates both selection lists and the
					// checkbox together.
					if (selectedOption == 1 || selectedOption == 2) {
						getTeamDetailsLoader().setActivity(instance);
						if (team != null) {
							getTeamDetailsLoader().loadTeamDetails(team.teamId, team.code, team.privilege);
						}
					} else {
						if (holder.checkBox.isChecked()) {
							selectedTeams.remove(team);
							selectedTeamIds.remove(team.teamId);
							holder.checkBox.setChecked(false);
						} else {
							if (!selectedTeams.contains(team.teamId)) {
								selectedTeams.add(team);
								selectedTeamIds.add(team.teamId);
							}
							holder.checkBox.setChecked(true);
						}
					}
					
					// Keeps select-all in step after manual taps, so its next press selects or
					// clears as needed.
					allSelected = isAllSelected();
				}
			});

			final ProgressBar progressBar = holder.imageLoadProgress;
			// The image is wrapped without checking its real view size, and the progress bar is
			// captured for the callbacks.
			com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.senderImage, false);

			// The progress bar is hidden when loading completes, fails or is cancelled; failure
			// and cancellation first run ImageFailListener's own handling.
			instance.getImageLoader().displayImage(team.thumbnail, imageViewAware, instance.getDisplayOptions(), new ImageFailListener(instance, imageViewAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (view != null) {
						if (view.getContext() != null) {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					if (view != null) {
						if (view.getContext() != null) {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);
					if (view != null) {
						if (view.getContext() != null) {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}

		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_send_message_dialog, parent, false);
			return new TeamViewHolder(convertView);
		}

		public void setTeams(ArrayList<TeamToSendMsg> teams) {
			// Replaces the shown rows with a copy of the whole list without reapplying the current
			// query; the selection is kept.
			this.filteredTeams = new ArrayList<TeamToSendMsg>(teams);
			notifyDataSetChanged();
		}

		public class TeamViewHolder extends RecyclerView.ViewHolder {
			public TextView teamNameView;
			public CheckBox checkBox;
			public ProgressBar imageLoadProgress;
			private RelativeLayout rootView;
			public ImageView senderImage;

			/**
			 * Looks up the row's views once, when the holder is created, so binding does no view
			 * searches.
			 */
			public TeamViewHolder(View itemView) {
				super(itemView);
				teamNameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
				checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
				rootView = (RelativeLayout) itemView
						.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
				senderImage = (ImageView) itemView
						.findViewById(R.id.ImageView_sender_img);
				imageLoadProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);

			}
		}
	}
}
