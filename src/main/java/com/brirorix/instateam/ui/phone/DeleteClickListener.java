/*
 * Serves two confirm-delete paths. Built from a RowActionClickListener, it acts as the positive
 * button of the delete prompt: onClick(DialogInterface) dismisses that prompt and asks the
 * activity's controller to delete the refreshment entry for the row's volunteer. Built from an
 * adapter, item and position, it acts as a row button instead: onClick(View) opens its own
 * confirmation on the adapter's activity and hands the buttons to ConfirmDeleteListener and
 * CancelDeleteListener.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.SaleItem;

/**
 * Confirms a delete by removing the tapped volunteer's entry, looked up through its memberId.
 *
 * Holds one row's item and bound position, so the confirm button deletes exactly that row even
 * after the list scrolls.
 */
class DeleteClickListener implements DialogInterface.OnClickListener, View.OnClickListener {
    final RowActionClickListener rowAction;
    final SaleItemListActivity.SaleItemAdapter adapter;
    final SaleItem item;
    final int position;

    /**
     * Constructor for the dialog path. The adapter and item stay null and position is -1, so an
     * instance built here must only be used as a DialogInterface listener; onClick(View) needs the
     * adapter constructor.
     */
    DeleteClickListener(RowActionClickListener rowAction) {
        this.rowAction = rowAction;
        this.adapter = null;
        this.item = null;
        this.position = -1;
    }

    DeleteClickListener(SaleItemListActivity.SaleItemAdapter adapter, final SaleItem item, int position) {
        this.rowAction = null;
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The volunteer's memberId goes straight to deleteRefreshment as the entry to remove. That
        // call is dropped without notice if another delete, load or save is already in flight.
        this.rowAction.clickListener.activity.getController().deleteRefreshment(this.rowAction.clickListener.volunteer.memberId);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setMessage(R.string.delete_item_confirm_msg);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setPositiveButton(R.string.delete, new ConfirmDeleteListener(this));

        builder.setNegativeButton(R.string.no, new CancelDeleteListener(this));

        // Any confirmation the activity still shows is dismissed before the field is overwritten,
        // so at most one of these dialogs stays open and referenced.
        if (adapter.activity.alertDialog != null) {
            adapter.activity.alertDialog.dismiss();
        }
        adapter.activity.alertDialog = builder.create();
        adapter.activity.alertDialog.setCanceledOnTouchOutside(true);
        adapter.activity.alertDialog.show();
    }
}
