/*
 * Shows the guests one member brings to a scheduled event. When the event is not past and the
 * viewer is that member or has admin rights, it also lets them add a guest by first and last name,
 * or delete one after confirming. The activity reads its ids and flags from intent extras or saved
 * state, binds the list, then asks the inner GuestPresenter to load; the presenter issues Retrofit
 * calls and writes results back through the static instance field. A single requestInProgress flag
 * lets only one load, add or remove run at a time, and a successful add or remove reloads the
 * list. The presenter's activity reference is set on create and resume and cleared on pause, and
 * each callback checks it before touching the screen.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Guest;
import com.brirorix.instateam.model.GuestListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuestListActivity extends BaseActivity {

    /**
     * Set to the activity in onCreate; the presenter callbacks, the adapter and the static view
     * holder all reach the screen's fields through it.
     */
    private static GuestListActivity instance;

    /**
     * Holds the network logic; created in onCreate and attached or detached as the activity
     * resumes and pauses.
     */
    private GuestPresenter presenter;

    /**
     * The one dialog currently tracked; showCustomDialog dismisses it before replacing it, and
     * onPause dismisses it.
     */
    private AlertDialog dialog;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private CustomRecyclerView recyclerView;
    private NpaLinearLayoutManager layoutManager;

    /**
     * Only used in analytics text, where it is joined with the schedule id.
     */
    private String teamIdWithComma;
    /**
     * Together with memberId, identifies the guest list and is sent with every load, add and
     * remove request.
     */
    private String scheduleId;
    private String memberId;
    /**
     * With hasAdminPrivilege and isPastEvent, decides whether editing is offered: the done menu
     * item, the add panel, the trash icon and its click listener all require the event not to be
     * past and isMe or hasAdminPrivilege to be true.
     */
    private boolean isMe;
    private String memberName;

    private EditText firstNameField;
    private EditText lastNameField;

    /**
     * True while a load, add or remove call is outstanding; each presenter action returns early
     * when it is set, and the callbacks clear it.
     */
    private boolean requestInProgress;
    /**
     * Created on the first successful load and then reused, with only its list swapped.
     */
    private GuestAdapter adapter;
    private boolean hasAdminPrivilege;
    private boolean isPastEvent;

    /**
     * These extra keys are also used as saved-state keys, so onCreate reads both sources under the
     * same names.
     */
    public static final String STRING_EXTRA_TEAM_ID_WITH_COMMA =
            "GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    public static final String STRING_EXTRA_SCHEDULE_ID = "GuestListActivity#STRING_EXTRA_SCHEDULE_ID";
    public static final String STRING_EXTRA_MEMBER_ID = "GuestListActivity#STRING_EXTRA_MEMBER_ID";
    public static final String BOOLEAN_EXTRA_IS_ME =
            "GuestListActivity#BOOLEAN_EXTRA_IS_ME";
    public static final String STRING_EXTRA_MEMBER_NAME =
            "GuestListActivity#STRING_EXTRA_MEMBER_NAME";
    public static final String BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE =
            "GuestListActivity#BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE";
    public static final String IS_PAST_EVENT =
            "GuestListActivity#IS_PAST_EVENT";

    /**
     * Keys for the Bundle that showCustomDialog reads; title and message are required, while the
     * guest names and delete flag matter only for a delete confirmation.
     */
    private static final String DIALOG_TITLE = "GuestListActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "GuestListActivity#DIALOG_MESSAGE";
    private static final String GUEST_FNAME = "GuestListActivity#GUEST_FNAME";
    private static final String GUEST_LNAME = "GuestListActivity#GUEST_LNAME";
    private static final String DIALOG_DELETE_CONFIRM =
            "GuestListActivity#DIALOG_DELETE_CONFIRM";

    /**
     * The only dialog id for which showCustomDialog adds buttons.
     */
    private static final int DIALOG_DEFAULT = 1;

    /**
     * Restores the fields from saved state when recreating, otherwise from the launching intent;
     * if the intent carries no extras, the strings stay null and the flags false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("GuestListActivity", "onCreate()");

        setContentView(R.layout.activity_guest_list);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamIdWithComma = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
                memberId = intent.getStringExtra(STRING_EXTRA_MEMBER_ID);
                isMe = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_ME, false);
                memberName = intent.getStringExtra(STRING_EXTRA_MEMBER_NAME);
                hasAdminPrivilege = intent.getBooleanExtra(BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE, false);
                isPastEvent = intent.getBooleanExtra(IS_PAST_EVENT, false);
            }
        } else {
            teamIdWithComma = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
            memberId = savedInstanceState.getString(STRING_EXTRA_MEMBER_ID);
            isMe = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_ME);
            memberName = savedInstanceState.getString(STRING_EXTRA_MEMBER_NAME);
            hasAdminPrivilege = savedInstanceState.getBoolean(BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE);
            isPastEvent = savedInstanceState.getBoolean(IS_PAST_EVENT);
        }
        // Both instance and the presenter must be ready before bindViews, because bindViews starts
        // the first load through the presenter, which reads instance and needs an attached
        // activity.
        instance = this;
        presenter = new GuestPresenter();
        presenter.attach(this);
        bindViews();
        initActionBarItems();
    }

    /**
     * Clears the menu, then adds the done item only when editing is allowed. The item uses a
     * custom action view, so its click listener forwards taps through performIdentifierAction,
     * which delivers menu_ok to onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("GuestListActivity", "onCreateOptionsMenu()");

        menu.clear();

        if (!isPastEvent && (isMe || hasAdminPrivilege)) {
            getMenuInflater().inflate(R.menu.ok_menu_item, menu);
            View okv = MenuItemCompat.getActionView(menu.findItem(R.id.menu_ok));
            okv.setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView) okv.findViewById(R.id.TextView_menu_title);
            titleTextView.setText(R.string.menu_done);
            okv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    menu.performIdentifierAction(R.id.menu_ok, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("GuestListActivity", "onDestroy()");
        super.onDestroy();
    }

    /**
     * Consumes the first press of the search key and a long press of the menu key, so neither
     * reaches the default handling; all other keys pass to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both the up arrow and done close the screen; no save step runs here because each add and
     * remove is sent to the server as it happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("GuestListActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_ok:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the presenter so that callbacks arriving while paused skip UI updates, until
     * onResume attaches it again; dismissing the dialog leaves none showing over the paused
     * screen.
     */
    @Override
    protected void onPause() {
        Logger.logLine("GuestListActivity", "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        getPresenter().attach(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("GuestListActivity", "onResume()");
        getPresenter().attach(this);
    }

    /**
     * Writes the same keys that onCreate reads back when savedInstanceState is non-null; the guest
     * list itself is not saved and is reloaded by bindViews.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("GuestListActivity", "onSaveInstanceState()");
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIdWithComma);
        outState.putString(STRING_EXTRA_SCHEDULE_ID, scheduleId);
        outState.putString(STRING_EXTRA_MEMBER_ID, memberId);
        outState.putBoolean(BOOLEAN_EXTRA_IS_ME, isMe);
        outState.putString(STRING_EXTRA_MEMBER_NAME, memberName);
        outState.putBoolean(BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE, hasAdminPrivilege);
        outState.putBoolean(IS_PAST_EVENT, isPastEvent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the presenter made in onCreate; if it is null, a new detached one is created, and it
     * does no work until attach is called.
     */
    private GuestPresenter getPresenter() {
        if (presenter == null) {
            presenter = new GuestPresenter();
        }
        return presenter;
    }

    /**
     * An inner class, so GuestListActivity.this in its callbacks is the activity that created it;
     * callbacks compare that with instance to tell whether this activity is still the current one.
     * The activity field holds the attached screen, or null while paused.
     */
    class GuestPresenter {
        private Activity activity;

        /**
         * Returns false with no UI when detached. When offline it also stops the progress
         * indicator and refresh spinner, clears requestInProgress and shows a no-network dialog,
         * so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("GuestListActivity", "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
                if (instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
                Bundle b = new Bundle(2);
                b.putString(DIALOG_TITLE, activity.getResources()
                        .getString(R.string.network_not_available_title));
                b.putString(DIALOG_MESSAGE, activity.getResources()
                        .getString(R.string.network_not_available_msg));
                instance.showCustomDialog(DIALOG_DEFAULT, b);
                return false;
            }
            return true;
        }

        /**
         * Fetches the guests for scheduleId and memberId and shows them. trackView decides whether
         * a successful load logs a guest_viewed event: the first load and pull-to-refresh pass
         * true, while the reload after an add or remove passes false. The flag is set before the
         * attach and network checks, and each early exit clears it again so a later call is not
         * blocked.
         */
        void loadGuestList(final boolean trackView) {
            Logger.logMessage("GuestListActivity", "loadGuestList()");

            if (instance.requestInProgress) {
                return;
            }

            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();
            // Retrofit delivers these callbacks on the main thread on Android, so they update
            // views directly, but they may arrive after the screen has paused.
            Call<GuestListResponse> call = RequestManager.getInstance()
                    .getViewScheduleService(activity).getGuests(instance.scheduleId, instance.memberId);
            // The call is recorded in the activity's networkCalls collection, and the callbacks
            // remove it on every path that reaches cleanup.
            instance.networkCalls.add(call);
            call.enqueue(new Callback<GuestListResponse>() {
                @Override
                public void onFailure(Call<GuestListResponse> call, Throwable t) {
                    // When the originating activity is still current but detached, this only
                    // undoes bookkeeping (indicator, flag, spinner and tracked call) and shows
                    // nothing.
                    if (instance == GuestListActivity.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }
                    instance.hideProgressIndicator();
                    Logger.logMessage("GuestListActivity", "loadGuestList(): ERROR Case");
                    // A cancelled call ends quietly after the cleanup above, without an error
                    // dialog.
                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle b = new Bundle(2);
                    b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                    b.putString(DIALOG_MESSAGE, instance.getResources()
                            .getString(R.string.network_error));
                    instance.showCustomDialog(DIALOG_DEFAULT, b);
                }

                @Override
                public void onResponse(Call<GuestListResponse> call, Response<GuestListResponse> response) {
                    if (instance == GuestListActivity.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    // The flag is cleared before the body is handled, so a later load is accepted
                    // even if this response ends in an error.
                    instance.requestInProgress = false;
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage("GuestListActivity", "loadGuestList(): Success Case");
                    // On an HTTP error, the message is taken from the server's error body if
                    // possible; it falls back to the generic network error text when the body
                    // cannot be parsed or holds no error.
                    if (response == null || !response.isSuccessful()) {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("GuestListActivity", "loadGuestList(): Un-success " +
                                    "Case: " + response.message());

                            CommonResponse ret = ResponseParser.parseCommonResponse(response.errorBody());
                            if (ret != null && ret.error != null) {
                                Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                                Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                                showMessageText(ret.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("GuestListActivity", "loadGuestList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }

                    // A successful response with no body only stops the indicator, and the list
                    // stays as it was.
                    GuestListResponse ret = response.body();
                    if (ret == null) {
                        instance.hideProgressIndicator();
                        return;
                    }

                    // The body's own status decides success, separately from the HTTP code; any
                    // value other than 200 shows the body's error message if there is one and
                    // leaves the list unchanged.
                    if (ret.status == 200) {
                        Logger.logMessage("GuestListActivity", "Guest list downloaded");

                        // Starts as an empty list, so a null or empty server list still gives the
                        // adapter a non-null list while the empty-list message is shown.
                        ArrayList<Guest> guests = new ArrayList<>();
                        if ((ret.guests != null) && (ret.guests.size() > 0)) {
                            instance.findViewById(R.id.TextView_empty_list_msg)
                                    .setVisibility(View.GONE);
                            guests = ret.guests;
                        } else {
                            instance.findViewById(R.id.TextView_empty_list_msg)
                                    .setVisibility(View.VISIBLE);
                        }

                        // The first success creates and sets the adapter; later successes swap its
                        // list, which redraws every row.
                        if (instance.adapter == null) {
                            instance.adapter = new GuestAdapter(guests);
                            instance.recyclerView.setAdapter(instance.adapter);
                        } else {
                            instance.adapter.setGuests(guests);
                        }

                        if (trackView) {
                            AnalyticsEvents.logItemClick(activity, "guest", "guest_viewed",
                                    "TeamId: " + instance.teamIdWithComma + ", EventId: " + instance.scheduleId);
                        }
                        instance.hideProgressIndicator();
                    } else {
                        Logger.logMessage("GuestListActivity", "loadGuestList(): Success Case: error case");

                        if (ret.error != null) {
                            Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                            Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                            showMessageText(ret.error.msg);
                        }
                        instance.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Deletes the guest matching the given first and last name; it is called only from the
         * delete button of the confirmation dialog. On the offline path the flag is reset inside
         * isNetworkAvailable, so this method just returns.
         */
        void removeGuest(String firstName, String lastName) {
            Logger.logLine("GuestListActivity", "removeGuest()");
            if (instance.requestInProgress) {
                return;
            }

            instance.requestInProgress = true;

            if (activity == null) {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            instance.showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance()
                    .getViewScheduleService(activity)
                    .removeGuest(instance.scheduleId, instance.memberId, firstName, lastName);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (instance == GuestListActivity.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("GuestListActivity", "removeGuest(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle b = new Bundle(2);
                    b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                    b.putString(DIALOG_MESSAGE, instance.getResources()
                            .getString(R.string.network_error));
                    instance.showCustomDialog(DIALOG_DEFAULT, b);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (instance == GuestListActivity.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    // Cleared before the success branch because that branch calls loadGuestList,
                    // which would return at once while the flag is still set.
                    instance.requestInProgress = false;
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }
                    instance.hideProgressIndicator();
                    Logger.logMessage("GuestListActivity", "removeGuest(): Success Case");
                    if (response == null || !response.isSuccessful()) {
                        if (response != null) {
                            Logger.logMessage("GuestListActivity", "removeGuest(): Un-success Case: " + response.message());

                            CommonResponse ret = ResponseParser.parseCommonResponse(response.errorBody());
                            if (ret != null && ret.error != null) {
                                Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                                Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                                showMessageText(ret.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("GuestListActivity", "removeGuest(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }

                    CommonResponse ret = response.body();
                    if (ret == null) {
                        return;
                    }

                    // On success, a toast is shown, the two MainApplication flags are set, a
                    // guest_delete event is logged and the list is reloaded without a view event.
                    if (ret.status == 200) {
                        Logger.logMessage("GuestListActivity", "removeGuest() : success 200");

                        ToastUtils.show(R.string.guest_deleted_successfully, instance, false);
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        AnalyticsEvents.logItemClick(activity, "guest", "guest_delete",
                                "TeamId: " + instance.teamIdWithComma + ", EventId: " + instance.scheduleId);
                        loadGuestList(false);
                    } else {
                        Logger.logMessage("GuestListActivity", "removeGuest(): Success Case: error case");

                        if (ret.error != null) {
                            Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                            Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                            showMessageText(ret.error.msg);
                        }
                    }
                }
            });
        }

        /**
         * Reads the two name fields trimmed, so "  Ann " is sent as "Ann". An empty first or last
         * name shows a prompt dialog and stops before any request. These checks run even while
         * another request is outstanding; only after them is the in-progress flag tested.
         */
        void addGuest() {
            Logger.logLine("GuestListActivity", "addGuest()");

            final String firstName = instance.firstNameField.getText().toString().trim();
            if (TextUtils.isEmpty(firstName)) {
                Bundle b = new Bundle(2);
                b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                b.putString(DIALOG_MESSAGE, instance.getResources()
                        .getString(R.string.enter_first_name));
                instance.showCustomDialog(DIALOG_DEFAULT, b);
                return;
            }

            final String lastName = instance.lastNameField.getText().toString().trim();
            if (TextUtils.isEmpty(lastName)) {
                Bundle b = new Bundle(2);
                b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                b.putString(DIALOG_MESSAGE, instance.getResources()
                        .getString(R.string.enter_last_name));
                instance.showCustomDialog(DIALOG_DEFAULT, b);
                return;
            }

            if (instance.requestInProgress) {
                return;
            }

            instance.requestInProgress = true;

            if (activity == null) {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            instance.showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance()
                    .getViewScheduleService(activity)
                    .addGuest(instance.scheduleId, instance.memberId, firstName, lastName);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (instance == GuestListActivity.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }
                    instance.hideProgressIndicator();
                    Logger.logMessage("GuestListActivity", "addGuest(): ERROR Case");
                    if (call.isCanceled()) {
                        return;
                    }

                    Bundle b = new Bundle(2);
                    b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                    b.putString(DIALOG_MESSAGE, instance.getResources()
                            .getString(R.string.network_error));
                    instance.showCustomDialog(DIALOG_DEFAULT, b);
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // If this screen is no longer the current instance, the reply is dropped
                    // without touching any state.
                    if (instance != GuestListActivity.this) {
                        return;
                    } else if (activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                        return;
                    }
                    instance.networkCalls.remove(call);
                    // Cleared before the success branch for the same reason as in removeGuest: the
                    // reload after a new guest would otherwise be rejected.
                    instance.requestInProgress = false;
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }
                    instance.hideProgressIndicator();
                    Logger.logMessage("GuestListActivity", "addGuest(): Success Case");
                    if (response == null || !response.isSuccessful()) {
                        if (response != null) {
                            Logger.logMessage("GuestListActivity", "addGuest(): Un-success Case: " + response.message());

                            CommonResponse ret = ResponseParser.parseCommonResponse(response.errorBody());
                            if (ret != null && ret.error != null) {
                                Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                                Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                                showMessageText(ret.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("GuestListActivity", "addGuest(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }

                    CommonResponse ret = response.body();
                    if (ret == null) {
                        return;
                    }

                    if (ret.status == 200) {
                        Logger.logMessage("GuestListActivity", "addGuest() : success 200");
                        // Clears both fields and returns focus to the first name, so another guest
                        // can be typed straight away.
                        instance.lastNameField.setText(null);
                        instance.firstNameField.setText(null);
                        instance.firstNameField.requestFocus();

                        ToastUtils.show(R.string.guest_added_successfully, instance, false);
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        AnalyticsEvents.logItemClick(activity, "guest", "guest_add",
                                "TeamId: " + instance.teamIdWithComma + ", EventId: " + instance.scheduleId);
                        loadGuestList(false);
                    } else {
                        Logger.logMessage("GuestListActivity", "addGuest(): Success " +
                                "Case: error case");

                        if (ret.error != null) {
                            Logger.logMessage("GuestListActivity", "code = " + ret.error.code);
                            Logger.logMessage("GuestListActivity", "msg = " + ret.error.msg);
                            showMessageText(ret.error.msg);
                        }
                    }
                }
            });
        }

        /**
         * Pass the activity to allow UI work, or null to make callbacks and new actions skip it.
         */
        void attach(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Builds an alert from a Bundle that must hold both the title and message keys; otherwise it
     * logs and shows nothing. With DIALOG_DELETE_CONFIRM true, it offers delete and cancel, and
     * delete passes the bundle's guest names to removeGuest. A missing flag reads as false and
     * gives a plain OK button. Any earlier dialog is dismissed before the new one is shown, so
     * only one is tracked.
     */
    private void showCustomDialog(final int id, final Bundle bundle) {
        if (bundle == null || !bundle.containsKey(instance.DIALOG_TITLE) ||
                !bundle.containsKey(instance.DIALOG_MESSAGE)) {
            Logger.logMessage("GuestListActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Swallows the first search key press while the dialog is open, matching onKeyDown.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true; // Pretend we processed it
                }
                return false;
            }
        });

        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));
        switch (id) {
            case DIALOG_DEFAULT: {
                if (bundle.getBoolean(DIALOG_DELETE_CONFIRM)) {
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GuestListActivity.this.dialog.dismiss();
                            getPresenter().removeGuest(bundle.getString(GUEST_FNAME),
                                    bundle.getString(GUEST_LNAME));
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GuestListActivity.this.dialog.dismiss();
                        }
                    });
                } else {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GuestListActivity.this.dialog.dismiss();
                        }
                    });
                }
                break;
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the add panel only when editing is allowed, then wires the list, pull-to-refresh, the
     * name fields and the add button. It ends by starting the first load with a view event, which
     * works because onCreate has already attached the presenter.
     */
    private void bindViews() {
        Logger.logLine("GuestListActivity", "bindViews()");

        if(!isPastEvent && (isMe || hasAdminPrivilege)) {
            findViewById(R.id.RelativeLayout_add_guest).setVisibility(View.VISIBLE);
        }

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Tells the refresh layout whether the list can still scroll up; returning true blocks the
        // pull-to-refresh gesture. For example, with 5 rows, the first fully visible row at
        // position 0 and the first child's top at 0, all three tests fail, so it returns false and
        // a pull starts a refresh. With the first fully visible row at position 3, it returns
        // true. With no adapter, the count is taken as 0.
        swipeRefreshLayout.setOnChildScrollUpListener(
                new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
                    @Override
                    public boolean canScrollUp() {
                        int count = 0;
                        if(adapter != null) {
                            count = adapter.getItemCount();
                        }
                        return ((count != 0 &&
                                layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                                (count == 0 &&
                                layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                                (layoutManager.getChildAt(0) != null &&
                                layoutManager.getChildAt(0).getTop() > 0));
                    }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("GuestListActivity", "onRefresh()");
                getPresenter().loadGuestList(true);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        firstNameField = (EditText) findViewById(R.id.EditText_first_name);
        lastNameField = (EditText) findViewById(R.id.EditText_last_name);

        // Hides the keyboard on any touch of the list; returning false lets the list still handle
        // the touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardAndRestore(instance, firstNameField);
                return false;
            }
        });

        // The keyboard is hidden before addGuest reads the name fields.
        findViewById(R.id.Button_add_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboardAndRestore(instance, firstNameField);
                getPresenter().addGuest();
            }
        });

        UiUtils.hideKeyboardAndRestore(instance, firstNameField);
        getPresenter().loadGuestList(true);
    }

    /**
     * The subtitle uses the member name when one is given, otherwise the "me" string when isMe is
     * true, and is left unset when neither applies.
     */
    private void initActionBarItems() {
        Logger.logMessage("GuestListActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!TextUtils.isEmpty(memberName)) {
            getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.with_x), memberName));
        } else {
            if (isMe) {
                getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.with_x),
                        getResources().getString(R.string.me)));
            }
        }
    }

    /**
     * Holds the guest list by reference; setGuests replaces it whole.
     */
    private class GuestAdapter extends RecyclerView.Adapter<GuestViewHolder> {

        ArrayList<Guest> guests;
        GuestAdapter(ArrayList<Guest> guests) {
            this.guests = guests;
        }

        /**
         * The delete listener is set again on every bind, so a recycled row asks about the guest
         * it now shows. A click opens a confirmation whose bundle carries that guest's first and
         * last names, and the dialog's delete button sends them to removeGuest.
         */
        @Override
        public void onBindViewHolder(GuestViewHolder holder, int position) {
            final Guest guest = guests.get(position);
            holder.nameText.setText(guest.getFullName());
            if(!instance.isPastEvent && (instance.isMe || instance.hasAdminPrivilege)) {
                holder.removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle(5);
                        b.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                        b.putString(DIALOG_MESSAGE,
                                String.format(instance.getResources().getString(R.string.want_to_delete_guest),
                                        guest.getFullName()));
                        b.putString(GUEST_FNAME, guest.firstName);
                        b.putString(GUEST_LNAME, guest.lastName);
                        b.putBoolean(DIALOG_DELETE_CONFIRM, true);
                        instance.showCustomDialog(DIALOG_DEFAULT, b);
                    }
                });
            }
        }

        @Override
        public GuestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_for_custom_params_list, parent, false);
            return new GuestViewHolder(v);
        }

        public void setGuests(ArrayList<Guest> guests) {
            this.guests = guests;
            notifyDataSetChanged();
        }

        /**
         * Returns zero for a null list.
         */
        @Override
        public int getItemCount() {
            if(guests == null) {
                return 0;
            } else {
                return guests.size();
            }
        }
    }

    /**
     * Static, so it reads the editing flags through instance; the trash icon is shown or hidden
     * once, when the row view is created, not on each bind.
     */
    private static class GuestViewHolder extends RecyclerView.ViewHolder {

        ImageView removeIcon;
        TextView nameText;

        GuestViewHolder(View v) {
            super(v);
            removeIcon = (ImageView) v.findViewById(R.id.ImageView_remove);
            if(!instance.isPastEvent && (instance.isMe || instance.hasAdminPrivilege)) {
                removeIcon.setVisibility(View.VISIBLE);
                removeIcon.setImageDrawable(instance.getResources()
                        .getDrawable(R.drawable.trash_grey));
            } else {
                removeIcon.setVisibility(View.GONE);
            }
            nameText = (TextView) v.findViewById(R.id.TextView_param_name);
        }
    }
}
