/*
 * Collects a payment card, typed in or scanned with card.io, checks it locally, and turns it into
 * a Stripe token. In pay-now mode the token is put into a PayNowModel and returned to the caller.
 * Otherwise CardAdder sends the token to the server to store the card and returns the saved card
 * as JSON. Mode flags and ids come from the intent on first launch and from saved state
 * afterwards. The addingCard flag stops duplicate requests, and CardAdder's activity reference is
 * cleared in onPause so that late callbacks skip UI work.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CardAddResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddCreditCardActivity extends BaseActivity
{
	/**
	 * Holds the card.io result between onActivityResult, where it arrives, and onResume, where it
	 * is copied into the input fields.
	 */
	private CreditCard scannedCard;
	/**
	 * Request code passed to startActivityForResult for the scanner and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_SCAN = 1;
	
	/**
	 * Caps the card number at 16 characters and gives each character a spacer span so the digits
	 * show in groups. It detaches itself while editing so the truncating replace does not re-enter
	 * afterTextChanged.
	 */
	private class CardNumberWatcher implements TextWatcher
	{
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			// cardNumberField holds the same text as s, so this is the current length of the
			// edited text.
			int numLength = cardNumberField.length();
			// Up to four characters need no group gap, so the spans are left as they are and the
			// method returns before detaching the watcher.
			if(numLength <= 4) return;
			
			cardNumberField.removeTextChangedListener(cardNumberWatcher);
			
			// For example, pasting 19 digits replaces characters 16 to 19 with nothing, leaving
			// 16, and the loop below uses that new length.
			if (numLength > 16){
				s.replace(16,numLength,"");
				numLength = s.length();
			}
			
			// Widen every fourth digit so the number shows in groups of four
			for(int i = 1; i <= numLength; i++){
				// For 16 digits, characters 4, 8 and 12 get a 20-pixel spacer. Character 16 is
				// excluded by i < numLength, so no gap trails the last digit. Every other
				// character gets a zero-width spacer.
				if(i % 4 == 0 && i > 1 && i < numLength){
					s.setSpan(new CardNumberSpacer(20), i-1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else{
					s.setSpan(new CardNumberSpacer(0), i-1, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			cardNumberField.addTextChangedListener(cardNumberWatcher);
		}
	}
	
	/**
	 * Draws the covered text unchanged but reports a wider size, so the extra width shows as empty
	 * space after the glyph.
	 */
	class CardNumberSpacer extends ReplacementSpan
	{
		
		private int width;
		
		/**
		 * spaceSize is the extra width in pixels added after the covered character; 0 keeps the
		 * natural width.
		 */
		public CardNumberSpacer(int spaceSize)
		{
			width = spaceSize;
		}
		
		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
		                 Paint paint)
		{
			canvas.drawText(text, start, end, x, y, paint);
		}
		
		/**
		 * Adds the glyph widths of the covered range to the extra width. For example, a glyph 30
		 * pixels wide with a spacer of 20 reports 50. Each += truncates the running total to int.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			float[] widths = new float[end - start];
			paint.getTextWidths(text, start, end, widths);
			
			int width = this.width;
			
			for(float w : widths){
				width += w;
			}
			
			return width;
		}
		
	}
	
	
	
	/**
	 * Sends a Stripe token to the payment service so the server stores the card. Its activity
	 * field is null while the screen is paused, and the callbacks check it before touching the UI.
	 */
	public class CardAdder
	{
		private Activity activity;
		
		/**
		 * Returns false with no message when detached. When the device is offline it also hides
		 * progress, clears addingCard and shows dialog 1 with an OK button.
		 */
		private boolean isNetworkAvailable()
		{
			if(activity == null) return false;
			if(!NetworkUtils.isNetworkAvailable(activity))
			{
				Logger.logMessage("AddCreditCardActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				addingCard = false;
				Bundle args = new Bundle(2);
				args.putString("DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				args.putString("DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(1, args);
				return false;
			}
			return true;
		}
		
		
		/**
		 * Sends the card token to the server to store the card.
		 */
		public void addPaymentCard(String stripeToken)
		{
			Logger.logMessage("AddCreditCardActivity", "addPaymentCard()");
			// A second call while a request is in flight returns at once. Every exit before the
			// enqueue resets the flag so a later tap can retry.
			if(addingCard) return;
			addingCard = true;
			if(activity == null){
				addingCard = false;
				return;
			}
			if(!isNetworkAvailable()){
				addingCard = false;
				return;
			}
			showProgressIndicator();
			
			// teamId and memberId come from the intent or from saved state and are passed as they
			// are, even when null.
			Call<CardAddResponse> call = RequestManager.getInstance().getPaymentService(activity).addPaymentCard(stripeToken,teamId,memberId);
			// The call is tracked in networkCalls, which is not declared in this class. Each
			// callback branch that handles the result removes it, but only when the screen is not
			// finishing.
			networkCalls.add(call);
			call.enqueue(new Callback<CardAddResponse>()
			{

				@Override
				public void onFailure(Call<CardAddResponse> call, Throwable t)
				{
					
					// While paused, the activity is null: only progress and state are reset, and
					// the call is untracked, with no toast.
					if(activity == null && !isFinishing()){
						hideProgressIndicator();
						addingCard = false;
						networkCalls.remove(call);
					}
					
					if(activity != null && !isFinishing()){
						networkCalls.remove(call);
						addingCard = false;
						Logger.logMessage("AddCreditCardActivity", "addPaymentCard(): ERROR Case");
						// A cancelled call ends silently, so only real failures show the network
						// error toast.
						if(!call.isCanceled()){
							ToastUtils.showToastRes(R.string.network_error, activity, false);
						}
						hideProgressIndicator();
					}
				}

				@Override
				public void onResponse(Call<CardAddResponse> call, Response<CardAddResponse> response)
				{
					
					// Same paused-screen handling as in onFailure: state is reset without any
					// message.
					if(activity == null && !isFinishing()){
						hideProgressIndicator();
						addingCard = false;
						networkCalls.remove(call);
					}
					
					if(activity != null && !isFinishing()){
						
						networkCalls.remove(call);
						addingCard = false;
						Logger.logMessage("AddCreditCardActivity", "addPaymentCard(): Success Case");
						hideProgressIndicator();
					
						// For an HTTP error, the error body is parsed into a CommonResponse. Its
						// error message is shown when present, and the generic network error
						// otherwise.
						if(response == null || !response.isSuccessful()){
								if(response != null){
									Logger.logMessage("AddCreditCardActivity", "addPaymentCard(): Un-success Case: "+response.message());
									CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
									if(commonResponse != null && commonResponse.error != null){
										Logger.logMessage("AddCreditCardActivity", "code = "+commonResponse.error.code);
										Logger.logMessage("AddCreditCardActivity", "msg = "+commonResponse.error.msg);
										showMessageText(commonResponse.error.msg);
									}else{
										showMessageRes(R.string.network_error);
									}
								}else{
									Logger.logMessage("AddCreditCardActivity", "addPaymentCard(): Un-success Case");
									showMessageRes(R.string.network_error);
								}
							return;
						} 
						
						CardAddResponse paymentResponse = response.body();
						
						// A successful HTTP response with a null body ends here with progress
						// hidden and no message.
						if(paymentResponse != null){
							
							// The status field in the body is checked apart from the HTTP code.
							// Only 200 counts as stored, and only then does the screen close with
							// RESULT_OK.
							if(paymentResponse.status == 200){
								Logger.logMessage("AddCreditCardActivity", "User Card added");
								showMessageRes(R.string.card_added_success_msg);
								
								if(paymentResponse.card != null){
									Intent data = new Intent();
									// The saved card is returned as Gson JSON. When the body has
									// no card, the caller still gets RESULT_OK but no extra.
									data.putExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL", new Gson().toJson(paymentResponse.card));
									setResult(RESULT_OK, data);
								}else{
									setResult(RESULT_OK);
								}
								
								finish();
		                    }else{
		                    	// Any other status keeps the screen open. A message is shown only
		                    	// when the body carries an error object.
		                    	Logger.logMessage("AddCreditCardActivity", "addPaymentCard(): Success Case: error case");
		                    	if(paymentResponse.error != null){
		                    		Logger.logMessage("AddCreditCardActivity", "code = "+paymentResponse.error.code);
		    	                	Logger.logMessage("AddCreditCardActivity", "msg = "+paymentResponse.error.msg);
		    	                	showMessageText(paymentResponse.error.msg);
		    	                }
		                    }							
						}
					}
				}
			});
			
		}
		
		/**
		 * Set to this in onCreate and onResume, and to null in onPause.
		 */
		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}
	}
	private CardAdder cardAdder;
	
	/**
	 * Kept in a field so the watcher can remove and re-add itself around its own edits.
	 */
	private CardNumberWatcher cardNumberWatcher;
	/**
	 * Set when a scan result arrives; onResume reads it and clears it so the scanned values are
	 * applied once.
	 */
	private boolean cardScanned;
	private EditText cardNumberField;
	/**
	 * The one dialog shown at a time; showCustomDialog dismisses it before replacing it.
	 */
	private AlertDialog dialog;
	/**
	 * Required in pay-now mode. It receives the token and the save-card choice and is returned to
	 * the caller as JSON.
	 */
	private PayNowModel payNowModel;
	/**
	 * In-flight flag for the card-store request, shared by CardAdder's paths and its network
	 * check.
	 */
	private boolean addingCard;
	private boolean showSaveCardOption = false;
	private boolean addCardAndGoToPay = false;
	private String paymentEntity;
	private String teamId;
	private String memberId;
	private boolean autoSaveCard;
	/**
	 * String resource id for the add button's label; -1 keeps the layout's text.
	 */
	private int addCardButtonText = -1;
	
	
	/**
	 * Created lazily; onCreate, onResume and onPause all go through here, so the same instance
	 * gets each activity change.
	 */
	private CardAdder getCardAdder()
	{
		if(cardAdder == null) cardAdder = new CardAdder();
		return cardAdder;
	}
	
	/**
	 * Needs both DIALOG_TITLE and DIALOG_MESSAGE, or it logs and shows nothing. Only id 1 adds an
	 * OK button; any other id gives a dialog with no buttons. The first press of the search key is
	 * consumed.
	 */
	private void showCustomDialog(int dialogId, Bundle dialogParams)
	{
		if(dialogParams == null
				|| !dialogParams.containsKey("DIALOG_TITLE")
				|| !dialogParams.containsKey("DIALOG_MESSAGE")){
			Logger.logMessage("AddCreditCardActivity", "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
		builder.setTitle(dialogParams.getString("DIALOG_TITLE"));
		builder.setMessage(dialogParams.getString("DIALOG_MESSAGE"));
		switch (dialogId){
		case 1:
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Dismisses the dialog held in the field rather than the one passed to the
					// listener.
					AddCreditCardActivity.this.dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		// Dismissing the previous dialog first keeps only one on screen and lets the field track
		// the new one.
		if (dialog != null){
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * The result code is not checked; the scanResult extra decides. The fields are filled in
	 * onResume, which runs after the result is delivered.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_SCAN && data != null && data.hasExtra("io.card.payment.scanResult")){
			scannedCard = data.getParcelableExtra("io.card.payment.scanResult");
			cardScanned = true;
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logLine("AddCreditCardActivity", "onCreate()");
		setContentView(R.layout.activity_add_credit_card);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// Saved state takes precedence over the intent. Each key is read only when present, so
		// missing keys keep the field defaults.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL")){
				String data = savedInstanceState.getString("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL");
				if(!TextUtils.isEmpty(data)){
					payNowModel = new Gson().fromJson(data, PayNowModel.class);
				}
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION")){
				showSaveCardOption = savedInstanceState.getBoolean("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#AUTO_SAVE_CARD")){
				autoSaveCard = savedInstanceState.getBoolean("AddCreditCardActivity#AUTO_SAVE_CARD");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY")){
				addCardAndGoToPay = savedInstanceState.getBoolean("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#PAYMENT_ENTITY")){
				paymentEntity = savedInstanceState.getString("AddCreditCardActivity#PAYMENT_ENTITY");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#TEAM_ID")){
				teamId = savedInstanceState.getString("AddCreditCardActivity#TEAM_ID");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#MEMBER_ID")){
				memberId = savedInstanceState.getString("AddCreditCardActivity#MEMBER_ID");
			}
			if(savedInstanceState.containsKey("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT")){
				addCardButtonText = savedInstanceState.getInt("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT", -1);
			}
			
		}else if(intent != null){
			if(intent.hasExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL")){
				String data = intent.getStringExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL");
				if(!TextUtils.isEmpty(data)){
					payNowModel = new Gson().fromJson(data, PayNowModel.class);
				}
			}
			showSaveCardOption = intent.getBooleanExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
			autoSaveCard = intent.getBooleanExtra("AddCreditCardActivity#AUTO_SAVE_CARD", false);
			addCardAndGoToPay = intent.getBooleanExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", false);
			paymentEntity = intent.getStringExtra("AddCreditCardActivity#PAYMENT_ENTITY");
			teamId = intent.getStringExtra("AddCreditCardActivity#TEAM_ID");
			memberId = intent.getStringExtra("AddCreditCardActivity#MEMBER_ID");
			addCardButtonText = intent.getIntExtra("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT", -1);
		}
		// Pay-now mode cannot work without a model to fill or an entity type to return, so
		// creation fails at once if either is missing.
		if(addCardAndGoToPay){
			if(payNowModel == null) throw new RuntimeException("Payment Model not set");
			if(TextUtils.isEmpty(paymentEntity)) throw new RuntimeException("Payment entity type not set");
		}
		final TextView cardNotesText = (TextView) findViewById(R.id.TextView_card_note );
		// The card note starts visible only when cards are saved automatically; the save checkbox
		// then toggles it.
		cardNotesText.setVisibility(autoSaveCard?View.VISIBLE:View.GONE);
		CheckBox saveCardCheckbox = (CheckBox) findViewById(R.id.CheckBox_save_card_for_future); 
		saveCardCheckbox.setVisibility(showSaveCardOption?View.VISIBLE:View.GONE);
		saveCardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				cardNotesText.setVisibility(isChecked?View.VISIBLE:View.GONE);
				
			}
		});
		
		cardNumberField = (EditText) findViewById(R.id.EditText_card_number);
		this.cardNumberWatcher = new CardNumberWatcher();
		cardNumberField.addTextChangedListener(cardNumberWatcher);
		final EditText monthField = (EditText) findViewById(R.id.EditText_month);
		final EditText yearField = (EditText) findViewById(R.id.EditText_year);
		final EditText cvcField = (EditText) findViewById(R.id.EditText_cvv);
		
		// Moves focus to the year field once the month holds two characters.
		monthField.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if(s.length() == 2){
					yearField.requestFocus();
				}
			}
		});
		
		// Moves focus to the CVC field once the year holds two characters.
		yearField.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				if(s.length() == 2){
					cvcField.requestFocus();
				}
			}
		});
		
		if(addCardButtonText != -1) ((Button)findViewById(R.id.Button_add_card)).setText(addCardButtonText);
		findViewById(R.id.Button_add_card).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiUtils.hideKeyboardOnly(AddCreditCardActivity.this, cardNumberField);
				
				// The terms checkbox must be ticked only outside pay-now mode, where it is
				// visible; in pay-now mode it is hidden and not checked.
				if(!addCardAndGoToPay && !((CheckBox)findViewById(R.id.CheckBox_agree_to_rules)).isChecked()){
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getResources().getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getResources().getString(R.string.accept_terms_and_conditions));
					showCustomDialog(1, b);
					return;
				}
				
				// Progress is shown before the checks. Each failed check hides it again, shows a
				// dialog and focuses the first empty field, in the order number, month, year, CVC.
				showProgressIndicator();
				if(TextUtils.isEmpty(cardNumberField.getText().toString())){
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getString(R.string.please_enter)+" "+getString(R.string.card_number));
					showCustomDialog(1, b);
					cardNumberField.requestFocus();
					hideProgressIndicator();
					return;
				}else if(TextUtils.isEmpty(monthField.getText().toString())){
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getString(R.string.enter_card_expiry_month));
					showCustomDialog(1, b);
					monthField.requestFocus();
					hideProgressIndicator();
					return;
				}else if(TextUtils.isEmpty(yearField.getText().toString())){
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getString(R.string.enter_card_expiry_year));
					showCustomDialog(1, b);
					yearField.requestFocus();
					hideProgressIndicator();
					return;
				}else if(TextUtils.isEmpty(cvcField.getText().toString())){
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getString(R.string.please_enter)+" "+getString(R.string.cvc));
					showCustomDialog(1, b);
					cvcField.requestFocus();
					hideProgressIndicator();
					return;
				}
				// Groups are drawn by spans, not inserted spaces, so the number text passed here
				// holds no grouping spaces.
				final com.stripe.android.model.Card cardParams = new com.stripe.android.model.Card(cardNumberField.getText().toString().trim()
						, Integer.valueOf(monthField.getText().toString().trim())
						, Integer.valueOf(yearField.getText().toString().trim())
						, cvcField.getText().toString().trim());
				
				// Stripe's local validation runs first, so invalid details never reach the
				// network.
				if(cardParams.validateCard()){
					int resId;
					// Accounts whose profile is marked as test use a separate key resource from
					// live accounts.
					if(PreferenceStore.getUserProfile().test){
						resId = R.string.stripe_debug_key;
					}else{
						resId = R.string.com_stripe_publishable_key;
					}
					final String stripePublishKey = getString(resId);
		            new com.stripe.android.Stripe(AddCreditCardActivity.this,
		                    stripePublishKey).createToken(cardParams, new com.stripe.android.TokenCallback()
		                    {
						@Override
						public void onSuccess(Token token)
						{
							hideProgressIndicator();
							// In pay-now mode the card is not stored on the server here. The
							// token, the save choice, the last four digits and the brand go back
							// to the caller.
							if(addCardAndGoToPay){
								Logger.logLine("AddCreditCardActivity", "onSuccess(): Use token, goto pay flow");
								payNowModel.paymentToken = token.getId();
								payNowModel.paymentMethod = 1;
								
								// The checkbox choice counts only when the option is offered and
								// shown; otherwise autoSaveCard decides.
								if(showSaveCardOption && findViewById(R.id.CheckBox_save_card_for_future).getVisibility() == View.VISIBLE){
									payNowModel.saveCard = ((CheckBox)findViewById(R.id.CheckBox_save_card_for_future)).isChecked();
								}else{
									payNowModel.saveCard = autoSaveCard;
								}
								
								Intent data = new Intent();
								data.putExtra("CommonConstants#PAYMENT_ENTITY_TYPE", paymentEntity);
								data.putExtra("CommonConstants#CARD_NUMBER_LAST_4_DIGIT", cardParams.getLast4());
								data.putExtra("CommonConstants#PAYMENT_CARD_BRAND", cardParams.getBrand());
								data.putExtra("CommonConstants#PAYMENT_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
								setResult(RESULT_OK, data);
								finish();
							}else{
								// Otherwise the token goes to CardAdder, which shows progress
								// again and stores the card.
								getCardAdder().addPaymentCard(token.getId());
							}
						}

						@Override
						public void onError(Exception error)
						{
							hideProgressIndicator();
							// With no usable error text, a retry toast is shown; otherwise the
							// error text appears in a dialog.
							if (error == null || TextUtils.isEmpty(error.getLocalizedMessage())) {
								ToastUtils.showToastText(getString(R.string.retry_adding_payment_card),
			                            AddCreditCardActivity.this, false);
							} else {
							
				                Bundle b = new Bundle(2);
				                b.putString("DIALOG_TITLE", getResources().getString(R.string.app_name));
				                b.putString("DIALOG_MESSAGE", error.getLocalizedMessage());
				                showCustomDialog(1, b);
							}
						}
		                    });
				}else{
					// Local validation failed, so a dialog is shown and progress is hidden without
					// contacting the server.
					Bundle b = new Bundle(2);
					b.putString("DIALOG_TITLE", getString(R.string.app_name));
					b.putString("DIALOG_MESSAGE", getString(R.string.invalid_card_detail_msg));
					showCustomDialog(1, b);
					hideProgressIndicator();
				}
			}
		});
		
		TextView textView = (TextView) findViewById(R.id.TextView_agree_to_rules);
		// Pay-now mode hides the terms text and checkbox, matching the skipped terms check in the
		// add button's handler.
		if(addCardAndGoToPay){
			textView.setVisibility(View.GONE);
			findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.GONE);
		}else{
			findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText(UiUtils.boldBracedText(getString(R.string.accept_terms_and_conditions_to_proceed)));
			
			// Tapping the terms text opens the card terms page in the in-app web view.
			textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(AddCreditCardActivity.this, CustomWebViewActivity.class);
					intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
					intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
					startActivity(intent);
				}
			});
		}
		
		findViewById(R.id.TextView_scan_credit_card).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Asks card.io to require and scan the expiry, hide manual entry and keep the app
				// theme. The result comes back through onActivityResult.
				Intent scanIntent = new Intent(AddCreditCardActivity.this, CardIOActivity.class)
				  .putExtra("io.card.payment.requireExpiry", true)
				  .putExtra("io.card.payment.scanExpiry", true)
				  .putExtra("io.card.payment.suppressManual", true)
				  .putExtra("io.card.payment.useCardIOLogo", false)
				  .putExtra("io.card.payment.intentSenderIsPayPal", false)
				  .putExtra("io.card.payment.keepApplicationTheme", true)
				  .putExtra("io.card.payment.guideColor", Color.GREEN);
				
				AddCreditCardActivity.this.startActivityForResult(scanIntent, REQUEST_SCAN );
			}
		});
		
		UiUtils.hideKeyboardOnly(this, cardNumberField);
		// Touching the top container hides the keyboard. Returning false lets the touch continue
		// to other handlers.
		findViewById(R.id.LinearLayout_top_container).setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				UiUtils.hideKeyboardOnly(AddCreditCardActivity.this, cardNumberField);
				return false;
			}
		});
		// Attaches this screen to CardAdder. onResume also does this after each pause.
		getCardAdder().setActivity(this);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.logMessage("AddCreditCardActivity", "onCreateOptionsMenu()");
		// Clears any existing menu items before the superclass handles the menu.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.logLine("AddCreditCardActivity", "onDestroy()");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		Logger.logMessage("AddCreditCardActivity", "onOptionsItemSelected()");
		
		switch (item.getItemId()) {
			// Up navigation just finishes the screen; the item is still passed to the superclass.
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Logger.logLine("AddCreditCardActivity", "onPause()");
		// Detaches the screen so that request callbacks arriving while paused only reset state.
		getCardAdder().setActivity(null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logLine("AddCreditCardActivity", "onResume()");
		getCardAdder().setActivity(this);
		// Applies a pending scan once. Setting the card number runs the watcher, so it is cut to
		// 16 characters and spaced. Expiry fields are left empty when card.io reports 0 or less.
		if(cardScanned){
			cardScanned = false;
			if(scannedCard != null){
				cardNumberField.setText(scannedCard.cardNumber);
				((EditText) findViewById( R.id.EditText_month )).setText(scannedCard.expiryMonth>0?scannedCard.expiryMonth+"":null);
				((EditText) findViewById( R.id.EditText_year )).setText(scannedCard.expiryYear>0?scannedCard.expiryYear+"":null);
				((EditText) findViewById( R.id.EditText_cvv )).setText(scannedCard.cvv);
			}
		}
	}


	/**
	 * Delegates only; none of this screen's fields are written to the persistable bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
	{
		super.onSaveInstanceState(outState, outPersistentState);
	}

	/**
	 * Writes the same keys onCreate reads back. The model is written only when non-null, so a
	 * missing key leaves it null. Typed card details are not saved here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(payNowModel != null){
			outState.putString("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel, PayNowModel.class));
		}
		outState.putBoolean("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", showSaveCardOption);
		outState.putBoolean("AddCreditCardActivity#AUTO_SAVE_CARD", autoSaveCard);
		outState.putBoolean("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", addCardAndGoToPay);
		outState.putString("AddCreditCardActivity#PAYMENT_ENTITY", paymentEntity);
		outState.putString("AddCreditCardActivity#TEAM_ID", teamId);
		outState.putString("AddCreditCardActivity#MEMBER_ID", memberId);
		outState.putInt("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT", addCardButtonText);
	}
}
