/*
 * Runs the action for the label picked in a chat group member options dialog, for the person held
 * by the owning ChatMemberOptionsListener. The label is compared with localized strings taken from
 * the passed Resources. Calls, image viewing and the licence check use the static
 * CreateChatGroupActivity.instance, which must be set while the dialog is open.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class ChatMemberOptionSelectListener implements DialogInterface.OnClickListener {

    final ChatMemberOptionsListener listener;
    final String[] items;
    final Resources resources;

    ChatMemberOptionSelectListener(ChatMemberOptionsListener listener, String[] items, Resources resources) {
        this.listener = listener;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Labels are matched case-insensitively, the first match wins, and an unknown label does
        // nothing, so a new option needs a branch here with the same string resource.
        if (items[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            listener.adapter.activity.sendMessageToMembers(listener.person.id);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(CreateChatGroupActivity.instance, listener.person.bigImage);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            // The primary phone is tried first and the secondary phone second; with both empty, no
            // call is made.
            if (!TextUtils.isEmpty(listener.person.phone)) {
                CallHelper.requestCall(listener.person.phone, CreateChatGroupActivity.instance);
            } else if (!TextUtils.isEmpty(listener.person.secondaryPhone)) {
                CallHelper.requestCall(listener.person.secondaryPhone, CreateChatGroupActivity.instance);
            }
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // The primary emergency number is preferred over emergencyNumber.
            if (!TextUtils.isEmpty(listener.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(listener.person.primaryEmgncyNmbr, CreateChatGroupActivity.instance);
            } else if (!TextUtils.isEmpty(listener.person.emergencyNumber)) {
                CallHelper.requestCall(listener.person.emergencyNumber, CreateChatGroupActivity.instance);
            }
        }
        else if (items[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // Sending an SMS depends on the "teamSendSms" licence check for the activity's teamId;
            // if the check fails, the selection has no effect.
            if (LicenceManager.checkFeatureAvailable(CreateChatGroupActivity.instance, "teamSendSms", CreateChatGroupActivity.instance.teamId)) {
                listener.adapter.activity.sendSmsToMembers(listener.person.memberId);
            }
        }
    }
}
