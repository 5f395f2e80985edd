/*
 * Shows a searchable list of team players so the user can pick one, then either hands the pick
 * back to the caller or sends a request that links that player as a child. onCreate restores its
 * mode and team fields from the launching intent or from saved state. It takes the list from a
 * list cached on MainApplication, from a cached PersonWrapper filtered against parentChildIds, or
 * from the server through RequestController (fetchUnlinkedPlayers or loadTeamDetails). Every route
 * posts message 2 to ActivityHandler, which fills PlayerListAdapter, while tapping a row opens a
 * yes/no dialog whose yes button sends a request or finishes with the row's data.
 * RequestController callbacks reach the screen through the static activityInstance and use the
 * controller's own activity field, set in onCreate and cleared in onDestroy, to tell whether the
 * screen is still attached.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamJoinResponse;
import com.brirorix.instateam.model.UnlinkedPlayerListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.LongPressTouchListener;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This activity contains details about Unlinked player list on Team.
 */
public class UnLinkedPlayerListActivity extends BaseActivity {

	/**
	 * Every key below is built from this prefix, and it is also the log tag; the same key strings
	 * serve both as intent extra names and as saved-state keys.
	 */
	private static final String CLASS_NAME = "UnLinkedPlayerListActivity";

	/**
	 * Public keys that a launching intent uses to pass team id, user type, team code and team
	 * name; onCreate reads them and onSaveInstanceState writes them back under the same names.
	 */
	public static final String KEY_TEAM_ID = CLASS_NAME + "#TEAM_ID";
	public static final String KEY_USER_TYPE = CLASS_NAME + "#USER_TYPE";
	public static final String KEY_TEAM_CODE = CLASS_NAME + "#TEAM_CODE";
	public static final String KEY_TEAM_NAME = CLASS_NAME + "#TEAM_NAME";

	/**
	 * Bundle keys for the dialog text; showCustomDialog logs and returns without showing anything
	 * unless both title and message are present.
	 */
	private static final String KEY_DIALOG_MESSAGE = CLASS_NAME + "#DIALOG_MESSAGE";

	private static final String KEY_DIALOG_TITLE = CLASS_NAME + "#DIALOG_TITLE";

	/**
	 * The instance of current activity.
	 */
	private static UnLinkedPlayerListActivity activityInstance;

	/**
	 * Handler of this activity.
	 */
	private Handler handler;

	/**
	 * Created lazily by getRequestController. Its activity field is what the network callbacks
	 * check to decide whether they may still update this screen.
	 */
	private RequestController requestController;

	/**
	 * Team values copied from the intent or saved state; teamCode is sent as the "code" parameter,
	 * and teamId is used for team details and as "teamId" in addChildToParent.
	 */
	private String teamId;
	private String userType;
	private String teamCode;
	private String teamName;

	/**
	 * The instance of image loader.
	 */
	private ImageLoader imageLoader;

	/**
	 * Built once by getDisplayOptions and reused for every row image.
	 */
	private DisplayImageOptions displayOptions;

	/**
	 * Private mode and selection keys, read from the intent in onCreate and saved in
	 * onSaveInstanceState; takeActionWhenNoPlayerFound also forwards the two mode flags under
	 * these same names to ChildInfoEntryActivity.
	 */
	private static final String KEY_CHILD_TO_ME = CLASS_NAME + "#CHILD_TO_ME";

	private static final String KEY_ADD_CHILD_TO_PARENT_NOT_ME = CLASS_NAME + "#ADD_CHILD_TO_PARENT_NOT_ME";

	private static final String KEY_GET_CHILD_INFO = CLASS_NAME + "#GET_CHILD_INFO";

	private static final String KEY_SELECTED_MEMBER_ID = CLASS_NAME + "#SELECTED_MEMBER_ID";

	private static final String KEY_SELECTED_MEMBER_FIRST_NAME = CLASS_NAME + "#SELECTED_MEMBER_FIRST_NAME";

	private static final String KEY_SELECTED_MEMBER_LAST_NAME = CLASS_NAME + "#SELECTED_MEMBER_LAST_NAME";

	private static final String KEY_SELECTED_MEMBER_EMAIL = CLASS_NAME + "#SELECTED_MEMBER_EMAIL";

	/**
	 * Comma-separated member ids; any member whose memberId matches one of them, ignoring case, is
	 * left out of the list in the three modes.
	 */
	private static final String KEY_PARENT_CHILD_IDS = CLASS_NAME + "#PARENT_CHILD_IDS";

	/**
	 * The member on whose behalf the screen runs: its id is compared with the signed-in member id
	 * to pick messages, its own row is removed from the list, and in addChildToParent its fields
	 * become playerId, firstName, lastName and email.
	 */
	private String selectedMemberId;

	private String selectedMemberFirstName;

	private String selectedMemberLastName;

	private String selectedMemberEmail;

	private String parentChildIds;

	/**
	 * Mode flags. When any of the three is set, the list comes from team details rather than the
	 * unlinked player endpoint, and rows use thumbnail instead of thumbImage. The yes button
	 * checks addChildToParentNotMe before childToMe.
	 */
	private boolean childToMe;

	private boolean addChildToParentNotMe;

	private boolean getChildInfo;

	/**
	 * The RecyclerView view instance to show Player list.
	 */
	private CustomRecyclerView playerRecyclerView;

	/**
	 * Its refresh spinner is started by the two load methods and stopped by handler message 1 or
	 * directly in the team-details callbacks.
	 */
	private GeneralSwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Stays null until the first message 2 is handled; the handler creates it then and only
	 * replaces its data afterwards.
	 */
	private PlayerListAdapter playerAdapter;

	/**
	 * Shown only when the rendered list is non-empty; an empty list instead triggers
	 * takeActionWhenNoPlayerFound directly.
	 */
	private Button notFoundButton;

	private TextView emptyText;

	private TextView screenMessageText;

	/**
	 * Set by addChildToMe and addChildToParent so that repeated taps do not send a second
	 * request. Their callbacks and early returns clear it again.
	 */
	private boolean requestInProgress;

	/**
	 * At most one dialog is kept: showCustomDialog dismisses the previous one before creating a
	 * new one, and onPause dismisses whatever is showing.
	 */
	private AlertDialog customDialog;

	/**
	 * This method returns the instance of image loader.
	 * 
	 * @return The ImageLoader instance
	 */
	private ImageLoader getImageLoader() {
		// ImageLoader.getInstance returns the library's shared loader, so this only caches the
		// reference.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * This method returns the instance of DisplayOptions.
	 * 
	 * @return The DisplayImageOptions instance
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			// A person icon stands in while loading, for an empty URI and on failure; bitmaps are
			// cached in memory and on disk and drawn as a circle with a 1-pixel light gray border.
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_person);
			builder.showImageForEmptyUri(R.drawable.ic_action_person);
			builder.showImageOnFail(R.drawable.ic_action_person);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));

			displayOptions = builder.build();
		}
		return displayOptions;
	}

	/**
	 * This method returns the RequestController instance.
	 * 
	 * @return The RequestController instance
	 */
	private RequestController getRequestController() {
		// Lazy creation; onCreate calls this before any load so the controller exists before
		// bindViews wires up refresh.
		if (requestController == null) {
			requestController = new RequestController();
		}

		return requestController;
	}

	/**
	 * This method bind the views in activity and initializes them if needed.
	 */
	private void bindViews() {
		// Must run after setContentView and after the mode fields are restored, because the top
		// message and the click handler both read those fields.
		Logger.logMessage(CLASS_NAME, "bindViews()");

		// getChildInfo takes priority. Otherwise, for user type "2", the parent message appears
		// only when the stored member id equals selectedMemberId ignoring case, and the add-child
		// message appears in every other case; any other user type gets the player message.
		screenMessageText = (TextView) findViewById(R.id.TextView_screen_msg);
		if (getChildInfo) {
			screenMessageText.setText(R.string.unlinked_player_list_top_msg_for_add_child);
		} else {
			if (this.userType != null && this.userType.equals("2")) {
				String myMemberId = PreferenceStore.getUserMemberId();
				if (!TextUtils.isEmpty(selectedMemberId) && !TextUtils.isEmpty(myMemberId)
						&& myMemberId.equalsIgnoreCase(selectedMemberId)) {
					screenMessageText.setText(R.string.unlinked_player_list_top_msg_for_parent);
				} else {
					screenMessageText.setText(R.string.unlinked_player_list_top_msg_for_add_child);
				}
			} else {
				screenMessageText.setText(R.string.unlinked_player_list_top_msg_for_player);
			}
		}
		playerRecyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_player_list);

		// Kept final because canScrollUp below reads its first visible positions.
		final NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(this);
		playerRecyclerView.setLayoutManager(linearLayoutManager);

		// Only plain item clicks do anything; long clicks are received and ignored.
		playerRecyclerView.addOnItemTouchListener(new LongPressTouchListener(this, playerRecyclerView,
				new LongPressTouchListener.ItemClickListener() {

					@Override
					public void onItemLongClick(final View view, final int position) {
					}

					@Override
					public void onItemClick(final View view, final int position) {
						Logger.logMessage(CLASS_NAME, "onItemClick(): position = " + position);

						if (playerAdapter != null) {
							// The position refers to the filtered visible list, so a click while
							// searching returns the filtered row; getPlayerAt returns null for an
							// out-of-range position and nothing happens then.
							final Person player = playerAdapter.getPlayerAt(position);
							if (player != null) {
								// The bundle carries the dialog text plus the player's names, id,
								// avatar file and noImage flag. The yes handler reads the id or
								// names from it, or returns the whole bundle as result extras in
								// the default mode.
								final Bundle bundle = new Bundle(5);
								bundle.putString(KEY_DIALOG_TITLE, getResources().getString(R.string.app_name));
								// For user type "2" the message is chosen in order: childToMe with
								// the selected member being the signed-in user gives the child-add
								// text; addChildToParentNotMe or getChildInfo give the
								// get-child-info text; anything else gives the parent text. Other
								// user types get the member text.
								if ("2".equals(userType)) {
									String myMemberId = PreferenceStore.getUserMemberId();
									if (childToMe && !TextUtils.isEmpty(selectedMemberId) && !TextUtils.isEmpty(myMemberId)
											&& myMemberId.equalsIgnoreCase(selectedMemberId)) {
										bundle.putString(KEY_DIALOG_MESSAGE, String.format(
												getResources().getString(
														R.string.unlinked_player_selection_msg_for_child_add),
												Person.getFullName(player.firstName, player.lastName, null, false, true)));
									} else if (addChildToParentNotMe) {
										bundle.putString(KEY_DIALOG_MESSAGE, String.format(
												getResources().getString(
														R.string.unlinked_player_selection_msg_for_get_child_info),
												Person.getFullName(player.firstName, player.lastName, null, false, true)));
									} else if (getChildInfo) {
										bundle.putString(KEY_DIALOG_MESSAGE, String.format(
												getResources().getString(
														R.string.unlinked_player_selection_msg_for_get_child_info),
												Person.getFullName(player.firstName, player.lastName, null, false, true)));
									} else {
										bundle.putString(KEY_DIALOG_MESSAGE, String.format(
												getResources().getString(
														R.string.unlinked_player_selection_msg_for_parent),
												Person.getFullName(player.firstName, player.lastName, null, false, true)));
									}
								} else {
									bundle.putString(KEY_DIALOG_MESSAGE, String.format(
											getResources().getString(R.string.unlinked_player_selection_msg_for_member),
											Person.getFullName(player.firstName, player.lastName, null, false, true)));
								}
								// Literal key strings; whatever reads the returned result extras
								// must use the same strings.
								bundle.putString("CommonConstants#KEY_PLAYER_F_NAME", player.firstName);
								bundle.putString("CommonConstants#KEY_PLAYER_L_NAME", player.lastName);
								bundle.putString("CommonConstants#KEY_PLAYER_ID", player.memberId);

								// Uses the same choice as PlayerViewHolder.bind: thumbnail in any
								// of the three modes, thumbImage otherwise.
								bundle.putString(
										"CommonConstants#AVTAR_FILE_NAME",
										getChildInfo || childToMe || addChildToParentNotMe ? player.thumbnail
												: player.thumbImage);
								bundle.putBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE", player.noImage);
								// 36: yes/no dialog
								showCustomDialog(36, bundle);
							}
						}
					}
				}));

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_player_list);
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

			@Override
			public boolean canScrollUp() {
				// A pull starts a refresh only when this returns false. With items, it is true
				// when the first fully visible position is not 0; with no items, when that
				// position is above 0; and in either case when the first child's top is below the
				// top edge. Example: 10 items with position 3 first fully visible gives true, so
				// the gesture scrolls the list instead of refreshing.
				int itemCount = 0;
				if (playerAdapter != null) {
					itemCount = playerAdapter.getItemCount();
				}
				return (itemCount == 0 ? false : (linearLayoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| false)
						|| (itemCount == 0 ? (linearLayoutManager.findFirstCompletelyVisibleItemPosition() > 0)
								: false)
						|| (linearLayoutManager.getChildAt(0) == null ? false
								: (linearLayoutManager.getChildAt(0).getTop() > 0) || false);

			}

		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Logger.logMessage(CLASS_NAME, "onRefresh()");
				// The spinner is cleared at once; fetchUnlinkedPlayers and loadTeamDetails set it
				// again while their request runs, and neither does so when the network check
				// fails.
				swipeRefreshLayout.setRefreshing(false);
				// Hidden before reloading; message 2 shows it again if the new list is still
				// empty.
				if (emptyText.isShown()) {
					emptyText.setVisibility(View.GONE);
				}
				// Picks the same source as onCreate: team details in the three modes, the unlinked
				// player endpoint otherwise.
				if (getChildInfo || childToMe || addChildToParentNotMe) {
					getRequestController().loadTeamDetails(teamId, teamCode);
				} else {
					loadUnlinkedPlayers();
				}
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.theme_color);
		notFoundButton = (Button) findViewById(R.id.Button_not_players_in_list);
		notFoundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takeActionWhenNoPlayerFound();
			}
		});

		emptyText = (TextView) findViewById(R.id.TextView_player_list_empty);
		final ImageView resetFilterIcon = (ImageView) findViewById(R.id.ImageView_reset_filter);
		final EditText searchInput = (EditText) findViewById(R.id.EditText_search);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on the trimmed text, so "  Ann " and "Ann" match the same rows; the
				// reset icon is visible only while that text is non-empty.
				final String filterStr = s.toString().trim();
				if (playerAdapter != null) {
					playerAdapter.filterPlayers(filterStr);
				}
				if (TextUtils.isEmpty(filterStr)) {
					resetFilterIcon.setVisibility(View.GONE);
				} else {
					resetFilterIcon.setVisibility(View.VISIBLE);
				}
			}

		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
				// Hides the keyboard for search, done, IME_NULL, a null event or the Enter key,
				// and returns true to consume the action. The null check comes before getKeyCode,
				// so a null event never reaches that call.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL || event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
					return true;
				}
				return false;
			}
		});

		resetFilterIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playerAdapter != null) {
					// filterPlayers(null) shows every player; setText(null) then fires
					// afterTextChanged with an empty string, which filters to the full list again
					// and hides the icon.
					playerAdapter.filterPlayers(null);
				}
				resetFilterIcon.setVisibility(View.GONE);
				searchInput.setText(null);
			}
		});

		// Both touch listeners return false, so the touch still reaches scrolling and row clicks
		// after the keyboard is hidden.
		UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
		findViewById(R.id.root_view_unlinked_players).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
				return false;
			}
		});

		findViewById(R.id.RecyclerView_player_list).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
				return false;
			}
		});
	}

	/**
	 * This method initializes the action bar items.
	 */
	private void initActionBarItems() {
		Logger.logMessage(CLASS_NAME, "initActionbarItems()");

		ActionBar actionBar = getSupportActionBar();

		// The Up button is handled in onOptionsItemSelected, which clears the search text first.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * This method loads list of Unlinked player on Team.
	 */
	private void loadUnlinkedPlayers() {
		// Query for the unlinked player endpoint: code is teamCode, and type is "1" for user type
		// "2" and "2" for every other value including null; fetchUnlinkedPlayers strips null
		// values before sending.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", teamCode);
		if (userType != null && userType.equals("2")) {
			params.put("type", "1");
		} else {
			params.put("type", "2");
		}
		getRequestController().fetchUnlinkedPlayers(params);
	}

	/**
	 * This method takes action when no player found in list.
	 */
	private void takeActionWhenNoPlayerFound() {
		// Reached from the not-found button and from the handler when the list is empty. For user
		// type "2" it opens ChildInfoEntryActivity with team, selected member and mode values;
		// request code 1 is used for childToMe or for getChildInfo without addChildToParentNotMe,
		// and 2 otherwise. Example: getChildInfo and addChildToParentNotMe both true, childToMe
		// false, gives 2. For other user types it finishes with RESULT_OK and no data, unlike a
		// row pick, which carries the player bundle.
		Logger.logMessage(CLASS_NAME, "noPlayerFoundTakeAction()");

		if ("2".equals(userType)) {
			Intent intent = new Intent(this, ChildInfoEntryActivity.class);
			intent.putExtra("ChildInfoEntryActivity#TEAM_CODE", teamCode);
			intent.putExtra("ChildInfoEntryActivity#TEAM_NAME", teamName);
			intent.putExtra("ChildInfoEntryActivity#TEAM_ID", teamId);
			intent.putExtra("ChildInfoEntryActivity#USER_TYPE", userType);
			intent.putExtra("ChildInfoEntryActivity#SELECTED_PARENT_ID", selectedMemberId);
			intent.putExtra("ChildInfoEntryActivity#SELECTED_MEMBER_FIRST_NAME", selectedMemberFirstName);
			intent.putExtra("ChildInfoEntryActivity#SELECTED_MEMBER_LAST_NAME", selectedMemberLastName);
			intent.putExtra("ChildInfoEntryActivity#SELECTED_MEMBER_EMAIL", selectedMemberEmail);
			intent.putExtra(KEY_CHILD_TO_ME, childToMe);
			intent.putExtra(KEY_ADD_CHILD_TO_PARENT_NOT_ME, addChildToParentNotMe);
			intent.putExtra("ChildInfoEntryActivity#GET_CHILD_INFO", getChildInfo);
			// Request code 1: join team, 2: add child
			if (childToMe) {
				startActivityForResult(intent, 1);
			} else if (getChildInfo && !addChildToParentNotMe) {
				startActivityForResult(intent, 1);
			} else {
				startActivityForResult(intent, 2);
			}
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * This method shows custom dialog to given message arg.
	 * 
	 * @param dialogType
	 *            1 for a message with OK button, 36 for a yes/no question
	 * @param bundle
	 *            The Bundle instance that contains the message
	 */
	private void showCustomDialog(final int dialogType, final Bundle bundle) {
		// Needs both the title and the message keys; a missing bundle or key shows no dialog.
		if (bundle == null || !bundle.containsKey(KEY_DIALOG_TITLE) || !bundle.containsKey(KEY_DIALOG_MESSAGE)) {
			Logger.logMessage(CLASS_NAME, "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Consumes the first press of the search key so it does nothing while the dialog is open.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the search key
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true; // Pretend I processed it
				}
				return false; // Any other keys are still processed as normal
			}
		});

		builder.setTitle(bundle.getString(KEY_DIALOG_TITLE));
		builder.setMessage(bundle.getString(KEY_DIALOG_MESSAGE));
		switch (dialogType) {
		case 36:

			// The yes button dismisses the dialog, then checks addChildToParentNotMe before
			// childToMe. The first branch sends childId, or child first and last name when there
			// is no id, along with teamId, the selected member's fields and type "3". The second
			// sends code, type "2", check "false" and playerId, or player names. Otherwise the
			// row's bundle becomes the result extras and the screen finishes.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					customDialog.dismiss();
					if (addChildToParentNotMe) {
						HashMap<String, String> params = new HashMap<String, String>();
						String playerId = bundle.getString("CommonConstants#KEY_PLAYER_ID");
						if (!TextUtils.isEmpty(playerId)) {
							params.put("childId", playerId);
						} else {
							String fName = bundle.getString("CommonConstants#KEY_PLAYER_F_NAME");
							if (!TextUtils.isEmpty(fName)) {
								params.put("childFirstName", fName);
							}
							String lName = bundle.getString("CommonConstants#KEY_PLAYER_L_NAME");
							if (!TextUtils.isEmpty(lName)) {
								params.put("childLastName", lName);
							}
						}
						params.put("teamId", teamId);
						params.put("playerId", selectedMemberId);
						params.put("firstName", selectedMemberFirstName);
						params.put("lastName", selectedMemberLastName);
						params.put("email", selectedMemberEmail);
						params.put("type", "3");

						getRequestController().addChildToParent(params);
					} else if (childToMe) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("code", teamCode);
						params.put("type", "2");
						params.put("check", "false");
						String playerId = bundle.getString("CommonConstants#KEY_PLAYER_ID");
						if (!TextUtils.isEmpty(playerId)) {
							params.put("playerId", playerId);
						} else {
							String fName = bundle.getString("CommonConstants#KEY_PLAYER_F_NAME");
							if (!TextUtils.isEmpty(fName)) {
								params.put("playerFirstName", fName);
							}
							String lName = bundle.getString("CommonConstants#KEY_PLAYER_L_NAME");
							if (!TextUtils.isEmpty(lName)) {
								params.put("playerLastName", lName);
							}
						}
						getRequestController().addChildToMe(params);
					} else {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						activityInstance.setResult(RESULT_OK, intent);
						activityInstance.finish();
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					customDialog.dismiss();
				}
			});
			break;
		case 1:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					customDialog.dismiss();
				}
			});
		}
		// The old dialog is dismissed before customDialog is replaced, so every button handler
		// dismisses the newest dialog through this field.
		if (customDialog != null) {
			customDialog.dismiss();
		}
		customDialog = builder.create();
		// A touch outside the dialog cancels it, and that counts as a no with nothing sent.
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.logMessage(CLASS_NAME, "onActivityResult()");
		// Points the controller back at the static instance before handling the result; if that
		// instance is null, the controller stays detached and only the superclass sees the result.
		getRequestController().setActivity(activityInstance);
		/**
		 * If the activity instance is gone, only pass the result on to the superclass.
		 */
		if (activityInstance == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Both request codes forward ChildInfoEntryActivity's outcome: RESULT_OK with its data, or
		// RESULT_CANCELED for any other code, and then this screen finishes. Other request codes
		// go only to the superclass.
		if (requestCode == 1) {
			Logger.logMessage(CLASS_NAME, "onActivityResult(): REQUEST_CODE_JOIN_TEAM");
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (requestCode == 2) {
			Logger.logMessage(CLASS_NAME, "onActivityResult(): REQUEST_CODE_ADD_CHILD");
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(CLASS_NAME, "onCreate()");

		setContentView(R.layout.activity_unlinked_player_list);

		// A fresh launch reads the intent extras, and a recreation reads the same keys from the
		// state written by onSaveInstanceState. A launch with no extras leaves every field null or
		// false, which selects the unlinked player path.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				teamId = intent.getExtras().getString(KEY_TEAM_ID);
				teamCode = intent.getExtras().getString(KEY_TEAM_CODE);
				teamName = intent.getExtras().getString(KEY_TEAM_NAME);
				userType = intent.getExtras().getString(KEY_USER_TYPE);
				childToMe = intent.getBooleanExtra(KEY_CHILD_TO_ME, false);
				addChildToParentNotMe = intent.getBooleanExtra(KEY_ADD_CHILD_TO_PARENT_NOT_ME, false);
				getChildInfo = intent.getBooleanExtra(KEY_GET_CHILD_INFO, false);
				selectedMemberId = intent.getExtras().getString(KEY_SELECTED_MEMBER_ID);
				selectedMemberFirstName = intent.getExtras().getString(KEY_SELECTED_MEMBER_FIRST_NAME);
				selectedMemberLastName = intent.getExtras().getString(KEY_SELECTED_MEMBER_LAST_NAME);
				selectedMemberEmail = intent.getExtras().getString(KEY_SELECTED_MEMBER_EMAIL);
				parentChildIds = intent.getExtras().getString(KEY_PARENT_CHILD_IDS);
			}
		} else {
			teamId = savedInstanceState.getString(KEY_TEAM_ID);
			teamCode = savedInstanceState.getString(KEY_TEAM_CODE);
			teamName = savedInstanceState.getString(KEY_TEAM_NAME);
			userType = savedInstanceState.getString(KEY_USER_TYPE);
			childToMe = savedInstanceState.getBoolean(KEY_CHILD_TO_ME, false);
			addChildToParentNotMe = savedInstanceState.getBoolean(KEY_ADD_CHILD_TO_PARENT_NOT_ME, false);
			getChildInfo = savedInstanceState.getBoolean(KEY_GET_CHILD_INFO, false);
			selectedMemberId = savedInstanceState.getString(KEY_SELECTED_MEMBER_ID);
			selectedMemberFirstName = savedInstanceState.getString(KEY_SELECTED_MEMBER_FIRST_NAME);
			selectedMemberLastName = savedInstanceState.getString(KEY_SELECTED_MEMBER_LAST_NAME);
			selectedMemberEmail = savedInstanceState.getString(KEY_SELECTED_MEMBER_EMAIL);
			parentChildIds = savedInstanceState.getString(KEY_PARENT_CHILD_IDS);
		}

		Logger.logLine(CLASS_NAME, "onCreate(): mTeamId = " + teamId + ", mUserType = " + userType + ", mTeamCode = " + teamCode);

		// Assign the instance of current activity to local variable.
		activityInstance = this;

		// The handler and controller must exist before bindViews and before any load, because the
		// load methods return early while the controller has no activity and results arrive
		// through the handler.
		handler = new ActivityHandler(activityInstance);
		requestController = getRequestController();
		requestController.setActivity(activityInstance);

		bindViews();
		initActionBarItems();

		// In the three modes the members come from the PersonWrapper cached on MainApplication,
		// which loadTeamDetails stores; when there is no wrapper or it yields no members, the team
		// details are fetched instead.
		if (getChildInfo || childToMe || addChildToParentNotMe) {
			Logger.logMessage(CLASS_NAME,
					"onCreate(): mOnlyGetChildInfo || mOnlyAddChildToMe || mOnlyAddChildToParentNotMe");
			MainApplication app = (MainApplication) getApplication();
			PersonWrapper personWrapper = app.getPersonWrapper();
			if (personWrapper != null) {
				ArrayList<Person> members = personWrapper.getAllMembers(false, true, false, false, false);
				if (members != null && !members.isEmpty()) {
					List<String> childIds = null;
					List<Person> unLinkedPlyers = new ArrayList<Person>();
					if (!TextUtils.isEmpty(parentChildIds)) {
						// Splitting on commas with any surrounding spaces turns "m1, m2 ,m3" into
						// [m1, m2, m3]; an empty or null value gives an empty list, so only the
						// selected-member check applies.
						childIds = new ArrayList<String>(Arrays.asList(parentChildIds.split("\\s*,\\s*")));
					} else {
						childIds = new ArrayList<String>();
					}
					// A member is kept only when it is non-null, has a memberId, its id does not
					// equal selectedMemberId (ignoring case) and its memberId is not in childIds.
					// Example: childIds [m1], members with memberIds m1 and m3, neither matching
					// the selected id, keeps only m3.
					for (Person member : members) {
						/* Skip the member whose id is the selected member id. */
						boolean alreadyInList = member != null && member.id != null && !TextUtils.isEmpty(selectedMemberId)
								&& member.id.equalsIgnoreCase(selectedMemberId);
						if (!alreadyInList && member != null && member.memberId != null) {
							for (String myChildId : childIds) {
								if (myChildId.equalsIgnoreCase(member.memberId)) {
									alreadyInList = true;
									break;
								}
							}
							if (!alreadyInList) {
								unLinkedPlyers.add(member);
							}
						}
					}
					Message msg;
					// 2: render player list
					msg = activityInstance.handler.obtainMessage(2, unLinkedPlyers);
					activityInstance.handler.sendMessage(msg);
				} else {
					getRequestController().loadTeamDetails(teamId, teamCode);
				}
			} else {
				getRequestController().loadTeamDetails(teamId, teamCode);
			}
		} else {
			Logger.logMessage(CLASS_NAME, "onCreate(): load unlinked players");

			// Outside the modes, a member list cached on MainApplication is used with
			// PersonWrapper.removeYou applied; when there is no cached list the unlinked players
			// are fetched. onDestroy clears that cached list.
			List<Person> memberList = ((MainApplication) getApplication()).getMemberList();
			if (memberList != null) {
				ArrayList<Person> unLinkedPlyers = PersonWrapper.removeYou(memberList);
				Message msg;
				msg = activityInstance.handler.obtainMessage(2, unLinkedPlyers);
				activityInstance.handler.sendMessage(msg);
			} else {
				loadUnlinkedPlayers();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage(CLASS_NAME, "onCreateOptionsMenu()");

		// Clears every item, so the action bar shows only the Up button.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(CLASS_NAME, "onDestroy()");

		// Clears the cached member list and detaches the controller so in-flight callbacks take
		// their early-return branches. The static instance is cleared only if it is still this
		// one, because a newer instance may already have replaced it.
		RequestManager.getInstance().resetGetUnlinkedPlayerListService();
		
		((MainApplication) getApplication()).setMemberList(null);
		getRequestController().setActivity(null);
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first search press and a long menu press are consumed. The first back press clears a
		// non-empty search and hides the keyboard instead of leaving; with an empty search, back
		// behaves normally.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true; // Pretend I processed it
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true; // Pretend I processed it
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			final EditText searchInput = (EditText) findViewById(R.id.EditText_search);
			final String searchStr = searchInput.getText().toString().trim();
			if (!TextUtils.isEmpty(searchStr)) {
				searchInput.setText(null);
				UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(CLASS_NAME, "onOptionsItemSelected()");

		final int itemId = item.getItemId();

		// Up behaves like back: the first press clears a non-empty search, and a press with an
		// empty search finishes the screen.
		if (itemId == android.R.id.home) {
			final EditText searchInput = (EditText) findViewById(R.id.EditText_search);
			final String searchStr = searchInput.getText().toString().trim();
			if (!TextUtils.isEmpty(searchStr)) {
				searchInput.setText(null);
				UiUtils.hideKeyboardAndRestore(activityInstance, searchInput);
			} else {
				finish();
				return super.onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logMessage(CLASS_NAME, "onPause()");

		// No dialog stays attached while the screen is not in the foreground; a pending yes/no
		// question is simply dropped.
		if (customDialog != null) {
			customDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(CLASS_NAME, "onResume()");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Writes every field onCreate restores, under the same keys, so a recreated screen runs in
		// the same mode and with the same selection.
		outState.putString(KEY_TEAM_ID, teamId);
		outState.putString(KEY_TEAM_CODE, teamCode);
		outState.putString(KEY_TEAM_NAME, teamName);
		outState.putString(KEY_USER_TYPE, userType);
		outState.putBoolean(KEY_CHILD_TO_ME, childToMe);
		outState.putBoolean(KEY_ADD_CHILD_TO_PARENT_NOT_ME, addChildToParentNotMe);
		outState.putBoolean(KEY_GET_CHILD_INFO, getChildInfo);
		outState.putString(KEY_SELECTED_MEMBER_ID, selectedMemberId);
		outState.putString(KEY_SELECTED_MEMBER_FIRST_NAME, selectedMemberFirstName);
		outState.putString(KEY_SELECTED_MEMBER_LAST_NAME, selectedMemberLastName);
		outState.putString(KEY_SELECTED_MEMBER_EMAIL, selectedMemberEmail);
		outState.putString(KEY_PARENT_CHILD_IDS, parentChildIds);

		super.onSaveInstanceState(outState);
	}

	/**
	 * <strong>ActivityHandler class</strong> contains code that are to be executed asynchronously.
	 * Message 1 resets the pull-down refresh, message 2 renders the player list.
	 */
	private class ActivityHandler extends Handler {

		/**
		 * The weak reference does not keep the activity alive; handleMessage also checks the
		 * static activityInstance, and it touches views only through that static field.
		 */
		private WeakReference<Activity> activityRef;

		/**
		 * Constructor to initialize the WeakReference instance.
		 * 
		 * @param activity
		 *            The Activity instance
		 */
		public ActivityHandler(final Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage()");

			if (msg == null) {
				return;
			}

			/**
			 * If WeakReference is empty or activity is killed from memory, stop the execution of
			 * statements in this method.
			 */
			if (activityRef.get() == null || activityInstance == null) {
				Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}

			switch (msg.what) {
			// Stops the pull-to-refresh spinner; sent by the unlinked player callbacks and by
			// checkNetworkAvailable.
			case 1: {
				Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");

				if (activityInstance.swipeRefreshLayout != null) {
					activityInstance.swipeRefreshLayout.setRefreshing(false);
				}
				break;
			}
			// obj must be an ArrayList of Person or null. When it is non-empty, the list views are
			// shown and any player whose memberId equals selectedMemberId is removed, iterating a
			// copy so the original can be changed during the loop. Null or empty shows the empty
			// text and hides the message and button.
			case 2: {
				Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): RENDER_PLAYER_LIST");

				ArrayList<Person> players = null;
				if (msg.obj != null) {
					players = (ArrayList<Person>) msg.obj;
				}
				if (players != null && (players == null || !players.isEmpty())) {
					activityInstance.emptyText.setVisibility(View.GONE);
					activityInstance.screenMessageText.setVisibility(View.VISIBLE);
					activityInstance.notFoundButton.setVisibility(View.VISIBLE);
					final List<Person> playersCopy = new ArrayList<Person>(players);
					Iterator<Person> playerIterator = playersCopy.iterator();

					while (playerIterator.hasNext()) {
						Person person = playerIterator.next();
						if (person != null && person.memberId != null && person.memberId.equals(selectedMemberId)) {
							players.remove(person);
						}
					}
				} else {
					activityInstance.emptyText.setVisibility(View.VISIBLE);
					activityInstance.screenMessageText.setVisibility(View.GONE);
					activityInstance.notFoundButton.setVisibility(View.GONE);
				}
				// The adapter copies the list on both paths, and a null list becomes an empty one.
				if (activityInstance.playerAdapter != null) {
					activityInstance.playerAdapter.replacePlayers(players != null ? players : new ArrayList<Person>(1));
					activityInstance.playerAdapter.notifyDataSetChanged();
				} else {
					activityInstance.playerAdapter = new PlayerListAdapter(players != null ? players
							: new ArrayList<Person>(1));
					activityInstance.playerRecyclerView.setAdapter(activityInstance.playerAdapter);
				}

				activityInstance.hideProgressIndicator();

				// Checked after the selected member was removed: a list holding only that member
				// shows the list views but renders zero rows, and it still triggers
				// takeActionWhenNoPlayerFound, which may open ChildInfoEntryActivity or finish the
				// screen.
				if (players == null || (players != null && players.isEmpty())) {
					takeActionWhenNoPlayerFound();
				}
			}
				break;
			}
		}
	}

	/**
	 * Runs every network request for the screen. setActivity attaches it, and a null activity
	 * means the screen is gone. Callbacks follow one pattern: if the screen still exists but the
	 * controller is detached, they only reset progress and untrack the call; if both are gone,
	 * they do nothing; otherwise they handle the response through activityInstance.
	 */
	public static class RequestController {
		private Activity activity;

		/**
		 * This method checks whether the network connection is available or not.
		 * 
		 * @return TRUE if network is available, FALSE otherwise
		 */
		private boolean checkNetworkAvailable() {
			// With no activity it returns false silently. With no network it hides progress, stops
			// the refresh spinner through message 1 and shows an OK dialog, then returns false so
			// the caller sends nothing.
			if (activity == null) {
				return false;
			} else if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(CLASS_NAME, "isNetworkAvailable(): No N/w Available");

				activityInstance.hideProgressIndicator();

				// Cancel pull-down refresh
				activityInstance.handler.sendEmptyMessage(1);

				Bundle bundle = new Bundle(2);
				bundle.putString(KEY_DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(KEY_DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				activityInstance.showCustomDialog(1, bundle);

				return false;
			}
			return true;
		}

		/**
		 * On HTTP success with status 200 it logs the analytics event, shows a toast, sets
		 * RESULT_OK and finishes. A different status shows error.msg when there is one. An
		 * unsuccessful HTTP response shows the message parsed from the error body, or the
		 * add-child failure text.
		 */
		private void updatePlayerDetailsSuccess(final retrofit2.Response<CommonResponse> response) {
			Logger.logLine(CLASS_NAME, "updatePlayerDetailsSuccess()");

			// Clears the in-progress flag even when detached, so a later attempt on the same
			// instance is not blocked.
			if (activityInstance != null && activity == null) {
				activityInstance.hideProgressIndicator();
				activityInstance.requestInProgress = false;
				return;
			}

			if (activity == null || activityInstance == null) {
				return;
			}
			activityInstance.requestInProgress = false;
			Logger.logMessage(CLASS_NAME, "updatePlayerDetails(): Success Case");
			if (response != null && response.isSuccessful()) {
				CommonResponse resp = response.body();
				if (resp != null) {
					if (resp.status == 200) {
						Logger.logMessage(CLASS_NAME, "updatePlayerDetails : success 200");
						activityInstance.hideProgressIndicator();
						AnalyticsEvents.logTeamItem(activity, activityInstance.teamName, activityInstance.teamCode);
						ToastUtils.showToast(R.string.child_added_msg, activity, false);
						activityInstance.setResult(RESULT_OK);
						activityInstance.finish();
					} else {
						Logger.logMessage(CLASS_NAME, "updatePlayerDetails(): Success Case: error case");
						if (resp.error != null) {
							Logger.logMessage(CLASS_NAME, "code = " + resp.error.code);
							Logger.logMessage(CLASS_NAME, "msg = " + resp.error.msg);
							activityInstance.showMessageText(resp.error.msg);
						}
						activityInstance.hideProgressIndicator();
					}
				} else {
					activityInstance.hideProgressIndicator();
				}
			} else {
				activityInstance.hideProgressIndicator();
				if (response != null) {
					Logger.logMessage(CLASS_NAME, "updatePlayerDetails(): Un-success Case: " + response.message());
					CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
					if (errorResponse != null && errorResponse.error != null) {
						Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
						Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
						activityInstance.showMessageText(errorResponse.error.msg);
					} else {
						activityInstance.showMessageRes(R.string.network_error_add_child_request_failed);
					}
				} else {
					Logger.logMessage(CLASS_NAME, "updatePlayerDetails(): Un-success Case");
					activityInstance.showMessageRes(R.string.network_error_add_child_request_failed);
				}
			}
		}

		/**
		 * The caller passes call.isCanceled(), so a canceled request clears progress and the flag
		 * without showing the failure dialog.
		 */
		private void updatePlayerDetailsFailure(boolean suppressDialog) {
			Logger.logLine(CLASS_NAME, "updatePlayerDetailsFailure()");
			if (activityInstance != null && activity == null) {
				activityInstance.hideProgressIndicator();
				activityInstance.requestInProgress = false;
				return;
			}
			if (activity == null || activityInstance == null) {
				return;
			}
			activityInstance.hideProgressIndicator();
			activityInstance.requestInProgress = false;
			Logger.logMessage(CLASS_NAME, "updatePlayerDetails(): ERROR Case");
			if (!suppressDialog) {
				Bundle bundle = new Bundle(2);
				bundle.putString(KEY_DIALOG_TITLE, activityInstance.getResources().getString(R.string.app_name));
				bundle.putString(KEY_DIALOG_MESSAGE, activityInstance.getResources()
						.getString(R.string.network_error_add_child_request_failed));
				activityInstance.showCustomDialog(1, bundle);
			}
		}

		/**
		 * The flag is set before the activity and network checks and cleared on each early return,
		 * so a failed check never blocks the next tap. The request goes to the join-team service,
		 * and the call is added to networkCalls so the screen can track it.
		 */
		public void addChildToMe(final HashMap<String, String> params) {

			Logger.logMessage(CLASS_NAME, "addChildToMe()");

			if (activityInstance.requestInProgress) {
				return;
			}
			activityInstance.requestInProgress = true;

			if (activity == null) {
				activityInstance.requestInProgress = false;
				return;
			} else if (!checkNetworkAvailable()) {
				activityInstance.requestInProgress = false;
				return;
			}

			activityInstance.showProgressIndicator();

			retrofit2.Call<TeamJoinResponse> call = RequestManager.getInstance().getJoinTeamRequestService(activity)
					.joinTeam(UiUtils.removeNullValues(params));
			activityInstance.networkCalls.add(call);

			call.enqueue(new retrofit2.Callback<TeamJoinResponse>() {

				@Override
				public void onResponse(retrofit2.Call<TeamJoinResponse> call,
						retrofit2.Response<TeamJoinResponse> response) {
					// The join-team service is reset on every response, but not on failure.
					RequestManager.getInstance().resetJoinTeamRequestService();
					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.requestInProgress = false;
						activityInstance.removeNetworkCall(call);
						return;
					}

					if (activity == null || activityInstance == null) {
						return;
					}

					activityInstance.removeNetworkCall(call);
					activityInstance.requestInProgress = false;
					Logger.logMessage(CLASS_NAME, "addChildToMe(): Success Case");
					// Progress is hidden before the status check. Status 200 logs analytics, sets
					// RESULT_OK, shows a toast and finishes; any other status stays on this screen
					// and shows the server's message when there is one.
					if (response != null && response.isSuccessful()) {
						TeamJoinResponse resp = response.body();
						if (resp != null) {
							activityInstance.hideProgressIndicator();
							if (resp.status == 200) {
								Logger.logMessage(CLASS_NAME, "Child added.");
								AnalyticsEvents.logTeamItem(activity, activityInstance.teamName, activityInstance.teamCode);
								activity.setResult(RESULT_OK);
								ToastUtils.showToast(R.string.child_added_msg, activity, false);
								activity.finish();
							} else {
								Logger.logMessage(CLASS_NAME, "addChildToMe(): Success Case: error case");
								if (resp.error != null) {
									Logger.logMessage(CLASS_NAME, "code = " + resp.error.code);
									Logger.logMessage(CLASS_NAME, "msg = " + resp.error.msg);
									activityInstance.showMessageText(resp.error.msg);
								}
							}
						} else {
							activityInstance.hideProgressIndicator();
						}
					} else {
						activityInstance.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(CLASS_NAME, "addChildToMe(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
								Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
								activityInstance.showMessageText(errorResponse.error.msg);
							} else {
								activityInstance.showMessageRes(R.string.network_error_add_child_request_failed);
							}
						} else {
							Logger.logMessage(CLASS_NAME, "addChildToMe(): Un-success Case");
							activityInstance
									.showMessageRes(R.string.network_error_add_child_request_failed);
						}
					}
				}

				@Override
				public void onFailure(retrofit2.Call<TeamJoinResponse> call, Throwable t) {
					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.requestInProgress = false;
						activityInstance.removeNetworkCall(call);
						return;
					}

					if (activity == null || activityInstance == null) {
						return;
					}
					activityInstance.removeNetworkCall(call);
					activityInstance.requestInProgress = false;
					Logger.logMessage(CLASS_NAME, "addChildToMe(): ERROR Case");
					activityInstance.hideProgressIndicator();
					// A canceled call ends quietly; any other failure shows the add-child failure
					// dialog.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(KEY_DIALOG_TITLE, activityInstance.getResources().getString(R.string.app_name));
						bundle.putString(
								KEY_DIALOG_MESSAGE,
								activityInstance.getResources().getString(
										R.string.network_error_add_child_request_failed));
						activityInstance.showCustomDialog(1, bundle);
					}
				}
			});
		}

		/**
		 * Sends the link through the update-player service and hands the result to
		 * updatePlayerDetailsSuccess or updatePlayerDetailsFailure, which clear the in-progress
		 * flag.
		 */
		public void addChildToParent(final HashMap<String, String> params) {

			Logger.logLine(CLASS_NAME, "addChildToParent()");

			// This checks activity and activityInstance before touching the flag, unlike
			// addChildToMe.
			if (activity == null || activityInstance == null) {
				return;
			} else if (activityInstance.requestInProgress) {
				return;
			}
			activityInstance.requestInProgress = true;

			if (!checkNetworkAvailable()) {
				activityInstance.requestInProgress = false;
				return;
			}

			activityInstance.showProgressIndicator();

			retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getUpdatePlayerDetailService(activity)
					.updatePlayer(UiUtils.removeNullValues(params));
			activityInstance.networkCalls.add(call);
			call.enqueue(new retrofit2.Callback<CommonResponse>() {

				@Override
				public void onResponse(retrofit2.Call<CommonResponse> call,
						retrofit2.Response<CommonResponse> response) {
					// The call is untracked here because the two helpers do not touch
					// networkCalls.
					if (activityInstance != null) {
						activityInstance.networkCalls.remove(call);
					}
					updatePlayerDetailsSuccess(response);
				}

				@Override
				public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
					if (activityInstance != null) {
						activityInstance.networkCalls.remove(call);
					}
					updatePlayerDetailsFailure(call.isCanceled());
				}
			});
		}

		/**
		 * This request uses no in-progress flag, so a refresh during a running load starts a
		 * second call. Resources are captured now so the failure dialog can read its strings
		 * later.
		 */
		public void loadTeamDetails(final String teamId, final String teamCode) {

			Logger.logLine(CLASS_NAME, "loadTeamDetails()");

			if (activity == null || activityInstance == null) {
				return;
			}

			if (!checkNetworkAvailable()) {
				return;
			}

			activityInstance.showProgressIndicator();
			activityInstance.swipeRefreshLayout.setRefreshing(true);

			final Resources resources = activityInstance.getResources();

			retrofit2.Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity)
					.getTeamDetails(teamId, teamCode);
			activityInstance.networkCalls.add(call);
			call.enqueue(new retrofit2.Callback<TeamDetailResponse>() {

				@Override
				public void onResponse(retrofit2.Call<TeamDetailResponse> call,
						retrofit2.Response<TeamDetailResponse> response) {
					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.swipeRefreshLayout.setRefreshing(false);
						activityInstance.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}
					activityInstance.networkCalls.remove(call);
					activityInstance.swipeRefreshLayout.setRefreshing(false);

					Logger.logMessage(CLASS_NAME, "loadTeamDetails(): Success Case");
					if (response != null && response.isSuccessful()) {
						TeamDetailResponse resp = response.body();
						if (resp != null) {
							if (resp.status == 200) {
								Logger.logMessage(CLASS_NAME, "loadTeamDetails : success 200");
								// Only in the three modes: the response team is wrapped and cached
								// on MainApplication for a later onCreate, then filtered exactly
								// as in onCreate and posted as message 2.
								if (activityInstance.getChildInfo || activityInstance.childToMe
										|| activityInstance.addChildToParentNotMe) {
									MainApplication app = (MainApplication) activityInstance.getApplication();
									// A missing team becomes an empty Team, which produces an
									// empty list, an empty message 2 and then
									// takeActionWhenNoPlayerFound.
									if (resp.team == null) {
										resp.team = new Team();
									}
									PersonWrapper personWrapper = new PersonWrapper(resp.team);
									app.setPersonWrapper(personWrapper);
									List<Person> unLinkedPlyers = new ArrayList<Person>();
									ArrayList<Person> members = personWrapper
											.getAllMembers(false, true, false, false, false);
									if (members != null && !members.isEmpty()) {
										List<String> childIds = null;

										if (!TextUtils.isEmpty(activityInstance.parentChildIds)) {
											childIds = new ArrayList<String>(
													Arrays.asList(activityInstance.parentChildIds.split("\\s*,\\s*")));
										} else {
											childIds = new ArrayList<String>();
										}
										for (Person member : members) {
											/* Skip the member whose id is the selected member id. */
											boolean alreadyInList = member != null && member.id != null
													&& !TextUtils.isEmpty(activityInstance.selectedMemberId)
													&& member.id.equalsIgnoreCase(activityInstance.selectedMemberId);
											if (!alreadyInList && member != null && member.memberId != null) {
												for (String myChildId : childIds) {
													if (myChildId.equalsIgnoreCase(member.memberId)) {
														alreadyInList = true;
														break;
													}
												}
												if (!alreadyInList) {
													unLinkedPlyers.add(member);
												}
											}
										}
									}
									// Sent even when there are no members, so the handler shows
									// the empty state.
									Message msg;
									msg = activityInstance.handler.obtainMessage(2, unLinkedPlyers);
									activityInstance.handler.sendMessage(msg);
								}
							} else {
								Logger.logMessage(CLASS_NAME, "loadTeamDetails(): Success Case: error case");
								if (resp.error != null) {
									Logger.logMessage(CLASS_NAME, "code = " + resp.error.code);
									Logger.logMessage(CLASS_NAME, "msg = " + resp.error.msg);
									activityInstance.showMessageText(resp.error.msg);
								}
								activityInstance.hideProgressIndicator();
							}
						} else {
							activityInstance.hideProgressIndicator();
						}
					} else {
						activityInstance.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(CLASS_NAME, "loadTeamDetails(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
								Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
								activityInstance.showMessageText(errorResponse.error.msg);
							} else {
								activityInstance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(CLASS_NAME, "loadTeamDetails(): Un-success Case");
							activityInstance.showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(retrofit2.Call<TeamDetailResponse> call, Throwable t) {

					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.swipeRefreshLayout.setRefreshing(false);
						activityInstance.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}
					activityInstance.networkCalls.remove(call);
					activityInstance.swipeRefreshLayout.setRefreshing(false);
					activityInstance.hideProgressIndicator();
					Logger.logMessage(CLASS_NAME, "loadTeamDetails(): ERROR Case");
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(KEY_DIALOG_TITLE, resources.getString(R.string.app_name));
						bundle.putString(KEY_DIALOG_MESSAGE, resources.getString(R.string.network_error));
						activityInstance.showCustomDialog(1, bundle);
					}
				}
			});
		}

		/**
		 * Reached from loadUnlinkedPlayers with code and type already set; null values are
		 * stripped before the request is sent.
		 */
		public void fetchUnlinkedPlayers(final HashMap<String, String> params) {

			Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers()");

			if (activity == null || activityInstance == null) {
				return;
			}

			if (!checkNetworkAvailable()) {
				return;
			}

			activityInstance.showProgressIndicator();
			activityInstance.swipeRefreshLayout.setRefreshing(true);

			retrofit2.Call<UnlinkedPlayerListResponse> call = RequestManager.getInstance()
					.getGetUnlinkedPlayerListService(activity).getUnlinkedPlayers(UiUtils.removeNullValues(params));
			activityInstance.networkCalls.add(call);
			call.enqueue(new retrofit2.Callback<UnlinkedPlayerListResponse>() {

				@Override
				public void onResponse(retrofit2.Call<UnlinkedPlayerListResponse> call,
						retrofit2.Response<UnlinkedPlayerListResponse> response) {
					// The list service is reset on every response, and onDestroy resets it as
					// well.
					RequestManager.getInstance().resetGetUnlinkedPlayerListService();
					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.handler.sendEmptyMessage(1);
						activityInstance.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}
					activityInstance.networkCalls.remove(call);
					Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers(): Success Case");
					// Message 1 stops the refresh spinner whatever the outcome. On status 200,
					// resp.players is posted as message 2; a null list is rendered as empty and
					// hides progress there.
					activityInstance.handler.sendEmptyMessage(1);
					if (response != null && response.isSuccessful()) {
						UnlinkedPlayerListResponse resp = response.body();
						if (resp != null) {
							if (resp.status == 200) {
								Logger.logMessage(CLASS_NAME, "Unlinked player list downloaded.");
								Message msg;
								msg = activityInstance.handler.obtainMessage(2, resp.players);
								activityInstance.handler.sendMessage(msg);
							} else {
								Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers(): Success Case: error case");
								if (resp.error != null) {
									Logger.logMessage(CLASS_NAME, "code = " + resp.error.code);
									Logger.logMessage(CLASS_NAME, "msg = " + resp.error.msg);
									activityInstance.showMessageText(resp.error.msg);
								}
								activityInstance.hideProgressIndicator();
							}
						} else {
							activityInstance.hideProgressIndicator();
						}
					} else {
						activityInstance.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers(): Un-success Case: "
									+ response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
								Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
								activityInstance.showMessageText(errorResponse.error.msg);
							} else {
								activityInstance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers(): Un-success Case");
							activityInstance.showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(retrofit2.Call<UnlinkedPlayerListResponse> call, Throwable t) {
					if (activityInstance != null && activity == null) {
						activityInstance.hideProgressIndicator();
						activityInstance.handler.sendEmptyMessage(1);
						activityInstance.networkCalls.remove(call);
						return;
					}

					if (activity == null) {
						return;
					}
					activityInstance.networkCalls.remove(call);
					Logger.logMessage(CLASS_NAME, "loadUnlinkedPlayers(): ERROR Case");
					activityInstance.handler.sendEmptyMessage(1);
					// A failure that is not a cancel shows a toast rather than a dialog.
					if (!call.isCanceled()) {
						ToastUtils.showToast(R.string.network_error, activity, false);
					}
					activityInstance.hideProgressIndicator();
				}
			});
		}

		/**
		 * This method sets the activity.
		 * 
		 * @param activity
		 *            the activity to set
		 */
		public void setActivity(Activity activity) {
			// Passing null detaches the controller; the entry points then return early, and
			// callbacks take their early branches.
			this.activity = activity;
		}

	}

	/**
	 * <strong>PlayerViewHolder class</strong> contains the view instances of player list row
	 */
	private class PlayerViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Looked up once per holder; holders are recycled, so bind resets every view it changes.
		 */
		private TextView nameText;
		private TextView parentNameText;
		private ImageView logoImage;
		private ProgressBar progressBar;
		public TextView initialsText;

		public PlayerViewHolder(View view) {
			super(view);

			nameText = (TextView) view.findViewById(R.id.TextView_player_name);
			parentNameText = (TextView) view.findViewById(R.id.TextView_parent_name);
			logoImage = (ImageView) view.findViewById(R.id.ImageView_player_logo);
			progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_person_image_load);
			initialsText = (TextView) view.findViewById(R.id.TextView_member_name_initials);
		}

		public void bind(final Person player) {

			// Formats the name with the same Person.getFullName arguments used in the dialog
			// message, so the row and the question show the same name.
			nameText.setText(Person.getFullName(player.firstName, player.lastName, null, false, true));

			StringBuilder parentName = new StringBuilder();
			// The parent line is shown only when parentFirstName is non-empty. For example, first
			// "Ana" with an empty last name gives the parent label, ": " and "Ana", while an empty
			// first name hides the line even when a last name exists.
			if (!TextUtils.isEmpty(player.parentFirstName)) {
				if (!TextUtils.isEmpty(player.parentLastName)) {
					parentName.append(player.parentFirstName);
					parentName.append(" ");
					parentName.append(player.parentLastName);
				} else {
					parentName.append(player.parentFirstName);
				}
				parentNameText.setVisibility(View.VISIBLE);
				parentNameText.setText(activityInstance.getResources().getString(R.string.parent) + ": " + parentName);
			} else {
				parentNameText.setVisibility(View.GONE);
			}

			final ProgressBar spinner = progressBar;
			// Reset on every bind because a recycled holder may have shown initials for a previous
			// row.
			initialsText.setVisibility(View.GONE);
			// noImage rows cancel any pending load for this ImageView, so a late bitmap cannot
			// replace the initials drawable. The drawable is 64dp square, colored from the
			// player's names, with a light gray border.
			if (player.noImage) {
				getImageLoader().cancelDisplayTask(logoImage);
				initialsText.setVisibility(View.VISIBLE);
				initialsText.setText(player.getInitialNameLetters());
				int size = UiUtils.dpToPixels(64.0f);
				InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(player.firstName,
						player.lastName), Color.LTGRAY, 1.0f);
				logoImage.setImageDrawable(drawable);
				spinner.setVisibility(View.GONE);
			} else {
				// Only getChildInfo, childToMe and addChildToParentNotMe load thumbnail here. Every
				// other mode loads thumbImage.
				com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(
						logoImage, false);
				// load image
				getImageLoader().displayImage(getChildInfo || childToMe || addChildToParentNotMe ? player.thumbnail : player.thumbImage,
						imageAware, getDisplayOptions(), new ImageFailListener(activityInstance, imageAware) {

							// Every outcome of the load hides the spinner, but only while the view
							// still has a context.
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (view == null || view.getContext() == null) {
									return;
								}
								if (spinner != null) {
									spinner.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								if (view == null || view.getContext() == null) {
									return;
								}

								if (spinner != null) {
									spinner.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);
								if (view == null || view.getContext() == null) {
									return;
								}

								if (spinner != null) {
									spinner.setVisibility(View.GONE);
								}
							}

						});
			}
		}
	}

	/**
	 * <strong>PlayerListAdapter class</strong> contains the logic to show player details.
	 */
	private class PlayerListAdapter extends RecyclerView.Adapter<PlayerViewHolder> {

		/**
		 * The instance of all players.
		 */
		private ArrayList<Person> players;

		/**
		 * The filtered rows; every adapter position, including getPlayerAt, indexes this list, not
		 * players.
		 */
		private ArrayList<Person> visiblePlayers;

		PlayerListAdapter(ArrayList<Person> players) {
			// The list is copied, so later changes to the caller's list do not reach the adapter.
			// filterPlayers(null) then makes every player visible.
			this.players = new ArrayList<Person>(players);
			this.visiblePlayers = new ArrayList<Person>();
			filterPlayers(null);
		}

		/**
		 * An empty or null filter shows every entry, including null ones. Otherwise the full name
		 * is split on spaces, and each string from UiUtils.buildSuffixes is upper-cased in the
		 * default locale and checked for starting with the upper-cased filter. The first match
		 * adds the player once, while null players and empty names never match.
		 */
		public void filterPlayers(final String filterStr) {
			final ArrayList<Person> matchingPlayers = new ArrayList<Person>();
			if (players == null) {
				visiblePlayers = matchingPlayers;
				notifyDataSetChanged();
				return;
			}

			if (TextUtils.isEmpty(filterStr)) {
				for (Person player : players) {
					matchingPlayers.add(player);
				}
			} else {
				for (Person player : players) {
					if (player != null) {
						String playerName = player.getFullName();
						if (!TextUtils.isEmpty(playerName)) {
							String[] words = playerName.split(" ");
							ArrayList<String> wordList = new ArrayList<String>(Arrays.asList(words));
							ArrayList<String> sufixes = UiUtils.buildSuffixes(wordList);
							for (String suffix : sufixes) {
								if (suffix.toUpperCase(Locale.getDefault()).startsWith(
										filterStr.toUpperCase(Locale.getDefault()))) {
									matchingPlayers.add(player);
									break;
								}
							}
						}
					}
				}
			}
			visiblePlayers = matchingPlayers;
			notifyDataSetChanged();
		}

		/**
		 * Returns null when the list is empty or the position is at or past the item count; the
		 * count comes from the activity's playerAdapter, which is this same instance.
		 */
		Person getPlayerAt(final int position) {
			if (visiblePlayers == null || visiblePlayers.size() == 0) {
				return null;
			} else if (playerAdapter.getItemCount() > position) {
				return visiblePlayers.get(position);
			} else {
				return null;
			}
		}

		@Override
		public void onBindViewHolder(PlayerViewHolder holder, int position) {
			// Binds from the filtered list, so positions stay consistent with getItemCount.
			holder.bind(visiblePlayers.get(position));
		}

		@Override
		public int getItemCount() {
			return visiblePlayers == null ? 0 : visiblePlayers.size();
		}

		@Override
		public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without attaching to the parent; the RecyclerView attaches the row itself.
			PlayerViewHolder viewHolder = new PlayerViewHolder(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_for_unlinked_player_list, parent, false));
			return viewHolder;
		}

		/**
		 * This method replaces dataset with given collection.
		 * 
		 * @param players
		 *            The Collection of Person instances
		 */
		void replacePlayers(ArrayList<Person> players) {
			// Copies the new list and shows all of it; any text still in the search box is not
			// re-applied until it changes.
			this.players = new ArrayList<Person>(players);
			this.visiblePlayers = new ArrayList<Person>();
			filterPlayers(null);
		}
	}
}
