package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemDetailResponse;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManageTrackItemActivity extends BaseActivity {
    ArrayList<TeamTrackItemMember> mTrackItemMembers = new ArrayList<>();
    private TeamTrackItem mTrackItem;
    /**
     * The loader reaches all activity state through this static field. Both loader methods read it
     * before any check, so it must be non-null whenever they are called.
     */
    static ManageTrackItemActivity instance;

    private String mItemId, mTeamId, mTeamName;
    private int mPrivilege;
    private com.nostra13.universalimageloader.core.c_2 imageLoader2;
    boolean mDirty;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private boolean mRefreshActive;
    private boolean mEnabled;

    /**
     * Loads and updates the track item shown by the current activity instance.
     */
    public static class TeamMembersLoader {
        private Activity activity;

        public void loadTrackItemDetail2() {
            Logger.logLine("ManageTrackItemActivity", "loadTrackItemDetail() mIsRefreshActive = " + instance.mRefreshActive);
            // One flag guards both the detail load and the update. While either request is in
            // flight, any further call returns at once without queuing.
            if (instance.mRefreshActive) {
                return;
            } else {
                instance.mRefreshActive = true;
            }
            // A loader with no activity set gives up. It resets the flag and the spinner so that a
            // later call is not blocked.
            if (activity == null) {
                instance.clearLoadingState();
                instance.mRefreshActive = false;
                if (instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }

            instance.showProgressIndicator();

            final Resources res = instance.getResources();


            Call<TeamTrackItemDetailResponse> call = RequestManager.getInstance().getTeamTrackItemsService2(activity)
                    .getTrackingItemDetails(instance.mItemId, null);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamTrackItemDetailResponse>() {
                @Override
                public void onFailure(Call<TeamTrackItemDetailResponse> call, Throwable t) {
                    // By the time a callback runs, the static instance may be null and the loader
                    // may have been detached. A detached loader only resets loading state and
                    // shows nothing.
                    if (instance != null && activity == null) {
                        instance.clearLoadingState();
                        instance.mRefreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                    if (activity != null && instance != null) {
                        instance.mRefreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.clearLoadingState();
                        Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): ERROR Case");
                        // A cancelled call also arrives in onFailure, so the error dialog is
                        // limited to real failures.
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", res.getString(R.string.network_error));
                            instance.showCustomDialog(1, bundle);
                        }
                    }
                }

                @Override
                public void onResponse(Call<TeamTrackItemDetailResponse> call, Response<TeamTrackItemDetailResponse> response) {
                    if (instance != null && activity == null) {
                        instance.clearLoadingState();
                        instance.mRefreshActive = false;
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }
                    if (activity != null && instance != null) {
                        instance.networkCalls.remove(call);
                        instance.mRefreshActive = false;
                        Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            TeamTrackItemDetailResponse result = response.body();
                            if (result != null) {
                                // An HTTP 2xx reply can still carry a failure: the body has its
                                // own status field, and any error details are in result.error.
                                if (result.status == HttpURLConnection.HTTP_OK) {
                                    Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail : success " + HttpURLConnection.HTTP_OK);
                                    instance.mTrackItem = result.details;
                                    // A null details object is replaced with an empty
                                    // TeamTrackItem, so bindTrackItem always receives an item.
                                    if (instance.mTrackItem == null) {
                                        instance.mTrackItem = new TeamTrackItem();
                                    }
                                    instance.bindTrackItem();
                                    // The team chips and menu are built 1500 ms after binding. The
                                    // Handler posts to the looper of the thread running this
                                    // callback.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity may have finished during the delay, so
                                            // both the static field and isFinishing are checked
                                            // again.
                                            if (instance != null && !instance.isFinishing()) {
                                                // The chip list always holds exactly one Team, built
                                                // from the id, name and privilege stored on the
                                                // activity.
                                                Team team = new Team();
                                                team.teamId = instance.mTeamId;
                                                team.name = instance.mTeamName;
                                                team.privilege = instance.mPrivilege;
                                                ArrayList<Team> teams = new ArrayList<Team>();
                                                teams.add(team);
                                                instance.prepareChipViewsForAddedTeams2(teams);
                                                instance.refreshOptionsMenu();
                                            }
                                        }
                                    }, 1500);
                                } else {
                                    Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Success Case: error case");
                                    if (result.error != null) {
                                        Logger.logMessage("ManageTrackItemActivity", "code = " + result.error.code);
                                        Logger.logMessage("ManageTrackItemActivity", "msg = " + result.error.msg);
                                        instance.showMessageText(result.error.msg);
                                    }
                                }
                            }
                        } else {
                            if (response != null) {
                                Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Un-success Case: " + response.message());
                                // For a non-2xx reply, the error body is parsed as a
                                // CommonResponse. When that yields no error, the generic network
                                // error string is shown instead.
                                CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                                if (result != null && result.error != null) {
                                    Logger.logMessage("ManageTrackItemActivity", "code = " + result.error.code);
                                    Logger.logMessage("ManageTrackItemActivity", "msg = " + result.error.msg);
                                    instance.showMessageText(result.error.msg);
                                } else
                                    instance.showMessageRes(R.string.network_error);
                            } else {
                                Logger.logMessage("ManageTrackItemActivity", "loadTrackItemDetail(): Un-success Case");
                                instance.showMessageRes(R.string.network_error);
                            }
                        }
                        // The progress indicator and spinner are cleared on every attached path,
                        // after any message has been shown.
                        instance.clearLoadingState();
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            });
        }


        /**
         * Sends a multipart request when an image or an attachment is given, and a plain JSON body
         * otherwise. Both requests share the mRefreshActive guard with the detail load.
         */
        public void updateTrackingItem2(final File image, final File attachment, TeamTrackItemJson json) {
            Logger.logLine("ManageTrackItemActivity", "updateTrackingItem() mIsRefreshActive = " + instance.mRefreshActive);
            if (instance.mRefreshActive) {
                return;
            } else {
                instance.mRefreshActive = true;
            }
            if (activity == null) {
                instance.clearLoadingState();
                instance.mRefreshActive = false;
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            instance.showProgressIndicator();
            RequestManager.TrackingItemApi api = RequestManager.getInstance().getTeamTrackItemsService2(activity);
            Logger.logMessage("ManageTrackItemActivity", "updateTrackingItem(): json = " + new Gson().toJson(json));
            MultipartBody.Part imagePart = null;
            MultipartBody.Part attachmentPart = null;
            if (image != null) {
                imagePart = FileSystemHelper.buildMultipartPart("itemImage", image);
            }
            if (attachment != null) {
                attachmentPart = FileSystemHelper.buildMultipartPart("attachment", attachment);
            }
            // In the multipart form, the item JSON travels as the text field "json". A file that
            // was not supplied is passed as a null part.
            if (imagePart != null || attachmentPart != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("json", new Gson().toJson(json));
                Call<CommonResponse> call = api.updateTrackingItemWithImage(UiUtils.removeNullValues(map), imagePart, attachmentPart);
                // The call is kept in networkCalls while pending and removed in each callback
                // before the result is handled.
                instance.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        // The cancelled state is passed on so that the failure handler can tell a
                        // cancellation from a network error.
                        onUpdateTrackingItemFailure2(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        // The image file is handed to the success handler along with the response.
                        onUpdateTrackingItemSuccess2(response, image);
                    }
                });
            } else {
                Call<CommonResponse> call = api.updateTrackingItem(json);
                instance.networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        onUpdateTrackingItemFailure2(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        if (instance != null)
                            instance.networkCalls.remove(call);
                        onUpdateTrackingItemSuccess2(response, image);
                    }
                });
            }
        }

        /**
         * Passing null detaches the loader. Pending detail callbacks then only reset loading
         * state, and new calls stop before any request is made.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
