package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.nostra13.universalimageloader.core.d_2;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ErrorResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.RequestUtils;
import com.brirorix.instateam.util.ResponseParser;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Detail screen for one schedule. Its network actions run through ScheduleActions, and every
 * callback checks whether the screen is still attached before it touches the UI.
 */
public class ViewScheduleActivity extends BaseActivity {

    /**
     * Read by the callbacks. Non-null together with a null ScheduleActions.activity marks a screen
     * that still exists but is detached, so only state and cache bookkeeping is done.
     */
    static ViewScheduleActivity instance;

    private CustomHandler handler;
    private LocationObserver observer;
    private d_2 imageLoader;
    private ScheduleAdapter adapter;
    ArrayList<String> stringList;
    Schedule schedule;
    Person person;
    private String scheduleId;
    /**
     * Lets only one location check or check-in run at a time. Every exit path must clear it, or
     * both actions stay locked until the screen is rebuilt.
     */
    private boolean busy;
    private boolean checkInPending;
    private CustomRecyclerView recyclerView;

    /**
     * Runs the schedule's network actions. When activity is null, callbacks skip dialogs and
     * navigation and return early.
     */
    class ScheduleActions {

        private Activity activity;

        /**
         * Needs a non-null schedule, because its fields fill the address screen extras. If both
         * coordinates are non-zero, onUserLocationFound runs. Otherwise, or on error 2005,
         * CarpoolAddressActivity opens.
         */
        void checkUserLocation(Schedule schedule) {
            Logger.info("ViewScheduleActivity", "checkUserLocation()");
            // A call made while another request is in flight is dropped silently, with no queueing
            // and no message.
            if (!ViewScheduleActivity.this.busy) {
                ViewScheduleActivity.this.busy = true;
                // Each early return resets busy itself, because no callback exists yet to clear
                // it.
                if (this.activity == null) {
                    ViewScheduleActivity.this.busy = false;
                    return;
                }
                if (!isNetworkAvailable()) {
                    ViewScheduleActivity.this.busy = false;
                    return;
                }
                ViewScheduleActivity.this.showProgress();
                Call<UserLocationResponse> locationCall =
                        RequestManager.getInstance().getUserLocationService(this.activity).getLocation();
                // Tracked while in flight. Every callback path below removes it again.
                ViewScheduleActivity.this.pendingCalls.add(locationCall);
                locationCall.enqueue(new Callback<UserLocationResponse>() {

                    // Only code 2005 sends the user to the address screen. Any other code shows
                    // the server message unchanged.
                    private void handleError(int code, String message) {
                        // 2005: the user has no saved location yet
                        if (code == 2005) {
                            Logger.debug("ViewScheduleActivity", "User location Not exist");
                            Intent intent = new Intent(ViewScheduleActivity.this, CarpoolAddressActivity.class);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                            intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                            intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                            intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                            intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                            intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", schedule.attendance == 1);
                            // Manage rights come from either the admin flag or Person.hasPrivilege
                            // with 8192. Either one is enough.
                            intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                    schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                            ViewScheduleActivity.this.startActivity(intent);
                        } else {
                            ViewScheduleActivity.this.showError(message);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserLocationResponse> call, Throwable t) {
                        // The user service is reset on every outcome, before the attached check,
                        // so the next request gets a fresh service even when the screen is
                        // detached.
                        RequestManager.getInstance().resetUserLocationService();
                        // Detached but alive: clear progress, busy and the pending entry so the
                        // screen is not stuck when it returns. The next check then stops further
                        // UI work.
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            ViewScheduleActivity.this.hideProgress();
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.pendingCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.pendingCalls.remove(call);
                        ViewScheduleActivity.this.busy = false;
                        ViewScheduleActivity.this.hideProgress();
                        Logger.debug("ViewScheduleActivity", "checkUserLocation(): ERROR Case");
                        if (!call.d()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewScheduleActivity#DIALOG_TITLE",
                                    ViewScheduleActivity.this.getResources()
                                    .getString(com.brirorix.instateam.R.string.app_name));
                            bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                    ViewScheduleActivity.this.getResources()
                                    .getString(com.brirorix.instateam.R.string.network_error));
                            ViewScheduleActivity.this.showCustomDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<UserLocationResponse> call, Response<UserLocationResponse> result) {
                        RequestManager.getInstance().resetUserLocationService();
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            ViewScheduleActivity.this.hideProgress();
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.pendingCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.pendingCalls.remove(call);
                        ViewScheduleActivity.this.busy = false;
                        Logger.debug("ViewScheduleActivity", "checkUserLocation()(): Success Case");
                        if (result != null && result.isSuccessful()) {
                            UserLocationResponse response = result.body();
                            if (response != null) {
                                if (response.status == 200) {
                                    Logger.debug("ViewScheduleActivity", "User locatiom check done");
                                    com.brirorix.instateam.model.Location userLocation = response.location;
                                    // A location counts only if both coordinates are non-zero. For
                                    // example, lat 0.0 with lon 12.5 is treated as missing and
                                    // leads to the address screen.
                                    if (userLocation != null && userLocation.lat != 0.0 && userLocation.lon != 0.0) {
                                        // Records the result in application state and preferences
                                        // before onUserLocationFound runs.
                                        MainApplication.userLocationChecked = true;
                                        MainApplication.userLocationExists = true;
                                        ViewScheduleActivity.this.hideProgress();
                                        Logger.debug("ViewScheduleActivity", "User locatiom Found");
                                        PreferenceStore.setUserLocationSaved(true);
                                        ViewScheduleActivity.this.onUserLocationFound();
                                    } else {
                                        Logger.debug("ViewScheduleActivity", "User locatiom Not exist");
                                        ViewScheduleActivity.this.hideProgress();
                                        Intent intent = new Intent(ViewScheduleActivity.this,
                                                CarpoolAddressActivity.class);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                                        intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                                        intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                                schedule.teamId);
                                        intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                                        intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                                        intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", schedule.attendance == 1);
                                        intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                                schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                                        ViewScheduleActivity.this.startActivity(intent);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "checkUserLocation(): Success Case: error case");
                                    ViewScheduleActivity.this.hideProgress();
                                    // A non-200 status with no error object only hides progress.
                                    // The user sees nothing.
                                    if (response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                        ErrorResponse error = response.error;
                                        handleError(error.code, error.msg);
                                    }
                                }
                            } else {
                                // An empty body on a successful HTTP response is ignored apart
                                // from hiding progress.
                                ViewScheduleActivity.this.hideProgress();
                            }
                        } else {
                            ViewScheduleActivity.this.hideProgress();
                            if (result != null) {
                                Logger.debug("ViewScheduleActivity",
                                        "checkUserLocation(): Un-success Case: " + result.f());
                                // HTTP failures go through the same handleError routing as in-body
                                // errors, so a 2005 here also opens the address screen.
                                CommonResponse response = ResponseParser.parseError(result.d());
                                if (response != null && response.error != null) {
                                    Logger.debug("ViewScheduleActivity", "code = " + response.error.code);
                                    Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                    ErrorResponse error = response.error;
                                    handleError(error.code, error.msg);
                                } else {
                                    // If the error body cannot be parsed or has no error object,
                                    // the generic network message is shown.
                                    ViewScheduleActivity.this.showErrorRes(com.brirorix.instateam.R.string.network_error);
                                }
                            } else {
                                Logger.debug("ViewScheduleActivity",
                                        "checkUserLocation(): Un-success Case");
                                ViewScheduleActivity.this.showErrorRes(com.brirorix.instateam.R.string.network_error);
                            }
                        }
                    }
                });
            }
        }

        /**
         * scheduleId must be non-empty. teamId and teamName are used only in the analytics label
         * after a successful check-in.
         */
        void eventCheckInFor(String scheduleId, String teamId, String teamName) {
            Logger.info("ViewScheduleActivity", "eventCheckInFor()");
            if (!ViewScheduleActivity.this.busy) {
                ViewScheduleActivity.this.busy = true;
                // A detached screen or an empty scheduleId falls through to the reset of busy
                // below without sending anything.
                if (this.activity != null && !TextUtils.isEmpty(scheduleId)) {
                    if (!isNetworkAvailable()) {
                        ViewScheduleActivity.this.busy = false;
                        return;
                    }
                    ViewScheduleActivity.this.showProgress();
                    HashMap map = new HashMap<>();
                    map.put("scheduleId", scheduleId);
                    Location location = PreferenceStore.getGpsLocation();
                    // Concatenating a double with "" gives its Double.toString form. For example,
                    // 51.5 becomes "51.5" and 0.0001 becomes "1.0E-4".
                    map.put("lat", "" + location.getLatitude());
                    map.put("lon", "" + location.getLongitude());
                    Call<CommonResponse> checkInCall =
                            RequestManager.getInstance().getScheduleService(this.activity)
                                    .checkIn(RequestUtils.toRequestBody(map));
                    ViewScheduleActivity.this.pendingCalls.add(checkInCall);
                    checkInCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                                ViewScheduleActivity.this.hideProgress();
                                ViewScheduleActivity.this.busy = false;
                            }
                            if (ScheduleActions.this.activity == null) {
                                return;
                            }
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.hideProgress();
                            Logger.debug("ViewScheduleActivity", "eventCheckInFor(): ERROR Case");
                            if (!call.d()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        ViewScheduleActivity.this.getResources()
                                        .getString(com.brirorix.instateam.R.string.app_name));
                                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        ViewScheduleActivity.this.getResources()
                                        .getString(com.brirorix.instateam.R.string.network_error_event_checkin_failed));
                                ViewScheduleActivity.this.showCustomDialog(1, bundle);
                            }
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> result) {
                            // Same detached handling as the location check, but the check-in
                            // service is not reset here.
                            if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                                ViewScheduleActivity.this.hideProgress();
                                ViewScheduleActivity.this.busy = false;
                                ViewScheduleActivity.this.pendingCalls.remove(call);
                            }
                            if (ScheduleActions.this.activity == null) {
                                return;
                            }
                            ViewScheduleActivity.this.pendingCalls.remove(call);
                            ViewScheduleActivity.this.busy = false;
                            Logger.debug("ViewScheduleActivity", "eventCheckInFor(): Success Case");
                            if (result != null && result.isSuccessful()) {
                                CommonResponse response = result.body();
                                if (response != null) {
                                    if (response.status == 200) {
                                        Logger.debug("ViewScheduleActivity",
                                                "eventCheckInFor(): Success Case : 200");
                                        // checkedIn is stored as the string "true", not a boolean.
                                        // The adapter refresh then redraws the check-in state.
                                        ViewScheduleActivity.this.schedule.checkedIn = "true";
                                        if (ViewScheduleActivity.this.adapter != null) {
                                            ViewScheduleActivity.this.adapter.notifyDataSetChanged();
                                        }
                                        ViewScheduleActivity.this.hideProgress();
                                        // Logged only on a 200 status, with a label such as
                                        // "TeamId: 42, TeamName: Hawks".
                                        AnalyticsEvents.logItemClick(ScheduleActions.this.activity, "event", "event_check_in",
                                                "TeamId: " + teamId + ", TeamName: " + teamName);
                                    } else {
                                        Logger.debug("ViewScheduleActivity",
                                                "eventCheckInFor(): Success Case: error case");
                                        ViewScheduleActivity.this.hideProgress();
                                        if (response.error != null) {
                                            Logger.debug("ViewScheduleActivity",
                                                    "code = " + response.error.code);
                                            Logger.debug("ViewScheduleActivity",
                                                    "msg = " + response.error.msg);
                                            ViewScheduleActivity.this.showError(response.error.msg);
                                        }
                                    }
                                } else {
                                    ViewScheduleActivity.this.hideProgress();
                                }
                            } else {
                                ViewScheduleActivity.this.hideProgress();
                                if (result != null) {
                                    Logger.debug("ViewScheduleActivity",
                                            "eventCheckInFor(): Un-success Case: " + result.f());
                                    CommonResponse response = ResponseParser.parseError(result.d());
                                    if (response != null && response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                        ViewScheduleActivity.this.showError(response.error.msg);
                                    } else {
                                        ViewScheduleActivity.this.showErrorRes(com.brirorix.instateam.R.string.network_error_event_checkin_failed);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "eventCheckInFor(): Un-success Case");
                                    ViewScheduleActivity.this.showErrorRes(com.brirorix.instateam.R.string.network_error_event_checkin_failed);
                                }
                            }
                        }
                    });
                    // Returns past the reset below. From here busy is cleared only by the
                    // callbacks.
                    return;
                }
                // Reached only when the screen is detached or scheduleId is empty.
                ViewScheduleActivity.this.busy = false;
            }
        }

        /**
         * Does not use busy, so it can run alongside the other two actions. When listings are off,
         * the cached offers are cleared and no request is made.
         */
        void loadSponsored() {
            Logger.info("ViewScheduleActivity", "loadSponsored()");
            if (!PreferenceStore.isSponsorListingsDisplayOn()) {
                // The cache is cleared only while a screen instance exists.
                if (ViewScheduleActivity.instance != null) {
                    ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                }
                return;
            }
            if (activity != null && ViewScheduleActivity.instance != null) {
                // A cached response is reused while the cache has not expired. A null cache forces
                // a fetch even when it has not expired.
                if (!PreferenceStore.isSponsorCacheExpired()
                        && ((MainApplication) activity.getApplication()).sponsoredOffers != null) {
                    Logger.info("ViewScheduleActivity", "loadSponsored(): Sponsored cache is valid");
                    return;
                }
                if (!isNetworkAvailable()) {
                    return;
                }
                // Builds a new Location from the stored GPS location before reading its
                // coordinates.
                Location location = new Location(PreferenceStore.getGpsLocation());
                String longitude = String.valueOf(location.getLongitude());
                String latitude = String.valueOf(location.getLatitude());
                Call<SponsoredOffersResponse> sponsoredCall =
                        RequestManager.getInstance().getSponsoredOffersApi(activity).getSponsoredOffers(longitude, latitude);
                ViewScheduleActivity.this.pendingCalls.add(sponsoredCall);
                sponsoredCall.enqueue(new Callback<SponsoredOffersResponse>() {
                    @Override
                    public void onFailure(Call<SponsoredOffersResponse> call, Throwable t) {
                        Logger.debug("ViewScheduleActivity", "loadSponsored(): ERROR Case");
                        // No UI is touched on failure. The cached offers keep their previous
                        // value.
                        RequestManager.getInstance().resetSponsoredOffersApi();
                    }

                    @Override
                    public void onResponse(Call<SponsoredOffersResponse> call, Response<SponsoredOffersResponse> result) {
                        // Reset before any branch, as in the location check, so it also happens
                        // while detached.
                        RequestManager.getInstance().resetSponsoredOffersApi();
                        // Screen is paused: only refresh the cached offers
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            Logger.debug("ViewScheduleActivity",
                                    "loadSponsored()(): Success Case: screen paused.");
                            if (result != null) {
                                SponsoredOffersResponse response = result.body();
                                if (response != null && response.status == 200) {
                                    Logger.debug("ViewScheduleActivity",
                                            "screen paused: Sponsored list loaded");
                                    // The display setting is read again at response time. If
                                    // listings were switched off while the request was in flight,
                                    // null is stored instead of the response.
                                    if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = response;
                                    } else {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                                    }
                                    ArrayList<SponsorOffer> sponsors = response.sponsors;
                                    // The load time is stamped only for a non-empty list. An empty
                                    // or missing list leaves the previous load time unchanged.
                                    if (sponsors != null && !sponsors.isEmpty()) {
                                        PreferenceStore.setSponsorsLoadTime(System.currentTimeMillis());
                                    }
                                }
                            }
                            // After this the detached check below returns, so no redraw is posted
                            // while paused.
                            ViewScheduleActivity.this.pendingCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.pendingCalls.remove(call);
                        Logger.debug("ViewScheduleActivity", "loadSponsored()(): Success Case");
                        // Unlike the other actions, failures here are only logged. No dialog is
                        // shown.
                        if (result != null && result.isSuccessful()) {
                            SponsoredOffersResponse response = result.body();
                            if (response != null) {
                                if (response.status == 200) {
                                    Logger.debug("ViewScheduleActivity", "Sponsored list loaded");
                                    if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = response;
                                    } else {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                                    }
                                    ArrayList<SponsorOffer> sponsors = response.sponsors;
                                    if (sponsors != null && !sponsors.isEmpty()) {
                                        PreferenceStore.setSponsorsLoadTime(System.currentTimeMillis());
                                    }
                                    // The redraw is posted through the handler with what 0, obj
                                    // set to the schedule and arg1 0. It needs both an adapter and
                                    // a schedule.
                                    if (ViewScheduleActivity.this.adapter != null && ViewScheduleActivity.this.schedule != null) {
                                        Message message = ViewScheduleActivity.this.handler.obtainMessage(0,
                                                ViewScheduleActivity.this.schedule);
                                        message.arg1 = 0;
                                        ViewScheduleActivity.this.handler.sendMessage(message);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "loadSponsored(): Success Case: error case");
                                    if (response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                    }
                                }
                            }
                        } else if (result != null) {
                            Logger.info("ViewScheduleActivity",
                                    "loadSponsored() : retrofit error: " + result.f());
                        } else {
                            Logger.info("ViewScheduleActivity", "loadSponsored() : retrofit error");
                        }
                    }
                });
            }
        }
    }
}
