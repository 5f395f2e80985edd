/*
 * Lets the user send a reminder for one schedule to members chosen by their response status,
 * either at once or at a picked date and time. onCreate reads the schedule id and a default
 * message from the launch intent or saved state and binds the views. The Send menu item runs
 * sendReminder, which checks the form and then hands off to the inner ReminderSender; the sender
 * builds a request map, enqueues a Retrofit call and, on a 200 status, shows a toast, sets
 * RESULT_OK and finishes. The sender's host activity is set in onResume and cleared in onPause,
 * and the shared isSending flag blocks a second request while one is in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventReminderResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventReminderActivity extends BaseActivity {
	private static final String TAG = "EventReminderActivity";
	
	/**
	 * These keys are prefixed with TAG; SCHEDULE_ID and DEFAULT_MESSAGE serve both as intent extra
	 * keys and as saved-state keys.
	 */
	private static final String DIALOG_TITLE = TAG+"#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG+"#DIALOG_MESSAGE";
	private static final String SCHEDULE_ID = TAG+"#SCHEDULE_ID";
	private static final String DEFAULT_MESSAGE = TAG+"#DEFAULT_MESSAGE";
	
	private String scheduleId;
	private String defaultMessage;
	
	private TextView timeView;
	private TextView dateView;
	
	private EditText messageInput;
	private RadioGroup reminderOptions;
	
	/**
	 * Set to this instance in onCreate so the inner ReminderSender can reach the views, the
	 * progress indicator, isSending and the inherited networkCalls list.
	 */
	private EventReminderActivity currentActivity;
	/**
	 * Set to true when a send starts and cleared on the sender's early returns and in both
	 * Retrofit callbacks, so a repeated Send tap is ignored while a request is in flight.
	 */
	private boolean isSending = false;
	/**
	 * The one message dialog being tracked; showMessageDialog replaces it and onPause dismisses
	 * it.
	 */
	private AlertDialog activeDialog;
	private ReminderSender reminderSender;
	
	private void bindViews() {
		Logger.logMessage(TAG, "bindViews()");
		timeView = (TextView) findViewById(R.id.TextView_select_time);
		// An empty tag means no time has been picked yet; the time picker later stores minutes
		// since midnight here, and sendReminder only checks that the tag is non-empty.
		timeView.setTag("");
		timeView.setOnClickListener(new OnClickListener() {  
	        @Override  
	        public void onClick(View view) {
	        	
	        	// The picker opens at 18:00 unless the label parses to hours and minutes; parse
	        	// errors are swallowed so the picker still opens with the default.
	        	int[] hoursAndMins = new int[] {18, 0};
	        	String timeInString = timeView.getText().toString();
	        	if(!TextUtils.isEmpty(timeInString)) {
	        		try {
	        			int[] parse = DateHelper.parseTime(timeInString);
	        			if(parse!=null) {
    	        			hoursAndMins[0] = parse[0];
    	        			hoursAndMins[1] = parse[1];
    	        		}
	        		} catch(Exception e) {}
	        	}
	        	
	        	showTimePickerDialog(hoursAndMins[0], hoursAndMins[1], timeView);
	        }  
	    });
		
		dateView = (TextView) findViewById(R.id.TextView_select_date);
		// Stays empty until a date is picked, then holds the unpadded year-month-day string that
		// both the date picker and the sender read back.
		dateView.setTag("");
		dateView.setOnClickListener(new OnClickListener() {  
	        @Override  
	        public void onClick(View view) {
	        	showDatePickerDialog();
	        }  
	    });
		
		messageInput = ((EditText)findViewById(R.id.EditText_reminder_message));
		// defaultMessage stays null when the activity was started without that extra.
		messageInput.setText(defaultMessage);
		
		reminderOptions = ((RadioGroup)findViewById(R.id.RadioGroup_reminder_options));
		// INVISIBLE rather than GONE keeps the date and time rows' space in the layout when
		// switching to send-now.
		reminderOptions.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				UiUtils.hideKeyboardAndRestore(currentActivity, messageInput);
				switch(checkedId) {
				case R.id.RadioButton_send_now:
					dateView.setVisibility(View.INVISIBLE);
					timeView.setVisibility(View.INVISIBLE);
					break;
				case R.id.RadioButton_send_on_date_time:
					dateView.setVisibility(View.VISIBLE);
					timeView.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		
		// Returning false hides the keyboard on any touch but lets the touch continue to other
		// handlers.
		findViewById(R.id.root_view).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(EventReminderActivity.this, messageInput);
				return false;
			}
		});
		
		// Moving focus to the dummy view keeps the message field from taking focus and raising the
		// keyboard when the screen opens.
		findViewById(R.id.Dummy_view).requestFocus();
		UiUtils.hideKeyboardAndRestore(this, messageInput);
	}
	
	private void dismissActiveDialog() {
		Logger.logLine(TAG, "dismissActiveDialog()");
		if(activeDialog != null) {
			activeDialog.dismiss();
		}
	}
	
	private ReminderSender getReminderSender() {  
	      if(reminderSender == null) {
	    	  reminderSender = new ReminderSender();
	      }
	      return reminderSender;  
	}
	
	private void initActionBarItems() {
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Checks run in a fixed order: at least one status box, a chosen radio option, then date and
	 * time tags when scheduling, then a non-blank message. The first failed check shows an OK
	 * dialog and returns, so the sender runs only on a complete form.
	 */
	private void sendReminder() {
		Logger.logMessage(TAG, "sendReminder()");
		
		// Each later check is skipped once one checked box is found.
		boolean noneSelected = true;
		
		if(((CheckBox)currentActivity.findViewById(R.id.CheckBox_going)).isChecked()) {
			noneSelected = false;
		}
		
		if(noneSelected && ((CheckBox)currentActivity.findViewById(R.id.CheckBox_maybe)).isChecked()) {
			noneSelected = false;
		}
		
		if(noneSelected && ((CheckBox)currentActivity.findViewById(R.id.CheckBox_not_going)).isChecked()) {
			noneSelected = false;
		}
		
		if(noneSelected && ((CheckBox)currentActivity.findViewById(R.id.CheckBox_not_set)).isChecked()) {
			noneSelected = false;
		}
		
		if(noneSelected) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.multi_option_for_event_reminder));
			showMessageDialog(1,bundle);
			return;
		}
		
		// getCheckedRadioButtonId returns -1 when no option is chosen, which fails both
		// comparisons.
		if(reminderOptions.getCheckedRadioButtonId()!=R.id.RadioButton_send_now &&
				reminderOptions.getCheckedRadioButtonId()!=R.id.RadioButton_send_on_date_time) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.select_reminder_option));
			showMessageDialog(1,bundle);
			return;
		}
		
		if(reminderOptions.getCheckedRadioButtonId()==R.id.RadioButton_send_on_date_time) {
			Object dateTag = dateView.getTag();
			if(dateTag == null || TextUtils.isEmpty(dateTag.toString())) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_date));
				showMessageDialog(1,bundle);
				return;
			}
			Object timeTag = timeView.getTag();
			if(timeTag == null || TextUtils.isEmpty(timeTag.toString())) {
				Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_time));
				showMessageDialog(1,bundle);
				return;
			}
		}
		
		// Trimming makes a whitespace-only message count as empty, although the sender sends the
		// text untrimmed.
		if(TextUtils.isEmpty(messageInput.getText().toString().trim())) {
			Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_reminder_message));
			showMessageDialog(1,bundle);
			return;
		}
		
		getReminderSender().sendEventReminders();
	}
	
	/**
	 * A dialogType of 1 adds an OK button that dismisses the dialog; any other value shows it
	 * without buttons. A bundle missing either key only logs.
	 */
	private void showMessageDialog(final int dialogType, Bundle bundle) {
		if(bundle != null && bundle.containsKey(DIALOG_TITLE) && 
				bundle.containsKey(DIALOG_MESSAGE)) {
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			
			alert_box.setOnKeyListener(new OnKeyListener(){
				@Override  
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
		            // The first Search key press is consumed so it does nothing while the dialog
		            // is open.
		            if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0) {
		            	return true;
		            }  
		            
		            return false;  
		        }  
			});
			
			alert_box.setTitle(bundle.getString(DIALOG_TITLE));
			alert_box.setMessage(bundle.getString(DIALOG_MESSAGE));
			
			if(dialogType==1) {
				alert_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activeDialog.dismiss();
					}
				});
			}
			
			// The previous dialog is dismissed first so that only one dialog is tracked and shown
			// at a time.
			if(activeDialog != null) {
				activeDialog.dismiss();
			}
			activeDialog = alert_box.create();
			activeDialog.setCanceledOnTouchOutside(true);
			activeDialog.show();
		} else {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
		}
	}
	
	private void showDatePickerDialog() {
		Logger.logLine(TAG, "showRangeDatePickerDialog()");
		
		// An empty tag makes parse throw ParseException, so the picker falls back to today. A
		// stored tag such as "Y-3-5" still parses because the lenient parser accepts single-digit
		// month and day between the dashes.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Calendar today = Calendar.getInstance();
		Calendar date;
		try {
			date = Calendar.getInstance();
			date.setTime(dateFormatter.parse((String)dateView.getTag()));
		} catch (ParseException e) {
			date = today;
		}

		BoundedDatePickerDialog datePickerDialog = new BoundedDatePickerDialog(this,
				date, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence the +1: month 2 and day 5 produce the
						// tag "Y-3-5", and the label is reformatted as "MMM dd, yyyy, EEE".
						dateView.setText(DateHelper.parseDate(year+"-"+(monthOfYear+1)+"-"+dayOfMonth, "yyyy-MM-dd", "MMM dd, yyyy, EEE", EventReminderActivity.this));
						dateView.setTag(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
					}
				});

		datePickerDialog.updateTitle(date);
		
		// For Max date.
		datePickerDialog.setMaxDate(null);
		
		// For Min date.
		datePickerDialog.setMinDate(today);
		
		datePickerDialog.setOnKeyListener(new OnKeyListener(){
			@Override  
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
	            if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0) {
	            	return true;
	            }  
	            
	            return false;  
	        }  
		});
		
		datePickerDialog.show();
	}
	
	private void showTimePickerDialog(int hours, int mins, final TextView view) {
		Logger.logLine(TAG, "showTimePickerDialog()");
		
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {  
			@Override  
            public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour)  
            {
				// The tag stores minutes since midnight, so 18:30 becomes "1110". The sender
				// parses the label instead, not the tag.
				String label = UiUtils.formatTime12Hour(hourOfDay, minuteOfHour, true);
				view.setText(label);
				view.setTag((hourOfDay*60)+minuteOfHour +"");
            }
        }, hours, mins, false);
		
		timePickerDialog.setOnKeyListener(new OnKeyListener(){
			@Override  
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
	            if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()==0) {
	            	return true;
	            }  
	            
	            return false;  
	        }
		});
		
		timePickerDialog.show();
	}
	// Menu Icons
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// Clearing first keeps repeated calls from inflating the Send item twice.
		menu.clear();

		getMenuInflater().inflate(R.menu.done_menu_item,menu);
		
		MenuItem sendMenuItem = menu.findItem(R.id.menu_done);
		
		View actionView = MenuItemCompat.getActionView(sendMenuItem);
		
		if(actionView != null) {
			((TextView)actionView.findViewById(R.id.TextView_menu_title)).setText(R.string.send);
		
			actionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Routing the tap on the custom action view back through the menu makes it
					// reach onOptionsItemSelected the same way a normal item press does.
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation finishes without setting a result.
				finish();
				break;
			case R.id.menu_done:
				sendReminder();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Capture Key event among Down action like Down Actions like "MENU Key Events" are overridden here
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The first Search press and a long Menu press are consumed; all other keys go to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
	        return true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage(TAG, "onActivityResult()");
		// Reattaches the sender to this instance so callbacks for a pending request can update the
		// screen again.
		currentActivity = this;
		getReminderSender().setHostActivity(currentActivity);
		
		if(currentActivity==null) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");
		
		setContentView(R.layout.activity_event_reminder);
		
		// A fresh launch reads the extras from the intent, and a re-created activity reads the
		// same keys from the saved state written by onSaveInstanceState.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			
			if(intent != null && intent.getExtras() != null) {
				scheduleId = intent.getExtras().getString(SCHEDULE_ID);
				defaultMessage = intent.getExtras().getString(DEFAULT_MESSAGE);
			}
		} else {
			scheduleId = savedInstanceState.getString(SCHEDULE_ID);
			defaultMessage = savedInstanceState.getString(DEFAULT_MESSAGE);
		}
		
		currentActivity = this;
		// A sender is created up front; getReminderSender only builds one when this field is still
		// null.
		reminderSender = new ReminderSender();
		
		bindViews();
		initActionBarItems();
		loadBannerAd((AdView)findViewById(R.id.ad_view));
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		
		// RequestManager's event reminder service is reset before the activity is torn down.
		RequestManager.getInstance().resetEventReminderService();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		// Clearing the host makes callbacks that arrive while paused skip the UI work and only
		// reset the sending state.
		getReminderSender().setHostActivity(null);
		
		dismissActiveDialog();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		getReminderSender().setHostActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SCHEDULE_ID, scheduleId);
		outState.putString(DEFAULT_MESSAGE, defaultMessage);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Holds the host activity that it is allowed to touch from callbacks; a null host means the
	 * screen is paused, and the send returns early.
	 */
	public class ReminderSender {
			private Activity hostActivity;
			
			public void setHostActivity(Activity activity) {
				hostActivity = activity;
			}
			
			/**
			 * Check Network
			 */
			private boolean checkNetwork() {
				// With no host it returns false without any UI. Without a network it hides the
				// progress indicator, clears isSending and shows a network dialog.
				if(hostActivity == null) {
					return false;
				}
				
				if(!NetworkUtils.isNetworkAvailable(hostActivity)) {
					Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
					
					currentActivity.hideProgressIndicator();
					
					currentActivity.isSending = false;
					
					Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, hostActivity.getResources().getString(R.string.network_not_available_title));
					bundle.putString(DIALOG_MESSAGE, hostActivity.getResources().getString(R.string.network_not_available_msg));
					currentActivity.showMessageDialog(1, bundle);
					
					return false;
				}
				
				return true;
			}
			
			// Send Event Reminder.
			public void sendEventReminders() {
				Logger.logLine(TAG, "sendEventReminders()");
				
				// Returns at once while an earlier request is still pending, so isSending is left
				// set.
				if(currentActivity.isSending) {
					return;
				}
				
				currentActivity.isSending = true;
				
				if(hostActivity==null) {
					currentActivity.isSending = false;
					return;
				}
				
				// Check Network.
				if(!checkNetwork()) {
					currentActivity.isSending = false;
					return;
				}
				
				currentActivity.showProgressIndicator();
				
				HashMap<String,String> requestParams = new HashMap<String,String>();
				
				requestParams.put("scheduleId", scheduleId);
				String[] statuses = new String [] {
						"YES",
						"MAYBE",
						"NO",
						"NONE"
				};
				// Checked statuses are comma-joined in a fixed order, so "going" plus "not set"
				// gives "YES,NONE".
				StringBuilder statusesBuilder = new StringBuilder();
				if(((CheckBox)currentActivity.findViewById(R.id.CheckBox_going)).isChecked()) {
					statusesBuilder.append(statuses[0]);
				}
				if(((CheckBox)currentActivity.findViewById(R.id.CheckBox_maybe)).isChecked()) {
					if(statusesBuilder.length()>0) {
						statusesBuilder.append(",");
					}
					statusesBuilder.append(statuses[1]);
				}
				if(((CheckBox)currentActivity.findViewById(R.id.CheckBox_not_going)).isChecked()) {
					if(statusesBuilder.length()>0) {
						statusesBuilder.append(",");
					}
					statusesBuilder.append(statuses[2]);
				}
				if(((CheckBox)currentActivity.findViewById(R.id.CheckBox_not_set)).isChecked()) {
					if(statusesBuilder.length()>0) {
						statusesBuilder.append(",");
					}
					statusesBuilder.append(statuses[3]);
				}
				requestParams.put("status", statusesBuilder.toString());
				
				requestParams.put("message", messageInput.getText().toString());
				// Send-now sends remindAt "2" with no time; the scheduled option sends "1" plus
				// remindTime.
				if(reminderOptions.getCheckedRadioButtonId()==R.id.RadioButton_send_now) {
					requestParams.put("remindAt", "2");
				} else {
					requestParams.put("remindAt", "1");
					
					// The date comes from the tag and the time from the visible label, joined and
					// parsed as "yyyy-MM-dd h:mm a" in the US locale. If parsing fails the
					// calendar keeps the current time, and that value is sent.
					String date = (String)dateView.getTag();
					String time = timeView.getText().toString().trim();
					
					Calendar scheduledDate = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US);
					try {
						scheduledDate.setTime(format.parse(date+" "+time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// remindTime is sent as epoch milliseconds in string form.
					requestParams.put("remindTime", scheduledDate.getTimeInMillis()+"");
				}
				
				Call<EventReminderResponse> resCall = RequestManager.getInstance().getEventReminderService(hostActivity).sendEventReminders(
						UiUtils.removeNullValues(requestParams));
				
				// The call is added to the inherited networkCalls list and removed again in each
				// callback path that reaches the removal.
				currentActivity.networkCalls.add(resCall);
				resCall.enqueue(new Callback<EventReminderResponse>() {
					
					@Override
					public void onResponse(Call<EventReminderResponse> call,
							Response<EventReminderResponse> response) {
						// With no host, the callback only hides progress, clears the flag and
						// drops the call, then returns at the next check.
						if(currentActivity!=null && hostActivity == null) {
							currentActivity.hideProgressIndicator();
							currentActivity.isSending = false;
							
							currentActivity.networkCalls.remove(call);
						}
						
						if(hostActivity==null) {
							return;
						}
						
						currentActivity.networkCalls.remove(call);
						currentActivity.isSending = false;
						
						Logger.logMessage(TAG, "sendEventReminders()(): Success Case");
						
						if(response!=null && response.isSuccessful()) {
							CommonResponse commonResponse = response.body();
							if(commonResponse!=null) {
								// Success needs both an HTTP success and a status of 200 in the
								// body; any other status shows the body's error message if there
								// is one.
								if(commonResponse.status == 200) {
									Logger.logMessage(TAG, "Sent event reminders.");
									
									currentActivity.hideProgressIndicator();
									
									AnalyticsEvents.logItemClick(hostActivity, "sent_event_reminder", "event_reminder_send", currentActivity.scheduleId);
									
									// The scheduled case sets RESULT_OK with an empty Intent, and
									// send-now sets it with no data; both then finish the
									// activity.
									if(reminderOptions.getCheckedRadioButtonId()==R.id.RadioButton_send_on_date_time) {
										ToastUtils.showToast(R.string.toast_event_reminder_scheduled_successfully,
												hostActivity, false);
										currentActivity.setResult(RESULT_OK, new Intent());
									} else {
										ToastUtils.showToast(R.string.toast_event_reminder_successfully,
												hostActivity, false);
										currentActivity.setResult(RESULT_OK);
									}
									
									currentActivity.finish();
								} else {
									Logger.logMessage(TAG, "sendEventReminders(): Success Case: error case");
									
									if(commonResponse.error != null) {
										Logger.logMessage(TAG, "code = "+commonResponse.error.code);
										Logger.logMessage(TAG, "msg = "+commonResponse.error.msg);
										
										currentActivity.showMessageText(commonResponse.error.msg);
									}
									
									currentActivity.hideProgressIndicator();
								}
							} else {
								// A successful HTTP response with an empty body only hides the
								// progress indicator.
								currentActivity.hideProgressIndicator();
							}
						} else {
							// For an HTTP error, the error body is parsed for a message, and the
							// generic request-failed string is used when it has none.
							hideProgressIndicator();
							
							if(response!=null) {
								Logger.logMessage(TAG, "sendEventReminders(): Un-success Case: "+response.message());
								
								CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
								
								if(commonResponse != null && commonResponse.error != null) {
									Logger.logMessage(TAG, "code = "+commonResponse.error.code);
									Logger.logMessage(TAG, "msg = "+commonResponse.error.msg);
									
									showMessageText(commonResponse.error.msg);
								} else {
									showMessageRes(R.string.network_error_payment_reminder_request_failed);
								}
							} else {
								Logger.logMessage(TAG, "sendEventReminders(): Un-success Case");
								showMessageRes(R.string.network_error_payment_reminder_request_failed);
							}
						}
					}
					
					@Override
					public void onFailure(Call<EventReminderResponse> call,
							Throwable t) {
						// Mirrors onResponse: without a host it only resets state, and otherwise
						// it clears progress before deciding on the dialog.
						if(currentActivity!=null && hostActivity == null) {
							currentActivity.hideProgressIndicator();
							currentActivity.isSending = false;
							
							currentActivity.networkCalls.remove(call);
						}
						
						if(hostActivity==null) {
							return;
						}
						
						currentActivity.networkCalls.remove(call);
						currentActivity.isSending = false;
						
						currentActivity.hideProgressIndicator();
						
						Logger.logMessage(TAG, "sendEventReminders(): ERROR Case");
						
						// The failure dialog is shown only when call.isCanceled() returns false.
						if(!call.isCanceled()) {
							Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, currentActivity.getResources().getString(R.string.app_name));
							bundle.putString(DIALOG_MESSAGE, currentActivity.getResources().getString(R.string.network_error_payment_reminder_request_failed));
							currentActivity.showMessageDialog(1,bundle);
						}
					}
				});
			}
	}
}
