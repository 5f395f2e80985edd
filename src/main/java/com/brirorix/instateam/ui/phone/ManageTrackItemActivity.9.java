package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamTrackItemJson;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import e.e.a.b.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for creating, updating and deleting a team track item; the nested loader sends the
 * requests and reports the results back here.
 */
public class ManageTrackItemActivity extends BaseActivity {

    /**
     * The loader reaches the activity only through this static reference and uses it without null
     * checks in most paths, so it must be set before any loader request starts.
     */
    static ManageTrackItemActivity instance;

    ArrayList<TeamTrackItemMember> trackItemMembers = new ArrayList<TeamTrackItemMember>();

    private boolean editing;

    private String bigImageUrl;

    private com.nostra13.universalimageloader.core.c_2 imageOptions;

    private boolean attachmentLoaded;

    private String teamId;

    /**
     * The number of keys decides whether memberIds goes out with a plain-form create.
     */
    private HashMap<String, RelativeLayout> memberViews;

    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Single-flight flag for create and delete: a new request is ignored while it is true.
     * Response and failure handlers clear it.
     */
    private boolean refreshActive;

    /**
     * Cleared after a successful create or update, when the image file is copied to the gallery,
     * so the copy happens once per pending upload.
     */
    private boolean hasPendingImageUpload;

    private MemberListAdapter memberAdapter;

    boolean dirty;

    private boolean enabled;

    /**
     * Sends create, delete and update requests for track items and updates the static activity
     * instance with the results. A null activity field means results are not shown, though
     * progress and refresh state are still reset.
     */
    public static class TeamMembersLoader {

        private Activity activity;

        /**
         * Handles every create response, not only successful ones. Only mTrackImageFile is passed
         * here, so the attachment file is never saved to the gallery.
         */
        private void onAddTrackingItemResponse(Response<CommonResponse> response, File file) {

            // With no activity, the indicators and the single-flight flag on the instance are
            // still reset, so the screen is not left busy. Nothing is shown to the user.
            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            // Cleared before the outcome is inspected, so another request may start while the
            // follow-up dialog or message is still on screen.
            instance.refreshActive = false;
            Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Success Case");
            if (response != null && response.e()) {

                CommonResponse responseBean = response.a();
                if (responseBean != null) {

                    // The body carries its own status. Only 200 counts as success. A non-200 body
                    // without an error object shows nothing to the user.
                    if(responseBean.status == 200) {
                        Logger.logMessage("ManageTrackItemActivity", "addTrackingItem : success 200");
                        // The flag is cleared before the save, so a later response cannot save the
                        // same image again.
                        if(instance.hasPendingImageUpload && file != null) {
                            instance.hasPendingImageUpload = false;
                            if(file != null) {
                                UiUtils.saveImageToGallery(file.getAbsolutePath(), instance);
                            }
                        }

                        Bundle bundle = new Bundle(2);
                        bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                        bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.track_item_added_want_to_add_more));
                        // Unlike update and delete, a successful create does not finish the
                        // activity. Dialog 114 asks whether to add another item, and RESULT_OK is
                        // set for the caller either way.
                        instance.showCustomDialog(114, bundle);

                        instance.setResult(RESULT_OK);
                        AnalyticsEvents.logItemClick(activity, "track_item", "track_item_created", "TeamId: " + instance.teamId);

                    } else {
                        Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Success Case: error case");
                        if(responseBean.error != null) {
                            Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                            Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                            instance.showMessageText(responseBean.error.msg);
                        }
                    }
                }

            } else {
                // Covers both a null response and one where response.e() is false. If parsing
                // yields no error object, the generic network error is shown.
                if(response != null) {
                    Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Un-success Case: " + response.f());
                    CommonResponse bean = ResponseParser.parseCommonResponse(response.d());
                    if(bean != null && bean.error != null) {
                        Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                        Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                        instance.showMessageText(bean.error.msg);
                    } else {
                        instance.showMessageRes(R.string.network_error);
                    }
                } else {
                    Logger.logMessage("ManageTrackItemActivity", "addTrackingItem(): Un-success Case");
                    instance.showMessageRes(R.string.network_error);
                }
            }

            // Shared cleanup for every path that reaches the end.
            instance.hideProgressIndicator();
            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Adds keys to the caller's bodyPart map. A call made while another request is in flight
         * is dropped without notice.
         */
        public void addTrackingItem(HashMap<String, String> bodyPart, final File mTrackImageFile, final File mTrackItemAttachmentFile, final TeamTrackItemJson json) {
            Logger.logLine("ManageTrackItemActivity", "addTrackingItem() mIsRefreshActive = " + instance.refreshActive);
            if (instance.refreshActive) {
                return;
            }

            // Set before the activity and network checks. Each early exit below must clear it
            // again; isNetworkAvailable does this itself when it reports no connection.
            instance.refreshActive = true;

            if (activity == null) {
                instance.hideProgressIndicator();

                instance.refreshActive = false;
                return;
            }

            // No cleanup here: isNetworkAvailable has already hidden the progress indicator,
            // cleared the flag and shown the no-network dialog.
            if (!isNetworkAvailable()) {
                return;

            }

            instance.showProgressIndicator();

            RequestManager.TrackingItemApi service = RequestManager.getInstance().getTeamTrackItemsService2(activity);

            MultipartBody.Part mTrackImageFilePart = null;
            // The server receives the files under the part names itemImage and attachment. A null
            // file sends no part.
            if (mTrackImageFile != null) {
                mTrackImageFilePart = FileSystemHelper.buildMultipartPart("itemImage", mTrackImageFile);
            }
            MultipartBody.Part mTrackItemAttachmentFilePart = null;
            if (mTrackItemAttachmentFile != null) {
                mTrackItemAttachmentFilePart = FileSystemHelper.buildMultipartPart("attachment", mTrackItemAttachmentFile);
            }

            // Without files the item is sent as plain form fields, otherwise as multipart with a JSON field
            if(mTrackImageFilePart == null && mTrackItemAttachmentFilePart == null) {

                bodyPart.put("category", json.category);
                bodyPart.put("name", json.name);
                bodyPart.put("dueDate", json.dueDate);
                bodyPart.put("reminderStartDate", json.reminderStartDate);
                bodyPart.put("notes", json.notes);

                // Only the exact string "true" sets the flag. Any other value, including "TRUE",
                // omits the key.
                if(json.deleteAttachment != null && json.deleteAttachment.equals("true")) {
                    bodyPart.put("deleteAttachment", "true");
                }
                if(json.removeItemImage != null && json.removeItemImage.equals("true")) {
                    bodyPart.put("removeItemImage", "true");
                }

                // teamId is always sent on this path. memberIds is added only when exactly one
                // member view exists; with zero or several, only teamId is sent.
                Set<String> memberIds = instance.memberViews.keySet();
                if(memberIds != null) {
                    bodyPart.put("teamId", json.teamId);
                    if (memberIds.size() == 1) {
                        bodyPart.put("memberIds", json.memberIds);
                    }
                }

                Call<CommonResponse> call = service.createTrackingItem(UiUtils.removeNullValues(bodyPart));

                // The call stays in networkCalls only while it is in flight. Both callbacks remove
                // it before doing anything else.
                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }
                        handleError(call.d());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }

                        onAddTrackingItemResponse(response, mTrackImageFile);
                    }
                });
            } else {

                // The whole object is serialised into one form field, unlike the plain path, which
                // sends each value as its own field. The files travel as separate parts.
                bodyPart.put("json", new Gson().toJson(json));
                Logger.logMessage("ManageTrackItemActivity", "createTrackingItem(): json = " + new Gson().toJson(json));

                Call<CommonResponse> call = service.createTrackingItemWithImage(UiUtils.removeNullValues(bodyPart), mTrackImageFilePart, mTrackItemAttachmentFilePart);

                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }
                        handleError(call.d());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if(instance != null) {
                            instance.networkCalls.remove(call);
                        }

                        onAddTrackingItemResponse(response, mTrackImageFile);
                    }
                });
            }
        }

        /**
         * Has side effects when there is no connection: it resets progress, refresh and the
         * single-flight flag, then shows dialog 1. Callers can return at once on false.
         */
        private boolean isNetworkAvailable() {

            // Returns false without resetting any state. Both callers check the activity before
            // this, so this path is not reached from them.
            if(activity == null) {
                return false;
            }

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("ManageTrackItemActivity", "isNetworkAvailable(): No N/w Available");

                instance.hideProgressIndicator();

                instance.refreshActive = false;

                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }

                Bundle bundle = new Bundle(2);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                instance.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Deletes one item. On success it shows a toast, sets RESULT_OK and finishes the activity.
         * A call made while another request is in flight is ignored.
         */
        public void deleteTeamTrackingItem(final String trackItemId) {
            Logger.logLine("ManageTrackItemActivity", "deleteTeamTrackingItem()");

            if (activity == null) {
                return;
            }

            if(!instance.refreshActive) {
                instance.refreshActive = true;

                if (!isNetworkAvailable()) {

                    return;
                }

                instance.showProgressIndicator();
                RequestManager.TrackingItemApi trackingItemsService = RequestManager.getInstance().getTeamTrackItemsService2(activity);

                Call<CommonResponse> call = trackingItemsService.deleteTrackingItem(trackItemId);

                instance.networkCalls.add(call);

                call.enqueue(new Callback<CommonResponse>() {

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable throwable) {
                        // Same detached-activity handling as for create: reset the instance state,
                        // then stop without showing anything.
                        if (instance != null && activity == null) {

                            instance.hideProgressIndicator();
                            instance.refreshActive = false;
                            instance.networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        instance.networkCalls.remove(call);
                        instance.refreshActive = false;
                        instance.hideProgressIndicator();
                        Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): ERROR Case");

                        // The error dialog is shown only when call.d() is false. The state above
                        // is reset either way.
                        if(!call.d()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                            bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                            instance.showCustomDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if (instance != null && activity == null) {

                            instance.hideProgressIndicator();
                            instance.refreshActive = false;
                            instance.networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        instance.networkCalls.remove(call);
                        instance.refreshActive = false;

                        Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Success Case");
                        if (response != null && response.e()) {

                            CommonResponse responseBean = response.a();
                            if (responseBean != null) {

                                if(responseBean.status == 200) {
                                    Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem() status : 200");
                                    instance.hideProgressIndicator();
                                    ToastUtils.showToast(R.string.track_item_deleted, instance, false);
                                    AnalyticsEvents.logItemClick(activity, "track_item", "track_item_deleted", "TeamId: " + instance.teamId + ", ItemId: " + trackItemId);
                                    instance.setResult(RESULT_OK);
                                    // Only the 200 path finishes the screen. Every other outcome
                                    // hides the progress indicator and stays open.
                                    instance.finish();
                                } else {
                                    Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Success Case: error case");
                                    if(responseBean.error != null) {
                                        Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                                        Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                                        instance.showMessageText(responseBean.error.msg);
                                    }
                                    instance.hideProgressIndicator();
                                }
                            } else {
                                instance.hideProgressIndicator();
                            }

                        } else {

                            instance.hideProgressIndicator();
                            if(response != null) {
                                Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Un-success Case: " + response.f());
                                CommonResponse bean = ResponseParser.parseCommonResponse(response.d());
                                if(bean != null && bean.error != null) {
                                    Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                                    Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                                    instance.showMessageText(bean.error.msg);
                                } else {
                                    instance.showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage("ManageTrackItemActivity", "deleteTeamTrackingItem(): Un-success Case");
                                instance.showMessageRes(R.string.network_error);
                            }

                        }
                    }
                });
            }
        }

        /**
         * Despite the name, this handles every update response, including non-200 bodies and a
         * null response.
         */
        private void onUpdateTrackingItemSuccess(Response<CommonResponse> response, File file) {

            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;
                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            instance.refreshActive = false;
            Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Success Case");
            if (response != null && response.e()) {

                CommonResponse responseBean = response.a();
                if (responseBean != null) {

                    if(responseBean.status == 200) {
                        Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess : success 200");
                        if(instance.hasPendingImageUpload && file != null) {
                            instance.hasPendingImageUpload = false;
                            if(file != null) {
                                UiUtils.saveImageToGallery(file.getAbsolutePath(), instance);
                            }
                        }
                        ToastUtils.showToast(R.string.item_updated_successfully, instance, false);
                        if (instance.editing) {
                            // When editing, the previous image URL is evicted from both caches
                            // held by the image loader, so the screen does not show a stale copy
                            // under the same URL.
                            if(!TextUtils.isEmpty(instance.bigImageUrl)) {
                                // Drop cached copies of the old image so the new one gets loaded
                                try {
                                    e.e.a.a.a.a cache = instance.getImageLoader().k();
                                    if (cache != null) {
                                        e.e.a.b.a.b(instance.bigImageUrl, cache);
                                    }

                                    e.e.a.a.b.b mCache = instance.getImageLoader().m();
                                    if (mCache != null) {
                                        e_2.c(instance.bigImageUrl, mCache);
                                    }
                                } catch (Exception e) {
                                    // Eviction errors are only logged, so a successful update
                                    // still finishes normally.
                                    Logger.recordMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): " + e);
                                }
                            }
                            // The argument false is passed the same way in both clear calls.
                            instance.clearImage(false);
                        }

                        if (instance.attachmentLoaded) {
                            instance.clearAttachment(false);
                        }
                        instance.setResult(RESULT_OK);
                        AnalyticsEvents.logItemClick(activity, "track_item", "track_item_updated", "TeamId: " + instance.teamId);
                        instance.finish();
                        // Returns before the shared cleanup at the end because the activity is
                        // finishing.
                        return;

                    } else {
                        Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Success Case: error case");
                        if(responseBean.error != null) {
                            Logger.logMessage("ManageTrackItemActivity", "code = " + responseBean.error.code);
                            Logger.logMessage("ManageTrackItemActivity", "msg = " + responseBean.error.msg);
                            instance.showMessageText(responseBean.error.msg);
                        }
                    }
                }

            } else {
                if(response != null) {
                    Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Un-success Case: " + response.f());
                    CommonResponse bean = ResponseParser.parseCommonResponse(response.d());
                    if(bean != null && bean.error != null) {
                        Logger.logMessage("ManageTrackItemActivity", "code = " + bean.error.code);
                        Logger.logMessage("ManageTrackItemActivity", "msg = " + bean.error.msg);
                        instance.showMessageText(bean.error.msg);
                    } else {
                        instance.showMessageRes(R.string.network_error);
                    }
                } else {
                    Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemSuccess(): Un-success Case");
                    instance.showMessageRes(R.string.network_error);
                }
            }

            instance.hideProgressIndicator();
            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Resets the refresh flag, the swipe refresh and the progress indicator before deciding
         * whether to show anything.
         */
        private void onUpdateTrackingItemFailure(boolean exception) {

            if (instance != null && activity == null) {
                instance.hideProgressIndicator();
                instance.refreshActive = false;

                if(instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
            }

            if (activity == null) {
                return;
            }

            instance.refreshActive = false;

            if(instance.swipeRefreshLayout != null) {
                instance.swipeRefreshLayout.setRefreshing(false);
            }
            instance.hideProgressIndicator();

            Logger.logMessage("ManageTrackItemActivity", "onUpdateTrackingItemFailure(): ERROR Case");

            // The error dialog appears only when exception is false. The reset above happens
            // either way.
            if(!exception) {
                Bundle bundle = new Bundle(2);
                bundle.putString("ManageTrackItemActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
                bundle.putString("ManageTrackItemActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
                instance.showCustomDialog(1, bundle);
            }

        }
    }
}
