/*
 * Handles the asynchronous result of an event-creation request sent through EventRequests. It
 * first updates the host screen's progress, in-flight flag and tracked calls, then branches on the
 * outcome. A transport failure shows a network-error alert unless the call was cancelled. A
 * response is split three ways: a body with status 200, a body carrying an error, and a non-2xx
 * reply whose error body is parsed with ResponseParser. Error code 5003 in either body opens a
 * yes/cancel prompt whose yes listener sets confirmOverlap on the same CreateEvent and resends it,
 * while other errors show their message.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateEvent;
import com.brirorix.instateam.model.CreateEventResponse;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.ResponseParser;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Retrofit callback bound to one create request. It keeps saveOnly and the sent CreateEvent so the
 * dialog listeners in this package can pick the success text and resend the same object through
 * their reference back to this callback.
 */
class CreateEventCallback implements retrofit2.Callback<CreateEventResponse> {

    /**
     * True picks the created-only success message, false the created-and-sent one.
     */
    final boolean saveOnly;

    /**
     * The request body that was sent. The overlap-confirm listeners set confirmOverlap on this
     * same instance and pass it back to createEvent.
     */
    final CreateEvent event;

    /**
     * Gives the listeners access to the host screen and to createEvent for resending.
     */
    final EditPaidEventActivity.EventRequests requests;

    CreateEventCallback(EditPaidEventActivity.EventRequests requests, boolean saveOnly, CreateEvent event) {
        this.requests = requests;
        this.saveOnly = saveOnly;
        this.event = event;
    }

    @Override
    public void onFailure(Call<CreateEventResponse> call, Throwable t) {
        // With requests.activity null, the host is still cleaned up if it is not finishing, and
        // the next check then returns before any alert is shown.
        if (requests.activity == null && !requests.host.isFinishing()) {
            requests.host.hideProgress();
            requests.host.requestInProgress = false;
            requests.host.networkCalls.remove(call);
        }
        if (requests.activity == null) {
            return;
        }
        // Drops the finished call from the host's tracked calls.
        requests.host.networkCalls.remove(call);

        Logger.logMessage("EditPaidEventActivity", "createEvent(): ERROR Case");
        requests.host.hideProgress();
        requests.host.requestInProgress = false;
        // Retrofit also reports a cancelled call through onFailure, so checking isCanceled keeps a
        // deliberate cancel from raising the network-error alert.
        if (!call.isCanceled()) {
            requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                    .setTitle(R.string.app_name).setMessage(R.string.network_error)
                    .setPositiveButton(R.string.ok, new CreateEventNetworkErrorListener(this)));
        }
    }

    @Override
    public void onResponse(Call<CreateEventResponse> call, Response<CreateEventResponse> response) {
        // Same null-activity guard as in onFailure.
        if (requests.activity == null && !requests.host.isFinishing()) {
            requests.host.hideProgress();
            requests.host.requestInProgress = false;
            requests.host.networkCalls.remove(call);
        }
        if (requests.activity == null) {
            return;
        }
        requests.host.networkCalls.remove(call);
        // The in-flight flag is cleared before any branch, but progress is not, so each branch
        // below has to call hideProgress itself.
        requests.host.requestInProgress = false;

        // Check response
        Logger.logMessage("EditPaidEventActivity", "createEvent(): Success Case");
        if (response != null && response.isSuccessful()) {
            CreateEventResponse result = response.body();
            if (result != null) {
                // Only status 200 in the body counts as success; an HTTP 2xx reply with any other
                // status falls to the error branch.
                if (result.status == 200) {
                    requests.host.hideProgress();
                    // Both application flags and RESULT_OK are set before the dialog, so the
                    // result is already in place whichever dialog button is pressed.
                    MainApplication.flagT = true;
                    MainApplication.flagU = true;
                    requests.host.setResult(Activity.RESULT_OK);
                    String message = requests.host.getResources().getString(
                            saveOnly ? R.string.event_created_successfully
                                    : R.string.event_created_and_sent_successfully);
                    // The success dialog appends the two-factor prompt. Enable starts two-factor
                    // setup with the returned schedule ids, and No finishes the screen.
                    requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(
                                    message + "\n\n"
                                            + requests.host.getString(R.string.enable_2fa_for_paid_event))
                            .setPositiveButton(R.string.enable,
                                    new CreateEventEnableListener(this, result))
                            .setNegativeButton(R.string.no, new CreateEventFinishListener(this)));
                } else {
                    Logger.logMessage("EditPaidEventActivity",
                            "createEvent(): Success Case: error case");
                    if (result.error != null) {
                        Logger.logMessage("EditPaidEventActivity", "code = " + result.error.code);
                        Logger.logMessage("EditPaidEventActivity", "msg = " + result.error.msg);
                        // Code 5003 asks for confirmation: yes resends the same event with
                        // confirmOverlap set, and cancel only dismisses the alert.
                        if (result.error.code == 5003) {
                            requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                                    .setTitle(R.string.app_name).setMessage(result.error.msg)
                                    .setPositiveButton(R.string.yes,
                                            new CreateEventOverlapConfirmListener(this))
                                    .setNegativeButton(R.string.cancel,
                                            new CreateEventCancelOverlapListener(this)));
                        } else {
                            requests.host.showMessageText(result.error.msg);
                        }
                    }
                    // Progress is hidden after the prompt or message is shown; with a null error
                    // object nothing is shown and progress is simply hidden.
                    requests.host.hideProgress();
                }
            } else {
                // A 2xx reply with an empty body only hides progress and shows no message.
                requests.host.hideProgress();
            }
        } else {
            requests.host.hideProgress();
            if (response != null) {
                Logger.logMessage("EditPaidEventActivity",
                        "createEvent(): Un-success Case: " + response.message());
                // The error body of a non-2xx reply is parsed as a CommonResponse. If parsing
                // yields no error object, the generic create-failed message is shown instead.
                CommonResponse error = ResponseParser.parseCommonResponse(response
                        .errorBody());
                if (error != null && error.error != null) {
                    Logger.logMessage("EditPaidEventActivity", "code = " + error.error.code);
                    Logger.logMessage("EditPaidEventActivity", "msg = " + error.error.msg);
                    // This is the same 5003 prompt as in the in-body case, but wired to the
                    // failure-side listeners.
                    if (error.error.code == 5003) {
                        requests.host.showAlertDialog(requests.host.createAlertDialogBuilder()
                                .setTitle(R.string.app_name).setMessage(error.error.msg)
                                .setPositiveButton(R.string.yes,
                                        new CreateEventFailureOverlapConfirmListener(this))
                                .setNegativeButton(R.string.cancel,
                                        new CreateEventCancelFailureListener(this)));
                    } else {
                        requests.host.showMessageText(error.error.msg);
                    }
                } else {
                    requests.host.showMessageRes(R.string.network_error_create_event_failed);
                }
            } else {
                // A null Response leaves nothing to parse, so only the generic create-failed
                // message is shown.
                Logger.logMessage("EditPaidEventActivity",
                        "createEvent(): Un-success Case");
                requests.host.showMessageRes(R.string.network_error_create_event_failed);
            }
        }
    }

}
