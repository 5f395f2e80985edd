/*
 * Lets the user place a venue on a map and submit it with a name for the team whose id arrives in
 * the launching intent. The map arrives asynchronously, and onMapReady configures it. A location
 * is chosen either by tapping the map or by picking an autocomplete suggestion, whose coordinates
 * are then fetched in the background. Both paths replace selectedMarker and set selectedLatLng,
 * and an address lookup later fills the marker's info window. Submitting checks the name and
 * location and hands them to VenueCreator. On success it finishes with the created venue as the
 * result, and requestInFlight limits it to one request at a time.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateVenueResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback to receive the map from the fragment, and implements the
 * info-window click listener that renderMapOverlay registers.
 */
public class CreateVenueActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Null until onMapReady runs, so every handler that can fire earlier checks it first.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * The one marker on the map; map taps and place picks remove the previous marker before adding
	 * a new one.
	 */
	private Marker selectedMarker;
	/**
	 * The coordinates submitVenue sends; they are set by a map tap or by PlaceDetailsTask, and
	 * they stay null until one of those happens.
	 */
	private LatLng selectedLatLng;
	private Handler handler;

	/**
	 * Set by onActivityResult when the Play services resolution returns; onResume then closes the
	 * screen.
	 */
	private boolean playServicesResolved = false;
	/**
	 * Guards createVenue against a second submission while one is pending; every exit path of the
	 * request resets it to false.
	 */
	private boolean requestInFlight = false;

	private VenueCreator venueCreator;
	private AlertDialog customDialog;
	private RelativeLayout mapContainer;

	private TextView mapTypeStandard;
	private TextView mapTypeSatellite;
	private TextView mapTypeTerrain;
	private TextView mapTypeHybrid;

	private String teamId;
	private AutoCompleteTextView venueNameInput;
	private PlaceAutoCompleteAdapter placeAdapter;
	/**
	 * Ensures the empty-name prompt shown after the location permission is granted appears at most
	 * once per activity instance.
	 */
	private boolean initialPromptPending = true;

	/**
	 * Returns true only when Play services report SUCCESS. Otherwise, if the error is
	 * user-recoverable, it shows the platform's resolution dialog with request code 9000, which
	 * onActivityResult matches later. Cancelling that dialog finishes the activity. Either way the
	 * method returns false.
	 */
	private boolean isPlayServicesAvailable() {
		Logger.logLine("CreateVenueActivity", "checkPlayServices()");
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				GooglePlayServicesUtil.getErrorDialog(status, this, 9000,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Logger.logLine("CreateVenueActivity", "Cancel clicked");
								finish();
							}
						}).show();
			} else {
				Logger.logLine("CreateVenueActivity", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning here skips setContentView, bindViews, the handler and the initial
		// VenueCreator; getVenueCreator builds one on demand so that onPause and onResume still
		// work.
		if (!isPlayServicesAvailable()) {
			return;
		}

		setContentView(R.layout.activity_venue_create);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		// Starts the asynchronous map load; onMapReady receives the result later, after the views
		// below are bound.
		mapFragment.getMapAsync(this);
		// Saved state takes precedence over the intent, so a recreated activity keeps the team id
		// stored by onSaveInstanceState under the same key.
		if (savedInstanceState != null) {
			teamId = savedInstanceState.getString(CreateVenueActivity.class.getSimpleName() + "#TEAM_ID");
		} else {
			final Intent intent = getIntent();
			if (intent != null) {
				teamId = intent.getStringExtra(CreateVenueActivity.class.getSimpleName() + "#TEAM_ID");
			}
		}

		bindViews();

		// Runs the delayed info-window display in PlaceDetailsTask; onDestroy clears its queue.
		handler = new Handler();
		venueCreator = new VenueCreator();
		venueCreator.setActivity(this);
	}

	@Override
	public void onPause() {
		Logger.logMessage("CreateVenueActivity", "onPause()");
		// Detaching makes network callbacks that arrive while paused skip UI work. The dialog is
		// dismissed because customDialog is the only reference to it.
		getVenueCreator().setActivity(null);
		if (customDialog != null) {
			customDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("CreateVenueActivity", "onResume()");
		getVenueCreator().setActivity(this);
		if (playServicesResolved) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Uses the same key that onCreate reads, so the team id survives recreation.
		outState.putString(CreateVenueActivity.class.getSimpleName() + "#TEAM_ID", teamId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code for request 9000 counts, so the screen closes even when the user did not
		// resolve the problem. Android delivers this before onResume, which is why the flag is
		// already set when onResume checks it.
		if (requestCode == 9000) {
			playServicesResolved = true;
		}
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("CreateVenueActivity", "onDestroy()");
		if (handler != null) {
			// Removing all callbacks drops a pending delayed showInfoWindow so it cannot run after
			// destruction.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	/**
	 * Wires the name field to place autocomplete and binds the four map-type labels and the root
	 * touch handler. It must run after setContentView, because every lookup here depends on the
	 * inflated layout.
	 */
	private void bindViews() {
		Logger.logLine("CreateVenueActivity", "bindViews()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_map_container);
		mapContainer.setVisibility(View.VISIBLE);
		venueNameInput = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_venue_name);
		placeAdapter = new PlaceAutoCompleteAdapter(this, android.R.layout.simple_list_item_1);
		venueNameInput.setAdapter(placeAdapter);
		venueNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The clicked position indexes the adapter's own predictions list, which getItem
				// reads in the same order, so the matching placeId is sent to PlaceDetailsTask.
				final String placeId = placeAdapter.predictions.get(position).placeId;
				final PlaceDetailsTask task = new PlaceDetailsTask();
				task.execute(placeId);
			}
		});
		venueNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Accepts search, done or a null action, and any call without a KeyEvent. Because
				// the event null check comes before getKeyCode, a missing event cannot throw here.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					mapContainer.setVisibility(View.VISIBLE);
					UiUtils.hideKeyboardAndRestore(CreateVenueActivity.this, venueNameInput);
					return true;
				}
				return false;
			}

		});

		if (getIntent() != null && getIntent().getExtras() != null) {
			// Prefills the name from the intent extra and moves the cursor to the end of that
			// text.
			venueNameInput.setText(getIntent().getExtras().getString(CreateVenueActivity.class.getSimpleName() + "#VENUE_NAME"));
			venueNameInput.setSelection(venueNameInput.getText().length());
		}

		mapTypeStandard = (TextView) findViewById(R.id.TextView_map_type_standard);
		mapTypeSatellite = (TextView) findViewById(R.id.TextView_map_type_satellite);
		mapTypeHybrid = (TextView) findViewById(R.id.TextView_map_type_hybrid);
		mapTypeTerrain = (TextView) findViewById(R.id.TextView_map_type_terrain);

		// Each of the four label listeners switches the map type if the map exists. It then marks
		// its own label with the dark color and bold type and resets the other three, so exactly
		// one label looks selected.
		mapTypeStandard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				mapTypeStandard.setTextColor(getResources().getColor(R.color.primary_dark_color));
				mapTypeSatellite.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeTerrain.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeHybrid.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeStandard.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeSatellite.setTypeface(Typeface.DEFAULT);
				mapTypeTerrain.setTypeface(Typeface.DEFAULT);
				mapTypeHybrid.setTypeface(Typeface.DEFAULT);
			}
		});
		mapTypeSatellite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				mapTypeStandard.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeSatellite.setTextColor(getResources().getColor(R.color.primary_dark_color));
				mapTypeTerrain.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeHybrid.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeStandard.setTypeface(Typeface.DEFAULT);
				mapTypeSatellite.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeTerrain.setTypeface(Typeface.DEFAULT);
				mapTypeHybrid.setTypeface(Typeface.DEFAULT);
			}
		});
		mapTypeTerrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				mapTypeStandard.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeSatellite.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeTerrain.setTextColor(getResources().getColor(R.color.primary_dark_color));
				mapTypeHybrid.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeStandard.setTypeface(Typeface.DEFAULT);
				mapTypeSatellite.setTypeface(Typeface.DEFAULT);
				mapTypeTerrain.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeHybrid.setTypeface(Typeface.DEFAULT);
			}
		});
		mapTypeHybrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				mapTypeStandard.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeSatellite.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeTerrain.setTextColor(getResources().getColor(R.color.primary_color));
				mapTypeHybrid.setTextColor(getResources().getColor(R.color.primary_dark_color));
				mapTypeStandard.setTypeface(Typeface.DEFAULT);
				mapTypeSatellite.setTypeface(Typeface.DEFAULT);
				mapTypeTerrain.setTypeface(Typeface.DEFAULT);
				mapTypeHybrid.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		findViewById(R.id.RelativeLayout_create_venue_root_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(CreateVenueActivity.this, venueNameInput);
				// Returning false lets the touch continue to the views below after the keyboard is
				// hidden.
				return false;
			}
		});
	}

	/**
	 * Picks the starting camera position, then configures map controls, marker handling and the
	 * location permission. The chosen position is the manual location, then the GPS location, then
	 * a fixed default. A latitude or longitude of exactly 0 counts as missing. For example, a
	 * manual location of (0, 5) is passed over for the GPS location.
	 */
	private void renderMapOverlay() {
		Location location = PreferenceStore.getManualLocation();
		if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
			Logger.logLine("CreateVenueActivity", "renderMapOverlay(): no manual loc");
			location = PreferenceStore.getGpsLocation();
		}
		if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
			Logger.logLine("CreateVenueActivity", "renderMapOverlay(): Default location");
			location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
			location.setLatitude(37.775);
			location.setLongitude(-122.418333);
		}

		LatLng latLng = null;
		if (location.getLatitude() != 0 || location.getLongitude() != 0) {
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
		}

		if (latLng != null) {
			Logger.logMessage("Maps", "Move Camera to user location");
			// Zoom level 15 is applied together with the move, in a single animation.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}
		positionZoomControls();

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.setOnInfoWindowClickListener(this);

		// The adapter supplies the contents view for the title and snippet that the geocoding
		// tasks set on the marker.
		map.setInfoWindowAdapter(new MarkerInfoAdapter());

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(final LatLng latLng) {
				// A tap replaces any earlier marker, centers the camera on the new point and
				// stores a copy of the point for submitVenue. It then starts an address lookup,
				// whose result later becomes the marker's snippet.
				if (latLng != null) {
					if (selectedMarker != null) {
						selectedMarker.remove();
					}
					selectedMarker = map.addMarker(new MarkerOptions().position(latLng));
					map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
					selectedLatLng = new LatLng(latLng.latitude, latLng.longitude);
					lookupAddress(latLng);
				}
			}
		});

		// Marks the standard label as selected to match the MAP_TYPE_NORMAL set above, because the
		// label listeners only run on clicks.
		mapTypeStandard.setTextColor(getResources().getColor(R.color.primary_dark_color));
		mapTypeStandard.setTypeface(Typeface.DEFAULT_BOLD);

		checkPermissionAndRun(R.string.permission_for_location, R.string.need_to_allow_access_to_location,
				R.string.permission_toast_for_location, Manifest.permission.ACCESS_COARSE_LOCATION, new BaseActivity.PermissionCallback() {
			@Override
			public void onGranted() {
				// The my-location layer is enabled only after coarse location is granted. The
				// empty-name prompt follows only on the first grant and only when no name has been
				// prefilled or typed.
				map.setMyLocationEnabled(true);
				if (initialPromptPending) {
					initialPromptPending = false;
					if (TextUtils.isEmpty(venueNameInput.getText().toString())) {
						final Bundle dialogBundle = new Bundle(2);
						dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE",
								getResources().getString(R.string.app_name));
						dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE",
								getResources().getString(R.string.confirm_create_venue_msg));
						showCustomDialog(1, dialogBundle);
					}
				}
			}

			@Override
			public void onDenied() {
			}
		});
	}

	/**
	 * Looks up the view with id 1 inside the map fragment's view. If its layout params are
	 * RelativeLayout params, it pins that view to the bottom right with a 30 dp bottom margin. On
	 * a density-2 screen that margin is 30 × 2 = 60 px.
	 */
	private void positionZoomControls() {
		final View zoomControls = mapFragment.getView().findViewById(1);
		if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
			// position on bottom right
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources().getDisplayMetrics()));
		}
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// The map arrives asynchronously, which is why the other handlers check it for null. It
		// must be assigned before renderMapOverlay uses it.
		map = googleMap;
		map.setIndoorEnabled(false);
		renderMapOverlay();
	}

	/**
	 * Uses the device Geocoder when the platform provides one. Otherwise the task calls the web
	 * reverse-geocode endpoint directly. Both tasks end by setting the same marker title and
	 * snippet.
	 */
	public void lookupAddress(final LatLng location) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
			final GeocodeTask task = new GeocodeTask(this);
			task.execute(location);
		} else {
			final ReverseGeocodeTask task = new ReverseGeocodeTask(this);
			task.execute(location);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Clearing first keeps repeated menu creation from adding a second copy of the create
		// item.
		menu.clear();
		getMenuInflater().inflate(R.menu.create_venue_menu_item, menu);

		final View v = MenuItemCompat.getActionView(menu.findItem(R.id.menu_create_venue));
		if (v != null) {
			((TextView) v.findViewById(R.id.TextView_menu_title)).setText(R.string.create);
			// A custom action view does not trigger item selection by itself, so its click is
			// forwarded to performIdentifierAction, which reaches onOptionsItemSelected with the
			// create id.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					menu.performIdentifierAction(R.id.menu_create_venue, 0);
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Logger.logMessage("CreateVenueActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation reports RESULT_OK with no data, which the caller cannot tell apart
			// from a back press in onKeyDown.
			setResult(RESULT_OK, null);
			finish();
			break;
		case R.id.menu_create_venue:
			submitVenue();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Validates in order, showing the matching dialog on the first failure. The trimmed name must
	 * be non-empty, then a location must be selected. Only after both checks does it build the
	 * parameter map for VenueCreator.
	 */
	private void submitVenue() {
		UiUtils.hideKeyboardAndRestore(this, venueNameInput);
		mapContainer.setVisibility(View.VISIBLE);
		final String venueName = venueNameInput.getText().toString().trim();

		if (TextUtils.isEmpty(venueName)) {
			final Bundle dialogBundle = new Bundle(2);
			dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE", getResources().getString(R.string.app_name));
			dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE", getResources()
					.getString(R.string.enter_venue_name));
			showCustomDialog(1, dialogBundle);
			return;
		}

		// Only the exact point (0, 0) is rejected here, so (0, 10) passes. This differs from
		// renderMapOverlay, where a zero in either coordinate is treated as missing.
		if (selectedLatLng != null && !(selectedLatLng.latitude == 0 && selectedLatLng.longitude == 0)) {
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", venueName);
			params.put("teamId", teamId);
			// String concatenation uses Double's text form, so 37.775 is sent as "37.775".
			params.put("lat", selectedLatLng.latitude + "");
			params.put("lon", selectedLatLng.longitude + "");
			// teamId can be null when neither the intent nor saved state had it; createVenue
			// passes the map through UiUtils.removeNullValues before the call.
			getVenueCreator().createVenue(params);
		} else {
			final Bundle dialogBundle = new Bundle(2);
			dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE", getResources().getString(R.string.app_name));
			dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE", getResources().getString(R.string.select_location_on_map));
			showCustomDialog(1, dialogBundle);
		}
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Search is swallowed on its first press only; repeats fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		// Back reports RESULT_OK with no data and finishes at once, so any dialog or pending
		// request is left behind.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.setResult(RESULT_OK, null);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * description is the text shown in the dropdown, and placeId is the value PlaceDetailsTask
	 * sends to the details endpoint.
	 */
	private static class Prediction {
		public String description;
		public String placeId;

		public Prediction(final String description, final String placeId) {
			this.description = description;
			this.placeId = placeId;
		}
	}

	/**
	 * lat and lng stay as strings until onPostExecute parses them. address can be null when the
	 * response lacks it.
	 */
	private static class PlaceDetails {
		public String address;
		public String lat;
		public String lng;
	}

	/**
	 * Tries the device Geocoder first and falls back to reverseGeocode when that yields nothing.
	 * Both run inside doInBackground, so the blocking calls stay off the UI thread.
	 */
	private class GeocodeTask extends AsyncTask<LatLng, Void, String> {

		private Context context;
		private LatLng latLng;

		public GeocodeTask(final Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(final LatLng... params) {
			final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			String result = null;
			latLng = params[0];
			List<Address> addresses = null;
			try {
				// Asks for at most one address; an IOException or IllegalArgumentException leaves
				// addresses null, which leads to the web fallback below.
				addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			} catch (final IOException e) {
				Logger.recordMessage("GetAddressTask", "IO Exception in getFromLocation(): " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (final IllegalArgumentException e) {
				final String errorString = "Illegal arguments " + Double.toString(latLng.latitude) + " , " + Double.toString(latLng.longitude) + " passed to address service";
				Logger.recordMessage("GetAddressTask", errorString);
				e.printStackTrace();
			}

			// If the reverse geocode returned an address
			if (addresses != null && addresses.size() > 0) {
				final Address address = addresses.get(0);

				final StringBuilder addressText = new StringBuilder();

				// getMaxAddressLineIndex is inclusive, hence the <=. Each line gets a trailing
				// newline, so two lines "A" and "B" become "A\nB\n".
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					addressText.append(address.getAddressLine(i)).append("\n");
				}
				result = addressText.toString();
			}
			if(TextUtils.isEmpty(result)){
				result = reverseGeocode(latLng.latitude, latLng.longitude);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String address) {
			// An empty or null result leaves the marker without an info window.
			if (selectedMarker != null && !TextUtils.isEmpty(address)) {
				selectedMarker.setTitle(getResources().getString(R.string.near_address));
				selectedMarker.setSnippet(address);
				selectedMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Turns a chosen autocomplete prediction into a marker. Details are fetched on a background
	 * thread, and the map is updated on the UI thread.
	 */
	private class PlaceDetailsTask extends AsyncTask<String, Void, PlaceDetails> {
		@Override
		protected PlaceDetails doInBackground(final String... params) {
			return fetchPlaceDetails(params[0]);
		}

		@Override
		protected void onPostExecute(final PlaceDetails result) {
			// A null result, from a network or JSON failure, leaves the existing marker and
			// selectedLatLng unchanged.
			if (result != null) {
				if (selectedMarker != null) {
					selectedMarker.remove();
				}
				// The old marker has already been removed, so a missing map means no marker is
				// shown and selectedLatLng is not updated.
				if (map == null) {
					return;
				}
				// The coordinates arrive as strings, so parseDouble turns "37.775" into 37.775. A
				// non-numeric value would throw here on the UI thread.
				selectedLatLng = new LatLng(Double.parseDouble(result.lat), Double.parseDouble(result.lng));
				final MarkerOptions options = new MarkerOptions().position(selectedLatLng);
				if (!TextUtils.isEmpty(result.address)) {
					options.title(getResources().getString(R.string.near_address));
					options.snippet(result.address);
				}
				selectedMarker = map.addMarker(options);
				if (selectedLatLng != null) {
					Logger.logMessage("CreateVenueActivity", "Move Camera new location");
					map.animateCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
				}
				mapContainer.setVisibility(View.VISIBLE);
				UiUtils.hideKeyboardAndRestore(CreateVenueActivity.this, venueNameInput);
				if (!TextUtils.isEmpty(result.address)) {
					// The 2000 ms delay lets the camera animation move toward the marker before
					// its info window opens. The null check covers a marker removed in the
					// meantime.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (selectedMarker != null) {
								selectedMarker.showInfoWindow();
							}
						}
					}, 2000);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches one place from the place-details endpoint under AppConfig.baseUrl. The placeId is
	 * URL-encoded as UTF-8 before it is added to the query.
	 */
	private PlaceDetails fetchPlaceDetails(final String placeId) {
		HttpURLConnection conn = null;
		final StringBuilder jsonResults = new StringBuilder();
		final String key = AppConfig.Urls.googleMapsApiKey();
		try {
			final StringBuilder sb = new StringBuilder(AppConfig.baseUrl + "/maps/api/place/details/json");
			sb.append("?key=" + key);
			sb.append("&placeid=" + URLEncoder.encode(placeId, "utf8"));

			final URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			final InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			final char[] buff = new char[1024];
			// Reads the whole response body in chunks of up to 1024 chars until read returns -1.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (final MalformedURLException e) {
			Logger.recordMessage("CreateVenueActivity", "Error processing Places API URL" + e.getMessage());
			return null;
		} catch (final IOException e) {
			Logger.recordMessage("CreateVenueActivity", "Error connecting to Places API" + e.getMessage());
			return null;
		} finally {
			// The finally block runs even when a catch returns, so the connection is always
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}

		// null is returned when parsing fails midway
		PlaceDetails details = null;
		try {
			final JSONObject result = new JSONObject(jsonResults.toString()).getJSONObject("result");

			details = new PlaceDetails();
			// formatted_address is optional and becomes null when absent. geometry.location.lat
			// and lng are required, and a missing key throws JSONException. getString returns
			// numeric JSON values as their text.
			details.address = result.optString("formatted_address", null);
			Logger.logMessage("CreateVenueActivity", "result.formatted_address = " + details.address);
			final JSONObject loc = result.getJSONObject("geometry").getJSONObject("location");
			details.lat = loc.getString("lat");
			details.lng = loc.getString("lng");
			Logger.logMessage("CreateVenueActivity", "result.lat = " + details.lat);
			Logger.logMessage("CreateVenueActivity", "result.lng = " + details.lng);
			return details;
		} catch (final JSONException e) {
			Logger.recordMessage("CreateVenueActivity", "Cannot process JSON results" + e.getMessage());
			details = null;
		}

		return details;
	}

	/**
	 * Provides the contents view for every marker. One view is inflated once and refilled on each
	 * call.
	 */
	private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

		private final View infoView;

		MarkerInfoAdapter() {
			infoView = getLayoutInflater().inflate(R.layout.balloon_overlay, null);
		}

		@Override
		public View getInfoContents(final Marker marker) {
			Logger.logMessage("CreateVenueActivity", "getInfoContents() : " + marker.getTitle());
			final TextView title = ((TextView) infoView.findViewById(R.id.title));
			title.setText(marker.getTitle());
			((TextView) infoView.findViewById(R.id.snippet)).setText(marker.getSnippet());
			return infoView;
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			// Returning null from getInfoWindow makes the map draw its default frame around the
			// view from getInfoContents.
			return null;
		}
	}

	/**
	 * Blocking network call, reached only from the doInBackground of GeocodeTask and
	 * ReverseGeocodeTask. The language parameter is filled with the default locale's language code,
	 * e.g. "en" for en_US. Returns null when the URL or the connection fails.
	 */
	private String reverseGeocode(final double lat, final double lng) {
		HttpURLConnection conn = null;
		final StringBuilder jsonResults = new StringBuilder();

		String url = AppConfig.baseUrl + "/maps/api/geocode/json";
		final String language = Locale.getDefault().getLanguage();
		url += "?language=" + language;
		final String key = AppConfig.Urls.googleMapsApiKey();

		try {
			// The query carries language, then latlng as "lat,lng", then the key. For example,
			// 37.775 and -122.418333 become latlng=37.775,-122.418333.
			final StringBuilder sb = new StringBuilder(url).append("&latlng=").append(lat).append(",").append(lng).append("&key=" + key);
			final URL googleApi = new URL(sb.toString());
			conn = (HttpURLConnection) googleApi.openConnection();
			final InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			final char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (final MalformedURLException e) {
			Logger.recordMessage("CreateVenueActivity", "Error processing reverse geocode API URL" + e.getMessage());
			return null;
		} catch (final IOException e) {
			Logger.recordMessage("CreateVenueActivity", "Error connecting to reverse geocode API" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		String decAtAdd = null;
		String prFormAdd = null;

		try {
			final JSONObject jsonObj = new JSONObject(jsonResults.toString());
			final String status = jsonObj.getString("status");

			// The first pass reads results only when status is "OK", case-insensitively, and keeps
			// the first entry that has a formatted_address.
			if ("OK".equalsIgnoreCase(status)) {
				final JSONArray results = jsonObj.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					final JSONObject result = results.getJSONObject(i);
					if (result.has("formatted_address")) {
						prFormAdd = result.getString("formatted_address");
						break;
					}

				}
			}
		} catch (final JSONException e) {
			Logger.recordMessage("CreateVenueActivity", "Cannot process JSON results: " + e.getMessage());
		}

		// The second pass ignores status and returns the first formatted_address it finds.
		// prFormAdd is returned only when this pass returns nothing, or null when neither pass
		// found one.
		try {
			final JSONObject jsonObj = new JSONObject(jsonResults.toString());

			final JSONArray results = jsonObj.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				final JSONObject result = results.getJSONObject(i);
				if (result.has("formatted_address")) {
					decAtAdd = result.getString("formatted_address");
					return decAtAdd;
				}
			}
		} catch (final JSONException e) {
			Logger.recordMessage("CreateVenueActivity", "Cannot process JSON results" + e.getMessage());
		}
		return prFormAdd;
	}

	/**
	 * Always uses the web reverse-geocode call; lookupAddress picks this task only when no device
	 * Geocoder is present.
	 */
	private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

		public ReverseGeocodeTask(final Context context) {
			super();
		}

		@Override
		protected String doInBackground(final LatLng... params) {
			final LatLng latLng = params[0];
			return reverseGeocode(latLng.latitude, latLng.longitude);
		}

		@Override
		protected void onPostExecute(final String address) {
			Logger.logMessage("GetAddressFromGoogleServer", "onPostExecute()");
			// Shares the rules of GeocodeTask.onPostExecute: the marker is updated only if it
			// exists and the address is non-empty.
			if (selectedMarker != null && !TextUtils.isEmpty(address)) {
				selectedMarker.setTitle(getResources().getString(R.string.near_address));
				selectedMarker.setSnippet(address);
				selectedMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Queries the autocomplete endpoint with the URL-encoded text. It returns null on URL or
	 * connection errors. Otherwise the predictions come back in response order, each with its
	 * description and place_id.
	 */
	private ArrayList<Prediction> fetchPredictions(final String address) {
		Logger.logMessage("CreateVenueActivity", "autoCompleteAddress(): input = " + address);
		HttpURLConnection conn = null;
		final StringBuilder jsonResults = new StringBuilder();
		final String key = AppConfig.Urls.googleMapsApiKey();
		try {
			final StringBuilder sb = new StringBuilder(AppConfig.baseUrl + "/maps/api/place/autocomplete/json");
			sb.append("?key=" + key);
			sb.append("&input=" + URLEncoder.encode(address, "utf8"));

			final URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			final InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			final char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (final MalformedURLException e) {
			Logger.recordMessage("CreateVenueActivity", "Error processing Places API URL" + e.getMessage());
			return null;
		} catch (final IOException e) {
			Logger.recordMessage("CreateVenueActivity", "Error connecting to Places API" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// A partly filled list is returned when parsing fails midway
		ArrayList<Prediction> resultList = null;
		try {
			final JSONObject jsonObj = new JSONObject(jsonResults.toString());
			final JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

			resultList = new ArrayList<Prediction>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				resultList.add(new Prediction(predsJsonArray.getJSONObject(i).getString("description"), predsJsonArray.getJSONObject(i).getString("place_id")));
			}
			return resultList;
		} catch (final JSONException e) {
			Logger.recordMessage("CreateVenueActivity", "Cannot process JSON results" + e.getMessage());
		}

		return resultList;
	}

	/**
	 * Keeps suggestions in its own predictions field rather than in ArrayAdapter's storage. For
	 * that reason getItem, getCount and getView are overridden to read that field.
	 */
	private class PlaceAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

		private LayoutInflater inflater;
		private Activity activity;
		private int layoutResId;

		public PlaceAutoCompleteAdapter(final Activity activity, final int layoutResId) {
			super(activity, layoutResId);
			this.activity = activity;
			this.layoutResId = layoutResId;
			inflater = activity.getLayoutInflater();
			hasPublished = false;
		}

		@Override
		public String getItem(final int index) {
			// Out-of-range or missing data yields an empty string instead of throwing, so stale
			// positions render blank.
			if (predictions == null) {
				return "";
			} else if (predictions.size() > index) {
				return predictions.get(index).description;
			} else {
				return "";
			}
		}

		private ArrayList<Prediction> predictions;
		private boolean hasPublished;

		@Override
		public int getCount() {
			if (predictions == null) {
				return 0;
			} else {
				return predictions.size();
			}
		}

		/**
		 * Creates a new Filter on each call. AutoCompleteTextView runs performFiltering on a
		 * background thread, which allows the blocking fetchPredictions call there, and runs
		 * publishResults on the UI thread.
		 */
		@Override
		public Filter getFilter() {
			final Filter filter = new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(final CharSequence constraint) {
					Logger.logMessage("CreateVenueActivity", "performFiltering()");
					final FilterResults filterResults = new FilterResults();
					// A null constraint returns empty results with count 0.
					if (constraint != null) {
						final ArrayList<Prediction> results = fetchPredictions(constraint.toString());
						filterResults.values = results;
						filterResults.count = results.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(final CharSequence constraint, final Filter.FilterResults results) {
					Logger.logMessage("CreateVenueActivity", "publishResults()");
					predictions = (ArrayList<Prediction>) results.values;
					// A count above 0 refreshes the dropdown. Zero or missing results invalidate
					// it, which hides the list.
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
					// On the first publish only, the constraint text is written back into the name
					// field; later publishes leave the field as the user typed it.
					if (!hasPublished) {
						Logger.logMessage("CreateVenueActivity", "publishResults(): OnlyOnce");
						hasPublished = true;
						venueNameInput.setText(constraint);
					}
				}
			};
			return filter;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled view keeps its ViewHolder tag, so findViewById runs only when a row is
			// first inflated.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(layoutResId, parent, false);
				// configure view holder
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) view.findViewById(android.R.id.text1);
				view.setTag(viewHolder);
			}

			// fill data
			final ViewHolder holder = (ViewHolder) view.getTag();
			final String placeText = getItem(position);
			holder.textView.setText(placeText);
			return view;
		}

		public class ViewHolder {
			public TextView textView;
		}

	}

	/**
	 * Creates the VenueCreator on demand, so lifecycle methods work even when onCreate returned
	 * early and never set it.
	 */
	private VenueCreator getVenueCreator() {
		if (venueCreator == null) {
			venueCreator = new VenueCreator();
		}
		return venueCreator;
	}

	/**
	 * Nothing is shown unless both the title and message keys are present. Only id 1 adds an OK
	 * button. Any earlier dialog is dismissed first, so customDialog holds at most one.
	 */
	private void showCustomDialog(final int dialogId, final Bundle dialogData) {

		if (dialogData == null || !dialogData.containsKey(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE") || !dialogData.containsKey(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE")) {
			Logger.logMessage("CreateVenueActivity", "showCustomDialog(): bundle is null");
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The listener consumes the search key on its first press, so the dialog stays open; all
		// other keys fall through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		builder.setTitle(dialogData.getString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE"));
		builder.setMessage(dialogData.getString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE"));
		switch (dialogId) {
		// Generic dialog with a single OK button
		case 1: {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// customDialog is reassigned on every show, so here it is this dialog.
					customDialog.dismiss();
				}
			});
			break;
		}
		}
		// customDialog is replaced below, so the old dialog is dismissed first while it is still
		// referenced.
		if (customDialog != null) {
			customDialog.dismiss();
		}
		customDialog = builder.create();
		// Touching outside cancels the dialog; only id 1 also has the OK button.
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.show();
	}

	/**
	 * Sends the create-venue request and applies its result. activity is null while the screen is
	 * paused, so callbacks that arrive then skip the UI updates.
	 */
	class VenueCreator {
		private Activity activity;

		/**
		 * Returns false when detached. When the device is offline it also hides the progress
		 * indicator, clears requestInFlight and shows the network dialog.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			final boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
			if (!isNetworkAvailable) {
				Logger.logMessage("CreateVenueActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				requestInFlight = false;
				final Bundle dialogBundle = new Bundle(2);
				dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				dialogBundle.putString(CreateVenueActivity.class.getSimpleName() + "#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				((CreateVenueActivity) activity).showCustomDialog(1, dialogBundle);
			}
			return isNetworkAvailable;
		}

		/*
		 *  Call backs for Create a new venue
		 */
		void createVenue(final HashMap<String, String> params) {
			Logger.logMessage("CreateVenueActivity", "createVenue()");
			// The flag is set before the checks and cleared on each early return, so a double tap
			// while the call is pending is ignored.
			if (!requestInFlight) {
				requestInFlight = true;

				if (activity == null) {
					requestInFlight = false;
					return;
				}
				if (!isNetworkAvailable()) {
					requestInFlight = false;
					return;
				}
				showProgressIndicator();

				Call<CreateVenueResponse> createVenueServiceCall = RequestManager.getInstance()
						.getCreateVenueService(activity).createVenue(UiUtils.removeNullValues(params));
				// The call is added to networkCalls here, and both callbacks remove it once they
				// finish.
				networkCalls.add(createVenueServiceCall);
				createVenueServiceCall.enqueue(new Callback<CreateVenueResponse>() {

					@Override
					public void onFailure(Call<CreateVenueResponse> call, Throwable t) {
						// Resets the shared create-venue service before anything else, so the next
						// request gets a new one.
						RequestManager.getInstance().resetCreateVenueService();
						// While paused and not finishing, it still clears the indicator, the flag
						// and the call; the return below then skips the error dialog.
						if (activity == null
								&& !CreateVenueActivity.this.isFinishing()) {
							hideProgressIndicator();
							requestInFlight = false;
							networkCalls.remove(call);
						}
						if (activity == null) {
							return;
						}
						networkCalls.remove(call);
						Logger.logMessage("CreateVenueActivity",
								"createVenue(): ERROR Case");
						hideProgressIndicator();
						requestInFlight = false;

						// A canceled call ends without an error dialog; other failures show the
						// generic venue-add failure message.
						if (!call.isCanceled()) {
							final Bundle b = new Bundle(2);
							b.putString(CreateVenueActivity.class.getSimpleName()
									+ "#DIALOG_TITLE",
									getResources().getString(R.string.app_name));
							b.putString(CreateVenueActivity.class.getSimpleName()
									+ "#DIALOG_MESSAGE",
									getResources().getString(R.string.network_error_venue_add_failed));
							showCustomDialog(1, b);
						}
					}

					@Override
					public void onResponse(Call<CreateVenueResponse> call, Response<CreateVenueResponse> response) {
						RequestManager.getInstance().resetCreateVenueService();
						if (activity == null && !CreateVenueActivity.this.isFinishing()) {
							hideProgressIndicator();
							requestInFlight = false;
							networkCalls.remove(call);
						}
						if (activity == null) {
							return;
						}
						networkCalls.remove(call);
						requestInFlight = false;
						Logger.logMessage("CreateVenueActivity", "createVenue(): Success Case");
						if (response != null && response.isSuccessful()) {
							final CreateVenueResponse createVenueResponse = response.body();
							if (createVenueResponse != null) {
								// Success requires both an HTTP success and status 200 inside the
								// body. The created venue is returned to the caller under
								// "CommonConstants#KEY_SELECTED_VENUE" before the activity
								// finishes.
								if (createVenueResponse.status == 200) {
									Logger.logMessage("CreateVenueActivity", "Venue created.");
									hideProgressIndicator();
									final Intent i = new Intent();
									i.putExtra("CommonConstants#KEY_SELECTED_VENUE",
											createVenueResponse.venue);
									activity.setResult(RESULT_OK, i);
									activity.finish();
								} else {
									Logger.logMessage("CreateVenueActivity",
											"createVenue(): Success Case: error case");
									// A body error without an error object only hides the
									// indicator; no message is shown.
									if (createVenueResponse.error != null) {
										Logger.logMessage("CreateVenueActivity",
												"code = " + createVenueResponse.error.code);
										Logger.logMessage("CreateVenueActivity",
												"msg = " + createVenueResponse.error.msg);
										showMessageText(createVenueResponse.error.msg);
									}
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
							if (response != null) {
								Logger.logMessage("CreateVenueActivity",
										"createVenue(): Un-success Case: " + response.message());
								// On an HTTP failure, the error body's message is shown when it
								// can be parsed; otherwise the generic failure text is shown.
								final CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
								if (commonResponse != null && commonResponse.error != null) {
									Logger.logMessage("CreateVenueActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("CreateVenueActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								} else {
									showMessageRes(R.string.network_error_venue_add_failed);
								}
							} else {
								Logger.logMessage("CreateVenueActivity", "createVenue(): Un-success Case");
								showMessageRes(R.string.network_error_venue_add_failed);
							}
						}
					}
				});
			}
		}

		/**
		 * onPause passes null and onResume passes the activity; every callback reads this field at
		 * completion time, not when the request started.
		 */
		public void setActivity(final Activity activity) {
			this.activity = activity;
		}
	}
}
