package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.NonSignupPersonResponse;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *     This activity displays the detail about selected signup item.
 */
public class SignupItemDetailActivity extends BaseActivity {

    private static final String TAG = "SignupItemDetailActivity";
    private static final int SCHEDULE_LISTED = 0;

    private DisplayImageOptions imageLoader2;

    String teamId;

    private ScheduleListHandler handler;
    private Intent intent;
    private boolean hasChanges = false;

    // UI Variables

    TextView titleView;
    private EditText firstEditText;

    private int privilege;
    private String attachmentPath;
    private int signupItemIndex;
    private boolean fileSelected;
    private EditText countInput;

    /**
     * Issues the server requests for this screen. Every method returns without sending anything
     * until setActivity has been given a non-null activity, and the callbacks stop early once that
     * reference is null.
     */
    private class RequestHandler {
        private Activity activity;

        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Requests the deletion of the signup item on the server.
         */
        void deleteSignupItem4(final HashMap<String, String> queryMap) {
            Logger.logMessage(TAG, "deleteSignupItem()");

            if ((activity == null) || isFinishing()) {
                return;
            }

            if (!checkNetworkAvailable()) {
                return;
            }
            showProgressIndicator();

            RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(activity);
            // Entries with null values are stripped before the map is sent as query parameters.
            Call<CommonResponse> deleteSignupItemCall =service.deleteSignup(UiUtils.removeNullValues(queryMap));

            // Calls are kept in networkCalls while pending and taken out again in either callback.
            networkCalls.add(deleteSignupItemCall);

            deleteSignupItemCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }


                    // Nothing below touches the UI once the activity reference is gone or the
                    // screen is closing.
                    if ((activity == null) || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteSignupItem(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // The body carries its own status code. HTTP success alone is not
                            // enough; only status 200 counts as a completed deletion.
                            if (commonResponse.status == 200) {
                                Logger.logMessage(TAG, "Signup item deleted");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                ArrayList<SignupItem> signupItems = ((MainApplication) getApplication()).getSignupItems();
                                if (signupItems != null && !signupItems.isEmpty()) {
                                    // remove(int) removes by position, so signupItemIndex must
                                    // still point at this item in the cached list. For example,
                                    // index 2 in a list of 3 drops the third item. The isEmpty
                                    // check only guards the empty list, not an out-of-range index.
                                    signupItems.remove(signupItemIndex);
                                }

                                // When the last item is deleted, the stored list is set to null
                                // rather than to an empty JSON array.
                                if (signupItems != null && !signupItems.isEmpty()) {

                                    PreferenceStore.setSignupItemList(new Gson().toJson(signupItems));

                                } else {
                                    PreferenceStore.setSignupItemList(null);
                                }
                                hideProgressIndicator();

                                ToastUtils.showToast(R.string.signup_item_deleted_msg,
                                        SignupItemDetailActivity.this,
                                        false);

                                // The screen closes only after the cached list and the stored copy
                                // both reflect the deletion.
                                finish();


                            } else {
                                Logger.logMessage(TAG, "deleteSignupItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case: " + response.message());
                            // For an error status, the message is taken from the error body when
                            // it parses. Otherwise a generic deletion-failed string is shown.
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_item_deletion_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_item_deletion_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if ((activity == null) || isFinishing()) {
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteSignupItem(): ERROR Case");
                    hideProgressIndicator();

                    // A cancelled call ends quietly. The error dialog is shown only for real
                    // transport failures.
                    if (!call.isCanceled()) {
                        // Holds just the title and message read by showCustomDialog.
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error_signup_item_deletion_failed));
                        showCustomDialog(1, bundle);
                    }
                }
            });

        }

        /**
         * Update selected signup item info into the server.
         * @param queryMap contains parameters. key - value map.
         */
        void updateSignupItemOfEvent3(final HashMap<String, String> queryMap,
                                      final File attachment,
                                      final SignupItem signupItem) {
            Logger.logMessage(TAG, "updateSignupItemOfEvent()");

            // hasChanges marks a request in flight. A second tap while an update is pending
            // returns here, so the same change is not submitted twice.
            if (hasChanges) {
                return;
            }


            // The flag is set before the early exits below, so each of those exits must clear it
            // again; otherwise no later update or load could start.
            hasChanges = true;
            if ((activity == null) || isFinishing()) {
                hasChanges = false;
                return;
            }

            if (!checkNetworkAvailable()) {
                hasChanges = false;
                return;
            }
            showProgressIndicator();
            RequestManager.SignupItemApi service = RequestManager.getInstance().getSignupItemService(activity);

            //service call
            if (attachment == null) {
                Call<CommonResponse> updateCall = service.updateSignup(UiUtils.removeNullValues(queryMap));

                networkCalls.add(updateCall);

                updateCall.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        networkCalls.remove(call);
                        handleUpdateFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        networkCalls.remove(call);
                        // The no-attachment path passes null so the success handling knows no file
                        // was uploaded.
                        handleUpdateSuccess(response, null, signupItem);
                    }
                });
            } else {
                //call with file
                MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("eventSignupAttachment", attachment);
                if (filePart != null) {
                    Call<CommonResponse> updateCall = service.updateSignupWithAttachment(UiUtils.removeNullValues(queryMap), filePart);

                    networkCalls.add(updateCall);

                    updateCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            networkCalls.remove(call);
                            handleUpdateFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                            networkCalls.remove(call);
                            handleUpdateSuccess(response, attachment, signupItem);
                        }
                    });

                }
            }
        }

        /**
         * Request to load the members who have not signed up yet.
         */
        void loadNonSignupMembers4() {

            Logger.logLine(TAG, "loadNonSignupMembers()");

            // Unlike the update, this checks for a null activity before taking the in-flight flag,
            // so this early return has nothing to undo.
            if (hasChanges || (activity == null)) {
                return;
            }

            hasChanges = true;

            if (!checkNetworkAvailable()) {
                hasChanges = false;
                return;
            }
            showProgressIndicator();

            Call<NonSignupPersonResponse> nonSignupCall = RequestManager.getInstance().getSignupMemberService(activity)
                    .nonSignupMembers(teamId);

            networkCalls.add(nonSignupCall);

            nonSignupCall.enqueue(new Callback<NonSignupPersonResponse>() {
                @Override
                public void onResponse(Call<NonSignupPersonResponse> call,
                                       Response<NonSignupPersonResponse> response) {
                    // The member service is reset on every outcome, and before the activity check,
                    // so it is reset even when the screen has gone.
                    RequestManager.getInstance().resetSignupMemberService2();
                    if ((activity == null) && !isFinishing()) {
                        hasChanges = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    // Only a null activity stops processing here. A finishing screen still clears
                    // the flag and handles the result.
                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    // The flag is cleared before the response is inspected, so every branch below
                    // leaves the screen free to request again.
                    hasChanges = false;

                    Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        NonSignupPersonResponse getResponse = response.body();
                        if (getResponse != null) {
                            if (getResponse.status == 200) {
                                Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case : 200");
                                // The member dialog is built from the full response before the
                                // progress indicator is hidden.
                                showAddMemberDialog(getResponse);
                                hideProgressIndicator();
                            } else {
                                Logger.logMessage(TAG, "loadNonSignupMembers(): Success Case: error case");
                                if (getResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                    showMessageText(getResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadNonSignupMembers(): Un-success Case: " + response.message());
                            CommonResponse getResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (getResponse != null && getResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                showMessageText(getResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadNonSignupMembers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<NonSignupPersonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetSignupMemberService2();
                    if ((activity == null) && !isFinishing()) {
                        hasChanges = false;
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    hasChanges = false;
                    hideProgressIndicator();

                    Logger.logMessage(TAG, "loadNonSignupMembers(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Request to load the schedule list of the given team from the server.
         */
        void loadSchedules7() {
            // A closing screen starts no schedule load and leaves the progress indicator alone.
            if (isFinishing()) {
                return;
            }

            Logger.logLine(TAG, "loadSchedules()");

            if (hasChanges) {
                return;
            }

            // The in-flight flag is not yet set at these exits, so only the indicator needs
            // resetting.
            if (activity == null) {
                hideProgressIndicator();
                return;
            }

            if (!checkNetworkAvailable()) {
                hideProgressIndicator();
                return;
            }

            hasChanges = true;

            showProgressIndicator();

            // Captured now so the failure callback can build its dialog text without another
            // lookup.
            final Resources resources = getResources();

            // The filter is limited to this screen's single team.
            ArrayList<String> teams = new ArrayList<String>();
            teams.add(teamId);
            EventFilter filter = new EventFilter(teams, null, null, null,
                    null, (byte) 6);
            String filterJson = filter.toJson();
            HashMap<String, String> filtersMap =
                    new HashMap<String, String>();
            filtersMap.put("filters", filterJson);

            Call<ScheduleListResponse> scheduleCall = RequestManager.getInstance().getScheduleListService2(activity)
                    .schedules(UiUtils.removeNullValues(filtersMap));

            networkCalls.add(scheduleCall);

            scheduleCall.enqueue(new Callback<ScheduleListResponse>() {
                @Override
                public void onResponse(Call<ScheduleListResponse> call,
                                       Response<ScheduleListResponse> response) {
                    // Success and failure here use removeNetworkCall rather than removing from
                    // networkCalls directly.
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        hasChanges = false;
                        removeNetworkCall(call);
                    }

                    if ((activity == null) || isFinishing()) {
                        return;
                    }

                    removeNetworkCall(call);

                    hasChanges = false;
                    // Delete sets flagT. Any schedule response that reaches this point clears it,
                    // whatever its status.
                    MainApplication.flagT = false;
                    Logger.logMessage(TAG, "loadSchedules(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        ScheduleListResponse getResponse = response.body();
                        if (getResponse != null) {
                            if (getResponse.status == 200) {
                                Logger.logMessage(TAG, "loadSchedules : success 200");

                                // The schedule service is reset only when the list arrived with
                                // status 200.
                                RequestManager.getInstance().resetScheduleListService2();
                                // Hand the schedules by date over to the handler.
                                Message msg = handler.obtainMessage(SCHEDULE_LISTED,
                                        getResponse.schedulesByDate);
                                handler.sendMessage(msg);
                            } else {
                                Logger.logMessage(TAG, "loadSchedules(): Success Case: error case");
                                if (getResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                    showMessageText(getResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadSchedules(): Un-success Case: " + response.message());
                            CommonResponse getResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (getResponse != null && getResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + getResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + getResponse.error.msg);
                                showMessageText(getResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadSchedules(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ScheduleListResponse> call, Throwable t) {
                    if ((activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        hasChanges = false;
                        removeNetworkCall(call);
                    }

                    // Only a null activity stops failure handling here. Unlike onResponse, a
                    // finishing screen still clears the flag and may show the dialog.
                    if (activity == null) {
                        return;
                    }

                    removeNetworkCall(call);

                    hasChanges = false;
                    hideProgressIndicator();


                    Logger.logMessage(TAG, "loadSchedules(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemDetailActivity#DIALOG_TITLE",
                                resources.getString(R.string.app_name));
                        bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
                                resources.getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });

        }
    }
}
