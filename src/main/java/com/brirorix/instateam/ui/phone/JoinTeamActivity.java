/*
 * Lets the user choose a role for joining a team, then sends a join or follow request, sometimes
 * passing first through an unlinked player list or a child entry screen. Team data comes from
 * saved state, a nested payload Bundle or plain intent extras. bindViews labels the roles for the
 * team category, and the join button either calls joinTeam or opens a follow confirmation dialog.
 * The nested TeamJoinRequester holds the Activity only between onResume and onPause, reaches the
 * UI through the static activeInstance, and refuses new requests while requestInFlight is set. A
 * join answered with any error code except 6004 loads unlinked players; the player picked there
 * comes back through onActivityResult, and onResume sends the join again with that player.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.model.UnlinkedPlayerListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinTeamActivity extends BaseActivity {
	/**
	 * Set in onCreate and onActivityResult. Every requester callback works on this instance for
	 * progress, dialogs and the requestInFlight flag.
	 */
	private static JoinTeamActivity activeInstance;
	/**
	 * The one dialog on screen. showCustomDialog dismisses the previous one before replacing it,
	 * and onPause dismisses whatever is showing.
	 */
	private AlertDialog activeDialog;

	private final String CLASS_NAME = "JoinTeamActivity";

	private String teamId;
	private String teamCode;
	private String teamName;
	private String teamCategory;
	/**
	 * When true, bindViews hides the parent option, so type 2 cannot be chosen.
	 */
	private boolean memberOnlyTeam;
	/**
	 * Read only from saved state or plain extras. A launch through the nested payload leaves it
	 * false, so the fan option stays hidden.
	 */
	private boolean showTeamFanOption;

	/**
	 * Player picked on the list or entry screen, read in onResume from the returned intent. The
	 * role listener clears all three names, so a player chosen under one role is never sent with
	 * another.
	 */
	private String playerId;
	private String playerFirstName;
	private String playerLastName;

	/**
	 * Set in onResume when a result is pending and cleared in the same onResume, just before
	 * joinTeam(false) resends the request.
	 */
	private boolean comingFromUnlinkedList;
	/** Unlinked player list query whose response came while paused; sent again on resume. */
	private HashMap<String, String> unlinkedPlayersOnResume;
	/**
	 * Created in onCreate; getRequester recreates it when it is null.
	 */
	private TeamJoinRequester requester;

	// UI
	private Button joinButton;
	private RadioGroup roleGroup;

	/**
	 * Set before every request starts. Cleared on each early return and in each callback path, so
	 * a second tap while a call is running does nothing.
	 */
	private boolean requestInFlight = false;

	/**
	 * These keys serve as intent extra names, payload keys and saved-state keys, so onCreate reads
	 * all three sources the same way.
	 */
	private static final String EXTRA_TEAM_ID = "JoinTeamActivity#TEAM_ID";
	private static final String EXTRA_TEAM_CODE = "JoinTeamActivity#TEAM_CODE";
	private static final String EXTRA_TEAM_NAME = "JoinTeamActivity#TEAM_NAME";
	private static final String EXTRA_MEMBER_ONLY_TEAM = "JoinTeamActivity#MEMBER_ONLY_TEAM";
	private static final String EXTRA_TEAM_CATEGORY = "JoinTeamActivity#TEAM_CATEGORY";
	private static final String EXTRA_SHOW_TEAM_FAN_JOIN_OPTION = "JoinTeamActivity#SHOW_TEAM_FAN_JOIN_OPTION";

	/**
	 * Keys of the Bundle that showCustomDialog reads. Title and message are required; the follow
	 * flag adds Cancel and the follow action.
	 */
	private static final String DIALOG_TITLE = "JoinTeamActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "JoinTeamActivity#DIALOG_MESSAGE";
	private static final String DIALOG_FOLLOW_TEAM = "JoinTeamActivity#DIALOG_FOLLOW_TEAM";

	/**
	 * Used for both UnLinkedPlayerListActivity and ChildInfoEntryActivity, so onActivityResult
	 * handles their results the same way.
	 */
	private static final int REQUEST_CODE_JOIN_TEAM = 1;

	/**
	 * onActivityResult runs before onResume, so the returned intent and a pending flag are stored
	 * here. onResume acts on them once the requester has its Activity again.
	 */
	private Intent resultIntent;
	private boolean joinResultPending;

	/**
	 * Reads showTeamFanOption, teamCategory and memberOnlyTeam, so onCreate calls it only after
	 * those fields are filled.
	 */
	private void bindViews() {
		Logger.logLine(CLASS_NAME, "bindViews()");
		this.roleGroup = (RadioGroup) findViewById(R.id.RadioGroup_role_container);
		this.roleGroup.setSaveEnabled(true);
		this.roleGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Coach, other member and fan set the button to send request. Every other
						// id, including the two player roles and parent, sets it to next.
						switch (checkedId) {
						case R.id.RadioButton_i_am_coach:
						case R.id.RadioButton_i_am_other_member:
						case R.id.RadioButton_i_am_team_fan:
							joinButton.setText(R.string.send_request);
							break;
						default:
							joinButton.setText(R.string.next);
							break;
						}
						playerId = null;
						playerFirstName = null;
						playerLastName = null;
					}
				});

		joinButton = (Button) findViewById(R.id.Button_request_join_team);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With nothing checked the id is -1. That falls to the last branch, and joinTeam
				// then adds no type parameter.
				int roleId = roleGroup.getCheckedRadioButtonId();

				// A fan is not joined here. The dialog's OK button sends a follow request with
				// type 101.
				if (roleId == R.id.RadioButton_i_am_team_fan) {
					Bundle bundle = new Bundle(3);
					bundle.putString(DIALOG_TITLE, activeInstance
							.getResources().getString(R.string.app_name));
					bundle.putString(
							DIALOG_MESSAGE,
							activeInstance
									.getResources()
									.getString(
											R.string.team_follow_msg));
					bundle.putBoolean(DIALOG_FOLLOW_TEAM, true);
					showCustomDialog(1, bundle);

				} else if (roleId == R.id.RadioButton_i_am_other_member
						|| roleId == R.id.RadioButton_i_am_coach) {
					// These roles join directly, with check=false.
					joinTeam(false);
				} else {
					// Player and parent roles send check=true. An error reply other than 6004 then
					// leads to the unlinked player list.
					joinTeam(true);
				}
			}
		});

		RadioButton iAmPlayer13yrsAbove = (RadioButton) findViewById(R.id.RadioButton_i_am_player_over_13yrs);
		RadioButton iAmPlayerlessthan13yrs = (RadioButton) findViewById(R.id.RadioButton_i_am_player_under_13yrs);
		RadioButton iAmCoach = (RadioButton) findViewById(R.id.RadioButton_i_am_coach);

		findViewById(R.id.RadioButton_i_am_team_fan).setVisibility(showTeamFanOption ? View.VISIBLE : View.GONE);

		// The category match ignores case. For example, "SCHOOL" gives student and teacher labels,
		// "Sport" gives player and coach labels, and any other value, null or empty gives member
		// and organizer labels.
		if (!TextUtils.isEmpty(teamCategory)) {
			if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(
					"Sport".toLowerCase(Locale.getDefault()))) {
				iAmPlayer13yrsAbove.setText(R.string.i_am_player_over_13yrs);
				iAmPlayerlessthan13yrs
						.setText(R.string.i_am_player_under_13yrs);
				iAmCoach.setText(R.string.i_am_coach);
			} else if (teamCategory.toLowerCase(Locale.getDefault())
					.equalsIgnoreCase(
							"School".toLowerCase(Locale.getDefault()))) {
				iAmPlayer13yrsAbove.setText(R.string.i_am_student_over_13yrs);
				iAmPlayerlessthan13yrs
						.setText(R.string.i_am_student_under_13yrs);
				iAmCoach.setText(R.string.i_am_teacher);
			} else {
				iAmPlayer13yrsAbove.setText(R.string.i_am_member_over_13yrs);
				iAmPlayerlessthan13yrs
						.setText(R.string.i_am_member_under_13yrs);
				iAmCoach.setText(R.string.i_am_organizer);
			}
		} else {
			iAmPlayer13yrsAbove.setText(R.string.i_am_member_over_13yrs);
			iAmPlayerlessthan13yrs.setText(R.string.i_am_member_under_13yrs);
			iAmCoach.setText(R.string.i_am_organizer);
		}

		if (memberOnlyTeam) {
			findViewById(R.id.RadioButton_i_am_parent).setVisibility(View.GONE);
		}

	}

	/**
	 * Rebinds activeInstance and the requester's Activity first, so the request started from
	 * onResume has a live screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(CLASS_NAME, "onActivityResult()");
		activeInstance = this;
		resultIntent = data;

		getRequester().setActivity(activeInstance);

		if (activeInstance == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Only an OK result for this request code marks a pending join. A canceled screen leaves
		// the state as it was, and the actual join waits for onResume.
		if (requestCode == REQUEST_CODE_JOIN_TEAM && resultCode == RESULT_OK) {
			Logger.logMessage(CLASS_NAME,
					"onActivityResult(): REQUEST_CODE_JOIN_TEAM");
			joinResultPending = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(CLASS_NAME, "onCreate()");

		setContentView(R.layout.activity_join_team);

		// Source order is saved state first, then the nested payload Bundle, then top-level
		// extras. A payload that is missing or empty falls through to the extras.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString(EXTRA_TEAM_ID);
			teamCode = savedInstanceState.getString(EXTRA_TEAM_CODE);
			teamName = savedInstanceState.getString(EXTRA_TEAM_NAME);
			teamCategory = savedInstanceState.getString(EXTRA_TEAM_CATEGORY);
			memberOnlyTeam = savedInstanceState
					.getBoolean(EXTRA_MEMBER_ONLY_TEAM);
			showTeamFanOption = savedInstanceState
					.getBoolean(EXTRA_SHOW_TEAM_FAN_JOIN_OPTION);
		} else {
			Intent i = getIntent();
			if (i != null) {
				Bundle data = (Bundle) i.getParcelableExtra("LoginActivity#STRING_EXTRA_NEW_SCREEN_PAYLOAD");
				if (data != null && data.size() > 0) {
					teamId = data.getString(EXTRA_TEAM_ID);
					teamCode = data.getString(EXTRA_TEAM_CODE);
					teamName = data.getString(EXTRA_TEAM_NAME);
					teamCategory = data.getString(EXTRA_TEAM_CATEGORY);
					memberOnlyTeam = data.getBoolean(EXTRA_MEMBER_ONLY_TEAM);
					
				}else if (i.getExtras() != null) {
					Bundle extras = i.getExtras();
					teamId = extras.getString(EXTRA_TEAM_ID);
					teamCode = extras.getString(EXTRA_TEAM_CODE);
					teamName = extras.getString(EXTRA_TEAM_NAME);
					teamCategory = extras.getString(EXTRA_TEAM_CATEGORY);
					memberOnlyTeam = extras.getBoolean(EXTRA_MEMBER_ONLY_TEAM);
					showTeamFanOption = extras.getBoolean(EXTRA_SHOW_TEAM_FAN_JOIN_OPTION);
				}
			}
		}
		Logger.logLine(CLASS_NAME, "onCreate(): mTeamId = " + teamId
				+ ", mTeamCode = " + teamCode);

		// activeInstance and the requester must exist before bindViews, because the button
		// handlers use both.
		activeInstance = this;
		requester = new TeamJoinRequester();

		bindViews();
		initActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(CLASS_NAME, "onCreateOptionsMenu()");
		// Clears all items so the screen shows no menu entries of its own; only the up arrow from
		// initActionBar remains.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine(CLASS_NAME, "onDestroy()");
		// Resets the join service held by RequestManager when the screen is gone.
		RequestManager.getInstance().resetJoinTeamRequestService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine(CLASS_NAME, "onKeyDown()");
		// Consumes the first press of the search key and a long press of the menu key; all other
		// keys go to the base class.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH)
				&& (event.getRepeatCount() == 0)) {
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (event.isLongPress() == true)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(CLASS_NAME, "onOptionsItemSelected()");
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine(CLASS_NAME, "onPause()");
		// Detaching the Activity makes callbacks that arrive while paused only reset progress and
		// the flag, with no dialogs. The dialog is dismissed so it does not outlive the paused
		// window.
		getRequester().setActivity(null);
		dismissActiveDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine(CLASS_NAME, "onResume()");

		// Reattached first, because joinTeam and loadUnlinkedPlayers below return early when the
		// requester has no Activity.
		getRequester().setActivity(this);
		if (joinResultPending) {
			joinResultPending = false;
			// Returned data supplies the player id and names. Without data, only player 13+ and
			// coach go on to rejoin; any other role, for example a parent back from child entry,
			// finishes with RESULT_OK.
			if (resultIntent != null) {
				playerId = resultIntent
						.getStringExtra("CommonConstants#KEY_PLAYER_ID");
				playerFirstName = resultIntent
						.getStringExtra("CommonConstants#KEY_PLAYER_F_NAME");
				playerLastName = resultIntent
						.getStringExtra("CommonConstants#KEY_PLAYER_L_NAME");
			} else {
				if (roleGroup.getCheckedRadioButtonId() != R.id.RadioButton_i_am_player_over_13yrs
						&& roleGroup.getCheckedRadioButtonId() != R.id.RadioButton_i_am_coach){
					Logger.logMessage(CLASS_NAME,
							"onActivityResult(): Not Player 13+ so finish.");
					setResult(RESULT_OK);
					finish();
					return;
				}

			}

			// Routes into the block below, which sends joinTeam(false) with the player just
			// picked.
			comingFromUnlinkedList = true;
		}

		if (comingFromUnlinkedList) {
			Logger.logLine(CLASS_NAME,
					"onResume(): mIsComingFromUnLinkedPlayerList");
			comingFromUnlinkedList = false;
			joinTeam(false);
		}
		// A list query whose reply came while paused is cleared before it is replayed, so it runs
		// at most once per parking.
		if (unlinkedPlayersOnResume != null) {
			HashMap<String, String> params = unlinkedPlayersOnResume;
			unlinkedPlayersOnResume = null;
			getRequester().loadUnlinkedPlayers(params);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the team fields under the same keys onCreate reads back from saved state.
		outState.putString(EXTRA_TEAM_ID, teamId);
		outState.putString(EXTRA_TEAM_CODE, teamCode);
		outState.putString(EXTRA_TEAM_NAME, teamName);
		outState.putString(EXTRA_TEAM_CATEGORY, teamCategory);
		outState.putBoolean(EXTRA_MEMBER_ONLY_TEAM, memberOnlyTeam);
		outState.putBoolean(EXTRA_SHOW_TEAM_FAN_JOIN_OPTION, showTeamFanOption);
		super.onSaveInstanceState(outState);
	}

	private void dismissActiveDialog() {
		Logger.logLine(CLASS_NAME, "dismissActiveDialog()");
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
	}

	/**
	 * A recreated requester has no Activity until setActivity is called, so its requests stay
	 * inert until then.
	 */
	private TeamJoinRequester getRequester() {
		if (requester == null) {
			this.requester = new TeamJoinRequester();
		}
		return requester;
	}

	private void initActionBar() {
		Logger.logMessage(CLASS_NAME, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds the join form: code, a type from the checked role, the player, and check set to
	 * sendProfile. Example: player 13+ with playerId "p1" and sendProfile false gives {code,
	 * type=1, playerId=p1, check=false}.
	 */
	private void joinTeam(boolean sendProfile) {
		Logger.logMessage(CLASS_NAME, "joinTeam()");

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", teamCode);

		int roleId = roleGroup.getCheckedRadioButtonId();
		if (roleId == R.id.RadioButton_i_am_player_over_13yrs) {
			// Type : 1
			// Player 13 and up
			params.put("type", "1");
		} else if (roleId == R.id.RadioButton_i_am_coach) {
			// Type : 3
			// Coach
			params.put("type", "3");
		} else if (roleId == R.id.RadioButton_i_am_parent) {
			// Type : 2
			// Parent
			params.put("type", "2");
		} else if (roleId == R.id.RadioButton_i_am_player_under_13yrs) {
			// Type : 4
			// Player < 13
			params.put("type", "4");
		} else if (roleId == R.id.RadioButton_i_am_other_member) {
			// Type : 5
			// Other Member
			params.put("type", "5");
		}

		// Coaches never send a player. playerId wins over names, and a last name is added only
		// together with a first name.
		if (roleId != R.id.RadioButton_i_am_coach) {
			if (!TextUtils.isEmpty(playerId)) {
				params.put("playerId", playerId);
			} else if (!TextUtils.isEmpty(playerFirstName)) {
				params.put("playerFirstName",
						playerFirstName);
				if (!TextUtils.isEmpty(playerLastName)) {
					params.put("playerLastName",
							playerLastName);
				}
			}
		}
		// String concatenation turns the flag into "true" or "false".
		params.put("check", "" + sendProfile);

		// A null file selects the plain form request rather than the multipart upload.
		getRequester().requestToJoinTeam(params, sendProfile, null);
	}

	/**
	 * Shows nothing unless the Bundle has both title and message. The id picks the buttons: 1 and
	 * 12 get OK, 1 with the follow flag also gets Cancel, and 51 gets OK that opens home; any
	 * other id gets no buttons.
	 */
	private void showCustomDialog(int id, Bundle passedBundle) {
		final Bundle dialogBundle;
		if (passedBundle != null
				&& passedBundle.containsKey(DIALOG_TITLE)
				&& passedBundle.containsKey(DIALOG_MESSAGE)) {
			dialogBundle = passedBundle;
		} else {
			Logger.logMessage(CLASS_NAME, "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Swallows the first press of the search key while the dialog is open.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event
						.getRepeatCount() == 0);
			}
		});

		builder.setTitle(dialogBundle.getString(DIALOG_TITLE));
		builder.setMessage(dialogBundle.getString(DIALOG_MESSAGE));

		switch (id) {
		case 1: {
			if (dialogBundle.getBoolean(DIALOG_FOLLOW_TEAM)) {

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								activeDialog.dismiss();
								// The follow request reuses the join endpoint, with type 101 and
								// check=false.
								final HashMap<String, String> params = new HashMap<String, String>();
								params.put("code",
										teamCode);
								params.put("type", "101");
								params.put("check", "false");
								getRequester().requestToFollowTeam(params);
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								activeDialog.dismiss();
							}
						});
			} else {
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								activeDialog.dismiss();
							}
						});
			}
		}
			break;
		case 12: {
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							activeDialog.dismiss();
						}
					});
		}
			break;
		case 51: {
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							activeDialog.dismiss();
							// Opens home on tab 0 with NEW_TASK and SINGLE_TOP, then closes this
							// screen.
							Intent home = new Intent(JoinTeamActivity.this,
									HomeActivity.class);
							home.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
							home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(home);
							finish();
						}
					});
		}
			break;
		}

		// Replaces any earlier dialog so activeDialog always refers to the one on screen.
		if (activeDialog != null) {
			activeDialog.dismiss();
		}
		activeDialog = builder.create();
		activeDialog.setCanceledOnTouchOutside(true);
		activeDialog.show();
	}

	/**
	 * Holds the Activity only while resumed. Each callback checks it so that UI work and dialogs
	 * happen only on a resumed screen.
	 */
	private class TeamJoinRequester {
		private Activity activity;

		/**
		 * @return true if N/w available else false
		 */
		private boolean isNetworkAvailable() {
			// Without an Activity it reports false and shows nothing.
			if (activity == null) {
				return false;
			}

			// Check if connected to internet, if yes then proceed otherwise
			// bail out.
			boolean isNetworkAvailable = NetworkUtils.isConnected(activity);
			// When offline it hides progress and shows the network dialog itself, so callers only
			// need to clear requestInFlight.
			if (!isNetworkAvailable) {
				Logger.logMessage(CLASS_NAME, "isNetworkAvailable(): No N/w Available");
				activeInstance.hideProgressIndicator();
				Bundle bundle = new Bundle(2);
				bundle.putString(
						DIALOG_TITLE,
						activity.getResources().getString(
								R.string.network_not_available_title));
				bundle.putString(
						DIALOG_MESSAGE,
						activity.getResources().getString(
								R.string.network_not_available_msg));
				activeInstance.showCustomDialog(1, bundle);
				return false;
			}
			return true;
		}

		private void onJoinTeamFailure(boolean forRetry) {
			// While paused it only hides progress and clears the flag. The error dialog appears
			// only when resumed and the call was not canceled.
			if (activeInstance != null && activity == null) {
				activeInstance.hideProgressIndicator();
				activeInstance.requestInFlight = false;
			}

			if (activity == null) {
				return;
			}
			Logger.logMessage(CLASS_NAME, "onJoinTeamFailure(): ERROR Case");
			activeInstance.hideProgressIndicator();
			activeInstance.requestInFlight = false;
			if (!forRetry) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, activeInstance.getResources()
						.getString(R.string.app_name));
				bundle.putString(
						DIALOG_MESSAGE,
						activeInstance
								.getResources()
								.getString(
										R.string.network_error_team_join_request_failed));
				activeInstance.showCustomDialog(1, bundle);
			}
		}

		@SuppressWarnings("unchecked")
		private void onJoinTeamSuccess(
				Response<TeamJoinResponse> result,
				HashMap<String, String> params, boolean sendProfile) {
			// Resets the join service on every reply, before the paused check.
			RequestManager.getInstance().resetJoinTeamRequestService();

			// While paused, progress and the flag are reset and the reply is dropped.
			if (activeInstance != null && activity == null) {
				activeInstance.hideProgressIndicator();
				activeInstance.requestInFlight = false;
			}

			if (activity == null) {
				return;
			}

			activeInstance.requestInFlight = false;
			Logger.logMessage(CLASS_NAME, "onJoinTeamSuccess(): Success Case");
			if (result != null && result.isSuccessful()) {
				TeamJoinResponse response = result.body();
				if (response == null) {
					activeInstance.hideProgressIndicator();
					return;
				}
				// Only status 200 counts as success. Any other status with an error goes to
				// handleServerError; without one the generic join-failed message is shown.
				if (response.status == 200) {
					Logger.logMessage(CLASS_NAME, "Team join request sent.");
					MainApplication.flagT = true;
					MainApplication.flagU = true;
					activeInstance.hideProgressIndicator();
					
					// RESULT_OK tells the caller that a join went through, even before the user
					// taps OK.
					activity.setResult(RESULT_OK);

					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, activity.getResources()
							.getString(R.string.app_name));

					// The "request sent" text needs both check=false and autoAccept false.
					// Example: sendProfile true, or autoAccept true, shows the accepted text
					// instead.
					if (!sendProfile && response.autoAccept == false) {
						bundle.putString(
								DIALOG_MESSAGE,
								activity.getResources().getString(
										R.string.join_request_sent_msg));
					} else {
						bundle.putString(
								DIALOG_MESSAGE,
								activity.getResources()
										.getString(
												R.string.team_join_accepted_from_server));
					}

					AnalyticsEvents.logTeamJoinRequest(activity,
							params.get("type"),
							activeInstance.teamName, activeInstance.teamCode);

					// Dialog 51 sends the user home when OK is tapped.
					activeInstance.showCustomDialog(51, bundle);
				} else {
					Logger.logMessage(CLASS_NAME,
							"onJoinTeamSuccess(): Success Case: error case");
					if (response.error != null) {
						int errorCode = response.error.code;
						Logger.logMessage(CLASS_NAME, "code = "
								+ errorCode);
						Logger.logMessage(CLASS_NAME, "msg = "
								+ response.error.msg);
						handleServerError(errorCode, response.error.msg);
					} else {
						activeInstance.hideProgressIndicator();
						showMessageRes(R.string.network_error_team_join_request_failed);
					}
				}
			} else {
				activeInstance.hideProgressIndicator();

				// A non-2xx reply has its error body parsed as a CommonResponse. A parsed error
				// goes to handleServerError; otherwise the generic join-failed message is shown.
				if (result != null) {
					Logger.logMessage(CLASS_NAME,
							"onJoinTeamSuccess(): Un-success Case: "
									+ result.message());
					CommonResponse response = ResponseParser
							.parseCommonResponse(result.errorBody());
					if (response == null || response.error == null) {
						showMessageRes(R.string.network_error_team_join_request_failed);
					} else {
						int errorCode = response.error.code;
						Logger.logMessage(CLASS_NAME, "code = "
								+ errorCode);
						Logger.logMessage(CLASS_NAME, "msg = "
								+ response.error.msg);
						handleServerError(errorCode,
								response.error.msg);
					}
				} else {
					Logger.logMessage(CLASS_NAME,
							"onJoinTeamSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_team_join_request_failed);
				}
			}
		}

		/**
		 * Code 6004 shows the server text and stops. Any other code loads unlinked players with
		 * list type 1 for a parent and 2 for every other role, or when no role is checked.
		 * Example: a coach getting 6001 loads list type 2.
		 */
		private void handleServerError(int errorCode, String errorMsg) {
			if (errorCode == 6004) {
				hideProgressIndicator();
				showMessageText(errorMsg);
			} else {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("code",
						activeInstance.teamCode);
				String userType = null;
				int roleId = activeInstance.roleGroup
						.getCheckedRadioButtonId();
				if (roleId == R.id.RadioButton_i_am_player_over_13yrs) {
					// Type : 1
					// Player 13 and up
					userType = "1";
				} else if (roleId == R.id.RadioButton_i_am_parent) {
					// Type : 2
					// Parent
					userType = "2";
				} else if (roleId == R.id.RadioButton_i_am_player_under_13yrs) {
					// Type : 4
					// Player < 13
					userType = "4";
				} else if (roleId == R.id.RadioButton_i_am_coach) {
					// Type : 3
					// Coach
					userType = "3";
				} else if (roleId == R.id.RadioButton_i_am_other_member) {
					// Type : 5
					// Other member
					userType = "5";
				}
				if (userType != null) {
					if (userType.equals("2")) {
						// Player listing for PARENT
						params.put("type", "1");

					} else {
						// Player listing for NON-PARENT
						params.put("type", "2");
					}
				} else {
					// default // Player listing for NON-PARENT
					params.put("type", "2");
				}

				activeInstance.hideProgressIndicator();
				loadUnlinkedPlayers(params);

			}
		}

		/**
		 * requestInFlight is checked and set before the Activity check, so a paused call sets the
		 * flag and clears it again right away.
		 */
		void loadUnlinkedPlayers(HashMap<String, String> params) {
			Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers()");

			if (activeInstance.requestInFlight) {
				return;
			}
			activeInstance.requestInFlight = true;
			if (activity == null) {
				activeInstance.requestInFlight = false;
				return;
			}

			// Check if connected to internet, if yes then proceed otherwise
			// bail out.
			if (!isNetworkAvailable()) {
				activeInstance.requestInFlight = false;
				return;
			}

			activeInstance.showProgressIndicator();

			final Call<UnlinkedPlayerListResponse> networkCall = RequestManager
					.getInstance().getGetUnlinkedPlayerListService(activity)
					.getUnlinkedPlayers(UiUtils.removeNullValues(params));
			// Tracked in networkCalls until a callback removes it.
			activeInstance.networkCalls.add(networkCall);
			networkCall.enqueue(new Callback<UnlinkedPlayerListResponse>() {
				@Override
				public void onFailure(Call<UnlinkedPlayerListResponse> call,
						Throwable t) {
					// Resets the list service on failure as well as on a reply.
					RequestManager.getInstance()
							.resetGetUnlinkedPlayerListService();

					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
						activeInstance.requestInFlight = false;
						activeInstance.networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					activeInstance.requestInFlight = false;
					Logger.logMessage(CLASS_NAME,
							"loadUnlinkedPlayers(): ERROR Case");
					// The toast appears only when call.isCanceled() is false.
					if (call.isCanceled() == false) {
						ToastUtils.showToast(R.string.network_error,
								activity, false);
					}
					activeInstance.hideProgressIndicator();
				}

				@Override
				public void onResponse(
						Call<UnlinkedPlayerListResponse> call,
						Response<UnlinkedPlayerListResponse> result) {
					RequestManager.getInstance()
							.resetGetUnlinkedPlayerListService();

					// A reply while paused parks params in unlinkedPlayersOnResume, and onResume
					// runs the query again.
					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
						activeInstance.requestInFlight = false;
						activeInstance.networkCalls.remove(call);
						activeInstance.unlinkedPlayersOnResume = params;
					}

					// Like the other callbacks, this one carries on only when both activity and
					// activeInstance are set; a list that came while paused is requested again on
					// resume.
					if (activity == null || activeInstance == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					activeInstance.requestInFlight = false;
					Logger.logMessage(CLASS_NAME,
							"loadUnlinkedPlayers(): Success Case");
					if (result != null && result.isSuccessful()) {

						UnlinkedPlayerListResponse response = result.body();
						if (response == null) {
							activeInstance.hideProgressIndicator();
							return;
						}
						if (response.status == 200) {
							activeInstance.hideProgressIndicator();
							Logger.logMessage(CLASS_NAME,
									"Unlinked player list downloaded.");

							// The checked role picks the next screen and the user type sent to it.
							int roleId = activeInstance.roleGroup
									.getCheckedRadioButtonId();
							String userType = "";
							if (roleId == R.id.RadioButton_i_am_player_over_13yrs) {
								// Type : 1
								// Player 13 and up
								userType = "1";
							} else if (roleId == R.id.RadioButton_i_am_parent) {
								// Type : 2
								// Parent
								userType = "2";
							} else if (roleId == R.id.RadioButton_i_am_player_under_13yrs) {
								// Type : 4
								// Player < 13
								userType = "4";
							} else if (roleId == R.id.RadioButton_i_am_coach) {
								// Type : 3
								// Coach
								userType = "3";
							} else if (roleId == R.id.RadioButton_i_am_other_member) {
								// Type : 5
								// Other member
								userType = "5";
							}

							// An empty list sends a parent (type 2) to child entry. Coach and other
							// member get the join-failed message; any other role joins at once with
							// check=false and no player.
							if (response.players == null || response.players.isEmpty()) {
								Logger.logMessage(CLASS_NAME,
										"Player list is empty, don't show unlinked player list");
								if (userType.equals("2")) {
                                    // Show child info entry screen for parent
                                    // when the unlinked user list is empty.
                                    Intent childInfoEntry = new Intent(
                                            activeInstance,
                                            ChildInfoEntryActivity.class);
                                    childInfoEntry.putExtra(
                                            "ChildInfoEntryActivity#TEAM_CODE",
                                            activeInstance.teamCode);
                                    childInfoEntry
                                            .putExtra(
                                                    "ChildInfoEntryActivity#USER_TYPE",
                                                    userType);
                                    childInfoEntry
                                            .putExtra(
                                                    "ChildInfoEntryActivity#TEAM_ID",
                                                    activeInstance.teamId);
                                    childInfoEntry
                                            .putExtra(
                                                    "ChildInfoEntryActivity#TEAM_NAME",
                                                    activeInstance.teamName);

                                    // An OK result from child entry comes back through
                                    // onActivityResult, and onResume then rejoins or finishes.
                                    activeInstance
                                            .startActivityForResult(
                                                    childInfoEntry,
                                                    REQUEST_CODE_JOIN_TEAM);
                                } else {
									if (roleId == R.id.RadioButton_i_am_coach
											|| roleId == R.id.RadioButton_i_am_other_member) {
										// Coach and other member already sent this same request.
										showMessageRes(R.string.network_error_team_join_request_failed);
										return;
									}
									Logger.logMessage(CLASS_NAME,
											"It is a Player 13+ so join the team with no player info.");
									// With an empty list, player 13+ and player under 13 join at
									// once with no player.
									activeInstance.joinTeam(false);
								}
							} else {
								Logger.logMessage(CLASS_NAME,
										"Player list not empty, show unlinked player list.");
								((MainApplication) activeInstance.getApplication())
										.setMemberList(response.players);
								Intent unlinkedPlayerList = new Intent(
										activeInstance,
										UnLinkedPlayerListActivity.class);
								unlinkedPlayerList
										.putExtra(
												"UnLinkedPlayerListActivity#TEAM_ID",
												activeInstance.teamId);
								unlinkedPlayerList
										.putExtra(
												"UnLinkedPlayerListActivity#TEAM_CODE",
												activeInstance.teamCode);
								// This mapping has no other-member branch, so for that role
								// userType keeps "5" from the first mapping.
								if (roleId == R.id.RadioButton_i_am_player_over_13yrs) {
									// Type : 1
									// Player 13 and up
									userType = "1";
								} else if (roleId == R.id.RadioButton_i_am_parent) {
									// Type : 2
									// Parent
									userType = "2";
								} else if (roleId == R.id.RadioButton_i_am_player_under_13yrs) {
									// Type : 4
									// Player < 13
									userType = "4";
								} else if (roleId == R.id.RadioButton_i_am_coach) {
									// Type : 3
									// Coach
									userType = "3";
								}
								unlinkedPlayerList
										.putExtra(
												"UnLinkedPlayerListActivity#USER_TYPE",
												userType);
								activeInstance.startActivityForResult(
										unlinkedPlayerList,
										REQUEST_CODE_JOIN_TEAM);
							}

						} else {
							Logger.logMessage(
									CLASS_NAME,
									"loadUnlinkedPlayers(): Success Case: error case");
							// A status other than 200 shows the server message only when one is
							// present; progress is hidden either way.
							if (response.error != null) {
								Logger.logMessage(CLASS_NAME, "code = "
										+ response.error.code);
								Logger.logMessage(CLASS_NAME, "msg = "
										+ response.error.msg);
								showMessageText(response.error.msg);
							}
							activeInstance.hideProgressIndicator();
						}
					} else {
						activeInstance.hideProgressIndicator();

						if (result != null) {
							Logger.logMessage(CLASS_NAME,
									"loadUnlinkedPlayers(): Un-success Case: "
											+ result.message());
							CommonResponse response = ResponseParser
									.parseCommonResponse(result.errorBody());
							// An unparsed error body, or one with no error, shows the generic
							// network error.
							if (response == null || response.error == null) {
								showMessageRes(R.string.network_error);
							} else {
								Logger.logMessage(CLASS_NAME, "code = "
										+ response.error.code);
								Logger.logMessage(CLASS_NAME, "msg = "
										+ response.error.msg);
								showMessageText(response.error.msg);
							}
						} else {
							Logger.logMessage(CLASS_NAME,
									"loadUnlinkedPlayers(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Sends the follow form through the same join endpoint. It returns before touching the
		 * flag when paused or with no instance.
		 */
		public void requestToFollowTeam(HashMap<String, String> params) {
			Logger.logMessage(CLASS_NAME, "requestToFollowTeam()");
			if (activity == null || activeInstance == null) {
				return;
			}

			if (activeInstance.requestInFlight) {
				return;
			}
			activeInstance.requestInFlight = true;

			// Check if connected to internet, if yes then proceed otherwise
			// bail out.
			if (!isNetworkAvailable()) {
				activeInstance.requestInFlight = false;
				return;
			}

			activeInstance.showProgressIndicator();

			final Call<TeamJoinResponse> networkCall = RequestManager.getInstance()
					.getJoinTeamRequestService(activity)
					.joinTeam(UiUtils.removeNullValues(params));
			activeInstance.networkCalls.add(networkCall);
			networkCall.enqueue(new Callback<TeamJoinResponse>() {
				@Override
				public void onFailure(Call<TeamJoinResponse> call,
						Throwable t) {
					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
						activeInstance.requestInFlight = false;
						activeInstance.removeNetworkCall(call);
					}

					if (activity == null || activeInstance == null) {
						return;
					}
					activeInstance.removeNetworkCall(call);
					Logger.logMessage(CLASS_NAME,
							"requestToFollowTeam(): ERROR Case");
					activeInstance.hideProgressIndicator();
					activeInstance.requestInFlight = false;
					// The failure dialog is skipped when call.isCanceled() is true.
					boolean forRetry = call.isCanceled();
					if (!forRetry) {
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, activeInstance
								.getResources().getString(R.string.app_name));
						bundle.putString(
								DIALOG_MESSAGE,
								activeInstance
										.getResources()
										.getString(
												R.string.network_error_team_follow_request_failed));
						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(
						Call<TeamJoinResponse> call,
						Response<TeamJoinResponse> result) {

					RequestManager.getInstance()
							.resetJoinTeamRequestService();

					// While paused, only progress, the flag and call tracking are reset; the reply
					// is dropped.
					if (activeInstance != null && activity == null) {
						activeInstance.hideProgressIndicator();
						activeInstance.requestInFlight = false;
						activeInstance.removeNetworkCall(call);
					}

					if (activity == null || activeInstance == null) {
						return;
					}

					activeInstance.removeNetworkCall(call);
					activeInstance.requestInFlight = false;
					Logger.logMessage(CLASS_NAME,
							"requestToFollowTeam(): Success Case");
					if (result != null && result.isSuccessful()) {
						TeamJoinResponse response = result.body();
						if (response == null) {
							activeInstance.hideProgressIndicator();
							return;
						}
						if (response.status == 200) {
							Logger.logMessage(CLASS_NAME,
									"Team follow request sent.");
							MainApplication.flagT = true;
							MainApplication.flagU = true;
							activeInstance.hideProgressIndicator();
							// RESULT_OK is set before the dialog, whose OK button then leads home.
							activity.setResult(RESULT_OK);

							Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, activity
									.getResources().getString(R.string.app_name));
							bundle.putString(
									DIALOG_MESSAGE,
									activity.getResources()
											.getString(
													R.string.team_follow_request_success));
							activeInstance.showCustomDialog(51, bundle);
							AnalyticsEvents.logItemClick(activity,
									"follow_team", "team_followed", "TeamCode: " + activeInstance.teamCode + ", " +
									"TeamName: " + activeInstance.teamName);
						} else {
							// A reply with a status other than 200 shows the server message when
							// present.
							Logger.logMessage(CLASS_NAME,
									"requestToFollowTeam(): Success Case: error case");
							if (response.error != null) {
								Logger.logMessage(CLASS_NAME, "code = "
										+ response.error.code);
								Logger.logMessage(CLASS_NAME, "msg = "
										+ response.error.msg);
								showMessageText(response.error.msg);
							}
							activeInstance.hideProgressIndicator();
						}
					} else {
						activeInstance.hideProgressIndicator();

						if (result != null) {
							Logger.logMessage(CLASS_NAME,
									"requestToFollowTeam(): Un-success Case: "
											+ result.message());
							CommonResponse response = ResponseParser
									.parseCommonResponse(result
											.errorBody());
							if (response == null || response.error == null) {
								showMessageRes(R.string.network_error_team_follow_request_failed);
							} else {
								Logger.logMessage(CLASS_NAME,
										"code = "
												+ response.error.code);
								Logger.logMessage(CLASS_NAME, "msg = "
										+ response.error.msg);
								showMessageText(response.error.msg);
							}
						} else {
							Logger.logMessage(CLASS_NAME,
									"requestToFollowTeam(): Un-success Case");
							showMessageRes(R.string.network_error_team_follow_request_failed);
						}
					}
				}
			});
		}

		/**
		 * Guard order: an instance, then the flag, then an Activity, then the network. Each failed
		 * check after the flag is set clears it again.
		 */
		void requestToJoinTeam(final HashMap<String, String> params, final boolean sendProfile, File file) {
			Logger.logMessage(CLASS_NAME, "requestToJoinTeam()");
			if (activeInstance == null) {
				return;
			}
			if (activeInstance.requestInFlight) {
				return;
			}
			activeInstance.requestInFlight = true;
			if (activity == null) {
				activeInstance.requestInFlight = false;
				return;
			}

			// Check if connected to internet, if yes then proceed otherwise
			// bail out.
			if (!isNetworkAvailable()) {
				activeInstance.requestInFlight = false;
				return;
			}

			activeInstance.showProgressIndicator();

			RequestManager.CarpoolApi requestService = RequestManager
					.getInstance().getJoinTeamRequestService(activity);

			// A null file sends the plain form; otherwise the image is uploaded as a multipart
			// part named playerImage.
			if(file == null){
				final Call<TeamJoinResponse> networkCall = requestService.joinTeam(UiUtils.removeNullValues(params));
				activeInstance.networkCalls.add(networkCall);
				networkCall.enqueue(new Callback<TeamJoinResponse>() {
					@Override
					public void onFailure(Call<TeamJoinResponse> call,
							Throwable t) {
						if (activeInstance != null) {
							activeInstance.networkCalls.remove(call);
						}
						// A canceled call counts as a retry, so onJoinTeamFailure shows no dialog
						// for it.
						onJoinTeamFailure(call.isCanceled());
					}

					@Override
					public void onResponse(
							Call<TeamJoinResponse> call,
							Response<TeamJoinResponse> result) {

						if (activeInstance != null) {
							activeInstance.networkCalls.remove(call);
						}
						// Non-2xx replies also arrive here, and onJoinTeamSuccess sorts them out.
						onJoinTeamSuccess(result, params, sendProfile);
					}
				});
			} else {
				MultipartBody.Part part = FileSystemHelper.buildMultipartPart("playerImage", file);
				// The multipart call is made only when buildMultipartPart gives a part.
				if (null != part){
					final Call<TeamJoinResponse> networkCall = requestService.joinTeamMultipart(UiUtils.removeNullValues(params), part);
					activeInstance.networkCalls.add(networkCall);
					networkCall.enqueue(new Callback<TeamJoinResponse>() {
						@Override
						public void onFailure(Call<TeamJoinResponse> call,
								Throwable t) {
							if (activeInstance != null) {
								activeInstance.networkCalls.remove(call);
							}
							onJoinTeamFailure(call.isCanceled());
						}

						@Override
						public void onResponse(
								Call<TeamJoinResponse> call,
								Response<TeamJoinResponse> result) {

							if (activeInstance != null) {
								activeInstance.networkCalls.remove(call);
							}
							onJoinTeamSuccess(result, params, sendProfile);
						}
					});

				}
			}
		}

		/**
		 * onResume and onActivityResult pass the screen; onPause passes null.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
}
