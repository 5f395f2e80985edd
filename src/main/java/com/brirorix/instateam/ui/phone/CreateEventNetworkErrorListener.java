/*
 * OK button on the network-error alert from the create onFailure. It only dismisses
 * host.alertDialog and does not retry.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CreateEventNetworkErrorListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    CreateEventNetworkErrorListener(CreateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
    }
}
