/*
 * Shows a list of sponsor offers fetched from a remote service for the stored GPS position, with a
 * horizontal strip of category filters above the list. Data flows from onCreate through bindViews
 * to SponsorsLoader.loadAllSponsors, whose Retrofit callback posts MSG_RENDER_LIST to
 * ActivityHandler; the handler creates or refreshes SponsorAdapter, which builds the categories,
 * filters the offers and draws the strip. The nested classes reach the activity through the static
 * instance field, the loading flag keeps loads from overlapping, and the loader's activity
 * reference is null while the screen is paused. Tapping a row opens a detail screen for a result,
 * and RESULT_OK makes the list reload on the next resume.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AllSponsorResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SponsorsOfferActivity extends BaseActivity{

	private static final String TAG = "SponsorsOfferActivity";

	/**
	 * What ActivityHandler does with each code: the first only stops the swipe spinner, the second
	 * takes a List of SponsorOffer in msg.obj and renders it.
	 */
	private static final int MSG_RESET_PULLDOWN_REFRESH	= 1;
	private static final int MSG_RENDER_LIST				= 2;
	
	/**
	 * These keys and those below travel with the detail intent built in onBindViewHolder; values
	 * are found only under these exact strings, so changing one changes what the receiving screen
	 * gets.
	 */
	private static final String EXTRA_SPONSOR_ID				= "SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID";
	
	private static final String EXTRA_OFFER_ID				= "SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID";
	private static final String EXTRA_OFFER_URL				= "SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL";
	private static final String EXTRA_OFFER_RULES_URL		= "SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL";
	private static final String EXTRA_OFFER_TYPE				= "SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE";
	private static final String EXTRA_OFFER_NAME				= "SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME";
	
	private static final String EXTRA_BUSINESS_NAME			= "SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME";
	private static final String EXTRA_BUSINESS_EMAIL			= "SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL";
	private static final String EXTRA_BUSINESS_WEBSITE		= "SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE";
	private static final String EXTRA_BUSINESS_PHONE			= "SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE";
	private static final String EXTRA_BUSINESS_LAT			= "SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT";
	private static final String EXTRA_BUSINESS_LON			= "SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON";
	
	private static final String EXTRA_REGISTERED_FOR_OFFER	= "SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER";
	private static final String EXTRA_AWARD_STATE			= "SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE";
	private static final String EXTRA_CERTIFICATE_URL		= "SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL";	


	/**
	 * showAlertDialog draws nothing unless the bundle holds both of these keys.
	 */
	private static final String DIALOG_MESSAGE = "SponsorsOfferActivity#DIALOG_MESSAGE";
	private static final String DIALOG_TITLE   = "SponsorsOfferActivity#DIALOG_TITLE";
	
	/**
	 * onActivityResult matches this code, and with RESULT_OK a reload is scheduled for the next
	 * resume.
	 */
	private static final int REQUEST_CODE_OFFER_DETAIL = 1;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * Created in onCreate with the no-argument Handler constructor, so it runs its messages on the
	 * main thread's Looper; it also carries the delayed arrow-update runnables.
	 */
	Handler handler;
	
	/**
	 * True from the moment loadAllSponsors passes its guard until a callback or an early return
	 * clears it; while true, new load requests return at once.
	 */
	private boolean loading = false;
	/**
	 * At most one dialog is kept here; showAlertDialog dismisses the old one before storing a new
	 * one, and onPause dismisses it.
	 */
	private AlertDialog dialog;
	
	private SponsorsLoader sponsorsLoader;
	
	/**
	 * Set when a load is in flight at pause or the detail screen returns RESULT_OK; onResume
	 * clears it and starts one load.
	 */
	private boolean refreshOnResume;
	private SponsorAdapter adapter;
	
	/**
	 * Static link that ActivityHandler, SponsorAdapter and SponsorsLoader use to reach views,
	 * resources and fields; it is null after this activity's onDestroy and reset in
	 * onActivityResult.
	 */
	static SponsorsOfferActivity instance;
	
	private GeneralSwipeRefreshLayout swipeRefresh;
	private LinearLayout categoryPanel;
	/**
	 * Content width of the category strip minus the screen width, in pixels; the next arrow hides
	 * once the scroll position passes it.
	 */
	private int maxScrollX ;
	private CustomRecyclerView recyclerView;
	
	/**
	 * One entry in the category strip; the adapter keeps at most one entry selected, and the text
	 * view for an entry holds it as its tag.
	 */
	private static class CategoryItem{
		
		public String name;
		public boolean selected;
		
		public CategoryItem(String name,boolean selected) {
			this.name = name;
			this.selected = selected;
		}
	}
	
	/**
	 * Returns the shared ImageLoader singleton, fetched on first use.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	/**
	 * Built once: the same placeholder drawable shows while loading, for an empty URI and on
	 * failure, and images are cached in memory and on disk.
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
	 * onCreate already sets the loader, so this mostly returns that one; it only builds a new
	 * loader, with no activity set, if the field is null.
	 */
	private SponsorsLoader getSponsorsLoader() {
		if (sponsorsLoader == null) {
			sponsorsLoader = new SponsorsLoader();
		}
		return sponsorsLoader;
	}
	
	
	/**
	 * The order here matters. bindViews starts the first load, and loadAllSponsors reads
	 * instance.loading and instance.handler. The loader also returns early while its activity is
	 * null. So instance, handler and setActivity must all be set before bindViews runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.logMessage(TAG, "onCreate()");
		
		setContentView(R.layout.activity_sponsors_offers);
		
		instance = SponsorsOfferActivity.this;
		handler = new ActivityHandler(SponsorsOfferActivity.this);
		sponsorsLoader  = new SponsorsLoader();
		sponsorsLoader.setActivity(SponsorsOfferActivity.this);
		
		bindViews();
		initActionbarItems();
		
		initInterstitialAds();
		
		AdView mAdView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(mAdView);
	}
	
	/**
	 * Wires the list, its layout manager and the pull-to-refresh gestures, then starts the first
	 * load.
	 */
	private void bindViews(){
		Logger.logMessage(TAG, "bindViews()");
		categoryPanel = (LinearLayout) findViewById(R.id.LinearLayout_category_pannel);
		recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_list);
		NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout_list);
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			
			// Returns true when the list is not resting at its top, and false when it is at the
			// top or empty.
			@Override
			public boolean canScrollUp () {
				int itemCount = adapter != null? adapter.getItemCount():0;
				boolean canScroll = true;
				// With 5 items and first fully visible position 2 it returns true; with 5 items at
				// position 0 and the first child's top at 0 it returns false. With no items the
				// position is -1, so the else branch runs.
				if(itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0){
					canScroll = false;
				}
				else if(itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0){
					canScroll = false;
				}
				else{
					// Even at position 0, a first child pushed below the top edge counts as not at
					// the top.
					if(layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0){
						canScroll = false;
					}
				}
				return !canScroll;
			}
		});
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage(TAG, "onRefresh()");
				// The spinner from the gesture is stopped at once. loadAllSponsors shows its own
				// progress indicator instead.
				swipeRefresh.setRefreshing(false);
				// A load already running is left alone rather than started twice.
				if (SponsorsOfferActivity.instance.loading)	return;
				
				// The no-sponsor message is hidden before the reload so it does not sit over the
				// new results; MSG_RENDER_LIST shows it again if the list comes back empty.
				if(SponsorsOfferActivity.instance.findViewById(R.id.TextView_no_sponsor).isShown()){
					SponsorsOfferActivity.instance.findViewById(R.id.TextView_no_sponsor).setVisibility(View.GONE);
				}
				getSponsorsLoader().loadAllSponsors();
			}
		});
		swipeRefresh.setColorSchemeResources(R.color.accent_color);
		
		// The first load of the screen; it relies on instance, handler and the loader's activity
		// already being set.
		getSponsorsLoader().loadAllSponsors();
	}
	
	private void initActionbarItems(){
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Sets the previous and next arrow visibility from the strip's current scroll position and
	 * refreshes maxScrollX first; it does nothing once instance is null.
	 */
	private void updateArrows(){
		if(instance != null){
			final HorizontalScrollView scroller = (HorizontalScrollView) instance.findViewById(R.id.HorizontalScrollView_category_pannel);
			final ImageView prevArrow = (ImageView) instance.findViewById(R.id.ImageView_previous);
			final ImageView nextArrow = (ImageView) instance.findViewById(R.id.ImageView_next);
			
			// For a strip measured at 1500 px on a 1080 px wide screen this gives 420.
			maxScrollX =  scroller.getChildAt(0).getMeasuredWidth() - UiUtils.getScreenWidth(instance);
			
			if(scroller.getScrollX() == 0){
				prevArrow.setVisibility(View.INVISIBLE);
			}
			else{
				prevArrow.setVisibility(View.VISIBLE);
			}
			// The test is strict: at scroll 420 in that example the next arrow still shows, and at
			// 421 it hides.
			if(scroller.getScrollX() > maxScrollX) {
				nextArrow.setVisibility(View.INVISIBLE);
			}
			else{
				nextArrow.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		
		// Re-attaches the loader, which onPause detached, so callbacks and new loads act on this
		// screen again.
		getSponsorsLoader().setActivity(SponsorsOfferActivity.this);
		
		if(refreshOnResume){
			refreshOnResume = false;
			getSponsorsLoader().loadAllSponsors();
		}
	}
	
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		// With the activity detached, a response that arrives now takes the cleanup path in the
		// callbacks and renders nothing.
		getSponsorsLoader().setActivity(null);
		// A load still in flight is started again on resume.
		if (loading) refreshOnResume = true;
		// A dialog left open while paused would outlive the visible screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onPause();
	}
	
	/**
	 * Shows a dialog whose title and message come from the bundle; type 1 adds an OK button, and
	 * type 2 or any other value adds none. Nothing is shown if either key is missing.
	 */
	private void showAlertDialog(int type, Bundle bundle) {
		if (bundle != null && bundle.containsKey(instance.DIALOG_TITLE) && bundle.containsKey(instance.DIALOG_MESSAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			 // Consume the search key while the dialog is shown
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true swallows the first search key press so it does not reach
					// other handlers while the dialog is open.
					return (keyCode == KeyEvent.KEYCODE_SEARCH && 
							(event.getRepeatCount() == 0));
				}
			});
			
			builder.setTitle(bundle.getString(DIALOG_TITLE));
			builder.setMessage(bundle.getString(DIALOG_MESSAGE));
			
			// Set positive button
			switch(type) {
				// The OK button dismisses the dialog held in the field.
				case 1:
					// 1 = OK
					builder.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Dismiss the dialog
											SponsorsOfferActivity.this.dialog.dismiss();
										}
									});
					break;
					
				// Type 2 leaves the dialog without buttons, so only back or a touch outside closes
				// it.
				case 2:
					break;
			}
			
			// Only one dialog is kept; the old one is dismissed before the field is overwritten.
			if (this.dialog != null) {
				this.dialog.dismiss();
			}
			this.dialog = builder.create();
			// A tap outside the dialog closes it as well.
			this.dialog.setCanceledOnTouchOutside(true);
			this.dialog.show();
		} else {
			Logger.logMessage(TAG, "showDialog(): bundle is null");
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		RequestManager.getInstance().resetSponsorStoreService();
		// Drops pending render messages and the delayed arrow runnables so none of them run after
		// the screen is gone.
		if(handler != null) handler.removeCallbacksAndMessages(null);
		// Cleared only when it still points here, so a newer activity that already replaced it is
		// not wiped.
		if (instance == this) instance = null;
		super.onDestroy();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		// onActivityResult runs before onResume, so instance and the loader's activity are
		// restored here first.
		instance = this;
		getSponsorsLoader().setActivity(this);
		
		if(instance != null && requestCode == REQUEST_CODE_OFFER_DETAIL && resultCode == RESULT_OK){
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_OFFER_DETAIL");
			// onResume, which follows, sees the flag and reloads the offers the detail screen may
			// have changed.
			refreshOnResume = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first search press and a long menu press are swallowed; a held-down back key with a
		// repeat count above 0 falls through to super.
		if(keyCode == KeyEvent.KEYCODE_SEARCH && 
									(event.getRepeatCount() == 0))	{
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK && 
									(event.getRepeatCount() == 0)) {
			// Back either shows an interstitial or, when the helper returns false, finishes the
			// screen; either way the event is consumed.
			if (showAdmobInterstitialAdsIfLoaded() == false ) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first leaves only what super adds, so no items remain from an earlier menu.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG,"onOptionsItemSelected()");
		int itemId = item.getItemId();
		// The up arrow follows the same rule as back: interstitial if one is shown, finish
		// otherwise.
		if(itemId == android.R.id.home){
			if (showAdmobInterstitialAdsIfLoaded() == false ) {
				finish();
			}
		}
		
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the activity only weakly and does its work through the static instance; both must be
	 * non-null or the message is dropped.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public ActivityHandler(Activity activity) {
				activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(TAG, "CustomHandler: handleMessage()");
		
			if (msg != null) {
				// A message that arrives after the activity is collected or after onDestroy
				// cleared instance is ignored.
				if (activityRef.get() == null || SponsorsOfferActivity.instance == null) {
					// Activity is dead, just return
					Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
					return;
				}
							
				switch (msg.what) {
				// Stops the swipe spinner if the layout has been bound.
				case MSG_RESET_PULLDOWN_REFRESH:
					Logger.logLine(TAG, "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
					if(SponsorsOfferActivity.instance.swipeRefresh!=null)SponsorsOfferActivity.instance.swipeRefresh.setRefreshing(false);
					break;
					
					
				case MSG_RENDER_LIST:
					{
						Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_LIST");
						
						List<SponsorOffer> offers = null;
						// The payload is the list the loader put in the message, which may be
						// null.
						if(msg.obj != null){
							offers = (List<SponsorOffer>) msg.obj;
						}
						
						// A null or empty list shows the no-sponsor message; any offer hides it.
						if(offers == null || (offers != null && offers.isEmpty())){
							SponsorsOfferActivity.instance.findViewById(R.id.TextView_no_sponsor).setVisibility(View.VISIBLE);
						}
						else{
							SponsorsOfferActivity.instance.findViewById(R.id.TextView_no_sponsor).setVisibility(View.GONE);
						}
						// The first render creates the adapter and attaches it; later renders swap
						// the data in place, and a null list is replaced by an empty one in both
						// paths.
						if(SponsorsOfferActivity.instance.adapter!=null){
							 SponsorsOfferActivity.instance.adapter.refreshOffers(offers==null?new ArrayList<SponsorOffer>():offers);
						}
						else {
							SponsorsOfferActivity.instance.adapter = new SponsorAdapter(offers==null?new ArrayList<SponsorOffer>():offers);
							SponsorsOfferActivity.instance.recyclerView.setAdapter(SponsorsOfferActivity.instance.adapter);
						}
						
						// Rendering finishes the load, so the progress indicator is hidden here.
						SponsorsOfferActivity.instance.hideProgressIndicator();
						
					}
					break;		
				}
		  }
		}
	}
	
	/**
	 * Holds the full offer list and a filtered view of it shown by the RecyclerView, plus the
	 * category entries drawn in the strip; rebuilding categories refilters and redraws.
	 */
	static class SponsorAdapter extends RecyclerView.Adapter<SponsorAdapter.OfferViewHolder> {

		/**
		 * Looks up each row view once when the row is created so onBindViewHolder can reuse them.
		 */
		static class OfferViewHolder extends RecyclerView.ViewHolder{
			
			public TextView distanceText;
			public TextView nameText;
			public TextView titleText;
			public ImageView logoView;
			public ImageView newBadge;
			public TextView rewardText;
			public Button inviteButton;
			public View itemView;
			
			public OfferViewHolder(View row) {
				super(row);
				this.itemView = row;
				this.distanceText = (TextView) row.findViewById(R.id.TextView_sponsor_dist);
				this.nameText = (TextView) row.findViewById(R.id.TextView_sponsor_offer_name);
				this.titleText = (TextView) row.findViewById(R.id.TextView_sponsor_offer_title);
				this.logoView = (ImageView) row.findViewById(R.id.ImageView_sponsor_logo);
				this.newBadge = (ImageView) row.findViewById(R.id.ImageView_new_offer);
				this.rewardText = (TextView) row.findViewById(R.id.TextView_free_reward);
				this.inviteButton = (Button) row.findViewById(R.id.Button_invite_friends);
			}
		}
		
		/**
		 * The full list as last received; filtering reads it but never changes it.
		 */
		private List<SponsorOffer> offers;
		/**
		 * The rows actually shown; null until the first filter that keeps something.
		 */
		private List<SponsorOffer> filteredOffers;
		/**
		 * Category strip entries with the All entry first, or null when there are no offers.
		 */
		private ArrayList<CategoryItem> categories;
		
		/**
		 * Builds categories at once, so the first filter and strip drawing happen during
		 * construction.
		 */
		public SponsorAdapter(List<SponsorOffer> offers) {
			this.offers = offers;
			buildCategories();
		}
		 
		/**
		 * Collects one entry per distinct category, keeps the previous selection if that category
		 * still exists and otherwise selects All, then filters and redraws the strip.
		 */
		private void buildCategories(){
			Logger.logLine(TAG, "initCategories()");
			boolean selected = false;
			String selectedName = null;
				if(this.offers!=null && !this.offers.isEmpty()) {
					ArrayList<CategoryItem> cachedCats = new ArrayList<CategoryItem>(); 
					
					for (SponsorOffer offer : this.offers) {
						// Entries with an empty name never match here, so every offer with a null
						// or empty category adds another unnamed entry; renderCategories later
						// skips those.
						boolean categoryExists = false;
						for (CategoryItem item : cachedCats) {
							if (item != null) {
								if (!TextUtils.isEmpty(item.name) && item.name.equals(offer.category)) {
									categoryExists = true;
									break;
								}	
							}
						}
						if (!categoryExists) {
							cachedCats.add(new CategoryItem(offer.category, false));
						}
					}
					// Reads the entries from before this rebuild; on the first build the field is
					// null and nothing is carried over.
					if (this.categories != null && !this.categories.isEmpty()) {
						for (CategoryItem item : this.categories) {
							if (item != null) {
								if (item.selected) {
									// Previous selected category
									selectedName = item.name;
								}
							}
						}
					}
					// Previously selected category
					if(!TextUtils.isEmpty(selectedName)){
						for (CategoryItem item : cachedCats) {
							if (item != null) {
								if (!TextUtils.isEmpty(item.name) && item.name.equals(selectedName)) {
									selected = true;
									item.selected = true;
									break;
								}	
							}
						}
					}
					
					// Case-insensitive order, with ties broken by case-sensitive order: "bar" and
					// "Bar" tie at first, then "Bar" comes first since 'B' is below 'b'. Entries
					// with a null or empty name compare as equal.
					Collections.sort(cachedCats, new Comparator<CategoryItem>() {
		
						@Override
						public int compare(CategoryItem lhs,
								CategoryItem rhs) {
							if(lhs != null && rhs != null && !TextUtils.isEmpty(lhs.name) && !TextUtils.isEmpty(rhs.name)){
								int diff = String.CASE_INSENSITIVE_ORDER.compare(lhs.name,
										rhs.name);
								if (diff == 0) {
									if((lhs.name !=null) && (rhs.name !=null)){
									diff=lhs.name.compareTo(rhs.name);
									}
								}
								return diff;
							}
							return 0;
						}
					});
					
					ArrayList<CategoryItem> tempCats = new ArrayList<CategoryItem>(); 
					
					// The All entry has no category of its own; filterByCategory recognises it by
					// comparing against the same string resource.
					CategoryItem all = new CategoryItem(SponsorsOfferActivity.instance.getResources().getString(R.string.all),false);
					tempCats.add(all);
					tempCats.addAll(cachedCats);
					
					// Select the All item if there is no previously selected item
					if (!selected) {
						// If the previous selection was All, its name is not in the collected
						// categories, so it lands here and All is selected again.
						tempCats.get(0).selected = true;
						selectedName = tempCats.get(0).name;
					}
					this.categories = tempCats;
					// changeUI is true so the strip is redrawn from the new entries.
					filterByCategory(selectedName,true);
					// In both branches the container of the category strip is set GONE.
					SponsorsOfferActivity.instance.findViewById(R.id.RelativeLayout_category_panel).setVisibility(View.GONE);
				}
				else {
					// With no offers there are no categories, and filtering with null leaves
					// nothing to show.
					this.categories = null;
					filterByCategory(null, true);
					SponsorsOfferActivity.instance.findViewById(R.id.RelativeLayout_category_panel).setVisibility(View.GONE);
				}
				
		}
		
		/**
		 * Refills filteredOffers for one category name: the All name copies every offer, any other
		 * name keeps offers whose category equals it, and a null or empty name keeps none.
		 */
		private void filterByCategory(String category,boolean changeUI){
			Logger.logLine(TAG, "initFilterData() category : "+category);
			// Clearing the existing list first means a category with no matches leaves it empty
			// instead of holding the last results.
			if (this.filteredOffers != null) this.filteredOffers.clear();
			
			
			if(!TextUtils.isEmpty(category)){
				// A copy is made, so clearing filteredOffers later does not clear offers.
				if(category.equals(SponsorsOfferActivity.instance.getResources().getString(R.string.all))){
					this.filteredOffers = new ArrayList<SponsorOffer>(this.offers);
				}
				else{
					for (SponsorOffer offer : offers) {
						if(offer != null && !TextUtils.isEmpty(offer.category) && offer.category.equals(category)){
							// Created only on the first match; if no offer matches and the list
							// was null it stays null, which getItemCount reports as 0.
							if(this.filteredOffers == null){
								this.filteredOffers = new ArrayList<SponsorOffer>();
							}
							this.filteredOffers.add(offer);
						}
					}
				}
			}
			// A rebuild redraws the whole strip, while a tap only restyles the existing views.
			if(changeUI){
				renderCategories();
			}
			else{
				updateCategoryHighlight(category);
			}
			// Always notifies, so the list reflects the filter in both paths.
			notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds the strip views from categories, then wires the scroll arrows and schedules
		 * their first visibility update.
		 */
		private void renderCategories(){
			Logger.logLine(TAG, "renderCategoriesList()");
			// The strip is emptied even when categories is null, so an empty result leaves no
			// stale entries.
			SponsorsOfferActivity.instance.categoryPanel.removeAllViews();
			if(this.categories != null && !this.categories.isEmpty()){
				for(final CategoryItem item : categories){
					// Unnamed entries from offers without a category get no view.
					if(item != null && !TextUtils.isEmpty(item.name)){
						
						TextView text = (TextView) SponsorsOfferActivity.instance.getLayoutInflater().inflate(R.layout.layout_category, SponsorsOfferActivity.instance.categoryPanel,false);
						text.setText(item.name);
						// updateCategoryHighlight reads this tag to find and update the entry
						// behind each view.
						text.setTag(item);
						if(item.selected){
							
							// Selected entries get the highlight background and dark text; the
							// older setBackgroundDrawable call is used below API 16 where
							// setBackground does not exist.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
								text.setBackgroundDrawable(SponsorsOfferActivity.instance.getResources().getDrawable(R.drawable.layer_list_category_bg));
								text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(R.color.colorPrimaryDark));
							}
							else{
								text.setBackground(SponsorsOfferActivity.instance.getResources().getDrawable(R.drawable.layer_list_category_bg));
								text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(R.color.colorPrimaryDark));
							}
						}
						else{
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
								text.setBackgroundDrawable(null);
								text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(android.R.color.white));
							}
							else{
								text.setBackground(null);
								text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(android.R.color.white));
							}
						}
						text.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// A tap filters in place without rebuilding the strip, so the
								// tapped entry is highlighted by updateCategoryHighlight.
								filterByCategory(item.name,false);
							}
						});
						// Add views to the categories panel
						SponsorsOfferActivity.instance.categoryPanel.addView(text);
					}
				}
				 
				final ImageView prevArrow = (ImageView) SponsorsOfferActivity.instance.findViewById(R.id.ImageView_previous);
				final ImageView nextArrow = (ImageView) SponsorsOfferActivity.instance.findViewById(R.id.ImageView_next);
				
				final HorizontalScrollView scroller = (HorizontalScrollView) SponsorsOfferActivity.instance.findViewById(R.id.HorizontalScrollView_category_pannel);
				// The strip's width is only known after layout, so maxScrollX is computed in the
				// first global layout pass and the listener then removes itself.
				scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						if(scroller != null){
							SponsorsOfferActivity.instance.maxScrollX =  scroller.getChildAt(0).getMeasuredWidth() - UiUtils.getScreenWidth(SponsorsOfferActivity.instance);
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							else
								scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
				
				prevArrow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// arrowScroll moves focus one item left or right and scrolls to it, after
						// which the arrows are rechecked.
						scroller.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
						updateArrowVisibility(scroller, prevArrow, nextArrow);
					}
				});
				
				
				nextArrow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						scroller.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
						updateArrowVisibility(scroller, prevArrow, nextArrow);
					}
				});
				
				scroller.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The scroll position is still changing when the touch arrives, so the
						// arrow check waits 100 ms.
						SponsorsOfferActivity.instance.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(SponsorsOfferActivity.instance != null && !SponsorsOfferActivity.instance.isFinishing()){
									updateArrowVisibility(scroller, prevArrow, nextArrow);
								}
							}
						}, 100);
						// Returning false leaves the touch to the scroll view so dragging still
						// scrolls.
						return false;
					}
				});
				
				// Gives the strip 100 ms to lay out before the first arrow check.
				SponsorsOfferActivity.instance.handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(SponsorsOfferActivity.instance != null && !SponsorsOfferActivity.instance.isFinishing()){
							SponsorsOfferActivity.instance.updateArrows();
						}
					}
				}, 100);
			}
		}
		
		/**
		 * Same visibility rule as updateArrows, but it uses the stored maxScrollX rather than
		 * measuring again.
		 */
		final void updateArrowVisibility(HorizontalScrollView scroller,ImageView prevArrow,ImageView nextArrow){
			if(scroller.getScrollX() == 0){
				prevArrow.setVisibility(View.INVISIBLE);
			}
			else{
				prevArrow.setVisibility(View.VISIBLE);
			}
			
			if(scroller.getScrollX() > SponsorsOfferActivity.instance.maxScrollX) {
				nextArrow.setVisibility(View.INVISIBLE);
			}
			else{
				nextArrow.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Walks the strip's views and marks only the entry whose name equals the category as
		 * selected, restyling each view to match; a null category leaves every entry unselected.
		 */
		private void updateCategoryHighlight(String category){
			Logger.logLine(TAG, "updateUICategoriesList()");
			int count = SponsorsOfferActivity.instance.categoryPanel.getChildCount();
			
			for(int i=0;i<count;i++){
				TextView text = (TextView) SponsorsOfferActivity.instance.categoryPanel.getChildAt(i);
				if(text.getTag()!=null){
					CategoryItem item = (CategoryItem)text.getTag();
					if(category != null && category.equals(item.name)){
						item.selected = true;
						if(Build.VERSION.SDK_INT <Build.VERSION_CODES.JELLY_BEAN){
							text.setBackgroundDrawable(SponsorsOfferActivity.instance.getResources().getDrawable(R.drawable.layer_list_category_bg));
							text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(R.color.colorPrimaryDark));
						}
						else{
							text.setBackground(SponsorsOfferActivity.instance.getResources().getDrawable(R.drawable.layer_list_category_bg));
							text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(R.color.colorPrimaryDark));
						}
					}
					else{
						item.selected = false;
						if(Build.VERSION.SDK_INT <Build.VERSION_CODES.JELLY_BEAN){
							text.setBackgroundDrawable(null);
							text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(android.R.color.white));
						}
						else{
							text.setBackground(null);
							text.setTextColor(SponsorsOfferActivity.instance.getResources().getColor(android.R.color.white));
						}
					}
				}
			}
			
		}
		

		@Override
		public int getItemCount() {
			// Reports 0 while nothing has been filtered yet.
			return this.filteredOffers == null ? 0 : this.filteredOffers.size();
		}

		@Override
		public void onBindViewHolder(OfferViewHolder holder, int position) {
			// A null offer in the filtered list still takes a position but its row is hidden.
			if (this.filteredOffers != null && this.filteredOffers.get(position) !=  null) {
				final SponsorOffer offer = this.filteredOffers.get(position);
				holder.itemView.setVisibility(View.VISIBLE);

				// Positive distances print with two decimals in the default locale, e.g. 3.456
				// gives "3.46" plus the miles unit; zero or less clears the text.
				if(offer.distance>0)
					holder.distanceText.setText(String.format("%.2f",offer.distance)+" "+SponsorsOfferActivity.instance.getResources().getString(R.string.miles_unit));
				else
					holder.distanceText.setText(null);
				
				
				if (!TextUtils.isEmpty(offer.name)) {
					holder.nameText.setVisibility(View.VISIBLE);
					holder.nameText.setText(offer.name);
				}
				else{
					holder.nameText.setVisibility(View.GONE);
				}
				
				
				if (!TextUtils.isEmpty(offer.title)) {
					holder.titleText.setVisibility(View.VISIBLE);
					holder.titleText.setText(offer.title);
				}
				else{
					holder.titleText.setVisibility(View.GONE);
				}

				if (offer.newOffer){
					holder.newBadge.setVisibility(View.VISIBLE);
				}
				else{
					holder.newBadge.setVisibility(View.GONE);
				}
				
				// Any casing of "Reward" shows the free-reward label.
				if (offer.type.equalsIgnoreCase("Reward")) {
					holder.rewardText.setVisibility(View.VISIBLE);
				}
				else{
					holder.rewardText.setVisibility(View.GONE);
				}
				// Opens the system chooser to share plain text made from the share template and
				// the app download URL.
				holder.inviteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsEvents.logShareApp(instance);
						String body = String.format(instance.getResources().getString(R.string.app_share_tw_body_text), AppConfig.Urls.appDownloadUrl());
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, body);
						intent.setType("text/plain");
						instance.startActivity(Intent.createChooser(intent, instance.getResources().getText(R.string.invite_friends)));
					}
				});
				// The button is hidden by default and shown only for a registered offer with
				// awardState 0; states 1, 3, 4 and any other value keep it hidden.
				if (!offer.registered ) {
					holder.inviteButton.setVisibility(View.GONE);
				}
				else {
					holder.inviteButton.setVisibility(View.GONE);

					switch (offer.awardState) {
						case 0:
							holder.inviteButton.setVisibility(View.VISIBLE);
							break;

						case 1:
							holder.inviteButton.setVisibility(View.GONE);
							break;

						case 3:
							holder.inviteButton.setVisibility(View.GONE);
							break;

						case 4:
							holder.inviteButton.setVisibility(View.GONE);
							break;
					}
				}

				// Each bind starts a new load for the recycled view; placeholder and cache
				// behaviour come from getDisplayOptions.
				ImageViewAware logoAware = new ImageViewAware(holder.logoView, false);
				instance.getImageLoader().displayImage(offer.logo, logoAware, instance.getDisplayOptions(), new ImageFailListener(SponsorsOfferActivity.instance, logoAware));
				// Tapping the logo opens the larger image URL rather than the logo URL.
				holder.logoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UiUtils.showFullImageScreen(SponsorsOfferActivity.instance, offer.bigImageUrl);
					}
				});
						
				// Opens the detail screen with every field of the offer passed as an extra, and
				// waits for its result.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SponsorsOfferActivity.instance, SponsoredOfferDetailActivity.class);
						intent.putExtra(EXTRA_SPONSOR_ID, offer.sponsorId);
						intent.putExtra(EXTRA_OFFER_ID, offer.offerId);
						intent.putExtra(EXTRA_OFFER_URL, offer.url);
						intent.putExtra(EXTRA_OFFER_RULES_URL, offer.rulesUrl);
						intent.putExtra(EXTRA_OFFER_TYPE, offer.type);
						intent.putExtra(EXTRA_BUSINESS_NAME, offer.name);
						intent.putExtra(EXTRA_BUSINESS_EMAIL, offer.email);
						intent.putExtra(EXTRA_BUSINESS_WEBSITE, offer.website);
						intent.putExtra(EXTRA_BUSINESS_PHONE, offer.phone);
						intent.putExtra(EXTRA_BUSINESS_LAT, offer.lat);
						intent.putExtra(EXTRA_BUSINESS_LON, offer.lon);
						intent.putExtra(EXTRA_REGISTERED_FOR_OFFER, offer.registered);
						intent.putExtra(EXTRA_AWARD_STATE, offer.awardState);
						intent.putExtra(EXTRA_CERTIFICATE_URL, offer.awardUrl);
						intent.putExtra(EXTRA_OFFER_NAME, offer.title);
						// Started through the activity so the result returns to onActivityResult
						// with this request code.
						instance.startActivityForResult(intent, REQUEST_CODE_OFFER_DETAIL);
					}
				});
			}
			else{
				holder.itemView.setVisibility(View.GONE);
			}
		}

		@Override
		public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated with attachToRoot false; the RecyclerView adds the row itself.
			View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_sponsor_offers, parent,false);
			return new OfferViewHolder(view);
		}
		
		/**
		 * Replaces the full list and rebuilds categories, which refilters and notifies once more
		 * itself.
		 */
		public void refreshOffers(List<SponsorOffer> newDataSet) {
			offers = newDataSet;
			buildCategories();
			notifyDataSetChanged();
		}
		
	}

	/**
	 * Every exit path of loadAllSponsors must set instance.loading back to false. Otherwise the
	 * flag stays true, and pull-to-refresh and resume reloads return at once from then on.
	 */
	public static class SponsorsLoader {
		/**
		 * The screen callbacks act on; setActivity sets it on resume and clears it on pause.
		 */
		private Activity activity;
	
		/**
		 * Requests all offers for the stored position and routes the result to the handler, the
		 * message views or a dialog; every path that gets past the guard clears the loading flag.
		 */
		public void loadAllSponsors() {
			Logger.logLine(TAG, "loadAllSponsors()");
			
			// Reads instance with no null check, so a load can only be started while an activity
			// instance exists.
			if (SponsorsOfferActivity.instance.loading) return;
			
			// The flag is raised before any other check, so each early return below has to clear
			// it again.
			SponsorsOfferActivity.instance.loading = true;
			
			if (this.activity == null) {
				SponsorsOfferActivity.instance.loading = false;
				return;
			}
			
			// Check network availability
			if (!checkNetwork()) {
				SponsorsOfferActivity.instance.loading = false;
				return;
			}
				
			// checkNetwork has passed, so the indicator shown here is hidden by whichever callback
			// path runs.
			SponsorsOfferActivity.instance.showProgressIndicator();
			
			HashMap<String, String> headers = new HashMap<String, String>();
			
			// Copies the stored location; the coordinates are sent as String.valueOf text, so 40.5
			// becomes "40.5".
			Location location = new Location(PreferenceStore.getGpsLocation());
			String lat=String.valueOf(location.getLatitude());
			String lon=String.valueOf(location.getLongitude());
			// The service is obtained for the current activity.
			Call<AllSponsorResponse> call = RequestManager.getInstance().getSponsorStoreService(activity).getAllSponsors(lat,lon);
			// Registered with the activity's call list; each callback path removes it again.
			SponsorsOfferActivity.instance.networkCalls.add(call);
			call.enqueue(new Callback<AllSponsorResponse>() {
				
				@Override
				public void onResponse(Call<AllSponsorResponse> call, Response<AllSponsorResponse> response) {
					
					// Determine if activity is dead
					if (SponsorsOfferActivity.instance != null && activity == null) {
						// Clean up. Release reference
						SponsorsOfferActivity.instance.hideProgressIndicator();
						SponsorsOfferActivity.instance.loading = false;
						SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
						SponsorsOfferActivity.instance.networkCalls.remove(call);
					}
					
					// With the activity detached nothing is rendered, since the cleanup above
					// already cleared the flag.
					if (activity == null) return;
					// Release reference
					SponsorsOfferActivity.instance.networkCalls.remove(call);
					
					// Cleared before the response is examined, so a later pull-to-refresh can
					// start a new load whatever the outcome.
					SponsorsOfferActivity.instance.loading = false;
					SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
					
					Logger.logMessage(TAG, "loadAllSponsors()(): Success Case");
					
					// isSuccessful means an HTTP status from 200 to 299; the body then carries its
					// own status that is checked separately.
					if (response != null && response.isSuccessful()) {
						AllSponsorResponse responseObject =  response.body();
						
						if (responseObject != null) {
							// Only a body status of exactly 200 renders the list; any other value
							// shows the body's error message.
							if(responseObject.status == 200) {
								Logger.logMessage(TAG, "all sponsored loaded");
								// The list travels in msg.obj and is rendered on the handler's
								// thread.
								Message message = SponsorsOfferActivity.instance.handler.obtainMessage(MSG_RENDER_LIST, responseObject.allSponsors);
								SponsorsOfferActivity.instance.handler.sendMessage(message);
							}
							else {
								// The body arrived but reports failure, so the list is left as it
								// was.
								Logger.logMessage(TAG, "loadAllSponsors(): Success Case: error case");
								SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
								if (responseObject.error != null) {
									Logger.logMessage(TAG, "code = " + responseObject.error.code);
									Logger.logMessage(TAG, "msg = " + responseObject.error.msg);
									SponsorsOfferActivity.instance.showMessageText(responseObject.error.msg);
								}
								// Hide progress indicator
								SponsorsOfferActivity.instance.hideProgressIndicator();
							}
						}
						else{
							// Hide progress indicator
							SponsorsOfferActivity.instance.hideProgressIndicator();
						}
					} else {
						// Variable initialization
						CommonResponse responseObject = null;
						
						// Hide progress indicator
						SponsorsOfferActivity.instance.hideProgressIndicator();
						// For an HTTP error the error body is parsed for a message; without one
						// the generic network error is shown.
						if (response != null) {
							Logger.logMessage(TAG, "loadAllSponsors(): Un-success Case: " + response.message());
							
							responseObject = ResponseParser.parseCommonResponse(response.errorBody());
							
							if (responseObject != null && responseObject.error != null) {
								Logger.logMessage(TAG, "code = " + responseObject.error.code);
								Logger.logMessage(TAG, "msg = " + responseObject.error.msg);
								SponsorsOfferActivity.instance.showMessageText(responseObject.error.msg);
							}
							else {
								SponsorsOfferActivity.instance.showMessageRes(R.string.network_error);
							}
						}
						else {
							Logger.logMessage(TAG, "loadAllSponsors(): Un-success Case");
							SponsorsOfferActivity.instance.showMessageRes(R.string.network_error);
						}
					}
				}
				
				// Runs when the call could not complete or was cancelled; cleanup matches
				// onResponse.
				@Override
				public void onFailure(Call<AllSponsorResponse> call, Throwable t) {
					// Determine if activity is dead
					if (SponsorsOfferActivity.instance != null && activity == null) {
						// Clean up. Release reference
						SponsorsOfferActivity.instance.hideProgressIndicator();
						SponsorsOfferActivity.instance.loading = false;
						SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
						SponsorsOfferActivity.instance.networkCalls.remove(call);
					}
					// A detached activity gets no dialog.
					if (activity == null) return;
					// Clean up. Release reference
					SponsorsOfferActivity.instance.networkCalls.remove(call);
					
					SponsorsOfferActivity.instance.loading = false;
					SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
					SponsorsOfferActivity.instance.hideProgressIndicator();
					
					Logger.logMessage(TAG, "loadAllSponsors(): ERROR Case");
					
					// A cancelled call is not treated as a network failure, so no dialog appears
					// for it.
					if (call.isCanceled() == false) {
						// Show network error
						Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, SponsorsOfferActivity.instance.getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, SponsorsOfferActivity.instance.getResources().getString(R.string.network_error));
						
						// Type 1 gives the dialog an OK button.
						SponsorsOfferActivity.instance.showAlertDialog(1, bundle);
					}
				}
			});
			
			
		}

		/**
		 * Returns true when a network is available; otherwise it resets the loading state and
		 * shows a dialog. The stored activity must be a SponsorsOfferActivity, since it is cast to
		 * one here.
		 */
		private boolean checkNetwork() {
			if (activity == null) return false;
			
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				// Network not available
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				
				// Hide progress indicator
				SponsorsOfferActivity.instance.hideProgressIndicator();
				// Cleared here as well as in the caller, so the flag is false whichever path
				// returns.
				SponsorsOfferActivity.instance.loading = false;
				SponsorsOfferActivity.instance.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
				
				// Show message
				Bundle bundle = new Bundle(2);
				// Titles and messages are read from the stored activity, which is non-null at this
				// point.
				bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				((SponsorsOfferActivity) activity).showAlertDialog(1, bundle);
				return false;
			}
			return true;
		}

		/**
		 * Null marks the screen as gone; callbacks then only clean up and render nothing.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
	
}
