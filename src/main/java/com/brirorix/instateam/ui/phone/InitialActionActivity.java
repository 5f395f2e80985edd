/*
 * Runs the start screen, where a user searches for teams by name and sports type, creates a team,
 * or signs in or up. bindViews wires the buttons according to whether a login token is stored. The
 * team-type row opens a picker with request code 2, and the login flows use request code 1.
 * onActivityResult only records the picker result; onResume later applies it to the label and to
 * preferences. A successful login closes this screen. The static instance is the context handed to
 * keyboard and analytics helpers while this activity is alive.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.UiUtils;

import java.util.Locale;

public class InitialActionActivity extends BaseActivity {

	/**
	 * Created in onCreate, pointed at this activity in onResume and cleared in onPause.
	 */
	private InitialActionActivity.ActivityHolder activityHolder;
	/**
	 * Set in onCreate before bindViews, which already needs it for hideKeyboardAndRestore; cleared
	 * in onDestroy.
	 */
	private static InitialActionActivity instance;
	/**
	 * At most one dialog is kept: showCustomDialog dismisses the previous one before showing a new
	 * one, and onPause dismisses it too.
	 */
	private AlertDialog alertDialog;
	/**
	 * The picker result is stored here by onActivityResult and applied in onResume, where the
	 * views are updated.
	 */
	private Intent sportsResultIntent;
	/**
	 * Set only when a non-null picker result arrived, and reset in onResume once that result is
	 * applied.
	 */
	private boolean hasSportsResult = false;
	private TextView teamTypeText;
	private ImageView resetTeamTypeImage;
	private EditText teamNameEdit;

	private void bindViews() {
		Logger.logLine("InitialActionActivity", "bindViews()");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View createTeamButton = findViewById(R.id.Button_create_team);
		createTeamButton.setOnClickListener(createTeamListener);
		View serachTeamButton = findViewById(R.id.Button_search_team);
		serachTeamButton.setOnClickListener(searchTeamListener);
		
		String loginToken = PreferenceStore.getLoginToken();
		// With a token, the sign-in and sign-up buttons are hidden and get no listeners; without
		// one, the bar title changes and both buttons are wired to the login flow.
		if (!TextUtils.isEmpty(loginToken)) {
			View signInButton = findViewById(R.id.Button_sign_in);
			signInButton.setVisibility(View.GONE);
			
			View signUpButton = findViewById(R.id.Button_sign_up);
			signUpButton.setVisibility(View.GONE);
		} else {
			getSupportActionBar().setTitle(R.string.signin);
			View signInButton = findViewById(R.id.Button_sign_in);
			signInButton.setOnClickListener(signInListener);
			View signUpButton = findViewById(R.id.Button_sign_up);
			signUpButton.setOnClickListener(signUpListener);
		}
		resetTeamTypeImage = (ImageView)findViewById(R.id.ImageView_reset_team_type);
		// The click handler uses teamTypeText, which is assigned further down; this works because
		// onClick only runs after bindViews has returned.
		resetTeamTypeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
				teamTypeText.setVisibility(View.GONE);
				// Restores the arrow and the all-types label, which searchTeamListener treats as
				// no sports filter.
				teamTypeText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.right_arrow), null);
				teamTypeText.setText(R.string.all_types);
				teamTypeText.setVisibility(View.VISIBLE);
				resetTeamTypeImage.setVisibility(View.GONE);
			}
		});
		teamTypeText = (TextView)findViewById(R.id.TextView_team_type);
		teamTypeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
				Intent intent = new Intent(InitialActionActivity.this, SportsNameListActivity.class);
				// request code 2: team type selection
				startActivityForResult(intent, 2);
			}
		});
		teamNameEdit = (EditText)findViewById(R.id.EditText_team_name);
		View signUpScrollView = findViewById(R.id.ScrollView_initial_action_activity);
		// Returns false so the scroll view still gets the touch and can scroll after the keyboard
		// is hidden.
		signUpScrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
				return false;
			}
		});
		UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
	}

	private final View.OnClickListener createTeamListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
			String loginToken = PreferenceStore.getLoginToken();
			// A logged-in user goes straight to CreateTeamActivity with the typed name. Otherwise
			// LoginActivity starts with request code 1 and is given the class to open after login.
			// The typed name is not passed on that path.
			if (!TextUtils.isEmpty(loginToken)) {
				Intent intent = new Intent(InitialActionActivity.this, CreateTeamActivity.class);
				intent.putExtra("CreateTeamActivity#TEAM_NAME", teamNameEdit.getText().toString());
				startActivity(intent);
				
			} else {
				Intent intent = new Intent(InitialActionActivity.this, LoginActivity.class);
				intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
				intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", CreateTeamActivity.class.getName());
				// request code 1: login
				startActivityForResult(intent, 1);
			}
		}
	};
	
	private final View.OnClickListener searchTeamListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
			Intent intent = new Intent(InitialActionActivity.this, SearchTeamActivity.class);
			String savedTeamType = teamTypeText.getText().toString().trim();
			// The sports filter is added only when the label is non-empty and differs from the
			// all-types text, ignoring case; a label that matches it in any casing adds no extra.
			if (!TextUtils.isEmpty(savedTeamType) && !savedTeamType.toLowerCase(Locale.getDefault()).equalsIgnoreCase(getResources().getString(R.string.all_types).toLowerCase(Locale.getDefault()))) {
				intent.putExtra("SearchTeamActivity#SPORTS_NAME", savedTeamType);
			}
			String teamName = teamNameEdit.getText().toString().trim();
			// The team name is always sent, even when it is empty after trimming.
			intent.putExtra("SearchTeamActivity#TEAM_NAME", teamName);
			startActivity(intent);
			// Analytics gets the raw label, so the all-types text is logged as the type when no
			// filter was chosen.
			AnalyticsEvents.logTeamSearch(instance, savedTeamType, teamName);
		}
	};
	
	private final View.OnClickListener signInListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
			Intent intent = new Intent(InitialActionActivity.this, LoginActivity.class);
			intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
			intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", HomeActivity.class.getName());
			startActivityForResult(intent, 1);
		}
	};
	
	private final View.OnClickListener signUpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			UiUtils.hideKeyboardAndRestore(instance, teamNameEdit);
			
			Intent intent = new Intent(InitialActionActivity.this, LoginActivity.class);
			// Same as sign-in, plus a flag that asks LoginActivity for the sign-up form.
			intent.putExtra("LoginActivity#STRING_EXTRA_SIGN_UP_REQUESTED", true);
			intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
			intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", HomeActivity.class.getName());
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Creates the holder lazily, so onPause and onResume work even if onCreate did not assign it.
	 */
	private ActivityHolder getActivityHolder() {
		if (activityHolder == null) {
			activityHolder = new ActivityHolder();
		}
		return activityHolder;
	}

	private void showCustomDialog(int requestCode, Bundle bundle) {
		// Both the title and message keys are required; otherwise nothing is shown and only a log
		// line is written.
		if (bundle != null && bundle.containsKey("InitialActionActivity#DIALOG_TITLE") && bundle.containsKey("InitialActionActivity#DIALOG_MESSAGE")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// Swallows the first press of the search key while the dialog is up, so the
					// search key is not handled elsewhere.
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			builder.setTitle(bundle.getString("InitialActionActivity#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("InitialActionActivity#DIALOG_MESSAGE"));
			// Only request code 1 gets an OK button. The exit dialog from onKeyDown passes 4, so
			// it shows with no buttons.
			if (requestCode == 1) {
				builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
			}
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			alertDialog = builder.create();
			alertDialog.show();
		} else {
			Logger.logMessage("InitialActionActivity", "showCustomDialog(): bundle is null");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage("InitialActionActivity", "onActivityResult()");
		
		
		// A successful login (code 1) finishes this screen. A picker result (code 2) is only
		// stored here, and the flag is set only if an intent came back.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("InitialActionActivity", "onActivityResult(): REQUEST_CODE_LOGIN");
			finish();
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			sportsResultIntent = intent;
			if (sportsResultIntent != null) {
				hasSportsResult = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logLine("InitialActionActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial_action);
		instance = this;
		@SuppressWarnings("unused")
		Handler handler = new Handler();
		// A fresh holder replaces any existing one and is pointed at this activity straight away.
		activityHolder = new ActivityHolder();;
		activityHolder.setActivity(InitialActionActivity.this);
		// In the Amazon flavor the create-team container is hidden, but its listener is still
		// attached by bindViews.
		if (AppFlavor.isAmazonFlavor()) {
			findViewById(R.id.RelativeLayout_create_team_container).setVisibility(View.GONE);
		}
		bindViews();
		
	}

	@Override
	public void onDestroy() {
		Logger.logLine("InitialActionActivity", "onDestroy()");
		// Cleared only if it still points to this object, so a newer instance created before this
		// one's destroy keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("InitialActionActivity", "onKeyDown()");
		String loginToken;
		// The first search press and a long menu press are consumed. Back is not consumed: after
		// its branch the event still reaches super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			loginToken = PreferenceStore.getLoginToken();
			// Logged in: start HomeActivity only when none exists, then finish. Logged out: show
			// the exit dialog instead.
			if (!TextUtils.isEmpty(loginToken)) {
				if (HomeActivity.getInstance() == null) {
					startActivity(new Intent(InitialActionActivity.this, HomeActivity.class));
				}
				finish();
			} else {
				Resources resources = getResources();
				Bundle arguments = new Bundle(2);
				arguments.putString("InitialActionActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
				arguments.putString("InitialActionActivity#DIALOG_MESSAGE", resources.getString(R.string.dialog_exit_message));
				showCustomDialog(4, arguments);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("InitialActionActivity", "onOptionsItemSelected()");
		int itemId = item.getItemId();
		// The Up button behaves like Back for a logged-in user, whatever the login state.
		if (itemId == android.R.id.home) {
			if (HomeActivity.getInstance() == null) {
				startActivity(new Intent(InitialActionActivity.this, HomeActivity.class));
			}
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine("InitialActionActivity", "onPause()");
		
		getActivityHolder().setActivity(null);
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("InitialActionActivity", "onResume()");
		getActivityHolder().setActivity(InitialActionActivity.this);
		// Applies the stored picker result once: drops the arrow, shows the chosen name and the
		// reset icon, and caches the type list with the current time as its download timestamp.
		if (hasSportsResult) {
			hasSportsResult = false;
			if (sportsResultIntent != null) {
				teamTypeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				teamTypeText.setText(sportsResultIntent.getStringExtra("CommonConstants#KEY_SELECTED_TEAM_TYPE_NAME"));
				resetTeamTypeImage.setVisibility(View.VISIBLE);
				PreferenceStore.setTeamTypeNameList(sportsResultIntent.getStringExtra("CommonConstants#KEY_TEAM_TYPE_NAME_LIST"));
				PreferenceStore.setTeamTypeNameListDownloadTimestamp(System.currentTimeMillis());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved, so a stored but unapplied picker result does not survive
		// recreation.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds a single Activity reference that can be replaced or cleared through setActivity.
	 */
	public static class ActivityHolder {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
}
