/*
 * Lets the user choose a manual location on a map, either by tapping it or by picking an
 * autocomplete suggestion, and stores the point and an address label through PreferenceStore.
 * onCreate checks Play Services, loads starting coordinates from the saved-state bundle or from
 * the stored manual or GPS location, binds the views and requests the map asynchronously;
 * onMapReady then calls renderMapOverlay, which centres the camera and installs the tap listener.
 * Taps and saved coordinates go through resolveAddress to GeocodeTask or ReverseGeocodeTask, and
 * chosen suggestions go through PlaceDetailsTask; each of these replaces the single selectedMarker
 * and sets selectedLatLng. The Done item, the back key and the up button read selectedLatLng and
 * the marker's snippet to write the result. The network helpers block, so they are called only
 * from background task or filter threads, and they return null on URL or connection errors.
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
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map callbacks: onMapReady receives the map once getMapAsync completes, and
 * onInfoWindowClick closes the balloon of the selected marker.
 */
public class SetManualLocationActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback {

	/**
	 * Set in onCreate after the Play Services check and cleared in onDestroy only while it still
	 * points at this activity, so a newer instance created before an older one is destroyed keeps
	 * its reference. The editor listener, saveAddress and the key and menu handlers read the
	 * marker and call setResult and finish through it.
	 */
	private static SetManualLocationActivity instance;

	/**
	 * Null until onMapReady; the task callbacks check it before adding markers, and the map-type
	 * labels check it before switching type.
	 */
	private GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	/**
	 * Starting coordinates, restored from the saved-state bundle or taken from the stored manual
	 * or GPS location. A value of 0.0 in either one means none, and renderMapOverlay then falls
	 * back to other sources. Map taps do not change these; only onCreate writes them and
	 * onSaveInstanceState saves them.
	 */
	private double savedHomeLat;
	private double savedHomeLon;
	private MarkerInfoAdapter infoWindowAdapter;
	private TextView standardMapTypeView;
	private TextView satelliteMapTypeView;
	private TextView terrainMapTypeView;
	private TextView hybridMapTypeView;
	private AlertDialog messageDialog;
	private AutoCompleteTextView addressField;
	private PlacesAdapter placesAdapter;
	/**
	 * At most one marker is kept, because every place that adds a marker removes this one first.
	 * Its snippet holds the resolved address that the save paths turn into the stored label.
	 */
	private Marker selectedMarker;
	/**
	 * Created at the end of onCreate and used to delay showing info windows; onDestroy drops any
	 * runnables still pending.
	 */
	private Handler handler;
	/**
	 * The point that saving writes. It stays null until a tap, a finished geocode task or a chosen
	 * suggestion sets it.
	 */
	private LatLng selectedLatLng;
	/**
	 * Set by onActivityResult for request code 9000 and checked in onResume.
	 */
	private boolean finishOnResume = false;

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
	 * request code 9000, the value onActivityResult watches, and cancelling that dialog finishes
	 * the activity; an unrecoverable error is only logged. In both failure cases onCreate returns
	 * before any layout is set.
	 */
	private boolean isPlayServicesAvailable() {
		Logger.logLine("SetManualLocationActivity", "checkPlayServices()");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil
						.getErrorDialog(
								resultCode,
								this,
								9000,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Logger.logLine("SetManualLocationActivity", "Cancel clicked");
										finish();
									}
								}).show();
			} else {
				Logger.logLine("SetManualLocationActivity", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Moves the view with id 0x1 inside the map fragment's view to the bottom-right corner. It
	 * needs the fragment's view to exist, so it is called from renderMapOverlay after the map is
	 * ready.
	 */
	private void layoutMyLocationButton() {
		View locationButton = mapFragment.getView().findViewById(0x1);

		// The addRule calls only exist on RelativeLayout params, so a view with any other parent
		// layout, or no such view, is left as it is.
		if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
			// position on right bottom
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The 30 dp bottom margin is converted with the screen density; for example, 30 dp
			// becomes 90 px at density 3.0.
			rlp.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					getResources().getDisplayMetrics()));
		}
	}
	/**
	 * Blocking HTTP GET, which is why it is only called from the filter's performFiltering on a
	 * worker thread. It appends the API key and the UTF-8 encoded keyword to the autocomplete URL
	 * (for example "main st" becomes input=main+st), reads the whole body, and then turns each
	 * entry of "predictions" into a Prediction holding description and place_id.
	 */
	private ArrayList<Prediction> fetchPlacePredictions(String keyword) {

		final String apiKey = AppConfig.Urls.googleMapsApiKey();

		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;

		try {
			StringBuilder googlePlacesUrl = new StringBuilder(
					AppConfig.baseUrl + "/maps/api/place/autocomplete/json");
			googlePlacesUrl.append("?key=").append(apiKey);
			googlePlacesUrl.append("&input=").append(URLEncoder.encode(keyword, "utf8"));
			URL url = new URL(googlePlacesUrl.toString());
			conn = (HttpURLConnection) url.openConnection();
			// The reader uses the platform default charset, and the loop copies 1024-char chunks
			// until read returns -1.
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				sb.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error processing Places API URL" + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error connecting to Places API" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Stays null when parsing fails before the list is created, such as for a body without a
		// "predictions" key; the filter then reports zero results.
		ArrayList<Prediction> resultList = null;
		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(sb.toString());
			JSONArray predictionsJsonArray = jsonObj.getJSONArray("predictions");

			// Extract the Place descriptions from the results
			resultList = new ArrayList<Prediction>(predictionsJsonArray.length());
			// Both keys are required for each entry. A missing place_id throws and ends the loop,
			// and the entries added before it are kept.
			for (int i = 0; i < predictionsJsonArray.length(); i++) {
				Prediction prediction = new Prediction(predictionsJsonArray.getJSONObject(i).getString("description"),
						predictionsJsonArray.getJSONObject(i).getString("place_id"));
				resultList.add(prediction);
			}

			return resultList;

		} catch (JSONException e) {
			Logger.recordMessage("SetManualLocationActivity", "Cannot process JSON results" + e.getMessage());
		}

		// Whatever was parsed before the error
		return resultList;

	}

	/**
	 * Called from onCreate after addressField is bound. It wires the autocomplete field and the
	 * four map-type labels, while the field itself stays hidden until onMapReady shows it.
	 */
	private void setUpViews() {
		Logger.logLine("SetManualLocationActivity", "bindViews()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.TextView_msg).setVisibility(View.GONE);
		addressField.setHint(R.string.enter_team_location);
		// Filled by its own Filter from the web autocomplete rather than from a fixed list.
		placesAdapter = new PlacesAdapter(this, android.R.layout.simple_list_item_1);
		addressField.setAdapter(placesAdapter);
		addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				// fetch place_id of the clicked item to fetch details
				String place_id = placesAdapter.predictions.get(position).placeId;
				Logger.logMessage("SetManualLocationActivity", "palce_id = " + place_id);
				new PlaceDetailsTask().execute(place_id);
			}

		});
		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, done, IME_NULL, a null event or Enter each only hide the keyboard and
				// consume the action; none of them starts a lookup. The null-event test comes
				// before event.getKeyCode(), so that call is reached only with a non-null event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					UiUtils.hideKeyboardAndRestore(instance, addressField);
					return true;
				}
				return false;
			}
		});

		// The map container is shown here, even though the map itself arrives later through
		// onMapReady.
		findViewById(R.id.RelativeLayout_map_container).setVisibility(View.VISIBLE);
		standardMapTypeView = (TextView) findViewById(R.id.TextView_map_type_standard);
		satelliteMapTypeView = (TextView) findViewById(R.id.TextView_map_type_satellite);
		hybridMapTypeView = (TextView) findViewById(R.id.TextView_map_type_hybrid);
		terrainMapTypeView = (TextView) findViewById(R.id.TextView_map_type_terrain);

		// All four label listeners follow one pattern: switch the map type if the map is ready,
		// then give the tapped label the dark color and bold type and reset the other three to the
		// plain color and typeface. Before onMapReady the labels still restyle, but the map type
		// is unchanged.
		standardMapTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				standardMapTypeView.setTextColor(getResources().getColor(R.color.primary_dark_color));
				satelliteMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				terrainMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				hybridMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				standardMapTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				satelliteMapTypeView.setTypeface(Typeface.DEFAULT);
				terrainMapTypeView.setTypeface(Typeface.DEFAULT);
				hybridMapTypeView.setTypeface(Typeface.DEFAULT);
			}
		});
		satelliteMapTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				standardMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				satelliteMapTypeView.setTextColor(getResources().getColor(R.color.primary_dark_color));
				terrainMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				hybridMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				standardMapTypeView.setTypeface(Typeface.DEFAULT);
				satelliteMapTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				terrainMapTypeView.setTypeface(Typeface.DEFAULT);
				hybridMapTypeView.setTypeface(Typeface.DEFAULT);
			}
		});
		terrainMapTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				standardMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				satelliteMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				terrainMapTypeView.setTextColor(getResources().getColor(R.color.primary_dark_color));
				hybridMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				standardMapTypeView.setTypeface(Typeface.DEFAULT);
				satelliteMapTypeView.setTypeface(Typeface.DEFAULT);
				terrainMapTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				hybridMapTypeView.setTypeface(Typeface.DEFAULT);
			}
		});
		hybridMapTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				standardMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				satelliteMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				terrainMapTypeView.setTextColor(getResources().getColor(R.color.primary_color));
				hybridMapTypeView.setTextColor(getResources().getColor(R.color.primary_dark_color));
				standardMapTypeView.setTypeface(Typeface.DEFAULT);
				satelliteMapTypeView.setTypeface(Typeface.DEFAULT);
				terrainMapTypeView.setTypeface(Typeface.DEFAULT);
				hybridMapTypeView.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});

	}

	/**
	 * Blocking call to the web geocoder, used by ReverseGeocodeTask and as the fallback in
	 * GeocodeTask. It asks for results in the device language, for example
	 * ?language=en&latlng=51.5,-0.12&key=..., and yields a formatted_address or null on URL or
	 * connection errors.
	 */
	private String reverseGeocode(double lat, double lon) {

		final String apiKey = AppConfig.Urls.googleMapsApiKey();

		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			String localeLanguageCode = Locale.getDefault().getLanguage();
			StringBuilder googlePlacesUrl = new StringBuilder(AppConfig.baseUrl + "/maps/api/geocode/json?language=" + localeLanguageCode);
			googlePlacesUrl.append("&latlng=").append(lat).append(",").append(lon)
					.append("&key=" + apiKey);
			URL url = new URL(googlePlacesUrl.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				sb.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error processing reverse geocode API URL" + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error connecting to reverse geocode API" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		String adddress = null;
		try {
			// Create a JSON object hierarchy from the results
			try {
				JSONObject jsonObj = new JSONObject(sb.toString());
				String status = jsonObj.getString("status");
				if("OK".equalsIgnoreCase(status)){
				JSONArray results = jsonObj.getJSONArray("results");
				int len = results.length();
					for (int i = 0; i < len; i++) {
						JSONObject resultJasonObject = results.getJSONObject(i);
						if (resultJasonObject.has("formatted_address")) {
							adddress = resultJasonObject.getString("formatted_address");
							break;
						}
					}
				}
			} catch (JSONException e) {
				Logger.recordMessage("SetManualLocationActivity", "Cannot process JSON results: " + e.getMessage());
			}
			
			// The second pass ignores status and returns the first formatted_address found in
			// results. If it throws, the method returns whatever the first pass found, which is
			// null when neither pass found an address.
			JSONObject jsonObj = new JSONObject(sb.toString());
			JSONArray results = jsonObj.getJSONArray("results");
			int len = results.length();
			for (int i = 0; i < len; i++) {
				JSONObject resultJasonObject = results.getJSONObject(i);
				if (resultJasonObject.has("formatted_address")) {
					return resultJasonObject.getString("formatted_address");
				}
			}

		} catch (JSONException e) {
			Logger.recordMessage("SetManualLocationActivity", "Cannot process JSON results" + e.getMessage());
		}

		return adddress;

	}

	/**
	 * Blocking lookup of one place id, run from PlaceDetailsTask. It reads
	 * result.formatted_address and result.geometry.location lat and lng as strings, because
	 * getString coerces a JSON number such as 37.7 into "37.7".
	 */
	private PlaceDetails fetchPlaceDetails(String placeId) {
		final String apiKey = AppConfig.Urls.googleMapsApiKey();

		StringBuilder sb = new StringBuilder();
		HttpURLConnection conn = null;

		try {
			StringBuilder googlePlacesUrl = new StringBuilder(
					AppConfig.baseUrl + "/maps/api/place/details/json");
			googlePlacesUrl.append("?key=").append(apiKey);
			googlePlacesUrl.append("&placeid=").append(URLEncoder.encode(placeId, "utf8"));
			URL url = new URL(googlePlacesUrl.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				sb.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error processing Places API URL" + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.recordMessage("SetManualLocationActivity", "Error connecting to Places API" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// If parsing stops after this object is created, a partly filled PlaceDetails is returned.
		// For example, a missing geometry leaves lat and lng null, and PlaceDetailsTask checks
		// both before using them.
		PlaceDetails details = null;
		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(sb.toString());
			JSONObject resultJsonObject = jsonObj.getJSONObject("result");

			// Extract the place details from the result
			details = new PlaceDetails();
			details.formattedAddress = resultJsonObject.getString("formatted_address");
			Logger.logMessage("SetManualLocationActivity", "result.formatted_address = " + details.formattedAddress);
			JSONObject locationJsonObject = resultJsonObject.getJSONObject("geometry").getJSONObject("location");
			details.lat = locationJsonObject.getString("lat");
			details.lng = locationJsonObject.getString("lng");
			Logger.logMessage("SetManualLocationActivity", "result.lat = " + details.lat);
			Logger.logMessage("SetManualLocationActivity", "result.lng = " + details.lng);
			return details;

		} catch (JSONException e) {
			Logger.recordMessage("SetManualLocationActivity", "Cannot process JSON results" + e.getMessage());
		}
		// Whatever was parsed before the error
		return details;
	}

	/**
	 * Runs from onMapReady once googleMap is set. It picks the starting point, moves the camera
	 * there at zoom 15, configures the controls and listeners, and asks for the location
	 * permission that the my-location layer needs.
	 */
	private void renderMapOverlay() {
		Logger.logLine("SetManualLocationActivity", "renderMapOverlay(): mSavedHomeLat = " + savedHomeLat + ", mSavedHomeLon= "
				+ savedHomeLon);
		LatLng latLng = null;
		// Saved coordinates win and are also resolved to an address; that task places the first
		// marker and sets selectedLatLng. A coordinate of exactly 0.0 on either axis counts as
		// unset.
		if (savedHomeLat != 0.0 && savedHomeLon != 0.0) {
			latLng = new LatLng(savedHomeLat, savedHomeLon);
			resolveAddress(latLng);
		} else {
			// Get manual location if there is one else Get GPS location
			Location location = PreferenceStore.getManualLocation();
			// Without saved coordinates the camera still moves, but no marker is placed and
			// nothing is selected until the user taps the map or picks a suggestion.
			if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
				Logger.logLine("SetManualLocationActivity", "renderMapOverlay(): no manual loc");
				location = PreferenceStore.getGpsLocation();
			}
			if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
				Logger.logLine("SetManualLocationActivity", "renderMapOverlay(): Default location");
				String defaultloc = MainApplication.appContext.getResources().getString(R.string.app_name);
				location = new Location(defaultloc);
				// A fixed fallback point, so the camera has a target when neither stored location
				// is usable. The Location provider name is the app name string.
				location.setLatitude(37.775);
				location.setLongitude(-122.418333);
			}
			// After the fallback above, both coordinates are non-zero on this branch, so latLng is
			// set here.
			if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
				latLng = new LatLng(location.getLatitude(), location.getLongitude());
			}
		}

		if (latLng != null) {
			Logger.logMessage("SetManualLocationActivity", "Move Camera to user location");
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}
		layoutMyLocationButton();

		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.setOnInfoWindowClickListener(this);
		infoWindowAdapter = new MarkerInfoAdapter();
		googleMap.setInfoWindowAdapter(infoWindowAdapter);
		// A tap replaces the marker, recentres the camera, stores the tap as selectedLatLng at
		// once, and then resolves the address. When that task finishes, it replaces this bare
		// marker with one carrying the address.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				if (latLng != null) {

					if (selectedMarker != null) {
						selectedMarker.remove();
					}
					if (googleMap != null) {
						MarkerOptions options = new MarkerOptions().position(latLng);
						selectedMarker = googleMap.addMarker(options);

					}
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
					selectedLatLng = new LatLng(latLng.latitude, latLng.longitude);
					resolveAddress(latLng);

				}
			}
		});

		// Marks the standard label as active to match the MAP_TYPE_NORMAL set above.
		standardMapTypeView.setTextColor(getResources().getColor(R.color.primary_dark_color));
		standardMapTypeView.setTypeface(Typeface.DEFAULT_BOLD);

		/////////////////////////////////////////////////////////////////
		// Ensure Location permission
		/////////////////////////////////////////////////////////////////
		checkPermissionAndRun(R.string.permission_for_location, R.string.need_to_allow_access_to_location,
				R.string.permission_toast_for_location, Manifest.permission.ACCESS_COARSE_LOCATION, new BaseActivity.PermissionCallback() {
					@Override
					public void onGranted() {
						// The my-location layer is enabled only after the coarse-location
						// permission is granted; on denial the map works without it.
						googleMap.setMyLocationEnabled(true);
					}

					@Override
					public void onDenied() {
					}
				});

	}

	/**
	 * Handler for the Done item. With no selection, or with 0.0 on either axis, it shows dialog 1
	 * asking the user to pick a point and keeps the activity open. Otherwise it stores the point
	 * and a label and finishes with RESULT_OK.
	 */
	private void saveAddress() {
		Logger.logMessage("SetManualLocationActivity", "saveAddress()");

		if (selectedLatLng == null || selectedLatLng.latitude == 0.0 || selectedLatLng.longitude == 0.0) {
			Bundle bundle = new Bundle(2);
			bundle.putString("SetManualLocationActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
			bundle.putString("SetManualLocationActivity#DIALOG_MESSAGE",
					getResources().getString(R.string.select_manual_location_on_map));
			showCustomDialog(1, bundle);
			return;
		}

		Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
		location.setLatitude(selectedLatLng.latitude);
		location.setLongitude(selectedLatLng.longitude);
		PreferenceStore.saveManualLocation(location);
		String address = "";
		// The label is the near-address string, a newline, and the marker's snippet. Without a
		// snippet it falls back to the raw coordinates, for example "Lat: 37.7, Lon: -122.4".
		if (instance.selectedMarker != null && !TextUtils.isEmpty(instance.selectedMarker.getSnippet())) {
			address = getResources().getString(R.string.near_address) + "\n" + instance.selectedMarker.getSnippet();
		} else {
			address = "Lat: " + selectedLatLng.latitude + ", Lon: " + selectedLatLng.longitude;
		}

		PreferenceStore.setManualAddress(address);

		instance.setResult(RESULT_OK);
		instance.finish();
	}

	/**
	 * Shows an alert with the bundle's title and message and returns without a dialog if either
	 * key is missing. Id 1 adds an OK button, and any other id gets no button. A dialog already
	 * held in messageDialog is dismissed first, and onPause dismisses the current one.
	 */
	private void showCustomDialog(int id, Bundle bundle) {
		if (bundle == null || !bundle.containsKey("SetManualLocationActivity#DIALOG_TITLE")
				|| !bundle.containsKey("SetManualLocationActivity#DIALOG_MESSAGE")) {
			Logger.logMessage("SetManualLocationActivity", "showCustomDialog(): bundle is null");
			return;

		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key while the dialog is open; other keys
				// pass through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		alertDialogBuilder.setTitle(bundle.getString("SetManualLocationActivity#DIALOG_TITLE"));
		alertDialogBuilder.setMessage(bundle.getString("SetManualLocationActivity#DIALOG_MESSAGE"));

		switch (id) {
		case 1:
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					messageDialog.dismiss();
				}
			});
			break;
		}

		if (messageDialog != null) {
			messageDialog.dismiss();
		}

		messageDialog = alertDialogBuilder.create();
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.show();
	}

	/**
	 * One autocomplete entry: description is the text shown in the dropdown, and placeId is passed
	 * to the details lookup.
	 */
	private static class Prediction {
		public Prediction(String description, String placeId) {
			this.description = description;
			this.placeId = placeId;
		}

		public String description;
		public String placeId;
	}

	/**
	 * Items come from the predictions field instead of ArrayAdapter's own list. getItem, getCount
	 * and getView all read that field, and only publishResults replaces it.
	 */
	private class PlacesAdapter extends ArrayAdapter<String> implements Filterable {

		private Activity activity;
		private int layoutResId;
		private LayoutInflater inflater;
		private ArrayList<Prediction> predictions;

		public PlacesAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
			this.activity = activity;
			this.layoutResId = layoutResourceId;
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public String getItem(int index) {
			// Returns an empty string when there is no list or the index is past its end, instead
			// of throwing.
			if (predictions == null) {
				return "";
			}
			if (predictions.size() > index) {
				return predictions.get(index).description;
			} else {
				return "";
			}
		}

		@Override
		public int getCount() {
			return predictions == null ? 0 : predictions.size();
		}

		@Override
		public Filter getFilter() {
			// performFiltering runs on the filter's worker thread, so the blocking HTTP call is
			// allowed there. publishResults runs on the UI thread and swaps the list. A null
			// constraint leaves the results with count 0 and null values.
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults filterResults = new FilterResults();
					if (constraint != null) {
						ArrayList<Prediction> predictionsArray = fetchPlacePredictions(constraint.toString());
						filterResults.values = predictionsArray;
						filterResults.count = predictionsArray == null ? 0 : predictionsArray.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					predictions = (ArrayList<Prediction>) results.values;
					// A count above 0 refreshes the dropdown; otherwise the adapter is
					// invalidated.
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};

		}

		/**
		 * Reuses convertView through its ViewHolder tag, so a recycled row skips inflation and the
		 * text1 lookup. It reads predictions directly, so position must be below getCount.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			holder.textView.setText(predictions.get(position).description);
			return convertView;
		}

		public class ViewHolder {
			public TextView textView;
		}
	}

	/**
	 * Tapping any balloon hides the selected marker's info window, whichever marker was tapped.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
	}

	/**
	 * The balloon_overlay view is inflated once and refilled for each marker. Because
	 * getInfoWindow returns null, the map keeps its default window frame and places the view from
	 * getInfoContents inside it.
	 */
	private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View infoView;

		MarkerInfoAdapter() {
			infoView = getLayoutInflater().inflate(R.layout.balloon_overlay, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			Logger.logMessage("SetManualLocationActivity", "getInfoContents() : " + marker.getTitle());
			((TextView) infoView.findViewById(R.id.title)).setText(marker.getTitle());
			((TextView) infoView.findViewById(R.id.snippet)).setText(marker.getSnippet());

			return infoView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	/**
	 * Resolves an address for one point with the platform Geocoder on a background thread and
	 * falls back to reverseGeocode. doInBackground stores latLng so that onPostExecute can place
	 * the marker at the same point.
	 */
	private class GeocodeTask extends AsyncTask<LatLng, Void, String> {
		private LatLng latLng;
		private Context context;

		public GeocodeTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(LatLng... params) {

			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = null;
			String addressText = null;
			latLng = params[0];
			try {
				/* getFromLocation() returns an array of Addresses for the area immediately surrounding the given latitude and longitude. */
				addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			} catch (IOException e) {
				Logger.recordMessage("GetAddressTask", "IO Exception in getFromLocation()");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Logger.recordMessage("GetAddressTask", "Illegal arguments " + Double.toString(latLng.latitude) + " , "
						+ Double.toString(latLng.longitude) + " passed to address service");
				e.printStackTrace();
			}

			// Joins every address line of the first match, each followed by a newline, so lines
			// "A" and "B" give "A\nB\n". An Address with no lines has a max index of -1 and yields
			// an empty string, which triggers the web fallback below.
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuilder result = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					result.append(address.getAddressLine(i)).append("\n");
				}
				addressText = result.toString();
			}
			// Fall back to the web geocoder when the platform one gives nothing
			if (TextUtils.isEmpty(addressText)) {
				addressText = reverseGeocode(latLng.latitude, latLng.longitude);
			}
			return addressText;
		}

		@Override
		protected void onPostExecute(String address) {
			Logger.logLine("GetAddressTask", "onPostExecute(): address = " + address);
			// Sets selectedLatLng and adds a marker even when no address was found. Only a
			// non-empty address adds the title and snippet and schedules the info window 2000 ms
			// later; onDestroy removes that runnable if it is still pending.
			if (selectedMarker != null) {
				selectedMarker.remove();
			}

			selectedLatLng = new LatLng(latLng.latitude, latLng.longitude);
			MarkerOptions options = new MarkerOptions().position(selectedLatLng);
			if (!TextUtils.isEmpty(address)) {
				options.title(getResources().getString(R.string.near_address)).snippet(address);
			}

			if (googleMap != null) {
				selectedMarker = googleMap.addMarker(options);
			}
			if (!TextUtils.isEmpty(address)) {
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

	}

	/**
	 * Fetches details for a chosen suggestion in the background, then moves the selection and
	 * camera to the returned place.
	 */
	private class PlaceDetailsTask extends AsyncTask<String,Void,PlaceDetails> {

		@Override
		protected PlaceDetails doInBackground(String... params) {
			return fetchPlaceDetails(params[0]);
		}

		@Override
		protected void onPostExecute(PlaceDetails result) {
			// A null result, or a missing lat or lng, leaves the current marker and selection
			// unchanged.
			if (result != null && result.lat != null && result.lng != null) {
				if (selectedMarker != null) {
					selectedMarker.remove();
				}

				// The coordinates arrive as strings and are parsed here; for example, "37.7749"
				// becomes 37.7749.
				selectedLatLng = new LatLng(Double.parseDouble(result.lat), Double.parseDouble(result.lng));
				MarkerOptions options = new MarkerOptions().position(selectedLatLng);
				if (!TextUtils.isEmpty(result.formattedAddress)) {
					options.title(getResources().getString(R.string.near_address)).snippet(result.formattedAddress);
				}

				if (googleMap != null) {
					selectedMarker = googleMap.addMarker(options);
				}
				if (selectedLatLng != null) {
					Logger.logMessage("SetManualLocationActivity", "Move Camera new location");
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
				}
				// Hides the keyboard once a suggestion has placed its marker, so the map is
				// unobstructed.
				UiUtils.hideKeyboardAndRestore(SetManualLocationActivity.this, addressField);
				if (!TextUtils.isEmpty(result.formattedAddress)) {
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
	 * Request code 9000 is the one passed to the Play Services error dialog in
	 * isPlayServicesAvailable. Closing is deferred to onResume, which runs after this callback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9000) {
			// returning from the Play Services error dialog: close on resume
			finishOnResume = true;
		}

	}

	/**
	 * Order matters here: the Play Services check comes first, and addressField must be bound
	 * before setUpViews uses it. The field is hidden until onMapReady, and the handler is created
	 * last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("SetManualLocationActivity", "onCreate()");
		if (!isPlayServicesAvailable()) {
			return;
		}
		setContentView(R.layout.activity_carpool_address);

		instance = this;
		addressField = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_address);
		addressField.setVisibility(View.GONE);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		mapFragment.getMapAsync(this);

		/* Retrieve data saved on rotation */
		if (savedInstanceState != null) {
			savedHomeLat = savedInstanceState.getDouble("SetManualLocationActivity#LAT", 0.0D);
			savedHomeLon = savedInstanceState.getDouble("SetManualLocationActivity#LON", 0.0D);

		} else {
			/* Get saved address from internal cache if it exists */
			// Get manual location if there is one else Get GPS location
			Location location = PreferenceStore.getManualLocation();
			// With no usable manual location, the GPS location is written into the manual slot
			// before its coordinates are checked.
			if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
				Logger.logLine("SetManualLocationActivity", "onCreate(): No manual loc");
				location = PreferenceStore.getGpsLocation();
				PreferenceStore.saveManualLocation(location);
			}

			// Only a location with both axes non-zero becomes the starting point; otherwise
			// savedHomeLat and savedHomeLon stay 0.0 and renderMapOverlay falls back.
			if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
				savedHomeLat = location.getLatitude();
				savedHomeLon = location.getLongitude();
			}
		}
		setUpViews();
		handler = new Handler();
	}

	/**
	 * The Done item uses a custom action view whose clicks do not select the item by themselves.
	 * The listener forwards them through performIdentifierAction, so R.id.menu_done reaches
	 * onOptionsItemSelected and saveAddress.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();

		getMenuInflater().inflate(R.menu.done_menu_item, menu);
		View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));

		if (actionView != null) {
			((TextView) actionView.findViewById(R.id.TextView_menu_title)).setText(R.string.apply);

			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Removing every pending callback stops a delayed showInfoWindow from running after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
		Logger.logMessage("SetManualLocationActivity", "onDestroy()");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * The first search-key press and a long press of menu are consumed. Back stores the selection
	 * and label the same way as saveAddress, but without the zero check or the dialog, and sets
	 * RESULT_OK before super handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			/* Don't do anything but eat the event if it's a Long Press */
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (selectedLatLng != null) {
				Logger.logMessage("SetManualLocationActivity", "onKeyDown(): mLatLngSelected = " + selectedLatLng);
				Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
				location.setLatitude(selectedLatLng.latitude);
				location.setLongitude(selectedLatLng.longitude);
				PreferenceStore.saveManualLocation(location);


				String address = "";
				if (instance.selectedMarker != null && !TextUtils.isEmpty(instance.selectedMarker.getSnippet())) {
					address = getResources().getString(R.string.near_address) + "\n" + instance.selectedMarker.getSnippet();
				} else {
					address = "Lat: " + selectedLatLng.latitude + ", Lon: " + selectedLatLng.longitude;
				}
				Logger.logMessage("SetManualLocationActivity", "onKeyDown(): address = " + address);
				PreferenceStore.setManualAddress(address);
				instance.setResult(RESULT_OK);
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// renderMapOverlay uses googleMap without null checks, so the assignment must come first.
		googleMap = map;
		googleMap.setIndoorEnabled(false);
		renderMapOverlay();
		// The address field appears only now, once a map exists to show the chosen suggestion on.
		addressField.setVisibility(View.VISIBLE);
	}

	/**
	 * Up saves any selection the same way as the back key and then finishes. Done goes through
	 * saveAddress, which may keep the activity open with a dialog instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("SetManualLocationActivity", "onOptionsItemSelected()");
		int itemId = item.getItemId();
		switch (itemId) {

		case android.R.id.home:
			if (selectedLatLng != null) {
				Location location = new Location(MainApplication.appContext.getResources().getString(R.string.app_name));
				location.setLatitude(selectedLatLng.latitude);
				location.setLongitude(selectedLatLng.longitude);
				PreferenceStore.saveManualLocation(location);
				String address = "";
				if (instance.selectedMarker != null && !TextUtils.isEmpty(instance.selectedMarker.getSnippet())) {
					address = getResources().getString(R.string.near_address) + "\n" + instance.selectedMarker.getSnippet();
				} else {
					address = "Lat: " + selectedLatLng.latitude + ", Lon: " + selectedLatLng.longitude;
				}

				PreferenceStore.setManualAddress(address);
				instance.setResult(RESULT_OK);
			}
			finish();
			break;

		case R.id.menu_done:
			saveAddress();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses the message dialog whenever the activity leaves the foreground; the dialog is not
	 * shown again on resume.
	 */
	@Override
	public void onPause() {
		Logger.logMessage("SetManualLocationActivity", "onPause()");
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("SetManualLocationActivity", "onResume()");
		if (finishOnResume) {
			finish();
		}
	}

	/**
	 * Only the starting coordinates are saved; selectedLatLng and the marker are not. After a
	 * rotation, the map returns to the starting point and resolves it again when it is non-zero.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putDouble("SetManualLocationActivity#LAT", savedHomeLat);
		outState.putDouble("SetManualLocationActivity#LON", savedHomeLon);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uses the platform geocoder when Geocoder.isPresent reports one and the SDK is Gingerbread or
	 * later, and otherwise calls the web geocoder directly. Both tasks place the marker and set
	 * selectedLatLng when they finish.
	 */
	public void resolveAddress(LatLng latLng) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
			new GeocodeTask(this).execute(latLng);
		else
			new ReverseGeocodeTask(this).execute(latLng);
	}

	/**
	 * Web-only counterpart of GeocodeTask, with the same marker, selection and delayed info-window
	 * handling in onPostExecute.
	 */
	private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {
		private LatLng latLng;

		public ReverseGeocodeTask(Context context) {
		}

		@Override
		protected String doInBackground(LatLng... params) {
			latLng = params[0];
			return reverseGeocode(latLng.latitude, latLng.longitude);
		}

		@Override
		protected void onPostExecute(String address) {
			Logger.logMessage("GetAddressFromGoogleServer", "onPostExecute()");
			if (selectedMarker != null) {
				selectedMarker.remove();
			}

			selectedLatLng = new LatLng(latLng.latitude, latLng.longitude);
			MarkerOptions options = new MarkerOptions().position(selectedLatLng);
			if (!TextUtils.isEmpty(address)) {
				options.title(getResources().getString(R.string.near_address)).snippet(address);
			}
			if (googleMap != null) {
				selectedMarker = googleMap.addMarker(options);
			}
			if (!TextUtils.isEmpty(address)) {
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
	}

	/**
	 * All three fields hold strings as read from the JSON, and any of them may be null when
	 * parsing stops early.
	 */
	private static class PlaceDetails {
		public String formattedAddress;
		public String lat;
		public String lng;
	}

}
