/*
 * Dismisses the activity's current alert dialog, if one is set, then asks the activity's
 * controller to delete the listener's item at its stored position; the controller ignores this
 * while another request is running.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    ConfirmDeleteListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (listener.adapter.activity.alertDialog != null) {
            listener.adapter.activity.alertDialog.dismiss();
        }
        SaleItemListActivity.SaleItemController controller = listener.adapter.activity.getController();
        controller.deleteItem(listener.item, listener.position);
    }
}
