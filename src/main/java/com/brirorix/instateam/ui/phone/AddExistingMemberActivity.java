/*
 * Lets the user pick members of one team and add them to another team: it loads the source team's
 * roster, shows it as a list split into sections that can be searched and checked, and posts the
 * chosen member ids to the server. TeamLoader issues both Retrofit requests and reports back
 * through the static instance field. Team details reach the UI through MessageHandler, which
 * builds header and person rows and hands them to MemberAdapter. The adapter keeps one list of
 * selected ids per member type; select-all, section checkboxes and row taps edit these lists, and
 * the add action joins them into comma-separated request parameters. onResume and onPause attach
 * and detach the activity on TeamLoader, and callbacks that arrive while it is detached only clear
 * the loading state.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.RequestUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class AddExistingMemberActivity extends BaseActivity {

	/**
	 * The three extra keys double as saved-instance-state keys, so onCreate reads the ids with the
	 * same key whether they come from the launching intent or from a restored bundle.
	 */
	private static final String STRING_EXTRA_FROM_TEAM_ID = "AddExistingMemberActivity#STRING_EXTRA_FROM_TEAM_ID";
	private static final String STRING_EXTRA_TO_TEAM_ID = "AddExistingMemberActivity#STRING_EXTRA_TO_TEAM_ID";
	private static final String STRING_EXTRA_TEAM_CODE = "AddExistingMemberActivity#STRING_EXTRA_TEAM_CODE";
	/**
	 * Keys read by showAlertDialog; title and message must both be present or no dialog is shown.
	 */
	private static final String BUNDLE_KEY_DIALOG_TITLE = "AddExistingMemberActivity#DIALOG_TITLE";
	private static final String BUNDLE_KEY_DIALOG_MESSAGE = "AddExistingMemberActivity#DIALOG_MESSAGE";
	private static final String BUNDLE_KEY_IS_DIALOG_CANCELABLE = "AddExistingMemberActivity#IS_DIALOG_CANCELABLE";
	private static final String BUNDLE_KEY_DIALOG_IS_DISMISS_ACTIVITY = "AddExistingMemberActivity#DIALOG_IS_DISMISS_ACTIVITY";
	/**
	 * The only dialog type that gets an OK button in showAlertDialog.
	 */
	private static final int INT_EXTRA_DIALOG_TYPE_ALERT = 1;
	/**
	 * Compared with the status field inside the response body, which is checked on top of the HTTP
	 * success code.
	 */
	private static final int STATUS_SUCCESS = 200;
	/**
	 * Matched against Team.teamCategory without regard to case to choose coach/player or
	 * teacher/student section titles; any other category falls back to organizer/member titles.
	 */
	private static final String TEAM_CATEGORY_SPORT = "Sport";
	private static final String TEAM_CATEGORY_SCHOOL = "School";
	/**
	 * Person types written into Person.mPersonType while the list is built; the adapter uses them
	 * to pick which id list a selection goes into and which section a header checkbox controls.
	 */
	private static final int PERSON_TYPE_COACH = 1;
	private static final int PERSON_TYPE_PLAYER = 2;
	private static final int PERSON_TYPE_OTHERS = 4;

	/**
	 * Set in onCreate and read by MessageHandler, TeamLoader and several listeners, which reach
	 * the activity through it rather than through their own references.
	 */
	private static AddExistingMemberActivity instance;

	private CustomRecyclerView recyclerView;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private Handler handler;
	private TeamLoader presenter;
	/**
	 * True while a team-details request is in flight; loadTeamDetails and the pull-to-refresh
	 * listener return early while it is set, so at most one such request runs at a time.
	 */
	private boolean loadingTeam = false;
	private String fromTeamId;
	private String toTeamId;
	private TextView noMembersView;
	private RelativeLayout selectAllLayout;
	private CheckBox selectAllCheckBox;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * True between onResume and onPause; networkConnectionUp reloads the roster only while it is
	 * set.
	 */
	private boolean activityVisible = false;
	/**
	 * Holds the alert currently shown, so a new alert can dismiss the old one first and onPause
	 * can dismiss it.
	 */
	private AlertDialog dialog;
	private String teamCode;
	private RelativeLayout filterLayout;
	private MemberAdapter adapter;

	/**
	 * Wires the list, the pull-to-refresh, the select-all row and the search box, and starts the
	 * first roster load. That load runs before the select-all and filter layouts are looked up, so
	 * the loading state has to be set up first, and fromTeamId and teamCode must already be read
	 * in onCreate.
	 */
	private void bindViews() {
		Logger.logMessage("AddExistingMemberActivity", "bindViews()");

		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_player_list);
		final ImageView resetFilterView = (ImageView) findViewById(R.id.ImageView_reset_member_filter);
		final EditText searchEditText = (EditText) findViewById(R.id.EditText_member_search);

		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_player_list);
		// Tells the refresh layout whether the list can still scroll up; while it returns true,
		// pulling down scrolls the list instead of starting a refresh.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int itemCount = 0;
				if (adapter != null) {
					itemCount = adapter.getItemCount();
				}
				// Example: with items shown and row 3 the first fully visible, 3 != 0 gives true.
				// At the very top the first fully visible position is 0 and, if the first child's
				// top is 0, every clause is false, so a pull starts a refresh. A position of -1
				// with items present also counts as able to scroll.
				if ((itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0)) {
					return true;
				}
				return false;
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Logger.logMessage("AddExistingMemberActivity", "onRefresh()");
				// Skips a refresh while a load is already running; loadTeamDetails has the same
				// guard, and this early return also leaves the empty-list message as it is.
				if (instance.loadingTeam) {
					return;
				}
				// Hides the "no members" text so it does not show behind the spinner; a new render
				// makes it visible again if the list is still empty.
				if (noMembersView.isShown()) {
					noMembersView.setVisibility(View.GONE);
				}
				getTeamLoader().loadTeamDetails(fromTeamId, teamCode);
			}
		});

		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		noMembersView = (TextView) findViewById(R.id.TextView_no_members_found);

		getTeamLoader().loadTeamDetails(fromTeamId, teamCode);

		selectAllLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_select_all_member);
		filterLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_member_filter);
		selectAllCheckBox = (CheckBox) findViewById(R.id.CheckBox_all_member);

		// Clicking the row itself toggles the select-all checkbox by hand rather than relying on
		// the checkbox's own click. The checkbox state is recomputed on every bind in
		// onBindViewHolder, so it ends up matching the selection after the adapter's
		// notifyDataSetChanged.
		selectAllLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (selectAllCheckBox.isChecked()) {
					selectAllCheckBox.setChecked(false);
					// Deselect everything
					if (adapter != null) {
						adapter.clearSelection();
					}

				} else {
					selectAllCheckBox.setChecked(true);
					// Select everything
					if (adapter != null) {
						adapter.selectAll();
					}
					// Selecting everything also clears the search; selectAll already resets the
					// adapter's filter, and clearing the text fires afterTextChanged, which
					// filters with an empty string and shows all rows again.
					resetFilterView.setVisibility(View.GONE);
					searchEditText.setText(null);
				}
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Filters on every edit with the trimmed text; an empty result restores the full
				// list, and the reset icon is shown only while there is text to clear.
				final String text = editable.toString().trim();
				if (adapter != null) {
					adapter.filterMembers(text);
				}
				if (TextUtils.isEmpty(text)) {
					resetFilterView.setVisibility(View.GONE);
				} else {
					resetFilterView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event covers editor actions that come without a key event. In every
				// matching case the keyboard is hidden and the action consumed; no extra search is
				// run because filtering already happens as the user types.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_NULL) || (event == null)
						|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					UiUtils.hideKeyboardAndRestore(instance, searchEditText);
					return true;
				}
				return false;
			}
		});
		// Clearing by hand here and by setText(null) both end in a full, unfiltered list; the
		// TextWatcher runs once more with empty text.
		resetFilterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (adapter != null) {
					adapter.filterMembers(null);
				}
				resetFilterView.setVisibility(View.GONE);
				searchEditText.setText(null);
			}
		});

		// Hides the keyboard on any touch of the list but returns false, so scrolling and row
		// clicks still get the event.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(instance, searchEditText);
				return false;
			}
		});

	}

	/**
	 * Lazily caches the shared ImageLoader singleton.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and reused for every avatar: the person icon is shown while loading, for an empty
	 * URI and on failure; images are cached in memory and on disk and drawn as circles with a
	 * light gray border 1.0 wide.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options .showImageOnLoading(R.drawable.ic_action_person)
                    .showImageForEmptyUri(R.drawable.ic_action_person)
                    .showImageOnFail(R.drawable.ic_action_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f))
                    .bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = options.build();
		}
		return displayOptions;
	}

	/**
	 * Lazy fallback for the loader; onCreate already creates one and attaches the activity, so
	 * this path creates one with no activity only if presenter is still null.
	 */
	private TeamLoader getTeamLoader() {
		if (presenter == null) {
			presenter = new TeamLoader();
		}
		return presenter;
	};

	private void initActionbarItems() {
		Logger.logMessage("AddExistingMemberActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Builds and shows an alert from a bundle that must hold a title and a message; anything else
	 * is only logged. The search key is swallowed while the dialog is up. Only the alert type gets
	 * an OK button, which dismisses the dialog and finishes the activity when the dismiss-activity
	 * flag is set. Any dialog already showing is dismissed first, so at most one is tracked in the
	 * dialog field.
	 */
	private void showAlertDialog(final int dialogType, final Bundle bundle) {
		if ((bundle == null) || !bundle.containsKey(BUNDLE_KEY_DIALOG_TITLE)
				|| !bundle.containsKey(BUNDLE_KEY_DIALOG_MESSAGE)) {
			Logger.logMessage("AddExistingMemberActivity", "showDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		
		builder.setCancelable(!bundle.getBoolean(BUNDLE_KEY_IS_DIALOG_CANCELABLE));
		builder.setTitle(bundle.getString(BUNDLE_KEY_DIALOG_TITLE));
		builder.setMessage(bundle.getString(BUNDLE_KEY_DIALOG_MESSAGE));
		if (dialogType == INT_EXTRA_DIALOG_TYPE_ALERT) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInt, int which) {
					// Dismisses through the field, which holds this dialog because it is assigned
					// before show().
					dialog.dismiss();
					if (bundle.getBoolean(BUNDLE_KEY_DIALOG_IS_DISMISS_ACTIVITY)) {
						finish();
					}
				}
			});
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(!bundle.getBoolean(BUNDLE_KEY_IS_DIALOG_CANCELABLE));
		dialog.show();
	}

	/**
	 * Called when the network comes back; reloads the roster only while visible and when both ids
	 * are present. The loading guard in loadTeamDetails prevents a second request if one is
	 * already running.
	 */
	@Override
	protected void networkConnectionUp() {
		Logger.logMessage("AddExistingMemberActivity", "networkConnectionUp()");
		if (activityVisible && !TextUtils.isEmpty(fromTeamId) && !TextUtils.isEmpty(teamCode)) {
			Logger.logMessage("AddExistingMemberActivity", "networkConnectionUp(): re-load team details");
			getTeamLoader().loadTeamDetails(fromTeamId, teamCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage("AddExistingMemberActivity", "onCreate()");
		setContentView(R.layout.activity_existing_member);

		// Set this activity in the presenter.
		instance = this;
		// A new loader per creation, attached at once so the load started in bindViews is not
		// refused for a missing activity.
		presenter = new TeamLoader();
		presenter.setActivity(this);
		handler = new MessageHandler(this);

		// A fresh launch reads the ids from the intent, and a recreation reads them from the saved
		// state written in onSaveInstanceState; with neither, the ids stay null.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				fromTeamId = intent.getStringExtra(STRING_EXTRA_FROM_TEAM_ID);
				toTeamId = intent.getStringExtra(STRING_EXTRA_TO_TEAM_ID);
				teamCode = intent.getStringExtra(STRING_EXTRA_TEAM_CODE);
			}
		} else {
			fromTeamId = savedInstanceState.getString(STRING_EXTRA_FROM_TEAM_ID);
			toTeamId = savedInstanceState.getString(STRING_EXTRA_TO_TEAM_ID);
			teamCode = savedInstanceState.getString(STRING_EXTRA_TEAM_CODE);
		}

		bindViews();
		initActionbarItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("AddExistingMemberActivity", "onCreateOptionsMenu()");
		menu.clear();
		if (instance != null && instance.findViewById(R.id.RelativeLayout_select_all_member).isShown()) {
			getMenuInflater().inflate(R.menu.add_existing_member, menu);

			MenuItem addPlayerMenuItem = menu.findItem(R.id.menu_add_player);
			View addPlayerItem = MenuItemCompat.getActionView(addPlayerMenuItem);
			TextView titleView = (TextView) addPlayerItem.findViewById(R.id.TextView_menu_title);
			titleView.setText(R.string.add);

			addPlayerItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					menu.performIdentifierAction(R.id.menu_add_player, 0);
				}
			});

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		RequestManager.getInstance().resetAddExistingPlayerService();
		super.onDestroy();
	}

	/**
	 * Consumes the first press of the search key and a long press of the menu key; all other keys
	 * go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("AddExistingMemberActivity", "onOptionsItemSelected()");

		switch (item.getItemId()) {
		// Up navigation reports RESULT_CANCELED; only a successful add sets RESULT_OK.
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		// Sends the selected ids; that method shows an alert instead when nothing is selected.
		case R.id.menu_add_player:
			getTeamLoader().addMembersFromOtherTeam();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaching the activity from the loader makes requests still in flight stop after their state
	 * cleanup and skip dialogs and list updates. Any open dialog is dismissed, so a success dialog
	 * closed this way never finishes the activity.
	 */
	@Override
	public void onPause() {
		Logger.logMessage("AddExistingMemberActivity", "onPause()");
		activityVisible = false;
		getTeamLoader().setActivity(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("AddExistingMemberActivity", "onResume()");
		// Reattaches the activity so later callbacks update the UI again, and rebinds the list so
		// the checkbox states are redrawn.
		getTeamLoader().setActivity(this);
		activityVisible = true;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logMessage("AddExistingMemberActivity", "onSaveInstanceState ");
		// Saves the ids under the same keys used for the intent extras; see onCreate.
		savedInstanceState.putString(STRING_EXTRA_FROM_TEAM_ID, fromTeamId);
		savedInstanceState.putString(STRING_EXTRA_TEAM_CODE, teamCode);
		savedInstanceState.putString(STRING_EXTRA_TO_TEAM_ID, toTeamId);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Returns true so the base activity registers its network receiver, which drives
	 * networkConnectionUp.
	 */
	@Override
	public boolean shouldRegisterNetworkReceiver() {
		return true;
	}

	/**
	 * One row of the list: a person row when person is set, or a section header with a title
	 * resource and the member type it groups, with person left null. getItemViewType chooses the
	 * layout from whether person is null.
	 */
	public class ListItem {
		public Person person;
		public int titleRes;
		public int memberType;

		public ListItem(Person player) {
			this.person = player;
		}

		public ListItem(int title, int type) {
			this.titleRes = title;
			this.memberType = type;
		}
	}

	/**
	 * Runs list rendering and refresh-spinner resets on the thread whose looper it was created on.
	 * It keeps only a weak reference to the activity and stops if that is cleared or the static
	 * instance is null, but does its work through the static instance.
	 */
	private static class MessageHandler extends Handler {

		private WeakReference<Activity> activityRef;

		// Message types
		static final int RESET_PULLDOWN_REFRESH = 1;
		static final int RENDER_MEMBER_LIST = 2;

		public MessageHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("AddExistingMemberActivity", "CustomHandler: handleMessage()");
			if (msg == null) {
				return;
			}
			if (activityRef.get() == null || instance == null) {
				Logger.logLine("AddExistingMemberActivity", "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
				return;
			}
			switch (msg.what) {
			// Builds the rows in a fixed order: coaches, then players, then others. Each section
			// has one header followed by its people and is left out when empty. Members for whom
			// isMemberIsYou() is true are skipped, and every kept Person is tagged with its type.
			// Example: category "SPORT", two coaches (one is you) and three players give a "coach"
			// header, one coach, a "players" header and three players; the counts are players 3,
			// coaches 1, others 0.
			case RENDER_MEMBER_LIST:
				Logger.logLine("AddExistingMemberActivity", "CustomHandler: handleMessage(): RENDER_MEMBER_LIST");

				Team team = null;
				if (msg.obj != null) {
					team = (Team) msg.obj;
				}
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				int playersCount = 0;
				int coachesCount = 0;
				int othersCount = 0;
				if (team != null) {
					List<Person> coaches = team.coaches;
					List<Person> coachList = new ArrayList<Person>();
					if (coaches != null && !coaches.isEmpty()) {
						for (Person mem : coaches) {
							if (mem.isMemberIsYou()) {
								continue;
							}
							mem.mPersonType = PERSON_TYPE_COACH;
							coachList.add(mem);
						}
					}

					if (!coachList.isEmpty()) {
						if (!TextUtils.isEmpty(team.teamCategory)) {
							// Both sides are lower-cased and then compared with equalsIgnoreCase,
							// so "school", "School" and "SCHOOL" all take the teacher branch.
							if (team.teamCategory.toLowerCase(Locale.getDefault())
									.equalsIgnoreCase(TEAM_CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
								// The singular title is used for exactly one kept coach, the
								// plural for two or more.
								if (coachList.size() == 1) {
									items.add(instance.new ListItem(R.string.coach, PERSON_TYPE_COACH));
								} else {
									items.add(instance.new ListItem(R.string.coaches, PERSON_TYPE_COACH));
								}
							} else if (team.teamCategory.toLowerCase(Locale.getDefault())
									.equalsIgnoreCase(TEAM_CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
								if (coachList.size() == 1) {
									items.add(instance.new ListItem(R.string.teacher, PERSON_TYPE_COACH));
								} else {
									items.add(instance.new ListItem(R.string.teachers, PERSON_TYPE_COACH));
								}
							} else {
								if (coachList.size() == 1) {
									items.add(instance.new ListItem(R.string.organizer, PERSON_TYPE_COACH));
								} else {
									items.add(instance.new ListItem(R.string.organizers, PERSON_TYPE_COACH));
								}
							}
						} else {
							if (coachList.size() == 1) {
								items.add(instance.new ListItem(R.string.organizer, PERSON_TYPE_COACH));
							} else {
								items.add(instance.new ListItem(R.string.organizers, PERSON_TYPE_COACH));
							}
						}

						// The counts cover only the people actually added as rows, so the
						// adapter's "all selected" checks compare against the visible roster and
						// not the server's totals.
						for (Person mem : coachList) {
							items.add(instance.new ListItem(mem));
							coachesCount++;
						}
					}

					List<Person> players = team.players;
					List<Person> playerList = new ArrayList<Person>();
					if (players != null && !players.isEmpty()) {
						for (Person mem : players) {
							if (mem.isMemberIsYou()) {
								continue;
							}
							mem.mPersonType = PERSON_TYPE_PLAYER;
							playerList.add(mem);
						}
					}

					if (!playerList.isEmpty()) {
						if (!TextUtils.isEmpty(team.teamCategory)) {
							if (team.teamCategory.toLowerCase(Locale.getDefault())
									.equalsIgnoreCase(TEAM_CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
								if (playerList.size() == 1) {
									items.add(instance.new ListItem(R.string.player, PERSON_TYPE_PLAYER));
								} else {
									items.add(instance.new ListItem(R.string.players, PERSON_TYPE_PLAYER));
								}
							} else if (team.teamCategory.toLowerCase(Locale.getDefault())
									.equalsIgnoreCase(TEAM_CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
								if (playerList.size() == 1) {
									items.add(instance.new ListItem(R.string.student, PERSON_TYPE_PLAYER));
								} else {
									items.add(instance.new ListItem(R.string.students, PERSON_TYPE_PLAYER));
								}
							} else {
								if (playerList.size() == 1) {
									items.add(instance.new ListItem(R.string.member, PERSON_TYPE_PLAYER));
								} else {
									items.add(instance.new ListItem(R.string.members, PERSON_TYPE_PLAYER));
								}
							}
						} else {
							if (playerList.size() == 1) {
								items.add(instance.new ListItem(R.string.member, PERSON_TYPE_PLAYER));
							} else {
								items.add(instance.new ListItem(R.string.members, PERSON_TYPE_PLAYER));
							}
						}

						for (Person mem : playerList) {
							items.add(instance.new ListItem(mem));
							playersCount++;
						}
					}

					List<Person> others = team.others;
					List<Person> otherList = new ArrayList<Person>();
					if (others != null && !others.isEmpty()) {
						for (Person mem : others) {
							if (mem.isMemberIsYou()) {
								continue;
							}
							mem.mPersonType = PERSON_TYPE_OTHERS;
							otherList.add(mem);
						}
					}

					if (!otherList.isEmpty()) {
						// The others section has no category-specific wording, only singular
						// versus plural.
						if (otherList.size() == 1) {
							items.add(instance.new ListItem(R.string.other, PERSON_TYPE_OTHERS));
						} else {
							items.add(instance.new ListItem(R.string.others, PERSON_TYPE_OTHERS));
						}

						for (Person mem : otherList) {
							items.add(instance.new ListItem(mem));
							othersCount++;
						}
					}
				}

				// An empty result, including a null team, hides the select-all and filter bars and
				// shows the "no members" text. Because the select-all bar is hidden, the following
				// menu refresh also drops the add action.
				if (items.isEmpty()) {
					instance.selectAllLayout.setVisibility(View.GONE);
					instance.filterLayout.setVisibility(View.GONE);
					instance.noMembersView.setVisibility(View.VISIBLE);
				} else {
					instance.noMembersView.setVisibility(View.GONE);
					instance.selectAllLayout.setVisibility(View.VISIBLE);
					instance.filterLayout.setVisibility(View.VISIBLE);
				}

				// The first render creates and attaches the adapter; later renders replace its
				// data, which also clears every current selection.
				if (instance.adapter != null) {
					instance.adapter.updateData(items, playersCount, coachesCount, othersCount);
				} else {
					instance.adapter = instance.new MemberAdapter(items, playersCount, coachesCount, othersCount);
					instance.recyclerView.setAdapter(instance.adapter);
				}

				instance.hideProgressIndicator();
				instance.refreshOptionsMenu();
				break;
			// Sent by every load callback and by a failed network check to stop the
			// pull-to-refresh spinner.
			case RESET_PULLDOWN_REFRESH:
				Logger.logLine("AddExistingMemberActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
				if (instance.swipeRefreshLayout != null) {
					instance.swipeRefreshLayout.setRefreshing(false);
				}
				break;
			}
		}
	}

	/**
	 * Keeps the full row list and a filtered copy for display. Selected memberIds are kept in one
	 * list per person type; the three counts are the number of people of each type. The checked
	 * state of each header, row and the select-all box is recomputed from these on every bind,
	 * which is why each change ends with notifyDataSetChanged.
	 */
	private class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<ListItem> allItems;
		private ArrayList<ListItem> visibleItems;
		private ArrayList<String> playerIds = new ArrayList<String>();
		private ArrayList<String> coachIds = new ArrayList<String>();
		private ArrayList<String> otherIds = new ArrayList<String>();
		private int playerCount = 0;
		private int coachCount = 0;
		private int otherCount = 0;

		public MemberAdapter(ArrayList<ListItem> items, int playerCount, int coachCount, int otherCount) {
			this.playerCount = playerCount;
			this.coachCount = coachCount;
			this.otherCount = otherCount;
			allItems = items;
			// visibleItems is a separate copy, so filtering never changes allItems.
			visibleItems = new ArrayList<ListItem>(items);
			playerIds.clear();
			coachIds.clear();
			otherIds.clear();
		}

		@Override
		public int getItemCount() {
			if (visibleItems == null) {
				return 0;
			}
			return visibleItems.size();
		}

		/**
		 * Returns 1 for person rows and 0 for headers; onCreateViewHolder uses the same two
		 * values.
		 */
		@Override
		public int getItemViewType(int position) {
			if (visibleItems.get(position).person != null) {
				return 1;
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			final ListItem item = visibleItems.get(position);
			
			// The select-all box is recomputed on each bind. Example: 1 coach, 3 players and no
			// others give a total of 4; it is checked only when the three id lists together hold 4
			// ids. Duplicate ids are kept out of the lists, so the sizes do not overcount.
			CheckBox box = instance.selectAllCheckBox;
			int totalCount = coachCount + playerCount + otherCount;
			int selectedCount = playerIds.size() + coachIds.size() + otherIds.size();
			box.setChecked(totalCount == selectedCount);

			if (holder instanceof HeaderViewHolder) {
				if (item != null) {
					final HeaderViewHolder header = (HeaderViewHolder) holder;
					header.titleView.setText(instance.getResources().getString(item.titleRes));
					// A header is checked when every person of its type is selected, for example a
					// players header with playerCount 3 and three ids in playerIds. A type with no
					// people gives 0 == 0, but such sections get no header.
					boolean checked = false;
					if (item.memberType == PERSON_TYPE_COACH) {
						checked = coachIds.size() == coachCount;
					} else if (item.memberType == PERSON_TYPE_PLAYER) {
						checked = playerIds.size() == playerCount;
					} else if (item.memberType == PERSON_TYPE_OTHERS) {
						checked = otherIds.size() == otherCount;
					}
					header.selectCheckBox.setChecked(checked);
					// setOnCheckedChangeListener(null) drops any listener a recycled holder might
					// carry; the click listener set next is replaced on every bind.
					header.selectCheckBox.setOnCheckedChangeListener(null);
					header.selectCheckBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The click has already toggled the box, so isChecked() shows the new
							// state: checked selects the whole section and unchecked clears it.
							// The setChecked calls here are overwritten when the rebind from
							// notifyDataSetChanged recomputes the header from the id lists.
							if (header.selectCheckBox.isChecked()) {
								header.selectCheckBox.setChecked(false);
								if (item.memberType == PERSON_TYPE_COACH) {
									selectCoaches();
								} else if (item.memberType == PERSON_TYPE_PLAYER) {
									selectPlayers();
								} else if (item.memberType == PERSON_TYPE_OTHERS) {
									selectOthers();
								}
							} else {
								header.selectCheckBox.setChecked(true);
								if (item.memberType == PERSON_TYPE_COACH) {
									coachIds.clear();
								} else if (item.memberType == PERSON_TYPE_PLAYER) {
									playerIds.clear();
								} else if (item.memberType == PERSON_TYPE_OTHERS) {
									otherIds.clear();;
								}
								notifyDataSetChanged();
							}
						}
					});
				}

			} else if (holder instanceof MemberViewHolder) {

				if (item != null) {

					final Person person = item.person;
					if (person != null) {

						final MemberViewHolder memberHolder = (MemberViewHolder) holder;
						memberHolder.nameView.setText(person.getFullName());

						// A person shows as checked when their memberId is in any of the three
						// lists, so the check survives recycling and filtering.
						if (playerIds.contains(person.memberId) || coachIds.contains(person.memberId)
								|| otherIds.contains(person.memberId)) {
							memberHolder.checkBox.setChecked(true);
						} else {
							memberHolder.checkBox.setChecked(false);
						}

						memberHolder.rootView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// Reads the checkbox as it was last bound, then adds or removes
								// the memberId in the list for the person's type; the contains
								// checks keep an id from being added twice. The rebind then
								// redraws this row, its header and the select-all box.
								if (memberHolder.checkBox.isChecked()) {
									if (person.mPersonType == PERSON_TYPE_PLAYER) {
										playerIds.remove(person.memberId);
									} else if (person.mPersonType == PERSON_TYPE_COACH) {
										coachIds.remove(person.memberId);
									} else {
										otherIds.remove(person.memberId);
									}
								} else {
									if (person.mPersonType == PERSON_TYPE_PLAYER) {
										if (!playerIds.contains(person.memberId)) {
											playerIds.add(person.memberId);
										}
									} else if (person.mPersonType == PERSON_TYPE_COACH) {
										if (!coachIds.contains(person.memberId)) {
											coachIds.add(person.memberId);
										}
									} else {
										if (!otherIds.contains(person.memberId)) {
											otherIds.add(person.memberId);
										}
									}
								}
								notifyDataSetChanged();
							}
						});

						// Resets the initials view first, because a recycled holder may still show
						// it from another person.
						memberHolder.initialsView.setVisibility(View.GONE);
						final ProgressBar loadingBar = memberHolder.loadingBar;
						// For people without a photo, any pending image load for this view is
						// cancelled so a late result cannot replace the initials drawable, and a
						// 64dp circle with the initials and a colour derived from the first and
						// last name is drawn instead.
						if (person.noImage) {
							instance.getImageLoader().cancelDisplayTask(memberHolder.avatarView);
							memberHolder.initialsView.setVisibility(View.VISIBLE);
							memberHolder.initialsView.setText(person.getInitialNameLetters());
							int size = UiUtils.dpToPixels(64.0f);
							InitialsDrawable initDrawable = new InitialsDrawable(size, size,
									AvatarColors.getColorForNames(person.firstName, person.lastName),
									Color.LTGRAY, 1.0f);
							memberHolder.avatarView.setImageDrawable(initDrawable);
							loadingBar.setVisibility(View.GONE);
						} else {
							// Otherwise the thumbnail loads through the shared loader. The
							// progress bar is hidden on completion, failure or cancellation, after
							// the base ImageFailListener handling for the last two. Each step
							// checks that the view still has a context.
							ImageViewAware imageViewAware = new ImageViewAware(memberHolder.avatarView, false);
							instance.getImageLoader().displayImage(person.thumbnail, imageViewAware, instance.getDisplayOptions(),
									new ImageFailListener(instance, imageViewAware) {

										@Override
										public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
											if (view != null && view.getContext() != null && loadingBar != null) {
												loadingBar.setVisibility(View.GONE);
											}
										}

										@Override
										public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
											super.onLoadingFailed(imageUri, view, failReason);
											if (view != null && view.getContext() != null && loadingBar != null) {
												loadingBar.setVisibility(View.GONE);
											}
										}

										@Override
										public void onLoadingCancelled(String imageUri, android.view.View view) {
											super.onLoadingCancelled(imageUri, view);
											if (view != null && view.getContext() != null && loadingBar != null) {
												loadingBar.setVisibility(View.GONE);
											}
										}
									});
						}
					}
				}

			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			if (viewType == 1) {
				final View memberView = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.row_for_adding_existing_player, viewGroup, false);
				return new MemberViewHolder(memberView);
			} else if (viewType == 0) {
				final View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_title,
						viewGroup, false);
				return new HeaderViewHolder(headerView);
			} else {
				// Only types 0 and 1 are produced by getItemViewType; any other value is treated
				// as an error.
				throw new RuntimeException(
						getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
			}
		}

		/**
		 * A null or blank query shows all rows again, headers included. Any other query keeps only
		 * person rows whose full name contains it, both sides lower-cased in the default locale,
		 * so headers disappear while filtering. Example: "an" keeps "Dana Lee" and "Ann Roe" but
		 * no header. Selections are not changed.
		 */
		public void filterMembers(String text) {
			if (text == null || text.trim().isEmpty() || allItems == null) {
				visibleItems.clear();
				visibleItems.addAll(allItems);
			} else {
				text = text.trim().toLowerCase(Locale.getDefault());
				ArrayList<ListItem> list = new ArrayList<ListItem>();
				for (ListItem item : allItems) {
					if (item == null || item.person == null) {
						continue;
					}
					if (item.person.getFullName().toLowerCase(Locale.getDefault()).contains(text)) {
						list.add(item);
					}
				}
				visibleItems.clear();
				visibleItems.addAll(list);
			}
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds all three id lists from every person in allItems, not only the filtered rows,
		 * and skips empty memberIds, so the counts can fall short of the totals and the select-all
		 * box then stays unchecked. The filter is also reset so every selected row is visible.
		 */
		public void selectAll() {
			playerIds.clear();
			coachIds.clear();
			otherIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item == null || item.person == null) {
						continue;
					}
					Person member = item.person;
					if (member != null) {
						if (member.mPersonType == PERSON_TYPE_PLAYER) {
							if (!TextUtils.isEmpty(item.person.memberId)) {
								playerIds.add(item.person.memberId);
							}
						} else if (member.mPersonType == PERSON_TYPE_COACH) {
							if (!TextUtils.isEmpty(item.person.memberId)) {
								coachIds.add(item.person.memberId);
							}
						} else {
							if (!TextUtils.isEmpty(item.person.memberId)) {
								otherIds.add(item.person.memberId);
							}
						}
					}
				}
			}
			filterMembers(null);
			notifyDataSetChanged();
		}

		/**
		 * Selects every player with a non-empty memberId; the other two type lists are not
		 * changed. selectOthers and selectCoaches work the same way for their own types.
		 */
		private void selectPlayers() {
			playerIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item == null || item.person == null) {
						continue;
					}
					Person member = item.person;
					if (member != null && member.mPersonType == PERSON_TYPE_PLAYER
							&& !TextUtils.isEmpty(item.person.memberId)) {
						playerIds.add(item.person.memberId);
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectOthers() {
			otherIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item == null || item.person == null) {
						continue;
					}
					Person member = item.person;
					if (member != null && member.mPersonType == PERSON_TYPE_OTHERS
							&& !TextUtils.isEmpty(item.person.memberId)) {
						otherIds.add(item.person.memberId);
					}
				}
			}
			notifyDataSetChanged();
		}

		private void selectCoaches() {
			coachIds.clear();
			if (allItems != null) {
				for (ListItem item : allItems) {
					if (item == null || item.person == null) {
						continue;
					}
					Person member = item.person;
					if (member != null && member.mPersonType == PERSON_TYPE_COACH
							&& !TextUtils.isEmpty(item.person.memberId)) {
						coachIds.add(item.person.memberId);
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Joins the ids with commas, for example ["12","15"] becomes "12,15"; an empty list gives
		 * "", which addMembersFromOtherTeam treats as no selection for that type.
		 */
		public String getPlayerIds() {
			return TextUtils.join(",", playerIds.toArray(new String[playerIds.size()]));
		}

		public String getCoachIds() {
			return TextUtils.join(",", coachIds.toArray(new String[coachIds.size()]));
		}

		public String getOtherIds() {
			return TextUtils.join(",", otherIds.toArray(new String[otherIds.size()]));
		}

		public void clearSelection() {
			playerIds.clear();
			coachIds.clear();
			otherIds.clear();
			notifyDataSetChanged();
		}

		/**
		 * Replaces the roster after a reload; the selection is cleared because ids from the old
		 * list may not be in the new one.
		 */
		public void updateData(ArrayList<ListItem> items, int playerCount, int coachCount, int otherCount) {
			this.playerCount = playerCount;
			this.coachCount = coachCount;
			this.otherCount = otherCount;
			allItems = items;
			visibleItems = new ArrayList<ListItem>(items);
			
			playerIds.clear();
			coachIds.clear();
			otherIds.clear();
			notifyDataSetChanged();
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {

			public CheckBox selectCheckBox;
			public TextView titleView;

			public HeaderViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.text_view_title);
				selectCheckBox = (CheckBox) view.findViewById(R.id.CheckBox_select_item);
				
				// The shared header layout's checkbox is made visible here so headers can select a
				// whole section.
				selectCheckBox.setVisibility(View.VISIBLE);
			}
		}

		private class MemberViewHolder extends RecyclerView.ViewHolder {

			public TextView nameView;
			public CheckBox checkBox;
			private RelativeLayout rootView;
			public ImageView avatarView;
			public ProgressBar loadingBar;
			public TextView initialsView;

			public MemberViewHolder(View view) {
				super(view);

				nameView = (TextView) view.findViewById(R.id.TextView_player_name);
				checkBox = (CheckBox) view.findViewById(R.id.CheckBox_member);
				rootView = (RelativeLayout) view.findViewById(R.id.root_view_add_existing_member);
				avatarView = (ImageView) view.findViewById(R.id.ImageView_member_img);
				loadingBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
				initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
			}
		}

	}

	/**
	 * Issues the two server requests and routes results back to the UI. The activity field gates
	 * every UI update: it is null between onPause and onResume, and callbacks that arrive then
	 * only clear the loading state and the spinners. UI work itself goes through the static
	 * instance.
	 */
	public static class TeamLoader {

		private Activity activity;

		/**
		 * Posts the selected ids for the chosen team. It stops quietly when detached or offline,
		 * and shows a "please select members" alert when all three joined id strings are empty.
		 * fromTeamId and toTeamId are always sent; each id string only when it is not empty.
		 * Example: two players and no coaches or others send fromTeamId, toTeamId and playerIds
		 * "a,b".
		 */
		public void addMembersFromOtherTeam() {
			Logger.logLine("AddExistingMemberActivity", "addMemberFromOtherTeam()");

			if (activity == null) {
				return;
			}

			if (!checkNetworkAvailable()) {
				return;
			}

			final Resources res = instance.getResources();

			String playerIds = null;
			String coachIds = null;
			String otherIds = null;
			if (instance.adapter != null) {
				playerIds = instance.adapter.getPlayerIds();
				coachIds = instance.adapter.getCoachIds();
				otherIds = instance.adapter.getOtherIds();
			} 

			if (TextUtils.isEmpty(playerIds) && TextUtils.isEmpty(coachIds)
					&& TextUtils.isEmpty(otherIds)) {
				Bundle bundle = new Bundle(2);
				bundle.putString(BUNDLE_KEY_DIALOG_TITLE, res.getString(R.string.app_name));
				bundle.putString(BUNDLE_KEY_DIALOG_MESSAGE, res.getString(R.string.please_select_members));
				((AddExistingMemberActivity) activity).showAlertDialog(INT_EXTRA_DIALOG_TYPE_ALERT, bundle);
				return;
			}

			instance.showProgressIndicator();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("fromTeamId", instance.fromTeamId);
			params.put("toTeamId", instance.toTeamId);
			if (!TextUtils.isEmpty(playerIds)) {
				params.put("playerIds", playerIds);
			}
			if (!TextUtils.isEmpty(coachIds)) {
				params.put("coachIds", coachIds);
			}
			if (!TextUtils.isEmpty(otherIds)) {
				params.put("otherIds", otherIds);
			}
			retrofit2.Call<CommonResponse> request = RequestManager.getInstance().getAddExistingPlayerService(activity)
					.addExistingMembers(RequestUtils.toRequestBody(params));
			// The call is added to networkCalls and each callback removes it again.
			instance.networkCalls.add(request);
			request.enqueue(new retrofit2.Callback<CommonResponse>() {

				@Override
				public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
					RequestManager.getInstance().resetTeamDetailService();

					// Still detached, so only the bookkeeping is undone; the next check then
					// returns before any dialog, because a paused activity should not show one.
					if (instance != null && activity == null) {
						instance.networkCalls.remove(call);
						instance.hideProgressIndicator();
						instance.loadingTeam = false;
					}

					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loadingTeam = false;
					instance.hideProgressIndicator();

					Logger.logMessage("AddExistingMemberActivity", "addMemberFromOtherTeam(): ERROR Case");
					// A cancelled call ends without a dialog, so only real transport failures show
					// the network error.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(BUNDLE_KEY_DIALOG_TITLE, res.getString(R.string.app_name));
						bundle.putString(BUNDLE_KEY_DIALOG_MESSAGE, res.getString(R.string.network_error));
						instance.showAlertDialog(INT_EXTRA_DIALOG_TYPE_ALERT, bundle);
					}
				}

				@Override
				public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> response) {
					RequestManager.getInstance().resetTeamDetailService();
					if (instance != null && activity == null) {
						instance.networkCalls.remove(call);
						instance.hideProgressIndicator();
						instance.loadingTeam = false;
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loadingTeam = false;
					instance.hideProgressIndicator();
					Logger.logMessage("AddExistingMemberActivity", "addMemberFromOtherTeam(): Success Case");
					// Success needs both an HTTP 2xx and status 200 in the body. Then the add is
					// logged for analytics, RESULT_OK is set and an alert is shown whose OK button
					// finishes the activity. A 2xx with another status shows the server's message
					// if it sent one, and nothing otherwise.
					if (response != null && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == STATUS_SUCCESS) {
								Logger.logMessage("AddExistingMemberActivity", "addMemberFromOtherTeam : success 200");
								AnalyticsEvents.logAddMember(activity, "from_existing_team", instance.toTeamId);
								instance.setResult(Activity.RESULT_OK);
								Bundle bundle = new Bundle(4);
								bundle.putString(BUNDLE_KEY_DIALOG_TITLE, res.getString(R.string.app_name));
								bundle.putString(BUNDLE_KEY_DIALOG_MESSAGE,
										res.getString(R.string.existing_member_added));
								bundle.putBoolean(BUNDLE_KEY_DIALOG_IS_DISMISS_ACTIVITY, true);
								bundle.putBoolean(BUNDLE_KEY_IS_DIALOG_CANCELABLE, true);
								instance.showAlertDialog(INT_EXTRA_DIALOG_TYPE_ALERT, bundle);
							} else {
								Logger.logMessage("AddExistingMemberActivity",
										"addMemberFromOtherTeam(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage("AddExistingMemberActivity",
											"code = " + commonResponse.error.code);
									Logger.logMessage("AddExistingMemberActivity",
											"msg = " + commonResponse.error.msg);
									instance.showMessageText(commonResponse.error.msg);
								}
							}
						}
					} else { 
						// For HTTP errors the error body is parsed as a CommonResponse to show the
						// server's message; when that gives no error object, or there is no
						// response at all, the generic network error text is shown.
						if (response != null) {
							Logger.logMessage("AddExistingMemberActivity",
									"addMemberFromOtherTeam(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("AddExistingMemberActivity",
										"code = " + commonResponse.error.code);
								Logger.logMessage("AddExistingMemberActivity", "msg = " + commonResponse.error.msg);
								instance.showMessageText(commonResponse.error.msg);
							} else {
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("AddExistingMemberActivity", "addMemberFromOtherTeam(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Fetches one team's details; at every call site shown, the first argument is fromTeamId
		 * and the second is teamCode. The loading flag is set before the checks and cleared on
		 * each early return, so a refused call never leaves the guard stuck. A team with status
		 * 200 is stored on the application as a PersonWrapper and then posted to MessageHandler
		 * for rendering.
		 */
		public void loadTeamDetails(final String teamCode, final String code) {
			Logger.logLine("AddExistingMemberActivity", "loadTeamDetails()");
			if (instance.loadingTeam) {
				return;
			}
			instance.loadingTeam = true;

			if (activity == null) {
				instance.loadingTeam = false;
				return;
			}

			if (!checkNetworkAvailable()) {
				instance.loadingTeam = false;
				return;
			}
			
			final Resources res = instance.getResources();
			instance.showProgressIndicator();

			retrofit2.Call<TeamDetailResponse> request = RequestManager.getInstance().getTeamDetailService(activity)
					.getTeamDetails(teamCode, code);
			instance.networkCalls.add(request);
			request.enqueue(new retrofit2.Callback<TeamDetailResponse>() {

				@Override
				public void onFailure(retrofit2.Call<TeamDetailResponse> call, Throwable t) {
					RequestManager.getInstance().resetTeamDetailService();
					// If the activity was detached while the request ran, the call record,
					// spinners and loading flag are still cleared so the next onResume or refresh
					// can load again.
					if (instance != null && activity == null) {
						instance.networkCalls.remove(call);
						instance.handler.sendEmptyMessage(MessageHandler.RESET_PULLDOWN_REFRESH);
						instance.hideProgressIndicator();
						instance.loadingTeam = false;
					}

					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loadingTeam = false;
					instance.handler.sendEmptyMessage(MessageHandler.RESET_PULLDOWN_REFRESH);
					instance.hideProgressIndicator();

					Logger.logMessage("AddExistingMemberActivity", "loadTeamDetails(): ERROR Case");
					// Cancelled calls end silently; other failures show the network-error alert.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString(BUNDLE_KEY_DIALOG_TITLE, res.getString(R.string.app_name));
						bundle.putString(BUNDLE_KEY_DIALOG_MESSAGE, res.getString(R.string.network_error));
						instance.showAlertDialog(INT_EXTRA_DIALOG_TYPE_ALERT, bundle);
					}
				}

				@Override
				public void onResponse(retrofit2.Call<TeamDetailResponse> call, Response<TeamDetailResponse> response) {
					RequestManager.getInstance().resetTeamDetailService();
					if (instance != null && activity == null) {
						instance.networkCalls.remove(call);
						instance.handler.sendEmptyMessage(MessageHandler.RESET_PULLDOWN_REFRESH);
						instance.hideProgressIndicator();
						instance.loadingTeam = false;
					}
					if (activity == null) {
						return;
					}
					instance.networkCalls.remove(call);
					instance.loadingTeam = false;
					instance.handler.sendEmptyMessage(MessageHandler.RESET_PULLDOWN_REFRESH);
					instance.hideProgressIndicator();
					Logger.logMessage("AddExistingMemberActivity", "loadTeamDetails(): Success Case");
					if (response != null && response.isSuccessful()) {
						TeamDetailResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == STATUS_SUCCESS) {
								Logger.logMessage("AddExistingMemberActivity", "loadTeamDetails : success 200");
								Team team = commonResponse.team;
								// A status 200 without a team shows "no team info found" and
								// leaves the current list as it is.
								if (team == null) {
									instance.showMessageRes(R.string.no_team_info_found);
									return;
								}

								PersonWrapper personWrapper = new PersonWrapper(team);
								MainApplication app = (MainApplication) instance.getApplication();
								app.setPersonWrapper(personWrapper);

								// Render team member list.
								Message msg = instance.handler.obtainMessage(MessageHandler.RENDER_MEMBER_LIST,
										commonResponse.team);
								instance.handler.sendMessage(msg);
							} else {
								Logger.logMessage("AddExistingMemberActivity",
										"loadTeamDetails(): Success Case: error case");
								if (commonResponse.error != null) {
									Logger.logMessage("AddExistingMemberActivity",
											"code = " + commonResponse.error.code);
									Logger.logMessage("AddExistingMemberActivity",
											"msg = " + commonResponse.error.msg);
									instance.showMessageText(commonResponse.error.msg);
								}
							}
						}
					} else { 
						if (response != null) {
							Logger.logMessage("AddExistingMemberActivity",
									"loadTeamDetails(): Un-success Case: " + response.message());
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("AddExistingMemberActivity",
										"code = " + commonResponse.error.code);
								Logger.logMessage("AddExistingMemberActivity", "msg = " + commonResponse.error.msg);
								instance.showMessageText(commonResponse.error.msg);
							} else {
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("AddExistingMemberActivity", "loadTeamDetails(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Called with the activity from onCreate and onResume and with null from onPause; a null
		 * value makes both request methods refuse to start and their callbacks skip UI updates.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false when detached, without side effects. When offline it also clears the
		 * loading state, stops the refresh spinner, hides the progress indicator and shows the
		 * "network not available" alert, so callers only need to return.
		 */
		private boolean checkNetworkAvailable() {
			if (activity == null) {
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("AddExistingMemberActivity", "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loadingTeam = false;
				instance.handler.sendEmptyMessage(MessageHandler.RESET_PULLDOWN_REFRESH);
				Bundle bundle = new Bundle(2);
				bundle.putString(BUNDLE_KEY_DIALOG_TITLE,
						activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(BUNDLE_KEY_DIALOG_MESSAGE,
						activity.getResources().getString(R.string.network_not_available_msg));
				((AddExistingMemberActivity) activity).showAlertDialog(INT_EXTRA_DIALOG_TYPE_ALERT, bundle);
				return false;
			}
			return true;
		}

	}

}
