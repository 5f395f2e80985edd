/*
 * Enable button on the create-success dialog: it dismisses the dialog and starts two-factor setup
 * on the host, passing a copy of the schedule ids the server returned.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import com.brirorix.instateam.model.CreateEventResponse;

import java.util.ArrayList;

class CreateEventEnableListener implements DialogInterface.OnClickListener {

    final CreateEventCallback callback;

    final CreateEventResponse response;

    CreateEventEnableListener(CreateEventCallback callback, CreateEventResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The ArrayList copy constructor throws on a null collection, so the response must carry
        // scheduleIds here.
        ArrayList<String> idList = new ArrayList<>(
                this.response.scheduleIds);
        callback.requests.host.launchTwoFactorAuth(true,
                idList);
    }

}
