/*
 * No button on the create-success dialog: it dismisses the dialog and finishes the host, which
 * already holds RESULT_OK from the callback.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CreateEventFinishListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    CreateEventFinishListener(CreateEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.requests.host.finish();
    }

}
