/*
 * Lets an admin set one attendance value for all coaches and one for all players of a past
 * schedule, then posts it to the server in a single request. The schedule comes from the
 * application object in onCreate, which runs before onCreateView builds the two radio groups and
 * hides a group whose people list is null or empty. Any radio change sets the dirty flag, which
 * the back handler checks before asking whether to save. Saving goes through the lazily created
 * AttendanceUpdater. It holds the activity only between onResume and onPause, and its network
 * callbacks check that reference before touching the screen.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetBulkAttendanceForPastEventFragment extends BaseFragment
{
	/**
	 * Taken from the saved-instance bundle on recreation, otherwise from the launching intent's
	 * extra; onSaveInstanceState writes it back under the same key.
	 */
	private String teamId;
	
	/**
	 * Shared schedule held by MainApplication; null makes onCreate finish the activity and
	 * onCreateView skip all setup.
	 */
	private Schedule schedule;
	
	/**
	 * Kept so the attendance getters can read the radio groups when the save runs, after
	 * onCreateView has returned.
	 */
	private View rootView;
	
	/**
	 * The one dialog currently tracked; showCustomDialog replaces it and onPause dismisses it.
	 */
	private AlertDialog dialog;
	
	/**
	 * Set by any radio change and never cleared here, so once the user touches a choice, back
	 * always offers the save prompt.
	 */
	private boolean dirty;
	
	/**
	 * Blocks a second submission while a request is pending. It is set only after every check
	 * passes, and cleared when offline or when a callback runs.
	 */
	private boolean saving;
	
	/**
	 * Alias for this fragment, read by AttendanceUpdater and its callbacks to reach the fragment's
	 * fields and loading methods.
	 */
	private SetBulkAttendanceForPastEventFragment owner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onCreateView()");
		
		//tell that it will handle the menu
		this.setHasOptionsMenu(true);
				
		rootView = inflater.inflate(R.layout.fragment_set_bulk_past_attendance, container, false);
		
		// The activity is already finishing when there is no schedule.
		if(schedule == null) {
			return rootView;
		}
		
		if(schedule.coaches == null || schedule.coaches.isEmpty()) {
			rootView.findViewById(R.id.TextView_coach_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.RadioGroup_coach_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.view_seperator_1).setVisibility(View.GONE);
		} else {
			((TextView)rootView.findViewById(R.id.TextView_coach_label)).setText(getResources().getString(R.string.all)+" "+
					getResources().getString(Person.getCoachTitle(schedule.teamCategory, false)));
		}
		
		if(schedule.players == null || schedule.players.isEmpty()) {
			rootView.findViewById(R.id.TextView_member_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.RadioGroup_member_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.view_seperator_2).setVisibility(View.GONE);
		} else {
			((TextView)rootView.findViewById(R.id.TextView_member_label)).setText(getResources().getString(R.string.all)+" "+
					getResources().getString(Person.getPlayerTitle(schedule.teamCategory, false)));
		}
		
		// One listener serves both groups; it records only that something changed, not which
		// value.
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
		{	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				dirty = true;
			}
		};
		
		((RadioGroup)rootView.findViewById(R.id.RadioGroup_coach_container)).setOnCheckedChangeListener(listener);
		((RadioGroup)rootView.findViewById(R.id.RadioGroup_member_container)).setOnCheckedChangeListener(listener);
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onCreate()");
		
		// Assigned before the schedule check so the updater's owner reference exists even when the
		// activity is finishing.
		owner = SetBulkAttendanceForPastEventFragment.this;
		
		// Read from the application rather than the intent, so the schedule must already be stored
		// there when this screen opens.
		schedule = ((MainApplication)getActivity().getApplication()).getSchedule();
		if(schedule == null) {
			getActivity().finish();
			return;
		}
		
		if(savedInstanceState != null) {
			teamId = savedInstanceState.getString("SetAttendanceForPastEventTabActivity#TeamId");
		} else {
			Intent intent = getActivity().getIntent();
			if(intent != null) {
				teamId = intent.getStringExtra("SetAttendanceForPastEventTabActivity#TeamId");
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onSaveInstanceState()");
		
		outState.putString("SetAttendanceForPastEventTabActivity#TeamId", teamId);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Gives the updater a live activity again, which allows saves and lets callbacks update
		// the UI.
		getUpdater().setActivity(getActivity());

		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onResume()");
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		Logger.logLine("SetBulkAttendanceForPastEventFragment", "onCreateOptionsMenu()");
		
		// Removes items other menu owners added, so only the attendance menu shows.
		menu.clear();
		
		inflater.inflate(R.menu.set_attendance_menu, menu);
		
		final MenuItem item = menu.findItem(R.id.menu_set_attendance);
		
		// The item uses a custom action view, which takes taps itself; the listener below forwards
		// each tap as a normal selection of the same item so it reaches onOptionsItemSelected.
		View view = MenuItemCompat.getActionView(item);
		((TextView)view.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));
		
		view.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				menu.performIdentifierAction(R.id.menu_set_attendance, 0);
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onOptionsItemSelected()");
		
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				handleBackKeyPress();
				break;
				
			case R.id.menu_set_attendance:
				// Same save path as the dialog's Save button; repeated taps while a request is
				// pending are ignored by the saving flag.
				getUpdater().markAttendanceByAdmin();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void handleBackKeyPress()
	{
		Logger.logLine("SetBulkAttendanceForPastEventFragment", "handleBackKeyPress()");
		
		// Unsaved changes open dialog 113 (Save or Cancel); otherwise the screen closes at once.
		if(dirty == true)
		{
			Bundle args = new Bundle(2);
			args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
			args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
			showCustomDialog(113, args);
		}
		else
		{
			getActivity().finish();
		}
	}
	
	@Override
	public void onPause()
	{
		Logger.logMessage("SetBulkAttendanceForPastEventFragment", "onPause()");
		
		 // Dismissed here so no dialog stays attached to a window that is going away.
		 if(dialog != null)
		 {
			 dialog.dismiss();
		 }
		 
		 // Cleared so callbacks that arrive while paused take the detached path and skip the UI
		 // work.
		 getUpdater().setActivity(null);

		super.onPause();
	}
	
	/**
	 * Maps the checked button to the wire code: present 1, none 0, absent 2. With nothing checked,
	 * getCheckedRadioButtonId returns -1 and the result is null.
	 */
	private Byte getCoachAttendanceValue() {
		int id = ((RadioGroup)rootView.findViewById(R.id.RadioGroup_coach_container)).getCheckedRadioButtonId();
		
		switch(id) {
		case R.id.RadioButton_present_coach:
			return (byte) 1;
		case R.id.RadioButton_none_coach:
			return (byte) 0;
		case R.id.RadioButton_absent_coach:
			return (byte) 2;
		default:
			return null;
		}
	}
	
	/**
	 * Same mapping as the coach getter, applied to the member group.
	 */
	private Byte getMemberAttendanceValue() {
		int id = ((RadioGroup)rootView.findViewById(R.id.RadioGroup_member_container)).getCheckedRadioButtonId();
		
		switch(id) {
		case R.id.RadioButton_present_member:
			return (byte) 1;
		case R.id.RadioButton_none_member:
			return (byte) 0;
		case R.id.RadioButton_absent_member:
			return (byte) 2;
		default:
			return null;
		}
	}
	
	private AttendanceUpdater updater;
	
	/**
	 * Runs the save request. Its activity field is the attach state: null means the fragment is
	 * paused, so saving is refused and callbacks skip the UI work.
	 */
	class AttendanceUpdater {
		private Activity activity;
		
		private boolean checkNetworkAvailable()
		{
			// Without an activity there is nothing to check against, so this quietly reports no
			// network.
			if(activity == null)
			{
				return false;
			}
			
			if(!NetworkUtils.isNetworkAvailable(activity))
			{
				Logger.logMessage("SetBulkAttendanceForPastEventFragment", "isNetworkAvailable(): No N/w Available");
				
				// The loading display and saving flag are reset here because this check can run
				// before a save has set them.
				owner.stopLoading();
				owner.saving = false;
				
				Bundle args = new Bundle(2);
				args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				owner.showCustomDialog(1, args);
				
				return false;
			}
			
			return true;
		}
		
		void markAttendanceByAdmin()
		{
			Logger.logLine("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin()");
			
			// Checks run in this order, and the flag is set only after all pass, so a rejected
			// attempt never leaves saving stuck at true.
			if(owner.saving)
			{
				return;
			}
			
			if(activity == null)
			{
				return;
			}
			
			if(!checkNetworkAvailable())
			{
				return;
			}
			
			owner.startLoading();
			owner.saving = true;
			
			PostBulkAttendance attendance = new PostBulkAttendance();
			
			// scheduleId and past are copied from the schedule, and defaults are set only for
			// groups that have people. For example, with no coaches the coach default stays as
			// constructed and only the player value is filled in.
			attendance.scheduleId = owner.schedule.scheduleId;
			
			attendance.scheduleAttendanceDefaults = new ScheduleAttendanceDefault();
			
			attendance.past = owner.schedule.past;
			
			if(owner.schedule.coaches != null && !owner.schedule.coaches.isEmpty())
			{
				attendance.scheduleAttendanceDefaults.coach = owner.getCoachAttendanceValue();
			}
			
			if(owner.schedule.players != null && !owner.schedule.players.isEmpty())
			{
				attendance.scheduleAttendanceDefaults.player = owner.getMemberAttendanceValue();
			}
			
			// Registered on the activity's list of network calls. Both callbacks remove it again.
			final Call<CommonResponse> call = RequestManager.getInstance().getMarkGoingStatusAdminService(activity).setBulkAttendance(attendance);
			
			// Kept outside the activity field so the call can still be unregistered after onPause
			// has cleared that field.
			final BaseActivity callActivity = (BaseActivity)activity;
			
			callActivity.networkCalls.add(call);
			
			call.enqueue(new Callback<CommonResponse>()
			{
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					// The shared service is reset whatever the outcome, before any check on the
					// activity.
					RequestManager.getInstance().resetMarkGoingStatusAdminService();
					
					// When detached, the progress display is hidden, the saving flag cleared and
					// the call unregistered; everything else that needs the activity is skipped.
					if(owner != null && activity == null)
					{
						owner.stopLoading();
						owner.saving = false;
						callActivity.networkCalls.remove(call);
					}
					
					if(activity == null)
					{
						return;
					}
					
					((BaseActivity)activity).networkCalls.remove(call);
					
					owner.saving = false;
					owner.stopLoading();
					
					Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): ERROR Case");
					
					// A cancelled call ends silently after cleanup; only a real failure shows the
					// error dialog.
					if(call.isCanceled() == true)
					{
						return;
					}
					
					Bundle args = new Bundle(2);
					args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_TITLE", owner.getResources().getString(R.string.app_name));
					args.putString("SetBulkAttendanceForPastEventFragment#DIALOG_MESSAGE", owner.getResources().getString(R.string.network_error_attendance_update_failed));
					owner.showCustomDialog(1, args);
				}
				
				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					RequestManager.getInstance().resetMarkGoingStatusAdminService();
					
					if(owner != null && activity == null)
					{
						owner.stopLoading();
						owner.saving = false;
						callActivity.networkCalls.remove(call);
					}
					
					if(activity == null)
					{
						return;
					}
					
					((BaseActivity)activity).networkCalls.remove(call);
					
					// Cleared before checking the result, so the user can try again after any
					// error message.
					owner.saving = false;
					
					Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case");
					
					// A missing or non-2xx response shows the server's error message when the
					// error body parses and has one, or else the generic failure text.
					if(response == null || !response.isSuccessful())
					{
						owner.stopLoading();
						
						if(response == null)
						{
							Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): Un-success Case");
							
							((BaseActivity)owner.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
						}
						else
						{
							Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): Un-success Case: "+response.message());
							
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null)
							{
								Logger.logMessage("SetBulkAttendanceForPastEventFragment", "code = "+commonResponse.error.code);
								Logger.logMessage("SetBulkAttendanceForPastEventFragment", "msg = "+commonResponse.error.msg);
								
								((BaseActivity)owner.getActivity()).showMessageText(commonResponse.error.msg);
							}
							else
							{
								((BaseActivity)owner.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
							}
						}
					}
					else
					{
						CommonResponse entity = response.body();
						if(entity != null)
						{
							// The body's own status decides success. An HTTP 2xx whose body has
							// status 400 keeps the screen open and shows error.msg. Status 200
							// finishes the activity without calling stopLoading.
							if(entity.status == 200)
							{
								Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case : 200");
								
								owner.getActivity().finish();
							}
							else
							{
								Logger.logMessage("SetBulkAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case: error case");
								
								owner.stopLoading();

								if(entity.error != null)
								{
									Logger.logMessage("SetBulkAttendanceForPastEventFragment", "code = "+entity.error.code);
									Logger.logMessage("SetBulkAttendanceForPastEventFragment", "msg = "+entity.error.msg);
									
									((BaseActivity)owner.getActivity()).showMessageText(entity.error.msg);
								}
							}
						}
						else
						{
							// A 2xx reply with no body only hides the loading display, with no
							// message.
							owner.stopLoading();
						}
					}
				}
			}); //call end
		}

		/**
		 * @param activity the activity to set
		 */
		void setActivity(final Activity activity)
		{
			// Called with the activity from onResume and with null from onPause.
			this.activity = activity;
		}		
	}
	
	/**
	 * Creates the updater on first use, so the activity from onResume and later save requests
	 * share one instance.
	 */
	private AttendanceUpdater getUpdater()
	{
		if(updater == null)
		{
			updater = new AttendanceUpdater();
		}
		
		return updater;
	}
	
	private void showCustomDialog(final int dialogId, final Bundle args)
	{
		// Both title and message keys are required; without them no dialog is built and any
		// current dialog stays.
		if(args == null || !args.containsKey("SetBulkAttendanceForPastEventFragment#DIALOG_TITLE") ||  
				!args.containsKey("SetBulkAttendanceForPastEventFragment#DIALOG_MESSAGE"))
		{
			 Logger.logMessage("SetBulkAttendanceForPastEventFragment", "showCustomDialog(): bundle is null");
			 
			 return;
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Consumes the first press of the search key and lets every other key through to
				// the default handling.
				return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));					
			}
		});
		
		dialogBuilder.setTitle(args.getString("SetBulkAttendanceForPastEventFragment#DIALOG_TITLE"));
		dialogBuilder.setMessage(args.getString("SetBulkAttendanceForPastEventFragment#DIALOG_MESSAGE"));
		
		// Dialog 1 has just OK, dialog 113 offers Save or Cancel (Cancel closes the screen), and
		// any other id gets no buttons.
		switch(dialogId)
		{
			case 1:
			{
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int id)
	                {
	                    /*
	                     * There is nothing to do in case of dialog 
	                     */
	                	
	                	SetBulkAttendanceForPastEventFragment.this.dialog.dismiss();
	                }
	            });
				
				break;
			}
			
			case 113:
			{
				dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int id)
	                {
	                    /*
	                     * YES Case
	                     */
	                	
	                	SetBulkAttendanceForPastEventFragment.this.dialog.dismiss();
	                	
	                	getUpdater().markAttendanceByAdmin();
	                }
	            });
				
				dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	/*
	                     * No Case - close the screen
	                     */
	                	
	                	SetBulkAttendanceForPastEventFragment.this.dialog.dismiss();
	                	
	                	getActivity().finish();
	                }
	            });
				
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		//check if previous dialog is visible then dismiss it first
		if(dialog != null)
		{
			// Dismissed before the field is overwritten, so no earlier dialog stays on screen
			// untracked.
			dialog.dismiss();
		}
		
		dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
}
