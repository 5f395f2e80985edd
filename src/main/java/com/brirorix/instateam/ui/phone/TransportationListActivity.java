/*
 * Shows the transports of one schedule in a pull-to-refresh list and lets users open, call, text,
 * edit or delete them. Schedule and team values arrive by intent or saved state. onResume attaches
 * the activity to a CarPoolRequests object and starts a load. Network callbacks post the parsed
 * list to MessageHandler, which rebuilds the adapter's items on the main thread. The helper
 * listeners in this package reach the running screen through the static instance and share its
 * single dialog field and loading flag.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.CarPoolUser;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransportationListActivity extends BaseActivity {

    // /////////////////////////////////////////////////////////////////////////
    // static members
    // /////////////////////////////////////////////////////////////////////////

    static final String STRING_EXTRA_SCHEDULE_ID = "TransportationListActivity#STRING_EXTRA_SCHEDULE_ID";
    /**
     * Intent extra keys; the same keys are reused as saved-state keys in onSaveInstanceState and
     * onCreate.
     */
    static final String STRING_EXTRA_TEAM_NAME = "TransportationListActivity#STRING_EXTRA_TEAM_NAME";
    static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = "TransportationListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    static final String HAS_PRIVILEGE = "TransportationListActivity#HAS_PRIVILEGE";
    static final String PRIVILEGE = "TransportationListActivity#PRIVILEGE";
    static final String DIALOG_TITLE = "TransportationListActivity#DIALOG_TITLE";
    static final String DIALOG_MESSAGE = "TransportationListActivity#DIALOG_MESSAGE";
    static final String DELETE_TRANSPORT_ID = "TransportationListActivity#DELETE_TRANSPORT_ID";
    static final String FINISH_ACTIVITY = "TransportationListActivity#FINISH_ACTIVITY";
    /**
     * Dialog id read only by showCustomDialog, kept apart from the handler message codes below.
     */
    static final int DIALOG_ALERT_DIALOG_ONLY = 1;
    /**
     * Message codes handled by MessageHandler, one to rebuild the list and one to stop the swipe
     * spinner.
     */
    static final int UPDATE_CAR_POOL_MEMBER_LIST = 0;
    static final int RESET_PULLDOWN_REFRESH = 1;
    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    static final int VIEW_TYPE_CAR_POOL_MEMBER = 2;
    static final int VIEW_TYPE_SECTION_TITLE = 3;

    /**
     * Set in onCreate and cleared in onDestroy; request callbacks and the option listeners reach
     * the screen through this field rather than holding their own reference.
     */
    static TransportationListActivity instance = null;

    // /////////////////////////////////////////////////////////////////////////
    // private members and UI components
    // /////////////////////////////////////////////////////////////////////////

    private CarPoolRequests requests;
    /**
     * Created in onCreate on the main thread, so messages posted from network callbacks are
     * handled on the main thread.
     */
    private MessageHandler handler;
    /**
     * These package-visible fields are read by the option and save listeners in this package.
     */
    String scheduleId; // from Intent
    String teamIdWithComma; // from Intent
    private String teamName; // from Intent
    boolean hasPrivilege; // from Intent
    int privilege; // from Intent
    private CarPoolListResponse carPoolList;
    private CustomRecyclerView recyclerView;
    private CarPoolAdapter adapter;
    private NpaLinearLayoutManager layoutManager;
    /**
     * The one dialog slot shared by every dialog this screen and its listeners show; each new
     * dialog dismisses the old one first, and onPause dismisses what is left.
     */
    AlertDialog dialog;
    private ImageLoader imageLoader;
    /**
     * True while a list load or edit is in flight; refreshCarPoolList and
     * editTransportForCarpooling skip work while it is set, and the request callbacks clear it.
     */
    private boolean loading = false;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Recomputed on each list update from the current user's row; together with hasPrivilege it
     * decides whether edit and delete are offered.
     */
    boolean isAdmin = false;

    // /////////////////////////////////////////////////////////////////////////
    // public interface methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("TransportationListActivity", "onCreateOptionsMenu()");
        // Clearing leaves the action bar with no menu items, only the up arrow set in
        // initActionBar.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("TransportationListActivity", "onOptionsItemSelected()");
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("TransportationListActivity", "onCreate()");
        setContentView(R.layout.activity_transportation_list);
        // Set here because the request callbacks, the handler and the row listeners reach the
        // screen only through instance.
        instance = this;
        handler = new MessageHandler(this);
        requests = new CarPoolRequests();
        // Both sources use the same keys; on first launch, missing extras leave the strings null,
        // hasPrivilege false and privilege 0.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                scheduleId = intent
                        .getStringExtra(STRING_EXTRA_SCHEDULE_ID);
                teamName = intent.getStringExtra(STRING_EXTRA_TEAM_NAME);
                teamIdWithComma = intent
                        .getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                hasPrivilege = intent.getBooleanExtra(HAS_PRIVILEGE, false);
                privilege = intent.getIntExtra(PRIVILEGE, 0);
            }
        } else {
            scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
            teamName = savedInstanceState.getString(STRING_EXTRA_TEAM_NAME);
            teamIdWithComma = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            hasPrivilege = savedInstanceState.getBoolean(HAS_PRIVILEGE, false);
            privilege = savedInstanceState.getInt(PRIVILEGE);
        }
        // bindViews needs the layout set above; the list stays empty until onResume loads it.
        bindViews();
        initActionBar();
        loadBannerAd((AdView)findViewById(R.id.ad_view));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("TransportationListActivity", "onPause()");
        // A dialog left open is closed here so it is not shown over another screen.
        if (dialog != null) dialog.dismiss();
        // Detaching makes pending callbacks skip their UI work, and new requests stop early until
        // onResume attaches again.
        getRequests().setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("TransportationListActivity", "onResume()");
        getRequests().setActivity(this);
        // Each return to the screen reloads the list, not only the first start.
        refreshCarPoolList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the intent-derived values are saved; the list itself is fetched again in onResume.
        outState.putString(STRING_EXTRA_SCHEDULE_ID, scheduleId);
        outState.putString(STRING_EXTRA_TEAM_NAME, teamName);
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIdWithComma);
        outState.putBoolean(HAS_PRIVILEGE, hasPrivilege);
        outState.putInt(PRIVILEGE, privilege);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer activity may already have replaced instance; clearing only this activity's own
        // reference keeps that one from being wiped.
        if (instance == this) instance = null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Package methods and classes
    // /////////////////////////////////////////////////////////////////////////

    final void showCustomDialog(int dialogId, Bundle dialogArgs) {

        // Shows a dialog only when the bundle holds both a title and a message; otherwise it just
        // logs. With DIALOG_ALERT_DIALOG_ONLY, a DELETE_TRANSPORT_ID entry gives yes and no
        // buttons, and yes sends the delete. Without that entry there is a single OK button that
        // also finishes the screen when FINISH_ACTIVITY is true. Any other id gets no buttons.
        Logger.logLine("TransportationListActivity", "showCustomDialog");

        if (dialogArgs != null
                && dialogArgs.containsKey(instance.DIALOG_TITLE)
                && dialogArgs.containsKey(instance.DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The first press of the search key is consumed so it does not act on this dialog.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                            && (event.getRepeatCount() == 0)) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setTitle(dialogArgs.getString(DIALOG_TITLE));
            builder.setMessage(dialogArgs
                    .getString(DIALOG_MESSAGE));
            if (dialogId == DIALOG_ALERT_DIALOG_ONLY) {
                if(dialogArgs.containsKey(DELETE_TRANSPORT_ID)) {
                    // The id is read from the bundle when yes is tapped, so the delete targets the
                    // row that opened this dialog.
                    builder.setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {// yes
                                    TransportationListActivity.this.dialog.dismiss();
                                    getRequests()
                                    .deleteTransport(dialogArgs.getString(DELETE_TRANSPORT_ID));
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    TransportationListActivity.this.dialog.dismiss();
                                }
                            });
                } else{
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    TransportationListActivity.this.dialog.dismiss();
                                    // getBoolean gives false when FINISH_ACTIVITY is absent, so
                                    // ordinary error dialogs only close.
                                    if (dialogArgs
                                            .getBoolean(FINISH_ACTIVITY))
                                        finish();
                                }
                            });
                }
            }
            // The dialog field holds one dialog at a time; the previous one is dismissed first.
            if (dialog != null) dialog.dismiss();
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // Also reached when either key is missing, not only for a null bundle.
            Logger.logMessage("TransportationListActivity", "showCustomDialog(): bundle is null");
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // private methods
    // /////////////////////////////////////////////////////////////////////////
    private void bindViews() {
        Logger.logMessage("TransportationListActivity", "bindViews()");
        // The adapter starts with an empty list so the view has an adapter before the first load
        // arrives.
        recyclerView = (CustomRecyclerView)findViewById(
                R.id.recycler_view_transportation_list);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout)findViewById(
                R.id.swipe_refresh_layout_transportation_list);
        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        adapter = new CarPoolAdapter(this, items);
        recyclerView.setAdapter(adapter);
        // Tells the swipe layout whether the list can still scroll up, so pull-to-refresh starts
        // only at the top.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int itemCount = 0;
                if (adapter != null) itemCount = adapter.getItemCount();
                // True when the first fully visible row is not row 0, or when the first child's
                // top lies below the list's top. For example, with rows present and row 3 the
                // first fully visible, it returns true and a pull scrolls instead of refreshing.
                if ((itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                        (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0)) {
                    return true;
                }
                return false;
            }
        });
        // A pull goes through refreshCarPoolList, which drops it when a load is already running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("TransportationListActivity", "onRefresh()");
                refreshCarPoolList();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    /**
     * The library's shared loader is fetched once and kept in the field.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Loading, an empty address and failure all show the same person icon. Images are cached in
     * memory and on disk and drawn as circles with a light gray border of width 1. A new options
     * object is built on each row bind.
     */
    private DisplayImageOptions buildDisplayOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1));
        return builder.build();
    }

    /**
     * Creates the shared CarPoolRequests lazily; onCreate normally has already made one.
     */
    final CarPoolRequests getRequests() {
        if (requests == null) {
            requests = new CarPoolRequests();
        }
        return requests;
    }

    private void initActionBar() {
        Logger.logMessage("TransportationListActivity", "initActionbarItems()");
        // Shows the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void refreshCarPoolList() {
        Logger.logMessage("TransportationListActivity", "refreshCarPoolList()");
        // While a load or edit is running, the new refresh is dropped and only the swipe spinner
        // is stopped.
        if (instance.loading == true) {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The swipe spinner stops at once; progress for the load is shown by the indicator that
        // loadCarPoolList turns on.
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        instance.loading = true;
        getRequests().loadCarPoolList();
    }

    // /////////////////////////////////////////////////////////////////////////
    // inner classes
    // /////////////////////////////////////////////////////////////////////////

    public static class CarPoolRequests {

        /**
         * Set by setActivity from onResume and onPause, so it is null while the screen is paused;
         * requests started while it is null stop at once.
         */
        private Activity activity;

        /**
         * Returns false with no dialog when detached. When offline it clears the loading flag, the
         * progress indicator and the swipe spinner and shows the network dialog, so callers only
         * need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) return false;
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("TransportationListActivity", "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();
                instance.loading = false;
                instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                instance.showCustomDialog(DIALOG_ALERT_DIALOG_ONLY, bundle);
                return false;
            }
            return true;
        }

        /**
         * Deletes one transport of the current schedule and reloads the list when the server
         * reports status 200. Unlike the other two requests, it does not look at the loading flag
         * before sending.
         */
        public void deleteTransport(String transportId) {
            Logger.logLine("TransportationListActivity", "deleteTransport()");
            // When detached the delete is not sent; loading and both spinners are reset instead.
            if (activity == null) {
                instance.loading = false;
                instance.hideProgressIndicator();
                instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                return;
            }
            // When this returns false, isNetworkAvailable has already reset the UI state and shown
            // a dialog.
            if (!isNetworkAvailable()) return;
            instance.showProgressIndicator();
            final Call<CommonResponse> deleteTransport = RequestManager.getInstance()
                    .getCarPoolUsersService(activity).deleteTransport(instance.scheduleId, transportId);
            // The call is added to networkCalls here and removed again in both callbacks.
            instance.networkCalls.add(deleteTransport);
            deleteTransport.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                        Response<CommonResponse> response) {
                    // Runs when the screen was paused but this object is still its current
                    // requests. The shared flag and spinners are reset so a later refresh is not
                    // blocked, then the next check stops further work.
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                    Logger.logMessage("TransportationListActivity", "deleteTransport(): Success Case");
                    // Success has two levels: the HTTP call must succeed and the body's own status
                    // must be 200; a body with another status shows its error message when it has
                    // one.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TransportationListActivity", "Transport deleted");

                                ToastUtils.showToast(R.string.transport_deleted, activity, false);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                // The reload calls loadCarPoolList directly, bypassing
                                // refreshCarPoolList's check; loading was already cleared above.
                                instance.getRequests().loadCarPoolList();
                            } else {
                                Logger.logMessage("TransportationListActivity", "deleteTransport(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TransportationListActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TransportationListActivity", "msg = " + commonResponse.error.msg);
                                    instance.showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }
                    } else { // request is un-successful
                        // For HTTP failures the error body is parsed for a server message; if none
                        // can be read, the generic network error is shown.
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TransportationListActivity", "deleteTransport(): Un-success Case: "+ response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("TransportationListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("TransportationListActivity", "msg = " + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TransportationListActivity", "deleteTransport(): Un-success Case");
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.hideProgressIndicator();
                    instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                    Logger.logMessage("TransportationListActivity", "deleteTransport(): ERROR Case");
                    // A cancelled call fails quietly; only other failures show the network error
                    // dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error));
                        instance.showCustomDialog(DIALOG_ALERT_DIALOG_ONLY, bundle);
                    }
                }
            });
        }

        /**
         * Sends the edited name, phone and open seats for one transport. The loading flag is set
         * before the checks and cleared on each early return. If a load is already in flight, this
         * edit returns at once without sending anything.
         */
        public void editTransportForCarpooling(HashMap<String, String> params) {
            Logger.logLine("TransportationListActivity", "editTransportForCarpooling()");
            if (instance.loading == true) return;
            instance.loading = true;
            if (activity == null) {
                instance.loading = false;
                return;
            }
            if (!isNetworkAvailable()) {
                instance.loading = false;
                return;
            }
            instance.showProgressIndicator();
            final Call<CommonResponse> updateTransportForCarpooling = RequestManager.
                    getInstance()
                    .getCarPoolUsersService(activity)
                    .editTransport(UiUtils.removeNullValues(params));
            instance.networkCalls.add(updateTransportForCarpooling);
            updateTransportForCarpooling.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                        Response<CommonResponse> response) {
                    // Unlike the other two requests, the edit callbacks do not post
                    // RESET_PULLDOWN_REFRESH.
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    Logger.logMessage("TransportationListActivity", "editTransportForCarpooling(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // On status 200 the list is reloaded so the edited row shows its new
                            // values; other statuses keep the current rows and show the server
                            // message when present.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("TransportationListActivity", "Transport edit success.");
                                ToastUtils.showToast(R.string.transportation_edited_successfully, instance, false);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                instance.getRequests().loadCarPoolList();
                            } else {
                                Logger.logMessage("TransportationListActivity", "editTransportForCarpooling(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("TransportationListActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("TransportationListActivity", "msg = " + commonResponse.error.msg);
                                    instance.showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }
                    } else { // request is un-successful
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TransportationListActivity", "editTransportForCarpooling(): Un-success Case: "+ response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("TransportationListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("TransportationListActivity", "msg = " + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            } else {
                                // Edit failures use the update-specific error text instead of the
                                // generic network error.
                                instance.showMessageRes(R.string.network_error_carpool_update_failed);
                            }
                        } else {
                            Logger.logMessage("TransportationListActivity", "editTransportForCarpooling(): Un-success Case");
                            instance.showMessageRes(R.string.network_error_carpool_update_failed);
                        }
                    }
                }
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.hideProgressIndicator();
                    Logger.logMessage("TransportationListActivity", "editTransportForCarpooling(): ERROR Case");
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,instance.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error_carpool_update_failed));
                        instance.showCustomDialog(DIALOG_ALERT_DIALOG_ONLY, bundle);
                    }
                }
            });
        }

        /**
         * Fetches the transports for scheduleId and posts the result to MessageHandler, which
         * updates the adapter; this method does not touch the adapter itself.
         */
        public void loadCarPoolList() {
            Logger.logLine("TransportationListActivity", "loadCarPoolList()");
            if (activity == null) {
                instance.loading = false;
                instance.hideProgressIndicator();
                instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                return;
            }
            // When this returns false, the loading flag set by refreshCarPoolList has already been
            // cleared.
            if (!isNetworkAvailable()) return;
            instance.showProgressIndicator();
            final Call<CarPoolListResponse> carPoolList = RequestManager.getInstance().getCarPoolUsersService(activity).getCarPoolList(instance.scheduleId);
            instance.networkCalls.add(carPoolList);
            carPoolList.enqueue(new Callback<CarPoolListResponse>() {
                @Override
                public void onResponse(Call<CarPoolListResponse> call,
                        Response<CarPoolListResponse> response) {
                    // The service is reset on every response, successful or not, before the
                    // detached check; the failure callback skips this reset.
                    RequestManager.getInstance().resetCarPoolUsersService();
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                    Logger.logMessage("TransportationListActivity", "loadCarPoolList(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CarPoolListResponse carPoolListResponse = response.body();
                        if (carPoolListResponse != null) {
                            if (carPoolListResponse.status == 200) {
                                Logger.logMessage("TransportationListActivity", "Carpool list loaded");
                                // arg1 carries the status to MessageHandler: 200 here, or the
                                // error code below. The handler treats an empty list as "no
                                // transports" only when it sees 200.
                                Message message = instance.handler.obtainMessage(UPDATE_CAR_POOL_MEMBER_LIST, carPoolListResponse);
                                message.arg1 = 200;
                                instance.handler.sendMessage(message);
                            } else {
                                Logger.logMessage("TransportationListActivity","loadCarPoolList(): Success Case: error case");
                                if (carPoolListResponse.error != null) {
                                    Logger.logMessage("TransportationListActivity", "code = "+ carPoolListResponse.error.code);
                                    Logger.logMessage("TransportationListActivity", "msg = "+ carPoolListResponse.error.msg);
                                    // A body with another status but with an error object is still
                                    // posted, so the handler rebuilds the rows from it. Without an
                                    // error object nothing is posted and the current rows stay.
                                    Message message = instance.handler.obtainMessage(UPDATE_CAR_POOL_MEMBER_LIST, carPoolListResponse);
                                    message.arg1 = carPoolListResponse.error.code;
                                    instance.handler.sendMessage(message);
                                    instance.showMessageText(carPoolListResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }
                    } else { // request is un-successful
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TransportationListActivity", "loadCarPoolList(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("TransportationListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("TransportationListActivity", "msg = " + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TransportationListActivity","loadCarPoolList(): Un-success Case");
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
                @Override
                public void onFailure(Call<CarPoolListResponse> call, Throwable t) {
                    if (instance != null && instance.requests == CarPoolRequests.this && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null) return;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.hideProgressIndicator();
                    instance.handler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
                    Logger.logMessage("TransportationListActivity", "loadCarPoolList(): ERROR Case");
                    // A cancelled call fails quietly; only other failures show the network error
                    // dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,instance.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error));
                        instance.showCustomDialog(DIALOG_ALERT_DIALOG_ONLY, bundle);
                    }
                }
            });
        }

        /**
         * Receives this from onResume and null from onPause; the callbacks test it against null to
         * know whether the screen is showing.
         */
        public void setActivity(Activity a) {
            activity = a;
        }

    }

    /**
     * Applies network results on the handler's thread; the weak reference and the instance check
     * make it ignore messages that arrive after the screen is gone.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public MessageHandler(Activity a) {
            activityRef = new WeakReference<Activity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine("TransportationListActivity", "CustomHandler: handleMessage()");
            if (msg != null) {
                // Both checks are needed: the weak reference empties once the activity is
                // collected, and instance is cleared in onDestroy.
                if (activityRef.get() == null || instance == null) {
                    Logger.logLine("TransportationListActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                    return;
                }
                switch (msg.what) {
                // Only stops the swipe spinner; the progress indicator is handled by the
                // callbacks.
                case RESET_PULLDOWN_REFRESH:
                    Logger.logLine("TransportationListActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                    if (instance.swipeRefreshLayout != null) instance.swipeRefreshLayout.setRefreshing(false);
                    break;
                case UPDATE_CAR_POOL_MEMBER_LIST:
                    Logger.logLine("TransportationListActivity", "CustomHandler: handleMessage(): UPDATE_CAR_POOL_MEMBER_LIST");
                    // The body is stored both on the activity and on the application object, so
                    // the application keeps the latest list after this screen closes.
                    instance.carPoolList = (CarPoolListResponse)msg.obj;
                    int errorCode = msg.arg1;
                    ArrayList<ListItem> items = new ArrayList<ListItem>();
                    Resources r = activityRef.get().getResources();
                    ((MainApplication)instance.getApplication()).carPoolList = instance.carPoolList;
                    // Reset before scanning the rows, so in the empty branch below isAdmin is
                    // still false and the message depends on hasPrivilege alone.
                    instance.isAdmin = false;
                    // A status-200 load with no transports shows a message whose OK button closes
                    // the screen; items stays empty, so the adapter is cleared too.
                    if (errorCode == 200 && instance.carPoolList != null && (instance.carPoolList.transports == null || instance.carPoolList.transports.isEmpty())) {
                        Bundle bundle = new Bundle(3);
                        bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                        bundle.putBoolean(FINISH_ACTIVITY, true);
                        if (!instance.isAdmin && !instance.hasPrivilege) {
                            bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.empty_msg_transportation_member));
                        } else {
                            bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.empty_msg_transportation_admin));
                        }
                        instance.showCustomDialog(DIALOG_ALERT_DIALOG_ONLY, bundle);
                    } else if (instance.carPoolList != null && instance.carPoolList.transports != null && !instance.carPoolList.transports.isEmpty()) {
                        // A header with the count comes first. For example, three transports give
                        // four items: the header ending in "(3)", then three member rows.
                        items.add(instance.new ListItem(r.getString(R.string.transportation) + " (" + instance.carPoolList.transports.size() + ")"));
                        for (CarPoolUser user : instance.carPoolList.transports) {
                            // memberType is overwritten on each row before it is added.
                            user.memberType = 4;
                            items.add(instance.new ListItem(user));
                            // Once a row of the current user with admin set is found, isAdmin
                            // stays true for the rest of the scan.
                            if (!instance.isAdmin && user.isMemberIsYou()) instance.isAdmin = user.admin;
                        }
                    }
                    // The existing adapter gets the new list; a new adapter is built only when
                    // none exists.
                    if (instance.adapter != null) {
                        instance.adapter.setItems(items);
                        instance.adapter.notifyDataSetChanged();
                    } else {
                        instance.adapter = new CarPoolAdapter(activityRef.get(), items);
                        instance.recyclerView.setAdapter(instance.adapter);
                    }
                    // For this path the progress indicator is hidden only after the rows are in
                    // place.
                    instance.refreshOptionsMenu();
                    instance.hideProgressIndicator();
                    break;
                }
            }
        }

    }

    /**
     * Shows two kinds of row, a section title and a member row, chosen by whether a ListItem has a
     * user. Member rows wire their own tap, long-press and menu listeners on every bind, because
     * holders are recycled between items.
     */
    static class CarPoolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private ArrayList<ListItem> items;
        private Activity activity;
        public CarPoolAdapter(Activity activity, ArrayList<ListItem> items) {
            this.items = items;
            this.activity = activity;
        }
        /**
         * Keeps the given list itself rather than a copy, and notifies the view.
         */
        public void setItems(ArrayList<ListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (items == null) return 0;
            return items.size();
        }
        @Override
        public int getItemViewType(int position) {
            // Rows with a user are member rows; rows built from a title alone are section headers.
            if (items.get(position).user != null) return VIEW_TYPE_CAR_POOL_MEMBER;
            else return VIEW_TYPE_SECTION_TITLE;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListItem item = items.get(position);
            // Null entries are skipped, which leaves the recycled view showing its previous
            // content.
            if (item == null) return;
            Resources resources = activity.getResources();
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder)holder).titleView.setText(item.title);
            } else if (holder instanceof MemberViewHolder) {
                final MemberViewHolder memberViewHolder = (MemberViewHolder)holder;
                // The current user's own row has no menu and its image does not open; because
                // views are recycled, the else branch must restore both.
                if(item.user.isMemberIsYou()){
                    memberViewHolder.overflowIcon.setVisibility(View.INVISIBLE);
                    memberViewHolder.overflowIcon.setOnClickListener(null);
                    memberViewHolder.personImage.setOnClickListener(null);
                    memberViewHolder.personImage.setClickable(false);
                } else {
                    memberViewHolder.overflowIcon.setVisibility(View.VISIBLE);
                    // A new menu listener on each bind ties the menu to the item now in this
                    // holder.
                    memberViewHolder.overflowIcon.setOnClickListener(new MemberOptionsListener(this, item, memberViewHolder));
                    memberViewHolder.personImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The full image opens only when bigImage is set and the row is not a
                            // transport.
                            if(!TextUtils.isEmpty(item.user.bigImage) && !item.user.isTransport())
                                UiUtils.showFullImageScreen(instance, item.user.bigImage);
                        }
                    });
                }
                memberViewHolder.nameView.setText(item.user.getFullName());
                memberViewHolder.distanceView.setVisibility(View.INVISIBLE);
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(
                        memberViewHolder.personImage, false);
                // set to default images and initials
                memberViewHolder.initialsView.setVisibility(View.GONE);
                // Every member row gets the same bundled drawable through the loader, drawn with
                // the circle options; ImageFailListener handles a failed load.
                instance.getImageLoader().displayImage(
                        "drawable://2131232538",
                        imageViewAware, instance.buildDisplayOptions(),
                        new ImageFailListener(instance, imageViewAware));
                // Driving
                String driving = resources
                        .getString(R.string.open_seats_info);
                // Fills the seat text with total, taken and open seats. For example, totalSeats 5
                // and openSeats 2 give "5", "3" and "2", in that order.
                driving = String.format(driving, ""+ item.user.totalSeats, (item.user.totalSeats - item.user.openSeats) + "", item.user.openSeats + "");
                memberViewHolder.drivingView.setText(driving);
                // set visibilities
                memberViewHolder.drivingView.setVisibility(View.VISIBLE);
                // Only the seat line is shown; the other status lines and the distance stay hidden
                // on these rows.
                memberViewHolder.needRideView.setVisibility(View.GONE);
                memberViewHolder.passengerView.setVisibility(View.GONE);
                memberViewHolder.otherView.setVisibility(View.GONE);
                // on-click listener
                memberViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in the order driver, transport, assigned; the first match
                        // decides which id the assignment screen receives, and a row matching none
                        // does nothing.
                        if(item.user.isDriver()) {
                            Intent intent = new Intent(
                                    instance,
                                    CarpoolAssignmentActivity.class);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", instance.teamIdWithComma);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", instance.teamName);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", instance.scheduleId);
                            intent.putExtra("CarpoolAssignmentActivity#DRIVER_ID", item.user.id);
                            intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", instance.privilege);
                            intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", instance.isAdmin || instance.hasPrivilege);
                            instance.startActivity(intent);
                        } else if(item.user.isTransport()) {
                            Intent intent = new Intent(
                                    instance,
                                    CarpoolAssignmentActivity.class);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", instance.teamIdWithComma);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", instance.teamName);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", instance.scheduleId);
                            intent.putExtra("CarpoolAssignmentActivity#TRANSPORT_ID", item.user.id);
                            intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", instance.privilege);
                            intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", instance.isAdmin || instance.hasPrivilege);
                            instance.startActivity(intent);
                        } else if(item.user.isAssigned()) {
                            Intent intent = new Intent(
                                    instance,
                                    CarpoolAssignmentActivity.class);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", instance.teamIdWithComma);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", instance.teamName);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", instance.scheduleId);
                            intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", instance.privilege);
                            // An assigned row passes its driverId when set and otherwise its
                            // transportId, never both.
                            if(!TextUtils.isEmpty(item.user.driverId))
                                intent.putExtra("CarpoolAssignmentActivity#DRIVER_ID", item.user.driverId);
                            else if(!TextUtils.isEmpty(item.user.transportId))
                                intent.putExtra("CarpoolAssignmentActivity#TRANSPORT_ID", item.user.transportId);
                            intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", instance.isAdmin || instance.hasPrivilege);
                            instance.startActivity(intent);
                        }
                    }
                });
                memberViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press acts like tapping the menu icon; on the current user's row
                        // the icon has no listener, so nothing opens. Returning false lets the
                        // view handle the long press as well.
                        memberViewHolder.overflowIcon.performClick();
                        return false;
                    }
                });
                memberViewHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touching a row hides the keyboard; returning false keeps taps and long
                        // presses working.
                        UiUtils.hideKeyboard(instance, memberViewHolder.rootView);
                        return false;
                    }
                });
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is created from the first parent's context and reused afterwards.
            if (inflater == null) inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_CAR_POOL_MEMBER) {
                View v = inflater.inflate(
                        R.layout.row_car_pool_member, parent, false);
                return new MemberViewHolder(v);
            } else if (viewType == VIEW_TYPE_SECTION_TITLE) {
                // building the break
                View v = inflater.inflate(
                        R.layout.list_title_bold_gray_bg, parent, false);
                return new TitleViewHolder(v);
            } else {
                // Any view type other than the two above is an error, reported with the type
                // number.
                throw new RuntimeException(instance.getResources()
                        .getString(R.string.exception_no_view_type)
                        + " : " + viewType);
            }
        }
        // holder for the title
        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TitleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }
        // holder for the member
        static class MemberViewHolder extends RecyclerView.ViewHolder {
            /**
             * rootView is the whole row; OptionsDialogListener replays its click to open the
             * assignment screen.
             */
            public View rootView;
            public TextView nameView;
            public TextView distanceView;
            public ImageView personImage;
            public TextView drivingView;
            public TextView needRideView;
            public TextView passengerView;
            public TextView otherView;
            public TextView initialsView;
            public ImageView overflowIcon;
            public MemberViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nameView = (TextView) itemView.findViewById(R.id.TextView_car_pool_member_name);
                distanceView = (TextView) itemView.findViewById(R.id.TextView_car_pool_distance);
                drivingView = (TextView) itemView.findViewById(R.id.TextView_car_pool_driving);
                personImage = (ImageView) itemView.findViewById(R.id.image_view_person_image);
                overflowIcon = (ImageView) itemView.findViewById(R.id.ImageView_list_overflow);
                needRideView = (TextView) itemView.findViewById(R.id.TextView_car_pool_need_ride);
                passengerView = (TextView) itemView.findViewById(R.id.TextView_car_pool_passenger);
                otherView = (TextView) itemView.findViewById(R.id.TextView_car_pool_other);
                initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }
    }

    /**
     * An inner class, so rows are created through an activity instance; each constructor sets
     * exactly one of title and user.
     */
    public class ListItem {
        public String title;
        public CarPoolUser user;
        public ListItem(String title) {
            this.title = title;
        }
        public ListItem(CarPoolUser user) {
            this.user = user;
        }
    }
}
