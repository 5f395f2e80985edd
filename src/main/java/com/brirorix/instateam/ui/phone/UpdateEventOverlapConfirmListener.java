package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

/**
 * Yes on the overlap prompt: sets confirmOverlap on the same event and sends it through
 * createEvent.
 */
class UpdateEventOverlapConfirmListener implements DialogInterface.OnClickListener {

    final UpdateEventCallback callback;

    UpdateEventOverlapConfirmListener(UpdateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
        callback.event.confirmOverlap = "true";
        callback.requests.createEvent(callback.event);
    }

}
