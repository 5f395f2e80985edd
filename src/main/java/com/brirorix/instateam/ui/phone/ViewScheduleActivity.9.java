package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewScheduleActivity extends BaseActivity {

    /**
     * Read by the cancel callbacks to tell whether a screen instance still exists.
     */
    static ViewScheduleActivity instance;

    private MessageHandler handler;

    private CustomRecyclerView recyclerView;

    // adapter that holds the data to be displayed
    private ScheduleAdapter adapter;

    ArrayList<String> stringList;

    /**
     * True while a cancel request is pending.
     */
    private boolean busy;

    /*
        Other ends (presenter tie in)
     */
    class ScheduleActions {
        private Activity activity;

        // ---------------------
        private boolean isNetworkAvailable69() {
            Activity a = activity;
            if (a == null) return false;
            if ( ! NetworkUtils.isNetworkConnected(a) ) {
                Logger.logMessage("ViewScheduleActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                busy = false;

                handler.sendEmptyMessage(1);

                // Sized for the two strings read back under the ViewScheduleActivity# title and
                // message keys.
                Bundle data = new Bundle(2);
                data.putString("ViewScheduleActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                data.putString("ViewScheduleActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));

                showCustomDialog57(1, data);

                return false;
            }

            return true;
        }

        /**
         * Blocks the member when block is true and unblocks them otherwise. The request carries a
         * one-element accountIds list. memberName is used only in the success toast.
         */
        void blockMemberMessaging6(final boolean block, final String accountId, final String memberName) {
            Logger.logLine("ViewScheduleActivity", "blockMemberMessaging()");
            if (activity == null) return;

            if ( ! isNetworkAvailable69() ) return;

            showProgressIndicator();
            MessagingBlockRequest messagingBlockRequest = new MessagingBlockRequest();
            messagingBlockRequest.accountIds = new ArrayList<>();
            messagingBlockRequest.accountIds.add(accountId);
            Call<CommonResponse> call = null;
            RequestManager.MessageBlockService service = RequestManager.getInstance().getMemberMessagingBlockService2(this.activity);
            if (block) {
                call = service.blockMember(messagingBlockRequest);
            }
            else {
                call = service.unblockMember(messagingBlockRequest);
            }
            // Tracked so it can be found while pending. Every callback path removes it again.
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetMemberMessagingBlockService2();
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }
                    if (activity == null) return;

                    removeNetworkCall(call);
                    hideProgressIndicator();

                    Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): ERROR Case");
                    if ( ! call.d() ) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed)
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                )
                        );
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The service is reset on every outcome, before the activity check, so the
                    // next request starts from a fresh service even when this screen is gone.
                    RequestManager.getInstance().resetMemberMessagingBlockService2();
                    // With no activity attached, the indicator and the tracked call are still
                    // cleared while the screen is not finishing. The return below then skips the
                    // user feedback.
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }
                    if (activity == null) return;

                    removeNetworkCall(call);
                    Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Success Case");
                    // Success needs three things: an HTTP success, a non-null body and a body
                    // status of exactly 200. A body with any other status shows error.msg only
                    // when error is present. Otherwise just the indicator goes away.
                    if ( response != null && response.isSuccessful() ) {
                        CommonResponse commonResponseObj = response.body();
                        if (commonResponseObj != null) {
                            if (commonResponseObj.status == 200) {
                                Logger.logMessage("ViewScheduleActivity", block ? "Member messaging blocked" : "Member messaging unblocked");
                                ToastUtils.showToast(
                                        String.format(
                                                getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x),
                                                memberName
                                        ),
                                        activity,
                                        false
                                );
                                hideProgressIndicator();

                                // Reload only after the server confirmed the change with status
                                // 200.
                                loadViewSchedule3(false);
                            }
                            else {
                                Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Success Case: error case");
                                if (commonResponseObj.error != null) {
                                    Logger.logMessage("ViewScheduleActivity", "code = " + commonResponseObj.error.code);
                                    Logger.logMessage("ViewScheduleActivity", "msg = " + commonResponseObj.error.msg);
                                    showMessageText(commonResponseObj.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        }
                        else {
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();

                        // On a non-success HTTP response, the error body is parsed for a server
                        // message. If that yields no error, the generic block or unblock failure
                        // text is shown.
                        if ( response != null ) {
                            Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Un-success Case: " + response.f());
                            CommonResponse serviceErrorResponse = ResponseParser.parseCommonResponse(response.d());
                            if (serviceErrorResponse != null && serviceErrorResponse.error != null) {
                                Logger.logMessage("ViewScheduleActivity", "code = " + serviceErrorResponse.error.code);
                                Logger.logMessage("ViewScheduleActivity", "msg = " + serviceErrorResponse.error.msg);
                                showMessageText(serviceErrorResponse.error.msg);
                            }
                            else {
                                showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                            }
                        }
                        else {
                            Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Un-success Case");
                            showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                        }
                    }
                }
            });
        }

        /*
         Network call done in background
         */
        void cancelSchedule5(final String scheduleId) {
            Logger.logLine("ViewScheduleActivity", "cancelSchedule()");
            // Only one cancel may be pending at a time. Because busy is set before the checks
            // below, every early return has to clear it again, or later cancels would be ignored.
            if (busy) return;
            busy = true;

            if (activity == null) {
                busy = false;
                return;
            }
            if ( ! isNetworkAvailable69() ) {
                busy = false;
                return;
            }
            showProgressIndicator();
            // Read now so the failure callback can build its dialog strings.
            final Resources res = getResources();
            Call<CommonResponse> call = RequestManager.getInstance().getCancelScheduleService(this.activity).cancelSchedule(scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetCancelScheduleService();
                    // These callbacks test the static instance, where the block callbacks test
                    // isFinishing(). Both then return when no activity is attached.
                    if (instance != null && activity == null) {
                        hideProgressIndicator();
                        busy = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;

                    networkCalls.remove(call);
                    busy = false;

                    hideProgressIndicator();

                    Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): ERROR Case");
                    if ( ! call.d() ) {
                        Bundle data = new Bundle(2);
                        data.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                        data.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.network_error_event_cancel_failed));

                        showCustomDialog57(1, data);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetCancelScheduleService();
                    if (instance != null && activity == null) {
                        hideProgressIndicator();
                        busy = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;

                    networkCalls.remove(call);
                    busy = false;
                    Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Success Case");
                    if ( response != null && response.isSuccessful() ) {
                        CommonResponse commonResponseObj = response.body();
                        if (commonResponseObj != null) {
                            if (commonResponseObj.status == 200) {
                                Logger.logMessage("ViewScheduleActivity", "cancelSchedule : success 200");

                                // This branch does not hide the indicator itself. It goes straight
                                // to the reload through getPresenter() and logs the cancel with
                                // the schedule id.
                                getPresenter().loadViewSchedule3(false);
                                AnalyticsEvents.logScheduleEvent(activity, "event_cancelled", null, scheduleId, null);
                            }
                            else {
                                Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Success Case: error case");
                                hideProgressIndicator();
                                if (commonResponseObj.error != null) {
                                    Logger.logMessage("ViewScheduleActivity", "code = " + commonResponseObj.error.code);
                                    Logger.logMessage("ViewScheduleActivity", "msg = " + commonResponseObj.error.msg);
                                    showMessageText(commonResponseObj.error.msg);
                                }
                            }
                        }
                        else {
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();
                        if ( response != null ) {
                            Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Un-success Case: " + response.f());
                            CommonResponse serviceErrorResponse = ResponseParser.parseCommonResponse(response.d());
                            if (serviceErrorResponse != null && serviceErrorResponse.error != null) {
                                Logger.logMessage("ViewScheduleActivity", "code = " + serviceErrorResponse.error.code);
                                Logger.logMessage("ViewScheduleActivity", "msg = " + serviceErrorResponse.error.msg);
                                showMessageText(serviceErrorResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error_event_cancel_failed);
                            }
                        }
                        else {
                            Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Un-success Case");
                            showMessageRes(R.string.network_error_event_cancel_failed);
                        }
                    }
                }
            });
        } // cancelSchedule5
    }
}
