package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

/**
 * Yes on the overlap prompt from an error body: sets confirmOverlap and sends the event through
 * createEvent.
 */
class UpdateEventFailureOverlapConfirmListener implements DialogInterface.OnClickListener {

    final UpdateEventCallback callback;

    UpdateEventFailureOverlapConfirmListener(UpdateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
        callback.event.confirmOverlap = "true";
        callback.requests.createEvent(callback.event);
    }

}
