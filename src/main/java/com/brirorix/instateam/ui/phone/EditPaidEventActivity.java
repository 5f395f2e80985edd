/*
 * Creates a paid event, or edits one when an event id arrives in the intent or saved state, from
 * one form. saveEvent checks the form in a fixed order, builds a CreateEvent with ticket, price,
 * early-bird and discount settings, and after a notify-or-save-only choice passes it to
 * EventRequests. Results from the venue search, payee picker and two-factor screens are stored in
 * fields by onActivityResult and applied in onResume, where edit mode links a newly picked payee
 * at once. EventRequests runs the Retrofit calls, acts only while attached between onResume and
 * onPause, and shares requestInProgress and the payee fields with the activity.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.roomorama.caldroid.CaldroidListener;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.model.PaidEventPaymentAccount;
import com.brirorix.instateam.model.PayPalEventConnectRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.StripeLinkWithEventResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.model.post.RequestStripeLinkWithEvent;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CalendarFragment;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.SignatureUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditPaidEventActivity extends BaseActivity {
	/**
	 * Created and attached in onCreate; onPause detaches it and onResume attaches it again, which
	 * is how its callbacks know whether the screen can be touched.
	 */
	private EventRequests requests;
	/**
	 * Comma-joined team ids. In create mode they come from the joined teams marked selected; in
	 * edit mode the loaded schedule's teamId replaces them. The same string is passed to the venue
	 * search and payee picker and is sent as the event's teamId.
	 */
	private String teamIds;
	
	private final static String TAG = "EditPaidEventActivity";
	/**
	 * These keys serve twice: as the intent extra names a caller must use to pass the event id,
	 * create date and currency symbol, and as the saved-state keys read back in onCreate after
	 * recreation.
	 */
	private final static String SIS_EVENT_ID = "EditPaidEventActivity#EVENT_ID";
	private final static String SIS_EVENT_CREATE_DATE = "EditPaidEventActivity#EVENT_CREATE_DATE";
	private final static String SIS_CURRENCY_SYMBOL = "EditPaidEventActivity#CURRENCY_SYMBOL";
	
	   /**
	    * Request codes that onActivityResult uses to tell the venue search, payee picker and
	    * two-factor screen results apart.
	    */
	   private static final int REQUEST_CODE_SET_VENUE = 1;
	    private static final int REQUEST_CODE_SELECT_PAYMENT_ACCOUNT = 2;
	    private static final int REQUEST_CODE_TWO_FACTOR_AUTH = 3;
	   
	    private DisplayImageOptions displayImageOptions;
	    private CalendarFragment calendarDialog;
	    private ImageLoader imageLoader;
	    private String currencySymbol;

	    private Venue venue;
	    
	    private int teamPrivilege;
	    /**
	     * Set in onActivityResult and consumed in onResume, which runs after the result arrives;
	     * the work on the views is done there rather than in the result handler.
	     */
	    private boolean venueChanged;
	    private boolean paymentAccountChanged;
	    /**
	     * The currently chosen payee. Filled from the picker's result, or only the id and gateway
	     * from the loaded schedule in edit mode; every branch that drops the payee resets all of
	     * these together, with paymentGateway back to 0.
	     */
	    private String payeeAccountId;
	    private String payeeDisplayName;
	    private String payeeEmail;
	    private String payeeThumbnail;
	    private boolean payeeNoImage;
	    private String payeeErrorMessage;
	    /**
	     * 0 means no gateway; 1 selects the Stripe requests and 2 the PayPal requests in the link
	     * and unlink code, and other values send nothing.
	     */
	    private int paymentGateway;
	    
	    /**
	     * twoFactorEnabled decides whether link and unlink requests are signed; it is loaded from
	     * the schedule and updated from the two-factor screen. The changed and received flags hand
	     * results to onResume.
	     */
	    private boolean twoFactorEnabled;
	    private boolean twoFactorChanged;
	    private boolean pinReceived;
	    /**
	     * PIN returned by the two-factor screen. It signs the next link or unlink request, and
	     * each of those responses clears it so the following request needs a fresh PIN.
	     */
	    private String requestedPin;
	    
	    /**
	     * Null until a schedule-detail load succeeds; onResume asks for the details again while it
	     * stays null.
	     */
	    private Schedule schedule;
	    /**
	     * Dates sent as the event's dates. Only the calendar dialog fills it, and each pick there
	     * replaces it with a one-element list; it stays null until then.
	     */
	    ArrayList<String> eventDates;
	    private String eventId;
	    private String eventCreateDate;
	    
		/**
		 * Guards create, update and detail loads against overlapping; each of those returns
		 * without doing anything while it is set, and every path that ends a request clears it.
		 */
		boolean  requestInProgress = false;
		// The answer to a create that arrived while no activity was attached; onResume runs it.
		private Runnable pendingCreateAnswer;
  
		/**
		 * Opens a 12-hour time picker preset to the given time. On a pick the view's text gets the
		 * formatted time and its tag gets the minutes since midnight as a string, which is what
		 * saveEvent sends as startTime or endTime.
		 */
		private void showTimePickerDialog(int hour, int minute, TextView textView) {
			Logger.logLine("EditPaidEventActivity", "showTimePickerDialog() : range not fixed");

			TimePickerDialog timePickerDialog = new TimePickerDialog(
					this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
							String timeString = UiUtils.formatTime12Hour(hourOfDay, minuteOfHour, true);
							textView.setText(timeString);
							// Example: 6:30 PM gives 18 * 60 + 30 = 1110, so the tag is "1110".
							textView.setTag(""+(hourOfDay*60 + minuteOfHour));
						}
					},
					hour,
					minute,
					false
					);
			// Consumes the first press of the search key so it does nothing while the picker is
			// open; repeats and other keys fall through to the dialog's default handling.
			timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			timePickerDialog.show();
		}
		
		 /**
		  * Starts the two-factor screen to switch protection for the given events on or off.
		  * forEnable picks both the request path, enable or disable, and the flag extra, and the
		  * result comes back under REQUEST_CODE_TWO_FACTOR_AUTH.
		  */
		 final void launchTwoFactorAuth(boolean forEnable, ArrayList<String> entityIds){
		        Intent twoFactorAuthintent = new Intent(this, TwoFactorAuthActivity.class);
		        twoFactorAuthintent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_NAME", "event");
		        twoFactorAuthintent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_IDS", entityIds);
		        twoFactorAuthintent.putExtra("TwoFactorAuthActivity#REQUEST_URI", forEnable ? "tfa/event/enable" : "tfa/event/disable");
		        twoFactorAuthintent.putExtra("TwoFactorAuthActivity#REQUEST_METHOD", "PUT");
		        twoFactorAuthintent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_2FA_REQUEST_FLAG", forEnable);
		        startActivityForResult(twoFactorAuthintent, REQUEST_CODE_TWO_FACTOR_AUTH);
		    }
		    
		    /**
		     * Removes the payee from the form. In create mode nothing is linked on the server yet,
		     * so only the views and fields are reset. In edit mode it may first collect a PIN,
		     * then asks for confirmation and sends an unlink request for the payee's gateway.
		     */
		    private void unlinkPaymentAccount() {
				// Create mode: hides the account details, shows the add action again and clears
				// every payee field so saveEvent will demand a new account.
				if (TextUtils.isEmpty(eventId)) {
					findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
					findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
					findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
					findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
					findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.GONE);
					findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
					findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
					payeeAccountId = null;
					payeeDisplayName = null;
					payeeEmail = null;
					payeeNoImage = false;
					payeeThumbnail = null;
					payeeErrorMessage = null;
					paymentGateway = 0;
					return;
				}
		        // With two-factor on and no PIN yet, a PIN is requested first. onActivityResult
		        // stores the PIN and sets pinReceived, and onResume calls this method again, which
		        // then passes this check and shows the confirmation.
		        if (this.twoFactorEnabled && TextUtils.isEmpty(requestedPin)){
		            Intent twoFactorAuthintent = new Intent(this, TwoFactorAuthActivity.class);
		            twoFactorAuthintent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_REQUEST_PIN", true);
		            startActivityForResult(twoFactorAuthintent, REQUEST_CODE_TWO_FACTOR_AUTH);
		            return;
		        }
				AlertDialog.Builder builder = new AlertDialog.Builder(EditPaidEventActivity.this);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
							return true;
						}
						return false;
					}
				});
				builder.setMessage(R.string.are_you_sure_to_unlink_payment_account_from_paid_event);
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
				// The unlink request carries the payee id and a one-element list with this event's
				// id; the gateway chooses PayPal or Stripe. Success is handled in the unlink
				// callbacks, which reset the views and fields.
				builder.setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						// 2 = PayPal, 1 = Stripe
						if (2 == paymentGateway){
		    				PayPalEventConnectRequest payPalEventConnectRequest = new PayPalEventConnectRequest();
		    				payPalEventConnectRequest.payeeAccountId = payeeAccountId;
		    				ArrayList<String> scheduleIds = new ArrayList<>();
		    				scheduleIds.add(eventId);
		    				payPalEventConnectRequest.scheduleIds = scheduleIds;
		    				getRequests().unlinkPayPalAccount(payPalEventConnectRequest);
		    			}else if (1 == paymentGateway){
		    				RequestStripeLinkWithEvent requestStripeLinkWithEvent = new RequestStripeLinkWithEvent();
		    				requestStripeLinkWithEvent.payeeAccountId = payeeAccountId;
		    				ArrayList<String> scheduleIds = new ArrayList<>();
		    				scheduleIds.add(eventId);
		    				requestStripeLinkWithEvent.scheduleIds = scheduleIds;
		    				getRequests().unlinkStripeAccount(requestStripeLinkWithEvent);
		    			}
					}
				});
				// Any dialog held in the shared alertDialog field is dismissed before it is
				// replaced, so at most one of these dialogs stays open.
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		    
			/**
			 * Checks the form top to bottom and stops at the first problem, showing a message and,
			 * where there is a field, focusing it. Order: payee account, event name, venue, date
			 * text, start time, total tickets, tickets per member, price, early-bird pair,
			 * discount pair. Only a fully valid form reaches the save chooser.
			 */
			private void saveEvent() {
				Logger.logMessage(TAG, "updateEventChanges()");

				// The payee check comes first, so an empty form with no account reports the
				// account before the event name.
				if (TextUtils.isEmpty(payeeAccountId)) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.please_enter_payment_account_details).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					return;
				}
				
				TextInputEditText TextInputEditText_event_name = ((TextInputEditText) findViewById(R.id.TextInputEditText_event_name));
				if (TextUtils.isEmpty(TextInputEditText_event_name.getText().toString().trim())) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_event_name).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					TextInputEditText_event_name.requestFocus();
					return;
				}
				
				
				TextInputEditText TextInputEditText_heading1 = (TextInputEditText) findViewById(R.id.TextInputEditText_heading1);
				TextInputEditText TextInputEditText_heading2 = (TextInputEditText) findViewById(R.id.TextInputEditText_heading2);
				TextInputEditText TextInputEditText_description = (TextInputEditText) findViewById(R.id.TextInputEditText_description);
				TextInputEditText TextInputEditText_venue = (TextInputEditText) findViewById(R.id.TextInputEditText_venue);
				// The venue is checked through the venue field set by the venue search or by the
				// loaded schedule, not through the text box, so typed text alone does not satisfy
				// this check.
				if (venue == null) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_event_venue_location).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					TextInputEditText_venue.requestFocus();
					return;
				}
				
				
				
				// Only the visible text is checked. In create mode it is filled by the calendar
				// pick; in edit mode by the loaded schedule or the date picker, which also set the
				// tag sent as the date.
				final TextView textView_event_date = (TextView) findViewById(R.id.TextView_event_date);
				if (TextUtils.isEmpty(textView_event_date.getText().toString().trim())) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_event_start_date).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					textView_event_date.requestFocus();
					return;
				}
				
				
				

				final TextView textView_start_time = (TextView) findViewById(R.id.TextView_start_time);
				if (TextUtils.isEmpty(textView_start_time.getText().toString().trim())) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_event_start_time).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					textView_start_time.requestFocus();
					return;
				}
				TextView textView_end_time = (TextView) findViewById(R.id.TextView_end_time);

				
				
				
				EditText EditText_max_ticket_allowed_per_event = (EditText) findViewById(R.id.EditText_max_ticket_allowed_per_event);
				String maxTicketsStr = EditText_max_ticket_allowed_per_event.getText().toString().trim();
				// A value that does not parse as an int leaves 0, so non-numeric or overflowing
				// text is rejected below together with zero and negatives.
				int maxTickets = 0;
				if (!TextUtils.isEmpty(maxTicketsStr)) {
					try {
						maxTickets = Integer.parseInt(maxTicketsStr);
					} catch (Exception e) {
						// do nothing
					}
				}
				if (TextUtils.isEmpty(maxTicketsStr) || maxTickets <= 0) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_max_event_ticket_count).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					EditText_max_ticket_allowed_per_event.requestFocus();
					return;
				}
				
				
				EditText EditText_max_allowed_ticket_per_member = (EditText) findViewById(R.id.EditText_max_allowed_ticket_per_member);
				String maxTicketsPerMemberStr = EditText_max_allowed_ticket_per_member.getText().toString().trim();
				// Per-member limit is optional: empty or unparsable text leaves 0, which passes
				// the comparison below and is sent as 0.
				int maxTicketsPerMember = 0;
				if (!TextUtils.isEmpty(maxTicketsPerMemberStr)) {
					try {
						maxTicketsPerMember = Integer.parseInt(maxTicketsPerMemberStr);
					} catch (Exception e) {
						// do nothing
					}
				}
				// The per-member limit may not exceed the total. Example: 50 total and 60 per
				// member is rejected; 50 and 50 passes.
				if (maxTickets < maxTicketsPerMember) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_valid_max_tickets_per_member).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					EditText_max_allowed_ticket_per_member.requestFocus();
					return;
				}
				
				
				
				CheckBox CheckBox_member_pay_fee = (CheckBox) findViewById(R.id.CheckBox_member_pay_fee);
				EditText EditText_ticket_normal_price = (EditText) findViewById(R.id.EditText_ticket_normal_price);
				String ticketPriceStr = EditText_ticket_normal_price.getText().toString().trim();
				if (TextUtils.isEmpty(ticketPriceStr)) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_ticket_price).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					EditText_ticket_normal_price.requestFocus();
					return;
				}

				// The emptiness check above has already returned for empty text, so this parse
				// only sees non-empty input; unparsable text leaves 0 and is rejected as an
				// invalid price.
				double ticketPrice = 0;
				if (!TextUtils.isEmpty(ticketPriceStr)) {
					try {
						ticketPrice = Double.parseDouble(ticketPriceStr);
					} catch (Exception e) {
						// do nothing
					}
				}
				if (ticketPrice <= 0) {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_valid_ticket_price).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					EditText_ticket_normal_price.requestFocus();
					return;
				}
				
				EditText EditText_ticket_early_bird_price = (EditText) findViewById(R.id.EditText_ticket_early_bird_price);
				EditText EditText_till_days_ticket_early_bird = (EditText) findViewById(R.id.EditText_till_days_ticket_early_bird);
				double earlyBirdPrice = 0;
				int earlyBirdDays = 0;
				// Early bird is all or nothing: both fields empty means no offer and both values
				// stay 0; if either has text, the price must be above 0 and the day count a
				// positive int.
				if (TextUtils.isEmpty(EditText_ticket_early_bird_price.getText().toString().trim()) && TextUtils.isEmpty(EditText_till_days_ticket_early_bird.getText().toString().trim())) {
					// Allowed case: no early bird offer
				} else {
					String earlyBirdPriceStr = EditText_ticket_early_bird_price.getText().toString().trim();
					if (TextUtils.isEmpty(earlyBirdPriceStr)) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_early_bird_price).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_ticket_early_bird_price.requestFocus();
						return;
					} 
					// Always true here, since the empty case returned just above.
					if (!TextUtils.isEmpty(earlyBirdPriceStr)) {
						try {
							earlyBirdPrice = Double.parseDouble(earlyBirdPriceStr);
						} catch (Exception e) {
							// do nothing
						}
					}
					if (earlyBirdPrice <= 0) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_early_bird_price).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_ticket_early_bird_price.requestFocus();
						return;
					}

					
					// No emptiness check of its own: an empty days field makes parseInt throw,
					// leaves 0, and is caught by the check below.
					String earlyBirdDaysStr = EditText_till_days_ticket_early_bird.getText().toString().trim();
					try {
						earlyBirdDays = Integer.parseInt(earlyBirdDaysStr);
					} catch (Exception e) {
						// do nothing
					}
					if (earlyBirdDays <= 0) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_early_bird_price_valid_days).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_till_days_ticket_early_bird.requestFocus();
						return;
					} 
				}

				EditText EditText_discount_percentage = (EditText) findViewById(R.id.EditText_discount_percentage);
				EditText EditText_discount_for_tickets = (EditText) findViewById(R.id.EditText_discount_for_tickets);
				
				// Discount is also all or nothing: both empty means 0 and 0 are sent; otherwise
				// both must be filled and valid.
				int discountPercentage = 0;
				int discountTicketCount = 0;
				if (TextUtils.isEmpty(EditText_discount_percentage.getText().toString().trim()) && TextUtils.isEmpty(EditText_discount_for_tickets.getText().toString().trim())) {
					// Allowed case: no discount
				} else {
					String discountPercentageStr = EditText_discount_percentage.getText().toString().trim();
					if (TextUtils.isEmpty(discountPercentageStr)) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_ticket_discount_percentage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_discount_percentage.requestFocus();
						return;
					} 
					if (!TextUtils.isEmpty(discountPercentageStr)) {
						try {
							// Unparsable text leaves 0, which the range check rejects. Accepted
							// range is 1 to 99, so 100 or 0 shows the invalid-percentage message.
							discountPercentage = Integer.parseInt(discountPercentageStr);
						} catch (Exception e) {
						}
					}
					// Values of zero or less, and 100 or more, are rejected.
					if (discountPercentage <= 0 || discountPercentage >= 100) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_valid_ticket_discount_percentage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_discount_percentage.requestFocus();
						return;
					}

					
					// The ticket count the discount applies to must be a positive int; empty and
					// unparsable text give the same message.
					String discountTicketCountStr = EditText_discount_for_tickets.getText().toString().trim();
					if (TextUtils.isEmpty(discountTicketCountStr)) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_ticket_count_for_discount).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_discount_for_tickets.requestFocus();
						return;
					} 
					
					
					if (!TextUtils.isEmpty(discountTicketCountStr)) {
						try {
							discountTicketCount = Integer.parseInt(discountTicketCountStr);
						} catch (Exception e) {
							// do nothing
						}
					}
					if (discountTicketCount <= 0) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.enter_ticket_count_for_discount).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
						EditText_discount_for_tickets.requestFocus();
						return;
					}
				}
				
				// The payload is built only after every check passed. Heading and description may
				// be empty and are sent trimmed.
				CreateEvent createEvent = new CreateEvent();

				createEvent.scheduleName = TextInputEditText_event_name.getText().toString().trim();
				createEvent.heading1 = TextInputEditText_heading1.getText().toString().trim();
				createEvent.heading2 = TextInputEditText_heading2.getText().toString().trim();
				createEvent.description = TextInputEditText_description.getText().toString().trim();
				if (venue != null) {
					createEvent.venueId = venue.venueId;
				}

				CheckBox publicEventCheckbox = (CheckBox) findViewById(R.id.CheckBox_public_event);
				createEvent.publicEvent =  publicEventCheckbox.isChecked();
				// Sent as is; in edit mode nothing here fills it, since dates are only set by the
				// calendar pick used in create mode.
				createEvent.eventDates = eventDates;
				// Tags hold minutes since midnight from the time picker or the loaded schedule.
				// The end-time tag is "" after a reset or when none is set, and that empty string
				// is what gets sent.
				createEvent.startTime = (String) textView_start_time.getTag();
				createEvent.endTime = (String) textView_end_time.getTag();
				PaidEventPaymentAccount paymentAccount = new PaidEventPaymentAccount();
				paymentAccount.ticketCount = maxTickets;
				paymentAccount.ticketPerMember = maxTicketsPerMember;
				paymentAccount.processingFee = CheckBox_member_pay_fee.isChecked();
				paymentAccount.ticketPrice = ticketPrice;
				paymentAccount.ticketSpecialPrice = earlyBirdPrice;
				paymentAccount.ticketSpecialPriceDays = earlyBirdDays;
				paymentAccount.discountPercentage = discountPercentage;
				paymentAccount.discountTicketCount = discountTicketCount;
				// The payee goes inside the payload only on create; in edit mode the payee is
				// linked or unlinked by separate requests as soon as it changes, so the update
				// does not carry it.
				if (TextUtils.isEmpty(eventId)) {
					paymentAccount.payeeInfo = new PayeeAccount(payeeAccountId);
				}
				createEvent.paymentInfo = paymentAccount;
				createEvent.teamId = teamIds;
				createEvent.paidEvent = true;
				

				
				// Chooser built from the save_schedule array: item 0 saves and notifies, item 1
				// saves only. Tapping outside or pressing back sends nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(EditPaidEventActivity.this);
				builder.setItems(getResources().getStringArray(R.array.save_schedule), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both cases differ only in dontNotify, which is sent as the string "true"
						// or "false"; EventRequests parses it back to choose the success message.
						switch (which) {
							case 0: {
								// Save and notify
								createEvent.dontNotify = "false";
								if (TextUtils.isEmpty(eventId)) {
									getRequests().createEvent(createEvent);
								} else {
									createEvent.scheduleId = eventId;
									// Edit mode also sends the event id and the date held in the
									// date view's tag, which the loaded schedule or the date
									// picker set.
									createEvent.date = (String) textView_event_date.getTag();
									getRequests().updateEvent(createEvent);
								}
								break;
							}

							case 1: {
								// Save only

								createEvent.dontNotify = "true";
								if (TextUtils.isEmpty(eventId)) {
									getRequests().createEvent(createEvent);
								} else {
									createEvent.scheduleId = eventId;
									createEvent.date = (String) textView_event_date.getTag();
									getRequests().updateEvent(createEvent);
								}
								break;
							}
						}

						dialog.dismiss();
					}
				});

				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();

			}

		/**
		 * Sets the currency labels and wires the form's listeners, then starts the detail load.
		 * The date tag and early-bird days are cleared first, so a recreated screen starts empty
		 * until the schedule loads again.
		 */
		private void bindViews() {
			Logger.logMessage(TAG, "bindViews()");

			((TextView)findViewById(R.id.TextView_currency_symbol1)).setText(currencySymbol);
			((TextView)findViewById(R.id.TextView_currency_symbol2)).setText(currencySymbol);
			((TextView)findViewById(R.id.TextView_team_item_price_hint_label)).setText(String.format(getResources().getString(R.string.minimum_amount_hint_x), currencySymbol));
			((TextView)findViewById(R.id.TextView_early_bird_price_hint_label)).setText(String.format(getResources().getString(R.string.minimum_amount_hint_x), currencySymbol));
			
			findViewById(R.id.TextView_fees).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the terms page in the in-app web view; title and address are passed as
					// extras.
					Intent customWebViewIntent = new Intent(EditPaidEventActivity.this, CustomWebViewActivity.class);
					customWebViewIntent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
					customWebViewIntent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
					startActivity(customWebViewIntent);
				}
			});
			
			findViewById(R.id.TextView_activity_logs).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openActivityLogs();
				}
			});
			
			final TextInputEditText TextInputEditText_event_name = (TextInputEditText) findViewById(R.id.TextInputEditText_event_name);

			final TextView textView_event_date = (TextView) findViewById(R.id.TextView_event_date);
			// An empty tag means no date chosen; showDatePickerDialog falls back to today when the
			// tag does not parse.
			textView_event_date.setTag("");
			textView_event_date.setText(null);
			textView_event_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Create mode opens the multi-date calendar, which writes eventDates; edit
					// mode opens a single-date picker, which writes the view's tag instead.
					if (TextUtils.isEmpty(eventId)){
						showMultiDateDialog(textView_event_date);
					}else{
						showDatePickerDialog(textView_event_date);
					}
					
				}
			});
			
			final TextView textView_start_time = (TextView) findViewById(R.id.TextView_start_time);
			textView_start_time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no time shown the picker opens at 18:00. Otherwise the shown text is
					// parsed back to hour and minute, and any parse failure keeps the 18:00
					// default.
					int hourOfDay = 18;
					int minuteOfDay = 0;
					String timeString = textView_start_time.getText().toString();
					if (!TextUtils.isEmpty(timeString)) {
						try {
							int[] timeParts = DateHelper.parseTime(timeString);
							if (timeParts != null) {
								hourOfDay = timeParts[0];
								try {
									minuteOfDay = timeParts[1];
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
						}
					}
					showTimePickerDialog(hourOfDay, minuteOfDay, textView_start_time);
				}
			});
			
			final TextView textView_end_time = (TextView) findViewById(R.id.TextView_end_time);
			textView_end_time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int hourOfDay = 18;
					int minuteOfDay = 0;
					String timeString = textView_end_time.getText().toString();
					if (!TextUtils.isEmpty(timeString)) {
						try {
							int[] timeParts = DateHelper.parseTime(timeString);
							if (timeParts != null) {
								hourOfDay = timeParts[0];
								try {
									minuteOfDay = timeParts[1];
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
						}
					}
					showTimePickerDialog(hourOfDay, minuteOfDay, textView_end_time);
				}
			});
			// The reset action is shown only while an end time is displayed, so clearing the end
			// time also hides its own button.
			textView_end_time.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					findViewById(R.id.TextView_reset_end_time_action).setVisibility((s == null || TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE));
				}
			});
			
			// The venue text box opens the venue search for the same teams; the picked venue
			// arrives in onActivityResult and is shown in onResume.
			findViewById(R.id.TextInputEditText_venue).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EditPaidEventActivity.this, SearchVenueActivity.class);
					intent.putExtra("SearchVenueActivity#TEAM_ID", teamIds);
					startActivityForResult(intent, REQUEST_CODE_SET_VENUE);
				}
			});
			
			EditText EditText_till_days_ticket_early_bird = (EditText) findViewById(R.id.EditText_till_days_ticket_early_bird);
			EditText_till_days_ticket_early_bird.setText(null);
			
			findViewById(R.id.TextView_save_action).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEvent();	
				}
			});
			
			// Any touch on the scroll view hides the keyboard; returning false lets scrolling and
			// taps carry on normally.
			findViewById(R.id.ScrollView).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
                    UiUtils.hideKeyboardAndRestore(EditPaidEventActivity.this, TextInputEditText_event_name);
					return false;
				}
			});
			
			// Clears both the text and the tag, so an update sends "" as the end time.
			findViewById(R.id.TextView_reset_end_time_action).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					textView_end_time.setText(null);
					textView_end_time.setTag("");
				}
			});
			UiUtils.hideKeyboardAndRestore(EditPaidEventActivity.this, TextInputEditText_event_name);
			// Loads details only in edit mode; getEventDetail returns at once when eventId is
			// empty.
			getRequests().getEventDetail();
		}



		/**
		 * Called from onPause so no dialog stays attached to a paused screen.
		 */
		private void dismissActiveDialog() {
			Logger.logLine(TAG, "dismissActiveDialog()");
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		}
	

		/**
		 * Lazily takes the shared image loader instance and keeps it for later displays.
		 */
		private ImageLoader getImageLoader() {
			if (imageLoader == null) {
				imageLoader = ImageLoader.getInstance();
			}
			return imageLoader;
		}

		/**
		 * Built once and reused: the person icon stands in while loading, for an empty address and
		 * on failure, images are cached in memory and on disk, and shown as circles with a light
		 * gray border one unit wide.
		 */
		private DisplayImageOptions getDisplayImageOptions() {
			if (displayImageOptions == null) {
				DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
				displayImageOptionsBuilder.showImageOnLoading(R.drawable.ic_action_person);
				displayImageOptionsBuilder.showImageForEmptyUri(R.drawable.ic_action_person);
				displayImageOptionsBuilder.showImageOnFail(R.drawable.ic_action_person);
				displayImageOptionsBuilder.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
				displayImageOptions = displayImageOptionsBuilder.build();
			}
			return displayImageOptions;
		}

		/**
		 * Lets the request callbacks, which are outside this class, hide the progress indicator.
		 */
		void hideProgress() {
			hideProgressIndicator();
		}

		/**
		 * Returns the requests object, creating one on demand; onCreate normally creates it first.
		 */
		private EventRequests getRequests() {
			if (requests == null) {
				requests = new EventRequests();
			}
			return requests;
		}

		/**
		 * What is left after a successful create or update. With the schedule-creation
		 * interstitial on, it is queued in getTaskAfterAd() and runs once the ad has been offered.
		 */
		enum Task { CREATE_EVENT_SUCCESS, UPDATE_EVENT_SUCCESS }

		/**
		 * Both helpers are created lazily on first use by a create or update success.
		 */
		private TaskAfterAd taskAfterAd;
		private InterstitialAdManager interstitialAdManager;

		private TaskAfterAd getTaskAfterAd() {
			if (taskAfterAd == null) {
				taskAfterAd = new TaskAfterAd();
			}
			return taskAfterAd;
		}

		private InterstitialAdManager getInterstitialAdManager() {
			if (interstitialAdManager == null) {
				interstitialAdManager = new InterstitialAdManager();
			}
			return interstitialAdManager;
		}

		/**
		 * Holds the one task waiting for the interstitial; a later startTask replaces it.
		 */
		private class TaskAfterAd {
			private Task task;
			private boolean dontNotify;
			private CreateEvent createEvent;

			/**
			 * Stores the finished task and its data; nothing runs until runTask.
			 */
			void startTask(Task task, boolean dontNotify, CreateEvent createEvent) {
				this.task = task;
				this.dontNotify = dontNotify;
				this.createEvent = createEvent;
			}

			/** Runs the queued task once, then clears it. */
			void runTask() {
				// The task is cleared before it runs, so a second runTask call does nothing.
				Task queued = task;
				task = null;
				if (queued != null) {
					doTaskAfterAdDismiss(queued, dontNotify, createEvent);
				}
			}
		}

		/**
		 * Shows the shared interstitial when one is loaded, then runs the queued task.
		 */
		private class InterstitialAdManager {
			/**
			 * Shows the interstitial if one is loaded and then runs the queued task straight away;
			 * the task does not wait for the ad to close. The activity and action arguments are
			 * not read here.
			 */
			void performProtectedAction(Activity activity, int action) {
				showAdmobInterstitialAdsIfLoaded();
				getTaskAfterAd().runTask();
			}
		}

		/**
		 * Ends a successful create or update: the success message, which depends on dontNotify,
		 * then the screen closes with the result already set.
		 */
		private void doTaskAfterAdDismiss(Task task, boolean dontNotify, CreateEvent createEvent) {
			// Hides the progress indicator, shows the toast and finishes. dontNotify true picks
			// the saved-only message, false the saved-and-sent message, each in a create or update
			// form.
			hideProgressIndicator();
			if (task == Task.CREATE_EVENT_SUCCESS) {
				ToastUtils.showToast(dontNotify ? R.string.event_created_successfully
						: R.string.event_created_and_sent_successfully, this, false);
			} else {
				ToastUtils.showToast(dontNotify ? R.string.schedule_updated_successfully
						: R.string.event_updated_and_sent_successfully, this, false);
			}
			finish();
		}
		
		/**
		 * Opens the event's activity log page, built from eventId, in the in-app web view, asking
		 * it to show an interstitial.
		 */
		private void openActivityLogs() {
			Intent customWebViewIntent = new Intent(EditPaidEventActivity.this, CustomWebViewActivity.class);
			customWebViewIntent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.paidEventActivityLogUrl(eventId));
			customWebViewIntent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.activity_logs));
            customWebViewIntent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
			startActivity(customWebViewIntent);
		}
		
		/**
		 * Opens the payee picker for this screen's teams, asking for the full payee payload and
		 * passing the current two-factor state; its result arrives under
		 * REQUEST_CODE_SELECT_PAYMENT_ACCOUNT.
		 */
		private void openPaymentAccountPicker() {
			Intent intent = new Intent(EditPaidEventActivity.this, PaymentAccountSelectionActivity.class);
			intent.putExtra("PaymentAccountSelectionActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIds);
			intent.putExtra("PaymentAccountSelectionActivity#RESULT_PAYLOAD_NEEDED", true);
            intent.putExtra("PaymentAccountSelectionActivity#IS_TWO_FACTOR_AUTH_ENABLE", twoFactorEnabled);
			startActivityForResult(intent, REQUEST_CODE_SELECT_PAYMENT_ACCOUNT);
		}

		/**
		 * Opens a single-date picker that allows today onward with no upper bound. The view's tag,
		 * in yyyy-MM-dd form, sets the starting day; a tag that fails to parse, such as "", starts
		 * the picker on today.
		 */
		private void showDatePickerDialog(final TextView textView_event_date) {
			Logger.logLine(TAG, "showDatePickerDialog()");
			final SimpleDateFormat dateFomatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			final Calendar minimumDateCalendar = Calendar.getInstance(); // today
			Calendar defaultCalendar = Calendar.getInstance();
			try {
				defaultCalendar.setTime(dateFomatter.parse((String) textView_event_date.getTag()));
			} catch (ParseException e) {
				defaultCalendar = minimumDateCalendar;
			}

			BoundedDatePickerDialog datePickerDialog = new BoundedDatePickerDialog(EditPaidEventActivity.this, defaultCalendar, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The picker's month is zero-based, hence the + 1. The tag is built without
					// zero padding, so single-digit months and days appear as one digit.
					textView_event_date.setText(DateHelper.parseDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "yyyy-MM-dd", "MMM dd, yyyy (EEE)", EditPaidEventActivity.this));
					textView_event_date.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
				}
			});
			// The title is set to the starting day; the bounds are applied after construction.
			datePickerDialog.updateTitle(defaultCalendar);
			datePickerDialog.setMaxDate(null);
			datePickerDialog.setMinDate(minimumDateCalendar);
			datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			datePickerDialog.show();
		}

		/**
		 * Opens the calendar dialog on the current month. Calendar months are zero-based and the
		 * calendar library's arguments are one-based, hence the + 1. Already chosen eventDates are
		 * marked, and picks go to DateSelectionListener.
		 */
		private void showMultiDateDialog(TextView forTextView) {
			Logger.logLine(TAG, "showDialogForMultipleDateSelection()");
			calendarDialog = new CalendarFragment();

			// Setup caldroid to use as dialog
			Calendar cal = Calendar.getInstance();
			Bundle args = new Bundle();
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putBoolean("enableSwipe", true);
			args.putBoolean("sixWeeksInCalendar", false);
			calendarDialog.setArguments(args);
			calendarDialog.setScheduledDates(eventDates);
			calendarDialog.setCaldroidListener(new DateSelectionListener(calendarDialog, forTextView));
			calendarDialog.show(getSupportFragmentManager(), null);
		}

			
		/**
		 * Stores each child screen's result in fields and leaves view updates and follow-up
		 * requests to onResume, which the platform calls after this method when the screen
		 * returns.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			Logger.logMessage(TAG, "onActivityResult()");
			// A venue result counts only with RESULT_OK and data; a cancelled search leaves the
			// old venue in place.
			if (requestCode == REQUEST_CODE_SET_VENUE && resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_SET_VENUE");
					venue = data.getParcelableExtra("CommonConstants#KEY_SELECTED_VENUE");
					venueChanged = true;
				}
			} else if (requestCode == REQUEST_CODE_SELECT_PAYMENT_ACCOUNT && resultCode == Activity.RESULT_OK) {
				// Takes every payee field from the result, plus any PIN the picker collected,
				// which then signs the link request onResume sends in edit mode.
				Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_SELECT_PAYMENT_ACCOUNT");
				if (data != null) {
					payeeAccountId = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_ID");
					payeeDisplayName = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_DISPLAY_NAME");
					payeeEmail = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_EMAIL");
					payeeNoImage = data.getBooleanExtra("CommonConstants#PAYEE_ACCOUNT_NO_IMAGE", false);
					payeeThumbnail = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_THUMNAIL");
					payeeErrorMessage = data.getStringExtra("CommonConstants#PAYEE_ACCOUNT_ERROR_MSG");
					paymentGateway  = data.getIntExtra("CommonConstants#PAYEE_ACCOUNT_PAYMENT_GATEWAY", 0);
					requestedPin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
					paymentAccountChanged = true;
				}
			}
			else if (requestCode == REQUEST_CODE_TWO_FACTOR_AUTH) {
		            // Two kinds of result share this code: a PIN request answered with a PIN, or
		            // an enable or disable request answered with the new two-factor state. A
		            // result without a PIN is read as the second kind.
		            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_TWO_FACTOR_AUTH");
		            if (resultCode == Activity.RESULT_OK){
		                if (data != null){
		                	String requestedPin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
		                	if(!TextUtils.isEmpty(requestedPin)){
		                		this.pinReceived = true;
		                		this.requestedPin = requestedPin;
		                	}else{
		                		this.twoFactorChanged = true;
				                this.twoFactorEnabled = data.getBooleanExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG", false);
		                	}
		                }
		            }
		            if (TextUtils.isEmpty(eventId)){
		            	finish();
		            }
		        }
		}

		
		/**
		 * Reads the event id, create date and currency symbol from the intent on first start, or
		 * from saved state after recreation, then sets the form up for edit or create mode before
		 * bindViews wires the views and starts the detail load.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.logMessage(TAG, "onCreate()");

			setContentView(R.layout.activity_edit_paid_event);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// The requests object is created and attached before bindViews runs. Its final
			// getEventDetail call returns early while no activity is attached.
			requests = new EventRequests();
			requests.attachActivity(this);

			// A missing intent or one with no extras leaves all three values null, which means
			// create mode.
			if (savedInstanceState == null) {
				Intent intent = getIntent();
				if (intent != null && intent.getExtras() != null) {
					eventId = intent.getStringExtra(SIS_EVENT_ID);
					eventCreateDate = intent.getStringExtra(SIS_EVENT_CREATE_DATE);
				
					currencySymbol = intent.getStringExtra(SIS_CURRENCY_SYMBOL);
				}
			} else {
				eventId = savedInstanceState.getString(SIS_EVENT_ID);
				eventCreateDate = savedInstanceState.getString(SIS_EVENT_CREATE_DATE);
						currencySymbol = savedInstanceState.getString(SIS_CURRENCY_SYMBOL);
			}

			getSupportActionBar().setTitle(TextUtils.isEmpty(eventId) ? R.string.create_event : R.string.edit_event);
			final CheckBox CheckBox_two_factor_authentication = (CheckBox) findViewById(R.id.CheckBox_two_factor_authentication);
			// Hidden in both modes at first; in edit mode the detail load shows it once the
			// event's current two-factor state is known.
			findViewById(R.id.CheckBox_two_factor_authentication).setVisibility(View.GONE);
			// Edit mode hides the payee section until the schedule loads, since the loaded payee
			// decides which of its views appear.
			if (!TextUtils.isEmpty(eventId)) {
				MainApplication mainApplication = (MainApplication) getApplication();
				teamPrivilege = mainApplication.getItemCount();
				
				findViewById(R.id.TextView_payment_account_label).setVisibility(View.GONE);
				findViewById(R.id.RelativeLayout_stripe).setVisibility(View.GONE);
				
				CheckBox_two_factor_authentication.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click has already flipped the box; this resets it at once so the box
						// keeps showing the real state. checked is the state the user asked for,
						// and the box changes only when the two-factor screen reports back through
						// onResume.
						final boolean checked = CheckBox_two_factor_authentication.isChecked();
						CheckBox_two_factor_authentication.setChecked(!checked);
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage((checked ? getString(R.string.enable_2fa_for_paid_event) : getString(R.string.disable_2fa_for_paid_event)))
								.setPositiveButton((checked ? R.string.enable : R.string.disable), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										final ArrayList<String> entityIds = new ArrayList<String>();
				                        entityIds.add(eventId);
										launchTwoFactorAuth(checked, entityIds);
									}

								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
									}
								}));
					}
				});
				
			} else {
				MainApplication mainApplication = (MainApplication) getApplication();
				// A null team list leaves teamIds and the team names unset.
				ArrayList<Team> teams = mainApplication.getJoinedTeams();
				if (teams != null) {
					Team team = null;
					ArrayList<String> teamIdsArray = new ArrayList<>();
					ArrayList<String> teamsNames = new ArrayList<>();
					
					for (int i = 0; i < teams.size(); i++) {
						team = teams.get(i);
						
						if (team != null && team.isSelected) {
							teamIdsArray.add(team.teamId);
							teamsNames.add(team.name);
							
							// The privilege of the team at index 0 seeds the value only if that
							// team is selected; every later selected team is ANDed in, so a bit
							// survives only if the seed and each later selected team have it.
							if (i == 0) {
								teamPrivilege = team.privilege;
							} else {
								teamPrivilege = teamPrivilege & team.privilege;
							}
						}
					}
					
					// Example: selected teams with ids a and b give "a,b"; the names are joined
					// with a comma and two spaces for display.
					teamIds = TextUtils.join(",", teamIdsArray.toArray(new String[teamIdsArray.size()]));
					((TextView) findViewById(R.id.TextView_team_names)).setText(TextUtils.join(",  ", teamsNames.toArray(new String[teamsNames.size()])));
				}
				// Create mode starts with the payee section showing only the add action; the
				// account details appear in onResume after a payee is picked.
				findViewById(R.id.TextView_payment_account_label).setVisibility(View.VISIBLE);
				findViewById(R.id.RelativeLayout_stripe).setVisibility(View.VISIBLE);
				findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
				findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
				findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
				findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
				findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.GONE);
				findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
				findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
				findViewById(R.id.TextView_add_payment_account).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPaymentAccountPicker();
					}
				});
			}
			
			
			
			bindViews();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			Logger.logMessage(TAG, "onCreateOptionsMenu()");
			// Clears the menu so this screen shows no option items.
			menu.clear();
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public void onDestroy() {
			Logger.logMessage(TAG, "onDestroy()");
			// Resets the paid-event, payment and PayPal services held by the shared RequestManager
			// when the screen is destroyed.
			RequestManager.getInstance().resetPaidEventService();
			RequestManager.getInstance().resetPaymentService();
			RequestManager.getInstance().resetPayPalService();
			super.onDestroy();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Swallows the first search key press and long presses of the menu key; every other
			// key goes to the default handling.
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Logger.logMessage(TAG, "onOptionsItemSelected()");
			// Up in the action bar closes the screen without saving.
			if (item.getItemId() == android.R.id.home) {
				finish();
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onPause() {
			Logger.logMessage(TAG, "onPause()");
			// Detaching first makes every request callback that arrives while paused take its
			// early-return path instead of touching views.
			getRequests().attachActivity(null);
			dismissActiveDialog();
			// The calendar is a fragment, not the shared alertDialog, so it is dismissed on its
			// own.
			if (calendarDialog != null && calendarDialog.isVisible()) {
				calendarDialog.dismiss();
			}
			super.onPause();
		}

			/**
			 * Reattaches the requests object, then applies at most one pending result, checked in
			 * this order: venue, payee, two-factor state, PIN. It then retries a missing detail
			 * load and runs a create answer that came in while paused.
			 */
			@Override
		public void onResume() {
			super.onResume();
			Logger.logMessage(TAG, "onResume()");
			getRequests().attachActivity(this);
			if (venueChanged) {
				venueChanged = false;
				// The venue is shown by name and also stored in the field's tag.
				if (venue != null) {
					((TextView) findViewById(R.id.TextInputEditText_venue)).setText(venue.name);
					findViewById(R.id.TextInputEditText_venue).setTag(venue);
					
				}
			} else if (paymentAccountChanged) {
				paymentAccountChanged = false;
				// Create mode only shows the picked payee: gateway name, display name, email, an
				// error icon when the picker gave a message, and a photo or initials. The payee is
				// sent later inside the create payload.
				if (TextUtils.isEmpty(eventId)) {
					findViewById(R.id.TextView_member_name).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_account_id).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_account_type).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.TextView_account_type)).setText(PayeeAccount.getPaymentGatewayName(paymentGateway));
					findViewById(R.id.TextView_add_payment_account).setVisibility(View.GONE);
					findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.VISIBLE);
					findViewById(R.id.FrameLayout_person_image).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_activity_logs).setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(payeeErrorMessage)) {
						findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.VISIBLE);
						findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(payeeErrorMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}));
							}
						});
					} else {
						findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
						findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(null);
					}
					((TextView) findViewById(R.id.TextView_member_name)).setText(Person.getFullName(payeeDisplayName, null, false, true));
					((TextView) findViewById(R.id.TextView_account_id)).setText(payeeEmail);
					if (payeeNoImage) {
						// Initials are the uppercased first letter of the name plus that of its
						// second space-separated word, if any. Example: "ab cd" gives "AC", a
						// single word gives one letter, and an empty name gives none.
						StringBuilder clientInitials = new StringBuilder();
						String name = Person.getFullName(payeeDisplayName, null, false, true);
						if (!TextUtils.isEmpty(name)) {
							clientInitials.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
							String[] nameParts = name.split(" ");
							if (nameParts.length > 1 && !TextUtils.isEmpty(nameParts[1])) {
								clientInitials.append(nameParts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
							}
						}
						findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.TextView_member_name_initials)).setText(clientInitials);
								
						// The initials image is 48 dp square, coloured from the display name, with
						// a light gray border.
						int sizeInPixels = UiUtils.dpToPixels(48.0F);
						InitialsDrawable initialsDrawabale = new InitialsDrawable(sizeInPixels, sizeInPixels, AvatarColors.getFirstCharColor(payeeDisplayName), Color.LTGRAY, 1.0F);
						((ImageView)findViewById(R.id.image_view_person_image)).setImageDrawable(initialsDrawabale);
					} else {
						com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.image_view_person_image), false);
						
						getImageLoader().displayImage(payeeThumbnail, imageViewAware, getDisplayImageOptions());
					}
					findViewById(R.id.ImageView_unlink_strip_account).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unlinkPaymentAccount();
						}
					});
					
				} else {
					// Edit mode links the picked payee to this event straight away. On success the
					// callback clears the payee fields and reloads the details, which show the
					// linked account. Gateways other than 1 and 2 send nothing.
					if (2 == paymentGateway){
	    				PayPalEventConnectRequest payPalEventConnectRequest = new PayPalEventConnectRequest();
	    				payPalEventConnectRequest.payeeAccountId = payeeAccountId;
	    				ArrayList<String> scheduleIds = new ArrayList<>();
	    				scheduleIds.add(eventId);
	    				payPalEventConnectRequest.scheduleIds = scheduleIds;
	    				getRequests().linkPayPalAccount(payPalEventConnectRequest);
	    			}else if (1 == paymentGateway){
	    				RequestStripeLinkWithEvent requestStripeLinkWithEvent = new RequestStripeLinkWithEvent();
	    				requestStripeLinkWithEvent.payeeAccountId = payeeAccountId;
	    				ArrayList<String> scheduleIds = new ArrayList<>();
	    				scheduleIds.add(eventId);
	    				requestStripeLinkWithEvent.scheduleIds = scheduleIds;
	    				getRequests().linkStripeAccount(requestStripeLinkWithEvent);
	    			}
				}
			} else if (twoFactorChanged) {
			    // Shows the two-factor state the two-factor screen reported.
			    twoFactorChanged = false;
			    CheckBox CheckBox_two_factor_authentication = (CheckBox) findViewById(R.id.CheckBox_two_factor_authentication);
			    CheckBox_two_factor_authentication.setChecked(twoFactorEnabled);
			}
			else if (pinReceived) {
			    // A PIN arrived for a pending unlink; calling unlinkPaymentAccount again now
			    // passes its PIN check and shows the confirmation.
			    pinReceived = false;
			    unlinkPaymentAccount();
			}
			// A detail load that the pause cancelled or dropped is made again; in create mode
			// getEventDetail returns at once.
			if (schedule == null) {
				getRequests().getEventDetail();
			}
			// A create answered while paused is handled now that the screen is attached again.
			if (pendingCreateAnswer != null) {
				// The field is cleared before the answer runs, so it runs once even if running it
				// ends up storing another answer.
				Runnable answer = pendingCreateAnswer;
				pendingCreateAnswer = null;
				answer.run();
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Only the event id, create date and currency symbol are kept; the rest of the form
			// comes back from the schedule-detail load in edit mode.
			outState.putString(SIS_EVENT_ID, eventId);
			outState.putString(SIS_EVENT_CREATE_DATE, eventCreateDate);
			outState.putString(SIS_CURRENCY_SYMBOL, currencySymbol);
			super.onSaveInstanceState(outState);
		}

		
		
		/**
		 * Runs this screen's network calls. Each call but the create is added to networkCalls and
		 * removed in its callback, and callbacks return early while no activity is attached; a
		 * create's answer is then kept for onResume.
		 */
		class EventRequests {
			/**
			 * Null while the screen is paused; each request and callback checks it before touching
			 * the screen.
			 */
			Activity activity;
			// Enclosing activity, used by the request callbacks
			final EditPaidEventActivity host = EditPaidEventActivity.this;
			
			/*
			 * Internet connection must be available before requesting call
			 */
		private boolean checkNetworkAvailable() {
			// Returns false without any message while detached or finishing. With no network it
			// also hides the progress indicator and shows an alert.
			if (activity != null && !isFinishing()) {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
					hideProgressIndicator();
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					}));
					return false;
				}
				return true;
			}
			return false;
		}


			/**
			 * Starts a create unless another guarded request is running. requestInProgress is set
			 * before any other check, so every early exit clears it again.
			 */
			void createEvent(CreateEvent createEvent) {
				Logger.logMessage(TAG, "createEvent()");
				if (!requestInProgress) {
					requestInProgress = true;
					if (activity != null && !isFinishing()) {
						if (!checkNetworkAvailable()) {
							requestInProgress = false;
							return;
						}
						showProgressIndicator();

						// Only the exact text "true", in any letter case, gives true; null or an
						// empty string gives false, which selects the sent message.
						final boolean dontNotify = !TextUtils.isEmpty(createEvent.dontNotify) && Boolean.parseBoolean(createEvent.dontNotify);

						// The create call stays out of networkCalls, which are cancelled at pause:
						// the event may already be made, so its answer must still arrive.
						Call<CreateEventResponse> c = RequestManager.getInstance().getCreateScheduleService(activity).createEvent(createEvent);
						c.enqueue(new EditPaidEventActivity.EventRequests.CreateEventCallback(dontNotify, createEvent));
					} else {
						requestInProgress = false;
						return;
					}
				}
			}

			/**
			 * Loads the event being edited and fills the form from it. It does nothing in create
			 * mode, while another guarded request runs, while detached, or without network.
			 */
			void getEventDetail() {
				if (TextUtils.isEmpty(eventId)) {
					return;
				}
				Logger.logMessage(TAG, "getEventDetail()");
				if (!requestInProgress) {
					requestInProgress = true;

					if (activity == null) {
						requestInProgress = false;
						return;
					}

					if (!checkNetworkAvailable()) {
						requestInProgress = false;
						return;
					}

					showProgressIndicator();
					RequestManager.LiveService liveService = RequestManager.getInstance().getGetScheduleDetailsService(activity);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("scheduleId", eventId);
					// A null create date is dropped by removeNullValues before the request is
					// built.
					params.put("date", eventCreateDate);
					Call<ScheduleDetailsResponse> callback = liveService.scheduleDetail(UiUtils.removeNullValues(params));
					networkCalls.add(callback);
					callback.enqueue(new Callback<ScheduleDetailsResponse>() {

						@Override
						public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> response) {
							// When detached and not finishing, the progress, guard flag and call
							// list are reset before returning, so the detail load onResume asks
							// for while schedule is null is not blocked.
							if (activity == null && !isFinishing()) {
								hideProgressIndicator();
								requestInProgress = false;
								networkCalls.remove(call);
							}
							if (activity == null) {
								return;
							}

							networkCalls.remove(call);
							requestInProgress = false;

							Logger.logMessage(TAG, "getEventDetail(): Success Case");

							if (response == null || !response.isSuccessful()) {
								hideProgressIndicator();
								if (response != null) {
									Logger.logMessage(TAG, "getEventDetail(): Un-success Case: " + response.message());
									CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null && errorResponse.error != null) {
										Logger.logMessage(TAG, "code = " + errorResponse.error.code);
										Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);
									} else {
										showMessageRes(R.string.network_error);
									}
								} else {
									Logger.logMessage(TAG, "getEventDetail(): Un-success Case");
									showMessageRes(R.string.network_error);
								}
								return;
							}

							ScheduleDetailsResponse scheduleResponse = response.body();
							if (scheduleResponse == null) {
								hideProgressIndicator();
								return;
							}

							// A successful HTTP answer can still carry an error in its status
							// field; only 200 fills the form.
							if (scheduleResponse.status == 200) {
								Logger.logMessage(TAG, "Event detail downloaded");

								schedule = scheduleResponse.schedule;
								// Edit mode takes the team ids and names from the event and
								// reveals the two-factor box with the event's current state.
								if (!TextUtils.isEmpty(eventId)) {
									teamIds = scheduleResponse.schedule.teamId;
									((TextView) findViewById(R.id.TextView_team_names)).setText(scheduleResponse.schedule.teamName);
									findViewById(R.id.CheckBox_two_factor_authentication).setVisibility(View.VISIBLE);
									twoFactorEnabled = schedule.tfaEnabled;
									((CheckBox) findViewById(R.id.CheckBox_two_factor_authentication)).setChecked(schedule.tfaEnabled);
								}

								 EditText TextInputEditText_event_name = (TextInputEditText) findViewById(R.id.TextInputEditText_event_name);
								 EditText TextInputEditText_heading1 = (TextInputEditText) findViewById(R.id.TextInputEditText_heading1);
								 EditText TextInputEditText_heading2 = (TextInputEditText) findViewById(R.id.TextInputEditText_heading2);
								 EditText TextInputEditText_description = (TextInputEditText) findViewById(R.id.TextInputEditText_description);
								 EditText TextInputEditText_venue = (TextInputEditText) findViewById(R.id.TextInputEditText_venue);

								 TextView textView_event_date = (TextView) findViewById(R.id.TextView_event_date);
								 TextView textView_start_time = (TextView) findViewById(R.id.TextView_start_time);
								 TextView textView_end_time = (TextView) findViewById(R.id.TextView_end_time);

								 EditText EditText_max_ticket_allowed_per_event = (EditText) findViewById(R.id.EditText_max_ticket_allowed_per_event);
								 EditText EditText_max_allowed_ticket_per_member = (EditText) findViewById(R.id.EditText_max_allowed_ticket_per_member);

								 CheckBox CheckBox_member_pay_fee = (CheckBox) findViewById(R.id.CheckBox_member_pay_fee);
								 CheckBox CheckBox_public_event = (CheckBox) findViewById(R.id.CheckBox_public_event);
								 
								 EditText EditText_ticket_normal_price = (EditText) findViewById(R.id.EditText_ticket_normal_price);
								 EditText EditText_ticket_early_bird_price = (EditText) findViewById(R.id.EditText_ticket_early_bird_price);
								 EditText EditText_till_days_ticket_early_bird = (EditText) findViewById(R.id.EditText_till_days_ticket_early_bird);
								 EditText EditText_discount_percentage = (EditText) findViewById(R.id.EditText_discount_percentage);
								 EditText EditText_discount_for_tickets = (EditText) findViewById(R.id.EditText_discount_for_tickets);

								 TextInputEditText_event_name.setText(schedule.scheduleName);
								 TextInputEditText_heading1.setText(schedule.heading1);
								 TextInputEditText_heading2.setText(schedule.heading2);
								 TextInputEditText_description.setText(schedule.description);
								if (!TextUtils.isEmpty(schedule.locationName) && !TextUtils.isEmpty(schedule.location)) {
									TextInputEditText_venue.setText(schedule.locationName);
								} else {
									TextInputEditText_venue.setText(schedule.location);
								}
								// The venue object is what saveEvent checks, and its name is what
								// the venue text finally shows; a schedule with no venue leaves
								// the field empty and the venue null.
								venue = schedule.venue;
								if (venue != null) {
									TextInputEditText_venue.setText(venue.name);
								} else {
									TextInputEditText_venue.setText(null);
								}

								// The raw yyyy-MM-dd date goes in the tag, which is sent back on
								// update; the text shows a friendly form of it.
								if (!TextUtils.isEmpty(schedule.date)) {
									textView_event_date.setTag(schedule.date);
									textView_event_date.setText(DateHelper.formatFriendlyDate(schedule.date, "yyyy-MM-dd", EditPaidEventActivity.this, false));
								} else {
									textView_event_date.setTag("");
									textView_event_date.setText(null);
								}
								if (!TextUtils.isEmpty(schedule.startTime)) {
									// Times arrive as minutes since midnight. Example: "1110"
									// gives hour 18 and minute 30, shown as a 12-hour time, and
									// the raw string is kept as the tag.
									int minutesfromMidnight = UiUtils.parseIntSafe(schedule.startTime);
									int hour = minutesfromMidnight / 60;
									int minutes = minutesfromMidnight % 60;
									textView_start_time.setText(UiUtils.formatTime12Hour(hour, minutes, true));
									textView_start_time.setTag(schedule.startTime);
								} else {
									textView_start_time.setTag("");
								}
								// The end time is shown only when the schedule has one and a
								// duration above zero; otherwise its tag is "".
								if (!TextUtils.isEmpty(schedule.endTime) && schedule.duration > 0) {
									int minutesfromMidnight = UiUtils.parseIntSafe(schedule.endTime);
									int hour = minutesfromMidnight / 60;
									int minutes = minutesfromMidnight % 60;
									textView_end_time.setText(UiUtils.formatTime12Hour(hour, minutes, true));
									textView_end_time.setTag(schedule.endTime);
								} else {
									textView_end_time.setTag("");
								}

								// Counts and prices are written back as plain numbers so saveEvent
								// can parse them again.
								EditText_max_ticket_allowed_per_event.setText(""+schedule.paymentInfo.ticketCount);
								EditText_max_allowed_ticket_per_member.setText(""+schedule.paymentInfo.ticketPerMember);
								CheckBox_member_pay_fee.setChecked(schedule.paymentInfo.processingFee);
								CheckBox_public_event.setChecked(schedule.publicEvent);
								EditText_ticket_normal_price.setText(""+schedule.paymentInfo.ticketPrice);
								
								// Early-bird fields are filled only when both price and days are
								// above zero, matching saveEvent's all-or-nothing rule; otherwise
								// both are emptied.
								if (schedule.paymentInfo.ticketSpecialPrice > 0 && schedule.paymentInfo.ticketSpecialPriceDays > 0) {
									EditText_ticket_early_bird_price.setText(""+schedule.paymentInfo.ticketSpecialPrice);
									EditText_till_days_ticket_early_bird.setText(""+schedule.paymentInfo.ticketSpecialPriceDays);
								} else {
									EditText_ticket_early_bird_price.setText(null);
									EditText_till_days_ticket_early_bird.setText(null);
								}
								
								// The percentage is formatted with the default locale's number
								// format; discount fields are filled only when both values are
								// above zero.
								if (schedule.paymentInfo.discountPercentage > 0 && schedule.paymentInfo.discountTicketCount > 0) {
									EditText_discount_percentage.setText(""+NumberFormat.getInstance().format(schedule.paymentInfo.discountPercentage));
									EditText_discount_for_tickets.setText(""+schedule.paymentInfo.discountTicketCount);
								} else {
									EditText_discount_percentage.setText(null);
									EditText_discount_for_tickets.setText(null);
								}
								
								
								findViewById(R.id.TextView_activity_logs).setVisibility(View.VISIBLE);
								findViewById(R.id.TextView_payment_account_label).setVisibility(View.VISIBLE);
								findViewById(R.id.RelativeLayout_stripe).setVisibility(View.VISIBLE);
								// No linked payee shows just the add action, and payeeAccountId is
								// left as it was.
								if (schedule.paymentInfo.payeeInfo == null) {
									findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
									findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
									findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
									findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
									findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.GONE);
									findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
									findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
								} else {
									// Only the id and gateway are copied into fields; they are
									// what saveEvent's payee check and an unlink request read.
									payeeAccountId = schedule.paymentInfo.payeeInfo.payeeAccountId;
									paymentGateway = schedule.paymentInfo.payeeInfo.paymentGateway;
									findViewById(R.id.TextView_member_name).setVisibility(View.VISIBLE);
									findViewById(R.id.TextView_account_id).setVisibility(View.VISIBLE);
									findViewById(R.id.TextView_account_type).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.TextView_account_type)).setText(schedule.paymentInfo.payeeInfo.getPaymentGatewayName());
									findViewById(R.id.TextView_add_payment_account).setVisibility(View.GONE);
									findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.VISIBLE);
									findViewById(R.id.FrameLayout_person_image).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.TextView_member_name)).setText(Person.getFullName(schedule.paymentInfo.payeeInfo.displayName, null, false, true));
									((TextView) findViewById(R.id.TextView_account_id)).setText(schedule.paymentInfo.payeeInfo.email);
									if (schedule.paymentInfo.payeeInfo.noImage) {
										StringBuilder clientInitials = new StringBuilder();
										String name = schedule.paymentInfo.payeeInfo.displayName;
										if (!TextUtils.isEmpty(name)) {
											clientInitials.append(name.substring(0, 1).toUpperCase(Locale.getDefault()));
											String[] nameParts = name.split(" ");
											if (nameParts.length > 1 && !TextUtils.isEmpty(nameParts[1])) {
												clientInitials.append(nameParts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
											}
										}
										findViewById(R.id.TextView_member_name_initials).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.TextView_member_name_initials)).setText(clientInitials);
												
										int sizeInPixels = UiUtils.dpToPixels(48.0F);
										InitialsDrawable initialsDrawabale = new InitialsDrawable(sizeInPixels, sizeInPixels, AvatarColors.getFirstCharColor(schedule.paymentInfo.payeeInfo.displayName), Color.LTGRAY, 1.0F);
										((ImageView)findViewById(R.id.image_view_person_image)).setImageDrawable(initialsDrawabale);
									} else {
										com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware((ImageView) findViewById(R.id.image_view_person_image), false);
										getImageLoader().displayImage(schedule.paymentInfo.payeeInfo.thumbnail, imageViewAware, getDisplayImageOptions());
									}
									findViewById(R.id.ImageView_unlink_strip_account).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											unlinkPaymentAccount();
										}
									});
									if (!TextUtils.isEmpty(schedule.paymentInfo.payeeInfo.msg)) {
										findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.VISIBLE);
										findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(new View.OnClickListener(){
											@Override
											public void onClick(View v) {
												showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(schedule.paymentInfo.payeeInfo.msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}));
											}
										});
									} else {
										findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
										findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(null);
									}
								}
								
								
								// In edit mode the add action is wired only here, after the
								// details load.
								findViewById(R.id.TextView_add_payment_account).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										openPaymentAccountPicker();

									}
								});
								
								
								hideProgressIndicator();
								return;
							} else {
								Logger.logMessage(TAG, "getEventDetail(): Success Case: error case");
								if (scheduleResponse.error != null) {
									Logger.logMessage(TAG, "code = " + scheduleResponse.error.code);
									Logger.logMessage(TAG, "msg = " + scheduleResponse.error.msg);
									showMessageText(scheduleResponse.error.msg);
								}
								hideProgressIndicator();
								return;
							}

						}

						@Override
						public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
							if (activity == null && !isFinishing()) {
								hideProgressIndicator();
								requestInProgress = false;
								networkCalls.remove(call);
							}
							if (activity == null) {
								return;
							}

							networkCalls.remove(call);
							requestInProgress = false;

							Logger.logMessage(TAG, "getEventDetail(): ERROR Case");
							if (!call.isCanceled()) {
								showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
							}
							hideProgressIndicator();
							return;
						}
					});
				}

				return;
			}
			
				/**
				 * Links a PayPal payee to the events in the request. It does not check
				 * requestInProgress, but each path through its callback clears it.
				 */
				void linkPayPalAccount(PayPalEventConnectRequest payPalEventConnectRequest) {
					Logger.logLine(TAG, "linkPayPalAccountWithEvent()");
					if (activity == null) {
						requestInProgress = false;
		                hideProgressIndicator();
		                return;
		            }
		            if (!checkNetworkAvailable()) {
		                return;
		            }
		            
					showProgressIndicator();
					long timestamp = 0;
		            String signature = null;
					// With two-factor on, the request is signed from its path, method, the current
					// time and the PIN; otherwise it sends timestamp 0 and no signature.
					if (EditPaidEventActivity.this.twoFactorEnabled) {
	                    timestamp = System.currentTimeMillis();
	                    signature = SignatureUtil.buildSignature("paypal/schedule/link", "POST", timestamp, requestedPin);
	                }
					Call<TeamAccountConnectResponse> c = RequestManager.getInstance().getPayPalService(activity).linkAccount(timestamp, signature, payPalEventConnectRequest);
					networkCalls.add(c);
					c.enqueue(new Callback<TeamAccountConnectResponse>() {
						@Override
						public void onResponse(Call<TeamAccountConnectResponse> call, Response<TeamAccountConnectResponse> response) {
							// The PIN is used for one request only and is cleared on any response,
							// attached or not.
							requestedPin = null;
							 if (activity == null && !isFinishing()) {
				                    hideProgressIndicator();
				                    requestInProgress = false;
				                    networkCalls.remove(call);
				                }
				                if (activity == null) {
				                    return;
				                }
				                networkCalls.remove(call);
				                requestInProgress = false;
								hideProgressIndicator();
								Logger.logMessage(TAG, "linkPayPalAccountWithEvent(): Success Case");
								if (response == null || !response.isSuccessful()) {
									if (response != null) {
										Logger.logMessage(TAG, "linkPayPalAccountWithEvent(): Un-success Case: " + response.message());
										CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
										if (errorResponse != null && errorResponse.error != null) {
											Logger.logMessage(TAG, "code = " + errorResponse.error.code);
											Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
											showMessageText(errorResponse.error.msg);
										} else {
											showMessageRes(R.string.network_error_team_account_link_failed);
										}
									} else {
										Logger.logMessage(TAG, "linkPayPalAccountWithEvent(): Un-success Case");
										showMessageRes(R.string.network_error_team_account_link_failed);
									}
									return;
								}

								TeamAccountConnectResponse accountConnectResponse = response.body();
								if (accountConnectResponse == null) {
									return;
								}

								// On status 200 the picked payee fields are cleared and the
								// details reloaded, so the payee section is rebuilt from the
								// server's linked account.
								if (accountConnectResponse.status == 200) {
									Logger.logMessage(TAG, "PayPal account linked with event.");
									payeeAccountId = null;
									payeeDisplayName = null;
									payeeEmail = null;
									payeeNoImage = false;
									payeeThumbnail = null;
									payeeErrorMessage = null;
									paymentGateway = 0;
									getEventDetail();
									return;
								} else {
									Logger.logMessage(TAG, "linkPayPalAccountWithEvent(): Success Case: error case");
									if (accountConnectResponse.error != null) {
										Logger.logMessage(TAG, "code = " + accountConnectResponse.error.code);
										Logger.logMessage(TAG, "msg = " + accountConnectResponse.error.msg);
										showMessageText(accountConnectResponse.error.msg);
									}
									return;
								}

							}

							@Override
							public void onFailure(Call<TeamAccountConnectResponse> call, Throwable t) {
								 if (activity == null && !isFinishing()) {
					                    hideProgressIndicator();
					                    requestInProgress = false;
					                    networkCalls.remove(call);
					                }
					                if (activity == null) {
					                    return;
					                }
					                networkCalls.remove(call);
					                requestInProgress = false;
									hideProgressIndicator();
								Logger.logMessage(TAG, "linkPayPalAccountWithEvent(): ERROR Case");
								if (!call.isCanceled()) {
									showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alertDialog.dismiss();
										}
									}));
								}
								return;
							}
					});
				}
				
				/**
				 * Links a Stripe payee; it follows the same steps as the PayPal link, with the
				 * Stripe path in the signature and the Stripe response type.
				 */
				void linkStripeAccount(RequestStripeLinkWithEvent requestStripeLinkWithEvent) {
					Logger.logLine(TAG, "linkStripeAccountWithEvent()");
					if (activity == null) {
						requestInProgress = false;
		                hideProgressIndicator();
		                return;
		            }
		            if (!checkNetworkAvailable()) {
		                return;
		            }
		            
					showProgressIndicator();
					long timestamp = 0;
		            String signature = null;
					if (EditPaidEventActivity.this.twoFactorEnabled) {
	                    timestamp = System.currentTimeMillis();
	                    signature = SignatureUtil.buildSignature("stripe/schedule/link", "POST", timestamp, requestedPin);
	                }
					Call<StripeLinkWithEventResponse> c = RequestManager.getInstance().getPaymentService(activity).linkAccount(timestamp, signature, requestStripeLinkWithEvent);
					networkCalls.add(c);
					c.enqueue(new Callback<StripeLinkWithEventResponse>() {
						@Override
						public void onResponse(Call<StripeLinkWithEventResponse> call, Response<StripeLinkWithEventResponse> response) {
							requestedPin = null;
							 if (activity == null && !isFinishing()) {
				                    hideProgressIndicator();
				                    requestInProgress = false;
				                    networkCalls.remove(call);
				                }
				                if (activity == null) {
				                    return;
				                }
				                networkCalls.remove(call);
				                requestInProgress = false;
								hideProgressIndicator();
								Logger.logMessage(TAG, "linkStripeAccountWithEvent(): Success Case");
								if (response == null || !response.isSuccessful()) {
									if (response != null) {
										Logger.logMessage(TAG, "linkStripeAccountWithEvent(): Un-success Case: " + response.message());
										CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
										if (errorResponse != null && errorResponse.error != null) {
											Logger.logMessage(TAG, "code = " + errorResponse.error.code);
											Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
											showMessageText(errorResponse.error.msg);
										} else {
											showMessageRes(R.string.network_error_team_account_link_failed);
										}
									} else {
										Logger.logMessage(TAG, "linkStripeAccountWithEvent(): Un-success Case");
										showMessageRes(R.string.network_error_team_account_link_failed);
									}
									return;
								}

								StripeLinkWithEventResponse stripeLinkWithEventResponse = response.body();
								if (stripeLinkWithEventResponse == null) {
									return;
								}

								if (stripeLinkWithEventResponse.status == 200) {
									Logger.logMessage(TAG, "Stripe account linked with event.");
									payeeAccountId = null;
									payeeDisplayName = null;
									payeeEmail = null;
									payeeNoImage = false;
									payeeThumbnail = null;
									payeeErrorMessage = null;
									paymentGateway = 0;
									getEventDetail();
								} else {
									Logger.logMessage(TAG, "linkStripeAccountWithEvent(): Success Case: error case");
									if (stripeLinkWithEventResponse.error != null) {
										Logger.logMessage(TAG, "code = " + stripeLinkWithEventResponse.error.code);
										Logger.logMessage(TAG, "msg = " + stripeLinkWithEventResponse.error.msg);
										showMessageText(stripeLinkWithEventResponse.error.msg);
									}
									return;
								}

							}

							@Override
							public void onFailure(Call<StripeLinkWithEventResponse> call, Throwable t) {
								 if (activity == null && !isFinishing()) {
					                    hideProgressIndicator();
					                    requestInProgress = false;
					                    networkCalls.remove(call);
					                }
					                if (activity == null) {
					                    return;
					                }
					                networkCalls.remove(call);
					                requestInProgress = false;
									hideProgressIndicator();
								Logger.logMessage(TAG, "linkStripeAccountWithEvent(): ERROR Case");
								if (!call.isCanceled()) {
									showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alertDialog.dismiss();
										}
									}));
								}
								return;
							}
					});
					
				}
			 


			/**
			 * Passing null marks the screen as paused; callbacks then take their early-return
			 * paths.
			 */
			public void attachActivity(Activity activity) {
				this.activity = activity;
			}
		  
		    /**
		     * Unlinks a PayPal payee. The signature uses the same path as the link with the DELETE
		     * method.
		     */
		    void unlinkPayPalAccount(PayPalEventConnectRequest payPalEventConnectRequest) {
		        Logger.logLine(TAG, "unlinkPayPalFromEvent()");
		        if (activity == null) {
		        	requestInProgress = false;
	                hideProgressIndicator();
	                return;
	            }
	            if (!checkNetworkAvailable()) {
	                return;
	            }
	            
		        showProgressIndicator();
		        long timestamp = 0;
	            String signature = null;
				if (EditPaidEventActivity.this.twoFactorEnabled) {
                    timestamp = System.currentTimeMillis();
                    signature = SignatureUtil.buildSignature("paypal/schedule/link", "DELETE", timestamp, requestedPin);
                }
		        Call<CommonResponse> c = RequestManager.getInstance().getPayPalService(activity).unlinkAccount(timestamp, signature, payPalEventConnectRequest);
		        networkCalls.add(c);
		        c.enqueue(new Callback<CommonResponse>() {
		            @Override
		            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
		            	requestedPin = null;
		                if (activity == null && !isFinishing()) {
		                    hideProgressIndicator();
		                    requestInProgress = false;
		                    networkCalls.remove(call);
		                }
		                if (activity == null) {
		                    return;
		                }
		                networkCalls.remove(call);
		                requestInProgress = false;
		                hideProgressIndicator();
		                Logger.logMessage(TAG, "unlinkPayPalFromEvent(): Success Case");
		                if (response == null || !response.isSuccessful()) {
		                    if (response != null) {
		                        Logger.logMessage(TAG, "unlinkPayPalFromEvent(): Un-success Case: " + response.message());
		                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
		                        if (errorResponse != null && errorResponse.error != null) {
		                            Logger.logMessage(TAG, "code = " + errorResponse.error.code);
		                            Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
		                            showMessageText(errorResponse.error.msg);
		                        } else {
		                            showMessageRes(R.string.network_error_team_account_unlink_failed);
		                        }
		                    } else {
		                        Logger.logMessage(TAG, "unlinkPayPalFromEvent(): Un-success Case");
		                        showMessageRes(R.string.network_error_team_account_unlink_failed);
		                    }
		                    return;
		                }

		                CommonResponse commonResponse = response.body();
		                if (commonResponse == null) {
		                    return;
		                }

		                // On status 200 the payee section goes back to the add action and every
		                // payee field is reset, leaving the event with no payee until a new one is
		                // picked.
		                if (commonResponse.status == 200) {
		                    Logger.logMessage(TAG, "PayPal account unlinked from event.");
		                    findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
							findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
							findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
							findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
							findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.GONE);
							findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
							findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
		                    
		                    payeeAccountId = null;
							payeeDisplayName = null;
							payeeEmail = null;
							payeeNoImage = false;
							payeeThumbnail = null;
							payeeErrorMessage = null;
							paymentGateway = 0;
		                    return;
		                } else {
		                    Logger.logMessage(TAG, "unlinkPayPalFromEvent(): Success Case: error case");
		                    if (commonResponse.error != null) {
		                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
		                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
		                        showMessageText(commonResponse.error.msg);
		                    }
		                    return;
		                }

		            }

		            @Override
		            public void onFailure(Call<CommonResponse> call, Throwable t) {
		                if (activity == null && !isFinishing()) {
		                    hideProgressIndicator();
		                    requestInProgress = false;
		                    networkCalls.remove(call);
		                }
		                if (activity == null) {
		                    return;
		                }
		                networkCalls.remove(call);
		                requestInProgress = false;
		                hideProgressIndicator();
		                Logger.logMessage(TAG, "unlinkPayPalFromEvent(): ERROR Case");
		                if (!call.isCanceled()) {
		                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            alertDialog.dismiss();
		                        }
		                    }));
		                }
		                return;
		            }
		        });
		    }
		  
		  
		  /**
		   * Unlinks a Stripe payee; same steps as the PayPal unlink, with the Stripe path in the
		   * signature.
		   */
		  void unlinkStripeAccount(RequestStripeLinkWithEvent requestStripeLinkWithEvent) {
		        Logger.logLine(TAG, "unlinkStripeFromEvent()");
		        if (activity == null) {
		        	requestInProgress = false;
	                hideProgressIndicator();
	                return;
	            }
	            if (!checkNetworkAvailable()) {
	                return;
	            }
	            
		        showProgressIndicator();
		        long timestamp = 0;
	            String signature = null;
				if (EditPaidEventActivity.this.twoFactorEnabled) {
                    timestamp = System.currentTimeMillis();
                    signature = SignatureUtil.buildSignature("stripe/schedule/link", "DELETE", timestamp, requestedPin);
                }
		        Call<CommonResponse> c = RequestManager.getInstance().getPaymentService(activity).unlinkAccount(timestamp, signature, requestStripeLinkWithEvent);
		        networkCalls.add(c);
		        c.enqueue(new Callback<CommonResponse>() {
		            @Override
		            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
		            	requestedPin = null;
		                if (activity == null && !isFinishing()) {
		                    hideProgressIndicator();
		                    requestInProgress = false;
		                    networkCalls.remove(call);
		                }
		                if (activity == null) {
		                    return;
		                }
		                networkCalls.remove(call);
		                requestInProgress = false;
		                hideProgressIndicator();
		                Logger.logMessage(TAG, "unlinkStripeFromEvent(): Success Case");
		                if (response == null || !response.isSuccessful()) {
		                    if (response != null) {
		                        Logger.logMessage(TAG, "unlinkStripeFromEvent(): Un-success Case: " + response.message());
		                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
		                        if (errorResponse != null && errorResponse.error != null) {
		                            Logger.logMessage(TAG, "code = " + errorResponse.error.code);
		                            Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
		                            showMessageText(errorResponse.error.msg);
		                        } else {
		                            showMessageRes(R.string.network_error_team_account_unlink_failed);
		                        }
		                    } else {
		                        Logger.logMessage(TAG, "unlinkStripeFromEvent(): Un-success Case");
		                        showMessageRes(R.string.network_error_team_account_unlink_failed);
		                    }
		                    return;
		                }

		                CommonResponse commonResponse = response.body();
		                if (commonResponse == null) {
		                    return;
		                }

		                // Besides the views the PayPal unlink resets, this also hides the error
		                // icon and removes its click handler.
		                if (commonResponse.status == 200) {
		                    Logger.logMessage(TAG, "Stripe account unlinked from event.");
		                    findViewById(R.id.TextView_member_name).setVisibility(View.GONE);
							findViewById(R.id.TextView_account_id).setVisibility(View.GONE);
							findViewById(R.id.TextView_account_type).setVisibility(View.GONE);
							findViewById(R.id.TextView_add_payment_account).setVisibility(View.VISIBLE);
							findViewById(R.id.ImageView_unlink_strip_account).setVisibility(View.GONE);
							findViewById(R.id.TextView_activity_logs).setVisibility(View.GONE);
							findViewById(R.id.FrameLayout_person_image).setVisibility(View.GONE);
							findViewById(R.id.ImageView_stripe_error_message).setVisibility(View.GONE);
							findViewById(R.id.ImageView_stripe_error_message).setOnClickListener(null);
		                    
		                    payeeAccountId = null;
							payeeDisplayName = null;
							payeeEmail = null;
							payeeNoImage = false;
							payeeThumbnail = null;
							payeeErrorMessage = null;
							paymentGateway = 0;
		                    return;
		                } else {
		                    Logger.logMessage(TAG, "unlinkStripeFromEvent(): Success Case: error case");
		                    if (commonResponse.error != null) {
		                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
		                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
		                        showMessageText(commonResponse.error.msg);
		                    }
		                    return;
		                }

		            }

		            @Override
		            public void onFailure(Call<CommonResponse> call, Throwable t) {
		                if (activity == null && !isFinishing()) {
		                    hideProgressIndicator();
		                    requestInProgress = false;
		                    networkCalls.remove(call);
		                }
		                if (activity == null) {
		                    return;
		                }
		                networkCalls.remove(call);
		                requestInProgress = false;
		                hideProgressIndicator();
		                Logger.logMessage(TAG, "unlinkStripeFromEvent(): ERROR Case");
		                if (!call.isCanceled()) {
		                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            alertDialog.dismiss();
		                        }
		                    }));
		                }
		                return;
		            }
		        });
		    }

			/**
			 * Sends an update under the same guard and checks as createEvent. Unlike the create,
			 * this call is added to networkCalls.
			 */
			void updateEvent(CreateEvent createEvent) {
				Logger.logMessage(TAG, "updateEvent()");
				if (!requestInProgress) {
					requestInProgress = true;

					if (activity != null && !isFinishing()) {
						if (!checkNetworkAvailable()) {
							requestInProgress = false;
							return;
						}

						showProgressIndicator();

						final boolean dontNotify = !TextUtils.isEmpty(createEvent.dontNotify) && Boolean.parseBoolean(createEvent.dontNotify);

						Call<CommonResponse> c = RequestManager.getInstance().getUpdateScheduleDetailsService(activity).updateEvent(createEvent);
						networkCalls.add(c);
						c.enqueue(new EditPaidEventActivity.EventRequests.UpdateEventCallback(dontNotify, createEvent));
					} else {
						requestInProgress = false;
						return;
					}
				}
			}
			
			

			/**
			 * Handles the create's answer, keeping the notify choice and payload for the success
			 * step.
			 */
			private class CreateEventCallback implements Callback<CreateEventResponse> {
				private boolean dontNotify;
				private CreateEvent createEvent;

				CreateEventCallback(boolean dontNotify, CreateEvent createEvent) {
					super();
					this.dontNotify = dontNotify;
					this.createEvent = createEvent;
				}

				@Override
				public void onResponse(Call<CreateEventResponse> call, Response<CreateEventResponse> response) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						requestInProgress = false;
						networkCalls.remove(call);
					}
					if (activity == null) {
						// A response that arrives while paused is kept and replayed from onResume;
						// by then the screen is attached, so the replay takes the normal path. A
						// failure while paused is not kept.
						pendingCreateAnswer = () -> onResponse(call, response);
						return;
					}

					networkCalls.remove(call);
					requestInProgress = false;

					Logger.logMessage(TAG, "createEvent(): Success Case");

					if (response == null || !response.isSuccessful()) {
						hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(TAG, "createEvent(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG, "createEvent(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
						return;
					}

					CreateEventResponse createEventResponse = response.body();
					if (createEventResponse == null) {
						hideProgressIndicator();
						return;
					}

					// Status 200 sets RESULT_OK with the schedule-updated flag before anything
					// else, so the caller sees the result even though the screen finishes later.
					if (createEventResponse.status == 200) {
						Logger.logMessage(TAG, "Schedule created");
						Intent data = new Intent();
						data.putExtra(BaseActivity.EXTRA_SCHEDULE_UPDATED, true);
						setResult(Activity.RESULT_OK, data);
						// The team and item counts come back as strings; each one that parses is
						// stored in the application, and bad values are ignored.
						if (!TextUtils.isEmpty(createEventResponse.joinTeamCount)) {
							try {
								int joinTeamCount = Integer.parseInt(createEventResponse.joinTeamCount);
								((MainApplication)EditPaidEventActivity.this.getApplication()).setJoinedTeamCount(joinTeamCount);
							} catch (Exception e) {
							}
						}
						if (!TextUtils.isEmpty(createEventResponse.itemCount)) {
								try {
									int itemCount = Integer.parseInt(createEventResponse.itemCount);
									((MainApplication)EditPaidEventActivity.this.getApplication()).setItemCount(itemCount);
								} catch (Exception e) {
								}
						}
						// With the interstitial feature on, the success step is queued and run
						// after the ad is offered; otherwise it runs directly. Both end in
						// doTaskAfterAdDismiss, which finishes the screen.
						if (AppConfig.AppFeatures.SHOW_INTERSTITIAL_AD_ON_SCHEDULE_CREATION) {
							getTaskAfterAd().startTask(Task.CREATE_EVENT_SUCCESS, dontNotify, createEvent);
							getInterstitialAdManager().performProtectedAction(EditPaidEventActivity.this, 0);
						} else {
							doTaskAfterAdDismiss(Task.CREATE_EVENT_SUCCESS, dontNotify, createEvent);
						}
						return;
					} else {
						Logger.logMessage(TAG, "createEvent(): Success Case: error case");
						if (createEventResponse.error != null) {
							Logger.logMessage(TAG, "code = " + createEventResponse.error.code);
							Logger.logMessage(TAG, "msg = " + createEventResponse.error.msg);
							showMessageText(createEventResponse.error.msg);
						}
						hideProgressIndicator();
						return;
					}
				}

				/**
				 * Failures report a network error unless the call was cancelled.
				 */
				@Override
				public void onFailure(Call<CreateEventResponse> call, Throwable t) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						requestInProgress = false;
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					requestInProgress = false;

					Logger.logMessage(TAG, "createEvent(): ERROR Case");
					if (!call.isCanceled()) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
					}
					hideProgressIndicator();
					return;
				}
			}

			/**
			 * Handles the update's answer; on success it ends the same way as a create, with the
			 * update messages.
			 */
			private class UpdateEventCallback implements Callback<CommonResponse> {
				private boolean dontNotify;
				private CreateEvent createEvent;

				UpdateEventCallback(boolean dontNotify, CreateEvent createEvent) {
					super();
					this.dontNotify = dontNotify;
					this.createEvent = createEvent;
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						requestInProgress = false;
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					requestInProgress = false;
					hideProgressIndicator();

					Logger.logMessage(TAG, "updateEvent(): Success Case");

					if (response == null || !response.isSuccessful()) {
						if (response != null) {
							Logger.logMessage(TAG, "updateEvent(): Un-success Case: " + response.message());
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG, "updateEvent(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
						return;
					}

					CommonResponse commonResponse = response.body();
					if (commonResponse == null) {
						return;
					}

					// Status 200 sets RESULT_OK with the schedule-updated flag, then queues or
					// runs the success step just as the create does.
					if (commonResponse.status == 200) {
						Logger.logMessage(TAG, "Schedule updated");
						Intent data = new Intent();
						data.putExtra(BaseActivity.EXTRA_SCHEDULE_UPDATED, true);
						setResult(Activity.RESULT_OK, data);

						if (AppConfig.AppFeatures.SHOW_INTERSTITIAL_AD_ON_SCHEDULE_CREATION) {
							getTaskAfterAd().startTask(Task.UPDATE_EVENT_SUCCESS, dontNotify, createEvent);
							getInterstitialAdManager().performProtectedAction(EditPaidEventActivity.this, 0);
						} else {
							doTaskAfterAdDismiss(Task.UPDATE_EVENT_SUCCESS, dontNotify, createEvent);
						}
						return;
					} else {
						Logger.logMessage(TAG, "updateEvent(): Success Case: error case");
						if (commonResponse.error != null) {
							Logger.logMessage(TAG, "code = " + commonResponse.error.code);
							Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
							showMessageText(commonResponse.error.msg);
						}
						return;
					}

				}

				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						requestInProgress = false;
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					requestInProgress = false;
					hideProgressIndicator();

					Logger.logMessage(TAG, "updateEvent(): ERROR Case");
					if (!call.isCanceled()) {
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						}));
					}
					return;
				}
			}

		}
		
		
		  /**
		   * Receives a calendar pick, closes the calendar and stores the date for the create
		   * request.
		   */
		  private class DateSelectionListener  extends  CaldroidListener {
		        CalendarFragment dialog;
		        TextView forTextView;
		        
		        public DateSelectionListener (CalendarFragment caldroidFragment, TextView forTextView) {
		            super();
		            this.dialog = caldroidFragment;
		            this.forTextView = forTextView;
		        }
		        
		        @Override
				public void onSelectDate(Date date, View view) {
		            Logger.logMessage(TAG, "OnSelectDate(): Date Selected");
		            
		            UiUtils.vibrate(view, true);
		            
		            // The field is cleared first so onPause does not try to dismiss this calendar
		            // a second time.
		            calendarDialog = null;
		            dialog.dismiss();

		            // The pick becomes the only entry in eventDates in yyyy-MM-dd form, replacing
		            // any earlier pick.
		            String dateStr = DateHelper.formatDate(date.getTime(), "yyyy-MM-dd");

		            eventDates = new ArrayList<>();
		            eventDates.add(dateStr);
		            
		            // The shown text uses a friendly form; if the conversion gives an empty string
		            // the text is cleared, and saveEvent then reports a missing date.
		            dateStr = DateHelper.parseDate(dateStr, "yyyy-MM-dd", "MMM dd, yyyy (EEE)", EditPaidEventActivity.this);
		          
		            if (!TextUtils.isEmpty(dateStr)) {
		                forTextView.setText(dateStr);

		            } else {
		                forTextView.setText(null);
		            }
		        }
		    }

	
	}
