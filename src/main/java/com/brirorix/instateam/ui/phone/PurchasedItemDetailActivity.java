/*
 * Shows one purchased team item for a member, lets managers edit its quantity, discount and notes,
 * and opens the payment, refund, reminder and payment-edit screens. onCreate reads the ids and
 * flags from the intent or the saved state and binds the list. PaymentActions.loadDetails then
 * fetches the item and rebuilds the ListRow list, which PaymentAdapter draws by view type. All
 * PaymentActions requests share the refreshing flag, so one runs at a time, and their callbacks
 * stop early once onPause has detached the activity. Results from started screens set needsRefresh
 * or cardChanged, which onResume turns into a reload or a card link request.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberPayment;
import com.brirorix.instateam.model.PayNowEntity;
import com.brirorix.instateam.model.PayNowMember;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentMethod;
import com.brirorix.instateam.model.TeamItem;
import com.brirorix.instateam.model.TeamItemResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * Purchased team item info.
 */
public class PurchasedItemDetailActivity extends BaseActivity {
	/**
	 * Bundle keys read by showMessageDialog. A dialog appears only when both the title and message
	 * keys are present. The unlink flag turns a DIALOG_ID_CLOSE_DIALOG dialog into an
	 * unlink/cancel pair instead of a plain OK.
	 */
	private final static String DIALOG_TITLE                         = "PurchasedItemDetailActivity#DIALOG_TITLE";
	private final static String DIALOG_MESSAGE                       = "PurchasedItemDetailActivity#DIALOG_MESSAGE";
	private final static String DIALOG_UNLINK_CARD                   = "PurchasedItemDetailActivity#DIALOG_UNLINK_CARD";

	/**
	 * Dialog ids pick the button set in showMessageDialog. RESET and FINISH_RESET both close the
	 * screen on OK. DELETE_ITEM and PAYMENT_DELETE_ITEM ask yes/no before sending a delete
	 * request. CLOSE_DIALOG only dismisses, unless the unlink flag is set.
	 */
	private final static int DIALOG_ID_CLOSE_DIALOG                  = 1;
	private final static int DIALOG_ID_RESET                         = 113;
	private final static int DIALOG_ID_FINISH_RESET                  = 115;
	private final static int DIALOG_ID_DELETE_ITEM                   = 116;
	private final static int DIALOG_ID_PAYMENT_DELETE_ITEM           = 120;

	/**
	 * Request codes matched in onActivityResult. REFRESH_ITEM marks the screen for a reload on
	 * resume, PAYNOW closes this screen with RESULT_OK, and LINK_CARD stores the card returned by
	 * the picker.
	 */
	private final static int REQUEST_CODE_REFRESH_ITEM               = 1;
	private final static int REQUEST_CODE_PAYNOW                     = 2;
	private final static int REQUEST_CODE_LINK_CARD                  = 3;
	/**
	 * These extra keys serve three purposes. onCreate reads them from the launching intent.
	 * onSaveInstanceState writes the same fields back under the same keys, so a recreated screen
	 * restores them from the saved bundle. The node row listener also uses them to open a child
	 * instance of this screen.
	 */
	private final static String STRING_EXTRA_PAYMENT_ITEM_ID         = "PurchasedItemDetailActivity#STRING_EXTRA_PAYMENT_ITEM_ID";
	private final static String STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID = "PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID";
	private final static String STRING_EXTRA_CURRENCY_SYMBOL         = "PurchasedItemDetailActivity#STRING_EXTRA_CURRENCY_SYMBOL";
	private final static String BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT     = "PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT";
	private final static String BOOLEAN_EXTRA_IS_NODE_ITEM           = "PurchasedItemDetailActivity#BOOLEAN_EXTRA_IS_NODE_ITEM";
	private final static String BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD = "PurchasedItemDetailActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD";
	private final static String BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER = "PurchasedItemDetailActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER";
	private final static String IS_GET_SELF_CARD                     = "PurchasedItemDetailActivity#IS_GET_SELF_CARD";
	private final static String IMAGE_URL_BIG                        = "PurchasedItemDetailActivity#IMAGE_URL_BIG";
	private final static String IMAGE_URL_THUMB                      = "PurchasedItemDetailActivity#IMAGE_URL_THUMB";
	private final static String TEAM_ID                              = "PurchasedItemDetailActivity#TEAM_ID";
	private final static String TEAM_NAME                            = "PurchasedItemDetailActivity#TEAM_NAME";
	private final static String MEMBER_ID                            = "PurchasedItemDetailActivity#MEMBER_ID";
	private final static String STRING_EXTRA_MEMBER_NAME             = "PurchasedItemDetailActivity#STRING_EXTRA_MEMBER_NAME";
	private final static String IS_PAYNOW_VISIBLE                    = "PurchasedItemDetailActivity#IS_PAYNOW_VISIBLE";


	/** Flag to control refresh process */
	private boolean                   refreshing;

	/** The load item details api response */
	private TeamItem                  item;
	/**
	 * Separate TeamItem built from the loaded item with the copy constructor. The pay now and add
	 * payment buttons read its ids, name, quantity, due amount and payment methods, and the
	 * payment row editor reads its price, quantity and payments.
	 */
	private TeamItem draftItem;
	/**
	 * Card sent as cardId on save. It starts as the card of the loaded item, is replaced by the
	 * card returned for REQUEST_CODE_LINK_CARD, and is set to null after a successful unlink.
	 */
	private PaymentCard               selectedCard;

	/** Flag which denotes card action is done or not */
	private boolean cardChanged;
	/** Flag which denotes the details have to be loaded again */
	private boolean needsRefresh;
	/**
	 * True between onPause and onResume. FileLoaderTask checks it after a download and leaves the
	 * progress indicator and the file alone while the screen is paused.
	 */
	private boolean                   paused;

	/** Unique item Id (server) */
	private String                    paymentItemId;
	/** Unique member item Id (server) */
	private String                    memberPaymentItemId;

	/** Currency sign for price display */
	private String                    currencySymbol;

	/** INTENT REQUEST->EXTRA */
	private boolean                   canManagePayment;
	/**
	 * Set when this screen was opened for a child (node) item. Together with canManagePayment it
	 * shows the refund button, and it is required for the add payment button and for keeping the
	 * action bar once the item is paid.
	 */
	private boolean                   nodeItem;
	/**
	 * Card and self-card flags are saved across recreation and forwarded unchanged to child node
	 * screens. getSelfCard is also passed to the payment review screen.
	 */
	private boolean canManageStripeAndCard;
	private boolean enableCardHandlingForMember;
	private boolean getSelfCard;
	private String                    thumbUrl;
	private String                    bigImageUrl;
	private String                    teamId;
	private String                    teamName;
	private String                    memberId;
	private String                    memberName;
	/**
	 * When true, the pay now button is shown and the reminder button is hidden.
	 */
	private boolean                   payNowVisible;

	/** The swipe down ui */
	private GeneralSwipeRefreshLayout refreshLayout;

	/** The listing ui */
	private CustomRecyclerView        recyclerView;

	/** The adapter instance */
	private PaymentAdapter            paymentAdapter;

	/** The others */
	private ImageLoader               imageLoader;
	private DisplayImageOptions       displayOptions;
	private PaymentActions            paymentActions;
	/**
	 * The one dialog on screen. showMessageDialog dismisses the previous dialog before replacing
	 * it, every button dismisses it through this field, and onPause dismisses it.
	 */
	AlertDialog dialog;
	/**
	 * Row position stored by the payment long-press listener and passed on when the delete dialog
	 * is confirmed.
	 */
	int position;

	/**
	 * Quantity and notes fields of the item row. ItemHolder's constructor assigns them, so the
	 * activity can use them outside the adapter to hide the keyboard and to read the notes on
	 * save.
	 */
	private EditText quantityInput;
	private EditText notesInput;

	/**
	 * Sum of payment amounts from the last load. The item row shows the paid badge once this
	 * reaches the net amount. Refund payments have negative amounts and so lower the sum.
	 */
	private double paidTotal;

	/**
	 * Payment chosen by a long press. The confirm button of DIALOG_ID_PAYMENT_DELETE_ITEM reads
	 * its paymentId.
	 */
	MemberPayment memberPayment;

	/**
	 * The list data holder. Item details, Member Payments & Edit Form are added.
	 * @see PaymentAdapter#getItemViewType(int)
	 */
	class ListRow {
		/** The header if any */
		public String headerText;

		/** The focused item */
		public TeamItem teamItem;

		/** The member payment instance if any */
		public MemberPayment payment;

		/** Summary row flag */
		public boolean isSummaryRow;

		/** The totals */
		AmountSummary   totals;

		/**
		 * A team item row with this flag set is drawn with the node layout (view type 3) instead
		 * of the edit form. onSaveClicked skips such rows.
		 */
		public boolean removedLocally;

		/**
		 * A row with this flag and no team item or header uses the empty node list layout (view
		 * type 4).
		 */
		public boolean isEmptyRow;

		/** Constructor for payment */
		ListRow(MemberPayment aPayment) {
			payment = aPayment;
		}

		/** Constructor for list header */
		ListRow(int resId) {
			// The string is resolved at construction, so the header text stays fixed until the
			// list is rebuilt by the next load.
			headerText = getResources().getString(resId);
		}

		/** Constructor for item */
		ListRow(TeamItem aItem) {
			teamItem = aItem;
		}

		/** Constructor for summary */
		ListRow(boolean aIsPaymentInfoRow, AmountSummary aTotals) {
			// Summary row that carries the discounted price and due amount copied from the
			// response. getItemViewType picks view type 5 when the flag is true.
			isSummaryRow = aIsPaymentInfoRow;
			totals = aTotals;
		}
	}

	/**
	 * Totals shown in the bottom summary row. A negative dueAmount is shown as a credit without
	 * its sign.
	 */
	private class AmountSummary {
		double discountedPrice;

		double dueAmount;
	}

	/** Holder of action methods */
	class PaymentActions {
		/** Parent activity instance */
		private Activity activity;


		/** Validation of network connection. */
		private boolean checkNetwork() {
			// Returns false without other effects when detached. When offline it also hides the
			// progress indicator, clears the refreshing flag and stops the swipe spinner before
			// showing a dialog, so callers can just return.
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("PurchasedItemDetailActivity", "isNetworkAvailable(): No N/w Available");

				hideProgressIndicator();
				refreshing = false;
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
				Bundle paramsError = new Bundle(2);
				paramsError.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				paramsError.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);

				return false;
			}
			return true;
		}

		/** Gets the latest data of purchased item. */
		void loadDetails() {
			// The guard makes overlapping calls a no-op. The flag and spinner are set before the
			// detach and network checks, and both of those failure paths clear them again, so a
			// later call is not blocked. A successful response replaces item, draftItem,
			// selectedCard, paidTotal and the whole adapter list.
			Logger.logLine("PurchasedItemDetailActivity", "loadPurchasedItemDetails() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			if (refreshLayout != null) {
				refreshLayout.setRefreshing(true);
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
				}
				return;
			}
			if (!checkNetwork()) {
				return;
			}

			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			// The item is fetched by member payment item id. The call stays in networkCalls until
			// one of its callbacks removes it.
			final Call<TeamItemResponse> apiCall = RequestManager.getInstance().getTeamItemService(activity).getItemDetails(memberPaymentItemId);


			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<TeamItemResponse>() {

				@Override
				public void onResponse(Call<TeamItemResponse> apiResponseCall, Response<TeamItemResponse> apiResponse) {
					// The service is reset as soon as a response arrives, before any of the detach
					// checks.
					RequestManager.getInstance().resetTeamItemService();

					// When detached but not finishing, the indicators and the flag are reset and
					// the call is dropped. In either detached case the callback then returns, so
					// no view is touched while the screen is paused.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);

					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "loadPurchasedItemDetails(): Success Case");

					// There are three outcomes. A 2xx response whose body has status 200 and an
					// item rebuilds the screen. A body with another status shows its error
					// message. A non-2xx response shows the parsed error body or a generic network
					// error.
					if (apiResponse != null && apiResponse.isSuccessful()) {
						TeamItemResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							if (fragmentResponse.item == null) {
								// Nothing to show
							} else {
								// Action buttons
								LinearLayout containerView = (LinearLayout) findViewById(R.id.LinearLayout_action_container);
								// The bottom action bar is hidden when it has no child views.
								containerView.setVisibility(containerView.getChildCount() == 0 ? View.GONE : View.VISIBLE);
								// The reminder button is hidden whenever pay now is offered. It
								// only gets a click handler for managers.
								findViewById(R.id.TextView_send_reminder).setVisibility(payNowVisible ? View.GONE : View.VISIBLE);
								if (canManagePayment) {
									findViewById(R.id.TextView_send_reminder).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											((MainApplication) getApplication()).notificationItems = null;
											// The application's notificationItems is cleared
											// before the reminder screen opens. The intent
											// addresses this member and item, and
											// DISABLE_TO_FIELD_EDIT locks the recipient.
											Intent remainderIntent = new Intent(PurchasedItemDetailActivity.this, PaymentReminderActivity.class);
											remainderIntent.putExtra("PaymentReminderActivity#PAYMENT_ITEM_ID", item.memberPaymentItemId);
											remainderIntent.putExtra("PaymentReminderActivity#TEAM_ID", teamId);
											remainderIntent.putExtra("PaymentReminderActivity#TEAM_NAME", teamName);
											remainderIntent.putExtra("PaymentReminderActivity#MEMBER_ID", memberId);
											remainderIntent.putExtra("PaymentReminderActivity#MEMBER_NAME", memberName);
											remainderIntent.putExtra("PaymentReminderActivity#DISABLE_TO_FIELD_EDIT", true);
											startActivity(remainderIntent);
										}
									});
									// Refund is offered only to managers on node items.
									findViewById(R.id.TextView_refund).setVisibility(canManagePayment && nodeItem ? View.VISIBLE : View.GONE);
									findViewById(R.id.TextView_refund).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// A negative due amount means the member holds credit.
											// The refund uses the absolute value: dueAmount -12.5
											// gives amount 12.5 with IS_CREDIT_AMOUNT true, and 8
											// gives 8 with false.
											boolean isCreditAmount = fragmentResponse.item.dueAmount < 0;

											PayNowModel payNowModel = new PayNowModel();
											payNowModel.teamId = teamId;
											payNowModel.memberId = memberId;
											payNowModel.amount = 0;
											payNowModel.currencySymbol = currencySymbol;

											payNowModel.amount = Math.abs(fragmentResponse.item.dueAmount);
											ArrayList<PayNowMember> members = new ArrayList<>();
											PayNowMember payNowMembers = new PayNowMember();
											payNowMembers.id = memberId;
											payNowMembers.entities = new ArrayList<>();
											// fragmentResponse.item is the same object stored in
											// item, and its paymentItemId is overwritten below
											// before any click can happen. The entity therefore
											// carries the intent's payment item id and the
											// absolute due amount.
											payNowMembers.entities.add(new PayNowEntity(fragmentResponse.item.paymentItemId, Math.abs(fragmentResponse.item.dueAmount)));
											members.add(payNowMembers);
											payNowModel.members = members;

											PaymentReviewActivity.SelectedItems selectedItems = new PaymentReviewActivity.SelectedItems();
											selectedItems.items = new ArrayList<>();
											PaymentReviewActivity.ItemSummary item = new PaymentReviewActivity.ItemSummary(fragmentResponse.item.memberPaymentItemId, fragmentResponse.item.name, fragmentResponse.item.quantity + "",
													currencySymbol + UiUtils.formatMoney(Math.abs(fragmentResponse.item.dueAmount)));
											selectedItems.items.add(item);

											// Supported methods are forwarded only when the item
											// has paymentInfo. Otherwise the extra is left out of
											// the intent.
											ArrayList<PaymentMethod> supportedPaymentMethods = null;
											if (fragmentResponse.item.paymentInfo != null) {
												supportedPaymentMethods = fragmentResponse.item.paymentInfo.paymentMethods;
											}

											Intent intent = new Intent(PurchasedItemDetailActivity.this, PaymentReviewActivity.class);
											intent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
											intent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));

											if (supportedPaymentMethods != null) {
												intent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(supportedPaymentMethods));
											}

											intent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY","paymentitem");
											intent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
											intent.putExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
											intent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", getSelfCard);
											intent.putExtra("PaymentReviewActivity#IS_REFUND", true);
											intent.putExtra("PaymentReviewActivity#IS_CREDIT_AMOUNT", isCreditAmount);
											startActivityForResult(intent, REQUEST_CODE_PAYNOW);
										}
									});
									// Add payment appears only when something is still owed on a
									// node item.
									findViewById(R.id.TextView_add_payment).setVisibility(fragmentResponse.item.dueAmount > 0 && nodeItem ? View.VISIBLE : View.GONE);
									findViewById(R.id.TextView_add_payment).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											PayNowModel payNowModel = new PayNowModel();
											payNowModel.teamId = teamId;
											if (canManagePayment) {
												payNowModel.memberId = memberId;
											}
											ArrayList<PayNowMember> members = new ArrayList<>();
											PayNowMember payNowMembers = new PayNowMember();
											payNowMembers.id = memberId;
											payNowMembers.entities = new ArrayList<>();
											// Ids and amounts come from draftItem, the copy made
											// at load. A due amount of 40 becomes both the entity
											// amount and the model's total amount. memberId is set
											// on the model only for managers.
											payNowMembers.entities.add(new PayNowEntity(draftItem.paymentItemId, draftItem.dueAmount));
											members.add(payNowMembers);
											ArrayList<PaymentMethod> supportedPaymentMethods = null;
											if (draftItem.paymentInfo != null) {
												supportedPaymentMethods = draftItem.paymentInfo.paymentMethods;
											}

											payNowModel.amount = draftItem.dueAmount;
											payNowModel.members = members;
											payNowModel.currencySymbol = currencySymbol;

											PaymentReviewActivity.SelectedItems selectedItems = new PaymentReviewActivity.SelectedItems();
											selectedItems.items = new ArrayList<>();
											PaymentReviewActivity.ItemSummary item = new PaymentReviewActivity.ItemSummary(draftItem.memberPaymentItemId, draftItem.name, draftItem.quantity + "", currencySymbol + UiUtils.formatMoney(draftItem.dueAmount));
											selectedItems.items.add(item);

											Intent intent = new Intent(PurchasedItemDetailActivity.this, PaymentReviewActivity.class);
											intent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
											intent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));

											if (supportedPaymentMethods != null) {
												intent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(supportedPaymentMethods));
											}

											intent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY","paymentitem");
											intent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", false);
											intent.putExtra("PaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
											intent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", getSelfCard);
											startActivityForResult(intent, REQUEST_CODE_PAYNOW);
										}
									});
								} else {
									findViewById(R.id.TextView_add_payment).setVisibility(View.GONE);
								}

								if (payNowVisible) {
									findViewById(R.id.TextView_pay_now).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.TextView_pay_now).setVisibility(View.GONE);
								}

								// Pay now gets a listener for every user. Its visibility, set just
								// above and possibly hidden later by the item row bind, decides
								// whether it can be tapped.
								findViewById(R.id.TextView_pay_now).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										PayNowModel payNowModel = new PayNowModel();
										payNowModel.teamId = teamId;
										if (canManagePayment) {
											payNowModel.memberId = memberId;
										}
										ArrayList<PayNowMember> members = new ArrayList<>();
										PayNowMember payNowMembers = new PayNowMember();
										payNowMembers.id = memberId;
										payNowMembers.entities = new ArrayList<>();
										payNowMembers.entities.add(new PayNowEntity(draftItem.paymentItemId, draftItem.dueAmount));
										members.add(payNowMembers);

										// Only electronic methods are passed to the review screen.
										// If the item lists methods but none is electronic, a
										// dialog asks the member to contact an admin and nothing
										// starts. If paymentInfo or its list is null, the screen
										// opens with an empty method list.
										ArrayList<PaymentMethod> electronicMethods = new ArrayList<>();
										ArrayList<PaymentMethod> methods = null;

										if(draftItem.paymentInfo != null)
											methods = draftItem.paymentInfo.paymentMethods;

										if(methods!= null) {
											for (PaymentMethod paymentMethod : methods) {
												if (paymentMethod.isElectronicPaymentMethod()) {
													electronicMethods.add(paymentMethod);
												}
											}

											if (electronicMethods.isEmpty()) {
												Bundle paramsError = new Bundle(2);
												paramsError.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
												paramsError.putString(DIALOG_MESSAGE, getResources().getString(R.string.ask_admin_to_pay_msg));
												showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
												return;
											}
										}

										payNowModel.amount = draftItem.dueAmount;
										payNowModel.members = members;
										payNowModel.currencySymbol = currencySymbol;

										PaymentReviewActivity.SelectedItems selectedItems = new PaymentReviewActivity.SelectedItems();
										selectedItems.items = new ArrayList<>();
										PaymentReviewActivity.ItemSummary item = new PaymentReviewActivity.ItemSummary(draftItem.memberPaymentItemId, draftItem.name, draftItem.quantity + "", currencySymbol + UiUtils.formatMoney(draftItem.dueAmount));
										selectedItems.items.add(item);

										Intent intent = new Intent(PurchasedItemDetailActivity.this, PaymentReviewActivity.class);
										intent.putExtra("PaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
										intent.putExtra("PaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selectedItems));
										intent.putExtra("PaymentReviewActivity#SUPPORTED_PAYMENT_METHODS_JSON", new Gson().toJson(electronicMethods));
										intent.putExtra("PaymentReviewActivity#PAYMENT_ENTITY","paymentitem");
										// Unlike refund and add payment, this flow asks the review
										// screen to render methods from the item cache and puts no
										// CAN_MANAGE_PAYMENT extra.
										intent.putExtra("PaymentReviewActivity#RENDER_PAYMET_METHODS_FROM_ITEM_CACHE", true);
										intent.putExtra("PaymentReviewActivity#IS_GET_SELF_CARD", getSelfCard);
										startActivityForResult(intent, REQUEST_CODE_PAYNOW);
									}
								});

								// Refresh menu visibility
								refreshOptionsMenu();


								// Adapter Data
								final ArrayList<ListRow> adapterList = new ArrayList<ListRow>();

								// Dynamic item
								adapterList.add(new ListRow(fragmentResponse.item));

								// item keeps the server object, and draftItem is a separate
								// TeamItem built from it. Both get the paymentItemId from the
								// intent, overriding whatever the response carried.
								item = fragmentResponse.item;
								draftItem = new TeamItem(fragmentResponse.item);
								selectedCard = fragmentResponse.item.card;
								item.paymentItemId = paymentItemId;
								draftItem.paymentItemId = paymentItemId;
								// paidTotal is reset before summing so repeated loads do not add
								// up. With payments of 10 and 15, the header is the plural string,
								// paidTotal is 25 and the list has five rows: item, header, two
								// payments, summary.
								paidTotal = 0d;
								// Payments
								if (fragmentResponse.item.payments != null && !fragmentResponse.item.payments.isEmpty()) {
									// Divider
									if (fragmentResponse.item.payments.size() == 1) {
										adapterList.add(new ListRow(R.string.payment));
									} else {
										adapterList.add(new ListRow(R.string.payments));
									}

									for (MemberPayment payment : fragmentResponse.item.payments) {
										adapterList.add(new ListRow(payment));
										paidTotal += payment.amount;
									}
								}

								// Summary
								AmountSummary totals = new AmountSummary();
								// The summary uses the server's discountedPrice and dueAmount as
								// they are. Edits in the form do not change it until a reload.
								totals.discountedPrice = fragmentResponse.item.discountedPrice;
								totals.dueAmount = fragmentResponse.item.dueAmount;
								adapterList.add(new ListRow(true, totals));
								// The first load creates and attaches the adapter. Later loads
								// swap its list and redraw every row.
								if (paymentAdapter != null) {
									paymentAdapter.setItems(adapterList);
									paymentAdapter.notifyDataSetChanged();
								} else {
									paymentAdapter = new PaymentAdapter(adapterList);
									recyclerView.setAdapter(paymentAdapter);
								}
							}
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "loadPurchasedItemDetails(): Success Case: error case");

							// A 2xx body with a non-200 status shows its message only when an
							// error object is present. Otherwise the user sees nothing besides the
							// hidden indicators.
							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "loadPurchasedItemDetails(): Un-success Case: " + apiResponse.message());

						// For non-2xx responses the error body is parsed into a CommonResponse. If
						// parsing yields no error object, the generic network error string is
						// shown.
						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "loadPurchasedItemDetails(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error);
					}

					// Indicators are cleared here for every attached outcome, including an empty
					// body or a missing item.
					hideProgressIndicator();
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(false);
					}
				}

				@Override
				public void onFailure(Call<TeamItemResponse> apiResponseCall, Throwable apiError) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(false);
					}

					networkCalls.remove(apiResponseCall);
					hideProgressIndicator();
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "loadPurchasedItemDetails(): ERROR Case");

					// A cancelled call ends silently. Any other failure shows a network error
					// dialog.
					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}
			});
		}

		/**
		 * Sends the fields collected by onSaveClicked. Unlike loadDetails it leaves the swipe
		 * spinner alone. On status 200 it marks needsRefresh, reports RESULT_OK to the opener and
		 * shows a DIALOG_ID_RESET dialog whose OK closes this screen.
		 */
		void updateItem(HashMap<String, String> aParams) {
			Logger.logLine("PurchasedItemDetailActivity", "updatePurchasedItemDetails() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				return;
			}
			if (!checkNetwork()) {
				return;
			}

			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			// The params map may hold a null cardId. The map goes through UiUtils.removeNullValues
			// before it is sent.
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getTeamItemService(activity).updateItem(UiUtils.removeNullValues(aParams));

			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> apiResponseCall, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetTeamItemService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails(): Success Case");

					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails : success 200");
							// needsRefresh makes onResume reload if the screen comes back.
							// RESULT_OK tells the opening screen that the item changed.
							needsRefresh=true;
							setResult(RESULT_OK);

							Bundle paramsError = new Bundle(2);
							paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
							paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.item_updated_successfully));
							showMessageDialog(DIALOG_ID_RESET, paramsError);
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails(): Success Case: error case");

							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails(): Un-success Case: " + apiResponse.message());

						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error_item_update_failed);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error_item_update_failed);
					}

					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> apiResponseCall, Throwable apiError) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					hideProgressIndicator();
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "updatePurchasedItemDetails(): ERROR Case");

					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_item_update_failed));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}
			});
		}

		/**
		 * Deletes the whole member payment item, identified by aId. On status 200 it logs an
		 * analytics event, sets RESULT_OK and shows a DIALOG_ID_FINISH_RESET dialog whose OK
		 * finishes the screen.
		 */
		void removeItem(String aId, int pos) {
			Logger.logLine("PurchasedItemDetailActivity", "removeItem() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				return;
			}
			if (!checkNetwork()) {
				return;
			}




			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getTeamItemService(activity).removeTeamItem(aId);

			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> apiResponseCall, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetTeamItemService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "removeItem(): Success Case");

					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							Logger.logMessage("PurchasedItemDetailActivity", "removeItem : success 200");
							// The analytics event records the member payment item id held by the
							// activity, not the aId argument. The confirm dialog passes the same
							// value for both.
							AnalyticsEvents.logTeamItemDetails(activity, "team_item_removed_from_member", null, null, memberPaymentItemId);


							setResult(RESULT_OK);
							Bundle paramsError = new Bundle(2);
							paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
							paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.item_deleted_successfully));
							showMessageDialog(PurchasedItemDetailActivity.DIALOG_ID_FINISH_RESET, paramsError);
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "removeItem(): Success Case: error case");

							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "removeItem(): Un-success Case: " + apiResponse.message());

						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error_item_delete_failed);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "removeItem(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error_item_delete_failed);
					}

					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> apiResponseCall, Throwable apiError) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					hideProgressIndicator();
					Logger.logMessage("PurchasedItemDetailActivity", "removeItem(): ERROR Case");

					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_item_delete_failed));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}

			});
		}

		/**
		 * Deletes one payment of this member item, sent with both the item id and the payment id.
		 * On success it does not edit the list locally but reloads the whole item.
		 */
		void deletePayment(String paymentId, int removePos) {
			Logger.logLine("PurchasedItemDetailActivity", "deletePayment() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				return;
			}
			if (!checkNetwork()) {
				return;
			}

			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getPaymentService(activity).deletePayment(memberPaymentItemId, paymentId);

			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> apiResponseCall, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "deletePayment(): Success Case");

					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							Logger.logMessage("PurchasedItemDetailActivity", "deletePayment : success 200");
							AnalyticsEvents.logPayment(PurchasedItemDetailActivity.this, "payment_deleted", memberPaymentItemId, paymentId);
							// refreshing was set back to false a few lines earlier, so this reload
							// passes the in-flight guard. It recomputes the payment rows,
							// paidTotal and the summary.
							getPaymentActions().loadDetails();
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "deletePayment(): Success Case: error case");

							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "deletePayment(): Un-success Case: " + apiResponse.message());

						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error_payment_delete_failed);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "deletePayment(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error_payment_delete_failed);
					}

					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> apiResponseCall, Throwable apiError) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					hideProgressIndicator();
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "deletePayment(): ERROR Case");

					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_payment_delete_failed));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}

			});
		}

		/**
		 * Started from the unlink button of a close dialog, with the member payment item id. It
		 * shares the in-flight guard with every other request.
		 */
		void unlinkCard(String aId) {
			Logger.logLine("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				return;
			}
			if (!checkNetwork()) {
				return;
			}

			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getPaymentService(activity).unlinkCard(aId);

			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> apiResponseCall, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard(): Success Case");

					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard() : success 200");

							ToastUtils.showToast(getString(R.string.credit_card_unlinked), PurchasedItemDetailActivity.this, false);
							// With selectedCard cleared, the next save sends no cardId. The
							// adapter is only told to redraw.
							selectedCard = null;
							if (paymentAdapter != null) {
								paymentAdapter.notifyDataSetChanged();
							}
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard(): Success Case: error case");

							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard(): Un-success Case: " + apiResponse.message());

						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error_card_unlink_failed);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error_card_unlink_failed);
					}

					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> apiResponseCall, Throwable apiError) {
					// Unlike the item requests, both card requests also reset the payment service
					// on failure.
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					hideProgressIndicator();
					Logger.logMessage("PurchasedItemDetailActivity", "unlinkMemberPaymentItemCard(): ERROR Case");

					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_card_unlink_failed));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}
			});
		}

		/**
		 * Called from onResume after a card was picked. selectedCard already holds the new card at
		 * that point, so success only confirms with a toast and redraws.
		 */
		void linkCard(String aPaymentId, String aCardId) {
			Logger.logLine("PurchasedItemDetailActivity", "linkMemberPaymentItemCard() mIsRefreshActive = " + refreshing);

			// Don't initiate if operation was initiated already
			if (refreshing) {
				return;
			}

			refreshing = true;

			if (activity == null) {
				hideProgressIndicator();
				refreshing = false;
				return;
			}
			if (!checkNetwork()) {
				return;
			}

			// Show progress dialog
			showProgressIndicator();
			final Resources resources = getResources();
			final Call<CommonResponse> apiCall = RequestManager.getInstance().getPaymentService(activity).linkCard(aPaymentId,
					aCardId);

			networkCalls.add(apiCall);
			apiCall.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(Call<CommonResponse> apiResponseCall, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard(): Success Case");

					if (apiResponse != null && apiResponse.isSuccessful()) {
						CommonResponse fragmentResponse = apiResponse.body();

						if (fragmentResponse == null) {
							// do nothing;
						}

						// Success Case
						else if (fragmentResponse.status == 200) {
							Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard() : success 200");

							ToastUtils.showToast(getString(R.string.credit_card_linked), PurchasedItemDetailActivity.this, false);
							if (paymentAdapter != null) {
								paymentAdapter.notifyDataSetChanged();
							}
						}

						// Error case
						else {
							Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard(): Success Case: error case");

							if (fragmentResponse.error != null) {
								Logger.logMessage("PurchasedItemDetailActivity", "code = " + fragmentResponse.error.code);
								Logger.logMessage("PurchasedItemDetailActivity", "msg = " + fragmentResponse.error.msg);

								showMessageText(fragmentResponse.error.msg);
							}
						}
					}

					// Un-success like 305, 404, 500, etc.
					else if (apiResponse != null) {
						Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard(): Un-success Case: " + apiResponse.message());

						final CommonResponse commonResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						// Show error msg
						if (commonResponse != null && commonResponse.error != null) {
							Logger.logMessage("PurchasedItemDetailActivity", "code = " + commonResponse.error.code);
							Logger.logMessage("PurchasedItemDetailActivity", "msg = " + commonResponse.error.msg);

							showMessageText(commonResponse.error.msg);

						}

						// Show default error message
						else {
							showMessageRes(R.string.network_error_card_link_failed);
						}
					} else {
						Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard(): Un-success Case");

						// Show default error message
						showMessageRes(R.string.network_error_card_link_failed);
					}

					hideProgressIndicator();
				}

				@Override
				public void onFailure(Call<CommonResponse> apiResponseCall, Throwable apiError) {
					RequestManager.getInstance().resetPaymentService();

					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						refreshing = false;
						networkCalls.remove(apiResponseCall);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(apiResponseCall);
					refreshing = false;
					hideProgressIndicator();
					Logger.logMessage("PurchasedItemDetailActivity", "linkMemberPaymentItemCard(): ERROR Case");

					if (!apiResponseCall.isCanceled()) {
						Bundle paramsError = new Bundle(2);
						paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
						paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_card_link_failed));
						showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
					}
				}
			});
		}

		/** Setter */
		void setActivity(Activity aActivity) {
			// Attached in onCreate, onResume and onActivityResult, and detached in onPause. While
			// it is null, new requests stop before sending and pending callbacks return early.
			activity = aActivity;
		}

	}


	/** The listing adapter for purchased details. */
	class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		// Enclosing activity, used by the row listeners
		final PurchasedItemDetailActivity activity = PurchasedItemDetailActivity.this;
		private ArrayList<ListRow> items;

		PaymentAdapter(ArrayList<ListRow> aItems) {
			items = aItems;
		}

		/**
		 * Replaces only the list reference. The caller must call notifyDataSetChanged afterwards,
		 * as loadDetails does.
		 */
		void setItems(ArrayList<ListRow> aItems) {
			items = aItems;
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty, so the swipe layout can ask for the count before the
			// first load.
			return items == null ? 0 : items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Checks run in a fixed order, so any row with a team item is an item type: 0, or 3
			// when removedLocally. Remaining rows map to header 2, empty 4 and summary 5, and
			// anything else is a payment row, type 1.
			ListRow currentItem = items.get(position);
			// Team item
			if (currentItem.teamItem != null && !currentItem.removedLocally)
				return 0;
			else if (currentItem.teamItem != null && currentItem.removedLocally)
				return 3;
				// Section header
			else if (!TextUtils.isEmpty(currentItem.headerText))
				return 2;
				// Empty node list
			else if (currentItem.isEmptyRow)
				return 4;
				// Summary
			else if (currentItem.isSummaryRow)
				return 5;
				// Member payment
			else
				return 1;
		}

		/**
		 * The second parameter is the view type returned by getItemViewType, not a list position.
		 * An unknown type throws a RuntimeException.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {

			// Payment list item
			if (position == 1) {
				return new PaymentHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_payment, parent, false));
			}

			// List header
			else if (position == 2) {
				return new HeaderHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_section_title_with_arrows, parent, false));
			}
			// Team item
			else if (position == 0) {
				return new ItemHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_add_team_item, parent, false));
			} else if (position == 3) {
				return new NodeHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_payment_node_item, parent, false));
			} else if (position == 4) {
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.layout_empty_node_list, parent, false)) {
				};
			}
			// Bottom leftout amount
			else if (position == 5) {
				return new SummaryHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.layout_payment_info, parent, false));
			} else {
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + position);
			}
		}


		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
			final ListRow currentitem = this.items.get(pos);
			final Resources resources = getResources();

			if (holder instanceof ItemHolder) {
				final ItemHolder itemHolder = (ItemHolder) holder;
				// A row without a team item gets an empty TeamItem, so the bindings below read
				// default values.
				if (currentitem.teamItem == null)
					currentitem.teamItem = new TeamItem();

				// The price line shows the unit price, while memberPriceView below shows the net
				// amount after quantity and discount.
				itemHolder.priceView.setText(getResources().getString(R.string.price_with_colon) + " " + currencySymbol + " " + UiUtils.formatMoney(currentitem.teamItem.price));
				itemHolder.nameView.setText(currentitem.teamItem.name);

				if(TextUtils.isEmpty(currentitem.teamItem.dueDate))
					itemHolder.dueDateView.setVisibility(View.GONE);
				else {
					itemHolder.dueDateView.setVisibility(View.VISIBLE);
					itemHolder.dueDateView.setText(getString(R.string.payment_due_date_with_colon) + " " + DateHelper.getDisplayDateDefault(currentitem.teamItem.dueDate));
				}

				final RadioGroup discountOptions = (RadioGroup) itemHolder.itemView.findViewById(R.id.RadioGroup_discount_option_container);

				// Managers get editable quantity, notes and discount controls. Others see the
				// discount as read-only text with plain backgrounds. quantityInput and notesInput
				// are the activity fields set by the latest ItemHolder.
				if(canManagePayment) {
					quantityInput.setEnabled(true);
					quantityInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.star_icon, 0);
					notesInput.setEnabled(true);
					notesInput.setHint(R.string.add_notes);
					itemHolder.itemView.findViewById(R.id.RadioButton_amount).setEnabled(true);
					itemHolder.itemView.findViewById(R.id.RadioButton_percent).setEnabled(true);
					discountOptions.setVisibility(View.VISIBLE);
					itemHolder.discountInput.setVisibility(View.VISIBLE);
					itemHolder.itemView.findViewById(R.id.TextView_discount_symbol).setVisibility(View.VISIBLE);
					itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable).setVisibility(View.GONE);
				} else {
					quantityInput.setEnabled(false);
					quantityInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					quantityInput.setBackgroundResource(R.drawable.layer_list_round_white_button_with_padding);
					notesInput.setEnabled(false);
					notesInput.setHint(null);
					notesInput.setBackgroundResource(R.drawable.layer_list_round_white_button_with_padding);
					itemHolder.itemView.findViewById(R.id.RadioButton_amount).setEnabled(false);
					itemHolder.itemView.findViewById(R.id.RadioButton_percent).setEnabled(false);
					itemHolder.discountInput.setVisibility(View.GONE);
					discountOptions.setVisibility(View.GONE);
					itemHolder.itemView.findViewById(R.id.TextView_discount_symbol).setVisibility(View.GONE);
					itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable).setVisibility(View.VISIBLE);
				}

				quantityInput.setText(currentitem.teamItem.quantity + "");
				notesInput.setText(currentitem.teamItem.memberNotes);

				// The card container and its link, unlink, card and log views are hidden on every
				// bind.
				itemHolder.cardContainer.setVisibility(View.GONE);
				itemHolder.linkCardView.setVisibility(View.GONE);
				itemHolder.creditCardView.setVisibility(View.GONE);
				itemHolder.unlinkCardView.setVisibility(View.GONE);
				itemHolder.cardLogsView.setVisibility(View.GONE);

				// When there is no amount discount, the discount is derived from the percentage.
				// 10% on price 20 with quantity 3 gives 10 * 20 * 0.01 * 3 = 6.
				double discount = currentitem.teamItem.discount;
				if(discount == 0){
					discount = currentitem.teamItem.discountPercentage * currentitem.teamItem.price * 0.01 * currentitem.teamItem.quantity;
				}

				// The tag marks this radio group as initialised, so the stored discount is loaded
				// into the inputs only on the first bind of this view, and later binds keep what
				// was typed. An amount discount wins over a percentage. With neither, the
				// read-only text says no discount in a disabled colour.
				if (discountOptions.getTag() == null) {
					((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable)).setTextColor(getResources().getColor(R.color.black));
					if(currentitem.teamItem.discount > 0){
						// discountAmount and discountPercent remember the loaded values, so
						// switching the radio button can put back the number that matches the
						// chosen mode.
						discountAmount = currentitem.teamItem.discount;
						((RadioButton)discountOptions.findViewById(R.id.RadioButton_amount)).setChecked(true);
						itemHolder.discountInput.setText(currentitem.teamItem.discount + "");
						((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable)).
								setText(currencySymbol + " " + currentitem.teamItem.discount);
					} else if(currentitem.teamItem.discountPercentage > 0){
						discountPercent = currentitem.teamItem.discountPercentage;
						((RadioButton)discountOptions.findViewById(R.id.RadioButton_percent)).setChecked(true);
						itemHolder.discountInput.setText(currentitem.teamItem.discountPercentage + "");
						((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable)).
								setText(currentitem.teamItem.discountPercentage + " %");
					} else {
						((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable)).setText(R.string.no_discount);
						((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_non_editable)).
								setTextColor(getResources().getColor(R.color.color_disable));
					}
					discountOptions.setTag("once");
				}

				// The symbol next to the discount input follows the checked mode: the currency in
				// amount mode, a percent sign otherwise, including when no button is checked.
				if(discountOptions.getCheckedRadioButtonId() ==  R.id.RadioButton_amount) {
					((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_symbol)).setText("( " + currencySymbol + " )");
				} else{
					((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
				}

				// Switching mode changes the symbol and the input text. Setting the text then runs
				// the watcher, which rewrites the row's discount fields and the net amount.
				discountOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.RadioButton_amount) {
							((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_symbol)).setText("( " + currencySymbol + " )");
							if(discountAmount > 0)
								itemHolder.discountInput.setText(discountAmount + "");
							else
								itemHolder.discountInput.setText(null);
						} else {
							((TextView) itemHolder.itemView.findViewById(R.id.TextView_discount_symbol)).setText("( % )");
							if(discountPercent > 0)
								itemHolder.discountInput.setText(discountPercent + "");
							else
								itemHolder.discountInput.setText(null);
						}
						UiUtils.hideKeyboard(PurchasedItemDetailActivity.this, itemHolder.itemView);
					}
				});

				// The net amount is formatted from price, quantity and the discount worked out
				// above. Its parsed value is compared with paidTotal.
				String netAmount = UiUtils.formatNetAmount(currentitem.teamItem.price, currentitem.teamItem.quantity, discount);

				itemHolder.memberPriceView.setText(currencySymbol + " " + netAmount);

				// When payments already cover the net amount, the paid badge slides in, pay now is
				// hidden, and the action bar stays only for managers of node items. Otherwise the
				// badge is hidden.
				if(paidTotal >= UiUtils.parseDoubleSafe(netAmount)) {
					Animation slideAnimation = AnimationUtils.loadAnimation(PurchasedItemDetailActivity.this, R.anim.translate_slide_left_in);
					slideAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							itemHolder.paidView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					itemHolder.paidView.startAnimation(slideAnimation);
					findViewById(R.id.TextView_pay_now).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.LinearLayout_action_container)).setVisibility(canManagePayment && nodeItem ? View.VISIBLE : View.GONE);
				}
				else
					itemHolder.paidView.setVisibility(View.GONE);
				quantityInput.setEnabled(canManagePayment);

				// Tapping or focusing the discount input moves the cursor to the end of the text.
				itemHolder.discountInput.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Keep the cursor at the end of the discount
						itemHolder.discountInput.setSelection(itemHolder.discountInput.getText().length());
					}
				});
				itemHolder.discountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							itemHolder.discountInput.setSelection(itemHolder.discountInput.getText().length());
						}
					}
				});

				// This watcher reads both the quantity and discount inputs and writes the results
				// into the row's TeamItem, which onSaveClicked later reads.
				TextWatcher watcher = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s != null) {
							double discount = 0;
							double discountPercent = 0;
							String quantityText = quantityInput.getText().toString().trim();
							// The watcher rebuilds quantity and discount from the inputs on every
							// change and writes them into the row's TeamItem. An empty or unreadable quantity
							// becomes 0, and the discount of the inactive mode becomes 0.
							currentitem.teamItem.quantity = 0;
							if(!TextUtils.isEmpty(quantityText))
								currentitem.teamItem.quantity = UiUtils.parseIntSafe(quantityText);

							currentitem.teamItem.discount = 0.0;
							currentitem.teamItem.discountPercentage = 0.0;

							// Only the input of the checked mode is parsed. The other discount
							// field stays at the 0 set just above.
							if(discountOptions.getCheckedRadioButtonId() ==  R.id.RadioButton_amount) {
								String discountInputText = itemHolder.discountInput.getText().toString().trim();

								if(!TextUtils.isEmpty(discountInputText)){
									currentitem.teamItem.discount = UiUtils.parseDoubleSafe(discountInputText);
									discount = currentitem.teamItem.discount;
								}
							} else {
								String percentInputText = itemHolder.discountInput.getText().toString().trim();
								if(!TextUtils.isEmpty(percentInputText)){
									currentitem.teamItem.discountPercentage = UiUtils.parseDoubleSafe(percentInputText);
									discountPercent = currentitem.teamItem.discountPercentage;
									// Percent mode turns the rate into an amount for validation.
									// 25% on price 8 with quantity 2 gives 25 * 8 * 0.01 * 2 = 4.
									discount = discountPercent * currentitem.teamItem.price * 0.01 * currentitem.teamItem.quantity;
								}
							}

							// A zero quantity only shows a toast, and the row keeps quantity 0,
							// which onSaveClicked then rejects. A discount that leaves a net
							// amount of 0 or less clears the discount input, which runs the
							// watcher again with an empty discount.
							if(currentitem.teamItem.quantity == 0){
								ToastUtils.showToastRes(R.string.please_enter_qty, PurchasedItemDetailActivity.this, false);
							} else if(discount > 0 && UiUtils.parseDoubleSafe(UiUtils.formatNetAmount(currentitem.teamItem.price, currentitem.teamItem.quantity, discount)) <= 0) {
								if(discountOptions.getCheckedRadioButtonId() ==  R.id.RadioButton_amount)
									ToastUtils.showToastRes(R.string.enter_valid_discount, PurchasedItemDetailActivity.this, true);
								else
									ToastUtils.showToastRes(R.string.set_less_than_100, PurchasedItemDetailActivity.this, true);
								itemHolder.discountInput.setText(null);
								discount = 0;
							}

							// The displayed net amount follows every keystroke. The summary row
							// keeps the server totals until a reload.
							itemHolder.memberPriceView.setText(currencySymbol + " " + UiUtils.formatNetAmount(currentitem.teamItem.price, currentitem.teamItem.quantity, discount));
						}
					}
				};

				// The watcher goes on both inputs, so a change to either one recomputes quantity,
				// discount and net amount.
				quantityInput.addTextChangedListener(watcher);
				itemHolder.discountInput.addTextChangedListener(watcher);

				// The thumbnail comes from the intent URL, not from the item. Tapping it opens the
				// full image screen with the large URL, which may be null.
				if (!TextUtils.isEmpty(thumbUrl)){
					ImageViewAware imageViewAware = new ImageViewAware(itemHolder.thumbnailView, false);
					getImageLoader().displayImage(thumbUrl, imageViewAware, getDisplayOptions(), new ImageFailListener(PurchasedItemDetailActivity.this, imageViewAware){
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if(view != null && view.getContext() != null) {
								if (loadedImage != null) {
									itemHolder.thumbnailView.setImageBitmap(loadedImage);
								}
							}
						}
					});

					itemHolder.thumbnailView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UiUtils.showFullImageScreen(PurchasedItemDetailActivity.this, bigImageUrl != null ? bigImageUrl : null);
						}
					});
				}

				// The attachment icon and label appear only when the attachment has a URL. The
				// icon shows a preview of that URL, and tapping it downloads the file and opens
				// it.
				if (currentitem.teamItem.attachment!=null && !TextUtils.isEmpty(currentitem.teamItem.attachment.url)) {
					itemHolder.attachmentIconView.setVisibility(View.VISIBLE);
					itemHolder.attachmentLabelView.setVisibility(View.VISIBLE);
					itemHolder.attachmentIconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Download the attachment and open it
							String url = currentitem.teamItem.attachment.url;
							// The saved file name is the text after the last '/' in the URL, so a
							// URL ending in /files/receipt.pdf is saved as receipt.pdf. The byte
							// -1 is passed through as the file type.
							new FileLoaderTask((byte) -1).execute(url, url.substring(url.lastIndexOf('/') + 1));
						}
					});

					loadImage(PurchasedItemDetailActivity.this, itemHolder.attachmentIconView, getImageLoader(), null, getDisplayOptions(), currentitem.teamItem.attachment.url, false);
				} else {
					itemHolder.attachmentIconView.setVisibility(View.GONE);
					itemHolder.attachmentLabelView.setVisibility(View.GONE);
				}

				// Touching the row hides the keyboard. Returning false lets the touch reach the
				// child views.
				itemHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						UiUtils.hideKeyboard(PurchasedItemDetailActivity.this, itemHolder.itemView);
						return false;
					}
				});
				itemHolder.removeLocallyView.setVisibility(View.GONE);


			}
			// Section Header
			else if (holder instanceof HeaderHolder) {
				((HeaderHolder) holder).titleView.setText(currentitem.headerText);
			}
			// Member payments
			else if (holder instanceof PaymentHolder) {
				final PaymentHolder paymentHolder = (PaymentHolder) holder;
				final MemberPayment currentPayment = currentitem.payment;

				if (currentPayment != null) {
					paymentHolder.dateView.setText(DateHelper.getDisplayDateDefault(currentPayment.date));

					// Method code 0 shows the server's method text. Other codes use a string
					// resource, and fall back to the text when the lookup returns 0.
					if (currentPayment.paymentMethod == 0) {
						paymentHolder.methodView.setText(currentPayment.method);
					} else {
						int addPaymentMethodStringResId = PaymentMethod.getPaymentMethodStringResId(currentPayment.paymentMethod);
						if (addPaymentMethodStringResId == 0) {
							paymentHolder.methodView.setText(currentPayment.method);
						} else {
							paymentHolder.methodView.setText(addPaymentMethodStringResId);
						}
					}

					// Negative amounts are refunds. They are shown as the absolute value with a
					// refund tag in green, and other amounts in the primary text colour.
					if (currentPayment.amount < 0) {
						paymentHolder.amountView.setText(currencySymbol + " " + UiUtils.formatMoney(Math.abs(currentPayment.amount)) + "    [" + getResources().getString(R.string.refund) + "]");
						paymentHolder.amountView.setTextColor(getResources().getColor(R.color.green_flat));
					} else {
						paymentHolder.amountView.setText(currencySymbol + " " + UiUtils.formatMoney(currentPayment.amount));
						paymentHolder.amountView.setTextColor(getResources().getColor(R.color.primary_text));
					}

					// Only managers can open or delete a payment. Other users get an invisible
					// arrow and no listeners.
					if (canManagePayment) {
						paymentHolder.arrowView.setVisibility(View.VISIBLE);
						paymentHolder.rowView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The payment is handed to the edit screen through the application
								// object, not the intent. Nothing starts before draftItem exists,
								// that is, before the first successful load.
								if (draftItem != null) {
									((MainApplication) getApplication()).setMemberPayment(currentPayment);
									Intent paymentIntent = new Intent(PurchasedItemDetailActivity.this, AddPaymentActivity.class);
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_TEAM_ID", teamId);
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_MEMBER_ID", memberId);
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID", memberPaymentItemId);
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_CURRENCY_SYMBOL", currencySymbol);
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_TEAM_ITEM_NAME", draftItem.name);
									// The amount due passed on is price times quantity minus the
									// sum of payments. Price 25, quantity 2 and payments 20 and 10
									// give 50 - 30 = 20, sent as the string "20.0".
									Double paidAmount = 0d;
									if(draftItem.payments != null) {
										for (int i = 0; i < draftItem.payments.size(); i++) {
											paidAmount += draftItem.payments.get(i).amount;
										}
									}
									paymentIntent.putExtra("AddPaymentActivity#TOTAL_AMOUNT_DUE", (draftItem.price * draftItem.quantity - paidAmount) + "");
									paymentIntent.putExtra("AddPaymentActivity#STRING_EXTRA_PAYMENT_ID", currentPayment.paymentId);
									paymentIntent.putExtra("AddPaymentActivity#IMAGE_URL_THUMB", thumbUrl);
									paymentIntent.putExtra("AddPaymentActivity#IMAGE_URL_BIG", bigImageUrl);
									startActivityForResult(paymentIntent, REQUEST_CODE_REFRESH_ITEM);
								}
							}
						});
						paymentHolder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								// Ask for confirmation before deleting the payment
								Bundle paramsDialog = new Bundle(2);
								paramsDialog.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
								paramsDialog.putString(DIALOG_MESSAGE, resources.getString(R.string.delete_item_payment));
								memberPayment = currentPayment;
								// The long press stores the payment and the position in activity
								// fields, which the confirm button of
								// DIALOG_ID_PAYMENT_DELETE_ITEM reads later. Returning true keeps
								// the click listener from also firing.
								position = pos;
								showMessageDialog(DIALOG_ID_PAYMENT_DELETE_ITEM, paramsDialog);
								return true;
							}
						});
					} else {
						paymentHolder.arrowView.setVisibility(View.INVISIBLE);
					}


				}
			}
			else if(holder instanceof NodeHolder) {
				NodeHolder nodeHolder = (NodeHolder) holder;

				nodeHolder.titleView.setText(currentitem.teamItem.name);
				Double dueAmount = currentitem.teamItem.dueAmount;
				String amountText;
				// A negative due amount is shown as credit on a second line, so -15 becomes the
				// formatted 15 followed by the credit label in brackets.
				if (dueAmount < 0) {
					amountText = UiUtils.formatMoney(Double.valueOf(dueAmount * -1)) + "\n(" + getString(R.string.credit) + ")";
				} else {
					amountText = UiUtils.formatMoney(dueAmount);
				}

				nodeHolder.amountView.setText(currencySymbol + " " + amountText);
				// Opens another instance of this screen for the node item, forwarding the flags
				// and marking it as a node. With REQUEST_CODE_REFRESH_ITEM, an OK result from the
				// child makes this screen reload on resume.
				nodeHolder.rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent paymentDetailIntent = new Intent(PurchasedItemDetailActivity.this, PurchasedItemDetailActivity.class);
						paymentDetailIntent.putExtra(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, canManagePayment);
						paymentDetailIntent.putExtra(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, canManageStripeAndCard);
						paymentDetailIntent.putExtra(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER, enableCardHandlingForMember);
						paymentDetailIntent.putExtra(BOOLEAN_EXTRA_IS_NODE_ITEM, true);
						paymentDetailIntent.putExtra(IS_GET_SELF_CARD, getSelfCard);
						paymentDetailIntent.putExtra(IS_PAYNOW_VISIBLE, payNowVisible);
						paymentDetailIntent.putExtra(STRING_EXTRA_CURRENCY_SYMBOL, currencySymbol);
						paymentDetailIntent.putExtra(STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID, currentitem.teamItem.memberPaymentItemId);
						paymentDetailIntent.putExtra(STRING_EXTRA_PAYMENT_ITEM_ID, currentitem.teamItem.paymentItemId);
						paymentDetailIntent.putExtra(IMAGE_URL_BIG, bigImageUrl);
						paymentDetailIntent.putExtra(IMAGE_URL_THUMB, thumbUrl);
						paymentDetailIntent.putExtra(STRING_EXTRA_MEMBER_NAME, memberName);
						paymentDetailIntent.putExtra(MEMBER_ID, memberId);
						paymentDetailIntent.putExtra(TEAM_NAME, teamName);
						paymentDetailIntent.putExtra(TEAM_ID, teamId);
						startActivityForResult(paymentDetailIntent, REQUEST_CODE_REFRESH_ITEM);
					}
				});
			}
			// Bottom summary
			else if (holder instanceof SummaryHolder) {
				SummaryHolder summaryHolder = (SummaryHolder) holder;

				summaryHolder.totalView.setText(
						currencySymbol + " " + UiUtils.formatMoney(currentitem.totals.discountedPrice)
				);


				// A due amount of zero or more is shown in red as amount due. A negative one is
				// shown in green as credit, with the sign removed.
				if (currentitem.totals.dueAmount >= 0) {
					summaryHolder.dueLabelView.setText(R.string.amount_due);
					summaryHolder.dueLabelView.setTextColor(getResources().getColor(R.color.red_cross_color));
					summaryHolder.dueView.setText(currencySymbol + " " + UiUtils.formatMoney(currentitem.totals.dueAmount));
					summaryHolder.dueView.setTextColor(getResources().getColor(R.color.red_cross_color));
				} else {
					summaryHolder.dueLabelView.setText(R.string.credit);
					summaryHolder.dueLabelView.setTextColor(getResources().getColor(R.color.green_flat));
					summaryHolder.dueView.setText(currencySymbol + " " + UiUtils.formatMoney(currentitem.totals.dueAmount * -1));
					summaryHolder.dueView.setTextColor(getResources().getColor(R.color.green_flat));
				}
			}
		}


		/** The header holder class */
		private class HeaderHolder extends RecyclerView.ViewHolder {
			TextView titleView;

			HeaderHolder(View aItemView) {
				super(aItemView);
				titleView = (TextView) aItemView.findViewById(R.id.TextView_header_title);
			}
		}

		private class PaymentHolder extends RecyclerView.ViewHolder {
			View rowView;
			TextView dateView;
			TextView methodView;
			TextView amountView;
			ImageView arrowView;

			PaymentHolder(View aItemView) {
				super(aItemView);

				rowView = aItemView;
				dateView = (TextView) aItemView.findViewById(R.id.TextView_payment_date);
				amountView = (TextView) aItemView.findViewById(R.id.TextView_payment_price);
				methodView = (TextView) aItemView.findViewById(R.id.TextView_payment_method);
				arrowView = (ImageView) aItemView.findViewById(R.id.ImageView_right_arrow);

			}
		}

		/** The footer holder class */
		private class SummaryHolder extends RecyclerView.ViewHolder {
			TextView dueLabelView;
			TextView totalView;
			TextView dueView;

			SummaryHolder(View aItemView) {
				super(aItemView);
				totalView = (TextView) aItemView.findViewById(R.id.TextView_amount_total);
				dueView = (TextView) aItemView.findViewById(R.id.TextView_amount_due);
				dueLabelView = (TextView) aItemView.findViewById(R.id.TextView_amount_due_label);
			}
		}

		/** The item holder class */
		class ItemHolder extends RecyclerView.ViewHolder {
			View itemView;
			private TextView nameView;
			private TextView priceView;
			private TextView dueDateView;
			/** Attachment label text view */
			private TextView attachmentLabelView;
			ImageView attachmentIconView;
			ImageView thumbnailView;
			ImageView removeLocallyView;
			EditText discountInput;
			TextView memberPriceView;
			RelativeLayout cardContainer;
			TextView cardNumberView;
			TextView linkCardView;
			TextView unlinkCardView;
			TextView creditCardView;
			TextView paidView;
			TextView cardLogsView;
			ImageView cardBrandView;

			/**
			 * The constructor also overwrites the activity's quantityInput and notesInput fields,
			 * so those point at the most recently created item row.
			 */
			ItemHolder(View aItemView) {
				super(aItemView);
				this.itemView = aItemView;

				nameView = (TextView) aItemView.findViewById(R.id.TextView_item_name);
				priceView = (TextView) aItemView.findViewById(R.id.TextView_item_price);
				dueDateView = (TextView) aItemView.findViewById(R.id.TextView_payment_due_date);
				attachmentLabelView = (TextView) aItemView.findViewById(R.id.TextView_item_attachment_label);
				quantityInput = (EditText) aItemView.findViewById(R.id.EditText_team_item_qty);
				thumbnailView=(ImageView)aItemView.findViewById(R.id.ImageView_thumbnail);
				attachmentIconView = (ImageView) aItemView.findViewById(R.id.ImageView_attached_file);
				removeLocallyView = (ImageView) aItemView.findViewById(R.id.ImageView_remove_item_locally);
				discountInput = (EditText) aItemView.findViewById(R.id.EditText_discount);
				memberPriceView = (TextView) aItemView.findViewById(R.id.TextView_member_price_value);
				// The member price label and value are made visible here, since the item row
				// layout is shared with other screens' rows.
				memberPriceView.setVisibility(View.VISIBLE);
				aItemView.findViewById(R.id.TextView_member_price).setVisibility(View.VISIBLE);
				notesInput = (EditText) aItemView.findViewById(R.id.EditText_item_notes);
				cardContainer = (RelativeLayout) aItemView.findViewById(R.id.RelativeLayout_credit_card_container);
				cardNumberView = (TextView) aItemView.findViewById(R.id.TextView_card_number);
				linkCardView = (TextView) aItemView.findViewById(R.id.TextView_link_credit_card);
				unlinkCardView = (TextView) aItemView.findViewById(R.id.TextView_unlink_credit_card);
				creditCardView = (TextView) aItemView.findViewById(R.id.TextView_credit_card);
				paidView = (TextView) aItemView.findViewById(R.id.TextView_paid);
				cardLogsView = (TextView) aItemView.findViewById(R.id.TextView_card_activity_logs);
				cardBrandView = (ImageView) aItemView.findViewById(R.id.ImageView_card_brand);
			}
		}

		class NodeHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			TextView amountView;
			View rowView;

			NodeHolder(View aItemView) {
				super(aItemView);
				rowView = aItemView;
				amountView = (TextView) aItemView.findViewById(R.id.TextView_payment_price);
				titleView = (TextView) aItemView.findViewById(R.id.TextView_node_title);
			}
		}
		/**
		 * Loaded discount values used by the radio switch. They are set on the first bind of the
		 * item row.
		 */
		private double discountPercent = 0;
		private double discountAmount = 0;
		/**
		 * Takes quantity, discount and price from the first active team item row, as written by
		 * the watcher or loaded from the server, and reads the notes straight from notesInput.
		 * Quantity stays -1 when no such row exists, which fails the quantity check.
		 */
		public void onSaveClicked() {
			Logger.logLine("PurchasedItemDetailActivity", "onSaveButtonClicked()");

			UiUtils.hideKeyboardOnly(PurchasedItemDetailActivity.this, quantityInput);

			int quantity = -1;
			double discount = 0;
			double discountPercentage = 0;
			double price = 0;
			String cardId = null;

			Iterator<ListRow> iterator = items.iterator();
			while (iterator.hasNext()){
				ListRow row = iterator.next();

				if(row.teamItem != null && !row.removedLocally) {
					quantity = row.teamItem.quantity;
					discount = row.teamItem.discount;
					discountPercentage = row.teamItem.discountPercentage;
					price = row.teamItem.price;
					if(selectedCard != null)
						cardId = selectedCard.id;
					break;
				}
			}

			Bundle paramsError = new Bundle(2);
			Resources resources = getResources();
			// Price 20, quantity 3, discount 0 and 10% give a totalDiscount of 6 and 60 - 6 = 54,
			// so the update is sent. An amount discount of 60 gives 0 and shows the valid-discount
			// dialog.
			double totalDiscount = discount;
			if(discount == 0){
				totalDiscount = 0.01 * discountPercentage * price * quantity;
			}
			if(quantity<=0){
				paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
				paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.please_enter_qty));
				showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
			} else if(price * quantity - totalDiscount <= 0) {
				paramsError.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				paramsError.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_valid_discount));
				showMessageDialog(DIALOG_ID_CLOSE_DIALOG, paramsError);
			} else {
				// Vars to params
				final HashMap<String, String> params = new HashMap<String, String>();
				// Both discount fields are sent. After an edit the watcher has zeroed the inactive
				// one, so at most one of them is non-zero.
				params.put("quantity", "" + quantity);
				params.put("discount", "" + discount);
				params.put("discountPercentage", "" + discountPercentage);
				params.put("memberPaymentItemId", memberPaymentItemId);
				params.put("memberNotes", notesInput.getText().toString().trim());
				params.put("cardId", cardId);

				// Call api
				getPaymentActions().updateItem(params);
			}
		}
	}




	/** Returns the image loading library object. */
	private ImageLoader getImageLoader() {
		// The shared ImageLoader instance is fetched on first use and kept.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}


	/** Returns the universal image loading options. */
	private DisplayImageOptions getDisplayOptions() {
		// The options are built once: one placeholder for loading, empty URI and failure, memory
		// and disk caching, and ARGB_8888 bitmaps.
		if (displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_load_img);
			builder.showImageForEmptyUri(R.drawable.ic_load_img);
			builder.showImageOnFail(R.drawable.ic_load_img);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = builder.build();
		}
		return displayOptions;
	}


	/** Gets the payment actions instance. */
	private PaymentActions getPaymentActions() {
		// Created lazily, but onCreate assigns one first, so all callers share that instance and
		// its activity reference.
		if (paymentActions == null) {
			paymentActions = new PaymentActions();
		}
		return paymentActions;
	}


	/** Binds the views of the screen. */
	private void bindViews() {
		Logger.logLine("PurchasedItemDetailActivity", "bindViews()");


		// Swipe down to refresh
		refreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout_member_payments);

		// Show data in recycle view
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_member_payments);
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Tells the swipe layout whether the list can still scroll up, so a pull starts a refresh
		// only at the top. It is true when the first fully visible row is not row 0, or when the
		// first child sits below the top edge.
		refreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

			@Override
			public boolean canScrollUp() {
				boolean ifList = false;
				int count = 0;

				if (paymentAdapter != null) {
					count = paymentAdapter.getItemCount();
				}
				if ((count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) || (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0)) {
					ifList = true;
				}
				return ifList;
			}
		});

		// Action listener for refresh
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Logger.logMessage("PurchasedItemDetailActivity", "onRefresh()");
				// A pull runs loadDetails, whose guard ignores the pull while another request is
				// in flight.
				getPaymentActions().loadDetails();
			}
		});

		refreshLayout.setColorSchemeResources(R.color.accent_color);

		// Touching the list hides the keyboard once the item row exists. Returning false keeps
		// scrolling working.
		findViewById(R.id.RecyclerView_member_payments).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(quantityInput != null)
					UiUtils.hideKeyboardOnly(PurchasedItemDetailActivity.this, quantityInput);
				return false;
			}
		});
	}


	/** Sets up the action bar. */
	private void setupActionBar() {
		Logger.logMessage("PurchasedItemDetailActivity", "initActionbarItems()");

		// Back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Non-managers get the dues title. The subtitle is the member name read from the intent,
		// not the restored field.
		if(!canManagePayment) {
			getSupportActionBar().setTitle(R.string.dues);
		}
		if(getIntent() != null) {
			getSupportActionBar().setSubtitle(getIntent().getStringExtra(STRING_EXTRA_MEMBER_NAME));
		}

	}

	/** Delete item . */
	private void onDeleteClicked() {
		// Only asks for confirmation. The yes button of DIALOG_ID_DELETE_ITEM calls removeItem.
		Logger.logLine("PurchasedItemDetailActivity", "onDeleteButtonClicked()");

		UiUtils.hideKeyboardOnly(PurchasedItemDetailActivity.this, quantityInput);

		// Ask for confirmation
		Resources resources = getResources();
		final Bundle paramsError = new Bundle(2);
		paramsError.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
		paramsError.putString(DIALOG_MESSAGE, resources.getString(R.string.want_to_remove_item));
		showMessageDialog(DIALOG_ID_DELETE_ITEM, paramsError);
	}


	/**
	 * Show custom dialog messages.
	 *
	 * @param dialogId
	 *            dialog id
	 * @param aParams
	 *            dialog title and message
	 */
	final void showMessageDialog(final int dialogId, Bundle aParams) {

		// Check if params are correct to show dialog
		if (aParams == null || !aParams.containsKey(DIALOG_TITLE) || !aParams.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage("PurchasedItemDetailActivity", "showCustomDialog(): bundle is null");
		} else {
			// Show custom dailog to source activity
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			// The search key is swallowed while the dialog is open. Other keys behave as usual.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;// Pretend we processed it
					}
					return false; // Any other keys are still processed as normal
				}
			});
			builder.setTitle(aParams.getString(DIALOG_TITLE));
			builder.setMessage(aParams.getString(DIALOG_MESSAGE));
			// An id with no case below gets a dialog with only a title and a message.
			switch(dialogId) {
				case DIALOG_ID_DELETE_ITEM:
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Buttons dismiss through the activity field, which holds this dialog
							// once it is shown.
							PurchasedItemDetailActivity.this.dialog.dismiss();
							getPaymentActions().removeItem(memberPaymentItemId, position);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PurchasedItemDetailActivity.this.dialog.dismiss();
						}
					});
					break;
				case DIALOG_ID_PAYMENT_DELETE_ITEM:
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PurchasedItemDetailActivity.this.dialog.dismiss();
							getPaymentActions().deletePayment(memberPayment.paymentId ,position);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PurchasedItemDetailActivity.this.dialog.dismiss();
						}
					});
					break;
				case DIALOG_ID_RESET:
				// RESET and FINISH_RESET share one OK button, which closes the screen after a
				// successful update or delete.
				case DIALOG_ID_FINISH_RESET:
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PurchasedItemDetailActivity.this.dialog.dismiss();
							PurchasedItemDetailActivity.this.finish();
						}
					});
					break;
				case DIALOG_ID_CLOSE_DIALOG:
					// getBoolean returns false when the key is absent, so ordinary close dialogs
					// get a plain OK.
					if(aParams.getBoolean(DIALOG_UNLINK_CARD)){
						builder.setPositiveButton(R.string.unlink_card, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PurchasedItemDetailActivity.this.dialog.dismiss();
								getPaymentActions().unlinkCard(memberPaymentItemId);
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PurchasedItemDetailActivity.this.dialog.dismiss();
							}
						});
						break;
					} else {
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PurchasedItemDetailActivity.this.dialog.dismiss();
							}
						});
					}

			}


			// Dismiss dialog
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/** Called when an activity launched here exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * The resultCode will be RESULT_CANCELED if the activity explicitly returned that, didn't return any result, or crashed during its operation.
	 *
	 * @param requestCode
	 *            code of the activity that was called.
	 * @param resultCode
	 *            resultCode from the activity.
	 * @param data
	 *            intent data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("PurchasedItemDetailActivity", "onActivityResult()");
		// The actions are reattached first, because results can arrive before onResume runs.
		getPaymentActions().setActivity(this);
		if(isFinishing()) {
			// no need to do anything;
		}
		else {
			hideProgressIndicator();
			// REFRESH_ITEM only sets the flag, and the reload itself happens in onResume. PAYNOW
			// closes this screen with RESULT_OK, so the opening screen refreshes as well.
			if (resultCode == RESULT_OK) {
				if(requestCode == REQUEST_CODE_REFRESH_ITEM) {
					Logger.logMessage("PurchasedItemDetailActivity", "onActivityResult(): REQUEST_CODE_REFRESH_ITEM");
					setResult(RESULT_OK);
					needsRefresh = true;
				} else if(requestCode == REQUEST_CODE_PAYNOW) {
					// finish both the screens, refresh the screen.
					Logger.logMessage("PurchasedItemDetailActivity", "onActivityResult(): close screen, payment done.");
					setResult(RESULT_OK);
					finish();
				} else if(requestCode == REQUEST_CODE_LINK_CARD) {
					if(data != null ) {
						String selectedCardJson = data.getStringExtra("CommonConstants#SELECTED_CREDIT_CARD_MODEL");
						Logger.logMessage("PurchasedItemDetailActivity", "onActivityResult(): REQUEST_CODE_LINK_CARD : " + selectedCardJson);
						if(!TextUtils.isEmpty(selectedCardJson)) {
							// The picked card is parsed from JSON and only stored here. onResume
							// sees cardChanged and sends the link request.
							selectedCard = new Gson().fromJson(selectedCardJson, PaymentCard.class);
							cardChanged = true;
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/** Called when activity is being created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logLine("PurchasedItemDetailActivity", "onCreate()");


		// The actions object is created first, so the lifecycle methods and the later calls all
		// share it.
		paymentActions = new PaymentActions();
		setContentView(R.layout.activity_purchased_item_detail);

		// Init the values
		if (savedInstanceState == null) {
			final Intent intent = getIntent();

			// On first launch the values come from the intent. A recreated screen reads the same
			// keys from the bundle written by onSaveInstanceState, and missing booleans default to
			// false.
			if(intent != null && intent.getExtras() != null) {
				paymentItemId = intent.getStringExtra(STRING_EXTRA_PAYMENT_ITEM_ID);
				memberPaymentItemId = intent.getStringExtra(STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID);
				currencySymbol = intent.getStringExtra(STRING_EXTRA_CURRENCY_SYMBOL);
				canManagePayment = intent.getBooleanExtra(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, false);
				nodeItem = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_NODE_ITEM, false);
				canManageStripeAndCard = intent.getBooleanExtra(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, false);
				enableCardHandlingForMember = intent.getBooleanExtra(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER, false);
				getSelfCard = intent.getBooleanExtra(IS_GET_SELF_CARD, false);
				thumbUrl = intent.getStringExtra(IMAGE_URL_THUMB);
				bigImageUrl = intent.getStringExtra(IMAGE_URL_BIG);
				teamId = intent.getStringExtra(TEAM_ID);
				teamName = intent.getStringExtra(TEAM_NAME);
				memberId = intent.getStringExtra(MEMBER_ID);
				memberName = intent.getStringExtra(STRING_EXTRA_MEMBER_NAME);
				payNowVisible = intent.getBooleanExtra(IS_PAYNOW_VISIBLE, false);
			}
		} else {
			paymentItemId = savedInstanceState.getString(STRING_EXTRA_PAYMENT_ITEM_ID);
			memberPaymentItemId = savedInstanceState.getString(STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID);
			currencySymbol = savedInstanceState.getString(STRING_EXTRA_CURRENCY_SYMBOL);
			canManagePayment = savedInstanceState.getBoolean(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT);
			nodeItem = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_NODE_ITEM);
			canManageStripeAndCard = savedInstanceState.getBoolean(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD);
			enableCardHandlingForMember = savedInstanceState.getBoolean(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER);
			getSelfCard = savedInstanceState.getBoolean(IS_GET_SELF_CARD);
			thumbUrl = savedInstanceState.getString(IMAGE_URL_THUMB);
			bigImageUrl = savedInstanceState.getString(IMAGE_URL_BIG);
			teamId = savedInstanceState.getString(TEAM_ID);
			teamName = savedInstanceState.getString(TEAM_NAME);
			memberId = savedInstanceState.getString(MEMBER_ID);
			memberName = savedInstanceState.getString(STRING_EXTRA_MEMBER_NAME);
			payNowVisible = savedInstanceState.getBoolean(IS_PAYNOW_VISIBLE);
		}


		// Init the ui

		bindViews();

		// Show action bar items
		setupActionBar();

		// Order matters here. Views must be bound before loadDetails, whose callback sets the
		// adapter on recyclerView, and the activity must be attached, or loadDetails returns at
		// once.
		getPaymentActions().setActivity(this);


		// Load detail
		getPaymentActions().loadDetails();

		// Show ad
		loadBannerAd((AdView) findViewById(R.id.ad_view));

		// The view event is logged with the member payment item id and no payment id.
		AnalyticsEvents.logPayment(this, "payment_viewed", memberPaymentItemId, null);
	}

	/** To setup menu. */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("PurchasedItemDetailActivity", "onCreateOptionsMenu()");

		// The menu is cleared and rebuilt on each call. Only managers get delete and save.
		menu.clear();
		if(canManagePayment) {
			getMenuInflater().inflate(R.menu.delete_menu_item, menu);
			getMenuInflater().inflate(R.menu.menu_save, menu);

			final View saveMenu=MenuItemCompat.getActionView(menu.findItem(R.id.menu_save));
			final TextView titleView=(TextView)saveMenu.findViewById(R.id.TextView_menu_title);
			titleView.setText(getString(R.string.save));
			saveMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The save item uses a custom action view. Its click goes back through
					// performIdentifierAction, so onOptionsItemSelected handles it like a plain
					// item.
					menu.performIdentifierAction(R.id.menu_save,0);
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when an options item is clicked. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("PurchasedItemDetailActivity", "onOptionsItemSelected()");

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_delete:
				onDeleteClicked();
				break;
			case R.id.menu_save:
				// Save does nothing until the first successful load has created the adapter.
				if(paymentAdapter != null)
					paymentAdapter.onSaveClicked();
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	/** Called when the activity is paused; detaches it from the actions. */
	@Override
	protected void onPause() {
		Logger.logLine("PurchasedItemDetailActivity", "onPause()");

		if (dialog != null) {
			dialog.dismiss();
		}

		// Setting paused and detaching the actions makes pending callbacks and file downloads skip
		// UI work until the screen resumes.
		paused = true;
		getPaymentActions().setActivity(null);
		super.onPause();
	}


	/** Activity getting resumed. Attaching Activity to the actions. */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("PurchasedItemDetailActivity", "onResume()");
		paused = false;
		getPaymentActions().setActivity(this);
		// A picked card wins. When both flags are set, only the card is linked and needsRefresh
		// stays set for a later resume.
		if(cardChanged) {
			Logger.logLine("PurchasedItemDetailActivity", "onResume(): Notify list");
			cardChanged = false;
			// lets update the card and call the linkcard api;
			if(selectedCard != null)
				getPaymentActions().linkCard(memberPaymentItemId, selectedCard.id);
		}
		else if(needsRefresh) {
			Logger.logLine("PurchasedItemDetailActivity", "onResume(): Get server data, Refresh list");
			// No need to refresh data again
			needsRefresh = false;
			getPaymentActions().loadDetails();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outStateBundle){
		// Saves the launch values under the extra keys that onCreate reads back. Loaded item data
		// is not saved; it is fetched again.
		Logger.logMessage("PurchasedItemDetailActivity", "onSaveInstanceState()");

		// Add values
		outStateBundle.putString(STRING_EXTRA_PAYMENT_ITEM_ID, paymentItemId);
		outStateBundle.putString(STRING_EXTRA_MEMBER_PAYMENT_ITEM_ID, memberPaymentItemId);
		outStateBundle.putString(STRING_EXTRA_CURRENCY_SYMBOL, currencySymbol);
		outStateBundle.putBoolean(BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT, canManagePayment);
		outStateBundle.putBoolean(BOOLEAN_EXTRA_IS_NODE_ITEM, nodeItem);
		outStateBundle.putBoolean(BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD, canManageStripeAndCard);
		outStateBundle.putBoolean(BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER, enableCardHandlingForMember);
		outStateBundle.putBoolean(IS_GET_SELF_CARD, getSelfCard);
		outStateBundle.putString(IMAGE_URL_BIG, bigImageUrl);
		outStateBundle.putString(IMAGE_URL_THUMB, thumbUrl);
		outStateBundle.putString(TEAM_ID, teamId);
		outStateBundle.putString(TEAM_NAME, teamName);
		outStateBundle.putString(MEMBER_ID, memberId);
		outStateBundle.putString(STRING_EXTRA_MEMBER_NAME, memberName);
		outStateBundle.putBoolean(IS_PAYNOW_VISIBLE, payNowVisible);

		// Call super at last
		super.onSaveInstanceState(outStateBundle);
	}


	/** Async task used to fetch a file from server and load it internally. After download of file from web, opens the particular file. */
	class FileLoaderTask extends AsyncTask<String, Void, Boolean> {
		/** The saved file name. */
		private String fileName;

		/** Flag denotes loading is active or not */
		private boolean loading;

		/** The file type. */
		private Byte fileType = (byte) -1;


		/**
		 * The file type is passed unchanged to FileSystemHelper.openFile after the download.
		 */
		FileLoaderTask(byte aFileType) {
			fileType = aFileType;
		}

		@Override
		protected void onPreExecute() {
			// The indicator is skipped when the activity is finishing or this task is already
			// loading. doInBackground still runs either way.
			if(isFinishing() || loading) {
				Logger.logLine("PurchasedItemDetailActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
			} else {
				loading = true;
				showProgressIndicator();

				super.onPreExecute();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if(isFinishing()) {
				Logger.logLine("PurchasedItemDetailActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return false;
			}

			// params are the URL and the target file name. If either one is empty, the task ends
			// with false.
			final String url = params[0];
			fileName = params[1];
			if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(url)) {
				return false;
			} else {
				// The download runs synchronously on the background thread. A non-2xx response is
				// only recorded, and an IOException ends the task with false.
				try {
					// Make the call to get
					final Call<ResponseBody> getApiCall = RequestManager.getInstance().getFileService(PurchasedItemDetailActivity.this).downloadFile(url);

					// Execute service call synchronously
					Response<ResponseBody> apiResposne = getApiCall.execute();

					// Error case (null/un-successful)
					if (!apiResposne.isSuccessful()) {
						Logger.recordMessage("PurchasedItemDetailActivity", "FileLoaderAsyncTask : RetrofitError");
					}
					// Success case
					else if(apiResposne.body() != null) {
						InputStream streamReader=apiResposne.body().byteStream();
						// The task returns true only when the response stream was fully copied
						// into the named file.
						if(FileSystemHelper.copyStreamToFile(streamReader, fileName)){
							return true;
						}
					}
				} catch (IOException e) {
					return false;
				}

			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			loading = false;
			// While the screen is paused, the indicator is left as it is and the file is not
			// opened.
			if (paused) { // If screen is not visible
				return;
			}

			hideProgressIndicator();

			// The saved name and type go to FileSystemHelper.openFile once the indicator is
			// hidden.
			FileSystemHelper.openFile(fileName, fileType, PurchasedItemDetailActivity.this);
		}
	}
}
