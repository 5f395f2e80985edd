/*
 * Shows the signed-up sponsor offers in a list grouped under "current" and "past" headers.
 * OfferRequester runs a Retrofit call through RequestManager and posts the returned offers as a
 * RENDER_LIST message to ListHandler. ListHandler builds header and offer rows, hands them to
 * OfferListAdapter, switches between the list and the empty message, and can open one offer's
 * detail screen. The handler, the adapter and the requester all reach the activity through the
 * static instance field, and the requester also holds an attached activity. That activity is set
 * in onCreate and onResume and cleared in onPause; callbacks that arrive while it is cleared only
 * tidy up state. The loading flag stops overlapping requests, and a RESULT_OK return from the
 * detail screen makes onResume reload the list.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MyOffersListResponse;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Progress indicator, messages, ads and the networkCalls collection used below are inherited from
 * BaseActivity, not declared here.
 */
public class MyOfferListActivity extends BaseActivity {

	private static final String TAG = "MyOfferListActivity";
	
	/**
	 * Bundle keys read by showCustomDialog; if either is missing from the bundle, no dialog is
	 * shown.
	 */
	private static final String DIALOG_TITLE = "MyOfferListActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "MyOfferListActivity#DIALOG_MESSAGE";
	
	/**
	 * Passed to startActivityForResult in openOfferDetail and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_OFFER_DETAIL = 1;
	/**
	 * Message.what for ListHandler. It shares the value 1 with the request code, but the two are
	 * never compared with each other.
	 */
	private static final int RENDER_LIST = 1;
	
	/**
	 * Static so the static nested classes can reach the live activity. Set in onCreate and
	 * onActivityResult, and cleared in onDestroy only if it still refers to the instance being
	 * destroyed.
	 */
	private static MyOfferListActivity instance;
	
	private OfferRequester offerRequester;
	
	private CustomRecyclerView recyclerView;
	
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
		
	/**
	 * Set when the detail screen returns RESULT_OK, and consumed once by the next onResume.
	 */
	private boolean refreshOnResume;
	
	/**
	 * True while a list request is in flight; a second loadSignedUpOffers call during that time
	 * returns without doing anything.
	 */
	private boolean loading = false;
	
	//message handling
	private Handler handler;
	private OfferListAdapter adapter;
	
	/* Custom Alert-Dialog attributes */
	private AlertDialog dialog;

	/**
	 * A row is either a header (title set, offer null) or an offer (offer set). getItemViewType
	 * chooses the layout by whether offer is null.
	 */
	class ListItem {
		public String title;
		public SponsorOffer offer;
		public ListItem(String t) {
			title = t;
		}
		public ListItem(SponsorOffer i) {
			offer = i;
		}
	}
	
	/**
	 * Called from onCreate after the requester has been attached, so the load at the end of this
	 * method finds an attached activity.
	 */
	private void bindViews() {
		Logger.logMessage(TAG, "bindViews()");
		initActionBar();
		
		recyclerView      	= (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
		swipeRefreshLayout 	= (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);
		
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Tells the swipe layout whether the list can still scroll up; when this returns true, a
		// downward pull scrolls the list instead of starting a refresh.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int cnt = layoutManager.getItemCount();
				// Examples: with 5 items and item 2 the first fully visible, the result is true.
				// With items present but none fully visible, the position is -1, which is not 0,
				// so the result is also true. If the first child's top is below the list's top
				// edge, the result is true as well.
				if ((cnt != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)||
						(cnt == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)||
						(layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0)) {
						return true;
				} else
					return false;
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage(TAG, "onRefresh()");
				// The swipe spinner is hidden at once because loadSignedUpOffers shows its own
				// progress indicator.
				MyOfferListActivity.this.swipeRefreshLayout.setRefreshing(false); // hide the swipe indicator
				MyOfferListActivity.this.getOfferRequester().loadSignedUpOffers(); // server call for data
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
		
		getOfferRequester().loadSignedUpOffers();
	}
	
	/**
	 * Lazily creates the requester if needed. A requester created here has no activity attached,
	 * so a load through it returns early until attach is called.
	 */
	private OfferRequester getOfferRequester() {
		if (offerRequester == null) {
			offerRequester = new OfferRequester();
		}
		
		
		return offerRequester;
	}
	
	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	
	
	/**
	 * Type 1 adds an OK button; any other type shows a dialog with no buttons, which can still be
	 * closed by touching outside it. The search key is consumed while the dialog is open.
	 */
	private void showCustomDialog(int type, Bundle data) {
		
		if(data == null || !data.containsKey(DIALOG_TITLE) || 
				!data.containsKey(DIALOG_MESSAGE)) {
			
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false; // Any other keys are still processed as normal
            }
        });

		builder.setTitle(data.getString(DIALOG_TITLE));
		builder.setMessage(data.getString(DIALOG_MESSAGE));
		
		if (type == 1) { // With one ok button
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					MyOfferListActivity.this.dialog.dismiss();
				}
			});
		}
		
		// The old dialog is dismissed before the field is replaced; otherwise its reference would
		// be lost and onPause could no longer dismiss it.
		if (dialog != null) // in case it is already showing
			dialog.dismiss();
		
		dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Runs before onResume when returning from another screen. It re-registers the static instance
	 * and reattaches the requester, then only sets a flag, so the reload itself waits for
	 * onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		MyOfferListActivity.instance = this;
		getOfferRequester().attach(instance);
		if(MyOfferListActivity.instance != null) {
			if(requestCode == REQUEST_CODE_OFFER_DETAIL && resultCode == RESULT_OK) {
				Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_OFFER_DETAIL");
				refreshOnResume = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The order matters: instance, requester attachment and handler must all exist before
	 * bindViews starts the first load, because the response callback and ListHandler use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Logger.logMessage(TAG, "onCreate()");
		
		setContentView(R.layout.activity_my_offers_list);
		
		MyOfferListActivity.instance = this;
		
		offerRequester = new OfferRequester();
		offerRequester.attach(instance);
		
		handler = new ListHandler(this);
		
		bindViews();
		
		initInterstitialAds();
		loadBannerAd((AdView)findViewById(R.id.ad_view));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps the refresh item from appearing twice if the menu is created again.
		menu.clear();
		getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Resets the signed-up offers service and clears any pending notification offer id. Queued
	 * RENDER_LIST messages are dropped so they are not delivered after destruction. The static
	 * instance is cleared only if a newer activity has not already replaced it.
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		
		RequestManager.getInstance().resetSignedUpOffersService();
		PreferenceStore.setNotificationOfferId(null);
		
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		
		if (MyOfferListActivity.instance == this) {
			MyOfferListActivity.instance = null;
		}
		
		super.onDestroy();
	}	
	
	/**
	 * The search key and a long press on menu are consumed. The first back press shows a loaded
	 * interstitial, or finishes the activity if none is loaded; it returns true either way, so the
	 * default back handling does not also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_MENU){ // stop the default long-press behaviour of the MENU key
			if(event.isLongPress()) { 
				return true; 
			}
		}
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				if (!showAdmobInterstitialAdsIfLoaded()){
					this.finish();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!showAdmobInterstitialAdsIfLoaded()){
				this.finish();
			}
			break;
		case R.id.menu_refresh:
			getOfferRequester().loadSignedUpOffers();
			break;
		}
		return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		getOfferRequester().attach(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		getOfferRequester().attach(MyOfferListActivity.this);
		if (refreshOnResume) { // onResume upon returning from the offer detail screen
			refreshOnResume = false;
			getOfferRequester().loadSignedUpOffers();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive. The rendering
	 * itself goes through the static instance, and both references must be non-null for a message
	 * to be handled.
	 */
	private static class ListHandler extends Handler{
		
		private WeakReference <Activity> activityRef;
		
		public ListHandler(Activity activity){
			activityRef = new WeakReference <Activity>(activity);
		}
		
	    @Override
	    public void handleMessage(Message message) {
    		super.handleMessage(message);
    		Logger.logLine(TAG, "CustomHandler: handleMessage()");
    		if(message != null){

    			if(activityRef.get() != null && MyOfferListActivity.instance != null) {

    				if (message.what == RENDER_LIST) {
						Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_LIST");
						// obj is the signedOffers list from a 200 response; a null list is treated
						// like an empty one.
						ArrayList<SponsorOffer> listData = (message.obj != null ? (ArrayList<SponsorOffer>) message.obj : null);
						
						ArrayList<ListItem> list = new ArrayList<ListItem>();

						SponsorOffer openLogic = null;
						if (listData != null) {
							// The notification offer id is cleared as soon as it is read, so at
							// most one render tries to open it, even when no offer matches.
							String open = PreferenceStore.getNotificationOfferId();
							PreferenceStore.setNotificationOfferId(null);
							
							//fill list array
							boolean haveStartedCurrent = false;
							boolean haveStartedPast = false;
							// A header is inserted at the first offer of each group, so grouping
							// follows the server's order. Award states 3 and 4 count as past; all
							// others count as current. For example, states 0,3,1 produce
							// Current,0,Past,3,1.
							for (SponsorOffer l:listData) {
								if (l.awardState == 3 || l.awardState == 4) {
									if (!haveStartedPast) {
										list.add(MyOfferListActivity.instance.new ListItem(MyOfferListActivity.instance.getResources().getString(R.string.past)));
										haveStartedPast = true;
									}
									list.add(MyOfferListActivity.instance.new ListItem(l));
								} else {
									if (!haveStartedCurrent) {
										list.add(MyOfferListActivity.instance.new ListItem(MyOfferListActivity.instance.getResources().getString(R.string.current)));
										haveStartedCurrent = true;
									}
									list.add(MyOfferListActivity.instance.new ListItem(l));
								}
								// If more than one offer has the matching id, the last one in the
								// list is opened.
								if (!TextUtils.isEmpty(open) && !TextUtils.isEmpty(l.offerId) && l.offerId.equals(open)) {
									openLogic = l;
								}
							}
						}
						
						// The adapter is created and attached on the first render; later renders
						// swap its list and notify it.
						if (MyOfferListActivity.instance.adapter != null) {
							MyOfferListActivity.instance.adapter.setOffers(list);
						} else {
                            MyOfferListActivity.instance.adapter = new OfferListAdapter(list);
                            MyOfferListActivity.instance.recyclerView.setAdapter(MyOfferListActivity.instance.adapter);
                        }
						
						// A null or empty server list ends up here and shows the empty message
						// instead of the list.
						if(list.isEmpty()){
							MyOfferListActivity.instance.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                            MyOfferListActivity.instance.recyclerView.setVisibility(View.GONE);
						} else {
							MyOfferListActivity.instance.findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
                            MyOfferListActivity.instance.recyclerView.setVisibility(View.VISIBLE);
						}
						
						MyOfferListActivity.instance.hideProgressIndicator();

						// The detail screen is opened only after the list has been rendered and
						// the progress indicator hidden.
						if (openLogic != null) {
							MyOfferListActivity.instance.adapter.openOfferDetail(openLogic);
						}
    				}

    			} else {
    				Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
    			}
    		}
	    }
	}

    /**
     * Uses view type 0 for header rows and view type 1 for offer rows. It reads resources and
     * starts screens through the static instance, because the adapter is a static class.
     */
    private static class OfferListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ListItem> offers;

        private ImageLoader imageLoader;
        private DisplayImageOptions displayOptions;

        public OfferListAdapter(ArrayList<ListItem> offers) {
            this.offers = offers;
        }

        private ImageLoader getImageLoader() {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            return imageLoader;
        }

        /**
         * Built once and reused. The same placeholder drawable is used while loading, for an empty
         * URI and on failure, and images are cached in memory and on disk.
         */
        private DisplayImageOptions getDisplayOptions() {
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

        /**
         * Passes the offer's fields as extras and marks the offer as already registered. It is
         * started for a result so that a RESULT_OK return can trigger a reload.
         */
        private void openOfferDetail(SponsorOffer offer) {
            Intent intent = new Intent(instance, SponsoredOfferDetailActivity.class);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID", offer.offerId);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID", offer.sponsorId);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE", offer.type);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL", offer.url);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL", offer.rulesUrl);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL", offer.email);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE", offer.website);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE", offer.phone);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME", offer.name);
            intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", offer.lat);
            intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", offer.lon);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL", offer.awardUrl);
            intent.putExtra("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", true);
            intent.putExtra("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE", offer.awardState);
            intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME", offer.title);
            instance.startActivityForResult(intent, REQUEST_CODE_OFFER_DETAIL);
        }

        @Override
        public int getItemCount() {
            // A null list reports zero items instead of failing.
            return offers == null ? 0 : offers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only rows that carry an offer get type 1; headers and null entries get 0 and use the
            // title layout, and onBindViewHolder skips null entries.
            if(offers.get(position) == null) {
                return 0;
            } else if(offers.get(position).offer != null){
                return 1;
            } else {
                return 0;
            }
        }

        public void setOffers(ArrayList<ListItem> offers) {
            this.offers = offers;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each click listener below is replaced on every bind, so recycled holders do not keep
            // the previous offer.
            final ListItem item = offers.get(position);
            if(item == null) {
                return;
            }
            if(holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleText.setText(item.title);
            } else if(holder instanceof OfferRowViewHolder) {
                final SponsorOffer offer = item.offer;
                if(offer == null) {
                    return;
                }

                final OfferRowViewHolder row = (OfferRowViewHolder) holder;

                row.businessName.setText(offer.name);
                row.offerTitle.setText(offer.title);

                // Remaining signups are total minus current. For example, 10 total and 7 current
                // show "3" in the message; 0 or fewer hide the text.
                if (offer.totalSignups-offer.currentSignups > 0) {
                    row.offerDetails.setText(String.format(instance.getResources().getString(R.string.x_more_signups_needed),""+(offer.totalSignups-offer.currentSignups)));
                    row.offerDetails.setVisibility(View.VISIBLE);
                } else {
                    row.offerDetails.setVisibility(View.GONE);
                }

                // The draw date is parsed as yyyy-MM-dd; an empty formatted result hides both the
                // date and its label.
                String drawText = DateHelper.formatFriendlyDate(offer.drawOn, "yyyy-MM-dd", instance, false);
                if (!TextUtils.isEmpty(drawText)) {
                    row.drawDate.setText(drawText);
                    row.drawDate.setVisibility(View.VISIBLE);
                    row.drawDateLabel.setVisibility(View.VISIBLE);
                } else {
                    row.drawDate.setVisibility(View.GONE);
                    row.drawDateLabel.setVisibility(View.GONE);
                }
                // Holders are recycled, so these views are reset to hidden here and the
                // award-state branches below turn on only what each state needs.
                row.winLogo.setVisibility(View.GONE);

                // Shares the app download link as plain text through a chooser.
                row.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsEvents.logShareApp(instance);
                        String text = String.format(instance.getResources().getString(R.string.app_share_tw_body_text), AppConfig.Urls.appDownloadUrl());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("text/plain");
                        instance.startActivity(Intent.createChooser(intent, instance.getResources().getText(R.string.invite_friends)));
                    }
                });

                row.redeemButton.setVisibility(View.GONE);
                // The redeem button just forwards to the row click, which opens the detail screen.
                row.redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row.itemView.performClick();
                    }
                });

                // States: 0 is active and shows the invite button; 1 is shown in green with the
                // win logo and the redeem button; 3 is redeemed with the win logo; 4 is not
                // redeemed.
                row.awardStateText.setVisibility(View.VISIBLE);
                row.awardStateText.setTextColor(instance.getResources().getColor(R.color.brown));
                row.inviteButton.setVisibility(View.GONE);
                if(offer.awardState == 0) {
                    row.awardStateText.setText(instance.getResources().getString(R.string.active));
                    row.inviteButton.setVisibility(View.VISIBLE);
                } else if(offer.awardState == 1) {
                    row.awardStateText.setText(instance.getResources().getString(R.string.redeem_now));
                    row.awardStateText.setTextColor(instance.getResources().getColor(R.color.green_flat));
                    row.winLogo.setVisibility(View.VISIBLE);
                    row.inviteButton.setVisibility(View.GONE);
                    row.redeemButton.setVisibility(View.VISIBLE);
                } else if(offer.awardState == 3) {
                    row.awardStateText.setText(instance.getResources().getString(R.string.redeemed));
                    row.winLogo.setVisibility(View.VISIBLE);
                    row.inviteButton.setVisibility(View.GONE);
                } else if(offer.awardState == 4) {
                    row.awardStateText.setText(instance.getResources().getString(R.string.not_redeemed));
                    row.inviteButton.setVisibility(View.GONE);
                }

                // The type match is case-insensitive.
                if (offer.type.equalsIgnoreCase("Reward")) {
                    row.freeRewardLabel.setVisibility(View.VISIBLE);
                } else {
                    row.freeRewardLabel.setVisibility(View.GONE);
                }

                {
                    // The image is loaded with the shared display options and a fail listener;
                    // tapping it shows the larger image URL full screen.
                    final ImageViewAware imageAware = new ImageViewAware(row.offerImage, false);
                    getImageLoader().displayImage(offer.imageUrl, imageAware, getDisplayOptions(), new ImageFailListener(instance, imageAware));
                    row.offerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UiUtils.showFullImageScreen(instance, offer.bigImageUrl);
                        }
                    });
                }

                row.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openOfferDetail(offer);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 0 or 1 throws, with the type appended to the message.
            if(viewType == 0) {
                View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new TitleViewHolder(titleView);
            } else if(viewType == 1) {
                View offerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_my_offers, parent, false);
                return new OfferRowViewHolder(offerView);
            } else {
                throw new RuntimeException(instance.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        private static class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;

            /**
             * The title layout's separator is hidden on every header row.
             */
            public TitleViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.text_view_title);
                View v = itemView.findViewById(R.id.view_separator1);
                v.setVisibility(View.GONE);
            }

        }

        private static class OfferRowViewHolder extends RecyclerView.ViewHolder {

            /**
             * This field hides the base class's itemView, and the constructor sets it to the same
             * view.
             */
            public View itemView;

            public TextView businessName;
            public TextView offerTitle;

            public TextView drawDate;
            public TextView offerDetails;

            public ImageView offerImage;

            public TextView drawDateLabel;
            public TextView awardStateText;
            public ImageView winLogo;

            public TextView freeRewardLabel;

            public Button inviteButton;
            public Button redeemButton;

            public OfferRowViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                businessName = (TextView) itemView.findViewById(R.id.TextView_business_name);
                offerTitle = (TextView) itemView.findViewById(R.id.TextView_offer_title);

                drawDate = (TextView) itemView.findViewById(R.id.TextView_draw_date);
                offerDetails = (TextView) itemView.findViewById(R.id.TextView_offer_details);

                offerImage = (ImageView) itemView.findViewById(R.id.ImageView_offer_image);

                drawDateLabel = (TextView) itemView.findViewById(R.id.TextView_draw_date_label);
                awardStateText = (TextView) itemView.findViewById(R.id.TextView_award_state);
                winLogo = (ImageView) itemView.findViewById(R.id.ImageView_win_logo);

                freeRewardLabel = (TextView) itemView.findViewById(R.id.TextView_free_reward);

                inviteButton = (Button) itemView.findViewById(R.id.Button_invite_friends);
                redeemButton = (Button) itemView.findViewById(R.id.Button_redeem);
            }

        }
    }

    /**
     * Static, so it holds no outer reference. It relies on the static instance for UI and state,
     * and on the attached activity to decide whether to act at all.
     */
    public static class OfferRequester {

		private Activity activity;

		/**
		 * Returns false when detached or when no instance exists. With no network it also clears
		 * the progress indicator and the loading flag and shows a dialog.
		 */
		private boolean checkNetwork() {
			if (instance == null || activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loading = false;
				Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				data.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				instance.showCustomDialog(1, data);
				return false;
			}	
			return true;
		}
		
		/**
		 * Reads instance.loading before any null check, so it must only be called while an
		 * activity instance exists. The flag is set first and cleared again on each early return.
		 */
		public void loadSignedUpOffers() {
			Logger.logLine(TAG, "loadSignedUpOffersList()");
			if (!MyOfferListActivity.instance.loading) {
				instance.loading = true;
			} else {
				return;
			}
			if(activity == null) {
				instance.loading = false;
				return;
			}
			if(!checkNetwork()) {
				instance.loading = false;
				return;
			}
			
			instance.showProgressIndicator();
			
			// The call is tracked in networkCalls until a callback removes it.
			final Call<MyOffersListResponse> callObject = RequestManager.getInstance().getSignedUpOffersService(activity).createCall();
			instance.networkCalls.add(callObject);
			callObject.enqueue(new Callback<MyOffersListResponse>() {
	
				@Override
				public void onFailure(Call<MyOffersListResponse> frequestTag, Throwable t) {
					// If the requester was detached meanwhile, state is cleaned up and the method
					// returns without any dialog.
					if(instance != null) {   
						if(activity == null) { 
				    		instance.hideProgressIndicator();
							instance.loading = false;
							instance.networkCalls.remove(frequestTag); 
						}
					}
					
					if(activity == null)
			        	return;
				 
					instance.networkCalls.remove(frequestTag);
					instance.loading = false;
					instance.hideProgressIndicator();
					Logger.logMessage(TAG, "loadSignedUpOffersList(): ERROR Case");
					
					// A canceled call produces no error dialog.
					if(!frequestTag.isCanceled()) {
						Bundle data = new Bundle(2);
						data.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
						data.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error_my_signedup_offer_request_failed));
						instance.showCustomDialog(1, data);
					}
					
				}
	
				// The same detached-case cleanup as onFailure; loading is cleared before the
				// response body is examined.
				@Override
				public void onResponse(Call<MyOffersListResponse> frequestTag, Response<MyOffersListResponse> response) {
					if(instance != null) {   
						if(activity == null) { 
				    		instance.hideProgressIndicator();
							instance.loading = false;
							instance.networkCalls.remove(frequestTag); 
						}
					}
					
					if(activity == null)
			        	return;
					
			        instance.networkCalls.remove(frequestTag);			        	
					instance.loading = false;
					
					Logger.logMessage(TAG, "loadSignedUpOffersList()(): Success Case");
					
					// Only an HTTP success whose body has status 200 renders the list; every other
					// outcome hides progress and shows the server's error text or a fixed message.
					if(response != null && response.isSuccessful()) {
						MyOffersListResponse resp = response.body();
						if(resp != null) {
							if(resp.status == 200) {
							
								Logger.logMessage(TAG, "My Offers list loaded");
								
								// Rendering goes through the handler instead of running here, so
								// onDestroy can drop it with removeCallbacksAndMessages; progress
								// stays visible until ListHandler hides it.
								Message message = instance.handler.obtainMessage(RENDER_LIST, resp.signedOffers);
								instance.handler.sendMessage(message);
								
							} else {
								Logger.logMessage(TAG, "loadSignedUpOffersList(): Success Case: error case");
								if(resp.error != null) {
									Logger.logMessage(TAG, "code = " + resp.error.code);
									Logger.logMessage(TAG, "msg = " + resp.error.msg);
									instance.showMessageText(resp.error.msg);
								}
								instance.hideProgressIndicator();
							}
						} else {
							instance.hideProgressIndicator();
						}
					} else {
						instance.hideProgressIndicator();
						if(response != null) {
							Logger.logMessage(TAG, "loadSignedUpOffersList(): Un-success Case: " + response.message());
							// Tries to read an error message from the error body; without one, a
							// fixed resource message is shown.
							CommonResponse resp = ResponseParser.parseCommonResponse(response.errorBody());
							
							if(resp != null && resp.error != null) {
								Logger.logMessage(TAG, "code = " + resp.error.code);
								Logger.logMessage(TAG, "msg = " + resp.error.msg);
								instance.showMessageText(resp.error.msg);
							} else {
								instance.showMessageRes(R.string.network_error_my_signedup_offer_request_failed);
							}
						} else {
							Logger.logMessage(TAG, "loadSignedUpOffersList(): Un-success Case");
							instance.showMessageRes(R.string.network_error_my_signedup_offer_request_failed);
						}

					}
				}
			});
		}
		
		/**
		 * Passing null detaches it, and loads and callbacks then do no UI work.
		 */
		public void attach(Activity activity) {
			this.activity = activity;
		}
	}
	
}
