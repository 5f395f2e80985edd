/*
 * Runs the action for the label picked in a carpool member options dialog, for the member held by
 * the owning CarpoolMemberOptionsListener. The choice is found by comparing the label text with
 * localized strings, not by position. Most actions go through the static
 * CarpoolAssignmentActivity.activeInstance, so that instance must be set while the dialog is open.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class CarpoolMemberOptionSelectListener implements DialogInterface.OnClickListener {

    final CarpoolMemberOptionsListener listener;
    /**
     * The same array that was given to the dialog, so which indexes straight into it.
     */
    final String[] items;

    CarpoolMemberOptionSelectListener(CarpoolMemberOptionsListener listener, String[] items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The options dialog is closed before any action, so a follow-up such as the remove
        // confirmation dialog opens on its own.
        dialogInterface.dismiss();
        // Labels are compared case-insensitively in chain order, the first match wins, and an
        // unmatched label does nothing, so a new option needs a branch here that uses the same
        // string resource.
        if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.send_msg))) {
            listener.adapter.messageMember(listener.user);
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.block_messaging))) {
            listener.adapter.activity.showBlockMessagingDialog(listener.user.accountId, listener.user.getFullName());
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.unblock_messaging))) {
            listener.adapter.activity.unblockMemberMessaging(listener.user.accountId, listener.user.getFullName());
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(CarpoolAssignmentActivity.activeInstance, listener.user.bigImage);
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.call_member))) {
            // The primary phone is preferred and the secondary one is the fallback; if both are
            // empty, no call is requested.
            if (!TextUtils.isEmpty(listener.user.phone)) {
                CallHelper.requestCall(listener.user.phone, CarpoolAssignmentActivity.activeInstance);
            } else if (!TextUtils.isEmpty(listener.user.secondaryPhone)) {
                CallHelper.requestCall(listener.user.secondaryPhone, CarpoolAssignmentActivity.activeInstance);
            }
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.call_guardian))) {
            // The primary emergency number is preferred over emergencyNumber; with both empty,
            // nothing happens.
            if (!TextUtils.isEmpty(listener.user.primaryEmgncyNmbr)) {
                CallHelper.requestCall(listener.user.primaryEmgncyNmbr, CarpoolAssignmentActivity.activeInstance);
            } else if (!TextUtils.isEmpty(listener.user.emergencyNumber)) {
                CallHelper.requestCall(listener.user.emergencyNumber, CarpoolAssignmentActivity.activeInstance);
            }
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.remove))) {
            // The capacity of 5 matches the five entries put into the bundle, and every key is
            // prefixed with the activity's simple class name so showCustomDialog can read them
            // back.
            Bundle bundle = new Bundle(5);
            bundle.putString(CarpoolAssignmentActivity.class.getSimpleName() + "#DIALOG_TITLE", CarpoolAssignmentActivity.activeInstance.getResources().getString(R.string.app_name));
            bundle.putString(CarpoolAssignmentActivity.class.getSimpleName() + "#DIALOG_MESSAGE", CarpoolAssignmentActivity.activeInstance.getResources().getString(R.string.want_to_remove_member_from_carpooling));
            bundle.putBoolean(CarpoolAssignmentActivity.class.getSimpleName() + "#MEMBER_DELETE_CONFIRM", true);
            // The flag is true only when the activity has a non-empty transportId.
            bundle.putBoolean(CarpoolAssignmentActivity.class.getSimpleName() + "#DELETE_TRANSPORT_MEMBER", !TextUtils.isEmpty(CarpoolAssignmentActivity.activeInstance.transportId));
            bundle.putString(CarpoolAssignmentActivity.class.getSimpleName() + "#DELETE_MEMBER_ID", listener.user.id);
            CarpoolAssignmentActivity.activeInstance.showCustomDialog(1, bundle);
        } else if (items[which].equalsIgnoreCase(listener.resources.getString(R.string.send_sms))) {
            // The SMS action runs only when the licence check for "teamSendSms" passes for the
            // comma-joined team ids; otherwise the selection has no effect.
            if (LicenceManager.checkFeatureAvailable(CarpoolAssignmentActivity.activeInstance, "teamSendSms", CarpoolAssignmentActivity.activeInstance.teamIdsWithComma)) {
                listener.adapter.sendSmsToMember(listener.user.memberId);
            }
        }
    }
}
