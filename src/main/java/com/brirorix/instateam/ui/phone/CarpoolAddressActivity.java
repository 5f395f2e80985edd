/*
 * Lets the user pick a location on a map, either by typing into an autocomplete field backed by a
 * Places endpoint or by tapping the map, and then saves or returns it. A tap or a chosen
 * suggestion places one marker, and its address is resolved on a background task: the platform
 * Geocoder first, then an HTTP reverse-geocode call. The fields selectedMarker and selectedLatLng
 * hold the current pick, and map clicks, place details and geocoding results all replace them. The
 * flags updateHomeLocation and updateTeamAddress choose the mode. In team mode the pick is
 * returned as an activity result; in the other modes it is posted to the server through
 * UserLocationSaver, stored locally, and followed by a dialog. The map is used only after
 * onMapReady hands it over and initMap runs.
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
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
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

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the map-ready and info-window-click callbacks so that the fragment's map and its
 * markers report back to this activity.
 */
public class CarpoolAddressActivity extends BaseActivity implements
	GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

	/**
	 * Resolves one LatLng to a text address off the UI thread: the platform Geocoder is tried
	 * first, then reverseGeocode over HTTP. onPostExecute then updates or rebuilds the marker on
	 * the UI thread.
	 */
	private class GeocoderAddressTask extends AsyncTask<LatLng, Void, String>
	{
	    /**
	     * Used only to construct the Geocoder in doInBackground.
	     */
	    private Context context;

	    public GeocoderAddressTask(Context context) {
	        this.context = context;
	    }

	    /**
	     * Written in doInBackground and read in onPostExecute; AsyncTask runs those two in order,
	     * so the UI-thread read sees the position that was looked up.
	     */
	    private LatLng latLng;

	    protected String doInBackground(LatLng... posn) {

	        // The default locale sets the language of the returned address lines.
	        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	        // Only the first position is used; lookupAddress always passes exactly one.
	        latLng = posn[0];

	        List<Address> addresses = null;
	        try {
	            // Asks for at most one result. IO and argument errors are logged and leave
	            // addresses null, which routes the code to the HTTP fallback below.
	            addresses = geocoder.getFromLocation(
	            		latLng.latitude, latLng.longitude, 1);
	        } catch (IOException ioException) {
	            Logger.recordMessage("GetAddressTask",
	                    "IO Exception in getFromLocation()");
	            ioException.printStackTrace();

	        } catch (IllegalArgumentException illegalArgumentException) {
	            Logger.recordMessage("GetAddressTask",
	                    "Illegal arguments "
	                            + Double.toString(latLng.latitude) + " , "
	                            + Double.toString(latLng.longitude)
	                            + " passed to address service");
	            illegalArgumentException.printStackTrace();
	        }

	        String address = null;
	        // A null or empty list leaves address null.
	        if (null != addresses && addresses.size() > 0) {
	        	Address currentAddress = addresses.get(0);
	            StringBuilder s = new StringBuilder();
	            // getMaxAddressLineIndex is inclusive, hence the <=. Each line gets a trailing
	            // newline, so the lines "1 Main St" and "Springfield" become "1 Main
	            // St\nSpringfield\n". An index of -1 runs the loop zero times and yields "".
	            for (int i = 0; i <= currentAddress.getMaxAddressLineIndex(); i++) {
	            	s.append(currentAddress.getAddressLine(i)).append("\n");
	            }
	            address = s.toString();
	        }
	        
	        // isEmpty covers both null (no result) and "" (a result with no lines), and either one
	        // triggers the HTTP lookup.
	        if (TextUtils.isEmpty(address))
	        {
				// No Address Found, Fetch from Google Maps web service
	        	address = reverseGeocode(latLng.latitude, latLng.longitude);
	        }
	        // May still be null if the HTTP lookup also found nothing or failed.
	        return address;
	    }

	    protected void onPostExecute(String address)
	    {
	        Logger.logLine("GetAddressTask",
	                "onPostExecute(): address = " + address);

			// Plain mode (neither home nor team): the marker the map click already placed just
			// gains a title and snippet. With an empty address nothing changes in this mode.
			if ((null != selectedMarker) && (!TextUtils.isEmpty(address))
					&& !updateHomeLocation
	        		&& !updateTeamAddress)
	        {
	        	// The title is always the fixed near_address string; the looked-up text goes into
	        	// the snippet, which MarkerInfoWindowAdapter shows as the body.
	        	selectedMarker.setTitle(getResources().getString(
	        			R.string.near_address));
	        	selectedMarker.setSnippet(address);
	        	selectedMarker.showInfoWindow();
	        }
	        else if (updateHomeLocation
	        		|| updateTeamAddress)
	        {
	        	// Remove Previous Marker from Map
	        	if (null != selectedMarker)
	        		selectedMarker.remove();

	        	// Create new Marker and add it to Map
	        	selectedLatLng = new LatLng(latLng.latitude,
	        			latLng.longitude);
	        	
	        	// Home or team mode: the old marker is replaced by a new one at the looked-up
	        	// position. This runs even when the address is empty, in which case the marker
	        	// simply has no title or snippet.
	        	final MarkerOptions markerOptions = new MarkerOptions().position(
		        		selectedLatLng);

	        	if (!TextUtils.isEmpty(address))
	        	{
	        		markerOptions.title(getResources().getString(
	        				R.string.near_address))
	        				.snippet(address);
	        	}
	        	
	        	// Storing the new marker lets the next map click or place-details result remove
	        	// it.
	        	selectedMarker = googleMap.addMarker(markerOptions);

	        	// Reveals the map area, which is also shown from the editor action and from
	        	// saveAddress.
	        	mapContainer.setVisibility(View.VISIBLE);

				// Info Window takes time to draw
				if (!TextUtils.isEmpty(address)) {
					// The runnable reads selectedMarker when it fires, so after 2000 ms it opens
					// whichever marker is current by then. onDestroy removes pending runnables.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != selectedMarker) {
								selectedMarker.showInfoWindow();
							}
						}
					}, 2000);
				}
	        }
	    }
	}

	/**
	 * Fallback used by lookupAddress when the platform Geocoder is not present. It calls only
	 * reverseGeocode, and its onPostExecute applies the same mode rules as GeocoderAddressTask.
	 */
	private class GoogleReverseGeocodeTask extends AsyncTask<LatLng, Void, String> {

		/**
		 * Same handoff as in GeocoderAddressTask: set in the background and read back on the UI
		 * thread.
		 */
		private LatLng latLng;

		/**
		 * The context argument is accepted but not kept; reverseGeocode needs only the outer
		 * activity.
		 */
		public GoogleReverseGeocodeTask(Context context) {
		}

		protected String doInBackground(LatLng... posn) {

			latLng = posn[0];

			// Blocking HTTP call; returns null on network or JSON failure, and that null is then
			// handled by the empty-address checks below.
			return reverseGeocode(
					latLng.latitude, latLng.longitude);
		}

		protected void onPostExecute(String address)
		{
			Logger.logMessage("GetAddressFromGoogleServer",
					"onPostExecute()");

			// Plain mode with a non-empty address only fills in the existing marker; home and team
			// modes rebuild the marker at latLng.
			if ((null != selectedMarker) && (!TextUtils.isEmpty(address))
					&& !updateHomeLocation
					&& !updateTeamAddress)
			{
				selectedMarker.setTitle(getResources().getString(
						R.string.near_address));
				selectedMarker.setSnippet(address);
				selectedMarker.showInfoWindow();
			}
			else if (updateHomeLocation
					|| updateTeamAddress)

			{
				// Remove Previous Marker from Map
				if (null != selectedMarker)
					selectedMarker.remove();

				// Create new Marker and add it to Map
				selectedLatLng = new LatLng(latLng.latitude,
						latLng.longitude);

				// The marker is created even without an address, just with no title or snippet.
				final MarkerOptions markerOptions = new MarkerOptions().position(
						selectedLatLng);

				if (!TextUtils.isEmpty(address))
				{
					markerOptions.title(getResources().getString(
							R.string.near_address))
							.snippet(address);
				}

				// Replaces the tracked marker so later picks can remove this one.
				selectedMarker = googleMap.addMarker(markerOptions);

				mapContainer.setVisibility(View.VISIBLE);

				// Info Window takes time to draw
				if (!TextUtils.isEmpty(address)) {
					// Opens the info window of whatever marker is current after 2000 ms; onDestroy
					// cancels the runnable if it has not fired yet.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != selectedMarker) {
								selectedMarker.showInfoWindow();
							}
						}
					}, 2000);
				}
			}
		}
	}

	/**
	 * One autocomplete suggestion. The description is the row text, and the placeId is passed to
	 * PlaceDetailsTask when the row is tapped.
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
	 * Result of a place-details lookup. lat and lng stay as JSON text and are turned into doubles
	 * by PlaceDetailsTask.
	 */
	private static class PlaceDetails {
		public String formattedAddress;
		public String lat;
		public String lng;
	}

    /**
     * Dropdown adapter that keeps its rows in its own predictions list instead of ArrayAdapter's
     * storage. getCount, getItem and getView all read that list, and the filter replaces it as a
     * whole.
     */
    private class PlaceAutocompleteAdapter
            extends ArrayAdapter<String> implements Filterable {

    	private Activity activity;
    	private LayoutInflater inflater;
    	/**
    	 * Null until the first filter result arrives. bindViews' item-click listener also reads it
    	 * by position, so it must stay in step with the rows shown.
    	 */
    	private ArrayList<Prediction> predictions;
    	/**
    	 * Row layout inflated in getView; it must contain android.R.id.text1.
    	 */
    	private  int layoutRes;

        /**
         * Constructor
         *
         * @param activity The current context.
         * @param resource The resource ID for a layout file containing a TextView to use when
         *                 instantiating views.
         */
		public PlaceAutocompleteAdapter(Activity activity, int resource) {
			// Nothing is passed to the superclass list, since every accessor is overridden to read
			// predictions.
			super(activity, resource);
			this.activity = activity;
			layoutRes = resource;
			inflater = activity.getLayoutInflater();
		}

        @Override
        public String getItem(int position) {
        	// Null predictions and out-of-range positions both return "", so a stale position
        	// gives empty text instead of an exception.
        	if (null == predictions) {
        		return "";
        	} else if (predictions.size() > position) {
        		return predictions.get(position).description;
        	} else {
        		return "";
        	}
        }

        @Override
        public int getCount() {
        	// Zero rows when no result has arrived yet, which keeps the dropdown empty.
        	if (null == predictions)
        		return 0;

        	return predictions.size();
        }

        /**
         * Caches the row's TextView so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public TextView textView;
        }

        @Override
        public Filter getFilter() {
            // Filter runs performFiltering on a worker thread, so the blocking HTTP fetch in
            // fetchPlacePredictions stays off the UI thread; publishResults runs back on the UI
            // thread.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with null values and count 0, which
                    // publishResults turns into null predictions.
                    if (constraint != null) {
                        // Retrieve the autocomplete results.
                        ArrayList<Prediction> predictions =
                        		fetchPlacePredictions(constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = predictions;
                        filterResults.count = predictions.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                	// Predictions are replaced before notifying, so the adapter reads the new
                	// list. A count of 0 invalidates the data set, and the dropdown then has
                	// nothing to show.
                	predictions = (ArrayList<Prediction>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;

        	// A recycled row already carries its ViewHolder tag from the inflation below.
        	if (convertView == null) {
        		// Inflated with parent for layout params but not attached, as an adapter row must
        		// be.
        		view = inflater.inflate(layoutRes, parent, false);
                // cache view fields into the holder

                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(android.R.id.text1);
                // associate the holder with the view for later lookup
                view.setTag(holder);
            }

        	ViewHolder holder = (ViewHolder) view.getTag();
        	// Reads the description directly; position comes from getCount, so it is within the
        	// current predictions list.
        	holder.textView.setText(predictions.get(position).description);

            return view;
        }
    }

	/**
	 * Draws marker popups inside the map's default window frame: getInfoWindow returns null, so
	 * the map calls getInfoContents for the inner view.
	 */
	private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		/**
		 * A single view inflated once and reused for every marker; each call refills it from the
		 * marker passed in.
		 */
		private final View infoView;

		MarkerInfoWindowAdapter() {
			// Inflated without a parent because the map takes the view and places it itself.
			infoView = getLayoutInflater().inflate(R.layout.balloon_overlay,
					null);
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			Logger.logMessage("CarpoolAddressActivity", 
				"getInfoContents() : " + marker.getTitle());

			 // Fills the title and snippet views from the marker; near_address and the looked-up
			 // address arrive through the marker's title and snippet.
			 TextView title = ((TextView) infoView.findViewById(R.id.title));
			 title.setText(marker.getTitle());

			 TextView body = ((TextView) infoView.findViewById(R.id.snippet));
			 body.setText(marker.getSnippet());
			
	        return infoView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default frame and makes it call getInfoContents.
			return null;
		}
	}

	/**
	 * Posts the chosen location to the server through a Retrofit call and reacts to the reply on
	 * the activity. The activity field is set in onCreate and onResume and cleared in onPause; a
	 * reply that comes while it is null does no UI work.
	 */
	class UserLocationSaver {

		/**
		 * Null while paused; every method checks it before touching the UI.
		 */
		private Activity activity;

		void setActivity(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * Returns false silently when detached. With no network it hides the progress indicator,
		 * shows the general alert (id 1) with the no-network texts, and returns false.
		 */
		private boolean isNetworkAvailable() {
			if (null == activity) {
				return false;
			}

			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("CarpoolAddressActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();

				Bundle dialogBundle = new Bundle(2);

				dialogBundle.putString("CarpoolAddressActivity#DIALOG_TITLE", activity.getResources()
						.getString(R.string.network_not_available_title));
				dialogBundle.putString(
						"CarpoolAddressActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));

				((CarpoolAddressActivity) activity).showCustomDialog(
						1,
						dialogBundle);
				return false;
			}

			return true;
		}
		
		/**
		 * The latitude and longitude are passed separately from the request map so the success
		 * path can save them locally without parsing the strings back.
		 */
		void saveUserLocation(HashMap<String, String> requestParamsMap,
				final double latitude, final double longitude) {
			Logger.logMessage("CarpoolAddressActivity", "saveUserLocation()");

			// Guard against overlapping requests: a second save while one is in flight returns at
			// once. Each early return below resets the flag so a later save can run.
			if (isSavingLocation) {
				return;
			}

			isSavingLocation = true;

			if (null == activity) {
				isSavingLocation = false;
				return;
			}

			if (!isNetworkAvailable()) {
				isSavingLocation = false;
				return;
			}

			showProgressIndicator();

			// removeNullValues is applied to the request map before it is sent; saveAddress fills
			// lat, lon and name.
			retrofit2.Call<CommonResponse> call = RequestManager.getInstance()
					.getUpdateUserLocationService(activity)
					.updateUserLocation(UiUtils.removeNullValues(requestParamsMap));

			// The call is tracked in networkCalls, and both callbacks remove it on the paths that
			// continue.
			networkCalls.add(call);

			call.enqueue(new Callback<CommonResponse>() {

				@Override
				public void onResponse(retrofit2.Call<CommonResponse> call,
						Response<CommonResponse> apiResponse) {
					// The service is reset on every response before any other check, so the next
					// save gets a fresh instance from RequestManager.
					RequestManager.getInstance()
						.resetUpdateUserLocationService();

					// Return if the holding Activity is no-more available
					if ((!isFinishing()) && (null == activity)) {
						// Cancel Task
						hideProgressIndicator();
						// This runs when onPause detached the saver but the activity is not
						// finishing. It clears the in-flight state so a later save is allowed, and
						// the check below then returns without any dialog.
						isSavingLocation = false;
						networkCalls.remove(call);
					}

					// Detached or finishing: nothing further is shown.
					if ((null == activity) || isFinishing()) {
						return;
					}

					networkCalls.remove(call);

					isSavingLocation = false;

					Logger.logMessage("CarpoolAddressActivity", "saveUserLocation(): Success Case");

					// A null reply or an HTTP error is treated as failure: the error body is
					// parsed for a server message, and the generic update-failed text is shown if
					// there is none.
					if ((apiResponse == null) || !apiResponse.isSuccessful()) {
						hideProgressIndicator();
						// Error
						if (apiResponse != null) {
							Logger.logMessage("CarpoolAddressActivity",
									"saveUserLocation(): Un-success Case: "
											+ apiResponse.message());
							CommonResponse response = ResponseParser
									.parseCommonResponse(apiResponse.errorBody());

							if ((null != response)
									&& (null != response.error)) {
									Logger.logMessage("CarpoolAddressActivity",
											"code = " + response.error.code);
									Logger.logMessage("CarpoolAddressActivity",
											"msg = " + response.error.msg);
									showMessageText(response.error.msg);
							} else {
								showMessageRes(
										R.string.network_error_home_location_update_failed
										);
							}
						} else {
							Logger.logMessage("CarpoolAddressActivity",
									"saveUserLocation(): Un-success Case");
							showMessageRes(
									R.string.network_error_home_location_update_failed
									);
						}
					} else {
						// HTTP success still needs the body's own status to equal 200 (HTTP_OK)
						// before the save counts as done.
						CommonResponse response = apiResponse.body();
						if (null != response) {
							if (response.status == HttpURLConnection.HTTP_OK) {

								// HOME LOCATION SAVED
								Logger.logMessage("CarpoolAddressActivity", "User location updated.");

								// Sets the two MainApplication flags and the preference marking
								// that the server has the user's address.
								MainApplication.flagT = true;
								MainApplication.flagU = true;

								PreferenceStore.setUserAddressFoundOnServer(true);

								// The provider name is just the app_name string; it labels the
								// Location object that carries the saved coordinates into
								// PreferenceStore.
								final android.location.Location location =
										new android.location.Location(
												MainApplication.appContext
														.getResources()
														.getString(
														R.string.app_name));

								location.setLatitude(latitude);
								location.setLongitude(longitude);

								PreferenceStore.saveHomeLocation(location);

								hideProgressIndicator();

								// Home mode shows dialog 58, which returns the pick to the caller.
								// Otherwise dialog 44 opens the car pool list. Team mode never
								// reaches here because saveAddress finishes before any server
								// call.
								if (updateHomeLocation) {

									// Show Succeded Dialog
									Bundle dialogBundle = new Bundle(2);

									dialogBundle
											.putString(
													"CarpoolAddressActivity#DIALOG_TITLE",
													activity.getResources()
															.getString(
																	R.string.app_name));

									dialogBundle.putString(
											"CarpoolAddressActivity#DIALOG_MESSAGE",
											activity.getResources().getString(
													R.string.home_location_updated));

									showCustomDialog(
											58,
											dialogBundle);
								} else {
									// Show Success Dialog
									Bundle dialogBundle = new Bundle(2);

									dialogBundle
											.putString(
													"CarpoolAddressActivity#DIALOG_TITLE",
													activity.getResources()
															.getString(
																	R.string.app_name));

									dialogBundle.putString(
											"CarpoolAddressActivity#DIALOG_MESSAGE",
											activity.getResources().getString(
													R.string.are_you_interested_in_car_pooling));

									// Ask if the user is interested in
									// carpooling or not.
									showCustomDialog(
											44,
											dialogBundle);
								}
							} else {
								// The body reported a non-200 status: its error message is shown
								// if present, and the progress indicator is hidden either way.
								Logger.logMessage("CarpoolAddressActivity",
										"saveUserLocation(): Success Case: error case");
								if (null != response.error) {
									Logger.logMessage("CarpoolAddressActivity",
											"code = " + response.error.code);
									Logger.logMessage("CarpoolAddressActivity",
											"msg = " + response.error.msg);
									showMessageText(response.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							// An empty body hides progress without a message.
							hideProgressIndicator();
						}
					}
				}

				@Override
				public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
					// Same reset-and-detach handling as onResponse.
					RequestManager.getInstance().
						resetUpdateUserLocationService();

					// Return if the holding Activity is no-more available
					if ((!isFinishing()) && (null == activity)) {
						// Cancel Task
						hideProgressIndicator();
						isSavingLocation = false;

						networkCalls.remove(call);
					}

					if ((null == activity) || isFinishing()) {
						return;
					}

					networkCalls.remove(call);

					isSavingLocation = false;

					Logger.logMessage("CarpoolAddressActivity",
							"saveUserLocation(): ERROR Case");
					hideProgressIndicator();
					
					// A cancelled call ends quietly; only a real failure shows the general
					// update-failed alert.
					if (!call.isCanceled()) {
						Bundle dialogBundle = new Bundle(2);

						dialogBundle.putString("CarpoolAddressActivity#DIALOG_TITLE", activity.getResources()
								.getString(R.string.app_name));

						dialogBundle
								.putString("CarpoolAddressActivity#DIALOG_MESSAGE", activity
										.getResources()
										.getString(
												R.string.network_error_home_location_update_failed));

						showCustomDialog(1,
								dialogBundle);
					}
				}
			});
		}
	}

	/**
	 * The one dialog on screen. showCustomDialog dismisses the previous one before replacing it,
	 * onPause dismisses it, and every positive button dismisses it.
	 */
	private AlertDialog dialog;
	/**
	 * This and the team and attendance fields come from the intent or saved state; the car pool
	 * dialog (44) passes most of them on to CarPoolListActivity.
	 */
	private String scheduleId;
	private String scheduleDate;
	private String teamName;
	private String teamIdsWithComma;
	private GoogleMap googleMap;
	private AutoCompleteTextView addressInput;
	private PlaceAutocompleteAdapter addressAdapter;
	/**
	 * Position that will be saved. saveAddress rejects null and exactly (0,0).
	 */
	private LatLng selectedLatLng;
	/**
	 * The one marker on the map. Each new pick removes it before adding a replacement.
	 */
	private Marker selectedMarker;
	/**
	 * Created in onCreate; posts the delayed info-window runnables and is cleared in onDestroy.
	 */
	private Handler handler;
	private TextView mapTypeStandardView;
	private TextView mapTypeSatelliteView;
	private TextView mapTypeTerrainView;
	private TextView mapTypeHybridView;
	private RelativeLayout mapContainer;

	private CarpoolAddressActivity.MarkerInfoWindowAdapter
		infoWindowAdapter;

	/**
	 * True while a location update is in flight; UserLocationSaver sets and clears it.
	 */
	private boolean isSavingLocation = false;

	private SupportMapFragment mapFragment;
	private CarpoolAddressActivity.UserLocationSaver userLocationSaver;

	/**
	 * Home mode ends with dialog 58 returning the pick. Team mode returns the pick without a
	 * server call. With both false, saving leads to the car pool prompt.
	 */
	private boolean updateHomeLocation;
	private boolean updateTeamAddress;

	/**
	 * Initial position from the caller; initMap treats 0 on either axis as no position.
	 */
	private double latitude;
	private double longitude;
	private boolean carPoolingEnabled;
	private boolean hasTeamManagePrivilege;
	private boolean isAttendanceGoing;
	private int privilege;
	/**
	 * Set when the Play Services resolution activity returns; onResume then finishes this
	 * activity.
	 */
	private boolean playServicesResolved = false;

	/**
	 * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
	 * request code 9000 and finishes if the user cancels it; an unrecoverable one is just logged.
	 */
	private boolean isPlayServicesAvailable()
	{
		Logger.logLine("CarpoolAddressActivity", "checkPlayServices()");
		int errorValue = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (errorValue != ConnectionResult.SUCCESS) 
		{

			if (GooglePlayServicesUtil.isUserRecoverableError(errorValue)) 
			{
				// attempt to fix error
				GooglePlayServicesUtil.getErrorDialog(errorValue,
					this, 9000,
					new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							Logger.logLine("CarpoolAddressActivity", 
								"Cancel clicked");
							finish();
						}
					}
				).show();
			} 
			else 
			{
				Logger.logLine("CarpoolAddressActivity", 
					"This device is not supported.");
			}
			// Every non-success path returns false, so onCreate stops before setContentView.
			return false;
		}
		return true;
	}

	/**
	 * Adjust Location Button on Map
	 */
	private void adjustMyLocationButton()
	{
		// Adjust My Location Button
		View locationButton = mapFragment.getView().
				findViewById(1);

		// Looks up the view with id 1 inside the map fragment's view. Only when it exists and sits
		// in a RelativeLayout is it pinned to the bottom-right corner.
		if ((locationButton != null) && (locationButton.getLayoutParams()
	          instanceof RelativeLayout.LayoutParams)) {
	        RelativeLayout.LayoutParams layoutParams =
	                (RelativeLayout.LayoutParams)locationButton.getLayoutParams();

	        // position on right bottom
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        // Converts 30dp to pixels for the bottom margin; at a density of 2.0 that is 60 px,
	        // and the int cast truncates any fraction.
	        layoutParams.setMargins(0, 0, 0,
	        		(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	        				30.0F,
	        				getResources().getDisplayMetrics()));
	    }
	}

	/**
	 * Blocking GET to the autocomplete endpoint under AppConfig.baseUrl, called from the filter's
	 * worker thread. It returns null on URL or IO errors, or when the top-level JSON or its
	 * predictions array cannot be read.
	 */
	private ArrayList<Prediction> fetchPlacePredictions(String input)
	{
	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    String googleApiKey = AppConfig.Urls.googleMapsApiKey();

	    try {
	        StringBuilder sb = 
	        		new StringBuilder(AppConfig.baseUrl + "/maps/api/place/autocomplete/json");
	        sb.append("?key=").append(googleApiKey);
	        // URL-encodes the typed text, so "5th & Main" is sent as "5th+%26+Main".
	        sb.append("&input=").append(URLEncoder.encode(input, "utf8"));
	        URL url = new URL(sb.toString());
	        conn = (HttpURLConnection) url.openConnection();
	        // The whole body is read into jsonResults in 1024-char chunks before any parsing. The
	        // reader uses the platform default charset.
	        InputStreamReader in =
	        		new InputStreamReader(conn.getInputStream());

	        // Load the results into a StringBuilder
	        int read;
	        char[] buff = new char[1024];
	        while ((read = in.read(buff)) != -1) {
	            jsonResults.append(buff, 0, read);
	        }
	    } catch (MalformedURLException e) {
	    	Logger.recordMessage("CarpoolAddressActivity",
	        "Error processing Places API URL"+e.getMessage());
	        return null;
	    } catch (IOException e) {
	    	Logger.recordMessage("CarpoolAddressActivity",
	        "Error connecting to Places API"+e.getMessage());
	        return null;
	    }
	    finally {
	        // Runs on success and on both early returns, so the connection is always released.
	        if (conn != null) {
	            conn.disconnect();
	        }
	    }

	    ArrayList<Prediction> resultList = null;
	    try {
	        // Create a JSON object hierarchy from the results
	        JSONObject jsonObj = 
	        		new JSONObject(jsonResults.toString());
	        // A reply without a predictions array throws here, and the method returns null because
	        // resultList is still unassigned.
	        JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

	        // Extract the Place descriptions from the results
	        resultList = 
	        		new ArrayList<Prediction>(predsJsonArray.length());
	        for (int i = 0; i < predsJsonArray.length(); i++) {
	        	// Each entry needs both description and place_id. A missing key throws mid-loop,
	        	// and the list parsed so far is returned: if the third entry lacks place_id, two
	        	// predictions come back.
	        	resultList.add(new Prediction(predsJsonArray.getJSONObject(i).
	                	getString("description"), predsJsonArray.getJSONObject(i).
			                	getString("place_id")));
	        }
	        return resultList;
	    } catch (JSONException e) {
	        Logger.recordMessage("CarpoolAddressActivity",
	        "Cannot process JSON results"+ e.getMessage() +
	        			", response: " + jsonResults.toString());
	    }

	    return resultList;
	}

	/**
	 * Looks up and wires the views. It must run after setContentView, and mapContainer,
	 * addressInput and the map-type labels are used by the map code that follows.
	 */
	private void bindViews()
	{
		Logger.logLine("CarpoolAddressActivity", "bindViews()");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapContainer = (RelativeLayout)
				findViewById(R.id.RelativeLayout_map_container);

		addressInput = (AutoCompleteTextView)
				findViewById(R.id.AutoCompleteTextView_address);
		addressAdapter =
				new PlaceAutocompleteAdapter(this,
						android.R.layout.simple_list_item_1 );
		addressInput.setAdapter(addressAdapter);
		// The tapped row's placeId comes from the adapter's current predictions at the same
		// position, and PlaceDetailsTask turns it into coordinates and a marker.
		addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String placeId = addressAdapter.predictions.get(position).placeId;
				Logger.logMessage("CarpoolAddressActivity", "palce_id = " + placeId);
				new PlaceDetailsTask().execute(placeId);
			}
		});
		addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The null check on event comes before getKeyCode, so the short-circuit avoids
				// dereferencing a null event. Search, done, unspecified actions and Enter all
				// reveal the map and hide the keyboard, and true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| event == null
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					mapContainer.setVisibility(View.VISIBLE);
					UiUtils.hideKeyboardAndRestore(
							CarpoolAddressActivity.this,
							addressInput);
					return true;
				}
				return false;
			}
		});
		
		mapTypeStandardView = ((TextView) findViewById(
				R.id.TextView_map_type_standard));
		mapTypeSatelliteView = ((TextView) findViewById(
				R.id.TextView_map_type_satellite));
		mapTypeHybridView = ((TextView) findViewById(
				R.id.TextView_map_type_hybrid));
		mapTypeTerrainView = ((TextView) findViewById(
				R.id.TextView_map_type_terrain));
		
		// Each of the four labels sets its map type only once the map is ready. It highlights
		// itself in primary_dark_color and bold, and resets the other three to primary_color and
		// the default typeface.
		mapTypeStandardView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before onMapReady only the label styling changes; initMap later forces the
				// normal map type.
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				
				mapTypeStandardView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				mapTypeSatelliteView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeTerrainView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeHybridView.setTextColor(getResources().getColor(
						R.color.primary_color));
				
				mapTypeStandardView.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeSatelliteView.setTypeface(Typeface.DEFAULT);
				mapTypeTerrainView.setTypeface(Typeface.DEFAULT);
				mapTypeHybridView.setTypeface(Typeface.DEFAULT);
			}
		});

		mapTypeSatelliteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				
				mapTypeStandardView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeSatelliteView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				mapTypeTerrainView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeHybridView.setTextColor(getResources().getColor(
						R.color.primary_color));
				
				mapTypeStandardView.setTypeface(Typeface.DEFAULT);
				mapTypeSatelliteView.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeTerrainView.setTypeface(Typeface.DEFAULT);
				mapTypeHybridView.setTypeface(Typeface.DEFAULT);
			}
		});

		mapTypeTerrainView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				
				mapTypeStandardView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeSatelliteView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeTerrainView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				mapTypeHybridView.setTextColor(getResources().getColor(
						R.color.primary_color));
				
				mapTypeStandardView.setTypeface(Typeface.DEFAULT);
				mapTypeSatelliteView.setTypeface(Typeface.DEFAULT);
				mapTypeTerrainView.setTypeface(Typeface.DEFAULT_BOLD);
				mapTypeHybridView.setTypeface(Typeface.DEFAULT);
			}
		});

		mapTypeHybridView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (googleMap != null) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				
				mapTypeStandardView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeSatelliteView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeTerrainView.setTextColor(getResources().getColor(
						R.color.primary_color));
				mapTypeHybridView.setTextColor(getResources().getColor(
						R.color.primary_dark_color));
				
				mapTypeStandardView.setTypeface(Typeface.DEFAULT);
				mapTypeSatelliteView.setTypeface(Typeface.DEFAULT);
				mapTypeTerrainView.setTypeface(Typeface.DEFAULT);
				mapTypeHybridView.setTypeface(Typeface.DEFAULT_BOLD);
			}
		});
		
		// Any touch on the root view hides the keyboard. Returning false lets the touch continue
		// to the views below.
		findViewById(R.id.RelativeLayout_carpool_address_root_view)
			.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					UiUtils.hideKeyboardAndRestore(
							CarpoolAddressActivity.this,
							addressInput);
					return false;
				}
			});
	}

	  /**
	   * Blocking reverse-geocode GET, called only from the background tasks. The query carries the
	   * default locale's language code and the coordinates in Java's double format, for example
	   * latlng=37.775,-122.418333. It returns null on URL or IO errors.
	   */
	  private String reverseGeocode(double lat, double lon) {
		    HttpURLConnection conn = null;
		    StringBuilder jsonResults = new StringBuilder();
		    String urlStr = AppConfig.baseUrl + "/maps/api/geocode/json" +
		    		"?language=" + Locale.getDefault().getLanguage();
		    String googleApiKey = AppConfig.Urls.googleMapsApiKey();

		    try
		    {
		        StringBuilder sb = new StringBuilder(urlStr);
		        sb.append("&latlng=");
		        sb.append(lat);
		        sb.append(",");
		        sb.append(lon);
		        sb.append("&key="+googleApiKey);
		        URL url = new URL(sb.toString());
		        conn = (HttpURLConnection) url.openConnection();
		        InputStreamReader in =
		        		new InputStreamReader(conn.getInputStream());

		        // Load the results into a StringBuilder
		        int read;
		        char[] buff = new char[1024];
		        while ((read = in.read(buff)) != -1) {
		            jsonResults.append(buff, 0, read);
		        }
		    }
		    catch (MalformedURLException e)
		    {
		    	Logger.recordMessage("CarpoolAddressActivity",
		        "Error processing reverse geocode API URL"+e.getMessage());

		        return null;
		    }
		    catch (IOException e)
		    {
		    	Logger.recordMessage("CarpoolAddressActivity",
		        "Error connecting to reverse geocode API"+e.getMessage());

		        return null;
		    }
		    finally
		    {
		        // Disconnects on every path, including the early returns above.
		        if (conn != null)
		        {
		            conn.disconnect();
		        }
		    }

			String foundAddress = null;
		    try
			{
				// Create a JSON object hierarchy from the results
		        JSONObject jsonObj = new JSONObject(jsonResults.toString());

				// The first pass accepts an answer only when status is OK, and takes the first
				// result that has a formatted_address.
				if ("OK".
						equalsIgnoreCase(jsonObj.getString("status"))) {
					JSONArray predsJsonArray = jsonObj.getJSONArray(
							"results");


					JSONObject addressObject;
					int linesCount = predsJsonArray.length();
					for (int i = 0; i < linesCount; i++) {
						addressObject = predsJsonArray.getJSONObject(i);

						if (addressObject.has("formatted_address")) {

							foundAddress =  addressObject.getString(
									"formatted_address");
							break;
						}
					}
				}
		    } catch (JSONException e)
		    {
		    	Logger.recordMessage("CarpoolAddressActivity", "Cannot process JSON results: "
		    			+ e.getMessage()
		    			+ ", response: " + jsonResults.toString()
		    			);
		    }

			// The second pass parses the same body again without reading status and returns the
			// first formatted_address it finds. If none is found, or parsing fails, foundAddress
			// from the first pass is returned. A ZERO_RESULTS reply with an empty results array
			// gives null from both passes.
			try
			{
				// Create a JSON object hierarchy from the results
		        JSONObject jsonObj = 
		        		new JSONObject(jsonResults.toString());
		        JSONArray predsJsonArray = 
		        		jsonObj.getJSONArray("results");

		        JSONObject addressObject;
				int linesCount = predsJsonArray.length();
		        for (int i = 0; i < linesCount; i++) {
		        	addressObject = predsJsonArray.getJSONObject(i);

		        	if (addressObject.has("formatted_address")) {

			        	return addressObject.getString(
			        			"formatted_address");
		        	}
		        }
		    } catch (JSONException e)
		    {
		    	Logger.recordMessage("CarpoolAddressActivity",
		        "Cannot process JSON results" + e.getMessage()
		        	+ ", response: " + jsonResults.toString());
		    }

		    return foundAddress;
		  }

	/**
	 * Blocking GET for one place's details, run by PlaceDetailsTask. It returns null on URL or IO
	 * errors, or when the result object itself is missing.
	 */
	private PlaceDetails fetchPlaceDetails(String placeId)
	{
	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    String googleApiKey = AppConfig.Urls.googleMapsApiKey();

	    try
	    {
	        StringBuilder sb = 
	        		new StringBuilder(AppConfig.baseUrl + "/maps/api/place/details/json");
	        sb.append("?key=").append(googleApiKey);
	        // The place id is URL-encoded like the autocomplete input.
	        sb.append("&placeid=").append(URLEncoder.encode(placeId, "utf8"));
	        URL url = new URL(sb.toString());
	        conn = (HttpURLConnection) url.openConnection();
	        InputStreamReader in =
	        		new InputStreamReader(conn.getInputStream());

	        // Load the results into a StringBuilder
	        int read;
	        char[] buff = new char[1024];
	        while ((read = in.read(buff)) != -1) {
	            jsonResults.append(buff, 0, read);
	        }
	    }
	    catch (MalformedURLException e)
	    {
	    	Logger.recordMessage("CarpoolAddressActivity",
	        "Error processing Places API URL"+e.getMessage());
	        return null;
	    }
	    catch (IOException e)
	    {
	    	Logger.recordMessage("CarpoolAddressActivity",
	        "Error connecting to Places API"+e.getMessage());
	        return null;
	    }
	    finally
	    {
	        if (conn != null)
	        {
	            conn.disconnect();
	        }
	    }

	    PlaceDetails placeDetails = null;
	    try
		{
			// Create a JSON object hierarchy from the results
	        JSONObject jsonObject =
	        		new JSONObject(jsonResults.toString()).
	        		getJSONObject("result");
	        
	        // Created before the remaining keys are read, so a later JSON error returns it partly
	        // filled. With formatted_address present but geometry missing, formattedAddress is set
	        // and lat and lng stay null.
	        placeDetails = new PlaceDetails();

	        placeDetails.formattedAddress =
					jsonObject.getString("formatted_address");

	        Logger.logMessage( "CarpoolAddressActivity",
					"result.formatted_address = "
						+ placeDetails.formattedAddress);
					
			JSONObject geometryObject = 
						jsonObject.getJSONObject("geometry");
	
			JSONObject locationObject = 
					geometryObject.getJSONObject("location");
			
			// getString returns the JSON numbers as text, so 37.775 becomes "37.775".
			placeDetails.lat = locationObject.getString("lat");
			placeDetails.lng = locationObject.getString("lng");
			
			Logger.logMessage( "CarpoolAddressActivity",
					"result.lat = "
							+ placeDetails.lat);
			Logger.logMessage( "CarpoolAddressActivity",
					"result.lng = "
							+ placeDetails.lng);
								
			
			return placeDetails;
			
	    }
		catch (JSONException e)
		{
	    	Logger.recordMessage("CarpoolAddressActivity",
	        	"Cannot process JSON results" + e.getMessage()
				+ ", response: " + jsonResults.toString());
	    }

	    return placeDetails;
	}

	/**
	 * Creates a saver lazily for callers that run before onCreate sets one. A saver made here has
	 * a null activity until setActivity is called.
	 */
	private UserLocationSaver getUserLocationSaver()
	{
		if (null == userLocationSaver)
			userLocationSaver = new CarpoolAddressActivity.UserLocationSaver();

		return userLocationSaver;
	}
	
	  /** inits the map. */
	  private void initMap()
	  {
		// Called only from onMapReady, so googleMap is set here. It chooses the first camera
		// target, configures the map, and installs the click handling that drives later picks.
		Logger.logLine("CarpoolAddressActivity", "renderMapOverlay()");
		LatLng latLng;
    	
    	// Home or team mode with a nonzero initial position centres there and starts an address
    	// lookup, which in those modes also places the marker. A zero on either axis falls through
    	// to the stored locations.
    	if ((updateHomeLocation 
    			|| updateTeamAddress) 
    				&& (0 != latitude) 
    					&& (0 != longitude))
    	{
			latLng = new LatLng(latitude,
				longitude);
			lookupAddress(latLng);
			mapContainer.setVisibility(View.VISIBLE);
    	}
    	else
    	{
			// Find actual location
			android.location.Location location =
					PreferenceStore.getGpsLocation();
	    	// The stored GPS location is used when it is nonzero on both axes; otherwise the
	    	// manual location is read. If neither is usable, the default below applies.
	    	if ((null != location)
					&& (0 != location.getLatitude())
					&& (0 != location.getLongitude()))
	    	{
				// We have latest location
	    	}
	    	else
	    	{
    			// Get Manual location
	    		location = PreferenceStore.getManualLocation();
	    	}

	    	if ((null != location) 
					&& (0 != location.getLatitude())
					&& (0 != location.getLongitude())) {
	    		latLng = new LatLng(location.getLatitude(),
					location.getLongitude());
    		} else {
		    	Logger.logMessage("CarpoolAddressActivity",
						"Location is Not Found.");
		    	
		    	// Move Focus on San Francisco for default scenario
		    	latLng = new LatLng(37.775, -122.418333);
		    	
    		}
    	}

		Logger.logMessage("CarpoolAddressActivity", 
			"Move Camera to user location");

		// Zoom level 15 is used both here and when a place suggestion is picked.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				latLng, 15.0F));

		adjustMyLocationButton();

		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		
		// Clicking an info window hides it again (see onInfoWindowClick).
		googleMap.setOnInfoWindowClickListener(this);

		infoWindowAdapter =	new MarkerInfoWindowAdapter();

	    googleMap.setInfoWindowAdapter(infoWindowAdapter);
		// A tap replaces the marker, pans without changing zoom, records the position, and starts
		// a lookup. In plain mode the lookup then titles this marker; in home or team mode it
		// replaces it with a new one.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				if (null != latLng)
				{
					// Remove Previous Marker from Map
					if (null != selectedMarker)
						selectedMarker.remove();

					// Change New user Location here.
					selectedMarker = googleMap.addMarker(new MarkerOptions()
							.position(latLng));

					googleMap.animateCamera(CameraUpdateFactory.newLatLng(
							latLng));
					
					selectedLatLng = new LatLng(latLng.latitude,
							latLng.longitude);

					lookupAddress(latLng);
				}
			}
		});

		mapTypeStandardView.setTextColor(getResources().getColor(
				R.color.primary_dark_color));
		mapTypeStandardView.setTypeface(Typeface.DEFAULT_BOLD);

		// The my-location layer is turned on only after coarse location permission is granted;
		// denial leaves the rest of the map working without it.
		checkPermissionAndRun(R.string.permission_for_location,
				R.string.need_to_allow_access_to_location,
				R.string.permission_toast_for_location,
				Manifest.permission.ACCESS_COARSE_LOCATION,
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
	 * Runs from the done menu item. It checks, in order, for a non-empty address (not required in
	 * team mode) and a selected position, then either returns the pick or posts it to the server.
	 */
	private void saveAddress()
	{
		Logger.logMessage("CarpoolAddressActivity", "saveAddress()");

		UiUtils.hideKeyboardAndRestore(this,
				addressInput);

		mapContainer.setVisibility(View.VISIBLE);
		
		String address = addressInput.getText().toString().trim();
		// In team mode an empty address may be returned; otherwise an empty field shows the
		// enter-address alert and stops.
		if (TextUtils.isEmpty(address) && !updateTeamAddress)
		{
			Bundle dialogBundle = new Bundle(2);
			
			dialogBundle.putString(
					"CarpoolAddressActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));

			dialogBundle.putString(
					"CarpoolAddressActivity#DIALOG_MESSAGE",
						getResources().getString(R.string.enter_address));
				showCustomDialog(1, dialogBundle);
				return;
			}
			
		// Both null and exactly (0,0) count as nothing selected; a point on only one zero axis,
		// such as (0, 10.5), passes.
		if ((null == selectedLatLng) 
				|| ((0 == selectedLatLng.latitude) 
						&& (0 == selectedLatLng.longitude)))
			{
				Bundle dialogBundle = new Bundle(2);
				
				dialogBundle.putString(
					"CarpoolAddressActivity#DIALOG_TITLE",
					getResources().getString(R.string.app_name));

				dialogBundle.putString(
						"CarpoolAddressActivity#DIALOG_MESSAGE",
						getResources().getString(R.string.select_location_on_map));

				showCustomDialog(1, dialogBundle);
				return;
			}

		// Team mode returns the typed text and marker coordinates directly to the caller, with no
		// server call.
		if (updateTeamAddress)
		{
			Intent intent = new Intent();
			intent.putExtra("CommonConstants#USER_TEAM_ADDRESS",
					addressInput.getText().toString().trim());
			intent.putExtra("CommonConstants#USER_TEAM_ADDRESS_LAT",
					selectedLatLng.latitude);
			intent.putExtra("CommonConstants#USER_TEAM_ADDRESS_LON",
					selectedLatLng.longitude);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else
		{
			HashMap<String, String> requestParamsMap =
					new HashMap<String, String>();

			requestParamsMap.put("lat",
					String.valueOf(selectedLatLng.latitude));
			requestParamsMap.put("lon",
					String.valueOf(selectedLatLng.longitude));
			// The name sent is the trimmed text from the field, which may differ from the
			// looked-up snippet on the marker.
			requestParamsMap.put("name", address);

			// Save Updated Address on Server
			getUserLocationSaver().saveUserLocation(
					requestParamsMap,
					selectedLatLng.latitude,
					selectedLatLng.longitude);
		}
	}

	  /**
	   * Shows an alert dialog whose positive button action depends on the id.
	   *
	   * @param id
	   *          dialog kind.
	   * @param bundle
	   *          holds the dialog title and message.
	   */

	  private void showCustomDialog(int id, Bundle bundle) {
		  
		// Both the title and message keys must be present; otherwise nothing is shown.
		if ((null == bundle)
				||(!bundle.containsKey("CarpoolAddressActivity#DIALOG_TITLE"))
				||(!bundle.containsKey("CarpoolAddressActivity#DIALOG_MESSAGE"))) {
			Logger.logMessage("CarpoolAddressActivity", "showCustomDialog(): bundle is null");
			return;
		}

		  //create dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Swallows the first press of the search key while the dialog is up; other keys go
		// through.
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

		//dialog title only by default
		builder.setTitle(bundle.getString("CarpoolAddressActivity#DIALOG_TITLE"));
		//and message if provided
		builder.setMessage(bundle.getString("CarpoolAddressActivity#DIALOG_MESSAGE"));

		// The id chooses the positive button's action; an id not listed here gives a dialog with
		// no positive button.
		switch (id) {
		
			case 58: // home location saved
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Refers to the dialog field, which at click time is the dialog this
						// builder created, because a newer one would have replaced and dismissed
						// it.
						dialog.dismiss();
						// Returns the trimmed field text and selectedLatLng as the home address
						// result.
						Intent intent = new Intent();
						intent.putExtra("CommonConstants#USER_HOME_ADDRESS",
								addressInput.getText().toString().trim());
						intent.putExtra("CommonConstants#USER_HOME_ADDRESS_LAT",
								selectedLatLng.latitude);
						intent.putExtra("CommonConstants#USER_HOME_ADDRESS_LON",
								selectedLatLng.longitude);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
		        break;

			case 44: // ask about car pooling
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.dismiss();
						
						// Passes the schedule, team and privilege values received at start on to
						// the car pool list, then closes this screen.
						Intent intent = new Intent(
								CarpoolAddressActivity.this,
								CarPoolListActivity.class);
						
						intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID",
								scheduleId);
						intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
								teamIdsWithComma);
						intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME",
								teamName);
						intent.putExtra("CarPoolListActivity#PRIVILEGE"
								, privilege);
						intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG"
								,carPoolingEnabled);
						intent.putExtra("CarPoolListActivity#IS_GOING"
								,isAttendanceGoing);
						intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE"
								,hasTeamManagePrivilege);

						startActivity(intent);
						
						finish();
					}
				});
		        break;

			case 1: // general alert
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.dismiss();
					}
				});
		        break;

			case 76:
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialog.dismiss();
								// Returns RESULT_OK with no data.
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
				break;
		}


		// No dialog is shown while finishing. Any earlier dialog is dismissed first, so only one
		// is ever visible.
		if (!isFinishing())
		{
			if (null != dialog) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);

			// show it
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// Only the resolution request code 9000 is handled; onResume then finishes the activity.
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the Play Services error resolution
		if (requestCode == 9000) {
			playServicesResolved = true;
		}
	}

	  /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On the initial launch, when Play Services are unavailable this returns before
		// setContentView, leaving only the error dialog; mapContainer then stays null, and
		// onOptionsItemSelected checks for that.
		super.onCreate(savedInstanceState);
		
		Logger.logLine("CarpoolAddressActivity", "onCreate()");
		
		if (!isPlayServicesAvailable())
			return;
		
		setContentView(R.layout.activity_carpool_address);

        // Query the map and be told when it is ready to be used.
		mapFragment =
				(SupportMapFragment) getSupportFragmentManager()
	        	.findFragmentById(R.id.mapview);
		// The map arrives later through onMapReady, which runs initMap; initMap uses the views and
		// mode fields set in the rest of this method.
		mapFragment.getMapAsync(this);

		// Saved state takes precedence over the intent, and the keys mirror those written in
		// onSaveInstanceState.
		if (null != savedInstanceState)
		{
			scheduleId =
					savedInstanceState.getString("CarpoolAddressActivity#SCHEDULE_ID");
			scheduleDate =
					savedInstanceState.getString("CarpoolAddressActivity#SCHEDULE_DATE");
			teamName =
					savedInstanceState.getString("CarpoolAddressActivity#TEAM_NAME");
			teamIdsWithComma =
					savedInstanceState.getString("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
			updateHomeLocation =
					savedInstanceState.getBoolean("CarpoolAddressActivity#UPDATE_HOME_LOCATION");
			updateTeamAddress =
					savedInstanceState.getBoolean("CarpoolAddressActivity#UPDATE_TEAM_ADDRESS");
			carPoolingEnabled =
					savedInstanceState.getBoolean("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG",false);
			latitude =
					savedInstanceState.getDouble("CarpoolAddressActivity#LAT", 0.0);
			longitude =
					savedInstanceState.getDouble("CarpoolAddressActivity#LON", 0.0);
			hasTeamManagePrivilege =
					savedInstanceState.getBoolean("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",false);
			isAttendanceGoing =
					savedInstanceState.getBoolean("CarpoolAddressActivity#IS_ATTENDANCE_GOING",false);
			privilege =savedInstanceState.getInt("CarpoolAddressActivity#PRIVILEGE");

		}
		else
		{
			Intent intent = getIntent();
			if (null != intent)
			{
				scheduleId =
						intent.getStringExtra("CarpoolAddressActivity#SCHEDULE_ID");
				scheduleDate =
						intent.getStringExtra("CarpoolAddressActivity#SCHEDULE_DATE");
				teamName =
						intent.getStringExtra("CarpoolAddressActivity#TEAM_NAME");
				teamIdsWithComma =
						intent.getStringExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
				updateHomeLocation =
						intent.getBooleanExtra("CarpoolAddressActivity#UPDATE_HOME_LOCATION",false);
				updateTeamAddress =
						intent.getBooleanExtra("CarpoolAddressActivity#UPDATE_TEAM_ADDRESS",false);
				carPoolingEnabled =
						intent.getBooleanExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG",false);
				latitude =
						intent.getDoubleExtra("CarpoolAddressActivity#LAT",0);
				longitude =
						intent.getDoubleExtra("CarpoolAddressActivity#LON", 0);
				hasTeamManagePrivilege =
						intent.getBooleanExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE", false);
				isAttendanceGoing =
						intent.getBooleanExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", false);
				privilege =
						intent.getIntExtra("CarpoolAddressActivity#PRIVILEGE", 0);

			}
		}

		// Title and message depend on the mode; plain mode keeps the layout's defaults.
		if (updateHomeLocation)
		{
			setTitle(R.string.home_address);
			((TextView) findViewById(
					R.id.TextView_msg))
					.setText(
							R.string.home_address_enter_msg);
		}
		else if (updateTeamAddress)
		{
			setTitle(R.string.team_address);
			findViewById(
					R.id.TextView_msg).setVisibility(View.GONE);
		}

		bindViews();

		// Check Saved State
		if (null == savedInstanceState)
		{
			Intent intent = getIntent();
			if (null != intent)
			{
				String address = intent.
						getStringExtra("CarpoolAddressActivity#ADDRESS_NAME");
				
				// A prefilled address is applied only on first creation, not on re-creation from
				// saved state.
				if (!TextUtils.isEmpty(address))
				{
					addressInput.setText(address);
					// Setting text on the field can start filtering, so the suggestions dropdown
					// is closed right after.
					addressInput.dismissDropDown();
					UiUtils.hideKeyboardAndRestore(
							this,
							addressInput);
				}
			}
		}
		
		// The handler is created after bindViews but before any task can finish, because tasks
		// start only from map clicks, suggestions or onMapReady.
		handler = new Handler();
		// A fresh saver is attached to this activity here; onPause detaches it and onResume
		// attaches it again.
		userLocationSaver = new UserLocationSaver();
		userLocationSaver.setActivity(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.done_menu_item, menu);

		// The done item uses a custom action view, which doesn't fire the normal item click, so a
		// click on the view forwards it.
		View menuItemView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));

		if (null != menuItemView)
		{
			TextView menu_title = (TextView) menuItemView
					.findViewById(R.id.TextView_menu_title);
			menu_title.setText(R.string.save);
			menuItemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// performIdentifierAction sends menu_done to onOptionsItemSelected, which
					// calls saveAddress.
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage("CarpoolAddressActivity", "onDestroy()");

		if (null != handler) {
			// Removes pending info-window runnables so none fire on a destroyed activity.
			handler.removeCallbacksAndMessages(null);
		}

		super.onDestroy();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Closes the current marker's popup on click, whichever marker was clicked.
		if (null != selectedMarker)
			selectedMarker.hideInfoWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first search key press and a long press of the menu key; everything else
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {

			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.isLongPress()) {

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		// Indoor maps are turned off before initMap sets up the camera and listeners.
		this.googleMap.setIndoorEnabled(false);
		initMap();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("CarpoolAddressActivity", "onOptionsItemSelected()");

		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_done:
				// mapContainer is null when onCreate stopped early for Play Services, so save is
				// skipped then.
				if (null != mapContainer)
					saveAddress();
				break;
		}

		// Handled items still go through the superclass as well.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		Logger.logMessage("CarpoolAddressActivity", "onPause()");

		// Detaching the saver makes replies that arrive while paused skip all UI work.
		getUserLocationSaver().setActivity(null);

		// Closes any open dialog so none stays attached across the pause.
		if (null != dialog)
			dialog.dismiss();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("CarpoolAddressActivity", "onResume()");
		getUserLocationSaver().setActivity(this);

		// playServicesResolved is set in onActivityResult, which runs before onResume on return
		// from the resolution screen, so the activity closes right away.
		if (playServicesResolved)
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes the same keys onCreate reads back when restoring.
		outState.
			putString("CarpoolAddressActivity#SCHEDULE_ID", scheduleId);
		outState.
				putString("CarpoolAddressActivity#SCHEDULE_DATE", scheduleDate);
		outState.
				putString("CarpoolAddressActivity#TEAM_NAME", teamName);
		outState.
				putString("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
		outState.
				putBoolean("CarpoolAddressActivity#UPDATE_HOME_LOCATION", updateHomeLocation);
		outState.
				putBoolean("CarpoolAddressActivity#UPDATE_TEAM_ADDRESS", updateTeamAddress);
		outState.
				putDouble("CarpoolAddressActivity#LAT", latitude);
		outState.
				putDouble("CarpoolAddressActivity#LON", longitude);
		outState.
				putBoolean("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", carPoolingEnabled);
		outState.
				putBoolean("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE", hasTeamManagePrivilege);
		outState.
				putBoolean("CarpoolAddressActivity#IS_ATTENDANCE_GOING", isAttendanceGoing);
		outState.
				putInt("CarpoolAddressActivity#PRIVILEGE", privilege);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Fetches place details for a tapped suggestion in the background, then moves the marker and
	 * camera to the place on the UI thread.
	 */
	private class PlaceDetailsTask extends AsyncTask<String, Void, PlaceDetails>
	{
		@Override
        protected PlaceDetails doInBackground(String... placeIdArray)
		{
			// The single argument is the suggestion's placeId from bindViews' item-click listener.
			return fetchPlaceDetails(placeIdArray[0]);
        }
        
        @Override
        protected void onPostExecute(PlaceDetails placeDetails)
        {
        	// Null details (any fetch or parse failure) or a map that isn't ready yet leaves the
        	// screen unchanged.
        	if ((null != placeDetails) && (null != googleMap)) {
				// Remove Previous Marker from Map
				if (null != selectedMarker)
					selectedMarker.remove();

				// The coordinate strings from the JSON are parsed here, so "37.775" becomes
				// 37.775.
				selectedLatLng = new LatLng(Double.parseDouble(placeDetails.lat),
						Double.parseDouble(placeDetails.lng));

				MarkerOptions markerOptions = new MarkerOptions()
						.position(selectedLatLng);

				// The marker gets a title and snippet only when the place has a formatted address.
				if (!TextUtils.isEmpty(placeDetails.formattedAddress)) {
					markerOptions.title(getResources().getString(
							R.string.near_address))
							.snippet(placeDetails.formattedAddress);
				}

				// Change New user Location here.
				selectedMarker = googleMap.addMarker(markerOptions);

				if (null != selectedLatLng) {
					Logger.logMessage("CarpoolAddressActivity",
							"Move Camera new location");

					// Zooms to 15, the same level initMap uses.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							selectedLatLng, 15.0F));
				}

				mapContainer.setVisibility(View.VISIBLE);

				UiUtils.hideKeyboardAndRestore(
						CarpoolAddressActivity.this,
						addressInput);

				// Info Window takes time to draw
				if (!TextUtils.isEmpty(placeDetails.formattedAddress)) {
					// Delayed opening of the popup, as in the geocoding tasks; it reopens
					// whichever marker is current after 2000 ms.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (null != selectedMarker) {
								selectedMarker.showInfoWindow();
							}
						}
					}, 2000);
				}

        	}
            super.onPostExecute(placeDetails);
        }
	}

	/**
	 * Chooses the lookup task: the platform Geocoder task when the SDK is Gingerbread or newer and
	 * a geocoder is present, otherwise the HTTP-only task. Both run on background threads and
	 * update the marker when they finish.
	 */
	public void lookupAddress(LatLng latLng)
	{
		// Address-lookup is a lengthy step, execute it
		// from background thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& Geocoder.isPresent()) {
			// Since the geocoding API is synchronous and may take a while.
			// You don't want to lock
			// up the UI thread.

			// Invoke the AsyncTask to do the geocoding off the UI thread.
			final GeocoderAddressTask addressTask = new GeocoderAddressTask(
					CarpoolAddressActivity.this);

			// Each call starts a new task. Results apply in the order the tasks finish, so a slow
			// earlier lookup can update the marker after a later one.
			addressTask.execute(latLng);
		} else {
			final GoogleReverseGeocodeTask addressTask = new GoogleReverseGeocodeTask(
					CarpoolAddressActivity.this);

			addressTask.execute(latLng);
		}
	}
}
