/*
 * Obtains a device location through the fused location provider of Google Play services and
 * reports the outcome to Observable observers as a Location or as the string "invalid" or
 * "timeout". A register call checks that Play services is available, connects the GoogleApiClient
 * and, for fresh fixes, prepares a LocationRequest. onConnected then either reads the last known
 * location or requests updates and starts a 20-second timer. Each fix is saved to PreferenceStore
 * before observers are told, while the timer, a connection failure or a failed request produces a
 * string notification instead.
 */
package com.brirorix.instateam.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHandler extends Observable
        implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Time of the last connection failure in milliseconds, 0 until one occurs; onLocationChanged
     * logs elapsed seconds measured from it.
     */
    private long connectionFailedAt = 0;
    /**
     * Set by register and read in onConnected to choose between the last known location and a
     * fresh request.
     */
    private boolean useLastLocation = false;

    protected GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    /**
     * At most one timer is pending, because startTimeout cancels any earlier one first.
     */
    private Timer timeoutTimer;

    /**
     * Runs on the Timer's own background thread, so observers receiving "timeout" are called off
     * the main thread.
     */
    private class GpsTimeoutTask extends TimerTask {

        private LocationHandler locationHandler;

        GpsTimeoutTask(LocationHandler pLocationHandler) {
            Logger.logLine("LocationHandler", "GpsTimeoutListner(contructor)");
            this.locationHandler = pLocationHandler;
        }

        @Override
        public void run() {
            Logger.logLine("LocationHandler", "LocationHandler::Gps fix timeout ");
            // Updates are removed before observers hear of the timeout, and stopTimeout then
            // cancels the timer whose task is running so its thread can end.
            locationHandler.unregister();
            locationHandler.setChanged();
            locationHandler.notifyObservers("timeout");
            stopTimeout();
        }
    }

    // priority 0 asks for high accuracy, any other value for low power.
    private int register(Context context, int priority, boolean usingLastLocation) {
        Logger.logLine("LocationHandler", "register()");
        useLastLocation = usingLastLocation;
        // The Play services status is returned to the caller. Only ConnectionResult.SUCCESS builds
        // and connects the client, so any other code means no observer notification follows.
        int playServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (playServiceStatus == ConnectionResult.SUCCESS) {
            buildApiClient(context);
            // The request is prepared before the asynchronous connection completes, because
            // onConnected reads locationRequest when it asks for updates.
            if (!usingLastLocation) {
                locationRequest = LocationRequest.create();
                if (priority == 0) {
                    Logger.logLine("LocationHandler", "want high accuracy");
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                }
                else {
                    Logger.logLine("LocationHandler", "want low accuracy");
                    locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                }

            }
        }

        return playServiceStatus;
    }

    private void startTimeout() {
        Logger.logLine("LocationHandler", "startTimeoutListner()");
        stopTimeout();
        timeoutTimer = new Timer();
        // One single run after 20 * 1000 milliseconds, which is 20 seconds.
        timeoutTimer.schedule(new GpsTimeoutTask(this), 20 * 1000);
    }

    protected synchronized void buildApiClient(Context context) {
        Logger.logLine("LocationHandler", "buildGoogleApiClient()");
        // One client is reused across registrations, while connect is called on every
        // registration.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        apiClient.connect();
    }

    public int registerWithPriority(Context context, int priority) {
        return register(context, priority, false);
    }

    public int registerWithLastLocation(Context context, boolean isLastLocationNeeded) {
        // Priority 1 selects low power, but it applies only when isLastLocationNeeded is false.
        // When it is true, no request is built here, and onConnected creates its own low-power
        // request if no last location exists.
        return register(context, 1, isLastLocationNeeded);
    }

    public void stopTimeout() {
        Logger.logLine("LocationHandler", "stopTimeoutListner");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public void unregister() {
        Logger.logLine("LocationHandler", "unregister() Location Client");
        try {
            // Only a connected client has updates to remove. Exceptions are logged and swallowed,
            // so unregister does not throw.
            if (apiClient != null && apiClient.isConnected()) {
                Logger.logLine("LocationHandler", "unregister() Location Client : remove locationUpdates and disconnect the client.");
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        }
        catch (Exception exception) {
            Log.e("LocationHandler", "unregister(): " + exception);
        }

    }

    /**
     * A null location notifies "invalid". Otherwise the location is saved with the current
     * wall-clock time as its timestamp, not the fix's own time, and observers receive the Location
     * itself. setChanged must precede each notifyObservers, or Observable skips the observers.
     */
    public void updateLocation(Location pLocation) {
        Logger.logLine("LocationHandler", "updateLocation : location -> " + pLocation);
        if (pLocation != null) {
            Logger.logLine("LocationHandler",
                    "Save Location called for location" + pLocation.getLatitude() + ":" + pLocation.getLongitude() +
                            "::" + pLocation.getTime());
            PreferenceStore.saveGpsLocation(pLocation);
            PreferenceStore.setGpsTimeStamp(System.currentTimeMillis());
            setChanged();
            notifyObservers(pLocation);
        }
        else {
            setChanged();
            notifyObservers("invalid");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.logLine("LocationHandler", "onConnected(): Is Last Best Location Needed = " + useLastLocation);
        // Without coarse location permission this method ends with no request and no observer
        // notification.
        if (androidx.core.content.ContextCompat.checkSelfPermission(MainApplication.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (useLastLocation) {
                Location lastLocation = null;
                try {
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
                catch (Exception ex) {
                    Logger.logLine("LocationHandler", "onConnected(): Exception 1: " + ex);
                }

                if (lastLocation != null) {
                    Logger.logLine("LocationHandler", "onConnected(): Last Location found.");
                    updateLocation(lastLocation);
                }
                else {
                    Logger.logLine("LocationHandler", "onConnected(): Last Location Not found.");
                    Logger.logLine("LocationHandler", "get low accuracy fresh location");
                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                    try {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                        startTimeout();
                    }
                    catch (Exception ex) {
                        Logger.recordMessage("LocationHandler", "onConnected(): Exception: " + ex);

                        setChanged();
                        notifyObservers("invalid");

                    }


                }

            }
            else {
                Logger.logLine("LocationHandler", "onConnected(): Request for Fresh Location.");
                try {

                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                    startTimeout();
                }
                catch (Exception ex) {
                    Logger.recordMessage("LocationHandler", "onConnected(): Exception: " + ex);

                    setChanged();
                    notifyObservers("invalid");

                }

            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.logLine("LocationHandler", "onConnectionFailed");
        connectionFailedAt = System.currentTimeMillis();
        setChanged();
        notifyObservers("invalid");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.logLine("LocationHandler", "Connection suspended");
        // Reconnecting triggers onConnected again, which repeats the request chosen at
        // registration.
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location givenLocation) {
        Logger.logLine("LocationHandler", "onLocationChanged()");
        Logger.logLine("LocationHandler", "GotGPSFix::onLocationChanged::" + givenLocation.getLatitude() + "::" + givenLocation.getLongitude());
        Logger.logLine("LocationHandler", "Location obtained from Provider::" + givenLocation.getProvider());
        Logger.logLine("LocationHandler", "Total time to get a fix :: " + (System.currentTimeMillis() - connectionFailedAt) / 1000);
        // This method stops neither the location updates nor the timeout timer.
        updateLocation(givenLocation);
    }
}
