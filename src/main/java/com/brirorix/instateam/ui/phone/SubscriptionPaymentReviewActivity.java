/*
 * Reviews and pays for selected subscription items: it reads a pay-now model, the selected
 * invoices and optionally a list of payment methods from saved state or launch extras, lists the
 * invoices and method rows, shows a fee breakdown and drives the payment. The inner PaymentWorker
 * runs the Retrofit requests for the method list, fee calculation, saved-card lookup, pay-now and
 * PayPal execution. Each of these requests first checks the outer isProcessing flag and returns
 * early while another request holds it. Results from the card screens and the PayPal web view
 * arrive in onActivityResult, which only stores them; onResume acts on them after reattaching the
 * worker. The payable amount is carried as the tag of the payable-amount TextView and read back
 * when paying.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Invoice;
import com.brirorix.instateam.model.ItemPriceDetailResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PayPalExecuteRequest;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.PaymentMethodResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.post.RequestPaymentItemMethod;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionPaymentReviewActivity extends BaseActivity {

	/**
	 * Request body for the payment. Selecting a method and calculatePaymentAmount set its
	 * paymentMethod, payForInvoice overwrites its amount from the payable-amount tag,
	 * loadPaymentCards clears saveCard, and a card-screen result in onResume replaces the whole
	 * object with the JSON that screen returns.
	 */
	private PayNowModel payNowModel;
	/**
	 * Methods that the user can choose from. They come from extras or saved state when
	 * renderFromItemCache is set, and otherwise from the getPaymentMethods response, which
	 * replaces this list.
	 */
	private ArrayList<PaymentMethod> paymentMethods;
	/**
	 * When true, method rows are built from the passed-in paymentMethods and onCreate finishes if
	 * that list is null or empty. When false, the list is fetched from the server.
	 */
	private boolean renderFromItemCache;

	/**
	 * Invoices shown as item rows; calculatePaymentAmount also reads their ids to build its
	 * request.
	 */
	private SelectedItems selectedItems;

	/**
	 * Set to "subscriptionitem" in onCreate and passed to both card screens and to the PayPal
	 * execute call.
	 */
	private String paymentEntity;

	/**
	 * The last card digits and cardBrand are filled from the card screen's result; the saved-card
	 * row is shown only when both are non-empty.
	 */
	private String cardNumberLast4 = null;
	private String cardBrand = null;
	/**
	 * Busy flag shared by every PaymentWorker request and by the Make Payment click. It is set
	 * before a request is sent and cleared in that request's callbacks or when a precondition
	 * fails.
	 */
	private boolean isProcessing;

	/**
	 * Set in onActivityResult and consumed once in onResume. At most one of the two pending flags
	 * is handled per resume because onResume checks them with else-if.
	 */
	private boolean pendingPaymentMethodResult;
	private boolean pendingPayPalExecute;
	/**
	 * Transaction id from a successful PayPal pay-now response, sent back together with the payer
	 * id and token when the payment is executed.
	 */
	private String paypalTransactionId;
	/**
	 * The last OK result Intent from a card screen or the PayPal web view; onResume reads it only
	 * while a pending flag is set.
	 */
	private Intent resultIntent;

	/**
	 * Created lazily by getPaymentWorker; always reach it through that method, never through this
	 * field directly.
	 */
	private PaymentWorker paymentWorker;

	/**
	 * Reset at the start of each calculatePaymentAmount call and set only when a fee response
	 * carries payment details. The Proceed click uses it to decide whether to compute fees first
	 * or go straight on to cards or payment.
	 */
	private boolean feesCalculated;
	private boolean canManagePayment;
	/**
	 * When true, card lookups and the card screen get a null member id, so the cards fetched are
	 * not tied to payNowModel.memberId.
	 */
	private boolean isGetSelfCard;

	/**
	 * Switches the method area to the saved-card row, but only when both brand and last digits are
	 * set; otherwise nothing changes. The brand icon is chosen by exact, case-sensitive match, so
	 * "visa" or any unlisted brand gets the plain white card icon.
	 */
	private void showSavedCardSummary() {

		if(!TextUtils.isEmpty(cardNumberLast4) && !TextUtils.isEmpty(cardBrand))
		{
			findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(cardBrand)) {
				if (cardBrand.equals("Visa"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_visa));
				else if (cardBrand.equals("American Express"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_american_express));
				else if (cardBrand.equals("Diners Club"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_diners_club));
				else if (cardBrand.equals("Discover"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_discover));
				else if (cardBrand.equals("JCB"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_jcb));
				else if (cardBrand.equals("MasterCard"))
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_mastercard));
				else
					((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));
			} else
				((ImageView) (findViewById(R.id.ImageView_card_brand))).setImageDrawable(getResources().getDrawable(R.drawable.ic_card_white));

			((TextView) (findViewById(R.id.TextView_card_number))).setText(String.format(getResources().getString(
					R.string.credit_card_short_number_x), cardNumberLast4));
		}
	}

	/**
	 * Shows the full-screen wait image and spinner; only executePayPalPayment uses this pair,
	 * together with the shared progress indicator.
	 */
	private void showLoading() {
		findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);
		findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
		findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
	}

	/**
	 * Ends the flow: sets RESULT_OK so the caller sees success even if the user leaves with Back,
	 * retitles the toolbar and replaces the payment form with the success container.
	 */
	private void showPaymentSuccess(String referenceNumber) {
		setResult(RESULT_OK);

		getSupportActionBar().setTitle(R.string.success);

		findViewById(R.id.RelativeLayout_payment_ui_container).setVisibility(View.GONE);
		findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.VISIBLE);

		final TextView referenceNumView = (TextView) findViewById(R.id.TextView_reference_number);
		final TextView copyRefNumView = (TextView) findViewById(R.id.TextView_copy_reference_number);

		// An empty or null reference hides both the reference text and its copy link, so there is
		// nothing to copy.
		if (!TextUtils.isEmpty(referenceNumber)) {

			referenceNumView.setVisibility(View.VISIBLE);
			referenceNumView.setText(String.format(getResources().getString(R.string.reference_number_x), referenceNumber));

			copyRefNumView.setVisibility(View.VISIBLE);
			// Copies the reference as a plain-text clip, labelled with the copied_text string, and
			// confirms it with a toast.
			copyRefNumView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), referenceNumber);
					clipboard.setPrimaryClip(clip);
					ToastUtils.showToast(R.string.reference_number_copied, SubscriptionPaymentReviewActivity.this, false);
				}
			});

		} else {

			referenceNumView.setVisibility(View.GONE);
			copyRefNumView.setVisibility(View.GONE);
		}
	}

	/**
	 * Request code 1 is used by both card screens started in loadPaymentCards, and 2 by the PayPal
	 * web view started in payForInvoice. Only OK results with data are kept. The work is deferred
	 * to onResume because onPause has detached the worker, and its requests return early while the
	 * activity reference is null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Logger.logMessage("SubscriptionPaymentReviewActivity", "onActivityResult(): REQUEST_CODE_MAKE_PAYMENT");
			if (data != null) {
				resultIntent = data;
				pendingPaymentMethodResult = true;
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			Logger.logMessage("SubscriptionPaymentReviewActivity", "onActivityResult(): REQUEST_CODE_PAYPAL_PAY_EXECUTE");
			if (data != null) {
				resultIntent = data;
				pendingPayPalExecute = true;
			}
		}
	}

	/**
	 * Lazy accessor, so onActivityResult, onPause and onResume all reach the same worker as the
	 * click handlers.
	 */
	private PaymentWorker getPaymentWorker() {
		if (paymentWorker == null)
			paymentWorker = new PaymentWorker();

		return paymentWorker;
	}

	/**
	 * Builds the whole screen. It loads state, finishes early when required data is missing,
	 * attaches the worker, then wires the invoice rows, terms link, Proceed, method rows, Make
	 * Payment and Done. Any path that fetches methods or computes fees starts network work before
	 * this method returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logLine("SubscriptionPaymentReviewActivity", "onCreate()");

		setContentView(R.layout.activity_subscription_payment_review);

		initActionBar();

		// On recreation the saved bundle is used instead of the launch Intent. Only this branch
		// redraws the card summary, because saved card details exist only in that bundle.
		if (savedInstanceState != null) {

			String strPayNowModelJson = savedInstanceState.getString("SubscriptionPaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL");
			if (!TextUtils.isEmpty(strPayNowModelJson))
				payNowModel = new Gson().fromJson(strPayNowModelJson, PayNowModel.class);

			cardNumberLast4 = savedInstanceState.getString("SubscriptionPaymentReviewActivity#CARD_NUMBER_LAST_4_DIGIT");
			cardBrand = savedInstanceState.getString("SubscriptionPaymentReviewActivity#CARD_BRAND");
			renderFromItemCache = savedInstanceState.getBoolean("SubscriptionPaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE");
			canManagePayment = savedInstanceState.getBoolean("SubscriptionPaymentReviewActivity#CAN_MANAGE_PAYMENT");
			isGetSelfCard = savedInstanceState.getBoolean("SubscriptionPaymentReviewActivity#IS_GET_SELF_CARD");

			String strPaymentMethodsJson = savedInstanceState.getString("SubscriptionPaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON");
			if (!TextUtils.isEmpty(strPaymentMethodsJson))
				paymentMethods = new Gson().fromJson(strPaymentMethodsJson, new TypeToken<ArrayList<PaymentMethod>>() {
				}.getType());

			String strSelectedItems = savedInstanceState.getString("SubscriptionPaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL");
			if (!TextUtils.isEmpty(strSelectedItems))
				selectedItems = new Gson().fromJson(strSelectedItems, SelectedItems.class);

			showSavedCardSummary();

		} else {
			Intent intent = getIntent();
			if (intent != null) {

				String strPayNowModelJson = intent.getStringExtra("SubscriptionPaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL");
				if (!TextUtils.isEmpty(strPayNowModelJson))
					payNowModel = new Gson().fromJson(strPayNowModelJson, PayNowModel.class);

				renderFromItemCache = intent.getBooleanExtra("SubscriptionPaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
				canManagePayment = intent.getBooleanExtra("SubscriptionPaymentReviewActivity#CAN_MANAGE_PAYMENT", false);
				isGetSelfCard = intent.getBooleanExtra("SubscriptionPaymentReviewActivity#IS_GET_SELF_CARD", false);

				String strPaymentMethodsJson = intent.getStringExtra("SubscriptionPaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON");
				if (!TextUtils.isEmpty(strPaymentMethodsJson))
					paymentMethods = new Gson().fromJson(strPaymentMethodsJson, new TypeToken<ArrayList<PaymentMethod>>() {
					}.getType());

				String strSelectedItems = intent.getStringExtra("SubscriptionPaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL");
				if (!TextUtils.isEmpty(strSelectedItems))
					selectedItems = new Gson().fromJson(strSelectedItems, SelectedItems.class);
			}
		}

		// The cached path has nothing to render without methods, so the screen closes instead of
		// showing an empty choice.
		if (renderFromItemCache) {
			if (paymentMethods == null || paymentMethods.isEmpty()) {
				Logger.logMessage("SubscriptionPaymentReviewActivity", "onCreate(): Payment method not set.");
				finish();
				return;
			}
		}

		// Every later step reads payNowModel (currency, amount, team id), so the screen closes
		// when it could not be parsed or was absent.
		if (payNowModel == null) {
			Logger.logMessage("SubscriptionPaymentReviewActivity", "onCreate(): Payment model not set.");
			finish();
			return;
		}

		paymentEntity = "subscriptionitem";

		// The landing page is changed only for a caller that can manage payment and is not paying
		// with its own card.
		if (!isGetSelfCard && canManagePayment)
			payNowModel.landingPage = 2;

		// Attaches the worker before the fee or method requests below, which return early while
		// the activity reference is null.
		getPaymentWorker().setActivity(this);

		LinearLayout selectedItemContainer = (LinearLayout) findViewById(R.id.LinearLayout_selected_items_container);
		// The heading and separator are shown only when there is at least one invoice, so an empty
		// selection leaves that section hidden.
		if (selectedItems != null && selectedItems.invoices != null && !selectedItems.invoices.isEmpty()) {

			findViewById(R.id.LinearLayout_selected_item_list_heading).setVisibility(View.VISIBLE);
			findViewById(R.id.View_separator1).setVisibility(View.VISIBLE);

			// Each row shows the invoice name and its own amount with the currency symbol
			// prepended. Tapping a row opens the invoice details with the invoice's payments as
			// JSON when there are any, its paid state, and the overall pay-now amount written as
			// symbol, space, amount.
			for (final Invoice invoice : selectedItems.invoices) {

				View itemLayout = getLayoutInflater().inflate(R.layout.layout_item_summary, null, false);
				((TextView) (itemLayout.findViewById(R.id.TextView_item_name_value))).setText(invoice.displayName);
				((TextView) (itemLayout.findViewById(R.id.TextView_item_price_value))).setText(payNowModel.currencySymbol
						+ UiUtils.formatMoney(invoice.amount));

				selectedItemContainer.addView(itemLayout);
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(SubscriptionPaymentReviewActivity.this, InvoiceInfoActivity.class);

						if (invoice.payments != null && !invoice.payments.isEmpty())
							intent.putExtra("InvoiceInfoActivity#JSON_EXTRA_INVOICE_PAYMENTS_MODEL", new Gson().toJson(invoice.payments));

						intent.putExtra("InvoiceInfoActivity#PAID_INVOICE", invoice.isPaid());
						intent.putExtra("InvoiceInfoActivity#CURRENCY_SYMOBOL", payNowModel.currencySymbol);
						intent.putExtra("InvoiceInfoActivity#INVOICE_AMOUNT", payNowModel.currencySymbol + " "
								+ UiUtils.formatMoney(payNowModel.amount));

						startActivity(intent);
					}
				});
			}
		}
		TextView termsTxtView = (TextView) findViewById(R.id.TextView_terms_and_conditions);
		termsTxtView.setText(UiUtils.toSpannedHtml(getString(R.string.read_terms_and_conditions)));

		// Opens the card terms page in the app's web view; the agree-to-rules text below forwards
		// its clicks here.
		termsTxtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubscriptionPaymentReviewActivity.this, CustomWebViewActivity.class);
				intent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
				intent.putExtra("CustomWebviewFragment#web_url", AppConfig.cardTermsUrl());
				startActivity(intent);
			}
		});

		findViewById(R.id.ImageView_payment_hint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageRes(R.string.payment_note_for_payee);
			}
		});

		// Starting state: success and fee summary hidden and Proceed shown; the method-loading
		// code below may override this.
		findViewById(R.id.RelativeLayout_payment_success_container).setVisibility(View.GONE);
		findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.GONE);
		findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);

		// Acts on the first checked method row only. For a card or PayPal without fees yet, it
		// asks for fees with proceedAfterCal set; when the fees arrive the worker clicks Proceed
		// again, and this second pass loads saved cards or pays. Any other method just shows its
		// name and the summary and hides Proceed.
		findViewById(R.id.Button_proceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean methodSelected = false;

				LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(R.id.LinearLayout_payment_option_container);

				for (int idx = 0; idx < paymentOptionsContainer.getChildCount(); idx++) {
					// Rows carry their PaymentMethod as the view tag, and their checkboxes are set
					// only by code, since the rows themselves handle clicks.
					if (((CheckBox) (paymentOptionsContainer.getChildAt(idx).findViewById(R.id.CheckBox_method))).isChecked()) {

						methodSelected = true;
						PaymentMethod method = (PaymentMethod) paymentOptionsContainer.getChildAt(idx).getTag();

						if (method.isCreditCard()) {
							if (!feesCalculated)
								getPaymentWorker().calculatePaymentAmount(method.code, true);
							else getPaymentWorker().loadPaymentCards();
						} else if (method.isPayPal()) {
							if (!feesCalculated)
								getPaymentWorker().calculatePaymentAmount(method.code, true);
							else {
								// The tag holds a boxed Double set from payNowModel.amount; the
								// cast unboxes it. An amount of 0 or below stops here with a
								// prompt instead of calling payNow.
								double payableAmount = (double) (findViewById(R.id.TextView_payable_amount).getTag());
								if (payableAmount <= 0)
									showMessageRes(R.string.please_enter_payment_amt);
								else {
									getPaymentWorker().setActivity(SubscriptionPaymentReviewActivity.this);
									getPaymentWorker().payForInvoice();
								}
							}
						} else {
							findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
							findViewById(R.id.Button_proceed).setVisibility(View.GONE);
							findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
							((TextView) (findViewById(R.id.TextView_pay_via_manual_method))).setText(method.name);

							findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				// Reached when no row is checked, for example after an error 3062 fee response
				// unchecks all rows.
				if (!methodSelected) {
					showMessageRes(R.string.please_select_any_payment_method);
				}
			}
		});

		// Tapping the saved-card row reloads cards, which opens the card picker or the add-card
		// screen again so the user can change card.
		findViewById(R.id.RelativeLayout_card_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPaymentWorker().loadPaymentCards();
			}
		});

		((TextView) (findViewById(R.id.TextView_total_amount_due))).setText(payNowModel.currencySymbol
				+ UiUtils.formatMoney(payNowModel.amount));
		((TextView) (findViewById(R.id.TextView_payable_amount))).setText(payNowModel.currencySymbol
				+ UiUtils.formatMoney(payNowModel.amount));
		// The tag is the value that Proceed, Make Payment and payForInvoice read as the payable
		// amount, so it must stay a Double; the casts at those sites would fail on any other type.
		findViewById(R.id.TextView_payable_amount).setTag(payNowModel.amount);

		((TextView) (findViewById(R.id.TextView_application_fee))).setText("-");
		((TextView) (findViewById(R.id.TextView_gateway_fee))).setText("-");
		((TextView) (findViewById(R.id.TextView_total_payable_amount))).setText("-");

		// The payable amount is hidden, but its tag stays in use as the amount to pay.
		findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
		findViewById(R.id.TextView_payable_amount_label).setVisibility(View.GONE);

		// Becomes true only on the cached path when a method is neither card nor PayPal; it
		// controls the bottom message.
		boolean hasManualMethod = false;
		if (renderFromItemCache) {

			findViewById(R.id.ImageView_payment_hint).setVisibility(View.VISIBLE);

			LinearLayout paymentMethodContainer = (LinearLayout) findViewById(R.id.LinearLayout_payment_option_container);
			paymentMethodContainer.removeAllViews();

			// A PayPal entry turns the screen into a direct pay form: rows and Proceed are hidden,
			// the summary and Make Payment are shown, fees are requested, and the loop stops, so
			// later methods get no row. Card entries get a row and a fee request. Because
			// calculatePaymentAmount returns while another request holds isProcessing, only the
			// first call here that passes its checks actually sends a request.
			for (final PaymentMethod paymentMethod : paymentMethods) {
				if (paymentMethod.isPayPal()) {

					paymentMethodContainer.setVisibility(View.GONE);

					findViewById(R.id.TextView_pay_via_label).setVisibility(View.GONE);
					findViewById(R.id.Button_proceed).setVisibility(View.GONE);
					findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);
					findViewById(R.id.View_line2).setVisibility(View.GONE);
					findViewById(R.id.TextView_pay_via_label2).setVisibility(View.GONE);
					findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
					findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
					findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
					findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
					findViewById(R.id.Button_make_payment).setVisibility(View.VISIBLE);

					// Calculate amount

					getPaymentWorker().calculatePaymentAmount(paymentMethod.code, false);

					break;
				} else if (paymentMethod.isCreditCard()) {

					getPaymentWorker().calculatePaymentAmount(paymentMethod.code, false);

					findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
					findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
					findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
				} else {
					// Other methods get no row here, only the bottom message
					hasManualMethod = true;
					continue;
				}

				// Row layout shared by every method; the PaymentMethod tag is how the click
				// handlers and Proceed recover the method.
				View methodView = getLayoutInflater().inflate(R.layout.row_for_payment_method, null, false);
				methodView.setTag(paymentMethod);

				((CheckBox) (methodView.findViewById(R.id.CheckBox_method))).setText(paymentMethod.name);
				((CheckBox) (methodView.findViewById(R.id.CheckBox_method))).setChecked(paymentMethod.isCreditCard());
				// The checkbox does not take clicks or focus, so taps reach the row's own
				// listener, which keeps exactly one row checked.
				methodView.findViewById(R.id.CheckBox_method).setClickable(false);
				methodView.findViewById(R.id.CheckBox_method).setFocusable(false);
				methodView.findViewById(R.id.TextView_processing_fee).setVisibility(View.GONE);

				// Behaves like a radio group: it checks only the row whose code matches, records
				// the code on payNowModel, then shows the card and terms section for cards, only
				// the terms for PayPal, or zero fees and no terms for other methods.
				methodView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						PaymentMethod paymentMethod = (PaymentMethod) v.getTag();

						LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(R.id.LinearLayout_payment_option_container);

						for (int idx = 0; idx < paymentOptionsContainer.getChildCount(); idx++) {
							PaymentMethod tagObj = (PaymentMethod) paymentOptionsContainer.getChildAt(idx).getTag();
							((CheckBox) (paymentOptionsContainer.getChildAt(idx).findViewById(R.id.CheckBox_method)))
									.setChecked(paymentMethod.code == tagObj.code);
						}

						payNowModel.paymentMethod = paymentMethod.code;

						if (paymentMethod.isCreditCard()) {

							getPaymentWorker().calculatePaymentAmount(paymentMethod.code, false);

							findViewById(R.id.View_line2).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_pay_via_label2).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
							findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
							findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
							findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
							findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);

						} else {

							if (paymentMethod.isPayPal()) {
								findViewById(R.id.TextView_agree_to_rules).setVisibility(View.VISIBLE);
								findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.VISIBLE);
								findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.VISIBLE);
							} else {

								((TextView) (findViewById(R.id.TextView_total_amount_due))).setText(payNowModel.currencySymbol
										+ UiUtils.formatMoney(payNowModel.amount));

								// For manual methods the amount is read from the tag and written
								// back unchanged, so the labels and Pay button show the base
								// amount with both fees as 0.00.
								double payableAmount = (double) (findViewById(R.id.TextView_payable_amount).getTag());
								((TextView) (findViewById(R.id.TextView_payable_amount))).setText(payNowModel.currencySymbol
										+ UiUtils.formatMoney(payableAmount));
								findViewById(R.id.TextView_payable_amount).setTag(payableAmount);

								((TextView) (findViewById(R.id.TextView_application_fee))).setText(payNowModel.currencySymbol + "0.00");
								((TextView) (findViewById(R.id.TextView_gateway_fee))).setText(payNowModel.currencySymbol + "0.00");
								((TextView) (findViewById(R.id.TextView_total_payable_amount))).setText(payNowModel.currencySymbol
										+ UiUtils.formatMoney(payableAmount));

								((Button) (findViewById(R.id.Button_make_payment)))
										.setText(getResources().getString(R.string.pay) + "    " + payNowModel.currencySymbol + UiUtils.formatMoney(payableAmount));

								findViewById(R.id.TextView_agree_to_rules).setVisibility(View.GONE);
								findViewById(R.id.CheckBox_agree_to_rules).setVisibility(View.GONE);
								findViewById(R.id.TextView_terms_and_conditions).setVisibility(View.GONE);
							}

							findViewById(R.id.View_line2).setVisibility(View.GONE);
							findViewById(R.id.TextView_pay_via_label2).setVisibility(View.GONE);
							findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
							findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
							findViewById(R.id.View_line3).setVisibility(View.GONE);
						}

						// A hidden Proceed means the user already confirmed a method. Switching
						// then to a card shows the saved card if one is known, or otherwise brings
						// Proceed back and hides the summary so cards get loaded. Switching to any
						// other method shows its name and the summary.
						if (findViewById(R.id.Button_proceed).getVisibility() != View.VISIBLE) {
							if (paymentMethod.isCreditCard()) {

								findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
								if (!TextUtils.isEmpty(cardNumberLast4) && !TextUtils.isEmpty(cardBrand)) {
									findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.GONE);

									findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
									findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);
								}
							} else {
								findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);

								findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.VISIBLE);
								((TextView) (findViewById(R.id.TextView_pay_via_manual_method))).setText(paymentMethod.name);

								findViewById(R.id.RelativeLayout_card_container).setVisibility(View.GONE);
								findViewById(R.id.Button_proceed).setVisibility(View.GONE);
							}
						}
					}
				});
				paymentMethodContainer.addView(methodView);
			}
		} else {
			findViewById(R.id.ImageView_payment_hint).setVisibility(View.GONE);
			getPaymentWorker().getPaymentMethods();
		}
		// On the server path hasManualMethod is still false here, so the bottom message stays
		// hidden.
		findViewById(R.id.TextView_bottom_msg).setVisibility(hasManualMethod ? View.VISIBLE : View.GONE);

		((TextView) (findViewById(R.id.TextView_agree_to_rules)))
				.setText(UiUtils.toSpannedHtml(getString(R.string.accept_terms_and_conditions_to_proceed)));

		findViewById(R.id.TextView_agree_to_rules).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				termsTxtView.performClick();
			}
		});

		Button makePaymentBtn = (Button) findViewById(R.id.Button_make_payment);
		makePaymentBtn.setText(getResources().getString(R.string.pay) + "    " + payNowModel.currencySymbol
				+ UiUtils.formatMoney(payNowModel.amount));
		// The Pay button label starts with the base amount, and a fee response replaces it with
		// the total.
		makePaymentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ignores taps while any worker request is running, so a payment cannot be sent
				// twice from here.
				if (isProcessing)
					return;

				CheckBox acceptTermsAndConditionsChk = (CheckBox) findViewById(R.id.CheckBox_agree_to_rules);
				// Acceptance is required only when the checkbox is visible and the chosen method
				// code is 1 or 6; for manual methods the checkbox is hidden, so this check is
				// skipped.
				if (acceptTermsAndConditionsChk.getVisibility() == View.VISIBLE && (payNowModel.paymentMethod == 1 ||
						payNowModel.paymentMethod == 6) && acceptTermsAndConditionsChk.isChecked() == false) {
					showMessageRes(R.string.accept_terms_and_conditions);
				} else {

					// Example: a tag of 0.0 shows the enter-amount prompt and sends nothing, while
					// 25.0 reattaches the worker and calls payForInvoice.
					double payableAmount = (double) (findViewById(R.id.TextView_payable_amount).getTag());
					if (payableAmount <= 0)
						showMessageRes(R.string.please_enter_payment_amt);
					else {
						getPaymentWorker().setActivity(SubscriptionPaymentReviewActivity.this);
						getPaymentWorker().payForInvoice();
					}
				}
			}
		});

		// Leaves the success screen reporting RESULT_OK again, matching what showPaymentSuccess
		// already set.
		findViewById(R.id.Button_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void initActionBar() {
		Logger.logMessage("SubscriptionPaymentReviewActivity", "initActionbarItems()");

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Clears the menu before calling super, so this screen shows no option items beyond the Up
	 * arrow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("SubscriptionPaymentReviewActivity", "onCreateOptionsMenu()");
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logLine("SubscriptionPaymentReviewActivity", "onDestroy()");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("SubscriptionPaymentReviewActivity", "onOptionsItemSelected()");

		int itemId = item.getItemId();
		// Up closes the screen without setting a result here; super is still called afterwards.
		if (itemId == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Detaching the worker makes any new request return early. Callbacks that arrive while it is
	 * detached skip their UI handling, and they also clean up state when the activity is not
	 * finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Logger.logLine("SubscriptionPaymentReviewActivity", "onPause()");

		getPaymentWorker().setActivity(null);
	}

	/**
	 * Reattaches the worker first, because the pending actions below send requests that need the
	 * activity reference.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("SubscriptionPaymentReviewActivity", "onResume()");

		getPaymentWorker().setActivity(this);

		// A card-screen result brings the card brand, last digits and a new pay-now model. The
		// screen then shows the chosen card, hides Proceed and shows the summary, so the next step
		// is Make Payment.
		if (pendingPaymentMethodResult) {

			pendingPaymentMethodResult = false;

			cardNumberLast4 = resultIntent.getStringExtra("CommonConstants#CARD_NUMBER_LAST_4_DIGIT");
			cardBrand = resultIntent.getStringExtra("CommonConstants#PAYMENT_CARD_BRAND");

			payNowModel = new Gson().fromJson(
					resultIntent.getStringExtra("CommonConstants#PAYMENT_PAY_NOW_MODEL"), PayNowModel.class);

			showSavedCardSummary();
			findViewById(R.id.RelativeLayout_card_container).setVisibility(View.VISIBLE);
			findViewById(R.id.TextView_pay_via_manual_method).setVisibility(View.GONE);
			findViewById(R.id.Button_proceed).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_summary_container).setVisibility(View.VISIBLE);

		} else if (pendingPayPalExecute) {

			pendingPayPalExecute = false;

			PayPalExecuteRequest executeRequest = new PayPalExecuteRequest();
			executeRequest.paymentMethod = 6;
			executeRequest.transactionId = paypalTransactionId;
			executeRequest.payerId = resultIntent.getStringExtra("CommonConstants#PAYPAL_PAYER_ID");
			executeRequest.paymentToken = resultIntent.getStringExtra("CommonConstants#PAYPAL_TOKEN");

			getPaymentWorker().executePayPalPayment(executeRequest);
		}
	}

	/**
	 * Writes the model, card details, self-card flag and, when present, the method list and
	 * selected items as JSON under the keys that the saved-state branch of onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);

		outState.putString("SubscriptionPaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel, PayNowModel.class));

		outState.putString("SubscriptionPaymentReviewActivity#CARD_BRAND", cardBrand);
		outState.putString("SubscriptionPaymentReviewActivity#CARD_NUMBER_LAST_4_DIGIT", cardNumberLast4);
		outState.putBoolean("SubscriptionPaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);

		if (paymentMethods != null)
			outState.putString("SubscriptionPaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(paymentMethods,
					new TypeToken<ArrayList<PaymentMethod>>() {
					}.getType()));

		if (selectedItems != null)
			outState.putString("SubscriptionPaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL",
					new Gson().toJson(selectedItems, SelectedItems.class));
	}

	/**
	 * Gson shape of the selected-items extra: a single list of invoices, which may be null when
	 * the JSON has no such field.
	 */
	static class SelectedItems {
		public List<Invoice> invoices;
	}

	/**
	 * Inner worker bound to this activity: it reads and writes the outer fields and views and
	 * reports through the outer message helpers. Each request follows the same steps: check and
	 * set isProcessing, check the activity reference and network, show progress, add the call to
	 * networkCalls, then in the callback remove it, clear the flag, hide progress and handle a
	 * body status of 200 or an error.
	 */
	class PaymentWorker {

		private Activity activity;

		/**
		 * Set to the activity in onCreate, onResume and before paying, and set to null in onPause;
		 * callbacks read it to decide whether to touch the UI.
		 */
		void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Requests the methods for the single team of payNowModel, with the payable amount, member
		 * processing fee enabled and the subscription entity, and then builds one row per returned
		 * method.
		 */
		void getPaymentMethods() {
			Logger.logLine("SubscriptionPaymentReviewActivity", "getPaymentMethods()");

			if (isProcessing)
				return;

			isProcessing = true;

			// When offline, isNetworkAvailable has already cleared the busy flag and shown the
			// no-network dialog.
			if (activity == null || !isNetworkAvailable())
				return;

			showProgressIndicator();

			RequestManager.TeamPaymentMethodApi paymentInterface = RequestManager.getInstance().getPaymentMethodService(activity);

			RequestPaymentItemMethod reqObj = new RequestPaymentItemMethod();
			ArrayList<String> teamIds = new ArrayList<>();
			teamIds.add(payNowModel.teamId);
			reqObj.teamIds = teamIds;
			reqObj.mode = 2;
			reqObj.amount = payNowModel.amount;
			reqObj.memberProcessingFee = true;
			reqObj.paymentEntity = "subscriptionitem";

			Call<PaymentMethodResponse> asyncCall = paymentInterface.getPaymentMethods(reqObj);

			// The call is tracked in networkCalls and removed again in each callback path below.
			networkCalls.add(asyncCall);

			asyncCall.enqueue(new Callback<PaymentMethodResponse>() {
				@Override
				public void onFailure(Call<PaymentMethodResponse> call, Throwable t) {

					// The payment-method service is reset on every response or failure, before any
					// other handling.
					RequestManager.getInstance().resetPaymentMethodService();

					isProcessing = false;

					// When the worker is detached and the activity is not finishing, the callback
					// only tidies up and does not show an error or build rows.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						networkCalls.remove(call);
						return;
					}

					networkCalls.remove(call);
					hideProgressIndicator();

					Logger.logMessage("SubscriptionPaymentReviewActivity", "getPaymentMethods(): ERROR Case");

					// A cancelled call ends without a message; other failures show the generic
					// network error.
					if (!call.isCanceled())
						showMessageRes(R.string.network_error);
				}

				@Override
				public void onResponse(Call<PaymentMethodResponse> call, Response<PaymentMethodResponse> response) {

					RequestManager.getInstance().resetPaymentMethodService();

					isProcessing = false;

					if (activity == null && !isFinishing()) {
						networkCalls.remove(call);
						hideProgressIndicator();
						return;
					}

					Logger.logMessage("SubscriptionPaymentReviewActivity", "getPaymentMethods(): Success Case");

					networkCalls.remove(call);
					hideProgressIndicator();

					if (response != null && response.isSuccessful()) {

						PaymentMethodResponse methodResponse = response.body();
						if (methodResponse != null) {

							// HTTP success is not enough: the body's own status must be 200, and
							// any other status shows the server's error message when one is
							// present.
							if (methodResponse.status == 200) {

								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"getPaymentMethods(): Success Case : 200");

								paymentMethods = methodResponse.methods;

								if (paymentMethods != null && !paymentMethods.isEmpty()) {

									// Only a single card method is checked automatically, and its
									// fees are requested at once. Example: [card] gives one
									// checked row and a fee request, while [card, PayPal] gives
									// two unchecked rows.
									boolean firstItemIsCC = false;
									if (paymentMethods.size() == 1 && paymentMethods.get(0).isCreditCard()) {
										firstItemIsCC = true;

										getPaymentWorker().calculatePaymentAmount(paymentMethods.get(0).code, false);
									}

									LinearLayout paymentMethodContainer = (LinearLayout) (findViewById(R.id.LinearLayout_payment_option_container));
									paymentMethodContainer.removeAllViews();

									// Unlike the cached path, every returned method gets a row
									// here, PayPal included.
									for (final PaymentMethod paymentMethod : paymentMethods) {
										View methodView = getLayoutInflater()
												.inflate(R.layout.row_for_payment_method, null, false);
										methodView.setTag(paymentMethod);

										((CheckBox) (methodView.findViewById(R.id.CheckBox_method)))
												.setText(paymentMethod.name);
										((CheckBox) (methodView.findViewById(R.id.CheckBox_method)))
												.setChecked(firstItemIsCC);
										methodView.findViewById(R.id.CheckBox_method).setClickable(false);
										methodView.findViewById(R.id.CheckBox_method).setFocusable(false);
										methodView.findViewById(R.id.TextView_processing_fee)
												.setVisibility(View.GONE);

										// Same radio behaviour as the cached rows: it checks only
										// the matching code and records it on payNowModel. A
										// PayPal selection only recomputes fees, without changing
										// which sections are visible.
										methodView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {

												PaymentMethod paymentMethod = (PaymentMethod) v.getTag();

												LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(
														R.id.LinearLayout_payment_option_container);

												for (int idx = 0; idx < paymentOptionsContainer.getChildCount(); idx++) {
													PaymentMethod tagObj = (PaymentMethod) (paymentOptionsContainer
															.getChildAt(idx).getTag());
													((CheckBox) (paymentOptionsContainer.getChildAt(idx)
															.findViewById(R.id.CheckBox_method)))
															.setChecked(paymentMethod.code == tagObj.code);
												}

												payNowModel.paymentMethod = paymentMethod.code;

												if (paymentMethod.isPayPal()) {
													getPaymentWorker().calculatePaymentAmount(paymentMethod.code,
															false);
												} else if (paymentMethod.isCreditCard()) {

													getPaymentWorker().calculatePaymentAmount(paymentMethod.code,
															false);

													findViewById(R.id.View_line2).setVisibility(View.VISIBLE);
													findViewById(R.id.TextView_pay_via_manual_method)
															.setVisibility(View.VISIBLE);
													findViewById(R.id.RelativeLayout_card_container)
															.setVisibility(View.VISIBLE);
													findViewById(R.id.View_line3).setVisibility(View.VISIBLE);
													findViewById(R.id.TextView_agree_to_rules).setVisibility(
															View.VISIBLE);
													findViewById(R.id.CheckBox_agree_to_rules).setVisibility(
															View.VISIBLE);
													findViewById(R.id.TextView_terms_and_conditions).setVisibility(
															View.VISIBLE);

												} else {

													((TextView) (findViewById(R.id.TextView_total_amount_due)))
															.setText(payNowModel.currencySymbol
																	+ UiUtils.formatMoney(payNowModel.amount));

													// Manual methods show the tag amount with zero
													// application and gateway fees, and the terms and
													// card sections are hidden.
													double payableAmount = (double) (findViewById(
															R.id.TextView_payable_amount).getTag());
													((TextView) (findViewById(R.id.TextView_payable_amount)))
															.setText(payNowModel.currencySymbol
																	+ UiUtils.formatMoney(payableAmount));
													findViewById(R.id.TextView_payable_amount).setTag(payableAmount);

													((TextView) (findViewById(R.id.TextView_application_fee)))
															.setText(payNowModel.currencySymbol + "0.00");
													((TextView) (findViewById(R.id.TextView_gateway_fee)))
															.setText(payNowModel.currencySymbol + "0.00");
													((TextView) (findViewById(R.id.TextView_total_payable_amount)))
															.setText(payNowModel.currencySymbol
																	+ UiUtils.formatMoney(payableAmount));

													((Button) (findViewById(R.id.Button_make_payment)))
															.setText(getResources().getString(R.string.pay)
																	+ "    "
																	+ payNowModel.currencySymbol
																	+ UiUtils.formatMoney(payableAmount));

													findViewById(R.id.TextView_agree_to_rules).setVisibility(
															View.GONE);
													findViewById(R.id.CheckBox_agree_to_rules).setVisibility(
															View.GONE);
													findViewById(R.id.TextView_terms_and_conditions).setVisibility(
															View.GONE);

													findViewById(R.id.View_line2).setVisibility(View.GONE);
													findViewById(R.id.TextView_pay_via_manual_method).setVisibility(
															View.GONE);
													findViewById(R.id.RelativeLayout_card_container).setVisibility(
															View.GONE);
													findViewById(R.id.View_line3).setVisibility(View.GONE);
												}

												// Once Proceed is hidden, code 1 shows the saved
												// card when both card fields are known, or otherwise
												// restores Proceed. Any other code shows the method
												// name in the summary.
												if (findViewById(R.id.Button_proceed).getVisibility() != View.VISIBLE) {
													if (paymentMethod.code == 1) {

														if (!TextUtils.isEmpty(cardNumberLast4)
																&& !TextUtils.isEmpty(cardBrand)) {
															findViewById(R.id.TextView_pay_via_manual_method)
																	.setVisibility(View.GONE);
															findViewById(R.id.RelativeLayout_card_container)
																	.setVisibility(View.VISIBLE);
														} else {

															findViewById(R.id.RelativeLayout_summary_container)
																	.setVisibility(View.GONE);

															findViewById(R.id.TextView_pay_via_manual_method)
																	.setVisibility(View.GONE);
															findViewById(R.id.RelativeLayout_card_container)
																	.setVisibility(View.GONE);
															findViewById(R.id.Button_proceed).setVisibility(View.VISIBLE);
														}

													} else {
														findViewById(R.id.RelativeLayout_summary_container)
																.setVisibility(View.VISIBLE);

														findViewById(R.id.TextView_pay_via_manual_method)
																.setVisibility(View.VISIBLE);
														((TextView) (findViewById(R.id.TextView_pay_via_manual_method))).setText(paymentMethod.name);

														findViewById(R.id.RelativeLayout_card_container)
																.setVisibility(View.GONE);
														findViewById(R.id.Button_proceed).setVisibility(View.GONE);
													}
												} else if (paymentMethod.code != 1
														&& paymentMethod.code != 6) {

													// While Proceed is still visible, choosing a method
													// whose code is neither 1 nor 6 clicks Proceed at
													// once, and Proceed handles the checked row as it
													// does for a manual tap.
													findViewById(R.id.Button_proceed).performClick();
												}
											}
										});

										paymentMethodContainer.addView(methodView);
									}
								}
							} else {
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"getPaymentMethods(): Success Case: error case");

								if (methodResponse.error != null) {
									Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
											+ methodResponse.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity", "msg = "
											+ methodResponse.error.msg);

									showMessageText(methodResponse.error.msg);
								}
							}
						}
					} else {
						// For a non-2xx response, the error body is parsed for a server message,
						// and the generic network error is shown when it has none.
						if (response != null) {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"getPaymentMethods(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"getPaymentMethods(): Un-success Case");

							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Fetches the fee breakdown for the chosen method and the selected items, then fills the
		 * fee labels and the Pay button. feesCalculated is cleared before the busy check, so even
		 * a skipped call makes the next Proceed ask for fees again.
		 */
		void calculatePaymentAmount(final int paymentModeId, final boolean proceedAfterCal) {
			Logger.logLine("SubscriptionPaymentReviewActivity", "calculatePaymentAmountForEntity()");

			feesCalculated = false;

			if (isProcessing)
				return;

			isProcessing = true;

			if (activity == null) {
				isProcessing = false;
				return;
			}

			if (!isNetworkAvailable()) {
				isProcessing = false;
				return;
			}

			showProgressIndicator();

			// The model's method is set before the request, so a later payNow sends the method
			// whose fees were computed.
			payNowModel.paymentMethod = paymentModeId;

			HashMap<String, Object> reqMap = new HashMap<>();
			// The method code is sent as a string, and the team id comes from the model.
			reqMap.put("paymentMethod", "" + paymentModeId);
			reqMap.put("teamId", payNowModel.teamId);

			ArrayList<Map<String, Object>> items = new ArrayList<>();
			Map<String, Object> itemObj = new HashMap<>();

			for (Invoice invoice : selectedItems.invoices)
				itemObj.put("id", invoice.id);

			items.add(itemObj);

			reqMap.put("items", items);

			final Call<ItemPriceDetailResponse> asyncCall = RequestManager.getInstance().getSubscriptionService(activity)
					.getItemPriceDetails(reqMap);

			networkCalls.add(asyncCall);

			asyncCall.enqueue(new Callback<ItemPriceDetailResponse>() {

				@Override
				public void onFailure(Call<ItemPriceDetailResponse> call, Throwable t) {

					// Detached and not finishing: clear state and drop the call. Detached or
					// finishing: return without touching views.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					isProcessing = false;
					networkCalls.remove(call);
					hideProgressIndicator();

					Logger.logMessage("SubscriptionPaymentReviewActivity", "calculatePaymentAmountForEntity(): ERROR Case");

					if (!call.isCanceled())
						showMessageRes(R.string.network_error);
				}

				@Override
				public void onResponse(Call<ItemPriceDetailResponse> call, Response<ItemPriceDetailResponse> response) {

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					isProcessing = false;
					networkCalls.remove(call);
					hideProgressIndicator();

					Logger.logMessage("SubscriptionPaymentReviewActivity", "calculatePaymentAmountForEntity(): Success Case");

					if (response != null && response.isSuccessful()) {

						ItemPriceDetailResponse reqObj = response.body();
						if (reqObj != null) {

							if (reqObj.status == 200) {

								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"calculatePaymentAmountForEntity(): Success Case : 200");

								if (reqObj.paymentDetails != null) {

									// Fees count as calculated only when paymentDetails is
									// present; a status-200 body without it shows the fee error
									// instead.
									feesCalculated = true;

									((TextView) (findViewById(R.id.TextView_application_fee)))
											.setText(reqObj.paymentDetails.currencySymbol
													+ UiUtils.formatMoney(reqObj.paymentDetails.applicationFee));
									((TextView) (findViewById(R.id.TextView_gateway_fee)))
											.setText(reqObj.paymentDetails.currencySymbol
													+ UiUtils.formatMoney(reqObj.paymentDetails.gatewayFee));
									((TextView) (findViewById(R.id.TextView_total_payable_amount)))
											.setText(reqObj.paymentDetails.currencySymbol
													+ UiUtils.formatMoney(Math.abs(reqObj.paymentDetails.totalFee)));

									((Button) (findViewById(R.id.Button_make_payment)))
											.setText(getResources().getString(R.string.pay)
													+ "    "
													+ reqObj.paymentDetails.currencySymbol
													+ UiUtils.formatMoney(Math
													.abs(reqObj.paymentDetails.totalFee)));

									// With feesCalculated now true, the programmatic Proceed click
									// loads cards for a card method or pays at once for PayPal.
									if (proceedAfterCal) {
										findViewById(R.id.Button_proceed).performClick();
									}

								} else {
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"code = " + reqObj.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"msg = " + reqObj.error.msg);

									showMessageRes(R.string.error_in_getting_fees_details);
								}
							} else {
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"calculatePaymentAmountForEntity(): Success Case: error case");

								if (reqObj.error != null) {
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"code = "+reqObj.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"msg = "+reqObj.error.msg);

									showMessageText(reqObj.error.msg);

									// Error 3062 clears every method selection
									if(reqObj.error.code == 3062)
									{
										// Unchecking every row means a later Proceed asks the user
										// to pick a method again.
										LinearLayout view = (LinearLayout) findViewById(R.id.LinearLayout_payment_option_container);
										for (int idx = 0; idx < view.getChildCount(); idx++)
											((CheckBox) (view.getChildAt(idx).findViewById(R.id.CheckBox_method))).setChecked(false);
									}
								}
							}
						}
					} else {
						if (response != null) {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"calculatePaymentAmountForEntity(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);

								// Error 3062 clears every method selection
								if(errorResponse.error.code == 3062)
								{
									LinearLayout view = (LinearLayout) findViewById(R.id.LinearLayout_payment_option_container);
									for (int idx = 0; idx < view.getChildCount(); idx++)
										((CheckBox) (view.getChildAt(idx).findViewById(R.id.CheckBox_method))).setChecked(false);
								}
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"calculatePaymentAmountForEntity(): Un-success Case");

							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Sends payNowModel to payNow after copying the tag amount into it. With method code 6 it
		 * opens the approval page and waits for request code 2; for any other code it shows
		 * success with the returned transaction id as the reference.
		 */
		void payForInvoice() {

			Logger.logMessage("SubscriptionPaymentReviewActivity",
					"payForInvoice() : mIsRefreshActive = " + isProcessing);

			if (isProcessing)
				return;

			isProcessing = true;

			if (activity == null) {
				isProcessing = false;
				return;
			}

			if (!isNetworkAvailable()) {
				isProcessing = false;
				return;
			}

			showProgressIndicator();

			// The tag value replaces the model amount, so the amount sent is what the screen
			// holds, not what the caller passed.
			payNowModel.amount = (double) (findViewById(R.id.TextView_payable_amount).getTag());

			Call<PaymentSuccessResponse> asyncCall = RequestManager.getInstance().getSubscriptionService(activity)
					.payNow(payNowModel);

			networkCalls.add(asyncCall);

			asyncCall.enqueue(new Callback<PaymentSuccessResponse>() {

				@Override
				public void onFailure(Call<PaymentSuccessResponse> call, Throwable t) {

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					// On failure, cancelled calls stay silent, and progress is hidden after any
					// message is shown.
					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "payForInvoice(): ERROR Case");

					if (!call.isCanceled())
						showMessageRes(R.string.network_error);

					hideProgressIndicator();
				}

				@Override
				public void onResponse(Call<PaymentSuccessResponse> call, Response<PaymentSuccessResponse> response) {

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "payForInvoice(): Success Case");

					if (response != null && response.isSuccessful()) {

						PaymentSuccessResponse reqObj = response.body();
						if (reqObj != null) {

							if (reqObj.status == 200) {

								Logger.logMessage("SubscriptionPaymentReviewActivity", "Payment success");

								// Progress is hidden before leaving for the web view or the
								// success screen.
								hideProgressIndicator();

								// PayPal payments continue in a web view to log in and approve
								if (payNowModel.paymentMethod == 6) {

									// Kept so onResume can send it with the payer id and token
									// once the web view returns.
									paypalTransactionId = reqObj.transactionId;

									Intent webviewIntent = new Intent(SubscriptionPaymentReviewActivity.this,
											CustomWebViewActivity.class);
									webviewIntent.putExtra("CustomWebviewFragment#web_url", reqObj.redirectUrl);
									webviewIntent.putExtra("CustomWebviewFragment#title",
											getString(R.string.paypal_login));
									// Asks the web view to watch for the redirect so it can return
									// the payer id and token as its result.
									webviewIntent.putExtra("CustomWebviewFragment#REDIRECTION_NEEDED", true);
									startActivityForResult(webviewIntent, 2);

								} else showPaymentSuccess(reqObj.transactionId);
							} else {
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"payForInvoice(): Success Case: error case");

								if (reqObj.error != null) {
									Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
											+ reqObj.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"msg = " + reqObj.error.msg);

									showMessageText(reqObj.error.msg);
								}

								hideProgressIndicator();
							}
						} else hideProgressIndicator();
					} else {
						hideProgressIndicator();

						if (response != null) {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"payForInvoice(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);
							} else showMessageRes(R.string.network_error);
						} else {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"payForInvoice(): Un-success Case");

							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Returns false silently when the worker is detached or the activity is finishing. When
		 * offline it also hides progress, clears the busy flag and shows the titled no-network
		 * message, so callers need not do that themselves.
		 */
		private boolean isNetworkAvailable() {

			if (activity == null || isFinishing())
				return false;

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("SubscriptionPaymentReviewActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				isProcessing = false;
				showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
				return false;
			}

			return true;
		}

		/**
		 * Looks up saved cards for the team, and for the member unless isGetSelfCard is set. With
		 * no cards it opens the add-card screen; with cards it opens the card picker. Both screens
		 * use request code 1 and continue in onResume.
		 */
		void loadPaymentCards() {

			Logger.logMessage("SubscriptionPaymentReviewActivity", "loadPaymentCards()");

			if(isProcessing)
				return;

			isProcessing = true;

			if (activity == null) {
				isProcessing = false;
				return;
			}

			if (!isNetworkAvailable()) {
				isProcessing = false;
				return;
			}

			showProgressIndicator();

			Call<PaymentCardsResponse> asyncCall = RequestManager.getInstance().getPaymentService(activity)
					.getPaymentCards(isGetSelfCard ? null : payNowModel.memberId, payNowModel.teamId, false);

			networkCalls.add(asyncCall);

			asyncCall.enqueue(new Callback<PaymentCardsResponse>() {

				@Override
				public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {

					// The payment service is reset in both callbacks before any other handling.
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "loadPaymentCards(): ERROR Case");

					// A failed card lookup shows the titled no-network message instead of the
					// generic network error used by the other requests.
					if (!call.isCanceled()) {
						showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
					}

					hideProgressIndicator();
				}

				@Override
				public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {

					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "loadPaymentCards(): Success Case");

					if (response != null && response.isSuccessful()) {

						PaymentCardsResponse reqObj = response.body();
						if (reqObj != null) {

							if (reqObj.status == 200) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "User Cards downloaded");

								hideProgressIndicator();

								// saveCard is cleared before the model is passed to either card
								// screen, which are also told not to offer the save option.
								payNowModel.saveCard = false;

								// A null or empty card list sends the user straight to adding a
								// card, with the Next label and continue-to-pay enabled.
								if (reqObj.cards == null || reqObj.cards.isEmpty()) {
									Intent addAllCreditCardsIntent = new Intent(SubscriptionPaymentReviewActivity.this,
											AddCreditCardActivity.class);
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL",
											new Gson().toJson(payNowModel));
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#SHOW_SAVE_CARD_OPTION", false);
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", true);
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#AUTO_SAVE_CARD", false);
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#PAYMENT_ENTITY", paymentEntity);
									addAllCreditCardsIntent.putExtra("AddCreditCardActivity#ADD_CARD_BUTTON_TEXT", R.string.next);
									startActivityForResult(addAllCreditCardsIntent, 1);
								} else {
									// The picker gets the team id, the member id (null for own
									// cards) and options to change card and continue to pay.
									Intent paymentMethodIntent = new Intent(SubscriptionPaymentReviewActivity.this,
											PaymentMethodActivity.class);
									paymentMethodIntent.putExtra("PaymentMethodActivity#JSON_EXTRA_PAY_NOW_MODEL",
											new Gson().toJson(payNowModel));
									paymentMethodIntent.putExtra("PaymentMethodActivity#SELECT_CARD", true);
									paymentMethodIntent.putExtra("PaymentMethodActivity#ADD_CARD_AND_GO_TO_PAY", true);
									paymentMethodIntent.putExtra("PaymentMethodActivity#SHOW_SAVE_CARD_OPTION", false);
									paymentMethodIntent.putExtra("PaymentMethodActivity#ENABLE_CHANGE_CARD_OPTION", true);
									paymentMethodIntent.putExtra("PaymentMethodActivity#IS_GET_SELF_CARD", isGetSelfCard);
									paymentMethodIntent.putExtra("PaymentMethodActivity#PAYMENT_ENTITY_TYPE", paymentEntity);
									paymentMethodIntent.putExtra("PaymentMethodActivity#TEAM_ID", payNowModel.teamId);
									paymentMethodIntent.putExtra("PaymentMethodActivity#MEMBER_ID", isGetSelfCard ? null : payNowModel.memberId);
									startActivityForResult(paymentMethodIntent, 1);
								}
							} else {
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"loadPaymentCards(): Success Case: error case");

								if (reqObj.error != null) {
									Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
											+ reqObj.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"msg = "+reqObj.error.msg);

									showMessageText(reqObj.error.msg);
								}

								hideProgressIndicator();
							}
						} else hideProgressIndicator();
					} else {
						hideProgressIndicator();

						if (response != null) {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"loadPaymentCards(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"loadPaymentCards(): Un-success Case");

							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Confirms an approved PayPal payment through the PayPal service for paymentEntity, and
		 * shows the wait overlay as well as the progress indicator while the call runs.
		 */
		void executePayPalPayment(PayPalExecuteRequest executeRequest) {

			Logger.logMessage("SubscriptionPaymentReviewActivity", "executePayPalPayment()");

			if (isProcessing)
				return;

			isProcessing = true;

			if (activity == null) {
				isProcessing = false;
				return;
			}

			if (!isNetworkAvailable()) {
				isProcessing = false;
				return;
			}

			showProgressIndicator();
			showLoading();

			Call<PaymentSuccessResponse> asyncCall = RequestManager.getInstance().getPayPalService(activity)
					.executePayment(paymentEntity, executeRequest);

			networkCalls.add(asyncCall);

			asyncCall.enqueue(new Callback<PaymentSuccessResponse>() {

				@Override
				public void onFailure(Call<PaymentSuccessResponse> call, Throwable t) {

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						hideLoading();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "executePayPalPayment(): ERROR Case");

					if (!call.isCanceled()) {
						// Failures other than cancellation show a dismissible alert with the
						// network error instead of a plain message.
						showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
								.setMessage(R.string.network_error)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}));
					}

					hideProgressIndicator();
					hideLoading();
				}

				@Override
				public void onResponse(Call<PaymentSuccessResponse> call, Response<PaymentSuccessResponse> response) {

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						hideLoading();
						isProcessing = false;
						networkCalls.remove(call);
					}

					if (activity == null || isFinishing())
						return;

					networkCalls.remove(call);
					isProcessing = false;

					Logger.logMessage("SubscriptionPaymentReviewActivity", "executePayPalPayment(): Success Case");

					if (response != null && response.isSuccessful()) {

						PaymentSuccessResponse reqObj = response.body();
						if (reqObj != null) {

							if (reqObj.status == 200) {

								Logger.logMessage("SubscriptionPaymentReviewActivity", "Payment success");

								hideProgressIndicator();
								hideLoading();

								// A confirmed execution ends on the success screen, using the
								// transaction id from the execute response as the reference
								// number.
								showPaymentSuccess(reqObj.transactionId);
							} else {
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"executePayPalPayment(): Success Case: error case");

								if (reqObj.error != null) {
									Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
											+ reqObj.error.code);
									Logger.logMessage("SubscriptionPaymentReviewActivity",
											"msg = " + reqObj.error.msg);

									// A non-200 status shows the server's message when there is
									// one, then hides both progress indicators, leaving the form
									// usable for another try.
									showMessageText(reqObj.error.msg);
								}

								hideProgressIndicator();
								hideLoading();
							}
						} else {
							hideProgressIndicator();
							hideLoading();
						}
					} else {

						hideProgressIndicator();
						hideLoading();

						if (response != null) {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"executePayPalPayment(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("SubscriptionPaymentReviewActivity", "code = "
										+ errorResponse.error.code);
								Logger.logMessage("SubscriptionPaymentReviewActivity",
										"msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SubscriptionPaymentReviewActivity",
									"executePayPalPayment(): Un-success Case");

							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
	}
}
