/*
 * Cancel handler for the 5003 prompt raised from a 2xx create reply with a non-200 status. It
 * dismisses host.alertDialog and sends nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CreateEventCancelOverlapListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    CreateEventCancelOverlapListener(CreateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
    }

}
