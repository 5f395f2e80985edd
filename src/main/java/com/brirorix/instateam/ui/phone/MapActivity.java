/*
 * Shows one location on a map. onCreate checks Play services, reads latitude, longitude and title
 * from saved state or the launching intent, and asks for the map asynchronously. When onMapReady
 * delivers the map, setupMap adds a marker, zooms in and starts a background address lookup. The
 * lookup result fills the marker's info window on the main thread. Four text views switch the map
 * type and highlight the chosen one, and a menu item hands the coordinates to an external
 * directions viewer. The coordinate fields are the shared state read by setup, directions, state
 * saving and the lookup tasks.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both the map-ready callback and info-window clicks, so the activity itself is passed to
 * getMapAsync and setOnInfoWindowClickListener.
 */
public class MapActivity extends BaseActivity implements

		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	private static final String TAG = "MapActivity";

	private SupportMapFragment mapFragment;
	/**
	 * Stays 0 when the intent carries no extras; openVenueDirections treats a 0 coordinate as not
	 * set.
	 */
	private double latitude;
	private double longitude;
	private String title;
	/**
	 * Null until onMapReady. The map type listeners are bound in onCreate, before the map arrives,
	 * so they check it first.
	 */
	private GoogleMap googleMap;
	/**
	 * Set in setupMap; the geocode tasks change its title and snippet only once it exists.
	 */
	private Marker marker;
	private BalloonInfoAdapter infoAdapter;
	/**
	 * Set by onActivityResult when the Play services resolution screen returns, so the next
	 * onResume closes the activity.
	 */
	private boolean finishOnResume = false;

	private TextView standardTypeView;
	private TextView satelliteTypeView;
	private TextView terrainTypeView;
	private TextView hybridTypeView;

	// ------------------------------------------------------
	// Activity methods
	// ------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without Play services, no layout is set and no map is requested. A recoverable error
		// shows a dialog, and the activity waits for its result or cancellation.
		if (!isPlayServicesAvailable()) {
			return;
		}
		setContentView(R.layout.activity_map);
		// Saved state is read before the intent so a recreated activity keeps the same point; the
		// keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			latitude = savedInstanceState.getDouble("MapActivity#LAT");
			longitude = savedInstanceState
					.getDouble("MapActivity#LON");
			title = savedInstanceState.getString("MapActivity#TITLE");
		} else {
			Intent intent = getIntent();
			// Without an intent, the coordinates stay 0 and the title stays null.
			if (intent != null) {
				latitude = intent.getDoubleExtra("MapActivity#LAT", 0d);
				longitude = intent.getDoubleExtra("MapActivity#LON",
						0d);
				title = intent.getStringExtra("MapActivity#TITLE");
			}
		}

		mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview));
		// The map arrives later through onMapReady, which then runs setupMap.
		mapFragment.getMapAsync(this);
		bindViews();
		initActionBarItems();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		// When the resolution screen returns, onCreate had stopped before building any map, so the
		// activity closes instead.
		if (this.finishOnResume) {
			finish();
		}

	}

	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first press of the search key and long presses of the menu key so they do
		// nothing here; all other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps items from being added twice when the menu is built again.
		menu.clear();
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.map_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.menu_map_venue:
			// Uses the coordinate fields directly, so directions work even before the map is
			// ready.
			openVenueDirections(new LatLng(latitude, longitude));
			break;

		// The Up arrow, enabled in bindViews, just closes the activity.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These are the same keys that onCreate reads back.
		outState.putDouble("MapActivity#LAT", latitude);
		outState.putDouble("MapActivity#LON", longitude);
		outState.putString("MapActivity#TITLE", title);
		super.onSaveInstanceState(outState);
	}




	private void bindViews() {
		Logger.logLine(TAG, "bindViews()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		standardTypeView = (TextView) findViewById(R.id.TextView_map_type_standard);
		satelliteTypeView = (TextView) findViewById(R.id.TextView_map_type_satellite);
		hybridTypeView = (TextView) findViewById(R.id.TextView_map_type_hybrid);
		terrainTypeView = (TextView) findViewById(R.id.TextView_map_type_terrain);
		// Each of the four listeners sets its own map type if the map exists. It then gives its
		// own view the dark color and bold face, and the other three views the primary color and
		// normal face.
		standardTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				standardTypeView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				satelliteTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				terrainTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				hybridTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				standardTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				satelliteTypeView.setTypeface(Typeface.DEFAULT);
				terrainTypeView.setTypeface(Typeface.DEFAULT);
				hybridTypeView.setTypeface(Typeface.DEFAULT);
			}
		});

		satelliteTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				standardTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				satelliteTypeView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				terrainTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				hybridTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				standardTypeView.setTypeface(Typeface.DEFAULT);
				satelliteTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				terrainTypeView.setTypeface(Typeface.DEFAULT);
				hybridTypeView.setTypeface(Typeface.DEFAULT);
			}
		});
		terrainTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				standardTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				satelliteTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				terrainTypeView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				hybridTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				standardTypeView.setTypeface(Typeface.DEFAULT);
				satelliteTypeView.setTypeface(Typeface.DEFAULT);
				terrainTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				hybridTypeView.setTypeface(Typeface.DEFAULT);
			}
		});
		hybridTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				standardTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				satelliteTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				terrainTypeView.setTextColor(getResources().getColor(
						R.color.primary_color));
				hybridTypeView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				standardTypeView.setTypeface(Typeface.DEFAULT);
				satelliteTypeView.setTypeface(Typeface.DEFAULT);
				terrainTypeView.setTypeface(Typeface.DEFAULT);
				hybridTypeView.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
	}

	private void initActionBarItems() {
		Logger.logMessage(TAG, "initActionbarItems()");
		// A null or empty title from the intent falls back to the app name.
		if (!TextUtils.isEmpty(title)) {
			getSupportActionBar().setTitle(title);
		} else {
			getSupportActionBar().setTitle(R.string.app_name);
		}
	}

	private boolean isPlayServicesAvailable() {
		Logger.logLine(TAG, "checkPlayServices()");
		int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any status other than success returns false. A recoverable error shows the Play services
		// dialog, whose result comes back to onActivityResult under
		// PLAY_SERVICES_RESOLUTION_REQUEST and whose cancel closes the activity; any other error
		// is only logged.
		if (connectionStatusCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil
					.isUserRecoverableError(connectionStatusCode)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Logger.logLine(TAG, "Cancel clicked");
								MapActivity.this.finish();
							}
						});
				dialog.show();
			} else {
				Logger.logLine(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Needs googleMap set by onMapReady and the type views bound by bindViews.
	 */
	private void setupMap() {
		Logger.logMessage(TAG, "Location is Valid.");
		LatLng latLng = new LatLng(latitude, longitude);
		Logger.logMessage("Maps", "Move Camera to user location");
		// The marker is kept so the geocode tasks and the info window click can reach it.
		marker = googleMap.addMarker(new MarkerOptions().position(latLng));
		// KILOMETER_RESOLUTION (15) is passed as the zoom level.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
				KILOMETER_RESOLUTION));
		// Runs in the background; its result later becomes the marker's snippet and opens the info
		// window.
		lookupAddress(latLng);
		positionLocationButton();
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.setOnInfoWindowClickListener(this);
		infoAdapter = new BalloonInfoAdapter();
		googleMap.setInfoWindowAdapter(infoAdapter);
		// Marks the standard view as selected to match the MAP_TYPE_NORMAL set above.
		standardTypeView.setTextColor(getResources().getColor(
				R.color.primary_dark_color));
		standardTypeView.setTypeface(Typeface.DEFAULT_BOLD);
		// The my-location layer is turned on only after coarse location is granted; a denial
		// leaves the map without it.
		checkPermissionAndRun(R.string.permission_for_location,
				R.string.need_to_allow_access_to_location,
				R.string.permission_toast_for_location,
				android.Manifest.permission.ACCESS_COARSE_LOCATION,
				new PermissionCallback() {

					@Override
					public void onGranted() {
						googleMap.setMyLocationEnabled(true);
					}

					@Override
					public void onDenied() {
						
					}
				});
	}

	/**
	 * Uses the platform Geocoder when it is present and the HTTP service otherwise. GeocodeTask
	 * also falls back to the HTTP service when Geocoder returns no text.
	 */
	public void lookupAddress(LatLng latLng) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& Geocoder.isPresent()) {
			new GeocodeTask(MapActivity.this).execute(latLng);
		} else {
			new ReverseGeocodeTask(MapActivity.this).execute(latLng);
		}
	}

	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		// Closes the window of the single stored marker; the clicked marker argument is not used.
		if (marker != null) {
			marker.hideInfoWindow();
		}
	}



	@Override
	public void onMapReady(GoogleMap map) {
		// Stores the map for the type listeners, then runs the setup once.
		googleMap = map;
		googleMap.setIndoorEnabled(false);
		setupMap();

	}

	/**
	 * Supplies only the window contents; getInfoWindow returning null keeps the default frame
	 * around them. One view is inflated once and refilled from the marker's title and snippet each
	 * time a window opens.
	 */
	private class BalloonInfoAdapter implements InfoWindowAdapter {

		private final View balloonView;

		BalloonInfoAdapter() {
			balloonView = getLayoutInflater().inflate(R.layout.balloon_overlay,
					null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			Logger.logMessage(TAG, "getInfoContents() : " + marker.getTitle());
			TextView titleView = (TextView) balloonView.findViewById(R.id.title);
			titleView.setText(marker.getTitle());
			TextView snippetView = (TextView) balloonView
					.findViewById(R.id.snippet);
			snippetView.setText(marker.getSnippet());
			return balloonView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}


	public void openVenueDirections(LatLng latLng) {
		Logger.logLine(TAG, "showVenueDirection()");
		if (UiUtils.isAmazonDevice()) {
			ToastUtils.showToast(R.string.toast_map_feature_not_supported,
                    this, false);
			return;
		}
		// Either coordinate equal to 0 counts as not set. For example, (0, 12.5) shows the
		// venue_not_set toast.
		if (latLng == null || latLng.latitude == 0 || latLng.longitude == 0) {
			ToastUtils.showToast(R.string.venue_not_set,
                    this, false);
			return;
		}
		boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this);
		if (isNetworkAvailable) {
			// The destination goes in the daddr parameter as "lat, lon", e.g. daddr=48.1, 11.5;
			// the system picks the app that opens it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?"
					+ "daddr=" + latLng.latitude + ", " + latLng.longitude));
			startActivity(intent);
		} else {
			ToastUtils.showToast(
					R.string.network_not_available_msg,
                    this, false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
			finishOnResume = true;
		}
	}

	
    /**
     * Zoom level passed to newLatLngZoom in setupMap.
     */
    public static final int KILOMETER_RESOLUTION = 15;
    /**
     * Request code for the Play services error dialog, matched again in onActivityResult.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	/**
	 * Runs the platform Geocoder off the main thread and hands the text to the marker in
	 * onPostExecute.
	 */
	private class GeocodeTask extends AsyncTask<LatLng, Void, String> {
		private Context context;
		private LatLng queriedLocation;

		public GeocodeTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());

			queriedLocation = params[0];
			List<Address> addresses = null;
			String addressText = null;
			try {
				// Asks for at most one result. An IO or argument error leaves addresses null,
				// which leads to the web fallback below.
				addresses = geocoder.getFromLocation(queriedLocation.latitude,
						queriedLocation.longitude, 1);

			} catch (IOException e) {
				Logger.logLine("GetAddressTask", "IO Exception in getFromLocation()");
				e.printStackTrace();

			} catch (IllegalArgumentException e) {

				Logger.logLine(
						"GetAddressTask",
						"Illegal arguments "
								+ Double.toString(queriedLocation.latitude)
								+ " , "
								+ Double.toString(queriedLocation.longitude)
								+ " passed to address service");
				e.printStackTrace();

			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				// Line indices run from 0 to getMaxAddressLineIndex inclusive, and each line is
				// followed by a newline; for a two-line address, i takes 0 and then 1.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					sb.append(address.getAddressLine(i)).append("\n");
				}
				addressText = sb.toString();
			}

			// Fall back to the web geocoding service
			if (TextUtils.isEmpty(addressText))
				addressText = reverseGeocode(latitude, longitude);

			return addressText;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the marker can be changed here; empty text or a missing
			// marker leaves it untouched.
			if (marker != null && !TextUtils.isEmpty(result)) {
				marker.setTitle(getResources().getString(R.string.near_address));
				marker.setSnippet(result);
				marker.showInfoWindow();
			}
		}

	}

	/**
	 * Makes a blocking HTTP call, so it is only called from the background tasks. It builds the
	 * URL from AppConfig.baseUrl, the device language, the coordinates and the key, then reads the
	 * whole body. It returns a formatted_address from the results, or null on a network error or
	 * when none is found.
	 */
	private String reverseGeocode(double lat, double lng) {
		final String API_URL = AppConfig.baseUrl + "/maps/api/geocode/json?language="
				+ Locale.getDefault().getLanguage();
		final String API_KEY = AppConfig.Urls.googleMapsApiKey();
		HttpURLConnection connection = null;
		StringBuilder jsonResults = new StringBuilder();
		String address = null;

		try {
			StringBuilder urlBuilder = new StringBuilder(API_URL)
					.append("&latlng=").append(lat).append(",").append(lng)
					.append("&key=" + API_KEY);

			URL url = new URL(urlBuilder.toString());
			connection = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(
					connection.getInputStream());

			int read;
			char[] buff = new char[1024];
			// read returns -1 at the end of the stream; from each 1024-char buffer, only the count
			// actually read is appended.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Logger.logLine(TAG,
					"Error processing reverse geocode API URL" + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.logLine(TAG, "Error connecting to reverse geocode API"
					+ e.getMessage());
			return null;
		} finally {
			// Runs on success and on both early returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			String status = jsonObj.getString("status");
			// This first pass takes the first formatted_address only when status is OK, compared
			// ignoring case.
			if ("OK".equalsIgnoreCase(status)) {
				JSONArray resultsArray = jsonObj.getJSONArray("results");
				for (int i = 0, len = resultsArray.length(); i < len; i++) {
					JSONObject resultObj = resultsArray.getJSONObject(i);
					if (resultObj.has("formatted_address")) {
						address = resultObj.getString("formatted_address");
						break;
					}
				}
			}
		} catch (JSONException e) {
			Logger.logLine(TAG,
					"Cannot process JSON results: " + e.getMessage());
		}
		// This second pass reads results without checking status and returns its first
		// formatted_address directly. The address from the first pass is returned only when this
		// pass finds none, e.g. when results is missing and the JSONException is logged.
		try {
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray resultsArray = jsonObj.getJSONArray("results");
			for (int i = 0, len = resultsArray.length(); i < len; i++) {
				JSONObject resultObj = resultsArray.getJSONObject(i);
				if (resultObj.has("formatted_address")) {
					return resultObj.getString("formatted_address");
				}
			}
		} catch (JSONException e) {
			Logger.recordMessage(TAG,
					"Cannot process JSON results" + e.getMessage());
		}
		return address;
	}

	/**
	 * Used when the platform Geocoder is absent; the whole lookup goes to reverseGeocode, and
	 * onPostExecute fills the marker the same way GeocodeTask does.
	 */
	private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {
		public ReverseGeocodeTask(Context context) {
		}

		@Override
		protected String doInBackground(LatLng... params) {
			LatLng latLng = params[0];
			return reverseGeocode(latLng.latitude, latLng.longitude);
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.logMessage("GetAddressFromGoogleServer", "onPostExecute()");
			if (marker != null && !TextUtils.isEmpty(result)) {
				marker.setTitle(getResources().getString(R.string.near_address));
				marker.setSnippet(result);
				marker.showInfoWindow();
			}
		}
	}

	/**
	 * Moves the view with id 1 inside the map fragment to the bottom-right corner, 30 dp above the
	 * bottom edge. Nothing changes unless that view exists and sits in a RelativeLayout.
	 */
	private void positionLocationButton() {
		// Get the button view
		View locationButton = mapFragment.getView().findViewById(1);
		if (locationButton == null)
			return;
		// and next place it on bottom right
		if (locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton
					.getLayoutParams();
			// position on right bottom
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			// applyDimension converts 30 dp to pixels for the current density, e.g. 60 px at
			// density 2.
			layoutParams.setMargins(
					0,
					0,
					0,
					(int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
									.getDisplayMetrics()));
		}
	}

    
}
