/*
 * Handles a tap in the member action menu. It finds the action by comparing the tapped label with
 * string resources, ignoring case, because the option list and its order differ per member. Remove
 * either drops a locally added row directly or asks for confirmation before the presenter removes
 * it.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;

import com.brirorix.instateam.R;

class MemberActionsMenuListener implements DialogInterface.OnClickListener{
    final MemberActionsClickListener clickListener;
    final String[] options;
    final Resources resources;

    MemberActionsMenuListener(MemberActionsClickListener listener, String[] strArr, Resources resources) {
        this.clickListener = listener;
        this.options = strArr;
        this.resources = resources;
    }

    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        if (options[i].equalsIgnoreCase(resources.getString(R.string.remove))) {
            MemberActionsClickListener listener = clickListener;
            // Locally added members are removed from the adapter at their position, without
            // confirmation or a server call.
            if (listener.member.isLocallyAdded) {
                listener.adapter.removeLocally(listener.position);
            } else {
                ManageSubscriptionActivity activity = listener.adapter.activity;
                // The PayPal message is used when the activity is PayPal or the member's
                // subscription is not active. Yes continues in RemoveConfirmListener.
                activity.showAlertDialog(activity.createAlertDialogBuilder().setTitle(R.string.app_name).setMessage((listener.adapter.activity.isPaypal || !clickListener.member.isSubscriptionActive()) ? R.string.want_to_remove_member_from_subscription_paypal_case : R.string.want_to_remove_member_from_subscription).setPositiveButton(R.string.yes, new RemoveConfirmListener(this)).setNegativeButton(R.string.no, new CancelClickListener(this)));
            }
        } else if (options[i].equalsIgnoreCase(resources.getString(R.string.view_payment_history))) {
            // Reuses the row's history button handler by simulating a click on it.
            clickListener.holder.historyButton.performClick();
        } else if (options[i].equalsIgnoreCase(resources.getString(R.string.subscribe))) {
            // Subscribe and Unsubscribe both call toggleSubscription; the label only shows the
            // direction of the toggle.
            clickListener.adapter.toggleSubscription(clickListener.member);
        } else if (options[i].equalsIgnoreCase(resources.getString(R.string.unsubscribe))) {
            clickListener.adapter.toggleSubscription(clickListener.member);
        }
    }
}
