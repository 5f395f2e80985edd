/*
 * Shows the current user's or a given team member's saved payment cards, fetched from the payment
 * API, and lets the user add, replace or delete a card. In select mode it returns the chosen card
 * to the caller. Configuration comes from intent extras on first launch and from the saved-state
 * bundle on re-creation, and onSaveInstanceState writes back the same keys. CardManager runs the
 * network requests and touches the UI only while its activity reference is set: onCreate and
 * onResume set it, onPause clears it. The shared loading flag keeps two requests from running at
 * once. PaymentCardAdapter binds each card and its buttons, and every add flow passes through
 * addPaymentCard and returns through onActivityResult.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodActivity extends BaseActivity {

	private static final String TAG = "PaymentMethodActivity";

	/**
	 * Request codes let onActivityResult tell the add-card screen's result from the card-terms
	 * page's result.
	 */
	private static final int REQUEST_CODE_ADD_CREDIT_CARD = 1;
	private static final int REQUEST_CODE_CARD_TERMS_AND_CONDITIONS = 2;

	/**
	 * This is the only type handled by showCustomDialog's switch. Any other value still builds a
	 * dialog with a title and message, but with no buttons.
	 */
	private static final int DIALOG_TYPE_CANCELABLE = 1;

	/**
	 * These keys name arguments inside the Bundle handed to showCustomDialog. They are never put
	 * on an Intent.
	 */
	private static final String STRING_EXTRA_DIALOG_TITLE = "PaymentMethodActivity#STRING_EXTRA_DIALOG_TITLE";
	private static final String STRING_EXTRA_DIALOG_MESSAGE = "PaymentMethodActivity#STRING_EXTRA_DIALOG_MESSAGE";
	private static final String BOOLEAN_EXTRA_DIALOG_DELETE_CARD = "PaymentMethodActivity#BOOLEAN_EXTRA_DIALOG_DELETE_CARD";
	private static final String BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION = "PaymentMethodActivity#BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION";
	private static final String STRING_EXTRA_DELETION_CARD_ID = "PaymentMethodActivity#STRING_EXTRA_DELETION_CARD_ID";
	/**
	 * The keys below are read both as intent extras and as saved-state entries, so a caller
	 * launching this screen must use these exact strings.
	 */
	private static final String PAYMENT_ENTITY_TYPE = "PaymentMethodActivity#PAYMENT_ENTITY_TYPE";
	
	private static final String SELECT_CARD = "PaymentMethodActivity#SELECT_CARD";
	private static final String TEAM_ID = "PaymentMethodActivity#TEAM_ID";
	private static final String MEMBER_ID = "PaymentMethodActivity#MEMBER_ID";
	private static final String JSON_EXTRA_PAY_NOW_MODEL = "PaymentMethodActivity#JSON_EXTRA_PAY_NOW_MODEL";
	private static final String ADD_CARD_AND_GO_TO_PAY = "PaymentMethodActivity#ADD_CARD_AND_GO_TO_PAY";
	private static final String IS_LINK_CARD = "PaymentMethodActivity#IS_LINK_CARD";
	private static final String SHOW_SAVE_CARD_OPTION = "PaymentMethodActivity#SHOW_SAVE_CARD_OPTION";
	private static final String ONLY_CAN_SELECT_CARD = "PaymentMethodActivity#ONLY_CAN_SELECT_CARD";
	private static final String ENABLE_CHANGE_CARD_OPTION = "PaymentMethodActivity#ENABLE_CHANGE_CARD_OPTION";
	private static final String IS_GET_SELF_CARD = "PaymentMethodActivity#IS_GET_SELF_CARD";
	
	private CardManager cardManager;
	private String teamId;
	private String memberId;
	private NpaLinearLayoutManager layoutManager;
	private CustomRecyclerView recyclerView;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private PaymentCardAdapter adapter;
	/**
	 * Shared by loadPaymentCards and deletePaymentCard, so only one request runs at a time. A call
	 * made while this is true does nothing and gives no feedback.
	 */
	private boolean loading;
	/**
	 * Holds the most recently shown dialog. Its button handlers dismiss through this field, and
	 * onPause dismisses it.
	 */
	private AlertDialog dialog;
	private boolean selectCardMode;
	private PayNowModel payNowModel;
	private boolean addCardAndGoToPay;
	private boolean isLinkCard;
	private boolean showSaveCardOption;
	private boolean onlyCanSelectCard;
	private boolean enableChangeCard;
	/**
	 * Set when the add-card screen returns OK. It is consumed by the next onResume, which reloads
	 * the list once.
	 */
	private boolean reloadOnResume;
	/**
	 * Taken from the delete flag of each successful list response. It is combined with
	 * enableEditDeleteCard when the delete icons are bound.
	 */
	private boolean canDeleteCards;
	private boolean enableEditDeleteCard;
	private boolean isGetSelfCard;
	private String paymentEntityType;
	

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Logger.logMessage(TAG, "onCreate()");
		setContentView(R.layout.activity_payment_method);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// A saved bundle takes priority over the launch intent, so a re-created activity keeps the
		// flags it was running with. payNowModel travels as Gson JSON in both cases.
		if (icicle != null) {
			selectCardMode = icicle.getBoolean(SELECT_CARD);
			String jsonPayNow = icicle.getString(JSON_EXTRA_PAY_NOW_MODEL);
			if(!TextUtils.isEmpty(jsonPayNow)) {
				payNowModel = new Gson().fromJson(jsonPayNow, PayNowModel.class);
			}
			paymentEntityType = icicle.getString(PAYMENT_ENTITY_TYPE);
			addCardAndGoToPay = icicle.getBoolean(ADD_CARD_AND_GO_TO_PAY);
			isLinkCard = icicle.getBoolean(IS_LINK_CARD);
			showSaveCardOption = icicle.getBoolean(SHOW_SAVE_CARD_OPTION);
			onlyCanSelectCard = icicle.getBoolean(ONLY_CAN_SELECT_CARD);
			enableChangeCard = icicle.getBoolean(ENABLE_CHANGE_CARD_OPTION);
			enableEditDeleteCard = icicle.getBoolean(BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION);
			isGetSelfCard = icicle.getBoolean(IS_GET_SELF_CARD);
			teamId = icicle.getString(TEAM_ID);
			memberId = icicle.getString(MEMBER_ID);
		} else {
			Intent intent = getIntent();
			// With no extras at all, every flag stays false and teamId and memberId stay null, so
			// the list is requested with null ids.
			if (intent != null && intent.getExtras() != null) {
				selectCardMode = intent.getBooleanExtra(SELECT_CARD, false);
				String jsonPayNow = intent.getStringExtra(JSON_EXTRA_PAY_NOW_MODEL);
				if(!TextUtils.isEmpty(jsonPayNow)) {
					payNowModel = new Gson().fromJson(jsonPayNow, PayNowModel.class);
				}
				paymentEntityType = intent.getStringExtra(PAYMENT_ENTITY_TYPE);
				addCardAndGoToPay = intent.getBooleanExtra(ADD_CARD_AND_GO_TO_PAY, false);
				isLinkCard = intent.getBooleanExtra(IS_LINK_CARD, false);
				showSaveCardOption = intent.getBooleanExtra(SHOW_SAVE_CARD_OPTION, false);
				onlyCanSelectCard = intent.getBooleanExtra(ONLY_CAN_SELECT_CARD, false);
				enableChangeCard = intent.getBooleanExtra(ENABLE_CHANGE_CARD_OPTION, false);
				enableEditDeleteCard = intent.getBooleanExtra(BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION, false);
				isGetSelfCard = intent.getBooleanExtra(IS_GET_SELF_CARD, false);
				teamId = intent.getStringExtra(TEAM_ID);
				memberId = intent.getStringExtra(MEMBER_ID);
			}
		}
		
		// The pay-now flow reads payNowModel.teamId and memberId when loading, and it passes the
		// entity type on to the add-card screen. Missing values crash at creation rather than
		// later.
		if(selectCardMode && addCardAndGoToPay) {
			if(payNowModel == null) {
				throw new RuntimeException("PayNow model is not set.");
			}
			if(TextUtils.isEmpty(paymentEntityType)) {
				throw new RuntimeException("PayNow entity type is not set.");
			}
		}

		layoutManager = new NpaLinearLayoutManager(this);
		recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
		recyclerView.setLayoutManager(layoutManager);

		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);
		// The refresh gesture starts only when this returns false. For example, with 5 cards and
		// the first fully visible position at 2, the first clause is true, so a pull scrolls the
		// list. With position 0 and the first child's top at 0, all three clauses are false and
		// the pull refreshes. The last clause also blocks refresh while the first row is pushed
		// below the top edge.
		swipeRefreshLayout
				.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
					@Override
					public boolean canScrollUp() {
						int adapterCount = adapter != null ? adapter
								.getItemCount() : 0;
						return ((adapterCount != 0 && layoutManager
								.findFirstCompletelyVisibleItemPosition() != 0)

								|| (adapterCount == 0 && layoutManager
										.findFirstCompletelyVisibleItemPosition() > 0)

								|| (layoutManager.getChildAt(0) != null && layoutManager
										.getChildAt(0).getTop() > 0));
					}
				});

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The swipe spinner is turned off at once. loadPaymentCards shows its own
						// progress indicator instead.
						swipeRefreshLayout.setRefreshing(false);
						getCardManager().loadPaymentCards();
					}
				});

		findViewById(R.id.TextView_add_new_card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPaymentCard();
			}
		});
		
		// The activity must be attached before loading, because loadPaymentCards returns early
		// while its activity is null.
		getCardManager().setActivity(this);
		getCardManager().loadPaymentCards();
	}

	/**
	 * Created lazily, so one CardManager serves this activity instance across onCreate, onResume
	 * and the menu handlers.
	 */
	private CardManager getCardManager() {
		if (cardManager == null) {
			cardManager = new CardManager();
		}
		return cardManager;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		// Reattaches the reference that onPause cleared, so later callbacks update the UI again.
		getCardManager().setActivity(this);

		// The flag is cleared before loading, so each successful add triggers a single reload.
		if (reloadOnResume) {
			reloadOnResume = false;
			getCardManager().loadPaymentCards();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(SELECT_CARD, selectCardMode);
		// The model is written only when present. onCreate skips parsing when the string is empty
		// or missing.
		if(payNowModel != null) {
			bundle.putString(JSON_EXTRA_PAY_NOW_MODEL, new Gson().toJson(payNowModel, PayNowModel.class));
		}
		bundle.putString(PAYMENT_ENTITY_TYPE, paymentEntityType);
		bundle.putString(TEAM_ID, teamId);
		bundle.putString(MEMBER_ID, memberId);
		bundle.putBoolean(ADD_CARD_AND_GO_TO_PAY, addCardAndGoToPay);
		bundle.putBoolean(IS_LINK_CARD, isLinkCard);
		bundle.putBoolean(SHOW_SAVE_CARD_OPTION, showSaveCardOption);
		bundle.putBoolean(ONLY_CAN_SELECT_CARD, onlyCanSelectCard);
		bundle.putBoolean(ENABLE_CHANGE_CARD_OPTION, enableChangeCard);
		bundle.putBoolean(BOOLEAN_EXTRA_ENABLE_EDIT_DELETE_CARD_OPTION, enableEditDeleteCard);
		bundle.putBoolean(IS_GET_SELF_CARD, isGetSelfCard);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		// The menu is cleared first so the info and refresh items from the two inflated menus are
		// not duplicated when it is rebuilt.
		menu.clear();
		getMenuInflater().inflate(R.menu.info_menu_item, menu);
		getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		// Handled items still break out and return the superclass result rather than true.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_refresh:
			getCardManager().loadPaymentCards();
			break;
			
		case R.id.menu_info:
			Intent intent = new Intent(this, CustomWebViewActivity.class);
			String url = AppConfig.creditCardReportUrl();
			// Team and member ids are appended only when both are non-null. For example, teamId t1
			// and memberId m1 on a URL without app_id= become url?teamId=t1&memberId=m1. If the
			// URL already contains app_id=, they are joined with & instead.
			if(teamId != null && memberId != null) {
				if(url.contains("app_id=")) {
					url += "&teamId="+teamId + "&memberId=" + memberId;
				} else {
					url += "?teamId="+teamId + "&memberId=" + memberId;
				}
			}
			intent.putExtra("CustomWebviewFragment#web_url", url);
			intent.putExtra("CustomWebviewFragment#title", getString(R.string.activity_logs));
			intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
			startActivity(intent);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine(TAG, "onPause()");
		// Clearing the reference makes any pending callback skip its UI work. The open dialog is
		// dismissed so none stays attached to a paused activity.
		getCardManager().setActivity(null);

		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every request obtains the payment service through getPaymentService(activity), and the
		// service is reset once this screen is destroyed.
		RequestManager.getInstance().resetPaymentService();
		Logger.logMessage(TAG, "onDestroy()");
	}

	/**
	 * A non-static inner class, so it reads and writes the outer activity's loading, adapter, ids
	 * and flags directly. Its own activity field is the gate for all work.
	 */
	public class CardManager {

		private Activity activity;

		/**
		 * Sets loading, checks connectivity, picks the ids, then enqueues the list request. The
		 * callback fills or updates the adapter and toggles the empty-state views.
		 */
		public void loadPaymentCards() {
			Logger.logMessage(TAG, "loadPaymentCards()");
			if (!loading) {
				loading = true;

				// A null activity means the screen is paused, so the request is abandoned and
				// loading is reset so a later call can proceed.
				if (activity != null) {
					if (!isNetworkAvailable()) {
						loading = false;
						return;
					}
				} else {
					loading = false;
					return;
				}

				showProgressIndicator();

				RequestManager.PaymentApi api = RequestManager.getInstance()
						.getPaymentService(activity);
				
				final String teamId;
				final String memberId;
				// In the pay-now flow, ids come from payNowModel instead of the fields.
				// isGetSelfCard sends a null memberId, which also keeps the default top message in
				// the empty state.
				if(selectCardMode && addCardAndGoToPay) {
					teamId = payNowModel.teamId;
					if(isGetSelfCard) {
						memberId = null;
					} else {
						memberId = payNowModel.memberId;
					}
				} else {
					teamId = PaymentMethodActivity.this.teamId;
					memberId = PaymentMethodActivity.this.memberId;
				}
				Call<PaymentCardsResponse> call = api.listPaymentCards(memberId, teamId, false);
				// The call is tracked in networkCalls and removed again in every callback branch
				// that runs.
				networkCalls.add(call);
				
				call.enqueue(new Callback<PaymentCardsResponse>() {
					@Override
					public void onResponse(Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {

						// When paused but not finishing, the response is discarded. Only the
						// progress indicator, loading and the call list are reset, and the list is
						// not refreshed on resume.
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !isFinishing()) {
							networkCalls.remove(call);
							loading = false;
	
							Logger.logMessage(TAG,
									"loadPaymentCards(): Success Case");
							// HTTP success alone is not enough: the body's status must also be
							// 200. Any other status goes to the error branch below.
							if (response != null && response.isSuccessful()) {
								PaymentCardsResponse loResponse = response
										.body();
								if (loResponse != null) {
									// Stored before the adapter is filled or updated, so the
									// delete icons bound below see the new permission.
									canDeleteCards = loResponse.delete;

									if (loResponse.status == 200) {
										Logger
												.logMessage(TAG,
														"User Cards downloaded");
										// A non-empty list hides the top message, the add-card
										// link and the usage link. An empty or null list shows all
										// three, and the adapter then reports zero items.
										if(loResponse.cards != null && !loResponse.cards.isEmpty()) {
											findViewById(R.id.TextView_top_msg)
											.setVisibility(View.GONE);
											findViewById(R.id.TextView_add_new_card)
											.setVisibility(View.GONE);
											findViewById(R.id.TextView_view_card_usage)
											.setVisibility(View.GONE);
										} else {
											// This memberId is the local chosen above, not the
											// field. So in the pay-now flow with isGetSelfCard
											// set, the hint is not replaced.
											if(memberId != null) {
												((TextView) findViewById(R.id.TextView_top_msg)).setText(R.string.adding_a_payment_method_to_other_hint);
											}
											findViewById(R.id.TextView_top_msg)
											.setVisibility(View.VISIBLE);
											findViewById(R.id.TextView_add_new_card)
											.setVisibility(View.VISIBLE);
											findViewById(R.id.TextView_view_card_usage)
											.setVisibility(View.VISIBLE);
											
											findViewById(R.id.TextView_view_card_usage).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													openCardUsage();
												}
											});
										}

										// The adapter is created on the first successful load.
										// Later loads swap its list and rebind every row.
										if (adapter == null) {
											adapter = new PaymentCardAdapter(
													loResponse.cards);
											recyclerView.setAdapter(adapter);
										} else {
											adapter.updateCards(loResponse.cards);
										}

										hideProgressIndicator();
									} else {
										Logger
												.logMessage(TAG,
														"loadPaymentCards(): Success Case: error case");
										if (loResponse.error != null) {
											Logger.logMessage(TAG, "code = "
													+ loResponse.error.code);
											Logger.logMessage(TAG, "msg = "
													+ loResponse.error.msg);

											showMessageText(loResponse.error.msg);
										}
										hideProgressIndicator();
									}
								} else {
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
								// For an HTTP error, the error body is parsed as a CommonResponse
								// to get the server message. If that fails or has no error,
								// network_error is shown.
								if (response != null) {
									Logger
											.logMessage(TAG,
													"loadPaymentCards(): Un-success Case: "
															+ response
																	.message());
	
									CommonResponse loResponse = ResponseParser
											.parseCommonResponse(response
													.errorBody());
									if (loResponse != null
											&& loResponse.error != null) {
										Logger.logMessage(TAG, "code = "
												+ loResponse.error.code);
										Logger.logMessage(TAG, "msg = "
												+ loResponse.error.msg);
	
										showMessageText(loResponse.error.msg);
									} else {
										showMessageRes(R.string.network_error);
									}
								} else {
									Logger
											.logMessage(TAG,
													"loadPaymentCards(): Un-success Case");
									showMessageRes(R.string.network_error);
								}
							}
						}
					}

					@Override
					public void onFailure(Call<PaymentCardsResponse> call, Throwable t) {

						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !isFinishing()) {
							networkCalls.remove(call);
							loading = false;

							Logger
									.logMessage(TAG,
											"loadPaymentCards(): ERROR Case");
							// A cancelled call produces no error toast. Loading and the progress
							// indicator are still reset.
							if(!call.isCanceled()) {
								ToastUtils
										.showError(R.string.network_error,
												activity, false);
							}

							hideProgressIndicator();
						}

					}
				});

			}
		}
		
		/**
		 * Deletes one card by id. Unlike loadPaymentCards, it always uses the teamId and memberId
		 * fields, even in the pay-now flow.
		 */
		public void deletePaymentCard(final String cardId) {
			Logger.logMessage(TAG, "deletePaymentCard()");
			// A delete tapped while a load is in flight is dropped, because the shared loading
			// flag is still true.
			if (!loading) {
				loading = true;

				if (activity != null) {
					if (!isNetworkAvailable()) {
						loading = false;
						return;
					}
				} else {
					loading = false;
					return;
				}

				showProgressIndicator();

				RequestManager.PaymentApi api = RequestManager.getInstance()
						.getPaymentService(activity);
				
				Call<CommonResponse> call = api.deletePaymentCard(cardId, teamId, memberId);
				networkCalls.add(call);
				
				call.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onResponse(Call<CommonResponse> call,
							Response<CommonResponse> response) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !isFinishing()) {
							networkCalls.remove(call);
							loading = false;

							Logger.logMessage(TAG,
									"deletePaymentCard(): Success Case");
							if (response != null && response.isSuccessful()) {
								CommonResponse loResponse = response.body();
								if (loResponse != null) {
									// On success, a toast is shown and the list reloads. loading
									// was already reset above, so the nested loadPaymentCards call
									// is not blocked.
									if (loResponse.status == 200) {
										Logger
												.logMessage(TAG,
														"User Card deleted");
										ToastUtils
												.showMessage(
														getString(R.string.card_deleted_success_msg),
														PaymentMethodActivity.this, false);

										hideProgressIndicator();

										loadPaymentCards();
									} else {
										Logger
												.logMessage(TAG,
														"deletePaymentCard(): Success Case: error case");
										if (loResponse.error != null) {
											Logger.logMessage(TAG, "code = "
													+ loResponse.error.code);
											Logger.logMessage(TAG, "msg = "
													+ loResponse.error.msg);

											showMessageText(loResponse.error.msg);
										}
										hideProgressIndicator();
									}
								} else {
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
								if (response != null) {
									Logger
											.logMessage(TAG,
													"deletePaymentCard(): Un-success Case: "
															+ response
																	.message());

									CommonResponse loResponse = ResponseParser
											.parseCommonResponse(response
													.errorBody());
									if (loResponse != null
											&& loResponse.error != null) {
										Logger.logMessage(TAG, "code = "
												+ loResponse.error.code);
										Logger.logMessage(TAG, "msg = "
												+ loResponse.error.msg);

										showMessageText(loResponse.error.msg);
									} else {
										showMessageRes(R.string.network_error);
									}
								} else {
									Logger
											.logMessage(TAG,
													"deletePaymentCard(): Un-success Case");
									showMessageRes(R.string.network_error);
								}
							}
						}
					}

					@Override
					public void onFailure(Call<CommonResponse> call,
							Throwable t) {

						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !isFinishing()) {
							networkCalls.remove(call);
							loading = false;

							Logger.logMessage(TAG,
									"deletePaymentCard(): ERROR Case");
							// Cancelled calls skip the toast here too, but the indicator is hidden
							// either way.
							if(!call.isCanceled()) {
								ToastUtils
										.showError(R.string.network_error,
												activity, false);
							}

							hideProgressIndicator();
						}
					}
				});
			}

		}

		/**
		 * Passing null detaches the manager; onPause does this and onResume reattaches.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Besides answering, this has side effects when offline: it hides progress, resets loading
		 * and shows a network dialog. With a null activity it returns false without showing
		 * anything.
		 */
		private boolean isNetworkAvailable() {
			if (activity != null) {
				if (!NetworkUtils.isConnected(activity)) {
					Logger
							.logMessage(TAG,
									"isNetworkAvailable(): No N/w Available");

					hideProgressIndicator();

					loading = false;

					// The bundle has no delete flag, so showCustomDialog gives this dialog a
					// single OK button.
					Bundle bundle = new Bundle(2);
					bundle.putString(
							STRING_EXTRA_DIALOG_TITLE,
							activity.getResources().getString(
									R.string.network_not_available_title));
					bundle.putString(
							STRING_EXTRA_DIALOG_MESSAGE,
							activity.getResources().getString(
									R.string.network_not_available_msg));

					showCustomDialog(DIALOG_TYPE_CANCELABLE, bundle);
					return false;
				}

			} else {
				return false;
			}

			return true;
		}

	}

	/**
	 * Holds the list reference from the latest response. A null list yields zero rows rather than
	 * an exception.
	 */
	private class PaymentCardAdapter extends
			RecyclerView.Adapter<PaymentCardAdapter.CardViewHolder> {

		private List<PaymentCard> cards;

		public PaymentCardAdapter(List<PaymentCard> cards) {
			this.cards = cards;
		}

		class CardViewHolder extends RecyclerView.ViewHolder {
			View rootView;
			TextView cardNumberView;
			TextView expiryDateView;
			TextView expiryDateLabel;
			TextView cvvView;
			TextView cvvLabel;
			ImageView cardLogo;
			ImageView deleteButton;
			ImageView changeButton;
			Button useThisCardButton;
			Button useOtherCardButton;
			TextView viewUsageView;

			public CardViewHolder(View view) {
				super(view);
				rootView = view;

				cardNumberView = (TextView) view
						.findViewById(R.id.TextView_card_number_value);
				expiryDateView = (TextView) view
						.findViewById(R.id.TextView_expiry_date_value);
				expiryDateLabel = (TextView) view
						.findViewById(R.id.TextView_expiry_date_label);
				cvvView = (TextView) view.findViewById(R.id.TextView_cvv_value);
				cvvLabel = (TextView) view
						.findViewById(R.id.TextView_cvv_label);
				cardLogo = (ImageView) view
						.findViewById(R.id.ImageView_card_type_logo);
				deleteButton = (ImageView) view
						.findViewById(R.id.ImageView_delete_card);
				changeButton = (ImageView) view
						.findViewById(R.id.ImageView_change_card);
				useThisCardButton = (Button) view
						.findViewById(R.id.Button_use_this_card);
				useOtherCardButton = (Button) view
						.findViewById(R.id.Button_use_other_card);
				viewUsageView = (TextView) view
						.findViewById(R.id.TextView_view_card_usage);
			}
		}

		@Override
		public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_credit_card, parent, false);
			return new CardViewHolder(view);
		}

		/**
		 * Every visibility and listener is set on each bind, because recycled holders would
		 * otherwise keep another card's state.
		 */
		@Override
		public void onBindViewHolder(CardViewHolder holder, int position) {
			final PaymentCard card = cards.get(position);
			// card.number is formatted into the short-number resource. The same value is returned
			// as the last four digits when a card is chosen for payment.
			holder.cardNumberView.setText(String.format(getResources()
					.getString(R.string.credit_card_short_number_x),
					card.number));
			
			// The CVV and its label appear only for a positive value, so zero hides both.
			if(card.cvv > 0) {
				holder.cvvView.setText(String.valueOf(card.cvv));
				holder.cvvView.setVisibility(View.VISIBLE);
				holder.cvvLabel.setVisibility(View.VISIBLE);
			} else {
				holder.cvvView.setVisibility(View.GONE);
				holder.cvvLabel.setVisibility(View.GONE);
			}

			// Both month and year must be positive to show an expiry. The text is built with plain
			// concatenation and no zero padding, so month 3 shows as 3/ followed by the year.
			if(card.month > 0 && card.year > 0) {
				holder.expiryDateView.setText(card.month + "/" + card.year);
				holder.expiryDateView.setVisibility(View.VISIBLE);
				holder.expiryDateLabel.setVisibility(View.VISIBLE);
			} else {
				holder.expiryDateView.setVisibility(View.GONE);
				holder.expiryDateLabel.setVisibility(View.GONE);
			}

			// Brands are matched by exact, case-sensitive strings. An unknown or empty brand falls
			// back to the generic card icon.
			if (!TextUtils.isEmpty(card.brand)) {
				if (card.brand.equals("Visa")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_visa));
				} else if (card.brand.equals("American Express")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_american_express));
				} else if (card.brand.equals("Diners Club")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_diners_club));
				} else if (card.brand.equals("Discover")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_discover));
				} else if (card.brand.equals("JCB")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_jcb));
				} else if (card.brand.equals("MasterCard")) {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_mastercard));
				} else {
					holder.cardLogo.setImageDrawable(holder.cardLogo
							.getContext().getResources()
							.getDrawable(R.drawable.ic_card_white));
				}
			} else {
				holder.cardLogo.setImageDrawable(holder.cardLogo.getContext()
						.getResources()
						.getDrawable(R.drawable.ic_card_white));
			}

			// The delete icon needs both the caller's edit flag and the server's delete permission
			// from the last list response.
			holder.deleteButton.setVisibility(enableEditDeleteCard && canDeleteCards ? View.VISIBLE: View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The card id travels in the dialog bundle, and the Yes handler reads it back
					// to call deletePaymentCard.
					Bundle bundle = new Bundle(4);
					bundle.putString(
							STRING_EXTRA_DIALOG_TITLE,
							getResources().getString(R.string.app_name));
					bundle.putString(
							STRING_EXTRA_DIALOG_MESSAGE,
							getResources().getString(
									R.string.want_to_delete_card));
					bundle.putBoolean(
							BOOLEAN_EXTRA_DIALOG_DELETE_CARD, true);
					bundle.putString(STRING_EXTRA_DELETION_CARD_ID, card.id);

					showCustomDialog(DIALOG_TYPE_CANCELABLE, bundle);
				}
			});

			// The change icon opens the add-card screen directly, with the save option forced on
			// and auto-save off. Unlike addPaymentCard, it skips the terms check.
			holder.changeButton.setVisibility(enableEditDeleteCard && enableChangeCard ? View.VISIBLE: View.GONE);
			holder.changeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PaymentMethodActivity.this,
							AddCreditCardActivity.class);
					
					intent.putExtra(
							"AddCreditCardActivity#SHOW_SAVE_CARD_OPTION",
							true);
					intent.putExtra(
							"AddCreditCardActivity#AUTO_SAVE_CARD",
							false);
					intent.putExtra(
							"AddCreditCardActivity#ADD_CARD_BUTTON_TEXT",
							R.string.next);
					
					// The same pay-now or team/member branching as addPaymentCard, so the add-card
					// screen receives the same context either way.
					if(addCardAndGoToPay) {
						intent.putExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
						intent.putExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", true);
						intent.putExtra("AddCreditCardActivity#PAYMENT_ENTITY", paymentEntityType);
					} else {
						intent.putExtra("AddCreditCardActivity#TEAM_ID", teamId);
						intent.putExtra("AddCreditCardActivity#MEMBER_ID", memberId);
					}
					startActivityForResult(intent, REQUEST_CODE_ADD_CREDIT_CARD);
				}
			});

			holder.useThisCardButton.setVisibility(View.VISIBLE);
			if (selectCardMode) {
				holder.useThisCardButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// In the pay-now flow, payNowModel is mutated in place with this card's
						// id, payment method 1 and saveCard true. It is returned as JSON with the
						// entity type, number and brand. Otherwise the whole card is returned as
						// JSON.
						if(addCardAndGoToPay) {
							Intent intent = new Intent();
							payNowModel.cardId = card.id;
							payNowModel.paymentMethod = 1; // card
							payNowModel.saveCard = true;
							intent.putExtra("CommonConstants#PAYMENT_ENTITY_TYPE", paymentEntityType);
							intent.putExtra("CommonConstants#CARD_NUMBER_LAST_4_DIGIT", card.number);
							intent.putExtra("CommonConstants#PAYMENT_CARD_BRAND", card.brand);
							intent.putExtra("CommonConstants#PAYMENT_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
							setResult(RESULT_OK, intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra(
									"CommonConstants#SELECTED_CREDIT_CARD_MODEL",
									new Gson().toJson(card));
							setResult(RESULT_OK, intent);
						}
						finish();
					}
				});

				// With onlyCanSelectCard set, the caller restricts the user to existing cards, so
				// the add-another button is hidden.
				if(!onlyCanSelectCard) {
					holder.useOtherCardButton.setVisibility(View.VISIBLE);
					holder.useOtherCardButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addPaymentCard();
						}
					});
				} else {
					holder.useOtherCardButton.setVisibility(View.GONE);
				}
			} else {
				// Outside select mode, the main button is relabelled as change card and opens the
				// add flow instead of returning a result.
				holder.useOtherCardButton.setVisibility(View.GONE);
				holder.useThisCardButton.setText(R.string.change_card);
				holder.useThisCardButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addPaymentCard();
					}
				});
			}
			
			holder.viewUsageView.setVisibility(View.VISIBLE);
			holder.viewUsageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCardUsage();
				}
			});

		}

		@Override
		public int getItemCount() {
			// A null list counts as empty, which the swipe scroll check and RecyclerView both rely
			// on.
			return cards == null ? 0 : cards.size();
		}

		/**
		 * The reference is replaced rather than copied, and the whole list is rebound with no item
		 * diffing.
		 */
		public void updateCards(List<PaymentCard> cards) {
			this.cards = cards;
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * This method is used to add new payment card
	 */
	private void addPaymentCard() {
		Logger.logMessage(TAG, "addPaymentCard()");
		// Until agreement is stored, the user is sent to the terms page first. An OK result there
		// records agreement and calls this method again, which then opens the add-card screen.
		if (PreferenceStore.isPaymentMethodAgreed()) {
			Intent intent = new Intent(PaymentMethodActivity.this,
					AddCreditCardActivity.class);
			intent.putExtra(
					"AddCreditCardActivity#SHOW_SAVE_CARD_OPTION",
					showSaveCardOption);
			intent.putExtra(
					"AddCreditCardActivity#ADD_CARD_BUTTON_TEXT",
					R.string.next);
			
			// In pay-now mode, the add-card screen gets the model and entity type so it can go
			// straight to payment. Otherwise it gets the team and member ids.
			if(addCardAndGoToPay) {
				intent.putExtra("AddCreditCardActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
				intent.putExtra("AddCreditCardActivity#ADD_CARD_AND_GO_TO_PAY", true);
				intent.putExtra("AddCreditCardActivity#PAYMENT_ENTITY", paymentEntityType);
			} else {
				intent.putExtra("AddCreditCardActivity#TEAM_ID", teamId);
				intent.putExtra("AddCreditCardActivity#MEMBER_ID", memberId);
			}
			startActivityForResult(intent, REQUEST_CODE_ADD_CREDIT_CARD);
		} else {
			Intent intent = new Intent(PaymentMethodActivity.this,
					CustomWebViewActivity.class);
			intent.putExtra(
					"CustomWebviewFragment#title",
					getString(R.string.title_terms_and_conditions));
			intent.putExtra(
					"CustomWebviewFragment#web_url",
					AppConfig.cardTermsUrl());
			intent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
			startActivityForResult(intent,
					REQUEST_CODE_CARD_TERMS_AND_CONDITIONS);
		}
	}
	
	/**
	 * This method is used to Open Card Usage screen
	 */
	private void openCardUsage() {
		Intent intent = new Intent(PaymentMethodActivity.this,
				CardUsageInfoActivity.class);
		// Passes the fields as they are, so both ids may be null when the screen was launched
		// without them.
		intent.putExtra("CardUsageInfoActivity#TEAM_ID", teamId);
		intent.putExtra("CardUsageInfoActivity#MEMBER_ID", memberId);
		startActivity(intent);
	}
	
	
	/**
	 * This method is used to show dialog by type
	 * @param type
	 */
	private void showCustomDialog(int type, final Bundle bundle) {
		// A dialog is built only when both title and message keys are present; otherwise the call
		// just logs.
		if (bundle != null
				&& bundle.containsKey(STRING_EXTRA_DIALOG_TITLE)
				&& bundle.containsKey(STRING_EXTRA_DIALOG_MESSAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// The first press of the search key is consumed so it does not act while the
					// dialog is open. Repeats and all other keys pass through.
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true; // Pretend we processed it
					}
					return false; // Any other keys are still processed as
									// normal
				}
			});
			builder.setCancelable(true);
			builder.setTitle(bundle.getString(STRING_EXTRA_DIALOG_TITLE));
			builder.setMessage(bundle.getString(STRING_EXTRA_DIALOG_MESSAGE));

			switch (type) {
			case DIALOG_TYPE_CANCELABLE:
				// The delete flag switches to Yes/No buttons. Without it, a single OK button only
				// dismisses.
				if (bundle.getBoolean(BOOLEAN_EXTRA_DIALOG_DELETE_CARD)) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is dismissed through the field, then the captured
									// bundle supplies the card id for deletion.
									PaymentMethodActivity.this.dialog.dismiss();

									// Delete Card
									getCardManager()
											.deletePaymentCard(
													bundle.getString(STRING_EXTRA_DELETION_CARD_ID));
								}
							});
					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									PaymentMethodActivity.this.dialog.dismiss();
								}
							});

				} else {
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									PaymentMethodActivity.this.dialog.dismiss();
								}
							});
				}

				break;

			default:
				break;
			}

			// The field is overwritten, so only the newest dialog is dismissed by onPause.
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logMessage(TAG, "onActivityResult()");

		if (requestCode == REQUEST_CODE_ADD_CREDIT_CARD
				&& resultCode == RESULT_OK) {
			Logger
					.logMessage(TAG,
							"onActivityResult(): REQUEST_CODE_ADD_CARD");
			// In the pay-now flow, the add-card result is forwarded unchanged to this screen's
			// caller and the activity finishes. Otherwise the list reloads on the next onResume.
			if(data != null && addCardAndGoToPay) {
				setResult(RESULT_OK, data);
				finish();
			}
			reloadOnResume = true;
		} else if (requestCode == REQUEST_CODE_CARD_TERMS_AND_CONDITIONS
				&& resultCode == RESULT_OK) {
			// Agreement is stored before retrying, so the nested addPaymentCard call takes the
			// add-card branch instead of reopening the terms page.
			PreferenceStore.setPaymentMethodAgreed(true);
			addPaymentCard();
		}
	}
}
