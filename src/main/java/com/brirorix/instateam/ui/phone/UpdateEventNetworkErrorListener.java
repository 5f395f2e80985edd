/*
 * OK on the update network-error alert. It only dismisses host.alertDialog and does not retry.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class UpdateEventNetworkErrorListener implements DialogInterface.OnClickListener {

    final UpdateEventCallback callback;

    UpdateEventNetworkErrorListener(UpdateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.requests.host.alertDialog.dismiss();
    }
}
