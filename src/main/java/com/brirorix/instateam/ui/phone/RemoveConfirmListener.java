/*
 * Handles Yes in the member removal confirmation by asking the presenter to remove the member.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

class RemoveConfirmListener implements DialogInterface.OnClickListener  {
    final MemberActionsMenuListener menuListener;

    RemoveConfirmListener(MemberActionsMenuListener listener) {
        this.menuListener = listener;
    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        MemberActionsClickListener listener = this.menuListener.clickListener;
        // Passes the subscription item id and the row position captured when the row's click
        // listener was built.
        listener.adapter.activity.getPresenter().removeMember(listener.member.memberSubscriptionItemId, listener.position);
    }
}
