/*
 * Shows the team's venues from the server, filters them locally as the user types, and returns a
 * tapped venue to the caller as this activity's result. The user can also delete a venue after
 * confirming, or open CreateVenueActivity to add one. onResume starts one initial search through
 * VenueRequester. The network callbacks post messages to CustomHandler: message 2 copies the reply
 * into venues and rebuilds the adapter, and message 1 stops the pull-to-refresh spinner.
 * VenueRequester reaches the screen only while its activity reference is set; onPause clears it
 * and the callbacks then abort. The searching flag keeps to one search request at a time.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SearchVenueResponse;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchVenueActivity extends BaseActivity {
	
	/**
	 * Taken from saved state or the launch intent. It is sent with both the search and the delete
	 * request and forwarded to CreateVenueActivity.
	 */
	private String teamId;
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private CustomRecyclerView recyclerView;
	private VenueAdapter adapter;
	private EditText searchInput;
	/**
	 * Full unfiltered list from the last rendered reply; the adapter shows a filtered copy of it.
	 * It is filled before the adapter is first built, so VenueAdapter.filterVenues can iterate it.
	 */
	private ArrayList<Venue> venues;
	/**
	 * The single dialog being tracked. showCustomDialog dismisses any previous one before
	 * replacing it, and onPause dismisses it.
	 */
	private AlertDialog dialog;
	
	private int selectedPosition;
	/**
	 * Recorded by the trash and long-click handlers before the confirm dialog opens; deleteVenue
	 * reads it once Yes is pressed.
	 */
	private String selectedVenueId;
	private VenueRequester requester;
	/**
	 * Created in onCreate with no Looper argument, so it is bound to the thread that runs
	 * onCreate. Network callbacks route UI updates through it.
	 */
	private CustomHandler handler;
	private TextView noResultText;
	/**
	 * Lets onResume start the search once per activity instance. It is not saved in the state
	 * bundle, so a recreated activity searches again.
	 */
	private boolean pendingInitialSearch = true;
	/**
	 * True from the start of searchVenues until its reply, failure or early exit; while it is set,
	 * further searchVenues and refreshVenues calls return at once.
	 */
	private boolean searching = false;
	
	private void bindViews() {
		Logger.logLine("SearchVenueActivity", "bindViews()");
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_search);
		recyclerView = findViewById(R.id.grid_view_search);
		noResultText = findViewById(R.id.TextView_no_result_found);
		searchInput = findViewById(R.id.EditText_venue_search);
		
		// The list's size does not change with item content, so RecyclerView can skip re-measuring
		// itself when items change.
		recyclerView.setHasFixedSize(true);
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Any touch on the list hides the keyboard. Returning false leaves the event unconsumed,
		// so scrolling and row clicks still work.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(SearchVenueActivity.this, searchInput);
				return false;
			}
		});
		
		// Decides whether the list counts as scrolled. When this returns true, a downward drag
		// scrolls the list instead of starting a refresh. With items, it is true whenever the
		// first fully visible row is not row 0. For example, with 5 rows and row 2 first fully
		// visible, it returns true. With no items, it is true only for a position above 0, so an
		// empty list lets the refresh start. A first child whose top is below 0 also counts.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int count = 0;
				if (adapter != null) {
					count = adapter.getItemCount();
				}
				return (count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0)
						.getTop() > 0);
			}
		});
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage("SearchVenueActivity", "onRefresh()");
				refreshVenues();
			}
		});
		
		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// ignore
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ignore
			}
			
			// Filtering is local and sends no request. Before the first reply the adapter is null,
			// and the typed text is applied later because the VenueAdapter constructor reads
			// searchInput.
			@Override
			public void afterTextChanged(Editable s) {
				String textToSearch = s.toString().trim();
				
				if (adapter != null) {
					adapter.filterVenues(textToSearch);
				}
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int action, KeyEvent event) {
				// The null check on event comes before getKeyCode, so short-circuiting keeps a
				// null event from being dereferenced. Returning true consumes the action once the
				// keyboard is hidden.
				if ((action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE
						|| action == EditorInfo.IME_ACTION_UNSPECIFIED || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					UiUtils.hideKeyboardAndRestore(SearchVenueActivity.this, searchInput);
					return true;
				}
				
				return false;
			}
		});
		
	}
	
	/**
	 * A requester created here has no activity until setActivity is called, so its searchVenues
	 * and deleteVenue return early.
	 */
	private SearchVenueActivity.VenueRequester getRequester() {
		if (requester == null) {
			requester = new VenueRequester();
		}
		return requester;
	}
	
	/**
	 * Looks first in the adapter's filtered rows; adapter.removeVenue also drops the venue from
	 * venues. If the venue is filtered out of view, it is removed from venues directly. Only the
	 * first match is removed. The caller must ensure adapter is non-null; deleteVenue checks this.
	 */
	private void removeVenueById(String venueId) {
		for (int i = 0; i < adapter.getItemCount(); i++) {
			Venue venue = adapter.getVenue(i);
			if (venue != null && TextUtils.equals(venue.venueId, venueId)) {
				adapter.removeVenue(i);
				return;
			}
		}
		if (venues != null) {
			for (int i = 0; i < venues.size(); i++) {
				Venue venue = venues.get(i);
				if (venue != null && TextUtils.equals(venue.venueId, venueId)) {
					venues.remove(i);
					return;
				}
			}
		}
	}
	
	private void initActionBarItems() {
		Logger.logMessage("SearchVenueActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * While a search is in flight this returns without a new request. That search's reply sends
	 * message 1, which stops the spinner the swipe gesture started.
	 */
	private void refreshVenues() {
		Logger.logMessage("SearchVenueActivity", "refreshSerachTeam()");
		if (searching) {
			return;
		}
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
		getRequester().searchVenues();
	}
	
	/**
	 * Only calls refreshOptionsMenu; no title text is set here.
	 */
	private void updateTitle() {
		Logger.logLine("SearchVenueActivity", "setTitle()");
		refreshOptionsMenu();
	}
	
	private void showCustomDialog(int dialogId, Bundle args) {
		
		// Both the title and message keys must be present; otherwise nothing is shown.
		if (args == null || !args.containsKey("SearchVenueActivity#DIALOG_TITLE") || !args
				.containsKey("SearchVenueActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("SearchVenueActivity", "showCustomDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Consumes the first press of the search key while the dialog is open.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				//Disable search key on dialog
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		
		builder.setTitle(args.getString("SearchVenueActivity#DIALOG_TITLE"));
		builder.setMessage(args.getString("SearchVenueActivity#DIALOG_MESSAGE"));
		
		// Id 70 is the delete confirmation with Yes and No; id 1 is a notice with OK. Any other id
		// gives a dialog with no buttons.
		switch (dialogId) {
			case 70: {
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SearchVenueActivity.this.dialog.dismiss();
						// The delete request runs only from this button and uses the id recorded
						// when the row was pressed.
						getRequester().deleteVenue();
					}
				});
				
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SearchVenueActivity.this.dialog.dismiss();
					}
				});
				break;
			}
			case 1: {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SearchVenueActivity.this.dialog.dismiss();
					}
				});
				break;
			}
		}
		
		if (dialog != null) {
			dialog.dismiss();
		}
		
		dialog = builder.create();
		// Tapping outside cancels the confirmation without deleting.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		Logger.logMessage("SearchVenueActivity", "onActivityResult()");
		// A finishing activity only forwards the result to super.
		if (isFinishing()) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		
		// onPause detached the requester, and results arrive before onResume, so it is re-attached
		// here so that later calls are not dropped.
		getRequester().setActivity(this);
		if (handler != null) {
			hideProgressIndicator();
		}
		
		// Request code 1 is CreateVenueActivity, started from the menu, from an empty search
		// reply, or after deleting the last venue. On RESULT_OK its intent is passed straight
		// through as this activity's result.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Logger.logMessage("SearchVenueActivity", "onActivityResult(): REQUEST_CODE_SELECT_VENUE");
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("SearchVenueActivity", "onCreate()");
		setContentView(R.layout.activity_search_venue);
		
		// Saved state takes precedence over the intent, so the team id survives recreation.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString("SearchVenueActivity#TEAM_ID");
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				teamId = intent.getStringExtra("SearchVenueActivity#TEAM_ID");
			}
		}
		
		// Views are bound before the handler and requester exist. The first search waits for
		// onResume.
		bindViews();
		initActionBarItems();
		updateTitle();
		handler = new CustomHandler(this);
		requester = new VenueRequester();
		requester.setActivity(this);
		AdView mAdView = findViewById(R.id.ad_view);
		loadBannerAd(mAdView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Logger.logMessage("SearchVenueActivity", "onCreateOptionsMenu()");
		// Cleared before inflating, because refreshOptionsMenu can call this again and would
		// otherwise add duplicate items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_venue_menu, menu);
		
		MenuItem item = menu.findItem(R.id.menu_create_venue);
		// The item uses a custom action view, which does not route taps to onOptionsItemSelected
		// by itself. The click listener forwards taps through performIdentifierAction so they
		// reach it.
		View menuItemView = MenuItemCompat.getActionView(item);
		TextView textView = menuItemView.findViewById(R.id.TextView_menu_title);
		textView.setText(getString(R.string.add));
		menuItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(R.id.menu_create_venue, 0);
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		Logger.logLine("SearchVenueActivity", "onDestroy()");
		// Resets the delete service held by the RequestManager singleton when the screen goes
		// away.
		RequestManager.getInstance().resetDeleteVenueService();
		venues = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Logger.logLine("SearchVenueActivity", "onKeyDown()");
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			// Disable search key on activity
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Disable long press of menu key on activity
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("SearchVenueActivity", "onOptionsItemSelected()");
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_create_venue) {
			// Prefills the new venue's name with the current trimmed search text; the reply comes
			// back through onActivityResult with code 1.
			Intent intent = new Intent(this, CreateVenueActivity.class);
			intent.putExtra("CreateVenueActivity#TEAM_ID", teamId);
			intent.putExtra("CreateVenueActivity#VENUE_NAME", searchInput.getText().toString().trim());
			startActivityForResult(intent, 1);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		Logger.logLine("SearchVenueActivity", "onPause()");
		// Dismisses the dialog while paused so it does not outlive the visible screen.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Detaching makes callbacks that arrive while paused stop at their activity == null check.
		getRequester().setActivity(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("SearchVenueActivity", "onResume()");
		getRequester().setActivity(this);
		// The flag is cleared before the call, so later resumes never search again even if this
		// search ends early.
		if (pendingInitialSearch) {
			pendingInitialSearch = false;
			getRequester().searchVenues();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("SearchVenueActivity", "onSaveInstanceState ");
		outState.putString("SearchVenueActivity#TEAM_ID", teamId);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Caches the four views of one row so binding does not repeat findViewById.
	 */
	private static class VenueViewHolder extends RecyclerView.ViewHolder {
		private TextView nameView;
		private ImageView mapIcon;
		private ImageView trashIcon;
		private RelativeLayout rootView;
		
		public VenueViewHolder(View initialView) {
			super(initialView);
			nameView = initialView.findViewById(R.id.TextView_name);
			mapIcon = initialView.findViewById(R.id.ImageView_map_venue);
			trashIcon = initialView.findViewById(R.id.ImageView_trash);
			rootView = initialView.findViewById(R.id.root_view_row_search_venues);
		}
	}
	
	/**
	 * items is the visible, filtered list. The constructor and setVenues assign it, but
	 * filterVenues then replaces it with a new list built from the activity's venues field.
	 */
	private class VenueAdapter extends RecyclerView.Adapter<VenueViewHolder> {
		private List<Venue> items;
		
		VenueAdapter(List<Venue> items) {
			this.items = items;
			filterVenues(searchInput.getText().toString().trim());
		}
		
		/**
		 * Returns null only when items is null; a position outside 0..size-1 throws from List.get.
		 */
		Venue getVenue(int position) {
			if (items == null) {
				return null;
			}
			
			return items.get(position);
		}
		
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}
		
		public VenueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View initialView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_for_search_venues, parent, false);
			return new VenueViewHolder(initialView);
		}
		
		/**
		 * Each listener captures the position at bind time. removeVenue calls
		 * notifyDataSetChanged, which rebinds every row so the captured positions stay current.
		 */
		public void onBindViewHolder(final VenueViewHolder holder, final int position) {
			final Resources resources = getResources();
			final Venue venue = items.get(position);
			
			holder.nameView.setText(venue.name);
			
			holder.mapIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v != null) {
						Logger.logMessage("SearchVenueActivity", "Venue map icon clicked");
						if (adapter != null) {
							final Venue venue = adapter.getVenue(position);
							if (venue != null) {
								Logger.logMessage("SearchVenueActivity",
										"onItemClick(): venue = " + venue.name);
								// Both coordinates must be non-zero to open the map screen. For
								// example, lat 12.9 with lon 0.0 falls back to a web maps search
								// on the address, or on the name when the address is empty. If
								// both are empty, nothing opens.
								if (venue.lat != 0.0 && venue.lon != 0.0) {
									Intent intent = new Intent(SearchVenueActivity.this, MapActivity.class);
									intent.putExtra("MapActivity#LAT", venue.lat);
									intent.putExtra("MapActivity#LON", venue.lon);
									intent.putExtra("MapActivity#TITLE", venue.name);
									startActivity(intent);
								} else {
									String query = !TextUtils.isEmpty(venue.address) ? venue.address : venue.name;
									if (!TextUtils.isEmpty(query)) {
										Intent intent = new Intent(SearchVenueActivity.this, CustomWebViewActivity.class);
										// Uri.encode percent-escapes the query, so a space becomes
										// %20 inside the q parameter.
										intent.putExtra("CustomWebviewFragment#web_url", "https://www.google.co.in/maps?z=15&q=" + Uri.encode(query));
										intent.putExtra("CustomWebviewFragment#title", query);
										startActivity(intent);
									}
								}
							}
						}
					}
				}
			});
			
			holder.trashIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only records the position and id and asks for confirmation; the delete
					// request is sent from the dialog's Yes button.
					selectedPosition = position;
					selectedVenueId = venue.venueId;
					Bundle bundle = new Bundle(2);
					bundle.putString("SearchVenueActivity#DIALOG_TITLE",
							resources.getString(R.string.app_name));
					bundle.putString("SearchVenueActivity#DIALOG_MESSAGE",
							resources.getString(R.string.do_you_want_to_delete_this_venue));
					showCustomDialog(70, bundle);
				}
			});
			
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Logger.logMessage("SearchVenueActivity", "onItemClick(): position = " + position);
					if (view != null && adapter != null) {
						final Venue venue = adapter.getVenue(position);
						if (venue != null) {
							Logger.logMessage("SearchVenueActivity",
									"onItemClick(): venue = " + venue.name);
							// Picking a row returns the venue to the caller and closes the screen.
							Intent intent = new Intent();
							intent.putExtra("CommonConstants#KEY_SELECTED_VENUE", venue);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			});
			
			holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Behaves like the trash icon. Returning true consumes the long press so no
					// click follows.
					selectedPosition = position;
					selectedVenueId = venue.venueId;
					Bundle bundle = new Bundle(2);
					bundle.putString("SearchVenueActivity#DIALOG_TITLE",
							resources.getString(R.string.app_name));
					bundle.putString("SearchVenueActivity#DIALOG_MESSAGE",
							resources.getString(R.string.do_you_want_to_delete_this_venue));
					showCustomDialog(70, bundle);
					return true;
				}
			});
		}
		
		void setVenues(List<Venue> venues) {
			this.items = venues;
			filterVenues(searchInput.getText().toString().trim());
		}
		
		/**
		 * Ignores positions outside the list. The row's venue is removed from the unfiltered
		 * venues through contains and remove, which rely on Venue's equals, and then from the
		 * visible list.
		 */
		public void removeVenue(int position) {
			if (position >= 0 && items.size() > position) {
				if (venues != null) {
					if (venues.contains(items.get(position))) {
						venues.remove(items.get(position));
					}
				}
				items.remove(position);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Empty text copies all venues, including null entries. Otherwise the name is split on
		 * single spaces and every string returned by UiUtils.buildSuffixes is checked with
		 * startsWith. Both sides are uppercased in the default locale, so "park" and "PARK" match
		 * the same venues. Venues that are null or have an empty name are skipped.
		 */
		public void filterVenues(String textToSearch) {
			ArrayList<Venue> filteredVenues = new ArrayList<>();
			if (TextUtils.isEmpty(textToSearch)) {
				// Return all
				for (Venue venue : venues) {
					filteredVenues.add(venue);
				}
			} else {
				// search suffix.
				boolean matchFound;
				for (Venue venue : venues) {
					matchFound = false;
					if (venue == null || TextUtils.isEmpty(venue.name)) {
						continue;
					} else {
						String[] split = venue.name.split(" ");
						ArrayList<String> name = new ArrayList<>(Arrays.asList(split));
						ArrayList<String> suffixes = UiUtils.buildSuffixes(name);
						for (String suffix : suffixes) {
							if (suffix.toUpperCase(Locale.getDefault()).startsWith(textToSearch.toUpperCase(Locale.getDefault()))) {
								matchFound = true;
								break;
							}
						}
					}
					
					if (matchFound) {
						filteredVenues.add(venue);
					}
				}
			}
			items = filteredVenues;
			// The no-result text tracks the filtered list, so a query with no match shows it even
			// when venues is not empty.
			noResultText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Messages arrive on the handler's thread. Each message is dropped once the weak reference is
	 * cleared or the activity is finishing.
	 */
	private class CustomHandler extends Handler {
		private WeakReference<Activity> activityRef;
		
		public CustomHandler(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message uiMessage) {
			super.handleMessage(uiMessage);
			Logger.logLine("SearchVenueActivity", "CustomHandler: handleMessage()");
			if (uiMessage == null) {
				return;
			}
			
			if (activityRef.get() == null || isFinishing()) {
				Logger.logLine("SearchVenueActivity",
						"CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}
			
			switch (uiMessage.what) {
				case 1: {
					Logger.logLine("SearchVenueActivity",
							"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					break;
				}
				
				case 2: {
					Logger.logLine("SearchVenueActivity",
							"CustomHandler: handleMessage(): RENDER_VENUE_LIST");
					// obj is the venues list that searchVenues attaches to message 2.
					final ArrayList<Venue> venueList = (ArrayList<Venue>) uiMessage.obj;
					// An empty reply hides the search box along with showing the no-result text.
					if (venueList == null || venueList.isEmpty()) {
						noResultText.setVisibility(View.VISIBLE);
						findViewById(R.id.RelativeLayout_venue_search).setVisibility(View.GONE);
					} else {
						noResultText.setVisibility(View.GONE);
						findViewById(R.id.RelativeLayout_venue_search).setVisibility(View.VISIBLE);
					}
					
					// Cleared and refilled rather than replaced, so venues stays a separate list
					// from the reply.
					if (venues == null) {
						venues = new ArrayList<>();
					}
					venues.clear();
					venues.addAll(venueList != null ? venueList : new ArrayList<Venue>(1));
					
					if (adapter != null) {
						// setVenues already notifies through filterVenues; the second notify
						// rebinds the rows again.
						adapter.setVenues(venueList != null ? venueList : new ArrayList<Venue>());
						adapter.notifyDataSetChanged();
					} else {
						adapter = new VenueAdapter(venueList != null ? venueList : new ArrayList<Venue>());
						recyclerView.setAdapter(adapter);
					}
					
					hideProgressIndicator();
					
					// With no venues, the create screen opens at once under request code 1.
					if (venueList == null || venueList.isEmpty()) {
						Intent intent = new Intent(SearchVenueActivity.this, CreateVenueActivity.class);
						intent.putExtra("CreateVenueActivity#TEAM_ID", teamId);
						startActivityForResult(intent, 1);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * The activity field acts as an attached flag: a null value makes each request entry point and
	 * callback return early.
	 */
	class VenueRequester {
		private Activity activity;
		
		VenueRequester() {
		}
		
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
		
		/**
		 * Clears searching on both failure paths, including when deleteVenue calls it. Without a
		 * network it also hides progress, stops the spinner through message 1 and shows notice
		 * dialog 1.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				searching = false;
				return false;
			}
			
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("SearchVenueActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				searching = false;
				handler.sendEmptyMessage(1);
				Bundle bundle = new Bundle(2);
				bundle.putString("SearchVenueActivity#DIALOG_TITLE", activity.getResources()
						.getString(R.string.network_not_available_title));
				bundle.putString("SearchVenueActivity#DIALOG_MESSAGE",
						activity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(1, bundle);
				return false;
			}
			
			return true;
		}
		
		void searchVenues() {
			Logger.logLine("SearchVenueActivity", "searchVenues()");
			if (searching) {
				return;
			}
			
			// Set before the checks; each early return below resets it so that a later search can
			// start.
			searching = true;
			
			if (activity == null) {
				searching = false;
				return;
			}
			
			if (!isNetworkAvailable()) {
				return;
			}
			
			HashMap<String, String> params = new HashMap<>();
			// The name is sent empty and only the team id narrows the results; matching by name
			// happens locally in filterVenues.
			params.put("name", "");
			params.put("teamId", teamId);
			
			showProgressIndicator();
			swipeRefreshLayout.setRefreshing(true);
			
			Call<SearchVenueResponse> searchVenueCall = RequestManager.getInstance()
					.getSearchVenueService(activity).searchVenue(UiUtils.removeNullValues(params));
			
			// The call is tracked in networkCalls and removed again in whichever callback runs.
			networkCalls.add(searchVenueCall);
			
			searchVenueCall.enqueue(new Callback<SearchVenueResponse>() {
				@Override
				public void onResponse(Call<SearchVenueResponse> call,
										Response<SearchVenueResponse> response) {
					RequestManager.getInstance().resetSearchVenueService();
					// Paused but not finishing: the progress, spinner and flag are reset so a
					// later search can run, and the check below then drops the reply.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						searching = false;
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					
					if (activity == null) {
						// Activity not there to handle call back. Abort
						return;
					} else {
						networkCalls.remove(call);
					}
					
					// The spinner and flag are reset before parsing, so each outcome below leaves
					// them reset.
					searching = false;
					handler.sendEmptyMessage(1);
					Logger.logMessage("SearchVenueActivity", "searchVenues(): Success Case");
					if (response != null && response.isSuccessful()) {
						// Process response
						SearchVenueResponse responseObj = response.body();
						if (responseObj != null) {
							// Status is a field in the body, separate from HTTP success. Only 200
							// renders; the list goes through message 2, which queues behind the
							// message 1 sent above.
							if (responseObj.status == 200) {
								Logger.logMessage("SearchVenueActivity", "searchVenues() status : 200");
								updateTitle();
								// Success Case
								Message uiMessage = handler.obtainMessage(2, responseObj.venues);
								handler.sendMessage(uiMessage);
							} else {
								// Error Case
								Logger.logMessage("SearchVenueActivity",
										"searchVenues(): Success Case: error case");
								handler.sendEmptyMessage(1);
								if (responseObj.error != null) {
									Logger.logMessage("SearchVenueActivity", "code = " + responseObj.error.code);
									Logger.logMessage("SearchVenueActivity", "msg = " + responseObj.error.msg);
									showMessageText(responseObj.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						// For a non-2xx reply the error body is parsed into a CommonResponse for
						// its message. Without one, the generic network_error text is shown.
						hideProgressIndicator();
						// Network call didn't succeed
						if (response != null) {
							Logger.logMessage("SearchVenueActivity",
									"searchVenues(): Un-success Case: " + response.message());
							// Parse error
							CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errResponse != null && errResponse.error != null) {
								Logger.logMessage("SearchVenueActivity", "code = " + errResponse.error.code);
								Logger.logMessage("SearchVenueActivity", "msg = " + errResponse.error.msg);
								showMessageText(errResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage("SearchVenueActivity", "searchVenues(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
					
					searching = false;
				}
				
				@Override
				public void onFailure(Call<SearchVenueResponse> call, Throwable t) {
					RequestManager.getInstance().resetSearchVenueService();
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						searching = false;
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					
					if (activity == null) {
						// Activity not there to handle call back. Abort
						return;
					} else {
						networkCalls.remove(call);
					}
					
					searching = false;
					handler.sendEmptyMessage(1);
					hideProgressIndicator();
					Logger.logMessage("SearchVenueActivity", "searchVenues(): ERROR Case");
					// A cancelled call ends silently after cleanup, with no error dialog.
					if (call.isCanceled()) {
						return;
					}
					
					Bundle bundle = new Bundle(2);
					bundle.putString("SearchVenueActivity#DIALOG_TITLE",
							getResources().getString(R.string.app_name));
					bundle.putString("SearchVenueActivity#DIALOG_MESSAGE", getResources()
							.getString(R.string.network_error));
					
					showCustomDialog(1, bundle);
				}
			});
		}
		
		/**
		 * Uses selectedVenueId recorded by the trash or long-click handler; the reply removes the
		 * venue with that id. There is no in-flight guard, so each confirm sends a new request.
		 */
		void deleteVenue() {
			Logger.logLine("SearchVenueActivity", "deleteVenue()");
			if (activity == null) {
				return;
			}
			
			if (!isNetworkAvailable()) {
				return;
			}
			
			showProgressIndicator();
			// Resources and the venue id are captured now. The callback then removes the id this
			// request was sent for, even if another row is pressed meanwhile.
			final Resources resources = getResources();
			final String venueId = selectedVenueId;
			
			Call<CommonResponse> deleteCall = RequestManager.getInstance()
					.getDeleteVenueService(activity).deleteVenue(venueId, teamId);
			
			networkCalls.add(deleteCall);
			
			deleteCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onResponse(Call<CommonResponse> call,
										Response<CommonResponse> response) {
					RequestManager.getInstance().resetDeleteVenueService();
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					
					if (activity == null) {
						// Activity not there to handle call back. Abort
						return;
					} else {
						networkCalls.remove(call);
					}
					
					Logger.logMessage("SearchVenueActivity", "deleteVenue(): Success Case");
					if (response != null && response.isSuccessful()) {
						// Process response
						CommonResponse responseObj = response.body();
						if (responseObj != null) {
							// On 200 the venue is removed locally; if that empties venues, the
							// create screen opens under request code 1. Without an adapter, a full
							// search runs instead.
							if (responseObj.status == 200) {
								Logger.logMessage("SearchVenueActivity", "deleteVenue : success 200");
								if (adapter != null) {
									removeVenueById(venueId);
									if (venues != null && venues.size() == 0) {
										Intent intent = new Intent(SearchVenueActivity.this, CreateVenueActivity.class);
										intent.putExtra("CreateVenueActivity#TEAM_ID", teamId);
										startActivityForResult(intent, 1);
									}
								} else {
									refreshVenues();
								}
							} else {
								// Error Case
								Logger.logMessage("SearchVenueActivity",
										"deleteVenue(): Success Case: error case");
								// An error in a successful reply shows the server's message;
								// progress is hidden at the end of onResponse.
								if (responseObj.error != null) {
									Logger.logMessage("SearchVenueActivity", "code = " + responseObj.error.code);
									Logger.logMessage("SearchVenueActivity", "msg = " + responseObj.error.msg);
									showMessageText(responseObj.error.msg);
								}
							}
						}
					} else {
						hideProgressIndicator();
						// Network call didn't succeed
						if (response != null) {
							Logger.logMessage("SearchVenueActivity",
									"deleteVenue(): Un-success Case: " + response.message());
							// Parse error
							CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errResponse != null && errResponse.error != null) {
								Logger.logMessage("SearchVenueActivity", "code = " + errResponse.error.code);
								Logger.logMessage("SearchVenueActivity", "msg = " + errResponse.error.msg);
								showMessageText(errResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error_custom_venue_delete_failed);
							}
						} else {
							Logger.logMessage("SearchVenueActivity", "deleteVenue(): Un-success Case");
							showMessageRes(R.string.network_error_custom_venue_delete_failed);
						}
					}
					
					// Reached by every path that does not abort, so progress is hidden whatever
					// the outcome.
					hideProgressIndicator();
				}
				
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					RequestManager.getInstance().resetDeleteVenueService();
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					
					if (activity == null) {
						// Activity not there to handle call back. Abort
						return;
					} else {
						networkCalls.remove(call);
					}
					
					hideProgressIndicator();
					Logger.logMessage("SearchVenueActivity", "deleteVenue(): ERROR Case");
					// A cancelled delete ends silently; other failures show the delete-failed
					// notice dialog.
					if (call.isCanceled()) {
						return;
					}
					
					Bundle bundle = new Bundle(2);
					bundle.putString("SearchVenueActivity#DIALOG_TITLE",
							resources.getString(R.string.app_name));
					bundle.putString("SearchVenueActivity#DIALOG_MESSAGE", resources
							.getString(R.string.network_error_custom_venue_delete_failed));
					
					showCustomDialog(1, bundle);
				}
				
			});
		}
	}
	
}
