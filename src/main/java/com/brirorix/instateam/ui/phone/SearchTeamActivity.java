/*
 * Lets the user find teams by name around a location chosen by GPS, zip code or a manually set
 * place, and shows them in a list. onResume and the refresh gesture go through
 * checkCurrentModeToLoadTeamData: zip and manual modes call TeamSearcher.searchTeams directly,
 * while GPS mode may first pass a permission check, a location-settings request and a
 * LocationObserver callback. searchTeams enqueues a Retrofit call whose response is handed to
 * SearchHandler, where message 2 fills the adapter and the cached teams list and message 1 stops
 * the refresh spinner. Typing only filters that cache through TeamAdapter.filterTeams, and an
 * explicit search with no local match queries the server again. The static nested classes reach
 * the screen through the static activeInstance, and searchInProgress allows one server search at a
 * time.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.PatchedTextView;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This activity is used for searching team.
 * */
public class SearchTeamActivity extends BaseActivity {

	private static final String TAG = "SearchTeamActivity";


	/**
	 * Keys used both for the launching intent extras and for the saved-instance bundle; onCreate
	 * reads them from either source and onSaveInstanceState writes them back.
	 */
	public static final String EXTRA_SPORTS_NAME ="SearchTeamActivity#SPORTS_NAME";
    public static final String EXTRA_TEAM_NAME ="SearchTeamActivity#TEAM_NAME";

	/** Keeps a reference of this instance. This is useful for asynchronous requests. */
	private static SearchTeamActivity activeInstance;

	/**
	 * Created in onCreate on the UI thread; message 1 stops the pull-to-refresh spinner and
	 * message 2 carries an ArrayList of Team to display. onDestroy removes every pending message
	 * and callback.
	 */
	private SearchHandler messageHandler; 
	/** Displays the search team list. */
	private CustomRecyclerView recyclerView;

	/** Adapter of the team list. */
	private TeamAdapter adapter;

	/** Asynchronous image loader library instance. */
	private ImageLoader imageLoader;

	/** Configuration to display images. */
	private DisplayImageOptions displayOptions;

	/**
	 * Its trimmed text is sent by searchTeams as the "name" query parameter and used by
	 * performSearch for local filtering.
	 */
	private EditText searchEditText;

	private GeneralSwipeRefreshLayout swipeRefreshLayout;

	
	/** List to keep tracks of team objects. */
	private ArrayList<Team> teams;

	/**
	 * Kept per activity, but it holds no reference to it except through setActivity, which
	 * onResume sets and onPause clears.
	 */
	private TeamSearcher teamSearcher;
	
	/**
	 * Shown only when filtering while typing finds no cached team; performSearch hides it at the
	 * start of every call.
	 */
	private TextView noResultText;
	/**
	 * Shown by message 2 when the server returns no teams, together with the set-location button
	 * and the current-location text.
	 */
	private TextView noResultCreateTeamText;

	/**
	 * Set when a team row opens TeamDetailActivity, so the next onResume fetches the list again.
	 */
	private boolean reloadOnResume;
	/**
	 * Sent as the "sport" parameter only when non-empty; otherwise searches are not limited by
	 * sport.
	 */
	private String sportsName;
    /**
     * Initial keyword from the intent or saved state; back and Up compare the current keyword
     * against it before deciding to clear the box or leave.
     */
    private String teamName;
	/**
	 * The dialog most recently shown by showCustomDialog; a new dialog dismisses the old one, and
	 * onPause dismisses it too.
	 */
	private AlertDialog dialog;
	/**
	 * Only one observer is registered at a time: updateLocation adds it, and removeLocationUpdate
	 * or onDestroy remove it and unregister.
	 */
	private LocationHandler locationHelper;
	private LocationObserver locationObserver;
	/**
	 * Set by showLocationScreen and consumed by the next onResume, which then only reacts to a
	 * changed mode instead of loading normally.
	 */
	private boolean awaitingLocationResult;
	
	
	/**
	 * Set when request 9000 (the Google Play services error dialog) returns, so the resume that
	 * follows skips loading; cancelling that dialog clears it.
	 */
	private boolean ignoreNextResume = false; 
	
	/**
	 * Set only when the location screen returns RESULT_OK; onResume resets it after acting on it.
	 */
	private boolean locationModeChanged;


	/**
	 * Result data from the last onActivityResult; onResume reads the chosen download mode from its
	 * extras.
	 */
	private Intent activityResultIntent;

	/**
	 * True only until the first normal resume, which performs the initial load.
	 */
	private boolean loadOnResume = true;

    /**
     * True while a server search is running; guarded in searchTeams.
     */
    private boolean searchInProgress = false;



	/**
	 * Receives the outcome of one location request: a Location means a fresh fix was stored, and a
	 * String is a failure reason. The Location itself is not passed on; searchTeams(0) reads the
	 * coordinates from PreferenceStore.getGpsLocation.
	 */
	private class LocationObserver implements Observer {
		/**
		 * {@inheritDoc}
		 * 
		 * @see java.util.Observer#update(java.util.Observable,
		 *      java.lang.Object)
		 */
		@Override
		public void update(final Observable observable, final Object data) {
			// Unregisters first on every outcome, which drops the observer count back to zero so
			// updateLocation can start a later request, and hides the progress indicator.
			removeLocationUpdate();

			if (data instanceof Location) {
				// Posted through messageHandler so the search starts on the UI thread, where the
				// handler was created.
				messageHandler.post(new Runnable() {
					@Override
					public void run() {
						Logger.logMessage(TAG, "Location update() : Success");

						locationUpdated();
					}
				});

			} else if (data instanceof String) {
				// The failure dialog uses id 24, whose OK button calls checkLocationPreferences to
				// fall back to the saved manual location or zip code.
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						Logger.logMessage(TAG, "Location update() : Fails");
						// Skips the dialog if the screen was destroyed or is finishing before the
						// posted runnable ran.
						if (activeInstance != null
								&& !activeInstance.isFinishing()) {
							final Resources resources = activeInstance.getResources();
							
							activeInstance.hideProgressIndicator();
							
							final Bundle bundle = new Bundle(2);
							bundle.putString(
						                "SearchTeamActivity#DIALOG_TITLE",
										resources
												.getString(R.string.app_name));
							bundle.putString(
									"SearchTeamActivity#DIALOG_MESSAGE",
									resources
											.getString(R.string.location_not_found));
							// Dialog that falls back to the saved location preferences.
							activeInstance.showCustomDialog(
									24,
									bundle);
						}

					}
				});

				// The reason only chooses the log line: "invalid" and "timeout" are logged
				// case-insensitively, other strings are not logged here.
				String reason = (String) data;
				if (reason.equalsIgnoreCase("invalid")) {
					Logger.logLine(TAG + ": LocationUpdateListener",
							"  location update(): invalid");
				} else if (reason.equalsIgnoreCase("timeout")) {
					Logger.logLine(TAG + ": LocationUpdateListener",
							"  location update(): timeout");
				}
			}
		}
	}
	
	/**
	 * A handler which is used for posting messages into the UI thread.
	 * */
	private static class SearchHandler extends Handler {
		/** Keeps a weak reference of calling activity instance. */
		private WeakReference<Activity> activityRef;

		/**
		 * Held weakly so a queued message does not keep a finished activity alive; handleMessage
		 * checks it before doing any work.
		 */
		public SearchHandler(Activity calllingActivity) {
			this.activityRef = new WeakReference<Activity>(calllingActivity);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(TAG, "CustomHandler: handleMessage()");
			if (msg != null) {
				// Messages that arrive after onDestroy cleared activeInstance, or after the
				// activity was collected, are dropped.
				if (activityRef.get() == null || activeInstance == null) {
					Logger.logLine(TAG,
							"CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
					return;
				}

				switch (msg.what) {
				

				// Message 1 only stops the refresh spinner; it is sent on every finished, failed
				// or discarded search.
				case 1:
					Logger.logLine(TAG,
							"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
					if (activeInstance.swipeRefreshLayout != null) {
					activeInstance.swipeRefreshLayout.setRefreshing(false);
					}
					break;

				

				// Message 2 carries the team list from a successful search; null is treated like
				// an empty list.
				case 2:
					Logger.logLine(TAG,
							"CustomHandler: handleMessage(): UPDATE_SEARCH_TEAM_LIST");
					final ArrayList<Team> teams = (ArrayList<Team>) msg.obj;
					TextView currentLocationTextView=(PatchedTextView)activeInstance.findViewById(R.id.TextView_current_location);
					Button setLocationButton=activeInstance.findViewById(R.id.Button_set_location);
					// An empty result shows the create-team hint, the set-location button and a
					// line naming the current location mode.
					if(teams==null || teams.isEmpty()) {
						
						
						activeInstance.noResultCreateTeamText.setVisibility(View.VISIBLE);
						setLocationButton.setVisibility(View.VISIBLE);
						currentLocationTextView.setVisibility(View.VISIBLE);
						Resources resources=activeInstance.getResources();
						// Mode values follow searchTeams: 0 GPS, 1 zip code, 2 manual location;
						// any other value clears the text.
						int mode=PreferenceStore.getCurrentDownloadMode();
						
						if(mode==0) {
                            currentLocationTextView.setText(UiUtils.toSpannedHtml('<'+"html>"+resources.getString(R.string.your_current_location)+": "+"<b>"+resources.getString(R.string.gps)+"</b>"+"</html>"));
                        }
						else if(mode==1){                                                     
                            currentLocationTextView.setText(UiUtils.toSpannedHtml('<'+"html>"+resources.getString(R.string.your_current_location)+": "+"<b>"+PreferenceStore.getUserEnteredZipCode()+"</b>"+"</html>"));
                        }              
                        else if(mode==2){
                            String address=PreferenceStore.getManualAddress();
                            if (!TextUtils.isEmpty(address)) {
	                            // Removes the first match of the near_address string from the
	                            // saved address before display; replaceFirst treats that string as
	                            // a regular expression.
	                            String shownAddress=address.replaceFirst(resources.getString(R.string.near_address), "");
	                            currentLocationTextView.setText(UiUtils.toSpannedHtml('<' + "html>" + resources.getString(R.string.your_current_location) + ": " + "<br><b>" + shownAddress + "</b>" + "</html>"));
                            }
                            else {
	                            currentLocationTextView.setText(UiUtils.toSpannedHtml('<' + "html>" + resources.getString(R.string.your_current_location) + ": " + "<b>" + resources.getString(R.string.manual) + "</b>" + "</html>"));
                            }
                        }
						else  {
							currentLocationTextView.setText(null);
						}
					}
					else {
						activeInstance.noResultCreateTeamText.setVisibility(View.GONE);
						currentLocationTextView.setVisibility(View.GONE);
						setLocationButton.setVisibility(View.GONE);
					}
					// The first result creates the adapter and attaches it; later results swap its
					// list and redraw.
					if (activeInstance.adapter != null) {
						activeInstance.adapter
								.setTeams(teams != null ? teams
										: new ArrayList<Team>());
						activeInstance.adapter.notifyDataSetChanged();
					} else {
						activeInstance.adapter = new TeamAdapter(activityRef.get(), teams!=null? teams : new ArrayList<Team>());
						activeInstance.recyclerView
								.setAdapter(activeInstance.adapter);
					}
					// Copies into a separate list, so filterTeams can replace the adapter's list
					// while this cache keeps the full server result.
					if (activeInstance.teams == null) {
						activeInstance.teams = new ArrayList<Team>();
					}
					activeInstance.teams.clear();
					if (teams != null) {
						activeInstance.teams.addAll(teams);
					}
					
					// Each delivered list ends with the keyboard and progress indicator hidden.
					UiUtils.hideKeyboardAndRestore(activeInstance,
							activeInstance.searchEditText);
					activeInstance.hideProgressIndicator();
					break;

				default:
					break;
				}
			}
		}
	}

	
	/**
	 * {@inheritDoc}
	 *
	 * @see BaseActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage(TAG,"onActivityResult()");

		// Makes this instance the one the static helpers use before any result is handled.
		activeInstance=this;
		
		if(activeInstance==null) {
		return;
		}

		activityResultIntent=data;
		

		// Re-attaches the searcher that onPause detached, so a search started while handling this
		// result keeps its response.
		SearchTeamActivity.TeamSearcher searcher=getTeamSearcher();
		searcher.setActivity(this);
		
		activeInstance.hideProgressIndicator();
		
		switch (requestCode){
		// 9000 is the request code given to the Google Play services error dialog in
		// updateLocation; the following resume is skipped.
		case 9000:
			ignoreNextResume=true;
			break;
			
		// Set location screen
		case 2:
			if(resultCode==RESULT_OK) {
			Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_SET_LOCATION");
			locationModeChanged=true;
			}
			break;
        // Login screen
        case 1:
            if(resultCode==RESULT_OK){
                finish();
            }
		default:
		break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");

		setContentView(R.layout.activity_search_team);
		

		// Saved state takes precedence over the launching intent, so a recreated screen keeps the
		// keyword the user had typed.
		if (savedInstanceState != null) {
			sportsName = savedInstanceState.getString(EXTRA_SPORTS_NAME);
			teamName = savedInstanceState.getString(EXTRA_TEAM_NAME);						
		}
		else {
			Intent intent=getIntent();
			
			if(intent!=null && intent.getExtras()!=null) {
				sportsName =intent. getExtras().getString(EXTRA_SPORTS_NAME);
				teamName =intent.getExtras().getString(EXTRA_TEAM_NAME);
			}
			
		}
		
		// Set before the handler and searcher exist, because their code reaches the screen only
		// through activeInstance.
		activeInstance = this;
		messageHandler=new SearchHandler(this);
		teamSearcher=new TeamSearcher(); 
		

		// Needs teamName already read, since bindViews copies it into the search box; the text is
		// set before the TextWatcher is attached, so no search runs here.
		bindViews();
		initActionbarItems();
		updateTitle();
		
		// Created once per activity; updateLocation and removeLocationUpdate pair these two
		// objects.
		locationHelper = new LocationHandler();
		locationObserver = new LocationObserver();
		
		// Ads are set up once here; back and Up later try the interstitial before finishing.
		initInterstitialAds();
		final AdView rootView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(rootView);
	}

	/** Initializes the actionBar UI items. */
	private void initActionbarItems() {
		Logger.logMessage(TAG, "initActionbarItems()");

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/** Initializes the UI. */
	private void bindViews() {
		// Binds views and wires refresh, search, keyboard and set-location listeners; it runs once
		// from onCreate.
		Logger.logLine(TAG, "bindViews()");

		
		swipeRefreshLayout=(GeneralSwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout_search_team);
		recyclerView = (CustomRecyclerView) findViewById(R.id.grid_view_search_team);
		searchEditText = (EditText) findViewById(R.id.text_view_search_hint);
		noResultText = (TextView) findViewById(R.id.TextView_no_result_found);
		noResultCreateTeamText = (TextView) findViewById(R.id.TextView_no_result_create_team_msg);
		

		/* Set user entered value. */
		searchEditText.setText(teamName);
		
		// Kept in a local final so the scroll-up check below can query item positions.
		final NpaLinearLayoutManager layoutManager=new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// Reports whether the list counts as scrolled away from its top, which decides if a
		// downward pull refreshes or scrolls. With items and a first fully visible position other
		// than 0 it is true; this includes -1 when no item is fully visible. With no items it is
		// true only for a position above 0, and a first child whose top sits below the list edge
		// also counts.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
            	boolean result=false;
            	
                int count = adapter!=null? adapter.getItemCount() : 0;

                if (count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                    
                	result=true;
                }
                
                if (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                	
                    result = true;
                }
                
                if(layoutManager.getChildAt(0)!=null && layoutManager.getChildAt(0).getTop() > 0) {
                	result=true;
                }
                
                return result;
            }
        });
        
        // Pulling down reloads from the server for the current mode, unless a search is already
        // running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");

                refreshSearchTeam();
            }
        });
        // Spinner tinted with the app accent color.
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		/* Set listeners. */
        ImageView search_icon=(ImageView)findViewById(R.id.image_view_search);
		// The search icon counts as an explicit search, so a keyword with no cached match is sent
		// to the server.
		search_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboardAndRestore(SearchTeamActivity.this,
						searchEditText);
				performSearch(searchEditText
						.getText().toString(), true);
			}
		});
		// Raised above its siblings so the search box draws over the list.
		findViewById(R.id.RelativeLayout_search_box_container).bringToFront();
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit filters only the cached list (isSearchClicked false); typing never
				// starts a server search.
				performSearch(s.toString(), false);
			}
		});
		

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Search, done, unspecified actions, a call without a key event, and Enter all
				// search with the trimmed text; returning true consumes the action so the editor
				// does nothing else.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(
							SearchTeamActivity.this, searchEditText);
					performSearch(
							searchEditText.getText().toString()
									.trim(), true);
					return true;
				}
				return false;
			}
		});

		
		// Touching the list hides the keyboard; returning false lets scrolling and row clicks
		// continue normally.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(SearchTeamActivity.this,
						searchEditText);
				return false;
			}
		});
		
		// Opens the location screen, the same as the menu location item.
		findViewById(R.id.Button_set_location).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				showLocationScreen();
			}
		});
		
		UiUtils.hideKeyboardAndRestore(this, searchEditText);
		
	}

	/** UI update : to set activity title. */
	private void updateTitle() {
		// Called after a successful search stores a new download mode, so the location label built
		// in onCreateOptionsMenu can follow it.
		Logger.logLine(TAG, "setTitle()");
		
		refreshOptionsMenu();
	}


	/** Returns the image loader library instance. */
	private ImageLoader getImageLoader() {
		// Fetched lazily from the library singleton and reused for every row.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/** Returns configured image display options. */
	private DisplayImageOptions getDisplayOptions() {
		// Built once and shared by every row: a group icon stands in while loading, for an empty
		// URI and on failure, images are cached in memory and on disk, and they are drawn as
		// circles with a light gray border one unit wide.
		if (displayOptions == null) {
			DisplayImageOptions.Builder builder=new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_group);
			builder.showImageForEmptyUri(R.drawable.ic_action_group);
			builder.showImageOnFail(R.drawable.ic_action_group);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY,1));
			displayOptions=builder.build();
		}

		return displayOptions;
	}

	/**
	 * Instances of static inner classes do not hold an implicit reference to
	 * their outer class.
	 * */
	public static class TeamSearcher {
		/** Used for service request. */
		private Activity activity;
		
		/**
		 * Returns false when no activity is attached. Without a connection it also clears
		 * searchInProgress and the refresh indicator, because searchTeams has already set the
		 * flag.
		 */
		private boolean isNetworkAvailable() {
			if(activity==null) {
			return false;
			}
			if (!NetworkUtils.isConnected(activity)) {
				Logger.logMessage(TAG,
						"isNetworkAvailable(): No N/w Available");
				// These resets run here, not in the caller, because searchTeams has already
				// claimed searchInProgress; without them every later search would be refused.
				activeInstance.hideProgressIndicator();
				activeInstance.searchInProgress = false;
				activeInstance.messageHandler
						.sendEmptyMessage(1);
				
				Bundle bundle = new Bundle(2);
				bundle.putString(
                        "SearchTeamActivity#DIALOG_TITLE",
						activity
								.getResources()
								.getString(
                                        R.string.network_not_available_title));
				bundle.putString(
						"SearchTeamActivity#DIALOG_MESSAGE",
						activity.getResources().getString(R.string.network_not_available_msg));
				// Id 1 is the OK-only dialog.
				activeInstance
						.showCustomDialog(
                                1,
								bundle);
				
				
				return false;
			}
			return true;
		}
		

		/**
		 * Call request team list.
		 * 
		 * @param searchMode
		 *            mode to be used to search, possible values : 0 (GPS),
		 *            1 (zip code), 2 (manual).
		 * */
		public void searchTeams(int searchMode) {
			Logger.logLine(TAG, "searchTeams()");
			
			// Only one search runs at a time; a call while one is running is dropped, not queued.
			// Every exit below must reset searchInProgress, or no later search can start.
			if(!activeInstance.searchInProgress) {
			activeInstance.searchInProgress = true;
			}
			else {
				return;
			}


			// No activity is attached between onPause and onResume; the flag is released and the
			// spinner stopped without sending a request.
			if (activity == null) {
				if(activeInstance!=null)
				activeInstance.swipeRefreshLayout.setRefreshing(false);
				activeInstance.searchInProgress=false;
				return;
			}

			if (!isNetworkAvailable()) {
				// Network is not available.
				return;
			}

			activeInstance.showProgressIndicator();
			activeInstance.swipeRefreshLayout.setRefreshing(true);

			// Build query parameter hash map to be passed to the service api.
			final HashMap<String, String> params = new HashMap<String, String>();
			// The name is always sent, as an empty string when the box is blank, so the server
			// gets the parameter in every mode.
			String name = activeInstance.searchEditText.getText().toString()
					.trim();
			if (!TextUtils.isEmpty(name)) {
				params.put("name", name);
			}else {
				params.put("name", "");
			}
			
			

			if (!TextUtils.isEmpty(activeInstance.sportsName)) {
				params.put("sport", activeInstance.sportsName);
			}

			// Mode 0 sends the stored GPS fix, mode 1 the zip code and trimmed country name, mode
			// 2 the stored manual location; any other mode sends only name and sport.
			if (searchMode == 0) {
				Location location =new Location(PreferenceStore.getGpsLocation());
				
				params.put("lon",
						String.valueOf(location.getLongitude()));
				params.put("lat",
						String.valueOf(location.getLatitude()));

			} else if (searchMode == 1) {
				params.put("zip",
						PreferenceStore.getUserEnteredZipCode());
				params.put("country", PreferenceStore.getSelectedCountryName().trim());

				

			} else if (searchMode == 2) {

				Location location = PreferenceStore.getManualLocation();
				params.put("lon",
						String.valueOf(location.getLongitude()));
				params.put("lat",
						String.valueOf(location.getLatitude()));

			}


			final Call<TeamListResponse> requestCall = RequestManager
					.getInstance().getSearchTeamService(activity).searchTeams(
                            UiUtils.removeNullValues(params));
			
			// Tracked so it can be found later; each callback below removes it.
			activeInstance.networkCalls.add(requestCall);

			// Retrofit on Android runs these callbacks on the main thread by default, so they
			// touch views directly.
			requestCall
					.enqueue(new Callback<TeamListResponse>() {

						@Override
						public void onFailure(
								final Call<TeamListResponse> call,
								final Throwable throwable) {
							// A null activity here means the screen paused while the request ran;
							// the result is discarded after the flag, spinner and tracked call are
							// reset.
							if (activeInstance != null
									&& activity == null) {
								// Case: Activity/Fragment is visible, but it's
								// internal activity/fragment is not available
								activeInstance.hideProgressIndicator();
								activeInstance.searchInProgress = false;
								activeInstance.messageHandler
										.sendEmptyMessage(1);
								activeInstance.networkCalls.remove(call);
							}
							if (activity == null) {
								// Case: Activity/Fragment is not visible.
								if (activeInstance != null)
								activeInstance.searchInProgress = false;
								return;
							}

							activeInstance.networkCalls.remove(call);
							activeInstance.searchInProgress = false;
							activeInstance.messageHandler
									.sendEmptyMessage(1);

							
							activeInstance.hideProgressIndicator();

							Logger.logMessage(TAG, "searchTeams(): ERROR Case");
							// A cancelled call ends without an error dialog; only real failures
							// show the network_error message.
							if(!call.isCanceled()) {
							Bundle bundle = new Bundle(2);
							bundle.putString(
                                    "SearchTeamActivity#DIALOG_TITLE",
									activeInstance.getResources()
											.getString(
													R.string.app_name));
							bundle.putString(
									"SearchTeamActivity#DIALOG_MESSAGE",
									activeInstance.getResources()
											.getString(
													R.string.network_error));
							activeInstance
									.showCustomDialog(
                                            1,
											bundle);
							}
							activeInstance.searchInProgress = false;

						}

						@Override
						public void onResponse(
								final Call<TeamListResponse> call,
								final Response<TeamListResponse> response) {
							// Same discard rule as onFailure: without an attached activity the
							// response is ignored.
							if (activeInstance != null
									&& activity == null) {
								// Case: Activity/Fragment is visible, but it's
								// internal activity/fragment is not available
								activeInstance.hideProgressIndicator();
								activeInstance.searchInProgress = false;
								activeInstance.messageHandler
										.sendEmptyMessage(1);
								activeInstance.networkCalls.remove(call);
							}
							if (activity == null) {
								// Case: Activity/Fragment is not visible.
								if (activeInstance != null)
								activeInstance.searchInProgress = false;
								return;
							}

							activeInstance.networkCalls.remove(call);
							// The spinner is stopped before the body is read, so every handled
							// response ends the refresh gesture.
							activeInstance.messageHandler
									.sendEmptyMessage(1);

							Logger.logMessage(TAG,
									"searchTeams()(): Success Case");
							if (response != null && response.isSuccessful()) {
								// Request SUCCESS

								final TeamListResponse jsonResponse = response.body();
								if (jsonResponse != null) {
									// Task success
									if (jsonResponse.status == 200) {
										Logger.logMessage(TAG,
												"searchTeams() status : 200");

										// The mode of this search becomes the stored download
										// mode, which later refreshes, the empty-list location
										// text and the menu label read.
										PreferenceStore.setCurrentDownloadMode(searchMode);
										
										activeInstance.updateTitle();
	
										// The list goes to message 2 on the handler, which also
										// caches it for local filtering.
										final Message message = activeInstance.messageHandler
												.obtainMessage(2,
														jsonResponse.teams);
										activeInstance.messageHandler
												.sendMessage(message);
									} else {
										// Task failure
										Logger.logMessage(TAG,
												"searchTeams(): Success Case: error case");
										// A non-200 body status shows the server's message when an
										// error object is present, otherwise only the progress
										// indicator is hidden.
										activeInstance.searchInProgress = false;
										activeInstance.messageHandler
												.sendEmptyMessage(1);
										if(jsonResponse.error!=null) {
										Logger.logMessage(TAG,"code = "+jsonResponse.error.code);
										Logger.logMessage(TAG,"msg = "+jsonResponse.error.msg);
										activeInstance.showMessageText(jsonResponse.error.msg);
										}
										activeInstance.hideProgressIndicator();

									}
								}
								else {
									activeInstance.hideProgressIndicator();
								}
							} else {
								// Request Not SUCCESS
								activeInstance.hideProgressIndicator();

								if (response != null) {
									Logger.logMessage(
											TAG,
											"searchTeams(): Un-success Case: "
													+ response.message());
									// For an unsuccessful HTTP response the error body is parsed;
									// its message is shown if present, else the generic
									// network_error text.
									final CommonResponse commonResponse=ResponseParser.parseCommonResponse(response.errorBody());
									if(commonResponse!=null && commonResponse.error!=null) {
									Logger.logMessage(TAG,"code = "+commonResponse.error.code);
									Logger.logMessage(TAG,"msg = "+commonResponse.error.msg);
									activeInstance.showMessageText(commonResponse.error.msg);
									}
									else {
									activeInstance.showMessageRes(R.string.network_error);
									}

								} else {
									Logger.logMessage(TAG,
											"searchTeams(): Un-success Case");
									activeInstance.showMessageRes(R.string.network_error);
								}
							}

							// Final release of the search lock for every path that reaches the end
							// of onResponse.
							activeInstance.searchInProgress = false;

						}
					});
		}

		/**
		 * Sets current activity instance.
		 * 
		 * @param activity
		 *            which is currently in foreground.
		 * */
		public void setActivity(Activity activity) {
			// Callbacks treat a null activity as "screen not visible" and discard their result.
			this.activity = activity;
		}

	}

	/**
	 * Instances of static inner classes do not hold an implicit reference to
	 * their outer class.
	 * */
	private static class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		/** Actual list of team data source. */
		
		private List<Team> teams;
		
		/** Used to show dialogs and also to get adapter context. */
		private Activity activity;

		/**
		 * Keeps the given list as its display source; setTeams and filterTeams replace it later.
		 */
		TeamAdapter(Activity activity, List<Team> teams) {
			this.teams=teams;
			this.activity = activity;
		}
		

        private static class TeamViewHolder extends RecyclerView.ViewHolder {

            public TeamViewHolder(View item) {
                super(item);
                teamNameText = (TextView) item
                        .findViewById(R.id.text_view_team_name);
                sportNameText = (TextView) item
                        .findViewById(R.id.text_view_sport_name);
                thumbnailView = (ImageView) item.findViewById(R.id.image_view_team_thumnail);
                progressBar = (ProgressBar) item.findViewById(R.id.ProgressBar_image_load);
                rootView=(RelativeLayout)item.findViewById(R.id.root_view_row_search_team);
                teamCodeText = (TextView) item
                	    .findViewById(R.id.TextView_team_code);
                joinedText= (TextView) item
                	    .findViewById(R.id.TextView_joined);
                // The overflow icon of the shared row layout is hidden for every row on this
                // screen.
                item.findViewById(R.id.ImageView_list_overflow).setVisibility(View.GONE);
                organizationNameText=(TextView)item.findViewById(R.id.TextView_organization_name);
            }
            
            /** Displays the team name. */
            private TextView teamNameText;

            /** Displays the sport name. */
    		private TextView sportNameText;
    		
    		/** Displays the team code. */
            private TextView teamCodeText;
            
            
            /** Displays team image. */
    		private ImageView thumbnailView;
    		
    		/** Shows download progress. */
    		private ProgressBar progressBar;
            
    		/** Container for root view of this single row. */
    		private RelativeLayout rootView;


    		private TextView joinedText;
    		
    		private TextView organizationNameText;
        }
		
		/**
		 * Reloads the list data from the stored team data list according
		 * to the provided search keyword.<br>
		 * After filtering the data refreshes the teams view.<br>
		 * <b>Note</b>: Empty search keyword shows all saved teams.
		 * 
		 * @param keyword
		 *            to filter team
		 * @return true, if team found, otherwise false.
		 * */
		public boolean filterTeams(String keyword) {

			ArrayList<Team> newData = new ArrayList<Team>();

	        // A blank or null keyword skips matching and restores the whole cache; otherwise the
	        // trimmed keyword is lowercased, and the comparison below uppercases both sides, so
	        // matching ignores case.
	        if (keyword != null && !keyword.trim().isEmpty()) {
	        	keyword = keyword.trim();
	        	keyword = keyword.toLowerCase(Locale.getDefault());
	        	
	            // Always filters the full cached list, not the adapter's current list, so
	            // shortening the keyword widens the results again.
	            for (Team element : activeInstance.teams) {
	            	// Teams that are null or have no name never match a non-empty keyword.
	            	if(element==null || TextUtils.isEmpty(element.name)) {
	            	continue;                  	
	            	}
	                // The name is split on single spaces, and each string UiUtils.buildSuffixes
	                // returns is tested as a prefix match; the first hit adds the team once and
	                // stops checking its other strings.
	                for(String value : UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(element.name.split(" ")))))
	                {
	                    if (value.toUpperCase(Locale.getDefault()).startsWith(keyword.toUpperCase(Locale.getDefault()))) {
	                    	newData.add(element);
	                    	break;
	                    }

	                }
	            } 
	            // Case: Search results
	            
	        } else {
	        	// Show all items
	        	List<Team> data=activeInstance.teams;
	            // Copies the cache element by element, so later changes to the shown list never
	            // touch the cache.
	            for(Team element : data) {
	            	newData.add(element);
	            }
	        }
	        
	        // Replaces only the shown list; activeInstance.teams keeps every team from the last
	        // server result.
	        teams = newData;
	        
            
            // Inform the teams view about the refreshed teams list.
	        notifyDataSetChanged();
	       
            // The return value lets performSearch decide between showing the no-result text and
            // asking the server.
            if (newData.isEmpty()) {
	            return false;
	        }
	        return true;
		}
		
		
		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View item = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_for_search_team, parent, false);
			return new TeamViewHolder(item);
		}
		
		@Override
		public int getItemCount() {
			// A null list reports zero rows, so an adapter without data draws nothing.
			return teams == null? 0 : teams.size();
		}
		
		/**
		 * Does not redraw by itself; the handler calls notifyDataSetChanged right after.
		 */
		void setTeams(List<Team> teams) {
			this.teams = teams;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final Team team = teams
					.get(position);

			

			// Find all views
			TeamViewHolder viewHolder = (TeamViewHolder) holder;

			viewHolder.teamNameText.setText(team.name);
			
			// The sport is shown in parentheses after the team name.
			viewHolder.sportNameText.setText('(' + team.sport + ')');
			
		
			
			viewHolder.teamCodeText.setText(team.code);
			
			// The organization line appears only when clubName is non-empty, formatted into the
			// organization_name string.
			if(!TextUtils.isEmpty(team.clubName)) {
				String clubName=String.format(activeInstance.
					getResources().getString(
							R.string.organization_name),team.clubName);

			viewHolder.organizationNameText.setText(clubName);
			viewHolder.organizationNameText.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.organizationNameText.setVisibility(View.GONE);
			}
            
			// Only one badge is shown, chosen in order: joined, then pending, then following; the
			// click handler uses the same order.
			if(team.joined) {
				viewHolder.joinedText.setText(R.string.joined);
				viewHolder.joinedText.setVisibility(View.VISIBLE);
			}
			else if(team.pending) {
				viewHolder.joinedText.setText(R.string.request_pending);
				viewHolder.joinedText.setVisibility(View.VISIBLE);
			}
			else if(team.follower) {
				viewHolder.joinedText.setText(R.string.following);
				viewHolder.joinedText.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.joinedText.setVisibility(View.GONE);
			}
			
			
			// Captured per bind so the load listener hides this row's progress bar after
			// completion, failure or cancellation.
			final ProgressBar progressBar = viewHolder.progressBar;
			final ImageViewAware imageAware = new ImageViewAware(viewHolder.thumbnailView,
					false);
			activeInstance.getImageLoader().displayImage(
					team.thumbnail, imageAware,
					activeInstance.getDisplayOptions(), new ImageFailListener(activeInstance,imageAware) {

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {

							// Skips the update when the view is gone or has no context by the time
							// the image load ends.
							if (view == null
									|| view.getContext() == null) {
								return;
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

						}
						

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							if (view == null
									|| view.getContext() == null) {
								return;
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							super.onLoadingCancelled(imageUri, view);
							if (view == null
									|| view.getContext() == null) {
								return;
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					});
			
			// Joined, pending and following teams only get an OK dialog with a matching message;
			// any other team opens TeamDetailActivity and marks the list for reload on return.
			viewHolder.rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logMessage(TAG,
							"team clicked : position = " + position);
					Logger.logLine(TAG, "Team Id = " + team.teamId);
					
					
					if(team.joined) {
						Bundle bundle =new Bundle(2);
						bundle.putString(
                                "SearchTeamActivity#DIALOG_TITLE",
								activity.getResources().getString(
										R.string.app_name));
						bundle.putString(
								"SearchTeamActivity#DIALOG_MESSAGE",
								activity.getResources()
										.getString(R.string.you_already_team_member_msg));
						
						
						activeInstance.showCustomDialog(
                                1,
								bundle);
					}
					else if(team.pending) {
						Bundle bundle =new Bundle(2);
						bundle.putString(
                                "SearchTeamActivity#DIALOG_TITLE",
								activity.getResources().getString(
										R.string.app_name));
						bundle.putString(
								"SearchTeamActivity#DIALOG_MESSAGE",
								activity.getResources()
										.getString(R.string.team_join_request_pending_msg));
						
						
						activeInstance.showCustomDialog(
                                1,
								bundle);
					}
					else if(team.follower) {
						Bundle bundle =new Bundle(2);
						bundle.putString(
                                "SearchTeamActivity#DIALOG_TITLE",
								activity.getResources().getString(
										R.string.app_name));
						bundle.putString(
								"SearchTeamActivity#DIALOG_MESSAGE",
								activity.getResources()
										.getString(R.string.you_already_team_follower));
						
						
						activeInstance.showCustomDialog(
                                1,
								bundle);
					}
					else {
					activeInstance.reloadOnResume = true;
					/* Show team detail activity. */
					final Intent intent = new Intent(
							activeInstance, TeamDetailActivity.class);
					// Id, code, member-only flag and payment flag are passed so the detail screen
					// can start without another search.
					intent.putExtra(TeamDetailActivity.EXTRA_TEAM_ID,
							team.teamId);
					intent.putExtra(TeamDetailActivity.EXTRA_TEAM_CODE,
							team.code);
					intent.putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM,
							team.memberOnly);
					intent.putExtra(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED,team.paymentSupported);
					activity.startActivity(intent);
					}
				}
			});
		}
	}
	
	
	

	/** Requests team list from server, according to the provided mode */
	public void checkCurrentModeToLoadTeamData() {
		Logger.logLine(TAG, "checkCurrentModeToLoadTeamData()");
		
		// Modes 1 and 2 search at once; 0 and -1, which performSearch treats as no stored mode, go
		// through the GPS checks; any other value loads nothing.
		final int mode = PreferenceStore.getCurrentDownloadMode();

		// 1: zip code, 2: manual location
		if (mode == 1
				|| mode == 2) {
			final TeamSearcher searcher = getTeamSearcher();
			searcher.searchTeams(mode);
		} else if(mode==0 || mode==-1) {
			checkGpsStatusToLoadTeamData();
		}
		

	}
	
	/**
	 * Fallback when GPS cannot be used: a stored manual location is tried first, then a saved zip
	 * code with country, and with neither the location screen opens.
	 */
	private void checkLocationPreferences() {
		Logger.logLine(TAG, "checkLocationPreferences()");
		
		final Location location = PreferenceStore.getManualLocation();
		
		// A location with latitude or longitude exactly 0 counts as unset, so a point on the
		// equator or prime meridian falls through to the zip code.
		if (location != null && location.getLatitude()!=0 && location.getLongitude()!=0) {
			final SearchTeamActivity.TeamSearcher searcher = getTeamSearcher();
			searcher.searchTeams(2);
		} else{
			String zipCode=PreferenceStore.getUserEnteredZipCode();
			String countryName=PreferenceStore.getSelectedCountryName();
			// Both zip code and country are needed, since mode 1 sends them together.
			if(TextUtils.isEmpty(zipCode) || TextUtils.isEmpty(countryName)) {
				showLocationScreen();
			}
			else {
				final SearchTeamActivity.TeamSearcher searcher = getTeamSearcher();
				searcher.searchTeams(1);
			}
		}
	}

	
	
	/**
	 * Returns the team searcher instance, creating it if needed.
	 * 
	 * @see SearchTeamActivity.TeamSearcher
	 * */
	private TeamSearcher getTeamSearcher() {
		// Created lazily in case it is needed before onCreate has assigned it.
		if (teamSearcher == null) {
			teamSearcher = new SearchTeamActivity.TeamSearcher();
		}
		return teamSearcher;
	}

	/** Returns true, if the stored location is older than the allowed age. */
	private boolean isLocationStale() {
		// Compares milliseconds since the last stored fix with AppConfig.LOCATION_MAX_AGE; only a
		// strictly greater age counts as stale.
		return System.currentTimeMillis() - PreferenceStore.getLastLocationTime() > AppConfig.LOCATION_MAX_AGE;
	}

	/** Requests a fresh team list from server that is based on provided keyword. */
	private void refreshSearchTeam() {
		Logger.logMessage(TAG, "refreshSerachTeam()");
		// A pull while a search is running is ignored, leaving the running search's spinner in
		// place.
		final SearchTeamActivity activity = activeInstance;
		if(activity.searchInProgress) {
		return;
		}
		
		if(swipeRefreshLayout!=null)
		swipeRefreshLayout.setRefreshing(true);
		
		// Uses the stored mode, so a refresh repeats the last kind of search with the current
		// keyword.
		checkCurrentModeToLoadTeamData();
	}

	
	
	/**
	 * Communicate with the service to search team with current Latitude and
	 * Longitude
	 * */
	private void locationUpdated() {
		Logger.logLine(TAG, "locationUpdated()");
		
		final SearchTeamActivity.TeamSearcher searcher = getTeamSearcher();
		// Runs after a new fix was stored, so searchTeams(0) reads fresh coordinates from
		// preferences.
		searcher.searchTeams(0);
	}
	
	
	/**
	 * Checks current location mode to search team.
	 * */
	
	public void checkGpsStatusToLoadTeamData() {
		Logger.logMessage(TAG, "checkGpsStatusToLoadTeamData()");
		// Devices without GPS get a toast and fall back to the saved manual location or zip code.
		if(!UiUtils.hasGps(this)) {
			ToastUtils.showToast(R.string.gps_feature_not_supported, this, false);
			checkLocationPreferences();
			return;
		}
		
		// A recent stored fix is reused directly; only a stale one triggers a new location
		// request.
		if (isLocationStale()) {
			requestLocationUpdate();
		} else {
			SearchTeamActivity.TeamSearcher searcher = getTeamSearcher();
			searcher.searchTeams(0);
		}
	}
	
	/** Used to remove location update service. */
	private void removeLocationUpdate() {
		Logger.logLine(TAG, "removeLocationUpdate()");

		activeInstance.hideProgressIndicator();

		locationHelper.deleteObserver(locationObserver);
		locationHelper.unregister();
	}
	
	/**
	 * Shows location dialog, if device permission allows.
	 * */
	private void requestLocationUpdate() {
		Logger.logLine(TAG, "requestLocationUpdate()");
		
		// Granted with a provider on requests a fix; with providers off, location settings are
		// requested with code 104, and a refusal there or a denied permission falls back to saved
		// preferences.
		checkPermissionAndRun(R.string.permission_for_location, R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location, android.Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback() {
			
			@Override
			public void onGranted() {
				
				if (isLocationProviderEnabled(activeInstance)) {
					updateLocation();
				} else {
					requestLocationSettings(new LocationCallback() {
						
						@Override
						public void onLocationResult(boolean enabled) {
							
							
							if (enabled) {
							updateLocation();
							}
							else{
							    checkLocationPreferences();
                            }
							
						}
					}, 104);
				}
				
			}
			
			@Override
			public void onDenied() {
				Logger.logLine(TAG, "requestLocationUpdate() : Location denied by user.");
				checkLocationPreferences();
			}
		});
		
	}

	/** Opens the screen to choose the location mode. */
	private void showLocationScreen() {
		Logger.logMessage(TAG, "showLocationScreen()");
		// Consumed by the next onResume, which then reloads only if the location screen reported a
		// changed mode.
		awaitingLocationResult = true;
		swipeRefreshLayout.setRefreshing(false);
		// Request code 2 matches the set-location case in onActivityResult.
		startActivityForResult(new Intent(this, SetLocationActivity.class), 2);
	}

	/** Used to request location update. */
	
	private void updateLocation() {
		Logger.logLine(TAG, "updateLocation()");
		// The observer count doubles as an in-flight flag; a second call while one request is
		// pending only logs.
		if (locationHelper.countObservers() == 0) {
			locationHelper.addObserver(locationObserver);
			// Returns a Google Play services ConnectionResult code; any value other than SUCCESS
			// aborts the request.
			final int errcode = locationHelper.registerWithLastLocation(
					getApplicationContext(), true);

			if (errcode != ConnectionResult.SUCCESS) {
				Logger.logMessage(TAG,
						"Location update() : Provider Disabled");

				removeLocationUpdate();
				
				// Recoverable errors show the Play services dialog with request code 9000, whose
				// result makes onResume skip one load.
				if (GooglePlayServicesUtil.isUserRecoverableError(errcode)) {
					GooglePlayServicesUtil
					.getErrorDialog(
							errcode,
							this,
							9000, new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									Logger.logLine(TAG, "GooglePlay Dialog Cancel clicked");
									ignoreNextResume=false;
									
								}
							}).show();
				} else {
					Logger.logLine(TAG,
							"This device is not supported for GooglePlayServices");
				}
			} else {
				// The indicator stays up until the observer's update calls removeLocationUpdate.
				activeInstance.showProgressIndicator();
			}
		} else {
			Logger.logLine(TAG,
					"requestLocationUpdate() : cannot make another request : an observer is already added");
		}
	}


	
	private void showCustomDialog(int dialogId,Bundle bundle) {
		// Both title and message keys are required; without them nothing is shown and only a log
		// line is written.
		if (bundle != null
                && bundle.containsKey("SearchTeamActivity#DIALOG_TITLE")
				&& bundle
                        .containsKey("SearchTeamActivity#DIALOG_MESSAGE")) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The first press of the search key is swallowed while the dialog is open; other keys
			// pass through.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			builder.setTitle(bundle
                    .getString("SearchTeamActivity#DIALOG_TITLE"));
			builder.setMessage(bundle
                    .getString("SearchTeamActivity#DIALOG_MESSAGE"));
			// Id 1 shows OK only, 24 adds the fallback to saved preferences, 55 asks yes/no about
			// creating a team; other ids show title and message without buttons.
			switch (dialogId) {
			// Dialog with an OK button only
			case 1:

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface,
									final int which) {
								// Buttons dismiss through the dialog field, which points at the
								// most recently created dialog.
								dialog.dismiss();
							}
						});
				break;

			// Location request failed
			case 24:
			
				
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface,
									final int which) {
								dialog.dismiss();
								
								
								checkLocationPreferences();
								
								
							}

						});
				

				break;

			// Dialog with yes and no buttons
			case 55:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface,
									final int which) {
								dialog.dismiss();
								
								// A stored login token opens team creation directly and closes
								// this screen; without one the login screen is opened with request
								// code 1, whose OK result also finishes this screen.
								if(PreferenceStore.getLoginToken()!=null) {
								Intent intent=new Intent(SearchTeamActivity.this,CreateTeamActivity.class);
								startActivity(intent);
								finish();
								}
								else {
									Intent intent=new Intent(SearchTeamActivity.this,LoginActivity.class);
									intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
									intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", CreateTeamActivity.class.getName());
									startActivityForResult(intent, 1);
								}
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface,
									final int which) {
								dialog.dismiss();
								
							}
						});
				break;

			default:
				break;
			}

			

			// Any earlier dialog is dismissed first, so at most one is on screen.
			if (dialog != null) {
				dialog.dismiss();
			}
			
			// Nothing is shown while finishing or after onDestroy cleared activeInstance.
			if (activeInstance != null && !activeInstance.isFinishing()) {
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		} else {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
		}
	}
	
	/**
	 * {@inheritDoc}
	 *
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");

		
		// Cleared before inflating, so repeated rebuilds of the menu do not add duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.search_team_menu, menu);
		
		View responsibleView=MenuItemCompat.getActionView(menu.findItem(R.id.menu_location));
        
        TextView locationText=(TextView)responsibleView.findViewById(R.id.TextView_location_text);
        // The label follows the stored mode: GPS, the zip code itself, or manual; any other mode
        // hides it.
        int mode=PreferenceStore.getCurrentDownloadMode();
        
        if(mode==0) {
        locationText.setText(R.string.gps);
        locationText.setVisibility(View.VISIBLE);
        }
        else if(mode==1) {
        locationText.setText(PreferenceStore.getUserEnteredZipCode());
        locationText.setVisibility(View.VISIBLE);
        }
        else if(mode==2) {
        locationText.setText(R.string.manual);
        locationText.setVisibility(View.VISIBLE);
        }
        else {
        locationText.setVisibility(View.GONE);
        locationText.setText(null);
        }
        // Taps on the custom action view are forwarded to the menu item, so they reach the
        // menu_location case of onOptionsItemSelected.
        responsibleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(R.id.menu_location, 0);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine(TAG, "onDestroy()");

		// Pending requests are cancelled and the cache, queued messages and location registration
		// are released before the activity goes away.
		RequestManager.getInstance().cancelAllRequests();
		teams = null;
		messageHandler.removeCallbacksAndMessages(null);
		if (locationHelper.countObservers() > 0) {
			locationHelper.deleteObserver(locationObserver);
			locationHelper.unregister();
		}
		// Cleared only when it still points here, so a newer instance that set itself in onCreate
		// keeps working.
		if (activeInstance == this) {
			activeInstance = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");

		switch (item.getItemId()) {

		case android.R.id.home:
			// Up first clears a keyword that differs from the initial non-empty teamName while
			// results exist; for example opened with "Lions", typed "Tigers": the box is emptied
			// and performSearch(null, true) reloads from the server. Otherwise the screen tries
			// the interstitial and leaves.
			String keyword=searchEditText.getText().toString().trim();
			if(!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(teamName) && !teamName.equalsIgnoreCase(keyword) && teams!=null && teams.size()>0){
				
				UiUtils.hideKeyboardAndRestore(this, searchEditText);
				searchEditText.setText(null);
				
				performSearch(null, true);
				
			}
			else {
                // The screen finishes here only when that call returns false.
                if(!showAdmobInterstitialAdsIfLoaded()) {
                    finish();
                }
			}

			break;
			
		case R.id.menu_location:
			// Same as the set-location button; the result arrives with request code 2.
			showLocationScreen();
			break;

		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * {@inheritDoc}
	 * onKeyDown is overriding to handle back key press event.
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Logger.logLine(TAG, "onKeyDown()");

		
		switch (keyCode) {
		// The first press of the search key is consumed; repeats go to the default handling.
		case KeyEvent.KEYCODE_SEARCH:
			if (event.getRepeatCount() == 0) {
				return true;
			}
			break;

		// A long press of the menu key is consumed; short presses go to the default handling.
		case KeyEvent.KEYCODE_MENU:
			if (event.isLongPress()) {
				return true;
			}
			break;

		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				String keyword=searchEditText.getText().toString().trim();
				// Same rule as Up: a changed keyword with results is cleared and reloaded, and
				// returning true keeps the system from also leaving the screen.
				if(!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(teamName) && !teamName.equalsIgnoreCase(keyword) && teams!=null && teams.size()>0){
					
					UiUtils.hideKeyboardAndRestore(this, searchEditText);
					searchEditText.setText(null);
					
					performSearch(null, true);
					return true;
				}
                if(!showAdmobInterstitialAdsIfLoaded()) {
                    finish();
                }
			}
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		Logger.logLine(TAG, "onPause()");

		if(dialog!=null){
			dialog.dismiss();
		}
		
		
		// Detaching makes callbacks of a request still in flight discard their result and release
		// the search lock.
		SearchTeamActivity.TeamSearcher searcher=getTeamSearcher();
		searcher.setActivity(null);
		UiUtils.hideKeyboardAndRestore(this, searchEditText);
		
		super.onPause();
	}
	
	/**
	 * {@inheritDoc} onResume is overriding to handle back navigation from
	 * the location screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine(TAG, "onResume()");
		
		// Re-attached before the early returns below, so any search started later on this screen
		// keeps its result.
		SearchTeamActivity.TeamSearcher searcher=getTeamSearcher();
		searcher.setActivity(this);
		
		
		// Set after the Play services dialog returns; this resume loads nothing.
		if(ignoreNextResume) {
			ignoreNextResume=false;
			return;
		}
		
		
		// Set by showLocationScreen. Returning from the location screen runs only this branch. If
		// the mode was not changed there (result not OK), nothing is reloaded.
		if (awaitingLocationResult) {
			awaitingLocationResult = false;
			
			if(locationModeChanged) {
				Logger.logLine(TAG, "onResume(): Location mode changed.");
				locationModeChanged=false;
				
				// The new mode comes as a byte extra; if it is absent, mode stays -1 and nothing
				// is reloaded.
				if(activityResultIntent!=null && activityResultIntent.getExtras()!=null) {
					Bundle extras=activityResultIntent.getExtras();
					byte mode=-1;
					if(extras.containsKey("CommonConstants#download_Mode")) {
						mode= extras.getByte("CommonConstants#download_Mode");
					}
					
					// Only GPS and manual modes start a load here; other mode values leave the
					// list as it was.
					if(mode==0) {
						Logger.logLine(TAG, "onResume(): MODE_GPS");
						checkGpsStatusToLoadTeamData();
					}
					else if(mode==2) {
						Logger.logLine(TAG, "onResume(): MODE_MANUAL");
						SearchTeamActivity.TeamSearcher searcher1 = getTeamSearcher();
						searcher1.searchTeams(2);
	                    
					}
					
					
				}
				
			}
		}
		else {
			// The first normal resume loads once; later ones reload only after a team detail
			// screen was opened.
			if (loadOnResume) {
				loadOnResume = false;
				checkCurrentModeToLoadTeamData();
			} else if(reloadOnResume){
				reloadOnResume=false;
				checkCurrentModeToLoadTeamData();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle outBundle) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		outBundle.putString(EXTRA_SPORTS_NAME, sportsName);
		// The current trimmed keyword is saved as the team name, so a recreated screen refills the
		// box with what the user typed.
		String keyword=searchEditText.getText().toString().trim();
		outBundle.putString(EXTRA_TEAM_NAME, keyword);

		super.onSaveInstanceState(outBundle);
	}

	  
   public void performSearch(String keyword, boolean isSearchClicked) {
        Logger.logMessage(TAG, "performSearch(): teamName = " + keyword
                + ", isSearchButtonClicked = " + isSearchClicked);
	    // Reset at the start of every call; only a local miss while typing shows it again.
	    activeInstance.noResultText.setVisibility(View.GONE);

        // An explicit search with an empty keyword reloads the full list from the server for the
        // stored mode.
        if (isSearchClicked && TextUtils.isEmpty(keyword)) {
            checkCurrentModeToLoadTeamData();
            return;
        }

        
        int mode = PreferenceStore.getCurrentDownloadMode();
        
        // Without a stored mode, without cached teams or without an adapter there is nothing to
        // filter; only an explicit search then goes to the server, and typing does nothing.
        if(mode==-1) {
            Logger.logMessage(TAG, "performSearch(): No data to search");
            
            if (isSearchClicked) {
                checkCurrentModeToLoadTeamData();
            }
            return;
        }
        
        if (teams == null || teams.isEmpty()) {
            Logger.logMessage(TAG, "performSearch(): No data to search");
            
            if (isSearchClicked) {
                checkCurrentModeToLoadTeamData();
            }
            return;
        }
        if(adapter==null) {
            Logger.logMessage(TAG, "performSearch(): No data to search");
            
            if (isSearchClicked) {
                checkCurrentModeToLoadTeamData();
            }
            return;
        }

      
       
        boolean teamFound=false;
    	if(adapter!=null) {
			// Filters the cache and redraws the list in one call.
			teamFound = adapter
					.filterTeams(keyword);

			if (teamFound) {
	         activeInstance.noResultText.setVisibility(View.GONE);
	    	 
			} else {
				// While typing, a miss shows the no-result text; an explicit search never shows it
				// here.
				if(!isSearchClicked) {
				activeInstance.noResultText.setVisibility(View.VISIBLE);
				}
			}

			// An explicit search with no cached match hides the text and asks the server, which
			// then delivers its own result through message 2.
			if (!teamFound && isSearchClicked) {
				Logger.logMessage(TAG,
						"performSearch(): No team found in cache, check on server");
				activeInstance.noResultText.setVisibility(View.GONE);
				checkCurrentModeToLoadTeamData(); // Re-search on server
			}
    	}
    }

	private boolean isLocationProviderEnabled(Context context) {
		boolean ok = false;
		final LocationManager locMan = (LocationManager) context
				.getSystemService(LOCATION_SERVICE);
		// Only the GPS and network providers are considered; other providers are skipped.
		final List<String> providers = locMan.getAllProviders();
		for (final String name : providers) {
			if (name.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
					|| name.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				// The first enabled one ends the loop; for example GPS disabled and network
				// enabled gives true, and both disabled gives false.
				ok = locMan.isProviderEnabled(name);
				if (ok) {
					break;
				}
			} else {
				continue;
			}
		}
		return ok;
	}
}
