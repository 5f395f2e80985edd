/*
 * Handles OK in the price dialog. It stores the typed amount on the row item and the activity,
 * applies the member processing fee, refreshes the list and marks the activity as changed.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

class PriceConfirmListener implements DialogInterface.OnClickListener {
    final PriceEditClickListener editor;
    final EditText input;
    final View dialogView;

    PriceConfirmListener(PriceEditClickListener editClickListener, EditText editText, View dialogView) {
        this.editor = editClickListener;
        this.input = editText;
        this.dialogView = dialogView;
    }

    public void onClick(DialogInterface dialog, int which) {
        String amountText = this.input.getText().toString().trim();
        try {
            // Assigns to both the item and the activity's priceAmount. If parsing throws
            // NumberFormatException, the catch sets both to 0.
            this.editor.adapter.activity.priceAmount = this.editor.row.item.amount = UiUtils.parseDoubleSafe(amountText);
        } catch (NumberFormatException e) {
            this.editor.row.item.amount = 0.0d;
            this.editor.adapter.activity.priceAmount = this.editor.row.item.amount;
        }
        // The fee is applied after the new amount is set, and the list is redrawn only afterwards
        // so it shows both.
        this.editor.adapter.applyFee(this.editor.row.item.paymentInfo.memberProcessingFee);
        this.editor.adapter.notifyDataSetChanged();
        UiUtils.hideKeyboard(this.editor.adapter.activity, this.dialogView);
        // Sets the activity's changed flag after every confirmation, even if the amount is
        // unchanged.
        this.editor.adapter.activity.changed = true;
        this.editor.adapter.activity.dialog.dismiss();
    }
}
