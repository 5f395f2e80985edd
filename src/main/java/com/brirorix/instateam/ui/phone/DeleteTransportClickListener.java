/*
 * Asks the user to confirm deleting the transport whose edit dialog is open. It hands a title, a
 * message and the transport's user id to the activity's shared dialog, and that dialog's yes
 * button then sends the delete request.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.view.View;

import com.brirorix.instateam.R;

class DeleteTransportClickListener implements View.OnClickListener {

    final OptionsDialogListener dialogListener;

    DeleteTransportClickListener(OptionsDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle(3);
        bundle.putString(TransportationListActivity.DIALOG_TITLE, TransportationListActivity.instance.getResources().getString(R.string.app_name));
        bundle.putString(TransportationListActivity.DIALOG_MESSAGE, TransportationListActivity.instance.getResources().getString(R.string.want_to_delete_transport));
        // The id is read through the options listener chain, so it belongs to the row the edit
        // dialog was opened for.
        bundle.putString(TransportationListActivity.DELETE_TRANSPORT_ID, dialogListener.optionsListener.item.user.id);
        TransportationListActivity.instance.showCustomDialog(TransportationListActivity.DIALOG_ALERT_DIALOG_ONLY, bundle);
    }
}
