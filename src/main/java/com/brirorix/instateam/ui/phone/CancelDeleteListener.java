/*
 * Dialog click handler that only dismisses the activity's current alert dialog, if one is set,
 * reaching it through the stored listener's adapter; the item itself is left alone.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener listener;

    CancelDeleteListener(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (listener.adapter.activity.alertDialog != null) {
            listener.adapter.activity.alertDialog.dismiss();
        }
    }
}
