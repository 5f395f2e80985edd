/*
 * Shows the signup items of one schedule as a checkable list, with a second in-place screen
 * listing one item's details and volunteers. onResume attaches the SignupItemsController and loads
 * the items. A successful load refills checkedIds and uncheckedIds from each item's volunteer flag
 * and hands the items to SignupItemsAdapter. Checkbox taps then move ids between those two lists,
 * and saving sends both lists as comma-joined strings and finishes with RESULT_OK. The
 * controller's activity reference is cleared in onPause, and every network callback returns early
 * while it is null. All confirmation and error dialogs go through showCustomDialog, keyed by an
 * integer id, and only one of them is kept in the dialog field at a time.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ItemsToSignupResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.PatchedTextView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields and helpers such as networkCalls, showProgressIndicator, hideProgressIndicator,
 * showMessageText, showMessageRes, createAlertDialogBuilder, showAlertDialog, loadImage,
 * loadBannerAd and refreshOptionsMenu are not declared in this class, so they come from
 * BaseActivity.
 */
public class RegisterSignupItemsActivity extends BaseActivity {

    /**
     * Serves both as the log tag and as the prefix of every key below, so each key reads like
     * "RegisterSignupItemsActivity#START_TIME".
     */
    private static final String CLASS_NAME = "RegisterSignupItemsActivity";
    /**
     * The launch extras are read in onCreate under these keys, and the same keys store the values
     * in saved instance state, so a caller must build its intent with these exact strings.
     */
    private static final String STRING_EXTRA_SCHEDULE_ID = CLASS_NAME + "#STRING_EXTRA_SCHEDULE_ID";
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = CLASS_NAME + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String STRING_EXTRA_SELECTED_IDS = CLASS_NAME + "#STRING_EXTRA_SELECTED_IDS";
    private static final String START_TIME = CLASS_NAME + "#START_TIME";
    private static final String END_TIME = CLASS_NAME + "#END_TIME";
    private static final String SIGNUP_ITEM_COUNT = CLASS_NAME + "#SIGNUP_ITEM_COUNT";
    private static final String IS_SHOW_POPUP_BEFORE_SIGNUP = CLASS_NAME + "#IS_SHOW_POPUP_BEFORE_SIGNUP";
    private static final String PRIVILEGE = CLASS_NAME + "#PRIVILEGE";
    /**
     * These three keys live only inside the Bundle passed to showCustomDialog. A bundle that lacks
     * the title or message key makes showCustomDialog log and show nothing, and the signup id key
     * carries the item to delete from dialog 108 to dialog 139.
     */
    private static final String DIALOG_TITLE = CLASS_NAME + "#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = CLASS_NAME + "#DIALOG_MESSAGE";
    private static final String DIALOG_SIGNUP_ID = CLASS_NAME + "#DIALOG_SIGNUP_ID";

    private Button saveButton;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout firstScreenLayout;
    private CustomRecyclerView signupListView;
    private CustomRecyclerView detailListView;
    private NpaLinearLayoutManager detailLayoutManager;
    /**
     * Stays null until the first successful load creates it, which is why onSaveButtonClicked and
     * onCreateOptionsMenu check it before use.
     */
    private RegisterSignupItemsActivity.SignupItemsAdapter signupAdapter;
    /**
     * Created by the first showSignupItemDetails call together with detailLayoutManager and then
     * reused. sendSmsToMember and sendMessageToMembers read its rows to build their recipient
     * lists.
     */
    private RegisterSignupItemsActivity.SignupDetailAdapter detailAdapter;

    /**
     * scheduleId comes from the launch intent or saved state and is sent with every load, register
     * and delete request. defaultMessage is refreshed by each successful load and handed to the
     * reminder screen by dialog 83.
     */
    private String scheduleId, defaultMessage;
    private String startTime, endTime;
    /**
     * Never changed here; it is only forwarded unchanged to SignupItemDetailActivity, both from a
     * row tap and from the add menu item.
     */
    private ArrayList<String> selectedIds;
    /**
     * When true, onSaveButtonClicked may stop at confirmation dialog 135 before registering.
     */
    private boolean showPopupBeforeSignup;
    private int signupItemCount;
    /**
     * Launch privilege flags. getPersonMenuItems and sendMessageToMembers test them for 4096 and
     * 8192. The 1024 and 1048576 checks elsewhere use MainApplication.getItemCount() instead of
     * this field.
     */
    private int privilege;
    /**
     * Read from the extra named with TEAM_ID_WITH_COMMA and passed on as-is to the detail and
     * message screens.
     */
    String teamId;

    /**
     * Every successful load clears and refills these lists, so checkbox changes that were not
     * saved are lost on refresh or resume. For example, items A (volunteer) and B (not volunteer)
     * give checked [A] and unchecked [B]. Ticking B then gives checked [A, B] and unchecked [].
     */
    private ArrayList<String> checkedIds = new ArrayList<>(), uncheckedIds = new ArrayList<>();

    /**
     * Set at the start of loadSignupItems and cleared on every exit path: the detached check, no
     * network in isNetworkAvailable, and each callback. While it is true, further loads are
     * dropped.
     */
    private boolean loadingSignupItems = false;
    /**
     * getService creates this lazily, and onCreate also creates it eagerly. onPause and onResume
     * detach and attach the activity on it.
     */
    private RegisterSignupItemsActivity.SignupItemsController service;
    /**
     * True while the item list is shown and false while one item's detail list is shown. Back, Up,
     * the menu contents, the title, and whether a reload reopens a detail all depend on it.
     */
    private boolean showingFirstScreen = true;
    /**
     * Recomputed by each non-empty load. It drives both saveButton and the visibility of the menu
     * save item.
     */
    private boolean hasOpenItems;
    /**
     * Written in onPause and onResume. A FileLoaderAsyncTask that finishes while it is true
     * neither hides the progress indicator nor opens the file.
     */
    private boolean paused;
    /**
     * The single dialog shown by showCustomDialog. Showing another dismisses this one, onPause
     * dismisses it, and the button handlers dismiss through this field.
     */
    AlertDialog dialog;
    private ImageLoader imageLoader;
    private DisplayImageOptions itemImageOptions;
    private DisplayImageOptions personImageOptions;
    /**
     * Adapter position of the person row last tapped in the detail list. A tap on a list row sets
     * it to 0 so the detail opens at the top. showSignupItemDetails scrolls to it after each
     * rebuild.
     */
    int scrollPosition;

    /**
     * Holds the four network operations. Each one checks that an activity is attached, checks the
     * network, shows progress, registers the call in networkCalls and enqueues it, and its
     * callbacks remove the call again before doing any UI work.
     */
    private class SignupItemsController {
        /**
         * Null while the screen is paused. The onResume and onPause handlers set and clear it
         * through setActivity.
         */
        private Activity activity;

        void setActivity(Activity activity) {

            this.activity = activity;
        }

        /**
         * Returns false with no side effects when detached. When offline, it hides progress,
         * clears loadingSignupItems and shows OK-only dialog 1 with the network title and message,
         * so callers only need to return.
         */
        private boolean isNetworkAvailable() {

            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(CLASS_NAME, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                // This matters because loadSignupItems sets the flag before calling this check. If
                // it stayed set, every later load would be refused.
                loadingSignupItems = false;
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Sends scheduleId with checkedIds and uncheckedIds joined by commas. For example, checked
         * [A, B] and unchecked [C] are sent as "A,B" and "C". On status 200 it sets the
         * MainApplication flags and finishes with RESULT_OK; otherwise it shows the server message
         * or a fallback text.
         */
        void registerToSignupItems() {
            Logger.logLine(CLASS_NAME, "registeredToSignupItems()");

            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            // A successful load puts every non-null item into one of the two lists, so both are
            // empty only when no items have been loaded, and then nothing is sent.
            if (checkedIds.isEmpty() && uncheckedIds.isEmpty()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> callback = RequestManager.getInstance().getSignupItemService(activity).registerToSignupItems(scheduleId, TextUtils.join(",", checkedIds.toArray()), TextUtils.join(",", uncheckedIds.toArray()));
            // Adds the call to the inherited networkCalls list. Every callback path below removes
            // it again.
            networkCalls.add(callback);

            callback.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response) {

                    // Runs before the detached check, so the signup service is reset even when the
                    // response arrives after onPause.
                    RequestManager.getInstance().resetSignupItemService();
                    // When detached but not finishing, progress is hidden and the call is removed
                    // before the return below. Once detached, nothing else in this callback runs,
                    // so no result reaches the screen.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): Success Case");

                    // There are three outcomes. An HTTP success with body status 200 finishes the
                    // activity. An HTTP success with another status shows the body's error
                    // message. An HTTP failure parses the error body and falls back to a fixed
                    // string.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse registeredToSignupItemsResponse = response.body();

                        if (registeredToSignupItemsResponse != null) {
                            if (registeredToSignupItemsResponse.status == 200) {
                                Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): Success Case : 200");

                                AnalyticsEvents.logRegisteredToSignup(activity);

                                // Both MainApplication flags are set before finishing, exactly as
                                // after a successful delete.
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;

                                // Back and Up return RESULT_CANCELED, so this is the only path
                                // that reports OK to the launching screen.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): Success Case: error case");
                                if (registeredToSignupItemsResponse.error != null) {
                                    Logger.logMessage(CLASS_NAME, "code = " + registeredToSignupItemsResponse.error.code);
                                    Logger.logMessage(CLASS_NAME, "msg = " + registeredToSignupItemsResponse.error.msg);
                                    showMessageText(registeredToSignupItemsResponse.error.msg);
                                }
                                // Progress is hidden only on the non-200 branch, because the 200
                                // branch ends the activity.
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): Un-success Case: " + response.message());
                            // ResponseParser turns the error body into a CommonResponse. When that
                            // gives null or carries no error, the generic signup failure text is
                            // shown instead.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
                                Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_request_fails);
                            }
                        } else {
                            Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_request_fails);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetSignupItemService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    hideProgressIndicator();

                    Logger.logMessage(CLASS_NAME, "registeredToSignupItems(): ERROR Case");

                    // A cancelled call shows nothing. Any other failure shows OK-only dialog 1
                    // with the signup failure text.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_signup_request_fails));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Fetches the schedule's items and rebuilds checkedIds, uncheckedIds, the visibility of
         * the list, the adapter and MainApplication's item copy. A non-empty signupItemId reopens
         * that item's detail, but only when the detail screen is already showing. Callers are
         * onResume, pull to refresh, a delete (with null) and block or unblock (with the item id).
         */
        void loadSignupItems(final String signupItemId) {
            Logger.logLine(CLASS_NAME, "loadSignupItems()");

            // A load requested while another is still in flight is dropped, along with the
            // signupItemId it carried.
            if (loadingSignupItems) {
                return;
            }
            loadingSignupItems = true;

            // No request will be made and no callback will run, so the flag must be cleared here
            // or later loads would be refused.
            if (activity == null) {
                hideProgressIndicator();
                loadingSignupItems = false;
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            Call<ItemsToSignupResponse> callback = RequestManager.getInstance().getSignupItemService(activity).getItemsToSignup(scheduleId);
            networkCalls.add(callback);

            callback.enqueue(new Callback<ItemsToSignupResponse>() {

                @Override
                public void onResponse(Call<ItemsToSignupResponse> call, final Response<ItemsToSignupResponse> response) {

                    RequestManager.getInstance().resetSignupItemService();
                    // The flag is cleared even on the detached path, so the load in onResume after
                    // the pause is not blocked.
                    if (activity == null && !isFinishing()) {
                        loadingSignupItems = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    // Cleared before the body is handled, so anything started from this response
                    // can load again.
                    loadingSignupItems = false;

                    Logger.logMessage(CLASS_NAME, "loadSignupItems(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        ItemsToSignupResponse signupResponse = response.body();

                        if (signupResponse != null) {
                            if (signupResponse.status == 200) {
                                Logger.logMessage(CLASS_NAME, "loadSignupItems(): Success Case : 200");
                                // The server's volunteer flags are the source of truth, so both
                                // lists are emptied before refilling, and earlier unsaved taps are
                                // discarded.
                                uncheckedIds.clear();
                                checkedIds.clear();

                                defaultMessage = signupResponse.defaultMsg;
                                if (signupResponse.signupItems != null && !signupResponse.signupItems.isEmpty()) {
                                    findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_title_sign_up).setVisibility(View.VISIBLE);
                                    signupListView.setVisibility(View.VISIBLE);
                                    // hasOpenItems turns true for any item the user volunteers
                                    // for, or for any other item whose signup is not closed. For
                                    // example, [not volunteer, closed] plus [not volunteer, open]
                                    // gives true from the second item. If every item is closed and
                                    // none is volunteered, the save button is hidden.
                                    hasOpenItems = false;
                                    for (SignupItem item : signupResponse.signupItems) {
                                        if (item != null) {
                                            if (item.volunteer) {
                                                // A volunteered item goes into checkedIds even when
                                                // its signup is closed, so a save sends it again as
                                                // checked unless the user unticks it.
                                                checkedIds.add(item.signupItemId);
                                                hasOpenItems = true;
                                            } else {
                                                uncheckedIds.add(item.signupItemId);
                                                if (!hasOpenItems) {
                                                    if (!item.signupClosed) {
                                                        hasOpenItems = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //Whether to show save button or not.
                                    if (hasOpenItems) {
                                        saveButton.setVisibility(View.VISIBLE);
                                    } else {
                                        saveButton.setVisibility(View.GONE);
                                    }

                                    // Each response item is wrapped in new SignupItem(item) and
                                    // stored in MainApplication in the same order as the list
                                    // given to the adapter.
                                    ArrayList<SignupItem> items = new ArrayList<>();
                                    for (SignupItem item : signupResponse.signupItems) {
                                        items.add(new SignupItem(item));
                                    }

                                    //Adding Signup items to MainApplication.
                                    ((MainApplication) getApplication()).setSignupItems(items);

                                    //Checking if user have the privilege to send reminder notice for signup item.
                                    if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1048576)) {
                                        findViewById(R.id.Button_send_team_reminder).setVisibility(View.VISIBLE);

                                        //Send reminder button click listener.
                                        findViewById(R.id.Button_send_team_reminder).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                Bundle bundle = new Bundle(2);
                                                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.want_to_sent_signup_reminder));
                                                showCustomDialog(83, bundle);
                                            }
                                        });
                                    } else {
                                        findViewById(R.id.Button_send_team_reminder).setVisibility(View.GONE);
                                    }
                                } else {
                                    // An empty or missing list hides the save button, the title
                                    // and the list, and shows the empty message. It also forces
                                    // the list screen back and clears MainApplication's items, so
                                    // no detail of a vanished item stays open.
                                    saveButton.setVisibility(View.GONE);
                                    findViewById(R.id.TextView_title_sign_up).setVisibility(View.GONE);
                                    findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
                                    signupListView.setVisibility(View.GONE);
                                    setFirstScreenVisibility(true);

                                    //setting null
                                    ((MainApplication) getApplication()).setSignupItems(null);

                                    findViewById(R.id.Button_send_team_reminder).setVisibility(View.GONE);

                                }

                                // The adapter gets the response list itself, which may be null.
                                // Its getItemCount then reports 0.
                                if (signupAdapter != null) {
                                    signupAdapter.setItems(signupResponse.signupItems);
                                    signupAdapter.notifyDataSetChanged();
                                } else {
                                    signupAdapter = new SignupItemsAdapter(signupResponse.signupItems);
                                    signupListView.setAdapter(signupAdapter);
                                }

                                //Reopen the detail screen of the given signup item.
                                if (!TextUtils.isEmpty(signupItemId)) {
                                    if (signupResponse.signupItems != null) {
                                        if (!showingFirstScreen) {
                                            for (SignupItem m : signupResponse.signupItems) {
                                                if (m != null && m.signupItemId != null &&
                                                        m.signupItemId.equals(signupItemId)) {

                                                    showSignupItemDetails(m);
                                                }
                                            }
                                        }
                                    }
                                }

                                hideProgressIndicator();
                                // Rebuilt after every successful 200 load, so the save and add
                                // items built in onCreateOptionsMenu follow the new hasOpenItems
                                // and list visibility.
                                refreshOptionsMenu();
                            } else {
                                Logger.logMessage(CLASS_NAME, "loadSignupItems(): Success Case: error case");
                                if (signupResponse.error != null) {
                                    Logger.logMessage(CLASS_NAME, "code = " + signupResponse.error.code);
                                    Logger.logMessage(CLASS_NAME, "msg = " + signupResponse.error.msg);
                                    showMessageText(signupResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(CLASS_NAME, "loadSignupItems(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
                                Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(CLASS_NAME, "loadSignupItems(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ItemsToSignupResponse> call, Throwable t) {

                    RequestManager.getInstance().resetSignupItemService();
                    if (activity == null && !isFinishing()) {
                        loadingSignupItems = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    loadingSignupItems = false;
                    hideProgressIndicator();

                    Logger.logMessage(CLASS_NAME, "loadSignupItems(): ERROR Case");

                    // A cancelled call shows nothing. Any other failure shows dialog 1 with the
                    // general network error text.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Receives scheduleId, signupItemId and notify ("true" or "false") from dialog 139, with
         * null values stripped again here. Unlike the other operations, it also returns early
         * while the activity is finishing. On 200 it shows a toast and reloads the list.
         */
        void deleteSignupItem(HashMap<String, String> params) {
            Logger.logMessage(CLASS_NAME, "deleteSignupItem()");

            if (activity == null || isFinishing()) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> callback = RequestManager.getInstance().getSignupItemService(activity).deleteSignupItem(UiUtils.removeNullValues(params));
            networkCalls.add(callback);

            callback.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response) {

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(CLASS_NAME, "deleteSignupItem(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse deleteSignupItemResponse = response.body();

                        if (deleteSignupItemResponse != null) {
                            if (deleteSignupItemResponse.status == 200) {
                                Logger.logMessage(CLASS_NAME, "Signup item deleted");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;

                                // Progress is hidden before the reload, and the reload then shows
                                // its own indicator.
                                hideProgressIndicator();

                                ToastUtils.showToast(R.string.signup_item_deleted_msg, RegisterSignupItemsActivity.this, false);

                                // Null means no detail is reopened. The reloaded list no longer
                                // contains the deleted item.
                                loadSignupItems(null);
                            } else {
                                Logger.logMessage(CLASS_NAME, "deleteSignupItem(): Success Case: error case");
                                if (deleteSignupItemResponse.error != null) {
                                    Logger.logMessage(CLASS_NAME, "code = " + deleteSignupItemResponse.error.code);
                                    Logger.logMessage(CLASS_NAME, "msg = " + deleteSignupItemResponse.error.msg);
                                    showMessageText(deleteSignupItemResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage(CLASS_NAME, "deleteSignupItem(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
                                Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_item_deletion_failed);
                            }
                        } else {
                            Logger.logMessage(CLASS_NAME, "deleteSignupItem(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_item_deletion_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(CLASS_NAME, "deleteSignupItem(): ERROR Case");
                    hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_signup_item_deletion_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Blocks or unblocks messaging for one account, sent as a single-element accountIds list.
         * itemName receives the person's first name from the menu handlers and is formatted into
         * the success toast. On success the reload with signupItemId refreshes the detail rows and
         * the blocked icon.
         */
        void blockMessaging(final boolean block, final String accountId, final String itemName, final String signupItemId) {
            Logger.logLine(CLASS_NAME, "blockMemberMessaging()");

            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            MessagingBlockRequest messagingBlockRequest = new MessagingBlockRequest();
            messagingBlockRequest.accountIds = new ArrayList<>();
            messagingBlockRequest.accountIds.add(accountId);

            Call<CommonResponse> callback;
            // This local service is the messaging-block API and hides the activity's controller
            // field of the same name inside this method.
            RequestManager.MessageBlockService service = RequestManager.getInstance().getMemberMessagingBlockService(activity);

            if (block) {
                callback = service.blockMember(messagingBlockRequest);
            } else {
                callback = service.unblockMember(messagingBlockRequest);
            }
            networkCalls.add(callback);

            callback.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    removeNetworkCall(call);
                    hideProgressIndicator();
                    Logger.logMessage(CLASS_NAME, "blockMemberMessaging(): ERROR Case");

                    // Failures that were not cancelled show a one-button alert whose text depends
                    // on whether a block or an unblock failed.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(block ? R.string.network_error_messaging_block_failed : R.string
                                        .network_error_messaging_unblock_failed)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    removeNetworkCall(call);

                    Logger.logMessage(CLASS_NAME, "blockMemberMessaging(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse messageBlockingResponse = response.body();

                        if (messageBlockingResponse != null) {
                            if (messageBlockingResponse.status == 200) {
                                Logger.logMessage(CLASS_NAME, block ? "Member messaging blocked" : "Member messaging unblocked");

                                String msg = String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), itemName);
                                ToastUtils.showToastMessage(msg, activity, false);
                                hideProgressIndicator();
                                // Reloading with this item's id keeps the detail screen on the
                                // same item, and scrollPosition, set when the row was tapped,
                                // brings that row back into view.
                                loadSignupItems(signupItemId);
                            } else {
                                Logger.logMessage(CLASS_NAME, "blockMemberMessaging(): Success Case: error case");
                                if (messageBlockingResponse.error != null) {
                                    Logger.logMessage(CLASS_NAME, "code = " + messageBlockingResponse.error.code);
                                    Logger.logMessage(CLASS_NAME, "msg = " + messageBlockingResponse.error.msg);
                                    showMessageText(messageBlockingResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(CLASS_NAME, "blockMemberMessaging(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(CLASS_NAME, "code = " + errorResponse.error.code);
                                Logger.logMessage(CLASS_NAME, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                            }
                        } else {
                            Logger.logMessage(CLASS_NAME, "blockMemberMessaging(): Un-success Case");
                            showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string
                                    .network_error_messaging_unblock_failed);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by both saveButton and the menu save item. With the popup option on, if the loaded
     * items show no current volunteering and the user has ticked at least one box, confirmation
     * dialog 135 runs first, and its Yes calls registerToSignupItems. For example, with nothing
     * volunteered at load and A ticked, checkedIds is [A] and the dialog appears.
     */
    private void onSaveButtonClicked() {
        Logger.logLine(CLASS_NAME, "onSaveButtonClicked()");

        if (showPopupBeforeSignup) {

            // isVolunteerForAnyEvent reads the volunteer flags from the last load, not the
            // checkboxes. Unticking every loaded volunteer item therefore does not bring this
            // dialog up.
            if (signupAdapter != null && !signupAdapter.isVolunteerForAnyEvent() && !checkedIds.isEmpty()) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.continue_sign_up_item));
                showCustomDialog(135, bundle);
                return;
            }
        }

        getService().registerToSignupItems();
    }

    /**
     * Binds one row per signup item. A row tap opens the external page, the item editor or the
     * in-place detail screen, depending on externalUrl and the 1024 flag.
     */
    class SignupItemsAdapter extends RecyclerView.Adapter<RegisterSignupItemsActivity.SignupItemViewHolder> {

        // Enclosing activity, used by the row listeners
        final RegisterSignupItemsActivity activity = RegisterSignupItemsActivity.this;

        /**
         * May be null, and null entries are skipped when binding. loadSignupItems replaces it
         * through setItems after each successful load.
         */
        private ArrayList<SignupItem> items;

        SignupItemsAdapter(ArrayList<SignupItem> items) {

            this.items = items;
        }

        /**
         * Does not notify observers. loadSignupItems calls notifyDataSetChanged right after it.
         */
        public void setItems(ArrayList<SignupItem> items) {

            this.items = items;
        }

        @Override
        public RegisterSignupItemsActivity.SignupItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

            return new RegisterSignupItemsActivity.SignupItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_for_register_sign_up_items, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final RegisterSignupItemsActivity.SignupItemViewHolder holder, int position) {
            final SignupItem signupItem = items.get(position);

            if (signupItem != null) {
                Resources res = getResources();
                StringBuilder nameBuilder = new StringBuilder();
                nameBuilder.append(signupItem.name);

                // The checkbox state comes from checkedIds and not from item.volunteer, so taps
                // made before saving survive scrolling and rebinding until the next load.
                if (!TextUtils.isEmpty(signupItem.signupItemId) && checkedIds.contains(signupItem.signupItemId)) {
                    holder.selectCheckBox.setChecked(true);
                } else {
                    holder.selectCheckBox.setChecked(false);
                }

                //CheckBox click listener.
                holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (holder.selectCheckBox.isChecked()) {
                            checkedIds.add(signupItem.signupItemId);
                            uncheckedIds.remove(signupItem.signupItemId);
                        } else {
                            checkedIds.remove(signupItem.signupItemId);
                            uncheckedIds.add(signupItem.signupItemId);
                        }
                    }
                });

                //Row view click listener.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // External items open in CustomWebViewActivity with a tracking parameter.
                        // A URL with no '?' gets "?utm_source=instaTeam", and a URL that already
                        // has a query gets "&utm_source=instaTeam".
                        if (!TextUtils.isEmpty(signupItem.externalUrl)) {
                            Intent intent = new Intent(RegisterSignupItemsActivity.this, CustomWebViewActivity.class);
                            String webUrl = signupItem.externalUrl;
                            if (webUrl.contains("?")) {
                                webUrl += "&utm_source=instaTeam";
                            } else {
                                webUrl += "?utm_source=instaTeam";
                            }
                            // These extra keys are literal strings, so they must stay identical to
                            // the keys the receiving screen reads.
                            intent.putExtra("CustomWebviewFragment#web_url", webUrl);
                            intent.putExtra("CustomWebviewFragment#title", signupItem.name);
                            startActivity(intent);
                        } else {

                            // With flag 1024, the tap opens SignupItemDetailActivity with this
                            // row's position and the launch values. Without it, the read-only
                            // detail screen slides in at the top.
                            if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1024)) {
                                Intent signupIntent = new Intent(RegisterSignupItemsActivity.this, SignupItemDetailActivity.class);
                                signupIntent.putExtra("SignupItemDetailActivity#SCHEDULE_ID", scheduleId);
                                signupIntent.putExtra("SignupItemDetailActivity#TEAM_ID", teamId);
                                signupIntent.putExtra("SignupItemDetailActivity#SIGNUP_ITEM_INDEX", position);
                                signupIntent.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", privilege);
                                signupIntent.putExtra("SignupItemDetailActivity#START_TIME", startTime);
                                signupIntent.putExtra("SignupItemDetailActivity#END_TIME", endTime);
                                signupIntent.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", selectedIds);
                                startActivity(signupIntent);
                            } else {
                                scrollPosition = 0;
                                showSignupItemDetails(signupItem);
                            }
                        }
                    }
                });

                //Checking if user have the privilege to delete signup item.
                if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1024)) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);

                    //Delete icon click listener.
                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Bundle bundle = new Bundle(3);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.want_to_delete_signup_item));
                            bundle.putString(DIALOG_SIGNUP_ID, signupItem.signupItemId);
                            showCustomDialog(108, bundle);
                        }
                    });
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                //Show or hide checkbox as per signup clsoed status
                if (signupItem.signupClosed && !signupItem.volunteer) {
                    holder.selectCheckBox.setVisibility(View.GONE);
                } else {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                }

                // External items show only the name and a fixed label. Every other part, including
                // a checkbox that was made visible just above, is hidden.
                if (!TextUtils.isEmpty(signupItem.externalUrl)) {
                    holder.nameText.setText(nameBuilder.toString());
                    holder.volunteerNeeded.setText(res.getString(R.string.item_added_from_signup_genius));
                    holder.signUpDetails.setVisibility(View.GONE);
                    holder.volunteerSignedUp.setVisibility(View.GONE);
                    holder.selectCheckBox.setVisibility(View.GONE);
                    holder.attachmentIcon.setVisibility(View.GONE);
                } else {
                    // Numeric times count minutes from midnight, so "570" becomes
                    // formatTime12Hour(9, 30, true). Non-numeric text is shown as-is. With both
                    // times the name reads "Name (start - end)"; with only a start it reads "Name
                    // (start label: start)".
                    String itemTime = "";
                    String itemEndTime = "";

                    //Appending item time
                    if (!TextUtils.isEmpty(signupItem.time)) {
                        try {
                            int miniutes = Integer.parseInt(signupItem.time);
                            itemTime = UiUtils.formatTime12Hour((miniutes / 60), (miniutes % 60), true);
                        } catch (NumberFormatException ex) {
                            itemTime = signupItem.time;
                        }

                        if (TextUtils.isEmpty(signupItem.endTime)) {
                            String msg = " (" + res.getString(R.string.start_time) + ": " + itemTime + ")";
                            nameBuilder.append(msg);
                        } else {
                            // The parenthesis opened here is closed by the end-time block below,
                            // which appends "end)".
                            String msg = " (" + itemTime + " - ";
                            nameBuilder.append(msg);
                        }
                    }

                    //Appending item end time
                    if (!TextUtils.isEmpty(signupItem.endTime)) {
                        try {
                            int miniutes = Integer.parseInt(signupItem.endTime);
                            itemEndTime = UiUtils.formatTime12Hour((miniutes / 60), (miniutes % 60), true);
                        } catch (NumberFormatException ex) {
                            itemEndTime = signupItem.endTime;
                        }

                        String msg;
                        if (TextUtils.isEmpty(signupItem.time)) {
                            // With an end time but no start time, the suffix becomes " (end label:
                            // end)" instead.
                            msg = " (" + res.getString(R.string.title_end_time) + ": " + itemEndTime + ")";
                        } else {
                            msg = itemEndTime + ")";
                        }
                        nameBuilder.append(msg);
                    }

                    holder.nameText.setText(nameBuilder);

                    // Counts the volunteers list, or 0 when the list is missing.
                    int volunteerSignedUpCount = (signupItem.volunteers != null) ? signupItem.volunteers.size() : 0;

                    //Setting text for currently signed up volunteers.
                    holder.volunteerSignedUp.setText(UiUtils.toSpannedHtml(String.format(res.getString(R.string.volunteer_signed_up), "" + volunteerSignedUpCount)));
                    holder.volunteerSignedUp.setVisibility(View.VISIBLE);

                    //Setting text for Volunteer needed count.
                    if (!TextUtils.isEmpty(signupItem.count)) {
                        int noOfVoulenteer = signupItem.openCount;

                        if (noOfVoulenteer > 0) {
                            holder.volunteerNeeded.setText(UiUtils.toSpannedHtml(String.format(res.getString(R.string.volunteer_needed), noOfVoulenteer <= 1 ? res.getString(R.string.open_slot) : res.getString(R.string.open_slots), "" + noOfVoulenteer)));
                        } else {
                            holder.volunteerNeeded.setText(res.getString(R.string.no_volunteer_needed));
                        }
                    } else {
                        holder.volunteerNeeded.setText(res.getString(R.string.no_volunteer_needed));
                    }

                    holder.signUpDetails.setText(signupItem.notes);
                    holder.signUpDetails.setVisibility(View.VISIBLE);

                    //Showing or hiding attachment icon depending on signupItem.notesUrl.
                    if (TextUtils.isEmpty(signupItem.notesUrl)) {
                        holder.attachmentIcon.setVisibility(View.GONE);
                    } else {
                        holder.attachmentIcon.setVisibility(View.VISIBLE);
                        holder.attachmentIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String url = signupItem.notesUrl;
                                byte fileType = FileSystemHelper.getFileTypeCode(url);
                                if (fileType == 8) {
                                    UiUtils.showFullImageScreen(RegisterSignupItemsActivity.this, url);
                                } else if (!TextUtils.isEmpty(signupItem.notesUrl)) {
                                    FileLoaderAsyncTask task = new FileLoaderAsyncTask(fileType);
                                    // first parameter is the remote url, second the local file path
                                    task.execute(signupItem.notesUrl, FileSystemHelper.getLocalFilePath(signupItem.notesUrl));
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {

            // A null list, as after an error-free response with no items, counts as zero rows.
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        /**
         * True when any loaded item has its server volunteer flag set. Only onSaveButtonClicked
         * calls it.
         */
        boolean isVolunteerForAnyEvent() {
            Logger.logLine(CLASS_NAME, "isVolunteerForAnyEvent()");
            if (items != null) {
                for (SignupItem item : items) {
                    if (item.volunteer) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Looks up each row view once, so binding only fills them in.
     */
    class SignupItemViewHolder extends RecyclerView.ViewHolder {
        ImageView attachmentIcon, deleteIcon;
        PatchedTextView volunteerNeeded, volunteerSignedUp;
        RelativeLayout row;
        TextView nameText, signUpDetails;
        CheckBox selectCheckBox;

        SignupItemViewHolder(View v) {
            super(v);
            row = (RelativeLayout) v.findViewById(R.id.row_register_signup_item);
            nameText = (TextView) v.findViewById(R.id.TextView_signup_item_name);
            volunteerNeeded = (PatchedTextView) v.findViewById(R.id.TextView_volunteer_needed);
            volunteerSignedUp = (PatchedTextView) v.findViewById(R.id.TextView_volunteer_signed_up);
            signUpDetails = (TextView) v.findViewById(R.id.TextView_sign_up_details);
            selectCheckBox = (CheckBox) v.findViewById(R.id.CheckBox_select_admin_team);
            attachmentIcon = (ImageView) v.findViewById(R.id.ImageView_signup_item_attachment);
            deleteIcon = (ImageView) v.findViewById(R.id.ImageView_delete_signup_item);
        }
    }

    /**
     * Builds a header row from the item, then one row per non-null volunteer tagged with the item
     * id. For example, two volunteers give three rows at positions 0, 1 and 2. A null item
     * switches back to the list screen instead.
     */
    private void showSignupItemDetails(SignupItem signupItem) {
        Logger.logMessage(CLASS_NAME, "renderSignupItemDetails()");

        if (signupItem == null) {
            setFirstScreenVisibility(true);
            return;
        }

        // The screen switch comes first, because it scrolls the detail list to the top, and the
        // scroll below must come after it.
        setFirstScreenVisibility(false);

        ArrayList<RegisterSignupItemsActivity.ListRow> items = new ArrayList<>();
        items.add(new RegisterSignupItemsActivity.ListRow(signupItem));

        if (signupItem.volunteers != null) {
            for (Person person : signupItem.volunteers) {
                if (person != null) {
                    items.add(new RegisterSignupItemsActivity.ListRow(person, signupItem.signupItemId));
                }
            }
        }

        // The first call creates the adapter and its layout manager. Later calls reuse them, and
        // setItems notifies the change itself.
        if (detailAdapter == null) {
            detailAdapter = new RegisterSignupItemsActivity.SignupDetailAdapter(items);
            detailLayoutManager = new NpaLinearLayoutManager(this);
            detailListView.setLayoutManager(detailLayoutManager);
            detailListView.setAdapter(detailAdapter);
        } else {
            detailAdapter.setItems(items);
        }
        // This runs after setFirstScreenVisibility has scrolled to the top. It moves the list
        // back to the person row last tapped, so a refresh after block or unblock keeps that row
        // in view.
        detailLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
    }

    /**
     * Asks for confirmation before blocking. Only the positive button calls blockMessaging with
     * true, and cancel just closes the dialog.
     */
    final void showBlockMessagingDialog(final String accountId, final String name, final String signupItemId) {
        showAlertDialog(createAlertDialogBuilder()
                .setTitle(R.string.block_messaging)
                .setMessage(R.string.block_member_messaging_text)
                .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        getService().blockMessaging(true, accountId, name, signupItemId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }));
    }

    /**
     * Collects every other volunteer with at least one phone number. It puts a "volunteers" group
     * of their memberIds first, then one PersonRecord per such volunteer, stores the list in
     * MainApplication and opens SMSMemberSelectionActivity. For example, three rows where one is
     * you and one has no phone give a one-id group and one person record.
     */
    final void sendSmsToMember(String accountId) {

        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();

        if (detailAdapter != null && detailAdapter.items != null) {
            // The 3 is only an initial capacity; the list grows as needed.
            ArrayList<String> volunteerList = new ArrayList<>(3);
            for (ListRow item : detailAdapter.items) {
                if (item.person != null && !item.person.isMemberIsYou() &&
                        (!TextUtils.isEmpty(item.person.phone) || !TextUtils.isEmpty(item.person.secondaryPhone))) {
                    volunteerList.add(item.person.memberId);
                }
            }

            // The group entry is added only when at least one volunteer qualifies, so with none
            // the list stays empty.
            if (volunteerList.size() > 0) {
                notificationItems.add(new PersonRecord(resources.getString(R.string.volunteers), volunteerList));
            }
            for (ListRow item : detailAdapter.items) {
                if (item.person != null && !item.person.isMemberIsYou() &&
                        (!TextUtils.isEmpty(item.person.phone) || !TextUtils.isEmpty(item.person.secondaryPhone))) {

                    // Copies only the fields listed into a fresh Person, with id taken from
                    // accountId and both phone numbers kept.
                    Person person = new Person();
                    person.id = item.person.accountId;
                    person.memberId = item.person.memberId;
                    person.firstName = item.person.firstName;
                    person.lastName = item.person.lastName;
                    person.thumbnail = item.person.thumbnail;
                    person.bigImage = item.person.bigImage;
                    person.admin = item.person.admin;
                    person.registered = item.person.registered;
                    person.phone = item.person.phone;
                    person.secondaryPhone = item.person.secondaryPhone;
                    notificationItems.add(new PersonRecord(person));
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;
        Intent i = new Intent(this, SMSMemberSelectionActivity.class);
        i.putExtra("SMSMemberSelectionActivity#MEMBER_ID", accountId);
        startActivity(i);
    }

    /**
     * Works like sendSmsToMember, but a volunteer qualifies by having a non-empty accountId, not
     * being you, and being registered or having privilege flag 4096. This is the same test
     * getPersonMenuItems uses to offer send_msg. The group lists accountIds, and the copies carry
     * no phones or memberId.
     */
    final void sendMessageToMembers(String accountId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();

        if (detailAdapter != null && detailAdapter.items != null) {
            ArrayList<String> volunteerList = new ArrayList<>(3);
            for (ListRow item : detailAdapter.items) {
                if (item.person != null && !TextUtils.isEmpty(item.person.accountId) && !item.person
                        .isMemberIsYou() && (item.person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                    volunteerList.add(item.person.accountId);
                }
            }
            if (volunteerList.size() > 0) {
                notificationItems.add(new PersonRecord(resources.getString(R.string.volunteers), volunteerList));
            }

            for (ListRow item : detailAdapter.items) {
                if (item.person != null && !TextUtils.isEmpty(item.person.accountId) && !item.person
                        .isMemberIsYou() && (item.person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                    Person person = new Person();
                    person.id = item.person.accountId;
                    person.firstName = item.person.firstName;
                    person.lastName = item.person.lastName;
                    person.thumbnail = item.person.thumbnail;
                    person.bigImage = item.person.bigImage;
                    person.admin = item.person.admin;
                    person.registered = item.person.registered;
                    notificationItems.add(new PersonRecord(person));
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;
        Intent i = new Intent(RegisterSignupItemsActivity.this, SendMessageActivity.class);
        i.putExtra("SendMessageActivity#RECEIVER_ID ", accountId);
        i.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        i.putExtra("SendMessageActivity#TEAM_ID", teamId);
        startActivity(i);
    }

    /**
     * Records which screen is active and runs the slide animation only when the target view is
     * currently GONE, so repeated calls do not animate again. Showing the detail also resets its
     * scroll to the top, and the menu is refreshed in every case.
     */
    private void setFirstScreenVisibility(boolean show) {
        Logger.logLine(CLASS_NAME, "setFirstScreenVisibility()");
        showingFirstScreen = show;
        if (show) {
            if (firstScreenLayout.getVisibility() == View.GONE) {
                UiUtils.animateViewSwap(RegisterSignupItemsActivity.this, detailListView, R.anim.translate_slide_right_out, firstScreenLayout, R.anim.translate_slide_left_in);
                getSupportActionBar().setTitle(R.string.member_signup);
            }
        } else {
            if (detailListView.getVisibility() == View.GONE) {
                UiUtils.animateViewSwap(RegisterSignupItemsActivity.this, firstScreenLayout, R.anim.translate_slide_left_out, detailListView, R.anim.translate_slide_right_in);
                getSupportActionBar().setTitle(R.string.signup_item);
            }

            if (detailLayoutManager != null) {
                detailLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }
        refreshOptionsMenu();
    }

    /**
     * Uses two view types. Type 0 is the header built from a SignupItem and type 1 is a volunteer
     * row, chosen by which field the ListRow carries.
     */
    class SignupDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final RegisterSignupItemsActivity activity = RegisterSignupItemsActivity.this;

        ArrayList<RegisterSignupItemsActivity.ListRow> items;

        SignupDetailAdapter(ArrayList<RegisterSignupItemsActivity.ListRow> items) {
            this.items = items;
        }

        public void setItems(ArrayList<RegisterSignupItemsActivity.ListRow> items) {

            this.items = items;
            // Unlike SignupItemsAdapter.setItems, this one notifies observers itself.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {
                return new RegisterSignupItemsActivity.SignupDetailAdapter.PersonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_signup_item_member, parent, false));
            } else if (viewType == 0) {
                return new RegisterSignupItemsActivity.SignupDetailAdapter.DetailViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_register_signup_item_detail, parent, false));
            } else {
                // getItemViewType returns only 0 or 1, so this branch is reached only if that
                // mapping changes.
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public int getItemCount() {

            return (items != null) ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the ListRow(SignupItem) constructor sets signupItem, so the header is the only
            // type-0 row.
            if (items.get(position).signupItem != null) {
                return 0;
            } else {
                return 1;
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final RegisterSignupItemsActivity.ListRow listRow = items.get(position);
            if (listRow != null) {
                if (holder instanceof RegisterSignupItemsActivity.SignupDetailAdapter.DetailViewHolder) {
                    if (listRow.signupItem != null) {
                        final RegisterSignupItemsActivity.SignupDetailAdapter.DetailViewHolder detail = (RegisterSignupItemsActivity.SignupDetailAdapter.DetailViewHolder) holder;
                        final SignupItem item = listRow.signupItem;

                        detail.itemName.setText(item.name);
                        detail.volunteerCount.setText(item.openCount + "");
                        // The singular slot word covers openCount 0 and 1, and anything above 1
                        // uses the plural.
                        detail.memberNeededLabel.setText(item.openCount <= 1 ? getResources().getString(R.string.open_slot) : getResources().getString(R.string.open_slots));

                        // The signed-up figure is count minus openCount. For example, count "5"
                        // with openCount 2 shows 3. An empty count is treated as 0.
                        int totalCount = !TextUtils.isEmpty(item.count) ? Integer.parseInt(item.count) : 0;
                        detail.memberSignedUpCount.setText((totalCount - item.openCount) + "");

                        // Uses the same minutes-from-midnight conversion as the list rows. The
                        // label and value are hidden together when the time is empty.
                        if (!TextUtils.isEmpty(item.time)) {
                            detail.timeLabel.setVisibility(View.VISIBLE);
                            detail.itemTime.setVisibility(View.VISIBLE);
                            try {
                                int miniutes = Integer.parseInt(item.time);
                                detail.itemTime.setText(UiUtils.formatTime12Hour((miniutes / 60), (miniutes % 60), true));
                            } catch (NumberFormatException ex) {
                                detail.itemTime.setText(item.time);
                            }
                        } else {
                            detail.timeLabel.setVisibility(View.GONE);
                            detail.itemTime.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(item.endTime)) {
                            detail.endTimeLabel.setVisibility(View.VISIBLE);
                            detail.itemEndTime.setVisibility(View.VISIBLE);
                            try {
                                int miniutes = Integer.parseInt(item.endTime);
                                detail.itemEndTime.setText(UiUtils.formatTime12Hour((miniutes / 60), (miniutes % 60), true));
                            } catch (NumberFormatException ex) {
                                detail.itemEndTime.setText(item.endTime);
                            }
                        } else {
                            detail.endTimeLabel.setVisibility(View.GONE);
                            detail.itemEndTime.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(item.notes)) {
                            detail.notesContainer.setVisibility(View.VISIBLE);
                            detail.itemNotes.setText(item.notes);
                            // Linkify.ALL makes web addresses, email addresses, phone numbers and
                            // map addresses in the notes clickable.
                            Linkify.addLinks(detail.itemNotes, Linkify.ALL);
                        } else {
                            detail.notesContainer.setVisibility(View.GONE);
                        }

                        if (item.volunteers != null && !item.volunteers.isEmpty()) {
                            detail.volunteersTitle.setVisibility(View.VISIBLE);
                        } else {
                            detail.volunteersTitle.setVisibility(View.GONE);
                        }

                        // The assign button in this layout is always hidden on this screen.
                        detail.assignButton.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(item.notesUrl)) {
                            detail.attachedFile.setVisibility(View.GONE);
                            detail.attachmentLabel.setVisibility(View.GONE);
                        } else {
                            detail.attachedFile.setVisibility(View.VISIBLE);
                            detail.attachmentLabel.setVisibility(View.VISIBLE);
                            // An attachment of type code 8 is loaded into the ImageView through
                            // ImageLoader with the item options, and tapping it opens the full
                            // image. Other types are drawn by loadImage, and tapping downloads and
                            // opens the file.
                            final byte fileType = FileSystemHelper.getFileTypeCode(item.notesUrl);
                            if (8 == fileType) {
                                // The false argument tells ImageViewAware not to measure the
                                // view's actual size.
                                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(detail.attachedFile, false);
                                getImageLoaderInstance().displayImage(item.notesUrl,
                                        imageViewAware, getDisplayOptions(false), new ImageFailListener(RegisterSignupItemsActivity.this, imageViewAware) {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // The bitmap is set only while the view still has a
                                                // context and a bitmap actually arrived.
                                                if (view == null || view.getContext() == null || loadedImage == null) {
                                                    return;
                                                }
                                                detail.attachedFile.setImageBitmap(loadedImage);
                                            }
                                        });
                                detail.attachedFile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        UiUtils.showFullImageScreen(RegisterSignupItemsActivity.this, item.notesUrl);
                                    }
                                });
                            } else {
                                detail.attachedFile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!TextUtils.isEmpty(item.notesUrl)) {
                                            FileLoaderAsyncTask task = new FileLoaderAsyncTask(fileType);
                                            // first parameter is the remote url, second the local file path
                                            task.execute(item.notesUrl, FileSystemHelper.getLocalFilePath(item.notesUrl));
                                        }
                                    }
                                });
                                loadImage(RegisterSignupItemsActivity.this, detail.attachedFile, getImageLoaderInstance(), null,
                                        getDisplayOptions(false), item.notesUrl, false);
                            }
                        }
                    }
                } else if (holder instanceof RegisterSignupItemsActivity.SignupDetailAdapter.PersonViewHolder) {
                    final RegisterSignupItemsActivity.SignupDetailAdapter.PersonViewHolder personHolder = (RegisterSignupItemsActivity.SignupDetailAdapter.PersonViewHolder) holder;
                    if (listRow.person != null) {
                        personHolder.nameText.setText(listRow.person.getFullNameWithYouIndicator(getResources().getString
                                (R.string.you)));
                        // Reflects person.blocked from the last load, which is why a block or
                        // unblock reloads the item.
                        personHolder.blockedIcon.setVisibility(listRow.person.blocked ? View.VISIBLE : View.GONE);
                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(personHolder.personImage, false);
                        final ProgressBar mProgressbar = personHolder.progressBar;
                        personHolder.initialsText.setVisibility(View.GONE);
                        // For people without an image, any pending load into this recycled
                        // ImageView is cancelled first, so an earlier person's photo cannot land
                        // on it. A 64dp initials drawable is then shown, coloured from the first
                        // and last names.
                        if (listRow.person.noImage) {
                            getImageLoaderInstance().cancelDisplayTask(personHolder.personImage);
                            personHolder.initialsText.setVisibility(View.VISIBLE);
                            personHolder.initialsText.setText(listRow.person.getInitialNameLetters());
                            int mSize = UiUtils.dpToPixels(64.0F);
                            personHolder.personImage.setImageDrawable(new InitialsDrawable(mSize, mSize, AvatarColors.getColorForNames(listRow.person.firstName, listRow.person.lastName), Color.LTGRAY, 1.0F));
                            mProgressbar.setVisibility(View.GONE);
                        } else {
                            // The thumbnail loads with the circular person options, and the
                            // progress bar is hidden whether loading completes, fails or is
                            // cancelled.
                            getImageLoaderInstance().displayImage(listRow.person.thumbnail,
                                    imageViewAware, getDisplayOptions(true), new ImageFailListener(RegisterSignupItemsActivity.this, imageViewAware) {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            if (view == null || view.getContext() == null) {
                                                return;
                                            }

                                            if (mProgressbar != null) {
                                                mProgressbar.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            super.onLoadingFailed(imageUri, view, failReason);

                                            if (view == null || view.getContext() == null) {
                                                return;
                                            }

                                            if (mProgressbar != null) {
                                                mProgressbar.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                            super.onLoadingCancelled(imageUri, view);

                                            if (view == null || view.getContext() == null) {
                                                return;
                                            }

                                            if (mProgressbar != null) {
                                                mProgressbar.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        }
                    }
                    // The entries are computed here to decide whether the overflow icon shows, and
                    // again on click so the menu reflects the current state.
                    ArrayList<String> menuList = getPersonMenuItems(listRow.person);

                    if (menuList != null && !menuList.isEmpty()) {
                        personHolder.overflowIcon.setVisibility(View.VISIBLE);
                    } else {
                        personHolder.overflowIcon.setVisibility(View.GONE);
                    }

                    if (menuList != null && !menuList.isEmpty()) {
                        // A long press forwards to the click handler, so both gestures open the
                        // same menu.
                        personHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                personHolder.itemView.performClick();
                                return true;
                            }
                        });

                        personHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final ArrayList<String> menuItems = getPersonMenuItems(listRow.person);
                                final Person person = listRow.person;
                                // Remembered before the menu opens, so a reload after block or
                                // unblock scrolls back to this row.
                                scrollPosition = position;
                                if (menuItems != null && !menuItems.isEmpty()) {
                                    showAlertDialog(
                                            createAlertDialogBuilder().setItems(menuItems.toArray(new String[menuItems.size()]), new DialogInterface
                                                    .OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                    Resources resources = getResources();
                                                    // The choice is matched by comparing the label text
                                                    // with resource strings, so every menu label must be
                                                    // distinct.
                                                    String item = menuItems.get(which);
                                                    if (resources.getString(R.string.view_image).equals(item)) {
                                                        String url = person.bigImage;
                                                        if (TextUtils.isEmpty(url)) {
                                                            url = person.thumbnail;
                                                        }
                                                        UiUtils.showFullImageScreen(RegisterSignupItemsActivity.this, url);
                                                    } else if (resources.getString(R.string.block_messaging).equals(item)) {
                                                        // Blocking goes through a confirmation dialog, while
                                                        // unblocking below runs at once.
                                                        showBlockMessagingDialog(person.accountId, person.firstName, listRow.signupItemId);
                                                    } else if (resources.getString(R.string.unblock_messaging).equals(item)) {
                                                        unblockMemberMessaging(person.accountId, person.firstName, listRow.signupItemId);
                                                    } else if (resources.getString(R.string.send_sms).equals(item)) {
                                                        sendSmsToMember(person.memberId);
                                                    } else if (resources.getString(R.string.call_member).equals(item)) {
                                                        // With both numbers present, a chooser lists them.
                                                        // Otherwise the non-empty one is called; this entry
                                                        // is offered only when at least one number exists.
                                                        if (!TextUtils.isEmpty(listRow.person.phone) && !TextUtils.isEmpty(listRow.person.secondaryPhone)) {

                                                            String memberPhones[] = new String[2];
                                                            memberPhones[0] = listRow.person.phone;
                                                            memberPhones[1] = listRow.person.secondaryPhone;

                                                            showAlertDialog(
                                                                    createAlertDialogBuilder().setItems(memberPhones, new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                            dialog.dismiss();
                                                                            CallHelper.requestCall(memberPhones[which], RegisterSignupItemsActivity.this);
                                                                        }
                                                                    }));
                                                        } else {
                                                            String phone = TextUtils.isEmpty(listRow.person.phone) ? listRow.person.secondaryPhone : listRow.person.phone;
                                                            CallHelper.requestCall(phone, RegisterSignupItemsActivity.this);
                                                        }

                                                    } else if (resources.getString(R.string.call_guardian).equals(item)) {
                                                        // Follows the same rule as call_member, using the
                                                        // two emergency numbers.
                                                        if (!TextUtils.isEmpty(listRow.person.primaryEmgncyNmbr) && !TextUtils.isEmpty(listRow.person.emergencyNumber)) {

                                                            String guardianNumPhones[] = new String[2];
                                                            guardianNumPhones[0] = listRow.person.primaryEmgncyNmbr;
                                                            guardianNumPhones[1] = listRow.person.emergencyNumber;

                                                            showAlertDialog(
                                                                    createAlertDialogBuilder().setItems(guardianNumPhones, new DialogInterface.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                            dialog.dismiss();
                                                                            CallHelper.requestCall(guardianNumPhones[which], RegisterSignupItemsActivity.this);
                                                                        }
                                                                    }));
                                                        } else {
                                                            String phone = TextUtils.isEmpty(listRow.person.primaryEmgncyNmbr) ? listRow.person.emergencyNumber : listRow.person.primaryEmgncyNmbr;
                                                            CallHelper.requestCall(phone, RegisterSignupItemsActivity.this);
                                                        }
                                                    } else if (resources.getString(R.string.send_msg).equals(item)) {
                                                        sendMessageToMembers(person.accountId);
                                                    } else {
                                                        Logger.logMessage(CLASS_NAME, "getPersonMenuItems(): no view case at menu item click.");
                                                    }
                                                }
                                            }));
                                }
                            }
                        });
                    } else {
                        // Rows with no menu, such as your own row, drop the listeners a recycled
                        // holder may still carry from another person.
                        personHolder.itemView.setOnLongClickListener(null);
                        personHolder.itemView.setOnClickListener(null);
                    }
                }
            }
        }

        private class DetailViewHolder extends RecyclerView.ViewHolder {
            TextView itemName, volunteerCount, memberNeededLabel, memberSignedUpCount, itemTime, itemNotes, volunteersTitle,
                    timeLabel, endTimeLabel, itemEndTime, attachmentLabel;
            Button assignButton;
            RelativeLayout notesContainer;
            ImageView attachedFile;

            DetailViewHolder(View itemView) {
                super(itemView);
                itemName = (TextView) itemView.findViewById(R.id.TextView_item_name);
                volunteerCount = (TextView) itemView.findViewById(R.id.TextView_volunteer_count);
                memberNeededLabel = (TextView) itemView.findViewById(R.id.TextView_member_needed_count_label);
                memberSignedUpCount = (TextView) itemView.findViewById(R.id.TextView_member_signed_up_count);
                itemTime = (TextView) itemView.findViewById(R.id.TextView_item_time);
                itemEndTime = (TextView) itemView.findViewById(R.id.TextView_item_end_time);
                itemNotes = (TextView) itemView.findViewById(R.id.TextView_item_notes);
                volunteersTitle = (TextView) itemView.findViewById(R.id.TextView_volunteers_list_title);
                timeLabel = (TextView) itemView.findViewById(R.id.TextView_item_time_label);
                endTimeLabel = (TextView) itemView.findViewById(R.id.TextView_item_end_time_label);
                attachmentLabel = (TextView) itemView.findViewById(R.id.TextView_signup_item_attachment_label);
                assignButton = (Button) itemView.findViewById(R.id.Button_assign_member);
                notesContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_item_notes_container);
                attachedFile = (ImageView) itemView.findViewById(R.id.ImageView_attached_file);
            }
        }

        private class PersonViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, initialsText;
            ImageView overflowIcon, personImage, blockedIcon;
            ProgressBar progressBar;
            /**
             * Declares its own itemView that hides ViewHolder.itemView. Both refer to the same
             * view because the constructor assigns v.
             */
            View itemView;

            PersonViewHolder(View v) {
                super(v);
                itemView = v;
                nameText = (TextView) v.findViewById(R.id.TextView_person_name);
                personImage = (ImageView) v.findViewById(R.id.ImageView_person_image);
                overflowIcon = (ImageView) v.findViewById(R.id.ImageView_list_overflow);
                progressBar = (ProgressBar) v.findViewById(R.id.ProgressBar_member_image_load);
                initialsText = (TextView) v.findViewById(R.id.TextView_member_name_initials);
                blockedIcon = (ImageView) v.findViewById(R.id.ImageView_messaging_blocked);
            }
        }
    }

    /**
     * Fetches the ImageLoader singleton once and caches it in the field.
     */
    private ImageLoader getImageLoaderInstance() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds two option sets once each and caches them. The person set uses a person icon for
     * loading, empty and failed states and a circular displayer with the given border colour and
     * width. The item set uses a loading-image placeholder. Both cache in memory and on disk with
     * ARGB_8888 bitmaps.
     */
    private DisplayImageOptions getDisplayOptions(boolean forPerson) {
        if (forPerson) {
            if (personImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(0xFFCCCCCC, 1.0F));
                personImageOptions = builder.build();
            }
            return personImageOptions;
        } else {
            if (itemImageOptions == null) {
                DisplayImageOptions.Builder itemOptions = new DisplayImageOptions.Builder();
                itemOptions.showImageOnLoading(R.drawable.ic_load_img);
                itemOptions.showImageForEmptyUri(R.drawable.ic_load_img);
                itemOptions.showImageOnFail(R.drawable.ic_load_img);
                itemOptions.cacheInMemory(true);
                itemOptions.cacheOnDisk(true);
                itemOptions.bitmapConfig(Bitmap.Config.ARGB_8888);
                itemImageOptions = itemOptions.build();
            }
            return itemImageOptions;
        }
    }

    /**
     * A row is either a header, with signupItem set, or a person, with person and the owning
     * signupItemId. That id lets block and unblock reload the same detail.
     */
    class ListRow {
        Person person;
        SignupItem signupItem;
        String signupItemId;

        ListRow(Person person, String assignedToSignupId) {
            this.person = person;
            this.signupItemId = assignedToSignupId;
        }

        ListRow(SignupItem item) {
            this.signupItem = item;
        }
    }

    /**
     * Creates the controller on first use. onCreate also sets it, so this mainly guards any call
     * made before then.
     */
    private RegisterSignupItemsActivity.SignupItemsController getService() {
        if (service == null) {
            service = new RegisterSignupItemsActivity.SignupItemsController();
        }
        return service;
    }

    /**
     * Looks up the views, wires the save button, gives the item list its layout manager and sets
     * up pull to refresh. It must run after setContentView.
     */
    private void bindViews() {
        Logger.logLine(RegisterSignupItemsActivity.CLASS_NAME, "bindViews()");

        //Initializing some views.
        signupListView = (CustomRecyclerView) findViewById(R.id.recycler_view_sign_up_list);
        detailListView = (CustomRecyclerView) findViewById(R.id.recycler_view_sign_up_item_detail);
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_signup_list);
        saveButton = (Button) findViewById(R.id.Button_save);
        firstScreenLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_signup_list);

        //Save Button click listener.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveButtonClicked();
            }
        });

        NpaLinearLayoutManager mLayoutManager = new NpaLinearLayoutManager(this);
        signupListView.setLayoutManager(mLayoutManager);

        final NpaLinearLayoutManager finalMLayoutManager = mLayoutManager;
        // Reports the list as still able to scroll up in three cases. The first is when there are
        // items and the first completely visible position is not 0. The second is when there are
        // no items but that position is positive. The third is when the first child's top is
        // greater than 0.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int itemCount = finalMLayoutManager.getItemCount();
                return ((itemCount != 0) && (finalMLayoutManager.findFirstCompletelyVisibleItemPosition() != 0)) || ((itemCount == 0) &&
                        (finalMLayoutManager.findFirstCompletelyVisibleItemPosition() > 0)) || ((finalMLayoutManager.getChildAt(0) != null)
                        && finalMLayoutManager.getChildAt(0).getTop() > 0);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage(CLASS_NAME, "onRefresh()");
                // The swipe spinner is stopped at once, and the activity's own progress indicator
                // covers the load instead.
                swipeRefreshLayout.setRefreshing(false);
                getService().loadSignupItems(null);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

    }

    /**
     * Returns null for a null person and an empty list for yourself, so neither gets an overflow
     * icon or a click. Otherwise the order is messaging entries, calls, guardian call, then
     * view_image. For example, a registered, unblocked person with a phone, under a privilege
     * without 8192, gives [send_msg, block_messaging, call_member, view_image].
     */
    private ArrayList<String> getPersonMenuItems(Person person) {

        if (person == null) {
            return null;
        }

        ArrayList<String> menuItems = new ArrayList<>();
        Resources res = getResources();

        if (!person.isMemberIsYou()) {
            if (!TextUtils.isEmpty(person.accountId) &&
                    (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                // A blocked person is offered only unblock, with no send-message entry.
                if (person.blocked) {
                    menuItems.add(res.getString(R.string.unblock_messaging));
                } else {
                    menuItems.add(res.getString(R.string.send_msg));
                    menuItems.add(res.getString(R.string.block_messaging));
                }
            }

            if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                menuItems.add(res.getString(R.string.call_member));
                if (Person.hasPrivilege(privilege, 8192)) {
                    menuItems.add(res.getString(R.string.send_sms));
                }
            }

            if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
                menuItems.add(res.getString(R.string.call_guardian));
            }

            menuItems.add(res.getString(R.string.view_image));
        }
        return menuItems;
    }

    /**
     * Unblocking needs no confirmation, unlike showBlockMessagingDialog.
     */
    final void unblockMemberMessaging(String accountId, String name, String signupItemId) {
        getService().blockMessaging(false, accountId, name, signupItemId);
    }

    /**
     * A fresh start reads the launch extras, but only if the intent has any, so without extras
     * every field keeps its default. A recreated activity restores the same values from
     * savedInstanceState. No load happens here; onResume both attaches the controller and loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(CLASS_NAME, "onCreate()");

        setContentView(R.layout.activity_register_signup_items);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                scheduleId = intent.getStringExtra(STRING_EXTRA_SCHEDULE_ID);
                teamId = intent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);

                selectedIds = intent.getStringArrayListExtra(STRING_EXTRA_SELECTED_IDS);
                startTime = intent.getExtras().getString(START_TIME);
                endTime = intent.getExtras().getString(END_TIME);
                showPopupBeforeSignup = intent.getBooleanExtra(IS_SHOW_POPUP_BEFORE_SIGNUP, false);
                signupItemCount = intent.getIntExtra(SIGNUP_ITEM_COUNT, 0);
                privilege = intent.getIntExtra(PRIVILEGE, 0);
            }
        } else {

            scheduleId = savedInstanceState.getString(STRING_EXTRA_SCHEDULE_ID);
            teamId = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            startTime = savedInstanceState.getString(START_TIME);
            endTime = savedInstanceState.getString(END_TIME);
            selectedIds = savedInstanceState.getStringArrayList(STRING_EXTRA_SELECTED_IDS);
            showPopupBeforeSignup = savedInstanceState.getBoolean(IS_SHOW_POPUP_BEFORE_SIGNUP);
            signupItemCount = savedInstanceState.getInt(SIGNUP_ITEM_COUNT, 0);
            privilege = savedInstanceState.getInt(PRIVILEGE);
        }

        service = new RegisterSignupItemsActivity.SignupItemsController();

        bindViews();
        initActionBar();

        // The banner goes into the ad_view from this layout.
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }


    private void initActionBar() {
        Logger.logMessage(CLASS_NAME, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Clears and rebuilds the menu on each call. On the list screen with the list visible, the
     * save item follows hasOpenItems when rows exist, and flag 1024 reveals the add item. The
     * empty-list case offers only add, and the detail screen gets no items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(CLASS_NAME, "onCreateOptionsMenu()");

        menu.clear();

        if (showingFirstScreen) {
            getSupportActionBar().setTitle(R.string.member_signup);
        } else {
            getSupportActionBar().setTitle(R.string.signup_item);
        }

        if (showingFirstScreen && signupListView.isShown()) {
            getMenuInflater().inflate(R.menu.register_signup_item_menu, menu);

            if (signupAdapter != null && signupAdapter.getItemCount() > 0) {
                menu.findItem(R.id.menu_save_register_signup_items).setVisible(hasOpenItems);

                // adding save button to action bar
                View actionView = androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_save_register_signup_items));
                ((TextView) actionView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));
                View view = actionView.findViewById(R.id.View_line);
                view.setVisibility(View.GONE);

                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Routes the action view's tap through onOptionsItemSelected, exactly as
                        // if the menu item itself were chosen.
                        menu.performIdentifierAction(R.id.menu_save_register_signup_items, 0);
                    }
                });

                if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1024)) {
                    menu.findItem(R.id.menu_add_item).setVisible(true);
                }
            } else {
                if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1024)) {
                    menu.findItem(R.id.menu_add_item).setVisible(true);
                }
            }
        } else if (showingFirstScreen && findViewById(R.id.TextView_empty_msg).isShown()) {
            getMenuInflater().inflate(R.menu.register_signup_item_menu, menu);

            if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1024)) {
                menu.findItem(R.id.menu_add_item).setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the first press of the back key is handled here, returning from the detail to the list
     * or finishing with RESULT_CANCELED. Repeat events fall through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(CLASS_NAME, "onKeyDown()");

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            if (!showingFirstScreen) {
                setFirstScreenVisibility(true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(CLASS_NAME, "onOptionsItemSelected()");
        switch (item.getItemId()) {

            case R.id.menu_save_register_signup_items:
                onSaveButtonClicked();
                break;

            case R.id.menu_add_item:
                Intent signupIntent = new Intent();
                signupIntent.setClass(this, SignupItemDetailActivity.class);
                signupIntent.putExtra("SignupItemDetailActivity#SCHEDULE_ID", scheduleId);
                signupIntent.putExtra("SignupItemDetailActivity#TEAM_ID", teamId);
                // Sends MainApplication.getItemCount() as the privilege extra, the same value the
                // 1024 checks use, while the row-tap path sends the privilege field.
                signupIntent.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", ((MainApplication) getApplication()).getItemCount());
                signupIntent.putExtra("SignupItemDetailActivity#START_TIME", startTime);
                signupIntent.putExtra("SignupItemDetailActivity#END_TIME", endTime);
                signupIntent.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", selectedIds);
                startActivity(signupIntent);
                break;

            // The Up button behaves exactly like back: it leaves the detail first and only then
            // finishes with RESULT_CANCELED.
            case android.R.id.home:
                if (!showingFirstScreen) {
                    setFirstScreenVisibility(true);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine(CLASS_NAME, "onPause()");

        // The dialog is dismissed and the controller detached, so responses that arrive while
        // paused skip UI work. The paused flag also stops a finished download from opening the file.
        if (dialog != null) {
            dialog.dismiss();
        }

        paused = true;
        getService().setActivity(null);
        super.onPause();
    }

    /**
     * Reloads on every resume, so returning from the editor or the reminder screen shows fresh
     * data, and unsaved checkbox taps are replaced by the server state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(CLASS_NAME, "onResume()");

        getService().setActivity(this);
        paused = false;

        getService().loadSignupItems(null);
    }

    /**
     * Stores the launch values under the same keys onCreate reads back when restoring.
     */
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(CLASS_NAME, "onSaveInstanceState()");
        outState.putString(STRING_EXTRA_SCHEDULE_ID, scheduleId);
        outState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamId);
        outState.putString(START_TIME, startTime);
        outState.putString(END_TIME, endTime);
        outState.putStringArrayList(STRING_EXTRA_SELECTED_IDS, selectedIds);
        outState.putInt(SIGNUP_ITEM_COUNT, signupItemCount);
        outState.putBoolean(IS_SHOW_POPUP_BEFORE_SIGNUP, showPopupBeforeSignup);
        outState.putInt(PRIVILEGE, privilege);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires title and message keys in the bundle. Id 1 offers only OK. Id 83 offers Yes to open
     * SignupItemReminderActivity. Id 108 confirms a delete and leads to 139, which deletes with
     * notify "true" or "false". Id 135 confirms registering. Any other id shows the text with no
     * buttons.
     */
    private void showCustomDialog(int dialogId, final Bundle bundle) {

        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(CLASS_NAME, "showCustomDialog(): bundle is null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Just consume the event, so it's not delivered to the Activity
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));
        switch (dialogId) {

            case 108: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // At this point the field holds this very dialog, because every show
                        // replaces it.
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                        Bundle bundleAgain = new Bundle(3);
                        bundleAgain.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundleAgain.putString(DIALOG_MESSAGE, getResources().getString(R.string.notify_signup_item_update_to_members));
                        // The item id is copied from the 108 bundle into the new one, so dialog
                        // 139 knows which item to delete.
                        bundleAgain.putString(DIALOG_SIGNUP_ID, bundle.getString(DIALOG_SIGNUP_ID));
                        showCustomDialog(139, bundleAgain);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                    }
                });
            }
            break;

            case 1: {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                    }
                });
            }
            break;

            case 139: {
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                        // Nothing is deleted without a scheduleId, and removeNullValues drops
                        // signupItemId if the bundle had none.
                        if (!TextUtils.isEmpty(scheduleId)) {
                            HashMap<String, String> paramesMap = new HashMap<>();
                            paramesMap.put("scheduleId", scheduleId);
                            paramesMap.put("signupItemId", bundle.getString(DIALOG_SIGNUP_ID));
                            paramesMap.put("notify", "true");
                            getService().deleteSignupItem(UiUtils.removeNullValues(paramesMap));
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                        if (!TextUtils.isEmpty(scheduleId)) {
                            HashMap<String, String> paramesMap = new HashMap<>();
                            paramesMap.put("scheduleId", scheduleId);
                            paramesMap.put("signupItemId", bundle.getString(DIALOG_SIGNUP_ID));
                            paramesMap.put("notify", "false");
                            getService().deleteSignupItem(UiUtils.removeNullValues(paramesMap));
                        }
                    }
                });
            }
            break;

            case 83: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                        Intent intent = new Intent(RegisterSignupItemsActivity.this, SignupItemReminderActivity.class);
                        intent.putExtra("SignupItemReminderActivity#SCHEDULE_ID", scheduleId);
                        // defaultMessage is whatever the last successful load returned, and it is
                        // null before any load.
                        intent.putExtra("SignupItemReminderActivity#DEFAULT_MESSAGE", defaultMessage);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                    }
                });
            }
            break;
            case 135: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                        getService().registerToSignupItems();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterSignupItemsActivity.this.dialog.dismiss();
                    }
                });
            }
            break;
        }
        // Dismissing the previous dialog first keeps at most one showCustomDialog dialog on
        // screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        // Tapping outside cancels the dialog without running any button action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Downloads an attachment and then opens it. onPreExecute shows progress, doInBackground
     * copies the remote file (params[0]) to a local path (params[1]), and onPostExecute opens it
     * unless the screen is paused. A fresh task is created for every tap.
     */
    class FileLoaderAsyncTask extends AsyncTask<String, Void, Boolean> {

        private boolean running;
        /**
         * A boxed Byte whose initial -1 is always replaced by the constructor's value.
         */
        private Byte fileType = -1;
        /**
         * Holds the local file path from the second parameter. onPostExecute passes it to
         * openDownloadedFile as the file to open.
         */
        private String expectedHash;

        FileLoaderAsyncTask(byte fileType) {
            this.fileType = fileType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (isFinishing()) {
                Logger.logLine(CLASS_NAME, "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }

            String fileUrl = params[0];
            expectedHash = params[1];

            // Empty arguments give false, and openDownloadedFile is still called with that result.
            if (TextUtils.isEmpty(expectedHash) || TextUtils.isEmpty(fileUrl)) {
                return false;
            }

            try {
                Call<ResponseBody> callback = RequestManager.getInstance().getFileService(RegisterSignupItemsActivity.this).downloadFile(fileUrl);
                // execute() is a blocking Retrofit call, which is acceptable here because
                // doInBackground runs off the main thread.
                Response<ResponseBody> fileResponse = callback.execute();

                if (fileResponse.isSuccessful()) {
                    if (fileResponse.body() != null) {
                        // Returns true only when the body stream was fully copied to the local
                        // path. A missing body falls through to the final false.
                        if (FileSystemHelper.copyStreamToFile(fileResponse.body().byteStream(), expectedHash)) {
                            return true;
                        }
                        return false;
                    }
                } else {
                    Logger.recordMessage(CLASS_NAME, "FileLoaderAsyncTask : RetrofitError");
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            running = false;
            if (paused) {
                return;
            }
            hideProgressIndicator();
            // Called with the success flag in every case, so a failed download reaches
            // openDownloadedFile as false.
            FileSystemHelper.openDownloadedFile(isSuccess, expectedHash, fileType, RegisterSignupItemsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            if (isFinishing() || running) {
                Logger.logLine(CLASS_NAME, "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
                return;
            }

            // Marks the task as running and shows the progress indicator, which onPostExecute
            // hides unless the activity is paused by then.
            running = true;
            showProgressIndicator();
            super.onPreExecute();
        }
    }
}
