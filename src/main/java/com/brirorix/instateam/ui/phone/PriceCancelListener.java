/*
 * Handles the cancel button of the price dialog by hiding the keyboard and closing the dialog,
 * leaving the amount unchanged.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

class PriceCancelListener implements DialogInterface.OnClickListener {
    final PriceEditClickListener editor;
    final View dialogView;

    PriceCancelListener(PriceEditClickListener editClickListener, View dialogView) {
        this.editor = editClickListener;
        this.dialogView = dialogView;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // The keyboard is hidden through the dialog's own view before dismissal.
        UiUtils.hideKeyboard(this.editor.adapter.activity, this.dialogView);
        this.editor.adapter.activity.dialog.dismiss();
    }
}
