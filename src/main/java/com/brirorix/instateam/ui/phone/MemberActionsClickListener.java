/*
 * Shows the action menu for one subscription member row. The offered labels depend on whether the
 * member has a subscription item id, is inactive, or has an active subscription, and on the
 * activity's PayPal and read-only flags. The chosen label is handled by MemberActionsMenuListener.
 * The dialog is stored in the activity's single dialog field, so any earlier one is closed first.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.SubscriptionMember;

class MemberActionsClickListener implements View.OnClickListener {
    final ManageSubscriptionActivity.MemberAdapter adapter;
    final SubscriptionMember member;
    final int position;
    final ManageSubscriptionActivity.MemberAdapter.ItemViewHolder holder;

    MemberActionsClickListener(ManageSubscriptionActivity.MemberAdapter memberAdapter, SubscriptionMember member, int position, ManageSubscriptionActivity.MemberAdapter.ItemViewHolder itemViewHolder) {
        this.adapter = memberAdapter;
        this.member = member;
        this.position = position;
        this.holder = itemViewHolder;
    }

    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
        // Returns true only for the first search key press, so the dialog consumes it, while every
        // other key falls through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        Resources resources = this.adapter.activity.getResources();
        String[] strArr;
        // A member with no subscription item id is offered only Remove.
        if (!TextUtils.isEmpty(this.member.memberSubscriptionItemId)) {
            // Inactive members, and every member on a PayPal or read-only activity, get history
            // and Remove but no subscribe toggle.
            if (this.member.inactive) {
                strArr = new String[]{this.adapter.activity.getResources().getString(R.string.view_payment_history), this.adapter.activity.getResources().getString(R.string.remove)};
            } else if (this.adapter.activity.isPaypal || this.adapter.activity.isReadOnly) {
                strArr = new String[]{this.adapter.activity.getResources().getString(R.string.view_payment_history), this.adapter.activity.getResources().getString(R.string.remove)};
            } else if (!this.member.isSubscriptionActive()) {
                strArr = new String[]{this.adapter.activity.getResources().getString(R.string.subscribe), this.adapter.activity.getResources().getString(R.string.view_payment_history), this.adapter.activity.getResources().getString(R.string.remove)};
            } else {
                strArr = new String[]{this.adapter.activity.getResources().getString(R.string.unsubscribe), this.adapter.activity.getResources().getString(R.string.view_payment_history), this.adapter.activity.getResources().getString(R.string.remove)};
            }
        } else {
            strArr = new String[]{this.adapter.activity.getResources().getString(R.string.remove)};
        }
        // The menu listener identifies the tapped entry by comparing its text with these same
        // string resources, so the labels here and there must come from the same ids.
        builder.setItems(strArr, new MemberActionsMenuListener(this, strArr, resources));
        // activity.dialog holds at most one open dialog. It is shared with the price dialog, and
        // the old one is dismissed before being replaced.
        if (this.adapter.activity.dialog != null) {
            this.adapter.activity.dialog.dismiss();
        }
        this.adapter.activity.dialog = builder.create();
        this.adapter.activity.dialog.setCanceledOnTouchOutside(true);
        this.adapter.activity.dialog.show();
    }
}
