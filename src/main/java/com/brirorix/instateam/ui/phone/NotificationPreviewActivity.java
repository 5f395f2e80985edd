/*
 * Shows a single notification that is fetched from a server by its id, with buttons to open the
 * related content in the home screen, list recent notifications, or dismiss. onCreate reads the
 * id, the type and a hide-recent flag from saved state or from the launching intent, wires the
 * buttons, and asks the inner loader to fetch the details. The loader checks the network and
 * enqueues a Retrofit call; its callbacks either fill in the message and date views or switch to
 * an empty-message view and report the error. onPause clears the loader's Activity reference and
 * onResume restores it, and callbacks that arrive while it is null only stop the progress
 * indicator and drop the call. The scheduleId returned by the server decides whether the
 * view-detail button and the refresh menu item are offered.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.NotificationDetailResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.PatchedTextView;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for one notification. It keeps the notification id, type and hide-recent flag across
 * recreation, and holds the last loaded scheduleId, the current alert dialog and one loader that
 * the lifecycle callbacks attach and detach.
 */
public class NotificationPreviewActivity extends BaseActivity {


    /**
     * Holds this instance once created. Button listeners, the progress overrides and the
     * loader callbacks all go through this field, so they act on the instance that owns them.
     */
    private NotificationPreviewActivity activeInstance;

    /**
     * Set only from a successful response's details, and may be null or empty. It is not saved in
     * onSaveInstanceState, so after recreation it stays null until the reload started in onCreate
     * sets it again.
     */
    private String scheduleId;
    /**
     * 0 selects the preference type "11" and home tab 3 when View detail is pressed; any other
     * value selects "5" and tab 1. Reads default to 1 when the key is absent.
     */
    private int notificationType;

    /**
     * The dialog currently shown, if any. showCustomDialog dismisses the previous one before
     * replacing it, so only the latest dialog is tracked here.
     */
    private AlertDialog dialog;

    /**
     * Created in onCreate and otherwise lazily by getLoader, so every path here uses the same
     * loader instance.
     */
    private NotificationDetailLoader loader;

    /**
     * Id sent to the server. onCreate finishes the activity when it is null or empty, so the
     * loading and menu code below can assume it is set.
     */
    private String notificationId;
    /**
     * When true, a successful load hides the recent-notifications button with GONE; otherwise that
     * button is made visible.
     */
    private boolean hideRecentButton = false;

    /**
     * Wires the three buttons. It must run after activeInstance is assigned in onCreate, because
     * every listener reaches the activity through that field.
     */
    private void setupButtons() {

        activeInstance.findViewById(R.id.Button_recent_notifications)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the recent-notifications list and finishes this screen, so Back
                        // from that list does not return here.
                        Intent i = new Intent(activeInstance,
                                RecentNotificationsActivity.class);
                        activeInstance.startActivity(i);
                        activeInstance.finish();
                    }
                });

        activeInstance.findViewById(R.id.Button_view_detail)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Stores the scheduleId and a type code in preferences before starting
                        // HomeActivity. HomeActivity is expected to read them there rather than
                        // from intent extras. The scheduleId may be null if no load has succeeded
                        // yet, but the button is only made visible once a non-empty id arrives.
                        PreferenceStore.setNotificationId(scheduleId);
                        // Example: notificationType 0 stores "11" here and selects tab 3 below. A
                        // value of 1, which is also the default when the extra was missing, stores
                        // "5" and selects tab 1.
                        if (notificationType == 0)
                            PreferenceStore.setNotificationType("11");
                        else
                            PreferenceStore.setNotificationType("5");

                        Intent i = new Intent(activeInstance,
                                HomeActivity.class);
                        // SINGLE_TOP with NEW_TASK, plus the clear-task and change-tab extras, let
                        // HomeActivity decide how to reset its stack and which tab to show. Unlike
                        // the recent button, this listener does not finish the preview.
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(HomeActivity.EXTRA_CLEAR_TASK, true);
                        i.putExtra(HomeActivity.EXTRA_CHANGE_TAB, true);
                        if (notificationType == 0) {
                            i.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 3);

                        } else {

                            // Both static flags are set only on the non-zero type path, just
                            // before tab 1 is requested.
                            MainApplication.flagT = true;
                            MainApplication.flagU = true;

                            i.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 1);
                        }
                        activeInstance.startActivity(i);
                    }
                });


        // Dismiss only finishes the screen. Unlike Back and Up, it never starts HomeActivity.
        activeInstance.findViewById(R.id.Button_dismiss)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activeInstance.finish();
                    }
                });
    }

    /**
     * Called from onPause so that no dialog outlives the window it belongs to. The dialog field
     * keeps its reference, and showCustomDialog overwrites it later.
     */
    private void dismissActiveDialog() {
        Logger.logLine("NotificationPreviewActivity", "dismissActiveDialog()");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Recreates the loader if the field is null. A loader made here has no activity attached until
     * setActivity is called, so callers set it first.
     */
    private NotificationDetailLoader getLoader() {
        if (loader == null) {
            loader = new NotificationDetailLoader();
        }
        return loader;
    }

    /**
     * Turns on the Up arrow, whose press onOptionsItemSelected handles as android.R.id.home.
     */
    private void setupActionBar() {

        Logger.logMessage("NotificationPreviewActivity", "initActionbarItems()");

        // configure the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds an alert dialog from the title and message strings in the bundle. Type 1 adds an OK
     * button that dismisses it, and any other type shows no button. A null bundle logs and returns
     * without showing anything.
     */
    private void showCustomDialog(int type, final Bundle bundle) {

        if (bundle == null) {
            Logger.logMessage("NotificationPreviewActivity",
                    "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                NotificationPreviewActivity.this);

        // Consumes only the first Search key press (repeat count 0) while the dialog is up.
        // Repeats and all other keys fall through to the default handling.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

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

        alertDialog.setTitle(bundle
                .getString("NotificationPreviewActivity#DIALOG_TITLE"));

        alertDialog.setMessage(bundle
                .getString("NotificationPreviewActivity#DIALOG_MESSAGE"));

        if (type == 1) {

            alertDialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses through the outer field rather than the callback
                            // parameter. Both refer to this dialog, because the field is assigned
                            // just before show().
                            NotificationPreviewActivity.this.dialog.dismiss();
                        }
                    });
        }

        // Closes any earlier dialog first, so two error dialogs from back-to-back failures never
        // stack.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Does not show the dialog once the activity is finishing. A window cannot be attached
        // then, and the dialog field keeps its previous value.
        if ((activeInstance != null) && (!activeInstance.isFinishing())) {

            dialog = alertDialog.create();

            // A touch outside closes the dialog as well as the OK button.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }

    }

    /**
     * Extends the base indicator by also hiding this layout's own progress bar. The loader calls
     * it on every finished request, and before a no-network dialog.
     */
    @Override
    protected void hideProgressIndicator() {
        super.hideProgressIndicator();

        activeInstance.findViewById(R.id.ProgressBar_please_wait)
                .setVisibility(View.GONE);
    }

    /**
     * ***********************************************************************
     * * Life cycle methods..
     * ************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("NotificationPreviewActivity", "onCreate()");

        setContentView(R.layout.activity_notification_preview);

        // Must be assigned before setupButtons and before any load, because listeners, progress
        // overrides and loader callbacks all dereference this field.
        activeInstance = this;

        loader = new NotificationDetailLoader();

        loader.setActivity(this);

        // State restored after recreation takes precedence over the intent, so a notification type
        // or id changed by rotation is not re-read from the original extras.
        if (savedInstanceState != null) {
            notificationId = savedInstanceState
                    .getString("NotificationPreviewActivity#NOTIFICATION_ID");
            hideRecentButton = savedInstanceState
                    .getBoolean("NotificationPreviewActivity#HIDE_RECENT_NOTIFICATION_BUTTON");

            notificationType = savedInstanceState
                    .getInt("NotificationPreviewActivity#NOTIFICATION_TYPE", 1);
        } else {
            Intent intent = getIntent();

            if (intent != null) {
                if (intent.getExtras() != null) {
                    notificationId = intent
                            .getExtras()
                            .getString("NotificationPreviewActivity#NOTIFICATION_ID");
                    hideRecentButton = intent
                            .getExtras()
                            .getBoolean(
                                    "NotificationPreviewActivity#HIDE_RECENT_NOTIFICATION_BUTTON");

                    notificationType = intent.getExtras().getInt(
                            "NotificationPreviewActivity#NOTIFICATION_TYPE", 1);
                }
            }
        }

        // Without an id there is nothing to request. Finishing here also skips the action bar,
        // button wiring, the load and the ad request.
        if (TextUtils.isEmpty(notificationId)) {
            finish();
            return;
        }

        // initialize the other required items
        setupActionBar();
        setupButtons();

        // getLoader returns the loader created above, and it is re-attached before the first
        // request because loadNotificationDetail returns early when no activity is set.
        getLoader().setActivity(this);
        getLoader().loadNotificationDetail(notificationId);

        // The banner ad is requested independently of the notification load and is not tied to its
        // result.
        AdView adView = (AdView) findViewById(R.id.ad_view);
        // Request for Ads
        loadBannerAd(adView);

    }

    /**
     * Rebuilt whenever refreshOptionsMenu is called after a load. It is cleared first so the
     * refresh item is never added twice.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("NotificationPreviewActivity",
                "onCreateOptionsMenu()");

        menu.clear();

        // the refresh item is offered only while no notification is shown
        if (TextUtils.isEmpty(scheduleId)) {
            // The Dismiss button is visible only after a successful load with details. Refresh is
            // therefore offered when scheduleId is empty and the content is hidden, e.g. after a
            // failure, an error status or missing details.
            if ((activeInstance != null)
                    && (!activeInstance.findViewById(R.id.Button_dismiss)
                    .isShown())) {
                getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("NotificationPreviewActivity", "onDestroy()");
        // Resets the notification detail service held by the shared RequestManager before the
        // activity is torn down.
        RequestManager.getInstance().resetNotificationDetailService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {

        switch (pKeyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Handles only the first Back press, ignoring auto-repeat. When the app is not
                // otherwise running, HomeActivity is started in a new task so that leaving this
                // screen does not exit to nothing.
                if (pKeyEvent.getRepeatCount() == 0) {

                    if (!PreferenceStore.isAppRunning()) {
                        Intent i = new Intent(activeInstance, HomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(HomeActivity.EXTRA_CLEAR_TASK, true);
                        startActivity(i);
                    }
                    finish();
                }
                break;
        }
        // The event is still passed to the superclass after this handling.
        return super.onKeyDown(pKeyCode, pKeyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("NotificationPreviewActivity",
                "onOptionsItemSelected()");

        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                // Up behaves like Back: it starts HomeActivity only when the app is not already
                // running, then always finishes.
                if (!PreferenceStore.isAppRunning()) {
                    Intent i = new Intent(activeInstance, HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra(HomeActivity.EXTRA_CLEAR_TASK, true);
                    startActivity(i);
                }
                finish();
                break;

            case R.id.menu_refresh:
                // Load notification detail again
                getLoader().setActivity(this);
                // Re-attaches the loader before retrying with the same id, because a loader left
                // detached would return without sending a request.
                getLoader().loadNotificationDetail(notificationId);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("NotificationPreviewActivity", "onPause()");
        // Detaching makes any callback that arrives while paused take its early branch, which
        // stops the progress indicator and drops the call but leaves the content views as they
        // were.
        getLoader().setActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("NotificationPreviewActivity", "onResume()");
        // Re-attaches after a pause. A response delivered during the pause is not replayed, so the
        // refresh item is the way to reload if the views stayed empty.
        getLoader().setActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the three inputs under the same keys onCreate reads, so a recreated screen
        // reloads the same notification with the same button and type behaviour.
        outState.putString("NotificationPreviewActivity#NOTIFICATION_ID",
                notificationId);

        outState.putBoolean(
                "NotificationPreviewActivity#HIDE_RECENT_NOTIFICATION_BUTTON",
                hideRecentButton);

        outState.putInt("NotificationPreviewActivity#NOTIFICATION_TYPE",
                notificationType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Mirrors hideProgressIndicator by also showing this layout's progress bar. It is called just
     * before the request is enqueued.
     */
    @Override
    protected void showProgressIndicator() {
        super.showProgressIndicator();

        activeInstance.findViewById(R.id.ProgressBar_please_wait)
                .setVisibility(View.VISIBLE);
    }

    /** ************************************************************************
     * Loader implementation for Notification Detail
     * ************************************************************************
     */

    /**
     * Handles the server interactions, parses response and update views
     *
     */
    public class NotificationDetailLoader {

        /**
         * The attached activity, or null while paused. Null makes loadNotificationDetail return
         * early and callbacks skip all view updates.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Checks the network availability and activity object and notifies user
         * via dialog if necessary
         */
        private boolean checkNetwork() {

            // A detached loader reports no network without showing anything.
            if (activity == null) {
                return false;
            }

            // When the network is unavailable, stops any progress indicator and shows an OK dialog
            // with the network-unavailable title and message. Returning false keeps the request
            // from being sent.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("NotificationPreviewActivity",
                        "isNetworkAvailable(): No N/w Available");
                activeInstance.hideProgressIndicator();

                Bundle bundle = new Bundle(2);
                bundle.putString(
                        "NotificationPreviewActivity#DIALOG_TITLE",
                        activity.getResources().getString(
                                R.string.network_not_available_title));
                bundle.putString(
                        "NotificationPreviewActivity#DIALOG_MESSAGE",
                        activity.getResources().getString(
                                R.string.network_not_available_msg));
                activeInstance.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Sends one request for the notification detail and updates the outer activity's views
         * when it completes. Nothing is sent when the loader is detached or the network check
         * fails; in the latter case a dialog has already been shown.
         */
        public void loadNotificationDetail(String notfId) {

            Logger.logMessage("NotificationPreviewActivity",
                    "loadNotificationDetail()");

            if (activity == null) {
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            // Shown before enqueueing, and hidden again on every callback path, including the
            // detached ones.
            activeInstance.showProgressIndicator();

            Call<NotificationDetailResponse> call = RequestManager.getInstance()
                    .getNotificationDetailService(activity).getNotificationDetail(notfId);
            // The call is recorded in the activity's networkCalls and removed again in each
            // callback path.
            activeInstance.networkCalls.add(call);

            call.enqueue(new Callback<NotificationDetailResponse>() {


                // Network or conversion failure. When detached it only hides progress and removes
                // the call. When attached it also shows an error dialog, unless the call was
                // cancelled, and switches to the empty-message layout.
                @Override
                public void onFailure(Call<NotificationDetailResponse> call, Throwable t) {

                    // Runs only while detached. The next check then returns, so the removal and
                    // hiding below run once per callback either way.
                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    activeInstance.networkCalls.remove(call);

                    activeInstance.hideProgressIndicator();

                    Logger.logMessage("NotificationPreviewActivity",
                            "loadNotificationDetail(): failure Case");

                    // The error dialog is skipped when call.isCanceled() is true. The empty-state views
                    // below are switched on either way.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(
                                "NotificationPreviewActivity#DIALOG_TITLE",
                                activeInstance.getResources().getString(
                                        R.string.app_name));
                        bundle.putString(
                                "NotificationPreviewActivity#DIALOG_MESSAGE",
                                activeInstance
                                        .getResources()
                                        .getString(
                                                R.string.network_error_notification_detail_request_failed));

                        activeInstance.showCustomDialog(1, bundle);
                    }

                    // Hides buttons, divider and message with INVISIBLE so the layout keeps their
                    // space, and shows the empty-message text in its place.
                    activeInstance.findViewById(R.id.Button_view_detail)
                            .setVisibility(View.INVISIBLE);
                    activeInstance.findViewById(R.id.Button_dismiss)
                            .setVisibility(View.INVISIBLE);
                    activeInstance.findViewById(R.id.Button_recent_notifications)
                            .setVisibility(View.INVISIBLE);
                    activeInstance.findViewById(R.id.View_line).setVisibility(
                            View.INVISIBLE);
                    activeInstance.findViewById(R.id.TextView_notification_info)
                            .setVisibility(View.INVISIBLE);

                    activeInstance.findViewById(R.id.TextView_empty_msg)
                            .setVisibility(View.VISIBLE);

                    // Rebuilds the menu so the refresh item appears now that the Dismiss button is
                    // no longer shown.
                    activeInstance.refreshOptionsMenu();
                }

                // An HTTP-successful response is judged by the status field in its body. Details
                // lead to the content layout. Missing details, or a non-200 body status, lead to
                // the empty layout, with an error message in the status case. An unsuccessful HTTP
                // response is reported from its error body.
                @Override
                public void onResponse(Call<NotificationDetailResponse> call,
                              Response<NotificationDetailResponse> response) {

                    // Detached branch: progress is stopped, the menu rebuilt and the call removed,
                    // but the response body is ignored.
                    if (activeInstance != null && activity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.refreshOptionsMenu();
                        activeInstance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    activeInstance.networkCalls.remove(call);

                    Logger.logMessage("NotificationPreviewActivity",
                            "loadNotificationDetail(): Success Case");

                    // A successful response whose body is null matches no branch below. The views
                    // then keep their current state, and only the final progress hide and menu
                    // rebuild run.
                    if (response != null && response.isSuccessful()) {

                        NotificationDetailResponse result = response.body();

                        if (result != null) {

                            // Status is read from the body, not the HTTP code. For example, HTTP
                            // 200 with a body status of 404 goes to the error branch.
                            if (result.status == 200) {

                                Logger.logMessage(
                                        "NotificationPreviewActivity",
                                        "loadNotificationDetail(): Success Case : 200");

                                if (result.details != null) {

                                    // Stored before the emptiness check, so an empty id both hides
                                    // View detail here and leaves the refresh item eligible in
                                    // onCreateOptionsMenu.
                                    scheduleId = result.details.scheduleId;

                                    // GONE removes the View detail button from layout entirely
                                    // when there is no schedule to open, unlike INVISIBLE on the
                                    // error paths.
                                    if (TextUtils
                                            .isEmpty(result.details.scheduleId)) {
                                        activeInstance
                                                .findViewById(R.id.Button_view_detail)
                                                .setVisibility(View.GONE);
                                    } else {
                                        activeInstance
                                                .findViewById(R.id.Button_view_detail)
                                                .setVisibility(View.VISIBLE);
                                    }

                                    if (hideRecentButton) {
                                        activeInstance
                                                .findViewById(
                                                        R.id.Button_recent_notifications)
                                                .setVisibility(View.GONE);
                                    } else {
                                        activeInstance
                                                .findViewById(
                                                        R.id.Button_recent_notifications)
                                                .setVisibility(View.VISIBLE);
                                    }

                                    activeInstance.findViewById(R.id.Button_dismiss)
                                            .setVisibility(View.VISIBLE);
                                    activeInstance.findViewById(R.id.View_line)
                                            .setVisibility(View.VISIBLE);

                                    // The cast assumes the layout's notification-info view is a
                                    // PatchedTextView.
                                    PatchedTextView messageTV = (PatchedTextView) activeInstance
                                            .findViewById(R.id.TextView_notification_info);

                                    messageTV.setVisibility(View.VISIBLE);

                                    ArrayList<String> changeList = result.details.changes;

                                    // With a non-empty change list the HTML has a header, a bold
                                    // italic heading and the list; otherwise only the header is
                                    // shown.
                                    if ((changeList != null)
                                            && (!changeList.isEmpty())) {

                                        StringBuilder changes = new StringBuilder(
                                                1);

                                        // Example: changes ["A", "B"] gives len 2, and the loop
                                        // builds "* A<br>* B". The separator is skipped after
                                        // index 1, so no trailing break follows the last entry.
                                        int len = result.details.changes.size();

                                        for (int i = 0; i < len; ++i) {
                                            changes.append("* ");
                                            changes.append(result.details.changes
                                                    .get(i));

                                            if (i != (len - 1))
                                                changes.append("<br>");
                                        }

                                        // The message and changes are placed into HTML as received
                                        // and rendered with Html.fromHtml, so any tags they
                                        // contain are interpreted.
                                        messageTV
                                                .setText(Html
                                                        .fromHtml("<html><h4>"
                                                                + result.details.message
                                                                + "</h4>"
                                                                + "<b><i>"
                                                                + activeInstance
                                                                .getResources()
                                                                .getString(
                                                                        R.string.changes)
                                                                + ":</i></b><br>"
                                                                + changes
                                                                .toString()
                                                                + "</html>"));
                                    } else {
                                        messageTV
                                                .setText(Html
                                                        .fromHtml("<html><h4>"
                                                                + result.details.message
                                                                + "</h4></html>"));
                                    }

                                    // The sentAt string is shown as received, without formatting.
                                    TextView dateTV = (TextView) activeInstance
                                            .findViewById(R.id.TextView_notification_sentAt);

                                    dateTV.setVisibility(View.VISIBLE);

                                    dateTV.setText(result.details.sentAt);

                                    activeInstance.findViewById(
                                            R.id.TextView_empty_msg)
                                            .setVisibility(View.GONE);
                                } else {
                                    // Status 200 without details is shown as empty. No message is
                                    // displayed and the menu is rebuilt only at the end.
                                    activeInstance
                                            .findViewById(R.id.Button_view_detail)
                                            .setVisibility(View.INVISIBLE);
                                    activeInstance
                                            .findViewById(R.id.Button_dismiss)
                                            .setVisibility(View.INVISIBLE);
                                    activeInstance
                                            .findViewById(R.id.Button_recent_notifications)
                                            .setVisibility(View.INVISIBLE);
                                    activeInstance
                                            .findViewById(R.id.View_line)
                                            .setVisibility(View.INVISIBLE);
                                    activeInstance
                                            .findViewById(
                                                    R.id.TextView_notification_info)
                                            .setVisibility(View.INVISIBLE);

                                    activeInstance.findViewById(
                                            R.id.TextView_empty_msg)
                                            .setVisibility(View.VISIBLE);
                                }
                            } else {

                                Logger.logMessage("NotificationPreviewActivity",
                                        "loadNotificationDetail(): Success error");

                                // Prefers the server's error text from the body. If the body has
                                // no error object, the generic detail-request-failed string is
                                // used.
                                if (result.error != null) {
                                    Logger.logMessage("NotificationPreviewActivity",
                                            "code = " + result.error.code);
                                    Logger.logMessage("NotificationPreviewActivity",
                                            "msg = " + result.error.msg);

                                    showMessageText(result.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error_notification_detail_request_failed);
                                }

                                activeInstance
                                        .findViewById(R.id.Button_view_detail)
                                        .setVisibility(View.INVISIBLE);
                                activeInstance.findViewById(R.id.Button_dismiss)
                                        .setVisibility(View.INVISIBLE);
                                activeInstance
                                        .findViewById(R.id.Button_recent_notifications)
                                        .setVisibility(View.INVISIBLE);
                                activeInstance.findViewById(R.id.View_line)
                                        .setVisibility(View.INVISIBLE);
                                activeInstance
                                        .findViewById(
                                                R.id.TextView_notification_info)
                                        .setVisibility(View.INVISIBLE);

                                activeInstance.findViewById(
                                        R.id.TextView_empty_msg).setVisibility(
                                        View.VISIBLE);
                            }
                        }
                    } else {

                        // A non-null, non-successful response is logged with its HTTP message,
                        // then reported from its parsed error body.
                        if (response != null) {
                            Logger.logMessage("NotificationPreviewActivity",
                                    "loadNotificationDetail(): Un-success Case: "
                                            + response.message());

                            // Reads the error details from response.errorBody(). A null parse result or a
                            // missing error object falls back to the generic string.
                            CommonResponse result = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if ((result != null) && (result.error != null)) {
                                Logger.logMessage("NotificationPreviewActivity",
                                        "code = " + result.error.code);
                                Logger.logMessage("NotificationPreviewActivity",
                                        "msg = " + result.error.msg);

                                showMessageText(result.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_notification_detail_request_failed);
                            }
                        } else {
                            Logger.logMessage("NotificationPreviewActivity",
                                    "loadNotificationDetail(): Un-success Case");

                            showMessageRes(R.string.network_error_notification_detail_request_failed);
                        }

                        // Every unsuccessful-HTTP case ends in the same empty layout as the
                        // failure and error-status paths.
                        activeInstance.findViewById(R.id.Button_view_detail)
                                .setVisibility(View.INVISIBLE);
                        activeInstance.findViewById(R.id.Button_dismiss)
                                .setVisibility(View.INVISIBLE);
                        activeInstance.findViewById(R.id.Button_recent_notifications)
                                .setVisibility(View.INVISIBLE);
                        activeInstance.findViewById(R.id.View_line).setVisibility(
                                View.INVISIBLE);
                        activeInstance.findViewById(R.id.TextView_notification_info)
                                .setVisibility(View.INVISIBLE);

                        activeInstance.findViewById(R.id.TextView_empty_msg)
                                .setVisibility(View.VISIBLE);

                        activeInstance.refreshOptionsMenu();
                    }
                    // Reached by every attached path, so the indicator is hidden and the menu
                    // rebuilt whatever the outcome.
                    activeInstance.hideProgressIndicator();
                    activeInstance.refreshOptionsMenu();
                }

            });
        }
    }

}
