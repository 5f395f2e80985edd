/*
 * Yes button on the 5003 prompt from a 2xx create reply with an error status. It dismisses the
 * alert, marks the same event with confirmOverlap, and resends it via createEvent.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CreateEventOverlapConfirmListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    CreateEventOverlapConfirmListener(CreateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
        callback.event.confirmOverlap = "true";
        callback.requests.createEvent(callback.event);
    }

}
