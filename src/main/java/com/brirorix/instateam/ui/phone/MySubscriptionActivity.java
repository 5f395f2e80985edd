/*
 * Shows the member's payment subscriptions and ads-free subscriptions in one list fetched over the
 * network, and lets the user cancel an auto-renewing ads-free subscription. onCreate attaches the
 * presenter, and bindViews starts the first load; swipe-to-refresh, the refresh menu item and a
 * successful cancel each reload the list. The presenter's Retrofit callbacks turn the response
 * into ListItem rows, with a title row before each non-empty group, and SubscriptionAdapter
 * renders them with one of three view holders. The activity-wide loading flag lets one request run
 * at a time. The presenter's activity reference, cleared in onPause and restored in onResume,
 * decides whether a finished request may still touch the UI.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AdsFreeSubscription;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MySubscription;
import com.brirorix.instateam.model.Subscription;
import com.brirorix.instateam.model.SubscriptionResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class MySubscriptionActivity extends BaseActivity {
	/**
	 * Created and attached in onCreate; getPresenter creates one lazily if it is still null. Every
	 * refresh trigger and the cancel dialog go through this one instance.
	 */
	private SubscriptionPresenter presenter;
	private CustomRecyclerView recyclerView;
	private SubscriptionAdapter adapter;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private NpaLinearLayoutManager layoutManager;
	/**
	 * True while a list or cancel request is in flight; set before enqueueing, cleared on each
	 * early exit and in the callbacks, except when a callback arrives after the activity is
	 * detached and finishing.
	 */
	private boolean loading;
	/**
	 * Subscription id from the launch intent, stored only on a fresh start. It is set back to null
	 * after the first list loaded with status 200, so later refreshes never reopen the detail
	 * screen.
	 */
	private String pushSubscriptionId;


	/**
	 * Wires the list and the swipe-refresh layout, then starts the first load.
	 */
	private void bindViews() {
		Logger.logLine("MySubscriptionActivity", "bindViews()");
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
		layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				// Returning true tells the refresh layout the list is not at its top, so a
				// downward swipe scrolls instead of refreshing. Example: five rows with row 2 the
				// first fully visible gives true; an empty list reports no position (-1) and has
				// no child, so it gives false and refresh is allowed.
				int itemCount = 0;
				if (adapter != null) {
					itemCount = adapter.getItemCount();
				}
				if ((itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0)) {
					return true;
				} else {
					return false;
				}
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage("MySubscriptionActivity", "onRefresh()");
				// The layout's own spinner is dismissed at once; loadSubscriptions shows its
				// progress indicator instead.
				swipeRefreshLayout.setRefreshing(false);
				getPresenter().loadSubscriptions();
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		//first time load the subscriptions
		getPresenter().loadSubscriptions();
	}

	/**
	 * A presenter created here has no activity attached until attachActivity runs, and until then
	 * its requests return without doing anything.
	 */
	private SubscriptionPresenter getPresenter() {
		if (presenter == null) {
			presenter = new SubscriptionPresenter();
		}
		return presenter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("MySubscriptionActivity", "onCreate()");
		setContentView(R.layout.activity_subscription_list);

		// Must be attached before bindViews, because bindViews triggers the first load and
		// loadSubscriptions returns early while the presenter's activity is null.
		presenter = new SubscriptionPresenter();
		presenter.attachActivity(MySubscriptionActivity.this);

		//handling push notification data
		if (savedInstanceState == null) {
			// After a recreation savedInstanceState is non-null, so the extra is not read again
			// and the detail screen is not reopened.
			if (getIntent() != null) {
				pushSubscriptionId = getIntent().getStringExtra("MySubscriptionActivity#PUSH_SUBSCRIPTION_ID");
			}
		}
		//handling push notification data end

		bindViews();
		initActionbarItems();
		initInterstitialAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//clear the menu if the menu items are there
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void initActionbarItems() {
		Logger.logMessage("MySubscriptionActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search (first press) and long-press Menu are consumed and do nothing. Back shows a
		// loaded interstitial ad if there is one and finishes only when none was shown; true is
		// returned either way, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!showAdmobInterstitialAdsIfLoaded()) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up navigation follows the same rule as Back: finish only when no interstitial
				// was shown.
				if (!showAdmobInterstitialAdsIfLoaded()) {
					finish();
				}
				break;
			}
			case R.id.menu_refresh: {
				// Same path as swipe-to-refresh; the load is ignored while another request is
				// running.
				swipeRefreshLayout.setRefreshing(false);
				getPresenter().loadSubscriptions();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("MySubscriptionActivity", "onDestroy()");
		// Resets the RequestManager service that the presenter obtained by passing this activity,
		// before the base teardown.
		RequestManager.getInstance().resetAdsFreeSubscriptionService();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("MySubscriptionActivity", "onResume()");
		// Reattaching lets requests and their callbacks update the UI again after a pause.
		getPresenter().attachActivity(MySubscriptionActivity.this);
	}

	@Override
	protected void onPause() {
		Logger.logLine("MySubscriptionActivity", "onPause()");
		// With the presenter detached, callbacks that finish while the screen is paused clear the
		// request state but skip the list, message and dialog updates.
		getPresenter().attachActivity(null);
		super.onPause();
	}

	/**
	 * Called for each payment subscription of a loaded list. It opens the detail screen when the
	 * item's memberSubscriptionItemId equals the id from the intent; an empty or null id, or a
	 * null item, does nothing.
	 */
	private void openPushedSubscription(MySubscription s) {
		//handling push notification data
		if (!TextUtils.isEmpty(pushSubscriptionId) && s != null) {
			if (pushSubscriptionId.equals(s.memberSubscriptionItemId)) {
				openSubscriptionDetail(pushSubscriptionId);
			}
		}
		//handling push notification data end
	}

	/**
	 * Opens the member subscription detail for the given id, always with the self-card flag set to
	 * true.
	 */
	private void openSubscriptionDetail(String subscriptionId) {
		Intent i = new Intent(MySubscriptionActivity.this, MemberSubscriptionDetailActivity.class);
		i.putExtra("MemberSubscriptionDetailActivity#MEMBER_SUBSCRIPTION_ID", subscriptionId);
		i.putExtra("MemberSubscriptionDetailActivity#IS_GET_SELF_CARD", true);
		startActivity(i);
	}

	/**
	 * Renders the flat ListItem list built by the presenter. Each item is built with one of a
	 * title, a payment subscription or an ads-free subscription, and the view type follows which
	 * field is set.
	 */
	private class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<ListItem> items;

		SubscriptionAdapter(List<ListItem> items) {
			this.items = items;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 2 is a payment subscription, 1 an ads-free subscription and 3 a title row with
			// both objects null. onCreateViewHolder and onBindViewHolder rely on these same
			// numbers.
			if (items.get(position).subscription != null) {
				return 2;
			} else if (items.get(position).adsFreeSubscription != null) {
				return 1;
			} else {
				return 3;
			}
		}

		/**
		 * Replaces the whole list and redraws every row; used by reloads once the adapter exists.
		 */
		public void updateItems(List<ListItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 3) {
				return new TitleViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_title_bold_gray_bg, parent, false));
			} else if (viewType == 2) {
				return new SubscriptionViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_subscription, parent, false));
			} else if (viewType == 1) {
				return new AdsFreeViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.row_for_ads_free_subscription, parent, false));
			} else {
				// Not reached with the types above, since getItemViewType only returns 1, 2 or 3.
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final ListItem item = items.get(position);
			// A null row is left showing whatever the recycled holder last displayed.
			if (item == null) {
				return;
			}
			if (getItemViewType(position) == 3) {
				((TitleViewHolder) holder).titleView.setText(item.title);
			} else if (getItemViewType(position) == 1) {
				AdsFreeSubscription adsFreeSubscription = item.adsFreeSubscription;
				if (adsFreeSubscription == null) {
					return;
				}
				AdsFreeViewHolder vHolder = (AdsFreeViewHolder) holder;
				vHolder.subscriptionTitle.setText(item.adsFreeSubscription.name);
				vHolder.subscriptionAmount.setText(item.adsFreeSubscription.currencySymbol + " " + item.adsFreeSubscription.amount);
				// Both branches set visibility because holders are recycled; a row without a team
				// must hide views that an earlier row made visible.
				if (item.adsFreeSubscription.team != null) {
					vHolder.teamCode.setVisibility(View.VISIBLE);
					vHolder.teamName.setVisibility(View.VISIBLE);
					vHolder.teamCode.setText(item.adsFreeSubscription.team.code);
					vHolder.teamName.setText(item.adsFreeSubscription.team.name);
				} else {
					vHolder.teamCode.setVisibility(View.GONE);
					vHolder.teamName.setVisibility(View.GONE);
				}
				// autoRenewal also decides, below, whether the cancel button or the cancelled
				// label shows. True gives a renewal date label and a cancel button; false gives an
				// expiry date label and the cancelled label.
				if (item.adsFreeSubscription.autoRenewal) {
					vHolder.expiryDateLabel.setText(R.string.renewal_date);
				} else {
					vHolder.expiryDateLabel.setText(R.string.expiry_date);
				}
				vHolder.expiryDate.setText(DateHelper.getDisplayDateDefault(item.adsFreeSubscription.expirationDate));
				vHolder.purchaseDate.setText(DateHelper.getDisplayDateDefault(item.adsFreeSubscription.purchaseDate));
				vHolder.activationDate.setText(DateHelper.getDisplayDateDefault(item.adsFreeSubscription.activationDate));
				if (item.adsFreeSubscription.autoRenewal) {
					vHolder.cancelButton.setVisibility(View.VISIBLE);
					vHolder.cancelled.setVisibility(View.GONE);
				} else {
					vHolder.cancelButton.setVisibility(View.GONE);
					vHolder.cancelled.setVisibility(View.VISIBLE);
				}
				// The listener is reassigned on every bind so it captures this row's item. Yes
				// asks the presenter to cancel by subscriptionId; No only closes the dialog.
				vHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(R.string.want_to_cancel_subscription)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										getPresenter().cancelSubscription(item.adsFreeSubscription.subscriptionId);
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}));
					}
				});
			} else if (getItemViewType(position) == 2) {
				Subscription subscription = item.subscription;
				if (subscription == null) {
					return;
				}
				SubscriptionViewHolder vHolder = (SubscriptionViewHolder) holder;
				vHolder.subscriptionTitle.setText(subscription.name);
				vHolder.subscriptionAmount.setText(item.subscription.currencySymbol + " " + UiUtils.formatMoney(item.subscription.amount));
				// Equal amounts mean no discount, so the extra views are hidden and the
				// strike-through bit is cleared with a mask. Otherwise the list price is struck
				// through and the discounted price is shown, e.g. amount 100 with discountedAmount
				// 80 shows both prices.
				if (item.subscription.discountedAmount.doubleValue() == item.subscription.amount) {
					vHolder.discountedAmount.setVisibility(View.GONE);
					vHolder.discountText.setVisibility(View.GONE);
					vHolder.subscriptionAmount.setPaintFlags(vHolder.subscriptionAmount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					vHolder.discountedAmount.setVisibility(View.VISIBLE);
					vHolder.discountText.setVisibility(View.VISIBLE);
					vHolder.subscriptionAmount.setPaintFlags(vHolder.subscriptionAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					vHolder.discountedAmount.setText(item.subscription.currencySymbol + " " + UiUtils.formatMoney(item.subscription.discountedAmount.doubleValue()));
					// A positive fixed discount is shown as a currency amount; otherwise the
					// percentage is used, e.g. discount 0 and discountPercentage 15 puts 15% into
					// the x_discount text.
					if(item.subscription.discount > 0.0){
						vHolder.discountText.setText(String.format(getResources().getString(R.string.x_discount), item.subscription.currencySymbol + " " + UiUtils.formatMoney(item.subscription.discount.doubleValue())));
					}else {
						vHolder.discountText.setText(String.format(getResources().getString(R.string.x_discount), item.subscription.discountPercentage + "%"));
					}
				}
				vHolder.teamCode.setText(item.subscription.teamCode);
				vHolder.teamName.setText(item.subscription.teamName);
				// Card brand and number fill the card_xbrand_ydigit template; with no saved card
				// the line is hidden.
				if (item.subscription.card != null) {
					vHolder.savedCardInfo.setVisibility(View.VISIBLE);
					vHolder.savedCardInfo.setText(String.format(getResources().getString(R.string.card_xbrand_ydigit), item.subscription.card.brand, item.subscription.card.number));
				} else {
					vHolder.savedCardInfo.setVisibility(View.GONE);
				}
				// This cancel button does not call the presenter; it only shows a message.
				vHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMessageRes(R.string.member_msg_for_unsubscribe_action);
					}
				});
				// Opens the detail screen by this row's memberSubscriptionItemId.
				vHolder.viewDetailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSubscriptionDetail(item.subscription.memberSubscriptionItemId);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty, so nothing is drawn before the first load.
			if (items == null) {
				return 0;
			}
			return items.size();
		}
	}

	/**
	 * Holds the text view of a group heading row.
	 */
	private static class TitleViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		TitleViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.text_view_title);
		}
	}


	/**
	 * Runs the list and cancel requests and applies their results to the enclosing activity's
	 * views and fields. Its activity reference is the attach state: while it is null, requests do
	 * not start, and callbacks skip UI updates.
	 */
	class SubscriptionPresenter {
		private Activity activity;

		/**
		 * Returns false without any message when detached. With no connection it hides the
		 * progress indicator, clears the loading flag and the refresh spinner, shows the
		 * no-network message and returns false.
		 */
		private boolean checkNetwork() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("MySubscriptionActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				loading = false;
				if (swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}
				showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
				return false;
			}
			return true;
		}

		void loadSubscriptions() {
			Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions()");
			// One request at a time: this flag is shared with cancelSubscription(), so a refresh
			// is ignored while a cancel is in flight, and the reverse.
			if (MySubscriptionActivity.this.loading) {
				return;
			}
			MySubscriptionActivity.this.loading = true;
			// The flag was set first, so each early exit must clear it, or every later load and
			// cancel would be ignored.
			if (activity == null) {
				MySubscriptionActivity.this.loading = false;
				return;
			}
			if (!checkNetwork()) {
				MySubscriptionActivity.this.loading = false;
				return;
			}
			showProgressIndicator();

			// The call stays in networkCalls while in flight and is removed when a callback runs
			// its cleanup.
			final retrofit2.Call<SubscriptionResponse> call = RequestManager.getInstance().getAdsFreeSubscriptionService(activity).b();
			MySubscriptionActivity.this.networkCalls.add(call);
			call.enqueue(new retrofit2.Callback<SubscriptionResponse>() {
				@Override
				public void onFailure(retrofit2.Call<SubscriptionResponse> call, Throwable t) {
					// Detached but not finishing, for example while paused: clear the request
					// state, then return below without touching the list. Detached and finishing:
					// return with no cleanup.
					if (!MySubscriptionActivity.this.isFinishing()) {
						if (activity == null) {
							MySubscriptionActivity.this.networkCalls.remove(call);
							hideProgressIndicator();
							loading = false;
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
						}
					}

					if (activity == null) {
						return;
					}
					MySubscriptionActivity.this.networkCalls.remove(call);
					loading = false;
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					hideProgressIndicator();
					Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions(): ERROR Case");
					// A cancelled call also ends here; its error message is suppressed.
					if (!call.isCanceled()) {
						//non-cancelled request
						showMessageRes(R.string.network_error);
					}
				}

				@Override
				public void onResponse(retrofit2.Call<SubscriptionResponse> call, Response<SubscriptionResponse> response) {
					if (!MySubscriptionActivity.this.isFinishing()) {
						if (activity == null) {
							MySubscriptionActivity.this.networkCalls.remove(call);
							hideProgressIndicator();
							loading = false;
							if (swipeRefreshLayout != null) {
								swipeRefreshLayout.setRefreshing(false);
							}
						}
					}

					if (activity == null) {
						return;
					}
					MySubscriptionActivity.this.networkCalls.remove(call);
					loading = false;
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions(): Success Case");
					// isSuccessful means an HTTP 2xx response; the body's own status field must
					// then be 200 for the list to be used.
					if (response != null && response.isSuccessful()) {
						SubscriptionResponse resp = response.body();
						// Empty body: only the indicator is hidden, and loading was already
						// cleared above.
						if (resp == null) {
							hideProgressIndicator();
							return;
						}
						if (resp.status == 200) {
							Logger.logMessage("MySubscriptionActivity", "Subscription list downloaded");
							// The empty message shows only when both lists are null or empty;
							// either non-empty list shows the RecyclerView instead.
							if (resp.subscriptions == null || resp.subscriptions.isEmpty()) {
								if (resp.subscriptionItems == null || resp.subscriptionItems.isEmpty()) {
									findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);
									recyclerView.setVisibility(View.GONE);
								} else {
									findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
									recyclerView.setVisibility(View.VISIBLE);
								}
							} else {
								findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
								recyclerView.setVisibility(View.VISIBLE);
							}
							//conversion to list items
							List<ListItem> listItems = new ArrayList<>();
							// Rows are built in a fixed order: payment heading and rows, then
							// ads-free heading and rows, and a group with no entries gets no
							// heading. E.g. 2 payment and 1 ads-free subscription give 5 rows.
							if (resp.subscriptionItems != null && !resp.subscriptionItems.isEmpty()) {
								listItems.add(new ListItem(getResources().getString(R.string.payment_subscription)));
								for (MySubscription s : resp.subscriptionItems) {
									listItems.add(new ListItem(s));
									//handling push notification data
									openPushedSubscription(s);
									//handling push notification data end
								}
							}
							if (resp.subscriptions != null && !resp.subscriptions.isEmpty()) {
								listItems.add(new ListItem(getResources().getString(R.string.ads_free_subscription)));
								for (AdsFreeSubscription s : resp.subscriptions) {
									listItems.add(new ListItem(s));
								}
							}

							// Cleared after the first successful list whether or not an item
							// matched.
							pushSubscriptionId = null;
							// The first load creates and sets the adapter; later loads swap its
							// items.
							if (adapter == null) {
								adapter = new SubscriptionAdapter(listItems);
								recyclerView.setAdapter(adapter);
							} else {
								adapter.updateItems(listItems);
							}
							hideProgressIndicator();
						} else {
							Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions(): Success Case: error case");
							// For a status other than 200, the server's message is shown when
							// present; otherwise only the indicator is hidden.
							if (resp.error != null) {
								Logger.logMessage("MySubscriptionActivity", "code = " + resp.error.code);
								Logger.logMessage("MySubscriptionActivity", "msg = " + resp.error.msg);
								showMessageText(resp.error.msg);
							}
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (response != null) {
							Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions(): Un-success Case: " + response.message());
							// Non-2xx: the error body is parsed as a CommonResponse for a server
							// message, falling back to the generic network error.
							CommonResponse respErrorBody = ResponseParser.parseCommonResponse(response.errorBody());
							if (respErrorBody != null && respErrorBody.error != null) {
								Logger.logMessage("MySubscriptionActivity", "code = " + respErrorBody.error.code);
								Logger.logMessage("MySubscriptionActivity", "msg = " + respErrorBody.error.msg);
								showMessageText(respErrorBody.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("MySubscriptionActivity", "loadUserSubscriptions(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Uses the same guard order as loadSubscriptions: loading flag, attached activity, then
		 * network. It sends subscriptionId, and on status 200 it shows a success message and
		 * reloads the list.
		 */
		void cancelSubscription(String subscriptionId) {
			Logger.logMessage("MySubscriptionActivity", "cancelSubscription()");
			if (MySubscriptionActivity.this.loading) {
				return;
			}
			MySubscriptionActivity.this.loading = true;
			if (activity == null) {
				MySubscriptionActivity.this.loading = false;
				return;
			}
			if (!checkNetwork()) {
				MySubscriptionActivity.this.loading = false;
				return;
			}
			showProgressIndicator();

			final retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getAdsFreeSubscriptionService(activity).a(subscriptionId);
			MySubscriptionActivity.this.networkCalls.add(call);
			call.enqueue(new retrofit2.Callback<CommonResponse>() {
				@Override
				public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
					if (!MySubscriptionActivity.this.isFinishing()) {
						if (activity == null) {
							MySubscriptionActivity.this.networkCalls.remove(call);
							hideProgressIndicator();
							loading = false;
						}
					}

					if (activity == null) {
						return;
					}
					MySubscriptionActivity.this.networkCalls.remove(call);
					loading = false;
					hideProgressIndicator();
					Logger.logMessage("MySubscriptionActivity", "cancelSubscription(): ERROR Case");
					if (!call.isCanceled()) {
						//non-cancelled request
						showMessageRes(R.string.network_error);
					}
				}

				@Override
				public void onResponse(retrofit2.Call<CommonResponse> call, Response<CommonResponse> response) {
					if (!MySubscriptionActivity.this.isFinishing()) {
						if (activity == null) {
							MySubscriptionActivity.this.networkCalls.remove(call);
							hideProgressIndicator();
							loading = false;
						}
					}

					if (activity == null) {
						return;
					}
					MySubscriptionActivity.this.networkCalls.remove(call);
					loading = false;
					Logger.logMessage("MySubscriptionActivity", "cancelSubscription(): Success Case");
					if (response != null && response.isSuccessful()) {
						CommonResponse resp = response.body();
						if (resp == null) {
							hideProgressIndicator();
							return;
						}
						if (resp.status == 200) {
							Logger.logMessage("MySubscriptionActivity", "Subscription cancelled");
							hideProgressIndicator();
							showMessageRes(R.string.subscription_cancelled_success);
							// loading was cleared above, so this reload is not ignored by its own
							// guard.
							loadSubscriptions();
						} else {
							Logger.logMessage("MySubscriptionActivity", "cancelSubscription(): Success Case: error case");
							if (resp.error != null) {
								Logger.logMessage("MySubscriptionActivity", "code = " + resp.error.code);
								Logger.logMessage("MySubscriptionActivity", "msg = " + resp.error.msg);
								showMessageText(resp.error.msg);
							}
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (response != null) {
							Logger.logMessage("MySubscriptionActivity", "cancelSubscription(): Un-success Case: " + response.message());
							CommonResponse respErrorBody = ResponseParser.parseCommonResponse(response.errorBody());
							if (respErrorBody != null && respErrorBody.error != null) {
								Logger.logMessage("MySubscriptionActivity", "code = " + respErrorBody.error.code);
								Logger.logMessage("MySubscriptionActivity", "msg = " + respErrorBody.error.msg);
								showMessageText(respErrorBody.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("MySubscriptionActivity", "cancelSubscription(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null detaches; the callbacks check this field to decide whether to update the
		 * UI.
		 */
		public void attachActivity(Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Views of a payment subscription row, looked up once for each inflated row.
	 */
	private static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
		TextView subscriptionTitle;
		TextView subscriptionAmount;
		TextView teamName;
		TextView teamCode;
		TextView savedCardInfo;
		TextView cancelButton;
		TextView viewDetailButton;

		TextView discountedAmount;
		TextView discountText;

		SubscriptionViewHolder(View itemView) {
			super(itemView);
			subscriptionTitle = (TextView) itemView.findViewById(R.id.TextView_subscription_title);
			subscriptionAmount = (TextView) itemView.findViewById(R.id.TextView_subscription_amount);
			teamCode = (TextView) itemView.findViewById(R.id.TextView_team_code);
			teamName = (TextView) itemView.findViewById(R.id.TextView_team_name);
			savedCardInfo = (TextView) itemView.findViewById(R.id.TextView_saved_card_info);
			cancelButton = (TextView) itemView.findViewById(R.id.TextView_cancel_subscription);
			viewDetailButton = (TextView) itemView.findViewById(R.id.TextView_view_detail);
			discountedAmount = (TextView) itemView.findViewById(R.id.TextView_discounted_amount);
			discountText = (TextView) itemView.findViewById(R.id.TextView_discount_text);
		}
	}

	/**
	 * Views of an ads-free subscription row. Binding toggles the cancelled label and the cancel
	 * button opposite each other.
	 */
	private static class AdsFreeViewHolder extends RecyclerView.ViewHolder {
		TextView subscriptionTitle;
		TextView subscriptionAmount;
		TextView teamName;
		TextView teamCode;
		TextView purchaseDate;
		TextView activationDate;
		TextView expiryDate;
		TextView expiryDateLabel;
		TextView cancelled;
		TextView cancelButton;

		AdsFreeViewHolder(View itemView) {
			super(itemView);
			subscriptionTitle = (TextView) itemView.findViewById(R.id.TextView_subscription_title);
			subscriptionAmount = (TextView) itemView.findViewById(R.id.TextView_subscription_amount);
			teamCode = (TextView) itemView.findViewById(R.id.TextView_team_code);
			teamName = (TextView) itemView.findViewById(R.id.TextView_team_name);
			purchaseDate = (TextView) itemView.findViewById(R.id.TextView_purchase_date);
			activationDate = (TextView) itemView.findViewById(R.id.TextView_activation_date);
			expiryDate = (TextView) itemView.findViewById(R.id.TextView_expiry_date);
			expiryDateLabel = (TextView) itemView.findViewById(R.id.TextView_expiry_date_label);
			cancelled = (TextView) itemView.findViewById(R.id.TextView_cancelled);
			cancelButton = (TextView) itemView.findViewById(R.id.TextView_cancel_subscription);
		}
	}

	/**
	 * One list row; each constructor sets a single field. getItemViewType tests subscription
	 * first, then adsFreeSubscription, and both null means a title row.
	 */
	private class ListItem{
		public String title;
		public MySubscription subscription;
		public AdsFreeSubscription adsFreeSubscription;
		public ListItem(String title){
			this.title = title;
		}
		public ListItem(MySubscription subscription){
			this.subscription = subscription;
		}
		public ListItem(AdsFreeSubscription adsFreeSubscription){
			this.adsFreeSubscription = adsFreeSubscription;
		}
	}
}
