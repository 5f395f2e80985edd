/*
 * Cancel on the 5003 prompt from a non-2xx update error body. It only dismisses host.alertDialog,
 * so the event is not resent.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class UpdateEventCancelFailureListener implements DialogInterface.OnClickListener {

    final UpdateEventCallback callback;

    UpdateEventCancelFailureListener(UpdateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
    }

}
