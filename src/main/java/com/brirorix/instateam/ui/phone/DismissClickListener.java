/*
 * Dialog button handler that only dismisses its dialog; the row listener given to the constructor
 * is not kept.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(RowActionClickListener rowActionClickListener) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
