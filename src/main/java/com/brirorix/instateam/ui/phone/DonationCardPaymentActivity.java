/*
 * Collects card details for a donation, turns them into a Stripe token, posts the donation to the
 * fundraiser service, and then swaps the form for a success panel that shows a reference number.
 * onCreate loads payNowModel, fundraiserId and goAndDonate from the saved state or the launching
 * intent, then either donates at once or wires up the card form. The pay button checks the fields
 * and builds a Stripe Card; when the token comes back, it is written into payNowModel and
 * DonationPaymentHandler.donate sends the request. The handler holds the activity only between
 * onResume and onPause, and the donating flag blocks overlapping requests.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DonateRequestModel;
import com.brirorix.instateam.model.DonationPaySuccessResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import com.stripe.android.TokenCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DonationCardPaymentActivity extends BaseActivity {
	private static final String TAG = "DonationCardPaymentActivity";

	/**
	 * Set true when donate starts and cleared again on each way out of donate and in its
	 * callbacks; while it is true, further donate calls return without doing anything.
	 */
	private boolean donating;
	/**
	 * Request body for the donation. onCreate throws if it cannot be loaded, the token callback
	 * fills in paymentToken and saveCard before donate, and onSaveInstanceState stores it as JSON
	 * so it survives recreation.
	 */
	private DonateRequestModel payNowModel;
	private EditText cardNumberField;
	/**
	 * Kept in a field so afterTextChanged can detach and reattach this same instance around its
	 * own edits.
	 */
	private CardNumberFormatWatcher cardNumberWatcher;

	/**
	 * When true, onCreate hides the card form and donates straight away with payNowModel as
	 * received.
	 */
	private boolean goAndDonate;
	private String fundraiserId;

	/**
	 * Set by onActivityResult and used by the next onResume, which clears cardScanned so the
	 * scanned values fill the fields only once.
	 */
	private CreditCard scannedCard;
	private boolean cardScanned;

	/**
	 * Only afterTextChanged does any work; it caps the number at 16 characters and attaches a
	 * CardNumberSpacing span to every character.
	 */
	private class CardNumberFormatWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			int length = cardNumberField.length();
			// At 4 characters or fewer nothing is changed, because no group boundary falls inside
			// the text yet.
			if (length > 4) {
				// Editing s inside the callback would call this watcher again; detaching it first
				// stops that re-entry until the edits are done.
				cardNumberField.removeTextChangedListener(cardNumberWatcher);

				// Caps the card number at 16 characters. For example, pasting 19 digits deletes
				// indexes 16 to 18, and length is read again from s, giving 16.
				if (length > 16) {
					s.replace(16, length, "");
					length = s.length();
				}

				// Extra spacing after every fourth digit groups the card number visually
				for (int i = 1; i <= length; i++) {
					// Worked example: with length 16, positions 4, 8 and 12 get a 20-pixel gap on
					// characters 3, 7 and 11, while i = 16 fails i < length, so there is no gap
					// after the last digit. With length 6, only the 4th character gets a gap.
					// Every other character gets a zero-spacing span.
					if (i % 4 == 0 && i > 1 && i < length) {
						s.setSpan(new CardNumberSpacing(20), i-1, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						s.setSpan(new CardNumberSpacing(0), i-1, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				cardNumberField.addTextChangedListener(cardNumberWatcher);
			}
		}
	}

	/**
	 * Draws its character unchanged but reports a wider size, so the extra width shows as blank
	 * space after that character. The text itself never contains spaces, so getText still returns
	 * plain digits.
	 */
	private class CardNumberSpacing extends ReplacementSpan {
		private int spacing;

		public CardNumberSpacing(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
			// Draws at x with no offset, so the extra width from getSize falls to the right of the
			// glyph.
			canvas.drawText(text, start, end, x, y, paint);
		}

		@Override
		public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// The width is spacing plus each glyph width truncated to int; for example, a glyph
			// 9.7 pixels wide with spacing 20 reports 29. The font metrics object fm is not
			// modified.
			int count = end - start;
			int width = spacing;
			float[] w = new float[count];
			paint.getTextWidths(text, start, end, w);
			for (float wWidth : w) {
				width += (int) wWidth;
			}
			return width;
		}
	}

	/**
	 * Sends the donation request. The activity field doubles as an "attached" marker: it is null
	 * while the screen is paused, and the network check and donate do nothing without it.
	 */
	public class DonationPaymentHandler {
		private Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Returns false when no activity is attached. When the device is offline it also hides the
		 * progress overlay, clears donating so a later tap can retry, shows a dialog and returns
		 * false. Otherwise it returns true.
		 */
		private boolean isNetworkAvailable28() {
			Activity activity = this.activity;
			if (activity != null) {
				if (!NetworkUtils.isConnected(activity)) {
					Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
					hideProgressIndicator();
					donating = false;
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
							.setMessage(R.string.network_not_available_msg)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
								}
							}));
					return false;
				}
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Only one request runs at a time, guarded by donating. The request uses fundraiserId and
		 * payNowModel as they are at the moment of the call. Each path that does not enqueue a
		 * call clears donating again.
		 */
		void donate() {
			Logger.logMessage(TAG, "donate()");
			if (!donating) {
				donating = true;
				final Activity activity = this.activity;
				if (activity != null) {
					if (isNetworkAvailable28()) {
						showProgressIndicator();
						final Call<DonationPaySuccessResponse> call = RequestManager.getInstance()
								.getFundraiserService(activity)
								.donate(fundraiserId, payNowModel);
						// Tracked in networkCalls while the call is in flight; the callbacks
						// remove it again.
						networkCalls.add(call);

						call.enqueue(new Callback<DonationPaySuccessResponse>() {
							@Override
							public void onFailure(Call<DonationPaySuccessResponse> call, Throwable t) {
								// The callbacks check the handler's activity, not the outer
								// instance. If the result arrives while paused and the screen is
								// not finishing, only the overlay, the flag and the call list are
								// reset, and no dialog is shown.
								if (DonationPaymentHandler.this.activity == null && !isFinishing()) {
									hideProgressIndicator();
									donating = false;
									networkCalls.remove(call);
								}

								if (DonationPaymentHandler.this.activity != null && !isFinishing()) {
									networkCalls.remove(call);
									donating = false;

									Logger.logMessage(TAG, "donate(): ERROR Case");
									// A cancelled call ends silently; any other failure shows the
									// generic network error.
									if (!call.isCanceled()) {
										showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
												.setMessage(R.string.network_error)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														alertDialog.dismiss();
													}
												}));
									}
									hideProgressIndicator();
								}
							}

							@Override
							public void onResponse(Call<DonationPaySuccessResponse> call, Response<DonationPaySuccessResponse> response) {
								if (DonationPaymentHandler.this.activity == null && !isFinishing()) {
									hideProgressIndicator();
									donating = false;
									networkCalls.remove(call);
								}

								if (DonationPaymentHandler.this.activity != null && !isFinishing()) {
									networkCalls.remove(call);
									donating = false;
									Logger.logMessage(TAG, "donate(): Success Case");

									// There are three outcomes: an HTTP success whose body has
									// status 200 shows the success panel; an HTTP success with any
									// other status shows the body's error; a non-2xx response
									// shows an error parsed from errorBody.
									if (response != null && response.isSuccessful()) {
										DonationPaySuccessResponse paySuccessResponse = response.body();
										if (paySuccessResponse != null) {
											// The status field inside the body is checked
											// separately, because an HTTP success can still carry
											// a failed donation.
											if (paySuccessResponse.status == 200) {
												Logger.logMessage(TAG, "Payment Done");
												hideProgressIndicator();

												// Turning off Up navigation and setting RESULT_OK
												// here means the caller receives success however the
												// screen is closed afterwards.
												getSupportActionBar().setDisplayHomeAsUpEnabled(false);
												getSupportActionBar().setTitle(R.string.success);
												setResult(RESULT_OK);

												// The form and pay button are hidden and the success
												// container is shown in their place, all in the same
												// layout.
												findViewById(R.id.ScrollView).setVisibility(View.GONE);
												findViewById(R.id.TextView_pay_now_action).setVisibility(View.GONE);
												findViewById(R.id.ScrollView_payment_success_container).setVisibility(View.VISIBLE);
												final TextView textView = (TextView) findViewById(R.id.TextView_reference_number);
												final TextView copyBtn = (TextView) findViewById(R.id.TextView_copy_reference_number);
												// The reference line and the copy button appear only
												// when a non-empty reference number came back;
												// otherwise both are hidden.
												if (paySuccessResponse.paymentDetails != null &&
														!TextUtils.isEmpty(paySuccessResponse.paymentDetails.referenceNumber)) {
													textView.setVisibility(View.VISIBLE);
													copyBtn.setVisibility(View.VISIBLE);
													textView.setText(UiUtils.toSpannedHtml(String.format(getResources().getString(R.string.reference_number_x),
															paySuccessResponse.paymentDetails.referenceNumber)));
													// Held in a final local so the click listener can
													// put it on the clipboard as plain text.
													final String ref = paySuccessResponse.paymentDetails.referenceNumber;
													copyBtn.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															ClipboardManager clipboard = (ClipboardManager)
																	DonationPaymentHandler.this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
															ClipData clip = ClipData.newPlainText(DonationPaymentHandler.this.activity.getString(R.string.copied_text),
																	ref);
															clipboard.setPrimaryClip(clip);
															ToastUtils.showToastRes(R.string.reference_number_copied, DonationCardPaymentActivity.this, false);
														}
													});
												} else {
													textView.setVisibility(View.GONE);
													copyBtn.setVisibility(View.GONE);
												}

												// Done only finishes, because RESULT_OK was already
												// set above.
												findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														finish();
													}
												});
											} else {
												Logger.logMessage(TAG, "donate(): Success Case: error case");
												// Without an error object the user sees no dialog;
												// only the progress overlay is hidden below.
												if (paySuccessResponse.error != null) {
													Logger.logMessage(TAG, "code = " + paySuccessResponse.error.code);
													Logger.logMessage(TAG, "msg = " + paySuccessResponse.error.msg);
													final int errorCode = paySuccessResponse.error.code;
													showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
															.setMessage(paySuccessResponse.error.msg)
															.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	alertDialog.dismiss();
																	// For error code 5005, dismissing the dialog also
																	// sets RESULT_OK and closes the screen; any other
																	// code only dismisses the dialog and leaves the form
																	// open.
																	if (errorCode == 5005) {
																		setResult(RESULT_OK);
																		finish();
																	}
																}
															}));


												}

												hideProgressIndicator();
											}
										} else {
											// A successful HTTP response with no body only hides
											// the progress overlay and shows no message.
											hideProgressIndicator();
										}
									} else {
										hideProgressIndicator();

										if (response != null) {
											Logger.logMessage(TAG, "donate(): Un-success Case: " + response.message());
											// The error body is parsed into a CommonResponse; if
											// it has no error object, or there is no response at
											// all, the generic payment-failed message is shown
											// instead.
											CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
											if (commonResponse != null && commonResponse.error != null) {
												Logger.logMessage(TAG, "code = " + commonResponse.error.code);
												Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
												final int errorCode = commonResponse.error.code;
												showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
														.setMessage(commonResponse.error.msg)
														.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																alertDialog.dismiss();
																if (errorCode == 5005) {
																	setResult(RESULT_OK);
																	finish();
																}
															}
														}));
											} else {
												showMessageRes(R.string.network_error_donation_payment_failed);
											}
										} else {
											Logger.logMessage(TAG, "donate(): Un-success Case");
											showMessageRes(R.string.network_error_donation_payment_failed);
										}
									}
								}
							}
						});
					} else {
						donating = false;
					}
				} else {
					donating = false;
				}
			}
		}
	}

	/**
	 * Created lazily and reused, so the pay flow, onResume and onPause all act on one handler and
	 * its shared activity reference.
	 */
	private DonationPaymentHandler paymentHandler;
	private DonationPaymentHandler getPaymentHandler() {
		if (paymentHandler == null) {
			paymentHandler = new DonationPaymentHandler();
		}
		return paymentHandler;
	}

	@Override
	public void showProgressIndicator() {
		super.showProgressIndicator();
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			ImageView disableBackground = (ImageView)findViewById(R.id.ImageView_disable_bg);
			if (disableBackground != null) {
				disableBackground.setVisibility(View.VISIBLE);
			}

			TextView progressMessage = (TextView)findViewById(R.id.TextView_pay_progress);
			if (progressMessage != null) {
				progressMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void hideProgressIndicator() {
		super.hideProgressIndicator();
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			ImageView disableBackground = (ImageView)findViewById(R.id.ImageView_disable_bg);
			if (disableBackground != null) {
				disableBackground.setVisibility(View.GONE);
			}

			TextView progressMessage = (TextView)findViewById(R.id.TextView_pay_progress);
			if (progressMessage != null) {
				progressMessage.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");

		setContentView(R.layout.activity_donation_card_payment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Saved state takes priority over the intent, so a recreated screen keeps the model stored
		// by onSaveInstanceState, including any token fields already set.
		if (savedInstanceState != null) {
			String payNowJson = savedInstanceState.getString("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL");
			if (!TextUtils.isEmpty(payNowJson)) {
				payNowModel = new Gson().fromJson(payNowJson, DonateRequestModel.class);
			}
			fundraiserId = savedInstanceState.getString("DonationCardPaymentActivity#FUNDRAISER_ID");
			goAndDonate = savedInstanceState.getBoolean("DonationCardPaymentActivity#CARD_SELECTED_GO_AND_DONATE");
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				String payNowJson = intent.getStringExtra("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL");
				if (!TextUtils.isEmpty(payNowJson)) {
					payNowModel = new Gson().fromJson(payNowJson, DonateRequestModel.class);
				}
				fundraiserId = intent.getStringExtra("DonationCardPaymentActivity#FUNDRAISER_ID");
				goAndDonate = intent.getBooleanExtra("DonationCardPaymentActivity#CARD_SELECTED_GO_AND_DONATE", false);
			}
		}

		// The screen cannot work without a model, so a launch with neither saved state nor the
		// JSON extra fails right here.
		if (payNowModel == null) {
			throw new RuntimeException("Payment Model not set");
		}

		// In go-and-donate mode the card form is skipped and payNowModel is sent as received. The
		// activity is attached first because onResume has not run yet, and donate does nothing
		// without it.
		if (goAndDonate) {
			findViewById(R.id.ScrollView).setVisibility(View.GONE);
			findViewById(R.id.TextView_pay_now_action).setVisibility(View.GONE);

			getPaymentHandler().setActivity(this);
			getPaymentHandler().donate();
		} else {
			// In form mode the form and pay button are shown and the success panel is hidden. The
			// pay button reads pay_now_x filled with the currency symbol followed by the formatted
			// amount.
			findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
			findViewById(R.id.TextView_pay_now_action).setVisibility(View.VISIBLE);
			findViewById(R.id.ScrollView_payment_success_container).setVisibility(View.GONE);

			((TextView)findViewById(R.id.TextView_pay_now_action)).setText(String.format(getResources().getString(R.string.pay_now_x),
					payNowModel.mCurrencySymbol + UiUtils.formatMoney(payNowModel.amount)));

			cardNumberField = (EditText)findViewById(R.id.EditText_card_number);
			cardNumberWatcher = new CardNumberFormatWatcher();
			// Attached once here; setText calls later, such as filling in a scanned card in
			// onResume, also pass through it and get grouped and capped.
			cardNumberField.addTextChangedListener(cardNumberWatcher);

			final EditText monthField = (EditText)findViewById(R.id.EditText_month);
			final EditText yearField = (EditText)findViewById(R.id.EditText_year);
			final EditText cvvField = (EditText)findViewById(R.id.EditText_cvv);

			// Moves focus from month to year once exactly two characters are present; the year
			// field below moves on to CVV the same way.
			monthField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() == 2) {
						yearField.requestFocus();
					}
				}
			});

			yearField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() == 2) {
						cvvField.requestFocus();
					}
				}
			});

			UiUtils.hideKeyboardOnly(this, (EditText)findViewById(R.id.EditText_card_number));

			// Checks run in a fixed order: terms checkbox, card number, month, year, CVV. The
			// first failing check shows a dialog, focuses its field where there is one, and stops.
			findViewById(R.id.TextView_pay_now_action).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtils.hideKeyboardOnly(DonationCardPaymentActivity.this, (EditText)findViewById(R.id.EditText_card_number));

					if (!((CheckBox)findViewById(R.id.CheckBox_agree_to_rules)).isChecked()) {

						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.accept_terms_and_conditions)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
						return;
					}

					if (TextUtils.isEmpty(cardNumberField.getText().toString())) {

						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(getString(R.string.please_enter) + " " + getString(R.string.card_number))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
						cardNumberField.requestFocus();
					} else if (TextUtils.isEmpty(monthField.getText().toString())) {

						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.enter_card_expiry_month)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
						monthField.requestFocus();
					} else if (TextUtils.isEmpty(yearField.getText().toString())) {

						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.enter_card_expiry_year)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
						yearField.requestFocus();
					} else if (TextUtils.isEmpty(cvvField.getText().toString())) {

						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(getString(R.string.please_enter) + " " + getString(R.string.cvc))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
									}
								}));
						cvvField.requestFocus();
					} else {
						// Progress is shown before local validation, so each later path, whether
						// invalid, token success or token error, hides it again.
						showProgressIndicator();
						// Month and year are parsed to integers, while card number and CVC are
						// passed as trimmed strings; the number contains no spaces, since grouping
						// is done only by spans.
						Card params = new Card(cardNumberField.getText().toString().trim(),
								Integer.valueOf(monthField.getText().toString().trim()),
								Integer.valueOf(yearField.getText().toString().trim()),
								cvvField.getText().toString().trim());

						// Stripe's local check runs before any token request is made.
						if (!params.validateCard()) {

							showAlertDialog(createAlertDialogBuilder()
									.setTitle(R.string.app_name)
									.setMessage(R.string.invalid_card_detail_msg)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alertDialog.dismiss();
										}
									}));
							hideProgressIndicator();
							return;
						}
						String publishableKey = "";
						// The key is chosen by the user profile's test flag: the debug key
						// resource when it is set, otherwise the publishable key resource.
						if (PreferenceStore.getUserProfile().test) {
							publishableKey = getString(R.string.stripe_debug_key);
						} else {
							publishableKey = getString(R.string.com_stripe_publishable_key);
						}
						// createToken works asynchronously and reports back through the callback
						// below.
						Stripe task = new Stripe(DonationCardPaymentActivity.this, publishableKey);
						task.createToken(params, new TokenCallback() {
							@Override
							public void onSuccess(Token token) {
								// The overlay is hidden here because donate shows its own once it
								// passes the network check.
								hideProgressIndicator();
								Logger.logLine(TAG, "onSuccess(): Making payment");
								// The token id and the save-card choice are written into
								// payNowModel before donate, so they are sent in the request.
								payNowModel.paymentToken = token.getId();
								payNowModel.saveCard = ((CheckBox) findViewById(R.id.CheckBox_save_card_for_future)).isChecked();
								getPaymentHandler().donate();
							}

							@Override
							public void onError(Exception error) {
								hideProgressIndicator();
								// Shows the exception's message when there is one; otherwise it
								// shows a retry toast.
								if (error != null && !TextUtils.isEmpty(error.getLocalizedMessage())) {
									showAlertDialog(createAlertDialogBuilder()
											.setTitle(R.string.app_name)
											.setMessage(error.getLocalizedMessage())
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													alertDialog.dismiss();
												}
											}));
								} else {
									ToastUtils.showToast(getString(R.string.retry_adding_payment_card), DonationCardPaymentActivity.this, false);
								}
							}
						});
					}
				}
			});

			// The terms checkbox and its label are always shown in form mode. Tapping the label
			// opens the terms URL in the in-app web view.
			findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
			TextView acceptTerms = (TextView)findViewById(R.id.TextView_agree_to_rules);
			acceptTerms.setVisibility(View.VISIBLE);
			acceptTerms.setText(UiUtils.toSpannedHtml(getString(R.string.accept_terms_and_conditions_to_proceed)));
			acceptTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DonationCardPaymentActivity.this, CustomWebViewActivity.class);
					intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
					intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.cardTermsUrl());
					startActivity(intent);
				}
			});

			// Returns false so the scroll view still handles the touch after the keyboard is
			// hidden.
			findViewById(R.id.ScrollView).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					UiUtils.hideKeyboardOnly(DonationCardPaymentActivity.this, (EditText) findViewById(R.id.EditText_card_number));
					return false;
				}
			});

			// Starts card scanning with request code 1, requiring an expiry date and allowing no
			// manual entry; the result comes back in onActivityResult.
			findViewById(R.id.TextView_scan_credit_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent scanIntent = new Intent(DonationCardPaymentActivity.this, CardIOActivity.class)
							.putExtra("io.card.payment.requireExpiry", true)
							.putExtra("io.card.payment.scanExpiry", true)
							.putExtra("io.card.payment.suppressManual", true)
							.putExtra("io.card.payment.useCardIOLogo", false)
							.putExtra("io.card.payment.intentSenderIsPayPal", false)
							.putExtra("io.card.payment.keepApplicationTheme", true)
							.putExtra("io.card.payment.guideColor", Color.GREEN);
					startActivityForResult(scanIntent, 1);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, and resultCode is not checked: the presence of the
		// scanResult extra alone decides whether a card is stored.
		if (requestCode == 1) {
			// Card Scan completed
			// Get the scanned card info.
			if (data != null && data.hasExtra("io.card.payment.scanResult")) {
				// Fields are not filled here; the onResume that follows the return copies the
				// stored card into them.
				scannedCard = data.getParcelableExtra("io.card.payment.scanResult");
				cardScanned = true;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	public void onDestroy() {
		// Resets the payment service in RequestManager before the base teardown runs.
		RequestManager.getInstance().resetPaymentService();
		super.onDestroy();
		Logger.logLine(TAG, "onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first press of Search and a long press of Menu are consumed. Back finishes the
		// screen and is still passed on to the base class.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			//Back button pressed
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		int itemId = item.getItemId();

		// Up finishes the screen, and the item is still passed on to the base class.
		if (itemId == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logLine(TAG, "onPause()");
		// Detaching here makes in-flight callbacks skip dialogs and success-panel updates while
		// paused.
		getPaymentHandler().setActivity(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine(TAG, "onResume()");

		// Reattaching lets later callbacks update the screen again. Attaching also happens in
		// onCreate for go-and-donate mode, which sends before onResume.
		getPaymentHandler().setActivity(this);

		// cardScanned can only become true through the scan button, which is wired only in form
		// mode, so cardNumberField exists here. A month or year of 0 or less clears its field; a
		// scanned month of 7 becomes "7", which has one character and so does not move focus to
		// the year field.
		if (cardScanned) {
			cardScanned = false;
			if (scannedCard != null) {
				// This setText runs CardNumberFormatWatcher, so a scanned number is grouped and
				// capped just like typed input.
				cardNumberField.setText(scannedCard.cardNumber);
				((EditText)findViewById(R.id.EditText_month))
						.setText(scannedCard.expiryMonth > 0 ? "" + scannedCard.expiryMonth : null);
				((EditText)findViewById(R.id.EditText_year))
						.setText(scannedCard.expiryYear > 0 ? "" + scannedCard.expiryYear : null);
				((EditText)findViewById(R.id.EditText_cvv))
						.setText(scannedCard.cvv);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (payNowModel != null) {
			outState.putString("DonationCardPaymentActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel, DonateRequestModel.class));
		}
		outState.putString("DonationCardPaymentActivity#FUNDRAISER_ID", fundraiserId);
		outState.putBoolean("DonationCardPaymentActivity#CARD_SELECTED_GO_AND_DONATE", goAndDonate);
	}
}
