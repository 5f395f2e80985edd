/*
 * Yes button on the 5003 prompt from a non-2xx create error body. It dismisses host.alertDialog,
 * sets confirmOverlap to the string "true" on the original event, and resends that event through
 * createEvent.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CreateEventFailureOverlapConfirmListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    CreateEventFailureOverlapConfirmListener(CreateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
        callback.event.confirmOverlap = "true";
        callback.requests.createEvent(callback.event);
    }

}
