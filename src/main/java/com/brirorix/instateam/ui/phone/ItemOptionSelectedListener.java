/*
 * Handles a choice made in the member options dialog built by ItemOptionsClickListener. The dialog
 * is dismissed first, and then the chosen label is compared, ignoring case, with localized option
 * strings to pick the action: message, block or unblock messaging, view the member's large image,
 * call the member or guardian, or send an SMS. Every action reaches the member and the activity
 * through the parent listener's row and adapter.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class ItemOptionSelectedListener implements DialogInterface.OnClickListener {


    /**
     * This is the same array the dialog displays, so the index passed to onClick maps straight to
     * the tapped label.
     */
    final String[] options;
    final ItemOptionsClickListener listener;
    final Resources resources;

    ItemOptionSelectedListener(final ItemOptionsClickListener itemOptionsClickListener, final String[] options, final Resources resources) {
        this.listener = itemOptionsClickListener;
        this.options = options;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Matching on label text rather than on index lets each row offer a different set of
        // options, and a label that matches none of the strings does nothing.
        if (options[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            listener.adapter.activity.sendMessageToMembers(listener.row.person.accountId);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {

            // Block and unblock first store the tapped row's position in the activity's
            // scrollPosition field, and the other actions leave that field untouched.
            listener.adapter.activity.scrollPosition = listener.position;
            listener.adapter.activity.showBlockMessagingDialog(listener.row.person.accountId, listener.row.person.getFullName(), listener.row.signupItemId);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {

            listener.adapter.activity.scrollPosition = listener.position;
            listener.adapter.activity.unblockMemberMessaging(listener.row.person.accountId, listener.row.person.getFullName(), listener.row.signupItemId);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {

            UiUtils.showFullImageScreen(listener.adapter.activity, listener.row.person.bigImage);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {

            // The primary phone is preferred, and the secondary one is used only when the primary
            // is empty. With both empty, no call is requested.
            if (!TextUtils.isEmpty(listener.row.person.phone)) {
                CallHelper.requestCall(listener.row.person.phone, listener.adapter.activity);
            } else if (!TextUtils.isEmpty(listener.row.person.secondaryPhone)) {
                CallHelper.requestCall(listener.row.person.secondaryPhone, listener.adapter.activity);
            }
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // The guardian call tries primaryEmgncyNmbr before emergencyNumber, and it does
            // nothing when both are empty.
            if (!TextUtils.isEmpty(listener.row.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(listener.row.person.primaryEmgncyNmbr, listener.adapter.activity);
            } else if (!TextUtils.isEmpty(listener.row.person.emergencyNumber)) {
                CallHelper.requestCall(listener.row.person.emergencyNumber, listener.adapter.activity);
            }
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {

            // The SMS is sent by member id, not account id, and only if the licence check for the
            // teamSendSms feature passes for the activity's team.
            if (LicenceManager.checkFeatureAvailable(listener.adapter.activity, "teamSendSms", listener.adapter.activity.teamId)) {
                listener.adapter.activity.sendSmsToMember(listener.row.person.memberId);
            }
        }
    }
}
