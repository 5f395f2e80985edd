package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

/**
 * Closes the removal confirmation without acting. The menu listener argument is unused.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    CancelClickListener(MemberActionsMenuListener listener) {

    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
