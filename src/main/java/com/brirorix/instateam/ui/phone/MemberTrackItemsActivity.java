/*
 * Shows one team member's tracked items and the team members listed under them. A user with edit
 * rights can also toggle an item's status, toggle the member's submitted status, add items from
 * the team catalogue and remove items. The inner TrackItemController sends every Retrofit request
 * asynchronously and writes the results back into the activity's fields, so the controller and the
 * activity share isRequestInProgress, hasLoadedItems, the list adapter and the progress and
 * refresh indicators. TrackItemAdapter draws a flat list of ListRow entries built by buildRows,
 * while SelectionAdapter drives the add-items picker dialog. The controller's activity reference
 * is set in onCreate, onResume and onActivityResult and cleared in onPause; a callback that finds
 * it null only resets state and returns. Each resume reloads the member's items, which can chain
 * into a fetch of the team catalogue or open the status screen for an item id stored in
 * PreferenceStore.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Attachment;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberTrackItemPostRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemListResponse;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.model.TrackItemChild;
import com.brirorix.instateam.model.TrackItemListPostRequest;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberTrackItemsActivity extends BaseActivity {

    /**
     * A non-static inner class, so each request method reads and writes the enclosing activity's
     * fields directly (memberId, teamId, trackItemAdapter, isRequestInProgress) rather than
     * keeping its own copies. Its only own state is the activity reference, which acts as an
     * attached flag. Only one request runs at a time, because each request-starting method returns
     * early while isRequestInProgress is true.
     */
    public class TrackItemController {
        /**
         * Null while the screen is paused and set through setActivity. Requests also use it as the
         * context for RequestManager's service lookup and for the connectivity check.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false when detached or offline. When offline it also undoes the bookkeeping a
         * caller may already have done (progress indicator, isRequestInProgress, refresh spinner)
         * and shows a type 1 message dialog, so callers can simply return on false.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {

                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                isRequestInProgress = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // showCustomDialog ignores a bundle that lacks either the title key or the message
                // key, so both must be put.
                Bundle bundle = new Bundle(2);
                bundle.putString(TAG + "#DIALOG_TITLE", activity.getResources().getString
                        (R.string.network_not_available_title));
                bundle.putString(TAG + "#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Fetches the member's items and child members and rebuilds the list. With
         * isCombinedLoadRequest true, a reply with status 200 is followed by loadTeamTrackItems,
         * which then opens the add-items picker; loadTeamTrackItems takes this path when the
         * member list has not loaded yet. With false, an item matching pendingItemId opens the
         * status screen for that item instead.
         */
        public void loadMemberTrackItems(final boolean isCombinedLoadRequest) {
            Logger.logLine(TAG, "loadMemberTrackItemList() mIsRefreshActive = "
                    + isRequestInProgress);

            // A second pull-to-refresh or resume while a request runs is dropped here, before the
            // spinner is touched.
            if (isRequestInProgress) {
                return;
            }
            // The spinner and the flag are set before the activity check, so every early exit
            // below has to undo both; isNetworkAvailable does that itself when offline.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            isRequestInProgress = true;

            if (activity == null) {
                hideProgressIndicator();
                isRequestInProgress = false;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            // Captured now because onFailure uses it to build the dialog text.
            Resources resources = getResources();

            Call<TeamTrackItemListResponse> call = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).getMemberTrackingItems(memberId, teamId);
            // networkCalls holds outstanding calls; every callback path removes the call again,
            // including the detached one.
            networkCalls.add(call);
            // With Retrofit on Android, enqueue delivers these callbacks on the main thread, which
            // is why they update views directly.
            call.enqueue(new Callback<TeamTrackItemListResponse>() {

                @Override
                public void onResponse(Call<TeamTrackItemListResponse> call,
                              Response<TeamTrackItemListResponse> response) {


                    // Detached means onPause has run. Nothing is drawn and hasLoadedItems stays
                    // false, so the next loadTeamTrackItems still goes through the combined path.
                    if (activity == null) {
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    // Set on any attached HTTP reply, even one with an error status, so later
                    // loadTeamTrackItems calls go straight to the team fetch instead of chaining
                    // through this method again.
                    hasLoadedItems = true;
                    // Cleared before the body is handled so that the chained loadTeamTrackItems
                    // below passes its own in-progress check.
                    isRequestInProgress = false;

                    Logger.logMessage(TAG, "loadMemberTrackItemList(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        TeamTrackItemListResponse res = response.body();
                        if (res != null) {

                            if (res.status == 200) {
                                Logger.logMessage(TAG, "loadMemberTrackItemList : success 200");

                                // The adapter is created on the first load that returns status 200
                                // and reused afterwards; setRows also refreshes the empty-list
                                // text.
                                ArrayList<ListRow> rows = buildRows(res);

                                if (trackItemAdapter != null) {
                                    trackItemAdapter.setRows(rows);
                                    trackItemAdapter.notifyDataSetChanged();
                                } else {
                                    trackItemAdapter = new TrackItemAdapter(rows);
                                    trackItemRecycler.setAdapter(trackItemAdapter);
                                }

                                // Copies made with the TeamTrackItem copy constructor go to
                                // MainApplication.trackItems, while the adapter keeps the
                                // originals. The same loop finds the item whose id equals
                                // pendingItemId and keeps that original object, not its copy.
                                ArrayList<TeamTrackItem> finalItems = new ArrayList<>();
                                TeamTrackItem pendingItem = null;
                                if (res.items != null) {
                                    for (TeamTrackItem item : res.items) {
                                        finalItems.add(new TeamTrackItem(item));
                                        if (!TextUtils.isEmpty(pendingItemId)
                                                && item.id.equals(pendingItemId)) {
                                            pendingItem = item;
                                        }
                                    }
                                }

                                // The reminder button shows only when the member has at least one
                                // item and the viewer may edit; with 0 items or no privilege it is
                                // GONE.
                                findViewById(R.id.Button_send_reminder).setVisibility(finalItems
                                                .size() > 0 && hasEditPrivilege ? View.VISIBLE : View
                                                .GONE);

                                ((MainApplication) getApplication()).trackItems = finalItems;

                                // A combined load skips the pending-item check, so pendingItemId
                                // survives until a later plain load.
                                if (isCombinedLoadRequest) {
                                    loadTeamTrackItems();
                                } else if (!TextUtils.isEmpty(pendingItemId) && pendingItem
                                        != null) {

                                    // Cleared before navigating so the next resume, which reloads,
                                    // does not open the same screen again.
                                    pendingItemId = null;

                                    Logger.logMessage(TAG, "Show member track item status screen");

                                    // The status screen gets its data through MainApplication
                                    // rather than intent extras. trackItem is a copy of the
                                    // pending item whose members list holds only this member,
                                    // carrying the item's notes, statuses, due time and
                                    // attachment. trackItems holds copies of every item currently
                                    // in the adapter.
                                    TeamTrackItemMember member = new TeamTrackItemMember();
                                    member.memberId = memberId;
                                    member.thumbnail = memberImageUrl;
                                    member.firstName = memberFirstName;
                                    member.lastName = memberLastName;
                                    member.noImage = memberHasNoImage;
                                    member.notes = pendingItem.notes;
                                    member.userStatus = pendingItem.userStatus;
                                    member.validUntil = pendingItem.validUntil;
                                    member.status = pendingItem.status;
                                    member.attachment = new Attachment(pendingItem.memberAttachment);

                                    MainApplication app = (MainApplication) getApplication();
                                    app.trackItem = new TeamTrackItem(pendingItem);
                                    ArrayList<TeamTrackItemMember> members = new
                                            ArrayList<>();
                                    members.add(member);
                                    app.trackItem.members = members;
                                    ArrayList<TeamTrackItem> copies = new ArrayList<>();
                                    // getTrackItems returns null only when rows is null, and this
                                    // check rules that out.
                                    if (trackItemAdapter.rows != null) {
                                        for (TeamTrackItem t : trackItemAdapter.getTrackItems()) {
                                            copies.add(new TeamTrackItem(t));
                                        }
                                    }
                                    app.trackItems = copies;

                                    Intent intent = new Intent(MemberTrackItemsActivity.this,
                                            MemberItemDuesStatusActivity.class);
                                    intent.putExtra("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", hasEditPrivilege);
                                    intent.putExtra("MemberItemDuesStatusActivity#TEAM_ID", teamId);
                                    intent.putExtra("MemberItemDuesStatusActivity#TEAM_NAME", teamName);
                                    startActivity(intent);
                                }

                            } else {
                                // An HTTP success can still carry an application error status. Its
                                // message is shown when the response includes one; otherwise the
                                // failure is only logged.
                                Logger.logMessage(TAG, "loadMemberTrackItemList(): Success Case: error case");
                                if (res.error != null) {
                                    Logger.logMessage(TAG, "code = " + res.error.code);
                                    Logger.logMessage(TAG, "msg = " + res.error.msg);
                                    showMessageText(res.error.msg);
                                }
                            }
                        }
                        // Reached for every successful HTTP reply, whether the body was null, had
                        // status 200 or carried an error.
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // On an HTTP error, the error body is parsed as a CommonResponse to show
                        // the server's message, falling back to the generic network_error string.
                        if (response != null) {
                            Logger.logMessage(TAG, "loadMemberTrackItemList(): Un-success Case: " +
                                    response.message());
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadMemberTrackItemList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                // Transport failure or cancellation. State is reset in both the detached and the
                // attached branch; only an attached, non-cancelled call shows the dialog.
                @Override
                public void onFailure(Call<TeamTrackItemListResponse> call, Throwable t) {
                    // handle execution failures like no internet connectivity

                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "loadMemberTrackItemList(): ERROR Case");

                    if (!call.isCanceled()) {
                        // show error only if it's not cancelled before

                        Bundle bundle = new
                                Bundle(2);
                        bundle.putString(TAG + "#DIALOG_TITLE", resources.getString(R.string
                                .app_name));
                        bundle.putString(TAG + "#DIALOG_MESSAGE", resources.getString(R.string
                                .network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });

        }

        /**
         * Fetches the team's full item catalogue for the add-items picker. The picker hides items
         * the member already has, so before the first member load this hands over to
         * loadMemberTrackItems(true), which calls back here on success. On a 200 reply it caches
         * the catalogue in trackItems and opens the picker with perform true.
         */
        public void loadTeamTrackItems() {
            Logger.logLine(TAG, "loadTeamTrackingItemList()");

            // Returns before touching the flag, so a detached call leaves no state behind.
            if (activity == null) {
                return;
            }

            if (isRequestInProgress) {
                return;
            } else {
                isRequestInProgress = true;
            }

            // The flag was just taken, so it is released before delegating; otherwise
            // loadMemberTrackItems would see a request in progress and return.
            if (!hasLoadedItems) {
                isRequestInProgress = false;
                loadMemberTrackItems(true);
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();
            Call<TeamTrackItemListResponse> call = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).getTrackItems(teamId);

            networkCalls.add(call);
            call.enqueue(new Callback<TeamTrackItemListResponse>() {
                @Override
                public void onResponse(Call<TeamTrackItemListResponse> call,
                              Response<TeamTrackItemListResponse> response) {
                    if (activity == null) {
                        hideProgressIndicator();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    // Unlike the member load, this reply does not touch hasLoadedItems; it only
                    // releases the flag.
                    isRequestInProgress = false;
                    Logger.logMessage(TAG, "loadTeamTrackingItemList(): Success Case");

                    networkCalls.remove(call);

                    if (response != null && response.isSuccessful()) {
                        TeamTrackItemListResponse res = response.body();
                        if (res != null) {

                            if (res.status == 200) {
                                Logger.logMessage(TAG, "loadTeamTrackingItemList : success 200");

                                // Replaces the cached catalogue. showAddTrackItemsDialog(true)
                                // uses it even when it is empty, and then shows the no_track_items
                                // message instead of the picker.
                                trackItems = res.items;
                                showAddTrackItemsDialog(true);
                            } else {
                                Logger.logMessage(TAG, "loadTeamTrackingItemList(): Success Case: error case");

                                if (res.error != null) {
                                    Logger.logMessage(TAG, "code = " + res.error.code);
                                    Logger.logMessage(TAG, "msg = " + res.error.msg);
                                    showMessageText(res.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage(TAG, "loadTeamTrackingItemList(): Un-success Case: " +
                                    response.message());
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadTeamTrackingItemList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    // Here the indicators are reset for every attached response, including HTTP
                    // errors.
                    hideProgressIndicator();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(Call<TeamTrackItemListResponse> call, Throwable
                        throwable) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    isRequestInProgress = false;
                    hideProgressIndicator();

                    Logger.logMessage(TAG, "loadTeamTrackingItemList(): ERROR Case");

                    if (!call.isCanceled()) {
                        // show error only if it's not cancelled before
                        Bundle bundle = new Bundle(2);
                        bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string
                                .app_name));
                        bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R.string
                                .network_error));
                        showCustomDialog(1, bundle);

                    }

                }
            });
        }


        /**
         * Saves the member's whole item list in one request, flipping the status of trackItem if
         * one is given. The request carries every row item with a non-empty id, so it describes
         * the complete list as the adapter holds it. Calling with null sends the list unchanged,
         * which is how removeSelectedItems saves the rows left after a deletion. The local model
         * changes only after a 200 reply, so a failed save leaves the icons as they were.
         */
        public void applyTrackItemStatus(final TeamTrackItem trackItem) {
            Logger.logLine(TAG, "applyTrackItemsStatus()");

            if (isRequestInProgress) {
                return;
            }

            // Unlike the load methods, this needs the adapter: there is nothing to save before the
            // first successful load.
            if (activity == null || trackItemAdapter == null || trackItemAdapter.rows == null) {
                Logger.logLine(TAG, "applyTrackItemsStatus() null case occurs: returning");
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();
            // The flag is taken only after both checks pass, so the early returns above leave it
            // clear.
            isRequestInProgress = true;

            ArrayList<MemberTrackItemPostRequest> list = new ArrayList<>(1);
            for (TeamTrackItem t : trackItemAdapter.getTrackItems()) {
                if (t != null && !TextUtils.isEmpty(t.id)) {
                    MemberTrackItemPostRequest item = new MemberTrackItemPostRequest();
                    item.itemId = t.id;
                    item.notes = t.notes;
                    item.validUntil = t.validUntil;
                    item.userStatus = t.userStatus;
                    // The request flips the target item: "1" becomes "2", an empty value becomes
                    // "2", and any other value, such as "2", becomes "1". Every other item keeps
                    // its current status.
                    if (trackItem != null && trackItem.id.equals(t.id)) {
                        if (TextUtils.isEmpty(trackItem.status)) {
                            item.status = "2";
                        } else {
                            if (trackItem.status.equals("1")) {
                                item.status = "2";
                            } else {
                                item.status = "1";
                            }
                        }
                    } else {
                        item.status = t.status;
                    }
                    list.add(item);
                }
            }

            TrackItemListPostRequest request = new TrackItemListPostRequest();
            request.teamId = teamId;
            request.memberId = memberId;
            request.items = list;

            // Kept as a final copy so the callback can find the row again by id once the
            // asynchronous reply arrives.
            final String id = trackItem != null ? trackItem.id : null;

            // saveMemberTrackItems is also used by saveNewTrackItems; only the list contents
            // differ.
            Call<CommonResponse> call = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).saveMemberTrackItems(request);
            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                              Response<CommonResponse> response) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    Logger.logMessage(TAG, "applyTrackItemsStatus(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse res = response.body();

                        if (res != null) {

                            if (res.status == 200) {
                                Logger.logMessage(TAG, "applyTrackItemsStatus(): Success Case : 200");

                                // After a 200 reply the flip is applied locally: "2" or empty
                                // becomes "1", "1" becomes "2", and other values stay. get(count)
                                // returns the same object as t, because each getTrackItems call
                                // rebuilds a list of the same row objects in row order, so count
                                // stays in step with the loop.
                                if (trackItemAdapter != null && trackItemAdapter.rows != null) {
                                    if (!TextUtils.isEmpty(id)) {
                                        int count = 0;
                                        for (TeamTrackItem t :
                                                trackItemAdapter.getTrackItems()) {
                                            if (t != null && t.id.equals(id)) {
                                                if (TextUtils.isEmpty(t.status)) {
                                                    trackItemAdapter.getTrackItems().get(count)
                                                            .status = "1";
                                                } else {
                                                    if (t.status.equals("2")) {
                                                        trackItemAdapter.getTrackItems().get(count)
                                                                .status = "1";
                                                    } else if (t.status.equals("1")) {
                                                        trackItemAdapter.getTrackItems().get(count)
                                                                .status = "2";
                                                    }
                                                }
                                            }
                                            count++;
                                        }
                                    }

                                    trackItemAdapter.notifyDataSetChanged();
                                }

                                hideProgressIndicator();
                                // Marks this screen's result as OK for whichever activity started
                                // it for a result.
                                setResult(RESULT_OK);
                            } else {
                                Logger.logMessage(TAG, "applyTrackItemsStatus(): Success Case: error case");
                                hideProgressIndicator();

                                if (res.error != null) {
                                    Logger.logMessage(TAG, "code = " + res.error.code);
                                    Logger.logMessage(TAG, "msg = " + res.error.msg);
                                    showMessageText(res.error.msg);
                                }
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "applyTrackItemsStatus(): Un-success Case: " +
                                    response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse
                                    (response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                // Save failures use a save-specific message instead of
                                // network_error.
                                showMessageRes(R.string.network_error_track_item_save_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "applyTrackItemsStatus(): Un-success Case");
                            showMessageRes(R.string.network_error_track_item_save_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "applyTrackItemsStatus(): ERROR Case");

                    if (!call.isCanceled()) {
                        // show error only if it's not cancelled before
                        Bundle bundle = new Bundle(2);
                        bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string
                                .app_name));
                        bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R
                                .string.network_error_track_item_save_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Adds the picked catalogue items by sending the member's current items followed by each
         * new one in a single request; entries without an id are skipped in both lists. Unlike
         * applyTrackItemStatus it does not patch the adapter. After a 200 reply it reloads the
         * member's items from the server, so the new rows, their title and the reminder button all
         * come from the fresh response.
         */
        public void saveNewTrackItems(final ArrayList<TeamTrackItem> newItems) {
            Logger.logLine(TAG, "saveNewTrackItemsAdded()");

            if (isRequestInProgress) {
                return;
            }

            if (activity == null || trackItemAdapter == null || trackItemAdapter.rows == null) {
                Logger.logLine(TAG, "saveNewTrackItemsAdded() null case occurs: returning");
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();
            isRequestInProgress = true;

            ArrayList<MemberTrackItemPostRequest> list = new ArrayList<>(1);
            for (TeamTrackItem t : trackItemAdapter.getTrackItems()) {
                if (t != null && !TextUtils.isEmpty(t.id)) {
                    MemberTrackItemPostRequest item = new MemberTrackItemPostRequest();
                    item.itemId = t.id;
                    item.notes = t.notes;
                    item.validUntil = t.validUntil;
                    item.userStatus = t.userStatus;
                    // Existing items keep their current status; new items send whatever status the
                    // catalogue entry carries.
                    item.status = t.status;
                    list.add(item);
                }
            }

            for (TeamTrackItem t : newItems) {
                if (t != null && !TextUtils.isEmpty(t.id)) {
                    MemberTrackItemPostRequest item = new MemberTrackItemPostRequest();
                    item.itemId = t.id;
                    item.notes = t.notes;
                    item.validUntil = t.validUntil;
                    item.userStatus = t.userStatus;
                    item.status = t.status;
                    list.add(item);
                }
            }

            TrackItemListPostRequest request = new TrackItemListPostRequest();
            request.teamId = teamId;
            request.memberId = memberId;
            request.items = list;


            Call<CommonResponse> call = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).saveMemberTrackItems(request);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                              Response<CommonResponse> response) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    Logger.logMessage(TAG, "saveNewTrackItemsAdded(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse res = response.body();

                        if (res != null) {

                            if (res.status == 200) {
                                Logger.logMessage(TAG, "saveNewTrackItemsAdded(): Success Case : 200");

                                // Called after the flag is released above, so the reload is not
                                // dropped by its own in-progress check.
                                loadMemberTrackItems(false);

                                hideProgressIndicator();
                                setResult(RESULT_OK);
                            } else {
                                Logger.logMessage(TAG, "saveNewTrackItemsAdded(): Success Case: error case");
                                hideProgressIndicator();

                                if (res.error != null) {
                                    Logger.logMessage(TAG, "code = " + res.error.code);
                                    Logger.logMessage(TAG, "msg = " + res.error.msg);
                                    showMessageText(res.error.msg);
                                }
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "saveNewTrackItemsAdded(): Un-success Case: " +
                                    response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse
                                    (response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_track_item_save_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "saveNewTrackItemsAdded(): Un-success Case");
                            showMessageRes(R.string.network_error_track_item_save_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "saveNewTrackItemsAdded(): ERROR Case");

                    if (!call.isCanceled()) {
                        // show error only if it's not cancelled before
                        Bundle bundle = new Bundle(2);
                        bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string
                                .app_name));
                        bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R
                                .string.network_error_track_item_save_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }


        /**
         * Flips the member's own userStatus for one item through the single-item update call
         * instead of resending the list. The flag is taken before the activity check, so that
         * check has to release it again. The parameter map goes through UiUtils.removeNullValues
         * before sending, and memberId is included only for users with edit privilege.
         */
        public void saveTrackItemDuesStatus(final TeamTrackItem trackItem) {
            Logger.logLine(TAG, "saveTrackItemDuesStatus() mIsRefreshActive = " + isRequestInProgress);

            if (isRequestInProgress) {
                return;
            } else {
                isRequestInProgress = true;
            }

            // The flag was taken just above, so this detached exit must release it.
            if (activity == null) {
                hideProgressIndicator();
                isRequestInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            // Setting an empty value to "2" changes the caller's object, which here is the row's
            // own TeamTrackItem. The row therefore keeps "2" even if the request later fails.
            if (TextUtils.isEmpty(trackItem.userStatus)) {
                trackItem.userStatus = "2";
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("trackingItemId", trackItem.id);
            if (hasEditPrivilege) {
                params.put("memberId", memberId);
            }
            // The request asks for the opposite value: "1" sends "2", and anything else, including
            // a value just set to "2", sends "1". Example: a fresh item with a null userStatus is
            // stored as "2" and requested as "1".
            if (trackItem.userStatus.equals("1")) {
                params.put("userStatus", "2");
            } else {
                params.put("userStatus", "1");
            }
            params.put("notes", trackItem.notes);
            // validUntil is sent as its decimal text, so a value of 5000 becomes "5000". When it
            // is null the key is left out entirely.
            if (trackItem.validUntil != null) {
                params.put("validUntil", "" + trackItem.validUntil);
            }

            final String id = trackItem.id;

            Call<CommonResponse> call = RequestManager.getInstance()
                    .getTeamTrackItemsService(activity).updateMemberTrackingItem(UiUtils.removeNullValues(params));

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                              Response<CommonResponse> response) {
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    Logger.logMessage(TAG, "saveTrackItemDuesStatus(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse res = response.body();
                        if (res != null) {

                            if (res.status == 200) {
                                Logger.logMessage(TAG, "saveTrackItemDuesStatus : success 200");

                                // Mirrors the request locally: "2" or empty becomes "1", and "1"
                                // becomes "2". Progress is not hidden here because that happens
                                // once at the end of onResponse for every attached reply.
                                if (trackItemAdapter != null && trackItemAdapter.rows != null) {
                                    int count = 0;
                                    for (TeamTrackItem t : trackItemAdapter.getTrackItems()) {
                                        if (t != null && t.id.equals(id)) {
                                            if (TextUtils.isEmpty(t.userStatus)) {
                                                trackItemAdapter.getTrackItems().get(count)
                                                        .userStatus = "1";
                                            } else {
                                                if (t.userStatus.equals("2")) {
                                                    trackItemAdapter.getTrackItems().get(count)
                                                            .userStatus = "1";

                                                } else if (t.userStatus.equals("1")) {
                                                    trackItemAdapter.getTrackItems().get(count)
                                                            .userStatus = "2";
                                                }
                                            }
                                        }
                                        count++;
                                    }

                                    trackItemAdapter.notifyDataSetChanged();
                                }

                                setResult(RESULT_OK);
                            } else {
                                Logger.logMessage(TAG, "saveTrackItemDuesStatus(): Success Case: error case");
                                if (res.error != null) {
                                    Logger.logMessage(TAG, "code = " + res.error.code);
                                    Logger.logMessage(TAG, "msg = " + res.error.msg);
                                    showMessageText(res.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage(TAG, "saveTrackItemDuesStatus(): Un-success Case: " +
                                    response.message());
                            CommonResponse commonResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "saveTrackItemDuesStatus(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                    // handle execution failures like no internet connectivity
                    if (activity == null) {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage(TAG, "saveTrackItemDuesStatus(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string
                                .app_name));
                        bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R.string
                                .network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }
    }

    /**
     * Backs the add-items picker. items is the adapter's own list, but it holds the same
     * TeamTrackItem objects as the activity's trackItems cache, and the selection lives in their
     * isSelected flags. Clearing those flags in showAddTrackItemsDialog therefore resets the
     * picker. filteredItems is the subset on screen and is rebuilt from items whenever the items
     * or the filter change.
     */
    private class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter
            .SelectionViewHolder> {

        private ArrayList<TeamTrackItem> items;
        private ArrayList<TeamTrackItem> filteredItems;

        /**
         * selectAllCheckBox must already be bound because updateSelectAllState writes to it;
         * showAddTrackItemsDialog assigns it before creating the adapter.
         */
        SelectionAdapter(ArrayList<TeamTrackItem> items) {
            this.items = new ArrayList<>(items);
            filteredItems = new ArrayList<>();
            updateSelectAllState();

            filter(null);
        }

        /**
         * Selecting all also clears the filter so every newly checked row is visible, while
         * deselectAll keeps the current filter. Neither updates the select-all box, because both
         * are called only from that box's own click, which has already set its state.
         */
        void selectAll() {
            if (items != null) {
                for (TeamTrackItem item : items) {
                    if (item != null) {
                        item.isSelected = true;
                    }
                }
                filter(null);
                notifyDataSetChanged();
            }
        }

        void deselectAll() {
            if (items != null) {
                for (TeamTrackItem item : items) {
                    if (item != null) {
                        item.isSelected = false;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * The box is checked only when every entry is selected. count includes null entries but
         * checked cannot. Example: 3 items with 2 selected give checked 2 and count 3, so the box
         * is cleared; an empty list gives checked 0 and also clears it.
         */
        private void updateSelectAllState() {
            int count = 0;
            int checked = 0;
            for (TeamTrackItem item : items) {
                if (item != null) {
                    if (item.isSelected) {
                        checked++;
                    }
                }
                count++;
            }
            if (checked == 0) {
                selectAllCheckBox.setChecked(false);
            } else if (checked == count) {
                selectAllCheckBox.setChecked(true);
            } else {
                selectAllCheckBox.setChecked(false);
            }
        }

        /**
         * Empty or null text shows every entry, nulls included; otherwise only non-null items with
         * a non-empty name can match. The name is split on spaces and UiUtils.buildSuffixes turns
         * the words into strings to test. An item matches if any of those strings starts with the
         * text, compared in upper case under the default locale. Example: if one produced string
         * is "Kit", the text "ki" matches because "KIT" starts with "KI". The break adds each item
         * at most once.
         */
        public void filter(String text) {
            ArrayList<TeamTrackItem> list = new ArrayList<>();
            if (items == null) {
                filteredItems = list;
                notifyDataSetChanged();
                return;
            }
            if (TextUtils.isEmpty(text)) {
                for (TeamTrackItem item : items) {
                    list.add(item);
                }
            } else {
                for (TeamTrackItem item : items) {
                    if (item != null) {
                        if (!TextUtils.isEmpty(item.name)) {
                            ArrayList<String> strings = new ArrayList<String>
                                    (Arrays.asList(item.name.split(" ")));
                            ArrayList<String> suffixes = UiUtils.buildSuffixes(strings);
                            for (String s : suffixes) {
                                if (s.toUpperCase(Locale.getDefault()).startsWith(text
                                        .toUpperCase(Locale.getDefault()))) {
                                    list.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            filteredItems = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filteredItems == null ? 0 : filteredItems.size();
        }

        /**
         * Reads from items, not filteredItems, so selections hidden by the current filter are
         * still returned. Null entries are skipped, and the result is an empty list, not null,
         * when nothing is selected.
         */
        ArrayList<TeamTrackItem> getSelectedItems() {

            ArrayList<TeamTrackItem> list = new ArrayList<>(1);

            for (TeamTrackItem item : items) {
                if (item != null) {
                    if (item.isSelected) {
                        list.add(item);
                    }
                }
            }
            return list;
        }

        @Override
        public void onBindViewHolder(final SelectionViewHolder holder, int position) {
            // filteredItems can contain null entries when no filter is applied; such rows are left
            // as they were last bound.
            final TeamTrackItem item = filteredItems.get(position);
            if (item == null) {
                return;
            }
            holder.nameView.setText(item.name);
            if (item.isSelected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The row's checkbox, not the model, decides which way the tap toggles. Both
                    // are updated together, and the select-all box is recomputed after each tap.
                    if (!holder.checkBox.isChecked()) {
                        item.isSelected = true;
                        holder.checkBox.setChecked(true);

                    } else {
                        item.isSelected = false;
                        holder.checkBox.setChecked(false);
                    }
                    updateSelectAllState();
                }
            });

            // A recycled view keeps its previous bitmap. Only a view with no drawable gets the
            // placeholder up front, and onLoadingStarted below sets it again for every load.
            if (holder.imageView.getDrawable() == null) {
                holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_load_img));
            }

            final ProgressBar progressBar = holder.progressBar;
            final ImageViewAware imageAware = new
                    ImageViewAware(holder.imageView,
                    false);
            // A missing smallImage passes a null URI, for which the small-image options show
            // ic_load_img. The row's progress bar is hidden on completion, failure or
            // cancellation.
            getImageLoader().displayImage(item.smallImage != null ? item.smallImage.url : null,
                    imageAware, getDisplayOptions(true), new ImageFailListener(MemberTrackItemsActivity
                    .this, imageAware) {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_load_img));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                              Bitmap loadedBitmap) {
                    // The row is touched only when the loader hands back a view that still has a
                    // context.
                    if (view != null && view.getContext() != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (loadedBitmap != null) {
                            holder.imageView.setImageBitmap(loadedBitmap);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    if (view != null && view.getContext() != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    if (view != null && view.getContext() != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });

        }

        @Override
        public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .row_for_team_list_selection, parent, false);
            return new SelectionViewHolder(v);
        }

        /**
         * Used when the picker is reopened with the same adapter. items is replaced by a copy of
         * the new list, the filter is cleared and the select-all box is recomputed for the new
         * items.
         */
        public void setItems(ArrayList<TeamTrackItem> items) {
            this.items = new ArrayList<>(items);
            filteredItems = new ArrayList<>();
            filter(null);
            updateSelectAllState();
            notifyDataSetChanged();
        }

        class SelectionViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView imageView;
            ProgressBar progressBar;
            CheckBox checkBox;
            RelativeLayout container;

            /**
             * The image's background resource is set once per holder here rather than on every
             * bind.
             */
            public SelectionViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.TextView_admin_team_name);
                imageView = (ImageView) itemView.findViewById(R.id.imageView_team_thumnail);
                imageView.setBackgroundResource(R.drawable.layer_list_empty_round_rect_borders);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_admin_team);
                container = (RelativeLayout) itemView.findViewById(R.id
                        .RelativeLayout_admin_team_name);
            }
        }
    }

    /**
     * Draws the flat ListRow list using view type 0 for title rows, 1 for track items and 2 for
     * child members, chosen by which ListRow field is set. The controller and
     * showAddTrackItemsDialog read rows directly. The TeamTrackItem objects in it are the live
     * model: the status toggles, the removal code and onBindViewHolder all change them in place.
     */
    private class TrackItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<ListRow> rows;

        public class TrackItemViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ImageView overflowIcon;

            public ImageView itemImage;

            public ImageView onIcon;
            public ImageView offIcon;
            public TextView nameView;
            public TextView categoryView;
            public TextView dateView;
            public RelativeLayout onOffContainer;

            public RelativeLayout submitContainer;
            public ImageView submitOnIcon;
            public ImageView submitOffIcon;

            /**
             * Looks up each row view once; onBindViewHolder decides which of the on/off and submit
             * icons are visible.
             */
            public TrackItemViewHolder(View itemView) {

                super(itemView);

                this.itemView = itemView;
                overflowIcon = (ImageView) itemView.findViewById(R.id.ImageView_list_overflow);
                itemImage = (ImageView) itemView.findViewById(R.id.ImageView_track_item_image);
                offIcon = (ImageView) itemView.findViewById(R.id
                        .ImageView_track_off);
                onIcon = (ImageView) itemView.findViewById(R.id
                        .ImageView_track_on);

                nameView = (TextView) itemView.findViewById(R.id
                        .TextView_track_item_name);
                categoryView = (TextView) itemView.findViewById(R.id
                        .TextView_track_item_category);
                dateView = (TextView) itemView.findViewById(R.id
                        .TextView_track_item_date);

                onOffContainer = (RelativeLayout) itemView.findViewById(R.id
                        .RelativeLayout_track_onoff_container);

                submitOnIcon = (ImageView) itemView.findViewById(R.id
                        .ImageView_submit_on);
                submitOffIcon = (ImageView) itemView.findViewById(R.id
                        .ImageView_submit_off);

                submitContainer = (RelativeLayout) itemView.findViewById(R.id
                        .RelativeLayout_submit_onoff_container);

            }
        }

        public class TitleViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public TitleViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }

        private class ChildViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ImageView imageView;
            public TextView initialsView;
            public TextView itemNamesView;
            public ProgressBar progressBar;
            public TextView personNameView;

            public ChildViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                initialsView = (TextView) itemView.findViewById(R.id.TextView_member_initials);
                itemNamesView = (TextView) itemView.findViewById(R.id.TextView_items_names);
                personNameView = (TextView) itemView.findViewById(R.id.TextView_person_name);
                imageView = (ImageView) itemView.findViewById(R.id.ImageView_person_image);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_person_load);
            }
        }

        /**
         * updateEmptyView runs here and in setRows, so the empty-list message follows every
         * replacement of rows.
         */
        public TrackItemAdapter(ArrayList<ListRow> rows) {

            this.rows = rows;
            updateEmptyView();
        }


        /**
         * Collects the track item of each row in row order, skipping titles and child rows. The
         * list is new on each call but holds the row objects themselves, so a caller that changes
         * an entry changes the row. Returns null only when rows is null.
         */
        public ArrayList<TeamTrackItem> getTrackItems() {
            if (rows == null) {
                return null;
            }
            ArrayList<TeamTrackItem> trackItems = new ArrayList<>();
            for (ListRow row : rows) {
                if (row != null) {
                    if (row.trackItem != null) {
                        trackItems.add(row.trackItem);
                    }
                }
            }
            return trackItems;
        }

        /**
         * Removes the rows whose track item id is in itemIds, then leaves multi-select mode and
         * saves the remaining list through applyTrackItemStatus(null). Row indexes come from
         * positions in getTrackItems. They assume the items fill rows 1 onward, right after a
         * single title row at index 0, which is the layout buildRows produces.
         */
        public void removeSelectedItems(ArrayList<String> itemIds) {
            ArrayList<TeamTrackItem> trackItems = getTrackItems();
            if (trackItems != null) {
                if (!trackItems.isEmpty()) {
                    if (itemIds != null && !itemIds.isEmpty()) {
                        int i = 0;
                        int removedCount = 0;
                        boolean hasRemoved = false;
                        // Example: rows [title, A, B, C] with the ids of A and C. A is i 0 and
                        // removes row 1, leaving [title, B, C] and removedCount 1. B is i 1 and
                        // stays. C is i 2 and removes row 2 + 1 - 1 = 2, leaving [title, B]. The
                        // loop iterates over a copy, so removing rows does not disturb it.
                        for (TeamTrackItem trackItem : new ArrayList<>(trackItems)) {
                            for (String id : itemIds) {
                                if (!TextUtils.isEmpty(trackItem.id) && trackItem.id.equals(id)) {
                                    // earlier removals shift the remaining rows up
                                    rows.remove(i + 1 - removedCount);
                                    removedCount++;
                                    hasRemoved = true;
                                }
                            }
                            i++;
                        }
                        // When no item rows remain, the items title at index 0 is dropped too,
                        // leaving only child rows, or nothing so that the empty message appears.
                        // The reminder button is hidden as well.
                        if (getTrackItems().isEmpty()) {
                            findViewById(R.id.Button_send_reminder)
                                    .setVisibility(View.GONE);
                            if (hasRemoved) {
                                rows.remove(0);
                            }
                        }
                    }
                }
            }
            // Multi-select ends whether or not anything matched, and applyTrackItemStatus(null) is
            // called in either case.
            isMultiSelectMode = false;
            selectedItemIds.clear();
            deleteButtonsLayout.setVisibility(View.GONE);
            refreshOptionsMenu();
            notifyDataSetChanged();
            updateEmptyView();
            getController().applyTrackItemStatus(null);
        }

        public void updateEmptyView() {
            if (rows == null || rows.isEmpty()) {
                findViewById(R.id.TextView_empty_track_list).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.TextView_empty_track_list).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return rows == null ? 0 : rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each ListRow constructor sets exactly one field, so a row with a track item is type
            // 1, a child row is type 2 and a title-only row falls through to 0.
            if (rows.get(position).trackItem != null) {
                return 1;
            }
            if (rows.get(position).child != null) {
                return 2;
            }
            return 0;
        }

        public void setRows(ArrayList<ListRow> rows) {
            this.rows = rows;
            updateEmptyView();
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListRow row = rows.get(position);
            if (row == null) {
                return;
            }

            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleView.setText(row.title);
            } else if (holder instanceof TrackItemViewHolder) {
                if (row.trackItem == null) {
                    return;
                }

                final TrackItemViewHolder trackItemViewHolder = (TrackItemViewHolder) holder;

                // In multi-select mode, selected rows get the msg_in_photo_selected drawable and
                // all others get white. Outside that mode every row is reset to white, which also
                // clears any highlight left on a recycled view. setBackgroundDrawable is used
                // below API 16 because setBackground first appears at that level.
                if (isMultiSelectMode) {
                    if (selectedItemIds.contains(row.trackItem.id)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            trackItemViewHolder.itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            trackItemViewHolder.itemView.setBackground(getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    } else {
                        trackItemViewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color
                                .white));
                    }
                } else {
                    trackItemViewHolder.itemView.setBackgroundColor(getResources().getColor(android.R.color.white));
                }
                trackItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In multi-select mode a tap toggles this item's id in selectedItemIds and
                        // sets the remove label to the localized remove string followed by the
                        // count, for example "(2)" with two ids. It then recolours only this row
                        // and refreshes the menu so the title shows the count.
                        if (isMultiSelectMode) {
                            if (selectedItemIds.contains(row.trackItem.id)) {
                                selectedItemIds.remove(row.trackItem.id);
                            } else {
                                selectedItemIds.add(row.trackItem.id);
                            }
                            deleteTextView.setText(getResources().getString(R.string.remove) +
                                    " (" + selectedItemIds.size() + ")");
                            if (selectedItemIds.contains(row.trackItem.id)) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    trackItemViewHolder.itemView.setBackgroundDrawable(getResources()
                                            .getDrawable(R.drawable.msg_in_photo_selected));
                                } else {
                                    trackItemViewHolder.itemView.setBackground(getResources()
                                            .getDrawable(R.drawable.msg_in_photo_selected));
                                }
                            } else {
                                trackItemViewHolder.itemView.setBackgroundColor(getResources().getColor(android.R
                                        .color.white));
                            }
                            refreshOptionsMenu();
                        } else {
                            // Outside multi-select a tap opens MemberItemDuesStatusActivity the
                            // same way the pending-item path does. MainApplication.trackItem is
                            // set to this row's item, including its details, with this member as
                            // its only member, and trackItems to copies of all current items.
                            TeamTrackItemMember member = new TeamTrackItemMember();
                            member.memberId = memberId;
                            member.thumbnail = memberImageUrl;
                            member.firstName = memberFirstName;
                            member.lastName = memberLastName;
                            member.noImage = memberHasNoImage;
                            member.notes = row.trackItem.notes;
                            member.details = row.trackItem.details;
                            member.userStatus = row.trackItem.userStatus;
                            member.validUntil = row.trackItem.validUntil;
                            member.status = row.trackItem.status;
                            member.attachment = new Attachment(row.trackItem.memberAttachment);

                            MainApplication app = (MainApplication) getApplication();
                            app.trackItem = new TeamTrackItem(row.trackItem);
                            ArrayList<TeamTrackItemMember> members = new ArrayList<>();
                            members.add(member);
                            app.trackItem.members = members;
                            ArrayList<TeamTrackItem> copies = new ArrayList<>();
                            ArrayList<TeamTrackItem> currentItems = getTrackItems();
                            if (currentItems != null) {
                                for (TeamTrackItem t : currentItems) {
                                    copies.add(new TeamTrackItem(t));
                                }
                            }
                            app.trackItems = copies;

                            Intent intent = new Intent(MemberTrackItemsActivity.this,
                                    MemberItemDuesStatusActivity.class);
                            intent.putExtra("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", hasEditPrivilege);
                            intent.putExtra("MemberItemDuesStatusActivity#TEAM_ID", teamId);
                            intent.putExtra("MemberItemDuesStatusActivity#TEAM_NAME",
                                    teamName);
                            startActivity(intent);
                        }
                    }
                });

                trackItemViewHolder.nameView.setText(row.trackItem.name);
                trackItemViewHolder.categoryView.setText(row.trackItem.category);
                // validUntil, in milliseconds, takes precedence over dueDate. It is formatted as
                // yyyy-MM-dd in the default locale and then passed to
                // DateHelper.formatFriendlyDate with that same pattern, so both sources go through
                // the same friendly formatting. With neither present the date view is hidden.
                if (row.trackItem.validUntil != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(row.trackItem.validUntil);
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale
                            .getDefault())
                            .format(calendar.getTime());
                    trackItemViewHolder.dateView.setVisibility(View.VISIBLE);
                    trackItemViewHolder.dateView.setText(getResources().getString(R.string.due_date)
                            + ":\n" + DateHelper.formatFriendlyDate(date, "yyyy-MM-dd",
                            MemberTrackItemsActivity.this, false));
                } else if (!TextUtils.isEmpty(row.trackItem.dueDate)) {
                    trackItemViewHolder.dateView.setVisibility(View.VISIBLE);
                    trackItemViewHolder.dateView.setText(getResources().getString(R.string.due_date)
                            + ":\n" + DateHelper.formatFriendlyDate(row.trackItem.dueDate, "yyyy-MM-dd",
                            MemberTrackItemsActivity.this, false));
                } else {
                    trackItemViewHolder.dateView.setVisibility(View.GONE);
                }

                // The overflow menu is offered only to editors outside multi-select mode.
                // Otherwise it is hidden and its listener cleared, so a recycled view cannot open
                // it.
                if (hasEditPrivilege && !isMultiSelectMode) {
                    trackItemViewHolder.overflowIcon.setVisibility(View.VISIBLE);

                    // The menu holds one entry, the localized remove string; the click handler
                    // matches entries by that text, ignoring case.
                    final ArrayList<String> items = new ArrayList<>(1);
                    items.add(getResources().getString(R.string.remove));

                    trackItemViewHolder.overflowIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder
                                    (MemberTrackItemsActivity.this);

                            // Search key presses are consumed while this menu is open, as in
                            // onKeyDown and showCustomDialog.
                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                     KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount()
                                            == 0) {
                                        return true;
                                    } else return false;
                                }
                            });

                            final Resources resources = getResources();

                            if (items != null && items.size() > 0) {

                                String[] listItems = new String[items.size()];
                                listItems = items.toArray(listItems);
                                final String[] finalListItems = listItems;
                                builder.setItems(listItems, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        if (finalListItems[which].equalsIgnoreCase(resources.getString(R.string.remove))) {
                                            // A single removal reuses the multi-select path:
                                            // selectedItemIds is reset to this one id, and the
                                            // type 140 confirmation calls removeSelectedItems when
                                            // the user answers yes.
                                            selectedItemIds.clear();
                                            selectedItemIds.add(row.trackItem.id);
                                            Bundle bundle = new Bundle(2);
                                            bundle.putString(MemberTrackItemsActivity.TAG + "#DIALOG_TITLE", getResources().getString(R.string
                                                    .app_name));
                                            bundle.putString(MemberTrackItemsActivity.TAG + "#DIALOG_MESSAGE", getResources().getString(R
                                                    .string.want_to_remove_item));
                                            showCustomDialog(140, bundle);

                                        } else if (finalListItems[which].equalsIgnoreCase(resources.getString(R.string.remove_multiple))) {
                                            isMultiSelectMode = true;
                                            deleteButtonsLayout.setVisibility(View.VISIBLE);
                                            selectedItemIds.add(row.trackItem.id);
                                            deleteTextView.setText(resources.getString(R.string.remove) + " (" + selectedItemIds.size() + ")");
                                            notifyDataSetChanged();
                                            refreshOptionsMenu();
                                        }
                                    }
                                });
                                // Only one dialog is tracked. The previous one is dismissed before
                                // this one takes its place, so onPause can close whichever is
                                // current.
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }

                                activeDialog = builder.create();
                                activeDialog.setCanceledOnTouchOutside(true);
                                activeDialog.show();

                            }
                        }
                    });
                } else {
                    trackItemViewHolder.overflowIcon.setVisibility(View.GONE);
                    trackItemViewHolder.overflowIcon.setOnClickListener(null);
                }

                // Unlike the picker rows, this load hides no progress bar and replaces the image
                // only when a bitmap arrives; placeholders come from the small-image options.
                final ImageViewAware aware = new
                        ImageViewAware(trackItemViewHolder.itemImage, false);
                getImageLoader().displayImage(row.trackItem.smallImage != null ? row.trackItem
                                .smallImage.url : null, aware,
                        getDisplayOptions(true),
                        new ImageFailListener(MemberTrackItemsActivity.this, aware) {


                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedBitmap) {
                                if (view == null || view.getContext() == null) {
                                    return;
                                }
                                if (loadedBitmap != null) {
                                    trackItemViewHolder.itemImage.setImageBitmap(loadedBitmap);
                                }
                            }
                        });


                trackItemViewHolder.itemImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Net effect: when bigImage is missing or has an empty URL the tap does
                        // nothing, and otherwise the full-size image opens in either mode; the
                        // multi-select test does not change the outcome.
                        if (!isMultiSelectMode || row.trackItem.bigImage == null
                                || TextUtils.isEmpty(row.trackItem.bigImage.url)) {
                            if (row.trackItem.bigImage == null || TextUtils.isEmpty(row.trackItem.bigImage.url)) {
                                return;
                            }
                        }
                        UiUtils.showFullImageScreen(MemberTrackItemsActivity.this,
                                row.trackItem.bigImage.url);
                    }
                });

                // Both toggles are hidden in multi-select mode, so taps there only select rows.
                if (isMultiSelectMode) {
                    trackItemViewHolder.onOffContainer.setVisibility(View.GONE);
                    trackItemViewHolder.submitContainer.setVisibility(View.GONE);
                } else {
                    trackItemViewHolder.onOffContainer.setVisibility(View.VISIBLE);
                    // An empty status is written back as "2" on the row item itself, so the row
                    // shows as off and later list saves send "2".
                    if (TextUtils.isEmpty(row.trackItem.status)) {
                        row.trackItem.status = "2";
                    }
                    // Status "1" shows the on icon and "2" the off icon.
                    if (row.trackItem.status.equals("1")) {
                        trackItemViewHolder.offIcon.setVisibility(View.GONE);
                        trackItemViewHolder.onIcon.setVisibility(View.VISIBLE);
                    } else if (row.trackItem.status.equals("2")) {
                        trackItemViewHolder.offIcon.setVisibility(View.VISIBLE);
                        trackItemViewHolder.onIcon.setVisibility(View.GONE);
                    }
                    // Only editors get click handlers. The status toggle goes through
                    // applyTrackItemStatus, which resends the whole list, while the submit toggle
                    // below uses the single-item saveTrackItemDuesStatus.
                    if (hasEditPrivilege) {
                        trackItemViewHolder.onOffContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getController().applyTrackItemStatus(row.trackItem);
                            }
                        });
                    }

                    trackItemViewHolder.submitContainer.setVisibility(View.VISIBLE);
                    // userStatus is set to "2" when empty, the same way; any value other than "1"
                    // shows the submit-off icon.
                    if (TextUtils.isEmpty(row.trackItem.userStatus)) {
                        row.trackItem.userStatus = "2";
                    }
                    if (row.trackItem.userStatus.equals("1")) {
                        trackItemViewHolder.submitOffIcon.setVisibility(View.GONE);
                        trackItemViewHolder.submitOnIcon.setVisibility(View.VISIBLE);
                    } else {
                        trackItemViewHolder.submitOffIcon.setVisibility(View.VISIBLE);
                        trackItemViewHolder.submitOnIcon.setVisibility(View.GONE);
                    }
                    if (hasEditPrivilege) {
                        trackItemViewHolder.submitContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getController().saveTrackItemDuesStatus(row.trackItem);
                            }
                        });
                    }
                }

            } else if (holder instanceof ChildViewHolder) {
                if (row.child == null) {
                    return;
                }

                ChildViewHolder childViewHolder = (ChildViewHolder) holder;

                // The name is first plus last, each trimmed. A missing last name gives just the
                // first name, and a missing first name gives an empty string even when a last name
                // exists. The same text feeds the initials and the MEMBER_NAME extra that becomes
                // the child screen's subtitle.
                final StringBuilder personName = new StringBuilder();
                if (!TextUtils.isEmpty(row.child.firstName)) {
                    if (!TextUtils.isEmpty(row.child.lastName)) {
                        personName.append(row.child.firstName.trim())
                                .append(" ").append(row.child.lastName.trim());
                    } else {
                        personName.append(row.child.firstName.trim());
                    }
                }

                childViewHolder.personNameView.setText(personName.toString());
                childViewHolder.itemNamesView.setText(row.child.itemsText);

                // Opens another instance of this activity for the child member, passing the same
                // team, category and edit privilege under the keys onCreate reads.
                childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show child item lists activity

                        Intent intent = new Intent(MemberTrackItemsActivity.this,
                                MemberTrackItemsActivity.class);
                        intent.putExtra(TAG + "#TEAM_ID", teamId);
                        intent.putExtra(TAG + "#TEAM_NAME", teamName);
                        intent.putExtra(TAG + "#TEAM_CATEGORY", teamCategory);
                        intent.putExtra(TAG + "#MEMBER_ID", row.child.memberId);
                        intent.putExtra(TAG + "#MEMBER_NAME", personName.toString());
                        intent.putExtra(TAG + "#MEMBER_IMAGE_URL", row.child.thumbnail);
                        intent.putExtra(TAG + "#MEMBER_FIRST_NAME", row.child.firstName);
                        intent.putExtra(TAG + "#MEMBER_LAST_NAME", row.child.lastName);
                        intent.putExtra(TAG + "#MEMBER_HAS_NO_IMAGE", row.child.noImage);
                        intent.putExtra(TAG + "#HAS_PRIVILEGE_TO_EDIT", hasEditPrivilege);
                        startActivity(intent);
                    }
                });

                final ProgressBar progressBar = childViewHolder.progressBar;
                // For a member without a picture, any load still pending on this image view is
                // cancelled first, so a recycled holder's earlier photo cannot land on top of the
                // initials. The drawable is 64 dp square and its colour comes from
                // AvatarColors.getColorForNames on the first and last name.
                if (row.child.noImage) {
                    getImageLoader().cancelDisplayTask(childViewHolder.imageView);
                    childViewHolder.initialsView.setVisibility(View.VISIBLE);
                    childViewHolder.initialsView.setText(Person.getInitialNameLetters
                            (personName.toString()));

                    int width = UiUtils.dpToPixels(64.0f);
                    int height = width;

                    InitialsDrawable drawable = new InitialsDrawable(width,
                            height, AvatarColors.getColorForNames
                            (row.child.firstName,
                                    row.child.lastName),
                            Color.LTGRAY, 1.0f);
                    childViewHolder.imageView.setImageDrawable(drawable);

                    progressBar.setVisibility(View.GONE);
                } else {
                    final ImageViewAware imageAware = new ImageViewAware(childViewHolder
                            .imageView, false);

                    // Photos use the person options, which show ic_action_person while loading,
                    // for an empty URI and on failure, and display through CircleBitmapDisplayer.
                    // This onLoadingComplete does not call super; it only hides the progress bar.
                    getImageLoader().displayImage(row.child.thumbnail, imageAware,
                            getDisplayOptions(false),
                            new ImageFailListener(MemberTrackItemsActivity.this, imageAware) {

                                @Override
                                public void onLoadingComplete(String imageUri,
                                              View view, Bitmap loadedBitmap) {
                                    if (view != null && view.getContext() != null) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                              FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == 0) // list title type items
            {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                View view = inflater.inflate(R.layout.list_title, viewGroup, false);
                holder = new TitleViewHolder(view);
            } else if (viewType == 1) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                View view = inflater.inflate(R.layout.row_for_track_item, viewGroup, false);
                holder = new TrackItemViewHolder(view);
            } else if (viewType == 2) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                View view = inflater.inflate(R.layout.row_for_track_item_child, viewGroup, false);
                holder = new ChildViewHolder(view);
            } else {
                // Any view type other than 0, 1 and 2 throws, with the type appended to the
                // message.
                throw new RuntimeException(getResources()
                        .getString(R.string.exception_no_view_type) + " : " + viewType);
            }


            return holder;
        }
    }

    /**
     * Also prefixes every intent extra, saved-state key and dialog bundle key, so changing it
     * changes all of those keys, including the ones that child-member rows send to new instances
     * of this activity.
     */
    private static final String TAG = "MemberTrackItemsActivity";

    /**
     * Ids picked for removal, filled by multi-select taps or by the single remove menu entry and
     * cleared whenever multi-select ends.
     */
    private ArrayList<String> selectedItemIds = new ArrayList<>();

    private TrackItemAdapter trackItemAdapter;
    private TrackItemController controller;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private String teamId;
    private String teamCategory;
    private String teamName;
    private String memberId;
    private String memberName;
    private String memberImageUrl;
    private String memberFirstName;
    private String memberLastName;

    private AlertDialog activeDialog;

    private CustomRecyclerView trackItemRecycler;

    /**
     * A single-request guard shared by the controller's request methods. It is set when a request
     * starts and cleared in every callback path, and also by isNetworkAvailable when offline.
     */
    private boolean isRequestInProgress;
    private boolean hasEditPrivilege;
    private boolean isTrackItemClickDisabled;
    private boolean memberHasNoImage;

    /**
     * The cached team catalogue from loadTeamTrackItems; the picker offers its entries minus those
     * the member already has.
     */
    private ArrayList<TeamTrackItem> trackItems;

    /**
     * Rebound each time the picker opens; SelectionAdapter writes to whichever instance is
     * current.
     */
    private CheckBox selectAllCheckBox;

    private SelectionAdapter selectionAdapter;

    private DisplayImageOptions defaultImageOptions;
    private DisplayImageOptions personImageOptions;
    private ImageLoader imageLoader;

    /**
     * Becomes true after the first attached member-items reply of any kind and is never cleared
     * here. It decides whether loadTeamTrackItems must chain through loadMemberTrackItems first.
     */
    private boolean hasLoadedItems;

    /**
     * True while rows are being picked for removal. It drives row highlighting, hides the toggles
     * and the overflow menu, and changes the back action, the up action and the menu.
     */
    private boolean isMultiSelectMode;

    private LinearLayout deleteButtonsLayout;
    private TextView deleteTextView;

    /**
     * Item id read from PreferenceStore in onCreate. Once a plain member load finds a matching
     * item, the status screen for that item opens and the id is cleared.
     */
    private String pendingItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");

        setContentView(R.layout.activity_member_track_items);

        // Saved state takes priority over the intent, so a recreated activity keeps the member it
        // was showing; both use the same TAG-prefixed keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            memberId = savedInstanceState.getString(TAG + "#MEMBER_ID");
            teamId = savedInstanceState.getString(TAG + "#TEAM_ID");
            teamName = savedInstanceState.getString(TAG + "#TEAM_NAME");
            teamCategory = savedInstanceState.getString(TAG + "#TEAM_CATEGORY");
            hasEditPrivilege = savedInstanceState.getBoolean(TAG + "#HAS_PRIVILEGE_TO_EDIT");
            isTrackItemClickDisabled = savedInstanceState.getBoolean(TAG + "#IS_DISABLE_TRACK_ITEM_CLICK");
            memberName = savedInstanceState.getString(TAG + "#MEMBER_NAME");
            memberImageUrl = savedInstanceState.getString(TAG + "#MEMBER_IMAGE_URL");
            memberFirstName = savedInstanceState.getString(TAG + "#MEMBER_FIRST_NAME");
            memberLastName = savedInstanceState.getString(TAG + "#MEMBER_LAST_NAME");
            memberHasNoImage = savedInstanceState.getBoolean(TAG + "#MEMBER_HAS_NO_IMAGE");
        } else {

            Intent intent = getIntent();
            if (intent != null) {
                memberId = intent.getStringExtra(TAG + "#MEMBER_ID");
                teamId = intent.getStringExtra(TAG + "#TEAM_ID");
                teamName = intent.getStringExtra(TAG + "#TEAM_NAME");
                teamCategory = intent.getStringExtra(TAG + "#TEAM_CATEGORY");
                hasEditPrivilege = intent.getBooleanExtra(TAG + "#HAS_PRIVILEGE_TO_EDIT", false);
                isTrackItemClickDisabled = intent.getBooleanExtra(TAG + "#IS_DISABLE_TRACK_ITEM_CLICK", false);
                memberImageUrl = intent.getStringExtra(TAG + "#MEMBER_IMAGE_URL");
                memberName = intent.getStringExtra(TAG + "#MEMBER_NAME");
                memberFirstName = intent.getStringExtra(TAG + "#MEMBER_FIRST_NAME");
                memberLastName = intent.getStringExtra(TAG + "#MEMBER_LAST_NAME");
                memberHasNoImage = intent.getBooleanExtra(TAG + "#MEMBER_HAS_NO_IMAGE", false);
            }
        }

        // bindViews reads hasEditPrivilege, so it must run after the fields above are filled.
        bindViews();

        initActionBar();

        // Attaching here lets requests start before onResume; onResume attaches again anyway.
        getController().setActivity(this);

        // The pending id is read once per creation, and the notification values in PreferenceStore
        // are reset to null right after.
        pendingItemId = PreferenceStore.getPendingTrackItemId();
        PreferenceStore.setNotificationType(null);
        PreferenceStore.setNotificationMemberId(null);
        PreferenceStore.setNotificationId(null);
        PreferenceStore.setNotificationTrackItemId(null);
    }

    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");

        // Kept final because the scroll-up check below queries it.
        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);

        trackItemRecycler = (CustomRecyclerView) findViewById(R.id
                .RecyclerView_track_item_list);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id
                .SwipeRefreshLayout_track_item_list);

        deleteButtonsLayout = (LinearLayout) findViewById(R.id.LinearLayout_item_delete_buttons);
        deleteTextView = (TextView) findViewById(R.id.TextView_item_delete);

        Button sendReminderButton = (Button) findViewById(R.id.Button_send_reminder);
        // Without edit privilege the reminder button gets no listener; loads also keep it hidden
        // for non-editors.
        if (hasEditPrivilege) {
            sendReminderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainApplication) getApplication()).notificationItems = null;

                    Intent intent = new Intent(MemberTrackItemsActivity.this,
                            TrackItemReminderActivity.class);
                    intent.putExtra("TrackItemReminderActivity#TEAM_ID", teamId);
                    intent.putExtra("TrackItemReminderActivity#TEAM_NAME", teamName);
                    intent.putExtra("TrackItemReminderActivity#MEMBER_NAME", memberName);
                    intent.putExtra("TrackItemReminderActivity#MEMBER_ID", memberId);
                    intent.putExtra("TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", true);
                    startActivity(intent);
                }
            });
        }

        // Editors see an extra hint appended to the empty-list text, separated by a space.
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(getResources().getString(R.string.no_track_items_added));
        if (hasEditPrivilege) {
            msgBuilder.append(" " + getResources().getString(R.string.add_track_items));
        }

        ((TextView) findViewById(R.id.TextView_empty_track_list))
                .setText(msgBuilder);

        trackItemRecycler.setLayoutManager(layoutManager);

        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

            @Override
            public boolean canScrollUp() {
                // True when the list is not at its very top. With items, that means the first
                // fully visible position is anything but 0, including when no row is fully
                // visible. With no items, it means that position is above 0. It is also true when
                // the first child's top is greater than 0.
                int itemCount = trackItemAdapter != null ? trackItemAdapter.getItemCount() : 0;
                return itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0
                        || itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0
                        || (layoutManager.getChildAt(0) != null
                        && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");
                // Pull-to-refresh reloads only the member list; the cached team catalogue is kept.
                getController().loadMemberTrackItems(false);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation text is plural for more than one selected id; with none
                // selected, a toast asks the user to pick one instead.
                if (!selectedItemIds.isEmpty()) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string
                            .app_name));
                    bundle.putString(TAG + "#DIALOG_MESSAGE", selectedItemIds.size() > 1 ?
                            getResources().getString(R.string.want_to_remove_items) : getResources
                            ().getString(R.string.want_to_remove_item));
                    showCustomDialog(140, bundle);
                } else {
                    ToastUtils.showToast(R.string.select_any_track_item, MemberTrackItemsActivity.this, false);
                }
            }
        });

        findViewById(R.id.TextView_item_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel, back and up share this exit from multi-select: clear the selection, hide
                // the delete bar, rebind the rows and refresh the menu. The type 140 dialog's
                // dismiss listener triggers this through performClick.
                isMultiSelectMode = false;
                selectedItemIds.clear();
                deleteButtonsLayout.setVisibility(View.GONE);
                if (trackItemAdapter != null) {
                    trackItemAdapter.notifyDataSetChanged();
                }
                refreshOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        // The menu is rebuilt from scratch each time. In multi-select mode the title shows the
        // selected count and the add entry is left out, and users without edit privilege get no
        // menu at all.
        menu.clear();
        if (hasEditPrivilege) {
            if (isMultiSelectMode) {
                getSupportActionBar().setTitle(String.format(getResources().getString(R.string.number_of_items_selected),
                        "" + selectedItemIds.size()));
            } else {
                getSupportActionBar().setTitle
                        (R.string.team_track_items);
                getMenuInflater().inflate(R.menu.menu_member_track_items, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Caches the ImageLoader singleton on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Two option sets are built on first use. Small item images get ic_load_img placeholders, and
     * person photos get ic_action_person placeholders shown through CircleBitmapDisplayer with
     * Color.LTGRAY and 1.0f. Both cache in memory and on disk and decode as ARGB_8888.
     */
    private DisplayImageOptions getDisplayOptions(boolean isSmallImage) {
        if (isSmallImage) {
            if (defaultImageOptions == null) {
                DisplayImageOptions.Builder builder =
                        new DisplayImageOptions.Builder();

                builder.showImageOnLoading(R.drawable.ic_load_img);
                builder.showImageForEmptyUri(R.drawable.ic_load_img);
                builder.showImageOnFail(R.drawable.ic_load_img);

                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);

                defaultImageOptions = builder.build();
            }
            return defaultImageOptions;
        } else {
            if (personImageOptions == null) {
                DisplayImageOptions.Builder builder =
                        new DisplayImageOptions.Builder();

                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);

                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);

                builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
                personImageOptions = builder.build();
            }
            return personImageOptions;
        }
    }

    /**
     * Created on first use and kept for the activity's lifetime; only its activity reference
     * changes with the lifecycle.
     */
    private TrackItemController getController() {
        if (controller == null) {
            controller = new TrackItemController();
        }
        return controller;
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(memberName);

    }

    /**
     * Exactly one of title, trackItem or child is set, depending on the constructor, and
     * getItemViewType picks the layout from that.
     */
    private class ListRow {
        String title;
        TeamTrackItem trackItem;
        TrackItemChild child;

        ListRow(String title) {
            this.title = title;
        }

        ListRow(TeamTrackItem trackItem) {
            this.trackItem = trackItem;
        }

        ListRow(TrackItemChild child) {
            this.child = child;
        }
    }

    /**
     * Builds an items section followed by a children section, each headed by a title row and left
     * out when empty. The items title uses item_label for exactly one item and items_label
     * otherwise. Example: 2 items and 1 child give [items title, item, item, child title, child],
     * which is 5 rows; a response with neither gives no rows, so the empty message shows.
     * removeSelectedItems relies on the items title sitting at index 0.
     */
    private ArrayList<ListRow> buildRows(TeamTrackItemListResponse res) {
        ArrayList<ListRow> rows = new ArrayList<>();

        if (res.items != null && !res.items.isEmpty()) {
            rows.add(new ListRow(getString(res.items.size() == 1 ? R.string
                    .item_label : R.string.items_label)));

            for (TeamTrackItem trackItem : res.items) {
                rows.add(new ListRow(trackItem));
            }
        }

        if (res.members != null && !res.members.isEmpty()) {
            rows.add(new ListRow(getString(R.string.child_track_item)));

            for (TrackItemChild child : res.members) {
                rows.add(new ListRow(child));
            }
        }

        return rows;
    }

    /**
     * Reattaches the controller and reloads the member's items on every resume, including the
     * first one after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        getController().setActivity(this);

        Logger.logMessage(TAG, "onResume()");

        getController().loadMemberTrackItems(false);
    }

    /**
     * Dismisses the current dialog and detaches the controller, so replies that arrive while
     * paused only reset state.
     */
    @Override
    public void onPause() {

        Logger.logMessage(TAG, "onPause()");

        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        getController().setActivity(null);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * The search key and a long-press of the menu key are consumed. Back first leaves multi-select
     * mode if it is active and finishes the activity otherwise; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isMultiSelectMode) {
                isMultiSelectMode = false;
                selectedItemIds.clear();
                deleteButtonsLayout.setVisibility(View.GONE);
                if (trackItemAdapter != null) {
                    trackItemAdapter.notifyDataSetChanged();
                }
                refreshOptionsMenu();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");

        // The add entry opens the picker with perform false, so an empty catalogue cache triggers
        // a fetch first.
        switch (item.getItemId()) {
            case R.id.menu_add_track_item:
                showAddTrackItemsDialog(false);
                break;

            case android.R.id.home:
                // Up behaves like back: it leaves multi-select mode before it would close the
                // screen.
                if (isMultiSelectMode) {
                    isMultiSelectMode = false;
                    selectedItemIds.clear();
                    deleteButtonsLayout.setVisibility(View.GONE);
                    if (trackItemAdapter != null) {
                        trackItemAdapter.notifyDataSetChanged();
                    }
                    refreshOptionsMenu();
                } else {
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState) {

        Logger.logMessage(TAG, "onSaveInstanceState()");

        // Mirrors the keys onCreate reads back. Selection and loaded data are not saved; a
        // recreated activity reloads them, and pendingItemId is read again from PreferenceStore.
        outState.putString(TAG + "#MEMBER_ID", memberId);
        outState.putString(TAG + "#TEAM_ID", teamId);
        outState.putString(TAG + "#TEAM_NAME", teamName);
        outState.putString(TAG + "#TEAM_CATEGORY", teamCategory);
        outState.putBoolean(TAG + "#HAS_PRIVILEGE_TO_EDIT", hasEditPrivilege);
        outState.putBoolean(TAG + "#IS_DISABLE_TRACK_ITEM_CLICK", isTrackItemClickDisabled);
        outState.putString(TAG + "#MEMBER_NAME", memberName);
        outState.putString(TAG + "#MEMBER_IMAGE_URL", memberImageUrl);
        outState.putString(TAG + "#MEMBER_FIRST_NAME", memberFirstName);
        outState.putString(TAG + "#MEMBER_LAST_NAME", memberLastName);
        outState.putBoolean(TAG + "#MEMBER_HAS_NO_IMAGE", memberHasNoImage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a message dialog from data's TAG title and message keys, and does nothing if either is
     * missing. Type 1 gives an OK button; type 140 is the removal confirmation, whose yes runs
     * removeSelectedItems on selectedItemIds. Any previous dialog is dismissed first, and the new
     * one becomes activeDialog.
     */
    private void showCustomDialog(int type, Bundle data) {
        if (data == null || !data.containsKey(TAG + "#DIALOG_TITLE") || !data.containsKey(TAG + "#DIALOG_MESSAGE")) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else return false;
            }
        });

        builder.setTitle(data.getString(TAG + "#DIALOG_TITLE"));
        builder.setMessage(data.getString(TAG + "#DIALOG_MESSAGE"));
        // Copied into a final local for the dismiss listener.
        final int finalMode = type;


        switch (type) {
            case 1: {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface
                        .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through activeDialog, which is this dialog because it is
                        // assigned right after creation below.
                        activeDialog.dismiss();
                    }
                });
            }
            break;

            case 140: // Delete
            {
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal runs before the dismiss because the dismiss listener's cancel
                        // click clears selectedItemIds.
                        trackItemAdapter.removeSelectedItems(selectedItemIds);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activeDialog.dismiss();
                    }
                });
            }
            break;
        }

        // If the previous dialog was a type 140 confirmation, dismissing it here also fires its
        // listener and leaves multi-select mode.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();

        // Whichever way a delete confirmation closes (yes, no, back or a touch outside),
        // multi-select mode ends through a programmatic click on the cancel button.
        activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finalMode == 140) {
                    findViewById(R.id.TextView_item_delete_cancel).performClick();
                }
            }
        });
    }

    /**
     * Opens the picker of team items this member does not have yet. perform false means the user
     * asked for it: with no cached catalogue it fetches one, and loadTeamTrackItems calls back
     * with perform true. perform true goes ahead with whatever is cached and treats null as empty.
     */
    private void showAddTrackItemsDialog(boolean perform) {
        Logger.logLine(TAG, "showTrackItems()");

        if (!perform && (trackItems == null || trackItems.isEmpty())) {
            getController().loadTeamTrackItems();
            return;
        }

        if (trackItems == null) {
            trackItems = new ArrayList<>(1);
        }
        ArrayList<TeamTrackItem> list = new ArrayList<>(1);
        // Each candidate's isSelected is cleared, then the candidate is kept only if no current
        // row item shares its id. Example: a catalogue of A, B and C with member items A and C
        // leaves only B.
        for (TeamTrackItem item : trackItems) {
            if (item != null) {
                item.isSelected = false;
                boolean contains = false;
                if (trackItemAdapter != null && trackItemAdapter.rows != null) {
                    for (TeamTrackItem t : trackItemAdapter.getTrackItems()) {
                        if (t != null && !TextUtils.isEmpty(t.id) && t.id.equals(item.id)) {
                            contains = true;
                        }
                    }
                }
                if (!contains) {
                    list.add(item);
                }
            }
        }

        // When every catalogue item is already assigned, or the catalogue is empty, a message
        // appears instead of the picker.
        if (list.isEmpty()) {
            Bundle bundle = new Bundle(2);
            bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R.string.no_track_items));
            showCustomDialog(1, bundle);
            return;
        }

        View view = LayoutInflater.from(MemberTrackItemsActivity.this).inflate(R.layout
                .layout_add_email_contacts, null);

        // Bound before the adapter is created or updated, because both paths call
        // updateSelectAllState, which writes to this box.
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.checkBox_select_contact_all);

        ((TextView) view.findViewById(R.id.custom_dialog_textView_title))
                .setText(getResources().getString(R.string.select_track_items));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id
                .RecyclerView_email_contact_list);
        NpaLinearLayoutManager layoutManager = new
                NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is reused across openings, with setItems replacing its contents, and
        // attached to the new dialog's list each time.
        if (selectionAdapter != null) {
            selectionAdapter.setItems(list);
        } else {
            selectionAdapter = new SelectionAdapter(list);
        }

        recyclerView.setAdapter(selectionAdapter);

        final ImageView resetFilterIcon = (ImageView) view.findViewById(R.id
                .ImageView_reset_filter);

        final EditText searchEditText = (EditText) view.findViewById(R.id.EditText_search);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters on the trimmed text, and the reset icon shows only while there
                // is text.
                String text = s.toString().trim();
                selectionAdapter.filter(text);

                if (TextUtils.isEmpty(text)) {
                    resetFilterIcon.setVisibility(View.GONE);
                } else {
                    resetFilterIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search action, a done action, a null action or the enter key hides the
                // keyboard and consumes the event. The null check on event comes before
                // getKeyCode, so getKeyCode is never called on a null event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL ||
                        event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    UiUtils.hideKeyboardAndRestore(MemberTrackItemsActivity.this, searchEditText);
                    return true;
                }
                return false;
            }
        });

        resetFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the filter and clears the text; clearing the text also fires
                // afterTextChanged, which filters again with empty text.
                selectionAdapter.filter(null);
                resetFilterIcon.setVisibility(View.GONE);
                searchEditText.setText(null);
            }
        });

        // Selection follows clicks, not checked-state changes, so updateSelectAllState can set the
        // box in code without selecting or clearing every item.
        selectAllCheckBox.setOnCheckedChangeListener(null);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all also clears the search so every selected item is visible, while
                // clearing the selection keeps the current filter.
                if (selectAllCheckBox.isChecked()) {
                    selectionAdapter.selectAll();
                    selectionAdapter.filter(null);
                    resetFilterIcon.setVisibility(View.GONE);
                    searchEditText.setText(null);
                } else {
                    selectionAdapter.deselectAll();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(view);
        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<TeamTrackItem> res = selectionAdapter.getSelectedItems();

                // With nothing selected, showCustomDialog replaces activeDialog with a message, which
                // closes the picker.
                if (res == null || res.size() <= 0) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(TAG + "#DIALOG_TITLE", getResources().getString(R
                            .string.app_name));
                    bundle.putString(TAG + "#DIALOG_MESSAGE", getResources().getString(R
                            .string.select_track_items));
                    showCustomDialog(1, bundle);
                    return;
                }
                // The picker closes before saving; saveNewTrackItems can still return early if
                // another request is running or the network is down.
                activeDialog.dismiss();
                getController().saveNewTrackItems(res);
            }
        });


        builder.setNegativeButton(android.R.string.cancel, new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activeDialog.dismiss();
            }
        });

        // The picker becomes activeDialog, so onPause and the buttons above can close it.
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();


    }

    /**
     * Reattaches the controller and hides the progress indicator whenever a started activity
     * returns a result; the data itself reloads in the onResume that follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");

        getController().setActivity(this);
        hideProgressIndicator();

        super.onActivityResult(requestCode, resultCode, data);
    }

}
