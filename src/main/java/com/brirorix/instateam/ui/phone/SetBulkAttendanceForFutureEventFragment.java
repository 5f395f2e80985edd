/*
 * Shows one radio group per role (coach, player, parent) for the schedule held by the application
 * object, and sends the chosen default attendance for each shown role as one bulk request.
 * onCreate loads the schedule and team id. onCreateView builds the groups and marks any change.
 * The save menu item, or the save prompt shown when leaving with changes, calls submitAttendance
 * on the inner AttendanceUpdater. The updater holds the host activity only between onResume and
 * onPause, so callbacks that arrive while paused skip all dialogs and messages. A successful
 * response closes the activity.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.post.PostBulkAttendance;
import com.brirorix.instateam.model.post.ScheduleAttendanceDefault;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the schedule in onCreate, before any view exists. The host's application must be a
 * MainApplication (the cast requires it) and must already hold a schedule, or the screen closes.
 */
public class SetBulkAttendanceForFutureEventFragment extends BaseFragment {
	
	//=====================================================================
	// Member Variables
	//=====================================================================

	private static final String TAG = "SetBulkAttendanceForFutureEventFragment";
	
	/**
	 * Bundle keys for showCustomDialog. Both must be present, or no dialog is shown.
	 */
	private static final String DIALOG_TITLE = TAG + "#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
	/**
	 * The same key names the launching intent's extra and the saved-state entry, so the id is read
	 * and written under one name on either path.
	 */
	private static final String TEAMID_TAG = "SetAttendanceForFutureEventTabActivity#TeamId";	
	/**
	 * Dialog type with a single OK button that only dismisses.
	 */
	private static final int DIALOG_TYPE_INFO = 1;
	/**
	 * Dialog type offering Save, which submits, or Cancel, which closes the screen without saving.
	 */
	private static final int DIALOG_TYPE_SAVE_ALL_STATUS = 113;
	    	
    	
	//====================================================================
	// Instance Variables
	//=====================================================================
	private SetBulkAttendanceForFutureEventFragment fragment;
	/**
	 * Set by any radio group change once onCreateView has attached the listeners. It decides
	 * whether leaving the screen first asks to save.
	 */
	private boolean changed;
	/**
	 * Its coach, player and parent lists decide which groups are shown and which role defaults are
	 * sent.
	 */
	private Schedule schedule;
	private String teamId;		
	/**
	 * The inflated view that the three attendance getters search, so they must only run after
	 * onCreateView.
	 */
	private View rootView;	
	/**
	 * Only one dialog is tracked at a time. Each new dialog dismisses the previous one before
	 * replacing this reference, and onPause dismisses whatever is current.
	 */
	private AlertDialog dialog;
	/**
	 * Set just before a request is sent and cleared by a callback or the no-network path.
	 * submitAttendance returns early while it is true.
	 */
	private boolean inProgress;
	
	/**
	 * Maps the checked coach button to the code sent to the server: going 1, maybe 0, not going 2,
	 * none 3. With nothing checked the group reports -1, no case matches, and null is returned.
	 */
	private Byte getCoachAttendance() {
		Byte attendance = null;

		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_coach_container);
		int id = radioGroup.getCheckedRadioButtonId();
		switch (id) {
		case R.id.RadioButton_going_coach:
			attendance = (byte) 1;
			break;
		case R.id.RadioButton_may_be_coach:
			attendance = (byte) 0;
			break;
		case R.id.RadioButton_not_going_coach:
			attendance = (byte) 2;
			break;
		case R.id.RadioButton_none_coach:
			attendance = (byte) 3;
			break;
		}

		return attendance;
	}
	
	/**
	 * Same mapping as getCoachAttendance, for the player group. For example, a checked "not going"
	 * button yields 2.
	 */
	private Byte getPlayerAttendance() {
		Byte attendance = null;

		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_member_container);
		int id = radioGroup.getCheckedRadioButtonId();
		switch (id) {
		case R.id.RadioButton_going_player:
			attendance = (byte) 1;
			break;
		case R.id.RadioButton_may_be_player:
			attendance = (byte) 0;
			break;
		case R.id.RadioButton_not_going_player:
			attendance = (byte) 2;
			break;
		case R.id.RadioButton_none_player:
			attendance = (byte) 3;
			break;
		}

		return attendance;
	}
	
	/**
	 * Same mapping for the parent group. Returns null when no button in it is checked.
	 */
	private Byte getParentAttendance() {
		Byte attendance = null;

		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_parent_container);
		int id = radioGroup.getCheckedRadioButtonId();
		switch (id) {
		case R.id.RadioButton_going_parent:
			attendance = (byte) 1;
			break;
		case R.id.RadioButton_may_be_parent:
			attendance = (byte) 0;
			break;
		case R.id.RadioButton_not_going_parent:
			attendance = (byte) 2;
			break;
		case R.id.RadioButton_none_parent:
			attendance = (byte) 3;
			break;
		}

		return attendance;
	}
	
	/**
	 * Asks for confirmation whenever the given button becomes checked. OK clears the group and
	 * checks the button again. Cancel clears the group and unchecks the button, leaving the group
	 * with no selection. Both handlers close the dialog through the shared dialog field.
	 */
	private void bindResetGuard(RadioButton button, final RadioGroup group) {
		// A final copy so the anonymous dialog handlers can reach the button.
		final RadioButton radioButton = button;
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(R.string.app_name);
					alertDialogBuilder.setMessage(R.string.bulk_attendance_reset_msg);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							group.clearCheck();
							radioButton.setChecked(true);
							SetBulkAttendanceForFutureEventFragment.this.dialog.dismiss();
						}
					});
					alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							group.clearCheck();
							radioButton.setChecked(false);
							SetBulkAttendanceForFutureEventFragment.this.dialog.dismiss();
						}
					});
					// Dismisses any dialog still open, so only this confirmation remains on
					// screen.
					if (dialog != null) {
						dialog.dismiss();
					}
					dialog = alertDialogBuilder.create();
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Consumes the first press of the search key so it does nothing while
							// the dialog is up. Every other key, including back, keeps its usual
							// handling.
							return keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0;
						}
					});
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Builds and shows a dialog whose title and message come from the bundle. A null bundle, or
	 * one missing either key, is logged and nothing is shown. Types other than the two handled
	 * here get a dialog with no buttons.
	 */
	private void showCustomDialog(int dialogType, Bundle b) {
		if (b == null) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		if (!b.containsKey(DIALOG_TITLE) || !b.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Swallows the first search key press, as in bindResetGuard.
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		builder.setTitle(b.getString(DIALOG_TITLE));
		builder.setMessage(b.getString(DIALOG_MESSAGE));

		switch (dialogType) {
		case DIALOG_TYPE_INFO:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Dismisses through the field, which holds this dialog because it is assigned
					// below before show().
					dialog.dismiss();
				}
			});
			break;		
			
		case DIALOG_TYPE_SAVE_ALL_STATUS:
			
			
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Closes the prompt before submitting. submitAttendance may open its own
					// no-network dialog, which replaces this field.
					dialog.dismiss();
					getAttendanceUpdater().submitAttendance();
				}
			});
			
			builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.dismiss();
					// Cancel here means leave without saving: the activity is finished and the
					// radio choices are dropped.
					getActivity().finish();
				}
			});	
			
			
			break;
		default:
		}

		if (dialog != null) {
			dialog.dismiss();
		}
		
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	
	/**
	 * Finishes at once when nothing was changed. Otherwise it shows the save prompt, whose buttons
	 * either submit or finish.
	 */
	public void handleBackKeyPress() {
		Logger.logLine(TAG, "handleBackKeyPress()");
		if (changed) {
			// Capacity 2 matches the title and message entries.
			Bundle b = new Bundle(2);
			Resources res = getResources();
			b.putString(DIALOG_TITLE, res.getString(R.string.app_name));
			b.putString(DIALOG_MESSAGE, res.getString(R.string.do_you_want_to_save_changes));
			showCustomDialog(DIALOG_TYPE_SAVE_ALL_STATUS, b);
		}else
		{
			getActivity().finish();
		}
		
		
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");		
		fragment = this;

		// Set schedule
		MainApplication instance = (MainApplication) getActivity().getApplication();
		schedule = instance.getSchedule();
		// Later code reads schedule fields, so the screen closes here when no schedule is held, and
		// onCreateView then builds no view.
		if (schedule == null) {
			getActivity().finish();
			return;
		}
		
		// After recreation the id comes from saved state; on first creation it comes from the
		// launching intent. With neither, teamId stays null.
		if(savedInstanceState!=null){
			teamId = savedInstanceState.getString(TEAMID_TAG);
		}else{
			Intent intent = getActivity().getIntent();
			if(intent!=null){
				teamId = intent.getStringExtra(TEAMID_TAG);
			}
		}

	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		Logger.logLine(TAG, "onCreateOptionsMenu()");
		// Clears the menu before inflating, so repeated calls don't add the save item twice.
		menu.clear();
		inflater.inflate(R.menu.set_attendance_menu,menu);	
		
		MenuItem saveItem = menu.findItem(R.id.menu_set_attendance);
		View menuView = MenuItemCompat.getActionView(saveItem);
		TextView title = (TextView) menuView.findViewById(R.id.TextView_menu_title);
		title.setText(getString(R.string.save));
		// Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so the
		// click is forwarded as a selection of the same item id.
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menu.performIdentifierAction(R.id.menu_set_attendance, 0);				
			}
		});			
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logMessage(TAG, "onCreateView()");
		setHasOptionsMenu(true);
		// Mirrors the early finish in onCreate. Returning null leaves the fragment without a view.
		if (schedule == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_set_bulk_future_attendance, container, false);
		
		// Each role follows the same pattern. A null or empty list hides its label, group and
		// separator. Otherwise the label becomes the "all" text plus the role's title, and the
		// group's "not going" button gets the confirmation guard.
		List<Person> coaches = schedule.coaches;
		if (coaches == null || coaches.isEmpty()) {
			rootView.findViewById(R.id.TextView_coach_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.RadioGroup_coach_container).setVisibility(View.GONE);			
			rootView.findViewById(R.id.view_seperator_1).setVisibility(View.GONE);			
		} else {			
			TextView coachLabel = (TextView) rootView.findViewById(R.id.TextView_coach_label);
			coachLabel.setText(getResources().getString(R.string.all) + " " + getResources().getString(Person.getCoachTitle(schedule.teamCategory, false)));

			// Only the "not going" choice is guarded; the other buttons change without
			// confirmation.
			RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.RadioButton_not_going_coach);
			RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_coach_container);
			bindResetGuard(radioButton, radioGroup);
		}
		
		List<Person> players = schedule.players;
		if (players == null || players.isEmpty()) {
			rootView.findViewById(R.id.TextView_member_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.RadioGroup_member_container).setVisibility(View.GONE);	
			rootView.findViewById(R.id.view_seperator_2).setVisibility(View.GONE);
		} else {	
			
			TextView memberLabel = (TextView) rootView.findViewById(R.id.TextView_member_label);
			memberLabel.setText(getResources().getString(R.string.all) + " " + getResources().getString(Person.getPlayerTitle(schedule.teamCategory, false)));

			RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.RadioButton_not_going_player);
			RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_member_container);
			bindResetGuard(radioButton, radioGroup);			

			
		}
		List<Person> parents = schedule.parents;
		if (parents == null || parents.isEmpty()) {
			rootView.findViewById(R.id.TextView_parent_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.RadioGroup_parent_container).setVisibility(View.GONE);	
			rootView.findViewById(R.id.view_seperator_3).setVisibility(View.GONE);
		} else {	
			
			
			TextView parentLabel = (TextView) rootView.findViewById(R.id.TextView_parent_label);
			parentLabel.setText(getResources().getString(R.string.all) + " " + getResources().getString(R.string.parents));

			RadioButton radioButton = (RadioButton) rootView.findViewById(R.id.RadioButton_not_going_parent);
			RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_parent_container);
			bindResetGuard(radioButton, radioGroup);

		}
		
		// One listener serves all three groups. Any selection change, including clearCheck from
		// the reset guard, marks the form as changed.
		RadioGroup.OnCheckedChangeListener l = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				changed = true;
			}
		};
		
		// Listeners are attached even to hidden groups. Those groups cannot be touched, so they
		// never set the flag.
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_coach_container);
		radioGroup.setOnCheckedChangeListener(l);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_member_container);
		radioGroup.setOnCheckedChangeListener(l);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.RadioGroup_parent_container);
		radioGroup.setOnCheckedChangeListener(l);		
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		// Home goes through the same unsaved-changes check as back. The save item submits
		// directly, without the prompt. The super call's result is returned for every item.
		int itemId = item.getItemId();
		if( itemId == android.R.id.home) {		
			handleBackKeyPress();
		}else if(itemId == R.id.menu_set_attendance) {
			getAttendanceUpdater().submitAttendance();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		// Dismissing here keeps no dialog tied to the paused screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Detaching makes a response that arrives while paused take the callbacks' early-return
		// path.
		getAttendanceUpdater().setActivity(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Reattaches after super.onResume so submissions and callback messages work again.
		getAttendanceUpdater().setActivity(getActivity());
		Logger.logMessage(TAG, "onResume()");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState()");
		// Keeps the team id for onCreate after recreation.
		outState.putString(TEAMID_TAG, teamId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Created lazily and kept for the fragment's lifetime, so an in-flight request and its
	 * callbacks survive pause and resume.
	 */
	private AttendanceUpdater updater;
	
	private AttendanceUpdater getAttendanceUpdater() {
		if(updater == null) {
			updater = new AttendanceUpdater();
		}
		return updater;
	}
	
	/**
	 * Sends the bulk request and handles its outcome. Its activity field gates UI work: null means
	 * paused, and the submit path and both callbacks check it before touching the screen.
	 */
	private class AttendanceUpdater {
		private Activity activity;
		/**
		 * Returns false while detached, with no dialog. With no network it stops the loading
		 * indicator, clears inProgress, shows an info dialog, then returns false.
		 */
		private boolean checkNetwork() {
			if(activity==null)
			{
				return false;
			}else
			{
				if( !NetworkUtils.isNetworkAvailable(activity)) {
					Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");					
					fragment.stopLoading();
					fragment.inProgress = false;
					// Show no network dialog
					Bundle b = new Bundle(2);
					b.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
					b.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
					fragment.showCustomDialog(DIALOG_TYPE_INFO, b);
					return false;
					
				}else
				{
					return true;				
				}
			}
		}
		
		void submitAttendance() {		
			Logger.logLine(TAG, "markAttendanceByAdmin()");
			 // Blocks a second submission while one is in flight. The flag is set just before the
			 // request and cleared by the no-network path or by either callback.
			 if(fragment.inProgress == true) {
				 return;
			 }
			  
			// The in-progress and activity checks come before the network check, so a busy or
			// detached updater shows nothing.
			if(activity == null) {
				return;
			}
			
			if(checkNetwork()==false)
			{
				return;
			}else
			{
				
			
			// Loading state is set only after the network check passes, so the early returns above
			// leave no indicator running.
			fragment.startLoading();
			fragment.inProgress = true;
			PostBulkAttendance attendance = new PostBulkAttendance();
			// Role defaults are filled only for roles that have members, matching the groups that
			// were shown. For a schedule with coaches and players but no parents, coach and player
			// get codes from their groups and parent is left unset. A shown group with nothing
			// checked sends null.
			attendance.scheduleId = schedule.scheduleId;
			
			attendance.scheduleAttendanceDefaults = new ScheduleAttendanceDefault();
			
			
			attendance.past = schedule.past;
			
			if(schedule.coaches !=null && !schedule.coaches.isEmpty())
			{
			attendance.scheduleAttendanceDefaults.coach = getCoachAttendance();
			}
			if(schedule.players !=null && !schedule.players.isEmpty())
			{
			attendance.scheduleAttendanceDefaults.player = getPlayerAttendance();
			}
			if(schedule.parents !=null && !schedule.parents.isEmpty())
			{
			attendance.scheduleAttendanceDefaults.parent = getParentAttendance();
			}
			
		
			// The host must be a BaseActivity, since the call is added to its networkCalls list.
			// Each callback removes it again.
			Call<CommonResponse> call = RequestManager.getInstance().getMarkGoingStatusAdminService(activity).setBulkAttendance(attendance);			
			((BaseActivity)activity).networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					// Completion is reported to RequestManager before any other step. While
					// detached, the callback clears loading state and removes the call from
					// whatever activity the fragment still has, then stops.
					RequestManager.getInstance().onRequestComplete();
					if(fragment != null) {
						if(activity == null) {
							// No activity left to hold the call
							fragment.stopLoading();
							fragment.inProgress = false;
							Activity host = fragment.getActivity();
							if(host != null) {
								((BaseActivity)host).networkCalls.remove(call);
							}
						}
					}
					
					// When the fragment is paused, activity is null, so no dialog is shown.
					if(activity == null) {
						// Do no proceed
						return;
					}
					((BaseActivity)activity).networkCalls.remove(call);
					// Attached path: the call is removed, state is cleared, and a failure dialog
					// is shown unless the call was cancelled.
					fragment.inProgress = false;
					fragment.stopLoading();
					Logger.logMessage(TAG, "markAttendanceByAdmin(): ERROR Case");
					
					if (!call.isCanceled()) {
						Bundle b = new Bundle(2);
						b.putString(DIALOG_TITLE, fragment.getResources().getString(R.string.app_name));
						b.putString(DIALOG_MESSAGE, fragment.getResources().getString(R.string.network_error_attendance_update_failed));
						fragment.showCustomDialog(DIALOG_TYPE_INFO, b);
					}
					
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					// Same detached handling as onFailure. On the attached path the call is
					// removed and the flag cleared before the response is examined.
					RequestManager.getInstance().onRequestComplete();
					if(fragment != null) {
						if(activity == null) {
							// No activity left to hold the call
							fragment.stopLoading();
							fragment.inProgress = false;
							Activity host = fragment.getActivity();
							if(host != null) {
								((BaseActivity)host).networkCalls.remove(call);
							}
						}
					}
					
					if(activity == null) {
						// Do no proceed
						return;
					}
					((BaseActivity)activity).networkCalls.remove(call);
					fragment.inProgress = false;
					Logger.logMessage(TAG, "markAttendanceByAdmin(): Success Case");
					// HTTP success with status 200 in the body closes the screen. Any other body
					// status shows the body's error message if present. A missing body only stops
					// loading. A non-2xx response shows the error body's message, or a generic
					// failure text when none can be parsed.
					if(response != null && response.isSuccessful()) {
						CommonResponse result = response.body();
						if(result != null) {
							if(result.status == 200) {
								Logger.logMessage(TAG, "markAttendanceByAdmin(): Success Case : 200");
								// The loading indicator is not stopped here, because the activity
								// is finishing.
								fragment.getActivity().finish();
							}else {
								Logger.logMessage(TAG, "markAttendanceByAdmin(): Success Case: error case");
								fragment.stopLoading();
								if(result.error!=null)
								{
									Logger.logMessage(TAG, "code = " + result.error.code);
									Logger.logMessage(TAG, "msg = " + result.error.msg);
									((BaseActivity)activity).showMessageText(result.error.msg);
								}
							}
						}else {
							fragment.stopLoading();
						}
					}else {
						fragment.stopLoading();
						if(response!=null)
						{
							
							Logger.logMessage(TAG, "markAttendanceByAdmin(): Un-success Case: " + response.message()); 
							// A non-2xx error body is parsed into the same CommonResponse shape as
							// a success body.
							CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
							if(result!=null && result.error!=null)
							{
								Logger.logMessage(TAG, "code = " + result.error.code);
								Logger.logMessage(TAG, "msg = " + result.error.msg);
								((BaseActivity)activity).showMessageText(result.error.msg);
							}else
							{
								((BaseActivity)activity).showMessageRes(R.string.network_error_attendance_update_failed);
							}
							
						}else
						{
							Logger.logMessage(TAG, "markAttendanceByAdmin(): Un-success Case"); 
						((BaseActivity)activity).showMessageRes(R.string.network_error_attendance_update_failed);
						
					}
					}
				}
				
			});
			
			}
		}
		
		/**
		 * Called with the activity from onResume and with null from onPause.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
	
	
}
