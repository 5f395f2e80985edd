package com.brirorix.instateam.ui.phone;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;

public class ManageTrackItemActivity extends BaseActivity {
	private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = "ManageTrackItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
	private static final String STRING_EXTRA_TEAM_NAME = "ManageTrackItemActivity#STRING_EXTRA_TEAM_NAME";
	private static final String STRING_EXTRA_TEAM_PRIVILEGE = "ManageTrackItemActivity#STRING_EXTRA_TEAM_PRIVILEGE";
	private static final String TEAM_CATEGORY = "ManageTrackItemActivity#TeamCategory";
	private static final String STRING_EXTRA_ITEM_ID = "ManageTrackItemActivity#STRING_EXTRA_ITEM_ID";
	private static final String DOC_FILE_URL_TO_SEND = "ManageTrackItemActivity#DOC_FILE_URL_TO_SEND";
	private static final String DIALOG_TITLE = "ManageTrackItemActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "ManageTrackItemActivity#DIALOG_MESSAGE";
	private static final String DIALOG_SAVE_HINT = "ManageTrackItemActivity#DIALOG_SAVE_HINT";
	private static final String DIALOG_DELETE_ITEM_ID = "ManageTrackItemActivity#DIALOG_DELETE_ITEM_ID";
	private static final String DIALOG_DELETE_ITEM = "ManageTrackItemActivity#DIALOG_DELETE_ITEM";
	private static final String TRACK_ITEM_JSON = "ManageTrackItemActivity#TRACK_ITEM_JSON";
	private static final String IS_MULTIPLE_TEAMS_SELECTED = "ManageTrackItemActivity#IS_MULTIPLE_TEAMS_SELECTED";
	private static final String IS_DISABLE_MEMBER_CLICK = "ManageTrackItemActivity#IS_DISABLE_MEMBER_CLICK";
	AlertDialog dialog;
	private EditText searchEditText;
	ArrayList<TeamTrackItemMember> members = new ArrayList<>();
	LinearLayout chipContainer;

	private String teamId;
	private String teamName;
	private TextView categoryText;
	private String headerText;
	private String itemId;
	private int privilege;
	private String attachmentUrl;
	private String attachmentPath;
	private String teamCategory;
	private Intent launchIntent;
	private boolean filePickerOpen;
	private boolean attachmentLoaded;
	private boolean attachmentRemoved;
	private boolean hideTeamPicker;
	private boolean editMode;
	private boolean fileSelected;
	private TeamTrackItem trackItem;
	boolean dirty;
	private boolean enabled;
	private boolean editing;
	private boolean dirty2;
	private MemberListAdapter memberAdapter;
	private TeamMembersLoader loader;
	private boolean hasAssignedMembers;
	static ManageTrackItemActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("ManageTrackItemActivity", "onCreate()");
		setContentView(R.layout.activity_update_team_track_item);
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				teamId = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
				teamName = intent.getStringExtra(STRING_EXTRA_TEAM_NAME);
				// Defaults to -1 when the extra is absent. It is always written to saved state, so
				// restore does not depend on getInt's default of 0.
				privilege = intent.getIntExtra(STRING_EXTRA_TEAM_PRIVILEGE, -1);
				teamCategory = intent.getStringExtra(TEAM_CATEGORY);
				itemId = intent.getStringExtra(STRING_EXTRA_ITEM_ID);
				attachmentUrl = intent.getStringExtra(DOC_FILE_URL_TO_SEND);
				if (itemId != null) {
					// The item JSON is read only when an item id exists. With no id this is a new
					// item and starts empty.
					trackItem = new Gson().fromJson(
							intent.getStringExtra(TRACK_ITEM_JSON),
							new TypeToken<TeamTrackItem>() {
							}.getType());
				} else {
					trackItem = new TeamTrackItem();
				}

				dirty2 = intent.getBooleanExtra(IS_DISABLE_MEMBER_CLICK, false);
			}
		} else {
			teamId = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
			teamName = savedInstanceState.getString(STRING_EXTRA_TEAM_NAME);
			privilege = savedInstanceState.getInt(STRING_EXTRA_TEAM_PRIVILEGE);
			teamCategory = savedInstanceState.getString(TEAM_CATEGORY);
			itemId = savedInstanceState.getString(STRING_EXTRA_ITEM_ID);
			attachmentUrl = savedInstanceState.getString(DOC_FILE_URL_TO_SEND);
			// Only restored from saved state. On a fresh launch the intent is not read for this
			// flag, so it starts false.
			hideTeamPicker = savedInstanceState.getBoolean(IS_MULTIPLE_TEAMS_SELECTED, false);
			if (itemId != null) {
				trackItem = new Gson().fromJson(
						savedInstanceState.getString(TRACK_ITEM_JSON),
						new TypeToken<TeamTrackItem>() {
						}.getType());
			} else {
				trackItem = new TeamTrackItem();
			}

			dirty2 = savedInstanceState.getBoolean(IS_DISABLE_MEMBER_CLICK);
		}

		// Static handle read by the delayed pre-select task, so the task reaches whichever
		// instance is current when it fires, including one recreated in the meantime.
		instance = this;

		editMode = itemId != null;
		loader = new TeamMembersLoader();
		loader.setActivity(this);

		bindViews();
		if (editMode) {
			loader.loadTrackItemDetail();
		} else {
			bindTrackItem();
			// Pre-select the launching team once the screen is shown
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skips the work if the screen has gone or is closing before the delay ends.
					if (instance == null || instance.isFinishing()) return;
					Team team = new Team();
					team.teamId = teamId;
					team.name = teamName;
					team.privilege = privilege;
					ArrayList<Team> teams = new ArrayList<>();
					teams.add(team);
					instance.prepareChipViewsForAddedTeams(teams);
				}
			}, 1500);

		}

		initActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("ManageTrackItemActivity", "onCreateOptionsMenu()");
		// The menu is rebuilt from scratch on each call, so inflating below never stacks duplicate
		// items.
		menu.clear();
		// Selection mode: the title shows the selected count (3 members gives "3"), and Save and
		// Delete are not offered.
		if (dirty) {
			getSupportActionBar().setTitle(String.format(getResources().getString(R.string.number_of_members_selected),
					"" + members.size()));
		} else {
			if (editMode) {
				getSupportActionBar().setTitle(R.string.track_item);
			}
			else {
				getSupportActionBar().setTitle(R.string.add_team_track_item);
			}

			// Delete is offered only for an existing item that has a non-empty id.
			if (editMode && trackItem != null && !TextUtils.isEmpty(trackItem.id)) {
				getMenuInflater().inflate(R.menu.delete_menu_item, menu);
				MenuItem menuItem = menu.findItem(R.id.menu_delete);
				menuItem.setTitle(R.string.delete);
			}

			getMenuInflater().inflate(R.menu.ok_menu_item, menu);

			MenuItem menuItem = menu.findItem(R.id.menu_ok);
			View menuView = MenuItemCompat.getActionView(menuItem);
			TextView titleTextView = menuView
					.findViewById(R.id.TextView_menu_title);
			titleTextView.setText(R.string.save);
			View divider = menuView.findViewById(R.id.View_line);
			divider.setVisibility(View.GONE);
			// A custom action view does not route taps to onOptionsItemSelected by itself, so the
			// tap is forwarded to the menu_ok item.
			menuView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key and a long-pressed menu key so they do nothing here.
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {
			return true;
		}

		// Back steps out one level at a time. It leaves member selection first, then clears a
		// non-empty search, then asks to save if members were assigned, and only then closes. The
		// event is always consumed. The home case in onOptionsItemSelected repeats this order, so
		// keep the two in sync.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (dirty) {
				dirty = false;
				members.clear();
				chipContainer.setVisibility(View.GONE);
				if (memberAdapter != null) {
					memberAdapter.notifyDataSetChanged();
				}
				refreshOptionsMenu();
			} else if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(instance, searchEditText);
				searchEditText.setText(null);
			} else if (hasAssignedMembers) {
				Bundle bundle = new Bundle(3);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.member_assignment_save_hint));
				bundle.putBoolean(DIALOG_SAVE_HINT, true);
				instance.showCustomDialog(1, bundle);
			} else {
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("ManageTrackItemActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case R.id.menu_ok:
				UiUtils.hideKeyboardOnly(ManageTrackItemActivity.this, searchEditText);
				saveTrackItem();
				break;
			case android.R.id.home:
				if (dirty) {
					dirty = false;
					members.clear();
					chipContainer.setVisibility(View.GONE);
					if (memberAdapter != null) {
						memberAdapter.notifyDataSetChanged();
					}
					refreshOptionsMenu();
				} else if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
					UiUtils.hideKeyboardAndRestore(instance, searchEditText);
					searchEditText.setText(null);
				} else if (hasAssignedMembers) {
					Bundle bundle = new Bundle(3);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.member_assignment_save_hint));
					bundle.putBoolean(DIALOG_SAVE_HINT, true);
					instance.showCustomDialog(1, bundle);
				} else {
					finish();
				}
				break;
			// The dialog bundle carries the item id so the confirm handler knows which item to
			// delete.
			case R.id.menu_delete:
				Bundle bundle = new Bundle(4);
				bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.delete_item_remove_from_all_member_profile));
				bundle.putBoolean(DIALOG_DELETE_ITEM, true);
				bundle.putString(DIALOG_DELETE_ITEM_ID, trackItem.id);
				instance.showCustomDialog(1, bundle);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine("ManageTrackItemActivity", "onPause()");
		// Dismissed so the dialog window is not left attached to a paused activity.
		if (dialog != null) {
			dialog.dismiss();
		}

		// Background callbacks are detached while paused and reattached in onResume.
		getUploader().setActivity(null);
		FileDownloadTask.setActivity(null);

		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("ManageTrackItemActivity", "onResume()");

		getUploader().setActivity(this);
		FileDownloadTask.setActivity(this);

		// Each flag is cleared before it is acted on, so a later resume does not repeat the image
		// or file handling.
		if (enabled) {
			enabled = false;
			editing = true;
			filePickerOpen = false;
			clearImage(false);
			attachmentPath = createImageFile() != null ? createImageFile().getPath() : null;
			renderImage(true);
		} else if (fileSelected) {
			fileSelected = false;
			attachmentRemoved = false;
			clearAttachment(false);
			// The attachment counts as loaded only if the picker result carried a file path.
			attachmentUrl = launchIntent != null ? launchIntent.getStringExtra("FilePickerActivity#FILE_PATH") : null;
			attachmentLoaded = attachmentUrl != null;
			renderAttachment(true);
		}

		// Re-applies the category header, which may have been set while the activity was in the
		// background.
		if (categoryText != null && !TextUtils.isEmpty(headerText)) {
			categoryText.setText(headerText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("ManageTrackItemActivity", "onSaveInstanceState()");
		outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamId);
		outState.putString(STRING_EXTRA_TEAM_NAME, teamName);
		outState.putString(TEAM_CATEGORY, teamCategory);
		outState.putString(STRING_EXTRA_ITEM_ID, itemId);
		outState.putString(DOC_FILE_URL_TO_SEND, attachmentUrl);
		outState.putInt(STRING_EXTRA_TEAM_PRIVILEGE, privilege);
		outState.putBoolean(IS_MULTIPLE_TEAMS_SELECTED, hideTeamPicker);
		// Written only in edit mode, which matches the restore path: onCreate reads
		// TRACK_ITEM_JSON only when an item id is present.
		if (editMode) outState.putString(TRACK_ITEM_JSON, new Gson().toJson(trackItem));
		outState.putBoolean(IS_DISABLE_MEMBER_CLICK, dirty2);
		super.onSaveInstanceState(outState);
	}
}
