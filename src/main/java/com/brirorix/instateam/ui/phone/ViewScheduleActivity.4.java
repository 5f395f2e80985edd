package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirorix.instateam.R;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;

public class ViewScheduleActivity extends BaseActivity {
	static ViewScheduleActivity instance;
	private CustomHandler handler;
	private LocationHandler activityHelper;
	private LocationObserver observer;
	private ScheduleActions presenter;
	private CountDownTimer countDownTimer;
	ArrayList<String> selectedItems;
	Schedule schedule;
	Person person;
	private String scheduleId;
	private boolean checkInPending;
	private ImageView editButton;
	private NpaLinearLayoutManager layoutManager;
	private EditText searchEdit;
	AlertDialog dialog;
	private boolean hasSignupChanged = false;

	// ================================================================================================
	// MISC
	// ================================================================================================
	private class ListItem {
		String text;
		boolean highlighted;
		ArrayList<SponsorOffer> sponsorOffers;
		Schedule schedule;
		Person person;

		int actionType = -1;
		int selectedPosition = -1;

		ListItem(Person person) {
			this.person = person;
		}

		ListItem(String text, boolean highlighted) {
			this.text = text;
			this.highlighted = highlighted;
		}

		ListItem(String text) {
			this.text = text;
		}

		ListItem(Schedule schedule) {
			this.schedule = schedule;
		}

		ListItem(ArrayList<SponsorOffer> sponsorOfferList) {
			this.sponsorOffers = sponsorOfferList;
		}
	}

	/**
	 * Shows one confirmation dialog chosen by id. The bundle must carry both a title and a
	 * message, or nothing is shown. Only one dialog is kept in the dialog field, and the button
	 * handlers dismiss that field.
	 */
	final void showCustomDialog(int id, final Bundle bundle) {
		if (instance != null && !isFinishing()) {
			// A missing bundle and a bundle lacking either key take the same path: the call is
			// logged and returns without showing anything.
			if (bundle == null
					|| !bundle.containsKey("ViewScheduleActivity#DIALOG_TITLE")
					|| !bundle.containsKey("ViewScheduleActivity"
							+ "#DIALOG_MESSAGE")) {
				Logger.logMessage("ViewScheduleActivity",
						"showCustomDialog(): bundle is null");
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Swallow the search key while the dialog is shown
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			builder.setTitle(bundle.getString("ViewScheduleActivity"
					+ "#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("ViewScheduleActivity"
					+ "#DIALOG_MESSAGE"));

			switch (id) {
			case 112:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								// Ids 112 and 87 make the same markAttendance call and differ only
								// in the third argument, 0 versus 2.
								getPresenter().markAttendance(schedule.scheduleId, null,
										0,
										schedule.teamName, null, -1, false);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});

				break;
			case 87:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								getPresenter().markAttendance(schedule.scheduleId, null,
										2,
										schedule.teamName, null, -1, false);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 86:
				builder.setPositiveButton(R.string.sign_up,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								// The dialog is already dismissed, so a failed feature check ends
								// the flow with no screen opened.
								if (!LicenceManager
										.checkFeatureAvailable(instance,
												"teamEventSignupItems",
												schedule.teamId)) {
									return;
								}
								Intent intent = new Intent(instance,
										RegisterSignupItemsActivity.class);
								// The popup flag is true for every attendance value except 1.
								intent.putExtra(
										"RegisterSignupItemsActivity#IS_SHOW"
												+ "_POPUP_BEFORE_SIGNUP",
										(schedule.attendance != 1));
								intent.putExtra(
										"RegisterSignupItemsActivity#PRIVILEGE",
										schedule.privilege);
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_SCHEDULE_ID",
										schedule.scheduleId);
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_TEAM_ID_WITH_COMMA",
										schedule.teamId);
								intent.putExtra(
										"RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT",
										schedule.signupItemsCount);
								// A null invitee list is sent as an empty list, so the extra is
								// never null.
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_SELECTED_IDS",
										schedule.invitees != null ? schedule.invitees
												: new ArrayList<String>());

								// Start and end times are sent only for schedules without a custom
								// start. Otherwise the extras are absent.
								if (!schedule.customStart) {
									intent.putExtra(
											"RegisterSignupItemsActivity"
													+ "#START_TIME",
											schedule.startTime);
									intent.putExtra(
											"RegisterSignupItemsActivity"
													+ "#END_TIME",
											schedule.endTime);
								}
								// Request code 2 gets no branch of its own in onActivityResult. It
								// only gets the shared progress-indicator reset.
								startActivityForResult(intent, 2);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 127:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								getPresenter().cancelSchedule(schedule.scheduleId);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 1:
			// Add Guest for Self
				if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(
											ViewScheduleActivity.this,
											GuestListActivity.class);
									// The self-guest path takes the team id from the bundle and
									// the schedule id from the activity field, not from schedule.
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
											bundle.getString("ViewScheduleActivity#DIALOG_TEAM_ID"));
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_SCHEDULE_ID",
											scheduleId);
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME",
											true);
									intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION_FOR_MEMBERS")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(
											ViewScheduleActivity.this,
											GuestListActivity.class);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
											schedule.teamId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_SCHEDULE_ID",
											schedule.scheduleId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_MEMBER_ID",
											person.memberId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_MEMBER_NAME",
											person
													.getFullNameWithYouIndicator(getResources()
															.getString(
																	R.string.you)));
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME",
											person.isMemberIsYou());
									// This is the same privilege rule that controls the edit menu
									// item. The flag checked depends on whether the schedule is a
									// match type.
									boolean hasAdminPrivilege = (schedule
											.isMatchType(instance) && Person
											.hasPrivilege(
													schedule.privilege,
													32768))
											|| (!schedule
													.isMatchType(instance) && Person
													.hasPrivilege(
															schedule.privilege,
															256));
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE",
											hasAdminPrivilege);
									intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_CONFIRM_EVENT_REMINDER")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(instance,
											EventReminderListActivity.class);
									intent.putExtra(
											"EventReminderListActivity#SCHEDULE_ID",
											scheduleId);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else {
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				}

				break;
			default:
				break;
			}
			// Any earlier dialog is dismissed before the field is replaced. Otherwise its window
			// would stay open without a reference.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	private void flashLoadingIndicator() {
		// A non-null timer means a flash is already running, so calls that overlap it are ignored.
		if (countDownTimer != null || instance == null || isFinishing()) {
			return;
		}
		UiUtils.toggleSlideBottom(this, editButton, true, true);

		// The edit button slides in now and slides out after 2000 ms. Ticks every 1000 ms do
		// nothing.
		countDownTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// If the activity is finishing, the timer field is left set. Later calls then
				// never flash again.
				if (instance == null || isFinishing()) {
					return;
				}

				UiUtils.toggleSlideBottom(ViewScheduleActivity.this, editButton, false,
						true);
				countDownTimer.cancel();
				// Clearing the field is what allows the next flash to start.
				countDownTimer = null;
			}
		}.start();
	}

	final void reloadSchedule(String senderId, String scheduleId) {
		getPresenter().blockMemberMessaging(false, senderId, scheduleId);
	}

	private void requestLocationUpdate() {
		// The helper and observer are created lazily, once, and are reused on later calls.
		if (activityHelper == null) {
			activityHelper = new LocationHandler();
		}
		if (observer == null) {
			observer = new LocationObserver();
		}
		// Registration happens only while no observer is attached. A second request is logged and
		// dropped.
		if (activityHelper.countObservers() == 0) {

			activityHelper.addObserver(observer);
			int errorCode = activityHelper.registerWithPriority(
					getApplicationContext(), 0);

			if (errorCode != ConnectionResult.SUCCESS) {
				Logger.logMessage("ViewScheduleActivity",
						"Location update() : Provider Disabled");

				// On failure the pending check-in is dropped and the observer is removed. A later
				// request can then register again.
				checkInPending = false;
				removeLocationUpdates();
				if (GooglePlayServicesUtil
						.isUserRecoverableError(errorCode)) {

					// Request code 9000 comes back through onActivityResult, where RESULT_OK sets
					// hasSignupChanged. Cancelling the dialog clears it instead.
					Dialog errorDialog = GooglePlayServicesUtil
							.getErrorDialog(errorCode, instance,
									9000,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											Logger.logLine(
													"ViewScheduleActivity",
													"GooglePlay Dialog Cancel clicked");
											hasSignupChanged = false;
										}
									});

					errorDialog.show();
				} else {
					Logger.logLine(
							"ViewScheduleActivity",
							"This device is not supported for GooglePlayServices");
				}
			} else
				showProgressIndicator();
		} else
			Logger.logLine("ViewScheduleActivity",
					"requestLocationUpdate() : cannot make another request"
							+ " : an observer is already added");
	}

	// ================================================================================================
	// LIFECYCLE
	// ================================================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("ViewScheduleActivity", "onActivityResult()");
		// onPause detaches the presenter, so it is attached again here before any result handling.
		getPresenter().setActivity(this);
		instance = this;
		if (!isFinishing()) {
			// The progress indicator is hidden for every result code, not only the handled ones.
			hideProgressIndicator();
			if (requestCode == 1) {
				Logger.logMessage("ViewScheduleActivity",
						"onActivityResult(): REQUEST_CODE_RELOAD_SCHEDULE");
				if (resultCode == 4) {
					Logger.logMessage("ViewScheduleActivity",
							"onActivityResult(): RESULT_CODE_SCHEDULE_DELETED");
					// A deleted schedule passes its pivotDate back to the caller and closes this
					// screen. data must be non-null for result 4.
					setResult(4, new Intent().putExtra("pivotDate",
							data.getStringExtra("pivotDate")));
					finish();
				}
			} else if (requestCode == 9000 && resultCode == RESULT_OK) {
				hasSignupChanged = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("ViewScheduleActivity", "onCreate()");
		setContentView(R.layout.activity_view_schedule);

		instance = this;

		handler = new CustomHandler(this);
		presenter = new ScheduleActions();
		selectedItems = new ArrayList<String>();

		// On first launch the id comes from the intent extras. After recreation it comes from the
		// saved state under the same key.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				scheduleId = intent.getStringExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID");
			}
		} else {
			scheduleId = savedInstanceState
					.getString("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID");
		}

		// The schedule object is read from the application, not from the intent.
		schedule = ((MainApplication) getApplication()).getSchedule();

		bindViews();

		setupActionBar();

		// The presenter must have the activity before the load starts.
		getPresenter().setActivity(this);
		getPresenter().loadViewSchedule(false);

		initInterstitialAds();
		AdView mAdView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(mAdView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("ViewScheduleActivity", "onCreateOptionsMenu()");
		// Clearing first keeps items from being duplicated when the menu is rebuilt.
		menu.clear();
		getMenuInflater().inflate(R.menu.view_schedule_menu, menu);
		// While no schedule is loaded, the edit item keeps the visibility set in the inflated menu
		// resource.
		if (schedule != null) {
			MenuItem menuItem = menu.findItem(R.id.menu_edit_schedule);
			boolean showEdit = (schedule.isMatchType(instance) && Person
					.hasPrivilege(schedule.privilege,
							32768))
					|| (!schedule.isMatchType(instance) && Person
							.hasPrivilege(schedule.privilege,
									256));
			if (showEdit) {
				menuItem.setVisible(true);
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine("ViewScheduleActivity", "onDestroy()");

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("ViewScheduleActivity", "onKeyDown()");
		// The search key is consumed here as well as in the dialog key listener.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Eat the long press event so the keyboard doesn't come up.
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// The first back press with search text clears the search and reposts the schedule to
			// the handler as message 0. Only a back press with an empty field leaves the screen.
			if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(this, searchEdit);
				searchEdit.setText(null);

				// The schedule is copied to a local before the null check, so the posted message
				// gets the object that was checked.
				Schedule schedule1 = schedule;
				if (schedule1 != null && handler != null) {
					handler.sendMessage(handler.obtainMessage(
							0, schedule1));
				}
			} else {
				// A loaded interstitial takes this back press in place of finishing.
				if (showAdmobInterstitialAdIfLoaded())
					return true;
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Logger.logMessage("ViewScheduleActivity", "onOptionsItemSelected()");

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(this, searchEdit);
				searchEdit.setText(null);

				Schedule schedule1 = schedule;
				if (schedule1 != null && handler != null) {
					handler.sendMessage(handler.obtainMessage(
							0, schedule1));
				}
			} else {
				if (!showAdmobInterstitialAdIfLoaded())
					finish();
			}
			break;
		case R.id.menu_refresh_view_schedule:
			getPresenter().loadViewSchedule(false);
			break;
		case R.id.menu_edit_schedule:
			// Edit from the menu goes through the edit button's click handler, so both paths share
			// one action.
			editButton.performClick();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		Logger.logLine("ViewScheduleActivity", "onPause()");
		// The dialog is dismissed so no window outlives the paused activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Both callback targets are detached while paused. onActivityResult attaches the presenter
		// again.
		getPresenter().setActivity(null);
		AttachmentDownloadTask.setActivity(null);

		super.onPause();
	}

}
