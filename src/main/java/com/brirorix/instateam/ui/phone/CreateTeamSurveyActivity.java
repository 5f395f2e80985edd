/*
 * Lets a user compose a survey with a question, up to five answers, a respond-by date, recipient
 * groups and one or more teams, and submit it to the server. Team choice runs through
 * showTeamListDialog and TeamListAdapter, which change the isSelected flag of the shared Team
 * objects in teams. prepareSelectedTeamChips and updateParentsVisibility then redraw the chosen
 * teams as removable chips and show or hide the parents checkbox. validateAllFields checks the
 * form in a fixed order and, once everything passes, hands a TeamSurvey to SurveyCreator, whose
 * network callbacks report through showCustomDialog. SurveyCreator holds the activity only between
 * onResume and onPause, while hasChanges gates the exit prompt and submitInProgress blocks
 * duplicate submits.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.post.TeamSurvey;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateTeamSurveyActivity extends BaseActivity {

	private static final String						TAG							= "CreateTeamSurveyActivity";

	/**
	 * Maps each team id to the chip drawn for it; it is rebuilt on every prepareSelectedTeamChips
	 * call and is emptied and dropped in onDestroy.
	 */
	private TeamHashMap								selectedChips				= new TeamHashMap();
	private SurveyCreator							surveyCreator;
	private DisplayImageOptions						displayOptions;
	private AlertDialog								dialog;
	private ImageLoader								imageLoader;

	private ArrayList<Team>							teams;
	private TextView								dateText;
	private RelativeLayout							teamsTextContainer;
	private CheckBox								selectAllCheckBox;
	/**
	 * hasChanges turns true on any text edit, checkbox click, chip removal, date pick or
	 * team-dialog OK, and nothing here sets it back to false; while it is true, Back and Up ask
	 * save-or-discard instead of finishing. submitInProgress is true from the moment a request is
	 * queued until one of its callbacks runs.
	 */
	private boolean									hasChanges, submitInProgress;
	/**
	 * Holds one team id, read from the launch intent or the saved state; bindViews compares the
	 * whole string against each team's id.
	 */
	private String									preselectedTeamIds;

	private static final String						EXTRA_DIALOG_TITLE			= TAG + "#DIALOG_TITLE";
	private static final String						EXTRA_DIALOG_MESSAGE		= TAG + "#DIALOG_MESSAGE";
	private static final String						EXTRA_TEAM_ID				= TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";

	// Dialog categories for showCustomDialog()
	private static final int						DIALOG_INFO					= 1;
	/**
	 * These values are used only as switch labels in showCustomDialog; a category that matches
	 * none of them yields a dialog with a title and message but no buttons.
	 */
	private static final int						DIALOG_SAVE_DISCARD			= 113;
	private static final int						DIALOG_YES_NO				= 146;

	/**
	 * Shared by the question field and all five answer fields, so any edit marks the form dirty;
	 * the setText(null) calls in resetViews also fire it, which leaves the form dirty after a
	 * successful submit.
	 */
	TextWatcher										textChangeWatcher			= new TextWatcher()
																				{

																					@Override
																					public void onTextChanged(
																							CharSequence s,
																							int start, int before,
																							int count)
																					{
																					}

																					@Override
																					public void beforeTextChanged(
																							CharSequence s,
																							int start, int count,
																							int after)
																					{
																					}

																					@Override
																					public void afterTextChanged(
																							Editable s)
																					{
																						hasChanges = true;
																					}
																				};

	/**
	 * Clicks on the three recipient checkboxes only mark the form dirty; validateAllFields reads
	 * their checked state later.
	 */
	View.OnClickListener							checkBoxClickListener		= new View.OnClickListener()
																				{

																					@Override
																					public void onClick(View v)
																					{
																						hasChanges = true;
																					}
																				};

	/**
	 * Created the first time the team dialog opens and reused after that, with its list replaced
	 * through setTeams.
	 */
	private TeamListAdapter							teamAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");
		setContentView(R.layout.activity_create_team_survey);
		teams = ((MainApplication) getApplication()).getTeams();
		// Without the application's team list there is nothing to pick from, so the screen closes
		// at once and skips all view setup.
		if (teams == null) {
			finish();
			return;
		}
		// On a fresh start the team id comes from the launch intent; after recreation it comes
		// from the bundle written in onSaveInstanceState, so the preselection survives a
		// configuration change.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				preselectedTeamIds = intent.getStringExtra(EXTRA_TEAM_ID);
			}
		} else {
			preselectedTeamIds = savedInstanceState.getString(EXTRA_TEAM_ID);
		}
		surveyCreator = new SurveyCreator();
		bindViews();
		initActionBar();
	}

	@Override
	public void onDestroy()
	{
		Logger.logLine(TAG, "onDestroy()");
		if (selectedChips != null) {
			selectedChips.clear();
			selectedChips = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Logger.logLine(TAG, "onPause()");
		// Dismisses whichever dialog is currently held in dialog, the team picker included, and
		// detaches the creator so network callbacks that arrive while paused skip their UI work.
		if (dialog != null) {
			dialog.dismiss();
		}
		getSurveyCreator().setActivity(null);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logLine(TAG, "onResume()");
		// Reattaches the creator; createSurvey does nothing while its activity is null.
		getSurveyCreator().setActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Logger.logMessage(TAG, "onSaveInstanceState()");
		outState.putString(EXTRA_TEAM_ID, preselectedTeamIds);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.logLine(TAG, "onKeyDown()");
		// Search presses and long menu presses are consumed and ignored. Back with unsaved edits
		// opens the save-or-discard prompt, where Save reruns validateAllFields and Discard
		// finishes; a clean form just closes.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (hasChanges) {
				Bundle dialogBundle = new Bundle(2);
				dialogBundle.putString(EXTRA_DIALOG_TITLE, getResources().getString(R.string.app_name));
				dialogBundle.putString(EXTRA_DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
				showCustomDialog(DIALOG_SAVE_DISCARD, dialogBundle);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void bindViews()
	{
		Logger.logLine(TAG, "bindViews()");
		teamsTextContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_teams_text_container);
		dateText = (TextView) findViewById(R.id.TextView_date_text);
		((EditText) findViewById(R.id.EditText_question)).addTextChangedListener(textChangeWatcher);
		((EditText) findViewById(R.id.EditText_answers_1)).addTextChangedListener(textChangeWatcher);
		((EditText) findViewById(R.id.EditText_answers_2)).addTextChangedListener(textChangeWatcher);
		((EditText) findViewById(R.id.EditText_answers_3)).addTextChangedListener(textChangeWatcher);
		((EditText) findViewById(R.id.EditText_answers_4)).addTextChangedListener(textChangeWatcher);
		((EditText) findViewById(R.id.EditText_answers_5)).addTextChangedListener(textChangeWatcher);
		findViewById(R.id.CheckBox_include_members).setOnClickListener(checkBoxClickListener);
		findViewById(R.id.CheckBox_include_parents).setOnClickListener(checkBoxClickListener);
		findViewById(R.id.CheckBox_include_followers).setOnClickListener(checkBoxClickListener);
		// Both the teams area and the plus icon open the team picker; prepareSelectedTeamChips
		// makes the area unclickable while chips are shown, so only the plus icon opens it then.
		teamsTextContainer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showTeamListDialog();
			}
		});
		findViewById(R.id.ImageView_teams_plus).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showTeamListDialog();
			}
		});
		// With a preselected id, the first team whose id equals it is marked and drawn as a chip;
		// with none, the team picker opens straight away so that a team is chosen first.
		if (!TextUtils.isEmpty(preselectedTeamIds)) {
			for (Team team : teams) {
				if (team != null && preselectedTeamIds.equals(team.teamId)) {
					team.isSelected = true;
					break;
				}
			}
			prepareSelectedTeamChips();
			updateParentsVisibility();
		} else {
			showTeamListDialog();
		}
		dateText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDatePickerDialog();
			}
		});
		findViewById(R.id.Button_create_survey).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				validateAllFields();
			}
		});
		// Touching the scroll area hides the keyboard; returning false lets the same touch still
		// scroll the view.
		findViewById(R.id.ScrollView_create_team_survey).setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				UiUtils.hideKeyboardOnly(CreateTeamSurveyActivity.this, (EditText) findViewById(R.id.EditText_question));
				return false;
			}
		});
	}

	private ImageLoader getImageLoader()
	{
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and cached: the group icon stands in while loading, for an empty URL and on
	 * failure, and loaded images are cached in memory and on disk and drawn as circles with a
	 * light gray border of width 1.
	 */
	private DisplayImageOptions getDisplayOptions()
	{
		if (displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_group);
			builder.showImageForEmptyUri(R.drawable.ic_action_group);
			builder.showImageOnFail(R.drawable.ic_action_group);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
			displayOptions = builder.build();
		}
		return displayOptions;
	}

	/**
	 * Recreates the creator lazily, so callers such as onPause and onResume get an instance even
	 * if the field is null.
	 */
	private SurveyCreator getSurveyCreator()
	{
		if (surveyCreator == null) {
			surveyCreator = new SurveyCreator();
		}
		return surveyCreator;
	}

	private void initActionBar()
	{
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Rebuilds the chip row from scratch: old views and map entries are dropped, then one chip is
	 * added per selected team with a non-empty id, in list order. Each chip's thumbnail is hidden
	 * and its remove button is tagged with the team id so the listener can tell which team to
	 * drop.
	 */
	private void prepareSelectedTeamChips()
	{
		Logger.logLine(TAG, "prepareChipViewsForSelectedTeams()");
		if (teams == null) {
			return;
		}

		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView_teams);
		final TextView textView = (TextView) findViewById(R.id.TextView_teams_text);
		// Clearing both the scroll view and the map first keeps chips from earlier calls from
		// piling up next to the new ones.
		scrollView.removeAllViews();
		selectedChips.clear();
		final LinearLayout layout = new LinearLayout(CreateTeamSurveyActivity.this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout chipView;
		LinearLayout.LayoutParams params;
		for (Team team : teams) {
			if (team != null && !TextUtils.isEmpty(team.teamId)) {
				if (team.isSelected) {
					// The scroll view is passed only so the chip gets its layout params; with
					// attach set to false the chip goes into the horizontal row added below.
					chipView = (RelativeLayout) getLayoutInflater().inflate(R.layout.chip_layout, scrollView, false);
					((TextView) chipView.findViewById(R.id.TextView_refreshment_member_name)).setText(team.name);
					chipView.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
					ImageView removeButton = (ImageView) chipView.findViewById(R.id.imageView_refreshment_member_remove);
					selectedChips.put(team.teamId, new SelectedChip(chipView, team.teamId));
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 0, 5, 0);
					layout.addView(chipView, params);
					removeButton.setTag(team.teamId);
					// Removing a chip undoes the selection in three places, namely the view, the
					// map entry and the Team's isSelected flag, then rechecks whether the parents
					// option still applies. When the last chip goes, the row is hidden, the hint
					// text returns and the area becomes clickable again.
					removeButton.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							hasChanges = true;
							String teamId = (String) v.getTag();
							layout.removeView(selectedChips.getChipView(teamId));
							selectedChips.remove(teamId);

							// Check if 0, dont remove scrollview and textview
							if (selectedChips.isEmpty()) {
								layout.setVisibility(View.GONE);
								textView.setVisibility(View.VISIBLE);
								teamsTextContainer.setClickable(true);
							}

							// update the team array list
							if (teams != null) {
								for (Team team : teams) {
									// Every team with a matching id is cleared, not only the first
									// one found.
									if (team != null && team.teamId != null && team.teamId.equals(teamId)) {
										team.isSelected = false;
									}
								}
							}

							updateParentsVisibility();
						}
					});
				}
			}
		}

		// Check if 0, dont remove scrollview and textview
		if (selectedChips.isEmpty()) {
			// With no selection the hint text shows and the whole area opens the picker; otherwise
			// the chip row replaces the hint and taps reach the picker only through the plus icon.
			scrollView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			teamsTextContainer.setClickable(true);
		} else {
			scrollView.addView(layout);
			scrollView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			teamsTextContainer.setClickable(false);
		}
	}

	/**
	 * Clears the date and every text field after a successful submit. The empty tag makes the date
	 * check in validateAllFields fail again until a new date is picked; team chips and recipient
	 * checkboxes are left as they were.
	 */
	private void resetViews()
	{
		Logger.logLine(TAG, "resetViewsAndValues()");
		dateText.setText(R.string.title_select_date);
		dateText.setTag("");
		((EditText) findViewById(R.id.EditText_question)).setText(null);
		((EditText) findViewById(R.id.EditText_answers_1)).setText(null);
		((EditText) findViewById(R.id.EditText_answers_2)).setText(null);
		((EditText) findViewById(R.id.EditText_answers_3)).setText(null);
		((EditText) findViewById(R.id.EditText_answers_4)).setText(null);
		((EditText) findViewById(R.id.EditText_answers_5)).setText(null);
		findViewById(R.id.EditText_question).requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// Clearing first keeps the menu from holding duplicate items when it is inflated again.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_save, menu);
		View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_save));
		((TextView) view.findViewById(R.id.TextView_menu_title)).setText(R.string.create);
		// A custom action view does not pass its clicks on to onOptionsItemSelected by itself;
		// performIdentifierAction forwards them there, where menu_save runs validateAllFields.
		view.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				menu.performIdentifierAction(R.id.menu_save, 0);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		int menuItemId = item.getItemId();
		// Up behaves like Back: a dirty form gets the save-or-discard prompt, otherwise the screen
		// finishes.
		if (menuItemId == android.R.id.home) {
			if (hasChanges) {
				Bundle dialogBundle = new Bundle(2);
				dialogBundle.putString(EXTRA_DIALOG_TITLE, getResources().getString(R.string.app_name));
				dialogBundle.putString(EXTRA_DIALOG_MESSAGE, getResources().getString(R.string.do_you_want_to_save_changes));
				showCustomDialog(DIALOG_SAVE_DISCARD, dialogBundle);
			} else {
				finish();
			}
		} else if (menuItemId == R.id.menu_save) {
			validateAllFields();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the form and shows only the first problem found, in this order: no team, no recipient
	 * group, no question, no answer, no date. Only when every check passes is a TeamSurvey built
	 * and handed to the creator.
	 */
	private void validateAllFields()
	{
		Logger.logLine(TAG, "validateAllFields()");
		Resources resources = getResources();
		// A checkbox counts only if it is shown and checked; isShown also needs every ancestor to
		// be visible, so a parents box hidden by updateParentsVisibility counts as false even if
		// it was left checked.
		boolean includeMembers = findViewById(R.id.CheckBox_include_members).isShown()
				&& ((CheckBox) findViewById(R.id.CheckBox_include_members)).isChecked();
		boolean includeParents = findViewById(R.id.CheckBox_include_parents).isShown()
				&& ((CheckBox) findViewById(R.id.CheckBox_include_parents)).isChecked();
		boolean includeFollowers = findViewById(R.id.CheckBox_include_followers).isShown()
				&& ((CheckBox) findViewById(R.id.CheckBox_include_followers)).isChecked();
		ArrayList<String> teamIds = new ArrayList<String>();
		for (Team team : teams) {
			if (team != null && team.isSelected && !TextUtils.isEmpty(team.teamId)) {
				teamIds.add(team.teamId);
			}
		}
		// All inputs are trimmed, so a field holding only spaces counts as empty.
		String question = ((EditText) findViewById(R.id.EditText_question)).getText().toString().trim();
		String ans1 = ((EditText) findViewById(R.id.EditText_answers_1)).getText().toString().trim();
		String ans2 = ((EditText) findViewById(R.id.EditText_answers_2)).getText().toString().trim();
		String ans3 = ((EditText) findViewById(R.id.EditText_answers_3)).getText().toString().trim();
		String ans4 = ((EditText) findViewById(R.id.EditText_answers_4)).getText().toString().trim();
		String ans5 = ((EditText) findViewById(R.id.EditText_answers_5)).getText().toString().trim();
		// Each filled answer keeps its own letter, so gaps stay: with only answers 1 and 3 filled,
		// the map holds A and C and no B.
		Map<String, String> options = new HashMap<String, String>();
		if (!TextUtils.isEmpty(ans1)) {
			options.put("A", ans1);
		}
		if (!TextUtils.isEmpty(ans2)) {
			options.put("B", ans2);
		}
		if (!TextUtils.isEmpty(ans3)) {
			options.put("C", ans3);
		}
		if (!TextUtils.isEmpty(ans4)) {
			options.put("D", ans4);
		}
		if (!TextUtils.isEmpty(ans5)) {
			options.put("E", ans5);
		}
		if (teamIds.isEmpty()) {
			Bundle bundle = new Bundle(2);
			bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
			bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.please_select_your_team));
			showCustomDialog(DIALOG_INFO, bundle);
		} else if (!includeMembers && !includeParents && !includeFollowers) {
			Bundle bundle = new Bundle(2);
			bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
			bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.select_any_recipient));
			showCustomDialog(DIALOG_INFO, bundle);
		} else if (TextUtils.isEmpty(question)) {
			Bundle bundle = new Bundle(2);
			bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
			bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.please_enter_question));
			showCustomDialog(DIALOG_INFO, bundle);
		} else if (options.isEmpty()) {
			Bundle bundle = new Bundle(2);
			bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
			bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.please_enter_any_answer));
			showCustomDialog(DIALOG_INFO, bundle);
		} else if (TextUtils.isEmpty((String) dateText.getTag())) {
			Bundle bundle = new Bundle(2);
			bundle.putString(EXTRA_DIALOG_TITLE, resources.getString(R.string.app_name));
			bundle.putString(EXTRA_DIALOG_MESSAGE, resources.getString(R.string.please_select_respond_by_date));
			showCustomDialog(DIALOG_INFO, bundle);
		} else {
			TeamSurvey teamSurvey = new TeamSurvey();
			teamSurvey.teamIds = teamIds;
			teamSurvey.includeFollowers = includeFollowers;
			teamSurvey.includeMembers = includeMembers;
			teamSurvey.includeParents = includeParents;
			teamSurvey.respondDate = (String) dateText.getTag();
			teamSurvey.question = question;
			teamSurvey.options = options;

			// The creator returns without doing anything if it is detached or a submit is already
			// running.
			getSurveyCreator().createSurvey(teamSurvey);
		}
	}

	/**
	 * Builds an AlertDialog from the title and message in the bundle, adds buttons by category and
	 * replaces any dialog already held in dialog. A bundle missing either key is logged and
	 * nothing is shown.
	 */
	private void showCustomDialog(int dialogCategory, Bundle dialogBundle)
	{
		if (dialogBundle == null || !dialogBundle.containsKey(EXTRA_DIALOG_TITLE)
				|| !dialogBundle.containsKey(EXTRA_DIALOG_MESSAGE)) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The search key is consumed while the dialog is up, and other keys pass through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		builder.setTitle(dialogBundle.getString(EXTRA_DIALOG_TITLE));
		builder.setMessage(dialogBundle.getString(EXTRA_DIALOG_MESSAGE));
		switch (dialogCategory) {
			case DIALOG_INFO:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The buttons dismiss through the dialog field, which holds this same
						// dialog because it is assigned from builder.create below before the
						// dialog is shown.
						CreateTeamSurveyActivity.this.dialog.dismiss();
					}
				});
				break;
			// Used after a successful submit: Yes keeps the screen open for another survey and No
			// closes it.
			case DIALOG_YES_NO:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CreateTeamSurveyActivity.this.dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CreateTeamSurveyActivity.this.dialog.dismiss();
						CreateTeamSurveyActivity.this.finish();
					}
				});
				break;
			case DIALOG_SAVE_DISCARD:
				// Save runs the full validation, so an incomplete form shows its first error and
				// stays open; Discard closes without saving.
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CreateTeamSurveyActivity.this.dialog.dismiss();
						validateAllFields();
					}
				});
				builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CreateTeamSurveyActivity.this.dialog.dismiss();
						CreateTeamSurveyActivity.this.finish();
					}
				});
				break;
		}
		// Only one dialog is kept at a time: any earlier one is dismissed before the new one takes
		// the field.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		// The dialog is created in every case but shown only while the activity is not finishing.
		if (!isFinishing()) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * Opens the picker at the date stored in the tag, or at today when the tag is empty or fails
	 * to parse, and writes the chosen date back to both the visible text and the tag.
	 */
	private void showDatePickerDialog()
	{
		Logger.logLine(TAG, "showDatePickerDialog()");
		UiUtils.hideKeyboard(this, dateText);
		// A null tag becomes empty, so the String cast and the parse below always get a string.
		if (dateText.getTag() == null) {
			dateText.setTag("");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar selectedDate = Calendar.getInstance();
		// Parsing an empty or unreadable tag throws, and the empty catch leaves selectedDate at
		// the current moment from Calendar.getInstance.
		try {
			selectedDate = Calendar.getInstance();
			selectedDate.setTime(sdf.parse((String) dateText.getTag()));
		} catch (ParseException e) {
		}
		CalendarDatePickerDialog datePickerDialog = new CalendarDatePickerDialog(this, selectedDate,
				new DatePickerDialog.OnDateSetListener()
				{

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						hasChanges = true;
						dateText.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth,
								CreateTeamSurveyActivity.this, false));
						// The picker's month is zero-based, hence the +1; no zero padding is
						// added, so month index 2 and day 7 give a tag ending in -3-7.
						dateText.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					}
				});
		// Sets the title to the starting date before any change has been made in the picker.
		datePickerDialog.updateTitle(selectedDate);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		datePickerDialog.show();
	}

	/**
	 * A date picker whose title always reads as the currently selected date, formatted by
	 * DateHelper. currentDate follows the picker's date, and setTitle is overridden so any title
	 * set on the dialog is replaced by that date once it exists.
	 */
	public class CalendarDatePickerDialog extends DatePickerDialog {

		private Calendar	currentDate;
		private boolean		suppressDateSet;

		public CalendarDatePickerDialog(Context context, Calendar calendarDate, OnDateSetListener onDateSetListener)
		{
			// While this superclass constructor runs, currentDate is still null, so any setTitle
			// call made during it keeps the title it was given.
			super(context, onDateSetListener, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate
					.get(Calendar.DAY_OF_MONTH));
			// A separate Calendar is filled from the passed one, so changes made in the picker do
			// not alter the caller's selectedDate.
			currentDate = Calendar.getInstance();
			currentDate.set(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
					calendarDate.get(Calendar.DAY_OF_MONTH));
		}

		public void updateTitle(Calendar calendarDate)
		{
			if (calendarDate == null) {
				return;
			}
			super.setTitle(DateHelper.formatDateFromParts(calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH),
					calendarDate.get(Calendar.DAY_OF_MONTH), CreateTeamSurveyActivity.this, true));
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day)
		{
			super.onDateChanged(view, year, month, day);
			if (currentDate == null) {
				return;
			}
			// suppressDateSet keeps a nested onDateChanged, fired while the title updates, from
			// setting the date again; it is cleared on every exit so the next user change is
			// handled.
			if (!suppressDateSet) {
				suppressDateSet = true;
				currentDate.set(year, month, day);
				updateTitle(currentDate);
			}
			suppressDateSet = false;
		}

		@Override
		public void setTitle(CharSequence title)
		{
			if (currentDate != null) {
				super.setTitle(DateHelper.formatDateFromParts(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
						currentDate.get(Calendar.DAY_OF_MONTH), CreateTeamSurveyActivity.this, true));
			} else {
				super.setTitle(title);
			}
		}
	}

	/**
	 * Wraps the chip view drawn for one selected team.
	 */
	class SelectedChip {

		RelativeLayout	chipView;

		SelectedChip(RelativeLayout chipView, String teamId)
		{
			this.chipView = chipView;
		}
	}

	// ===================================================
	// Helper classes
	// ===================================================

	class TeamHashMap extends HashMap<String, SelectedChip> {

		/**
		 * Returns the chip view for the id, or null when the id has no entry or its entry has no
		 * view.
		 */
		protected View getChipView(String teamId)
		{
			SelectedChip chip = get(teamId);
			if (chip != null && chip.chipView != null) {
				return chip.chipView;
			}
			return null;
		}
	}

	/**
	 * Submits a TeamSurvey and reports the outcome. It reaches the screen only through activity,
	 * which onResume sets and onPause clears; callbacks that land while it is null only reset the
	 * busy flag, the progress indicator and the call list.
	 */
	public class SurveyCreator {

		private Activity	activity;

		/**
		 * Call this from onResume in activity
		 */
		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * When offline it also clears the busy flag, hides progress and shows the network dialog,
		 * so callers only need to return on false. A detached creator reports false without any
		 * UI.
		 */
		private boolean isNetworkAvailable()
		{
			if (activity == null) {
				return false;
			} else if (!NetworkUtils.isConnected(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				submitInProgress = false;
				Bundle dialogBundle = new Bundle(2);
				dialogBundle.putString(EXTRA_DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				dialogBundle.putString(EXTRA_DIALOG_MESSAGE,
						activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(DIALOG_INFO, dialogBundle);
				return false;
			} else {
				return true;
			}
		}

		public void createSurvey(final TeamSurvey teamSurvey)
		{
			Logger.logLine(TAG, "createSurvey()");
			// Guards against a detached screen and against a second tap while a request is
			// running; submitInProgress is set only after the network check passes, so an offline
			// attempt does not block later ones.
			if (activity == null || submitInProgress) {
				return;
			} else if (!isNetworkAvailable()) {
				return;
			} else {
				submitInProgress = true;
			}
			showProgressIndicator();
			final Call<CommonResponse> call = RequestManager.getInstance().getSurveyService(activity)
					.createSurvey(teamSurvey);
			// The call stays in networkCalls for the life of the request and is removed in either
			// callback.
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>()
			{

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse)
				{
					// The survey service is reset first in both callbacks, before any early
					// return.
					RequestManager.getInstance().resetSurveyService();

					if (activity == null) {
						submitInProgress = false;
						hideProgressIndicator();
						networkCalls.remove(call);
						return;
					}

					submitInProgress = false;
					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage(TAG, "createSurvey(): Success Case");
					// Three outcomes: a successful HTTP response whose body status is 200 is a
					// success; a successful response with another status shows the body's error
					// message if it has one; an unsuccessful response is parsed from its error
					// body, falling back to a generic network error.
					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse response = apiResponse.body();
						if (response != null) {
							if (response.status == HttpURLConnection.HTTP_OK) {
								Logger.logMessage(TAG, "createSurvey(): Success Case : 200");
								// RESULT_OK is set at once, so the caller sees that a survey was
								// created even if the user goes on to create another before
								// leaving.
								setResult(Activity.RESULT_OK);
								resetViews();
								Bundle dialogBundle = new Bundle(2);
								dialogBundle.putString(EXTRA_DIALOG_TITLE, getResources().getString(R.string.app_name));
								dialogBundle.putString(
										EXTRA_DIALOG_MESSAGE,
										getResources().getString(R.string.survey_created_successfully)
												+ "\n\n"
												+ String.format(getResources().getString(R.string.want_to_create_another_survey),
														teamSurvey.teamIds.size() > 1 ? getResources().getString(
																R.string.these_teams) : getResources().getString(
																R.string.this_team)));
								showCustomDialog(DIALOG_YES_NO, dialogBundle);
								AnalyticsEvents.logTeamIdSelect(activity, "survey_create", preselectedTeamIds);
							} else {
								Logger.logMessage(TAG, "createSurvey(): Success Case: error case");
								if (response.error != null) {
									Logger.logMessage(TAG, "code = " + response.error.code);
									Logger.logMessage(TAG, "msg = " + response.error.msg);
									showMessageText(response.error.msg);
								}
							}
						}
					} else if (apiResponse != null) {
						Logger.logMessage(TAG, "createSurvey(): Un-success Case: " + apiResponse.message());
						CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						if (response == null || response.error == null) {
							showMessageRes(R.string.network_error);
						} else {
							Logger.logMessage(TAG, "code = " + response.error.code);
							Logger.logMessage(TAG, "msg = " + response.error.msg);
							showMessageText(response.error.msg);
						}
					} else {
						Logger.logMessage(TAG, "createSurvey(): Un-success Case");
						showMessageRes(R.string.network_error);
					}
				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable)
				{
					RequestManager.getInstance().resetSurveyService();
					if (activity == null) {
						submitInProgress = false;
						hideProgressIndicator();
						networkCalls.remove(call);
						return;
					}

					submitInProgress = false;
					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage(TAG, "createSurvey(): ERROR Case");
					// A call that was cancelled ends without any message; every other failure
					// shows the network error dialog.
					if (!call.isCanceled()) {// If not cancelled
						Bundle dialogBundle = new Bundle(2);
						dialogBundle.putString(EXTRA_DIALOG_TITLE, getResources().getString(R.string.app_name));
						dialogBundle.putString(EXTRA_DIALOG_MESSAGE, getResources().getString(R.string.network_error));
						showCustomDialog(DIALOG_INFO, dialogBundle);
					}
				}

			});
		}

	}

	/**
	 * Backs the team picker list. allTeams is a new list holding the same Team objects it was
	 * given, so toggling a row changes isSelected on the activity's teams directly; visibleTeams
	 * is the filtered subset that the rows show.
	 */
	private class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.TeamViewHolder> {

		class TeamViewHolder extends RecyclerView.ViewHolder {

			TextView			nameText;
			ImageView			thumbnailImage;
			ProgressBar			progressBar;
			CheckBox			selectCheckBox;
			RelativeLayout		rowContainer;

			TeamViewHolder(View itemView)
			{
				super(itemView);
				nameText = (TextView) itemView.findViewById(R.id.TextView_admin_team_name);
				thumbnailImage = (ImageView) itemView.findViewById(R.id.imageView_team_thumnail);
				progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
				selectCheckBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_admin_team);
				rowContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_admin_team_name);
			}
		}

		private ArrayList<Team>	allTeams;
		private ArrayList<Team>	visibleTeams;

		public TeamListAdapter(ArrayList<Team> teams)
		{
			// selectAllCheckBox must already be bound to the dialog's checkbox before
			// construction, since it is updated here.
			this.allTeams = new ArrayList<Team>(teams);
			visibleTeams = new ArrayList<Team>();
			updateSelectAllCheckBox();
			filterTeams(null);
		}

		/**
		 * Checked only when at least one team is selected and the selected count equals the list
		 * size: 3 of 3 checks it, while 2 of 3 or 0 of 0 leaves it clear. Null entries count
		 * toward the size but never as selected.
		 */
		private void updateSelectAllCheckBox()
		{
			int teamCount = allTeams.size();
			int selectedTeamCount = 0;
			for (Team team : allTeams) {
				if (team != null && team.isSelected) {
					selectedTeamCount++;
				}
			}
			if (selectedTeamCount != 0 && selectedTeamCount == teamCount) {
				selectAllCheckBox.setChecked(true);
			} else {
				selectAllCheckBox.setChecked(false);
			}
		}

		/**
		 * Marks every team and clears any filter, so all of the now-selected rows are visible.
		 */
		public void selectAll()
		{
			if (allTeams == null) {
				return;
			}
			for (Team team : allTeams) {
				if (team != null) {
					team.isSelected = true;
				}
			}
			filterTeams(null);
			notifyDataSetChanged();
		}

		public void deselectAll()
		{
			if (allTeams == null) {
				return;
			}
			for (Team team : allTeams) {
				if (team != null) {
					team.isSelected = false;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * An empty or null query shows every entry, nulls included; otherwise null and nameless
		 * teams are skipped, and comparing upper-cased text in the default locale makes the match
		 * case-insensitive. The break adds each team at most once even when several parts match.
		 */
		public void filterTeams(String query)
		{
			ArrayList<Team> filteredTeams = new ArrayList<Team>();
			if (allTeams == null) {
				visibleTeams = filteredTeams;
				notifyDataSetChanged();
				return;
			}
			if (TextUtils.isEmpty(query)) {
				for (Team team : allTeams) {
					filteredTeams.add(team);
				}
			} else {
				for (Team team : allTeams) {
					if (team != null) {
						if (TextUtils.isEmpty(team.name)) {
							continue;
						}
						// Match when any word of the team name starts with the query
						for (String nam : UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(team.name.split(" "))))) {
							if (nam.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
								filteredTeams.add(team);
								break;
							}
						}
					}
				}
			}
			visibleTeams = filteredTeams;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount()
		{
			if (visibleTeams == null) {
				return 0;
			}
			return visibleTeams.size();
		}

		public ArrayList<Team> getAllTeams()
		{
			return allTeams;
		}

		@Override
		public void onBindViewHolder(final TeamViewHolder holder, int position)
		{
			final Team team = visibleTeams.get(position);
			if (team != null) {
				holder.nameText.setText(team.name);
				if (team.isSelected) {
					holder.selectCheckBox.setChecked(true);
				} else {
					holder.selectCheckBox.setChecked(false);
				}
				// A row tap flips the checkbox and the Team flag together, taking the checkbox's
				// current state as the source, then refreshes the select-all box.
				holder.rowContainer.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (!holder.selectCheckBox.isChecked()) {
							team.isSelected = true;
							holder.selectCheckBox.setChecked(true);
						} else {
							team.isSelected = false;
							holder.selectCheckBox.setChecked(false);
						}
						updateSelectAllCheckBox();
					}
				});
				final ProgressBar progressImageLoad = holder.progressBar;
				// The progress bar is hidden whether the image loads, fails or is cancelled; the
				// failure and cancel handlers still call their parent implementations first.
				ImageViewAware thumnailImageView = new ImageViewAware(holder.thumbnailImage, false);
				getImageLoader().displayImage(team.thumbnail, thumnailImageView, getDisplayOptions(), new ImageFailListener(
						CreateTeamSurveyActivity.this, thumnailImageView) {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						if (view != null && view.getContext() != null && progressImageLoad != null) {
							progressImageLoad.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						super.onLoadingFailed(imageUri, view, failReason);
						if (view != null && view.getContext() != null && progressImageLoad != null) {
							progressImageLoad.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
						super.onLoadingCancelled(imageUri, view);
						if (view != null && view.getContext() != null && progressImageLoad != null) {
							progressImageLoad.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.row_for_team_list_selection, parent, false);
			return new TeamViewHolder(view);
		}

		/**
		 * Swaps in a new copy of the list and clears any filter, so the adapter can be reused in a
		 * freshly built dialog.
		 */
		public void setTeams(ArrayList<Team> teams)
		{
			this.allTeams = new ArrayList<Team>(teams);
			this.visibleTeams = new ArrayList<Team>();
			filterTeams(null);
			updateSelectAllCheckBox();
			notifyDataSetChanged();
		}
	}

	/**
	 * Opens the team picker over the current teams. A snapshot of each team's selection is taken
	 * first because the adapter changes the Team objects live; Cancel, Back or an outside touch
	 * restore the snapshot, while OK keeps the changes and redraws the chips.
	 */
	private void showTeamListDialog()
	{
		Logger.logLine(TAG, "showTeamListForCreatingSurvey()");
		if (teams == null || teams.isEmpty()) {
			return;
		}
		final boolean[] previousSelection = new boolean[teams.size()];
		for (int i = 0; i < teams.size(); i++) {
			// Indexed by position in teams; a null entry is recorded as unselected.
			previousSelection[i] = teams.get(i) != null && teams.get(i).isSelected;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
		// The field is rebound to this dialog's checkbox before the adapter is created or updated,
		// since both paths call updateSelectAllCheckBox.
		selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkBox_select_contact_all);
		TextView titleText = (TextView) view.findViewById(R.id.custom_dialog_textView_title);
		titleText.setText(getResources().getString(R.string.label_select_team_names));
		RecyclerView listView = (RecyclerView) view.findViewById(R.id.RecyclerView_email_contact_list);
		listView.setLayoutManager(new NpaLinearLayoutManager(this));
		if (teamAdapter != null) {
			teamAdapter.setTeams(teams);
		} else {
			teamAdapter = new TeamListAdapter(teams);
		}
		listView.setAdapter(teamAdapter);
		final ImageView resetFilterButton = (ImageView) view.findViewById(R.id.ImageView_reset_filter);
		final EditText searchText = (EditText) view.findViewById(R.id.EditText_search);
		searchText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Filters on the trimmed text, and the reset button is visible only while that
				// text is non-empty.
				String text = s.toString().trim();
				teamAdapter.filterTeams(text);
				if (TextUtils.isEmpty(text)) {
					resetFilterButton.setVisibility(View.GONE);
				} else {
					resetFilterButton.setVisibility(View.VISIBLE);
				}
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Search, Done, the plain IME_NULL action, an Enter key or a null event all close
				// the keyboard and consume the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(CreateTeamSurveyActivity.this, searchText);
					return true;
				}
				return false;
			}
		});
		resetFilterButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				teamAdapter.filterTeams(null);
				resetFilterButton.setVisibility(View.GONE);
				// Clearing the text also fires the watcher above, which filters with empty text
				// and keeps the reset button hidden.
				searchText.setText(null);
			}
		});
		// Only the click listener drives select-all, so setChecked calls made by the adapter never
		// trigger selectAll or deselectAll.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		selectAllCheckBox.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A click listener runs after the box has toggled, so isChecked already reports
				// the new state.
				if (selectAllCheckBox.isChecked()) {
					teamAdapter.selectAll();
					teamAdapter.filterTeams(null);
					resetFilterButton.setVisibility(View.GONE);
					searchText.setText(null);
				} else {
					teamAdapter.deselectAll();
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK marks the form dirty even if nothing changed, takes the adapter's list and
				// rebuilds the chips and the parents option from it.
				hasChanges = true;
				CreateTeamSurveyActivity.this.dialog.dismiss();
				teams = teamAdapter.getAllTeams();
				prepareSelectedTeamChips();
				updateParentsVisibility();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				restoreTeamSelection(previousSelection);
				CreateTeamSurveyActivity.this.dialog.dismiss();
			}
		});
		// Back and outside touches cancel the dialog without pressing a button, so the snapshot is
		// restored here as well.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				restoreTeamSelection(previousSelection);
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Restores entries up to the shorter of the two lengths and skips null teams.
	 */
	private void restoreTeamSelection(boolean[] previousSelection)
	{
		for (int i = 0; i < teams.size() && i < previousSelection.length; i++) {
			if (teams.get(i) != null) {
				teams.get(i).isSelected = previousSelection[i];
			}
		}
	}

	/**
	 * The parents checkbox shows only when at least one selected team has parents; while it is
	 * hidden, validateAllFields treats it as unchecked.
	 */
	private void updateParentsVisibility()
	{
		boolean visible = false;
		for (Team team : teams) {
			if (team != null && team.isSelected && team.hasParents) {
				visible = true;
				break;
			}
		}
		findViewById(R.id.CheckBox_include_parents).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
