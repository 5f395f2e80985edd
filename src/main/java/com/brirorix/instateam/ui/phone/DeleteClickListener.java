package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

/**
 * Confirms a delete by removing the tapped volunteer's entry, looked up through its memberId.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
    final RowActionClickListener rowAction;

    DeleteClickListener(RowActionClickListener rowAction) {
        this.rowAction = rowAction;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.rowAction.clickListener.activity.getController().deleteRefreshment(this.rowAction.clickListener.volunteer.memberId);
    }
}
