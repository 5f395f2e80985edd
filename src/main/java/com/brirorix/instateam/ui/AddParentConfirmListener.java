/*
 * Handles the add-parent notice's button by opening the non-registered parent details screen for
 * the member its options listener holds.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;

class AddParentConfirmListener implements DialogInterface.OnClickListener {
    final MemberOptionsListener listener;

    AddParentConfirmListener(MemberOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        listener.fragment.openNonRegParentDetails(listener.member);
    }
}
