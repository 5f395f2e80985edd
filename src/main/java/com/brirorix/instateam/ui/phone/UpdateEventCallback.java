/*
 * Handles the result of an event-update request, following the create flow: it cleans up the
 * host's progress, in-flight flag and tracked call, then branches on failure, success and error
 * replies. Success with status 200 sets the application flags and RESULT_OK, shows a toast and
 * finishes the screen. Error code 5003, whether in a 2xx body or a parsed error body, raises a
 * yes/cancel prompt whose yes listeners resend the kept CreateEvent with confirmOverlap set. Other
 * errors show the server message or the generic edit-failed text.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Bound to one update request. saveOnly chooses between the schedule-updated and the
 * updated-and-sent toast, and event is the object the overlap listeners resend.
 */
class UpdateEventCallback implements retrofit2.Callback<CommonResponse> {

    final boolean saveOnly;

    final CreateEvent event;

    final EditPaidEventActivity.EventRequests requests;

    UpdateEventCallback(EditPaidEventActivity.EventRequests requests, boolean saveOnly, CreateEvent event) {
        this.requests = requests;
        this.saveOnly = saveOnly;
        this.event = event;
    }

    @Override
    public void onFailure(Call<CommonResponse> call, Throwable t) {
        // With requests.activity null, the host is cleaned up only when it is not finishing, and
        // the method then returns without any alert.
        if (requests.activity == null && !requests.host.isFinishing()) {
            requests.host.hideProgress();
            requests.host.requestInProgress = false;
            requests.host.networkCalls.remove(call);
        }
        if (requests.activity == null) {
            return;
        }
        requests.host.networkCalls.remove(call);

        Logger.logMessage("EditPaidEventActivity", "updateEvent(): ERROR Case");
        requests.host.hideProgress();
        requests.host.requestInProgress = false;
        // Retrofit also reports cancelled calls through onFailure, so the isCanceled check keeps a
        // deliberate cancel silent.
        if (!call.isCanceled()) {
            requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                    .setTitle(R.string.app_name).setMessage(R.string.network_error)
                    .setPositiveButton(R.string.ok, new UpdateEventNetworkErrorListener(this)));
        }
    }

    @Override
    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
        if (requests.activity == null && !requests.host.isFinishing()) {
            requests.host.hideProgress();
            requests.host.requestInProgress = false;
            requests.host.networkCalls.remove(call);
        }
        if (requests.activity == null) {
            return;
        }
        requests.host.networkCalls.remove(call);
        // Only the in-flight flag is cleared here; each branch below hides progress on its own.
        requests.host.requestInProgress = false;

        // Check response
        Logger.logMessage("EditPaidEventActivity", "updateEvent(): Success Case");
        if (response != null && response.isSuccessful()) {
            CommonResponse result = response.body();
            if (result != null) {
                // Body status 200 is the only success; any other status goes to the error branch
                // even on HTTP 2xx.
                if (result.status == 200) {
                    requests.host.hideProgress();
                    MainApplication.flagT = true;
                    MainApplication.flagU = true;
                    // RESULT_OK is set before finish so the caller receives it when this screen
                    // closes.
                    requests.host.setResult(Activity.RESULT_OK);
                    // Show toast
                    ToastUtils.showToast(saveOnly ? R.string.schedule_updated_successfully
                                    : R.string.event_updated_and_sent_successfully, requests.host,
                            false);
                    requests.host.finish();
                } else {
                    Logger.logMessage("EditPaidEventActivity",
                            "updateEvent(): Success Case: error case");
                    if (result.error != null) {
                        Logger.logMessage("EditPaidEventActivity", "code = " + result.error.code);
                        Logger.logMessage("EditPaidEventActivity", "msg = " + result.error.msg);
                        // Code 5003 asks for confirmation. Yes sends the event through
                        // createEvent with confirmOverlap set; cancel just closes the alert.
                        if (result.error.code == 5003) {
                            requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                                    .setTitle(R.string.app_name).setMessage(result.error.msg)
                                    .setPositiveButton(R.string.yes,
                                            new UpdateEventOverlapConfirmListener(this))
                                    .setNegativeButton(R.string.cancel,
                                            new UpdateEventCancelListener(this)));
                        } else {
                            requests.host.showMessageText(result.error.msg);
                        }
                    }
                    // Progress is hidden after the prompt or message; a null error object shows
                    // nothing.
                    requests.host.hideProgress();
                }
            } else {
                // An empty 2xx body only hides progress.
                requests.host.hideProgress();
            }
        } else {
            requests.host.hideProgress();
            if (response != null) {
                Logger.logMessage("EditPaidEventActivity",
                        "updateEvent(): Un-success Case: " + response.message());
                // The error body of a non-2xx reply is parsed as a CommonResponse. Without an
                // error object, the generic edit-failed message is shown.
                CommonResponse error = ResponseParser.parseCommonResponse(response
                        .errorBody());
                if (error != null && error.error != null) {
                    Logger.logMessage("EditPaidEventActivity", "code = " + error.error.code);
                    Logger.logMessage("EditPaidEventActivity", "msg = " + error.error.msg);
                    // Code 5003 here uses the failure-side listeners, whose yes button also
                    // resends through createEvent.
                    if (error.error.code == 5003) {
                        requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                                .setTitle(R.string.app_name).setMessage(error.error.msg)
                                .setPositiveButton(R.string.yes,
                                        new UpdateEventFailureOverlapConfirmListener(this))
                                .setNegativeButton(R.string.cancel,
                                        new UpdateEventCancelFailureListener(this)));
                    } else {
                        requests.host.showMessageText(error.error.msg);
                    }
                } else {
                    requests.host.showMessageRes(R.string.network_error_edit_event_failed);
                }
            } else {
                // With no Response at all there is nothing to parse, so only the generic
                // edit-failed text is shown.
                Logger.logMessage("EditPaidEventActivity",
                        "updateEvent(): Un-success Case");
                requests.host.showMessageRes(R.string.network_error_edit_event_failed);
            }
        }
    }

}
