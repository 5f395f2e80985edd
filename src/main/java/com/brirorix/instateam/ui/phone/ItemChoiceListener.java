/*
 * Handles a tap on one entry of the member-action list dialog that ItemClickListener builds for a
 * person row. It first dismisses the dialog, then matches the tapped label against localized
 * string resources to pick an action, and runs it through the owning SignupItemDetailActivity.
 * Actions include messaging, blocking, unblocking, SMS, viewing the image, calling, removing one
 * member, and entering a multi-select removal mode. That last mode changes state on the activity
 * that ItemClickListener later reads on every row tap.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class ItemChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Supplies both the owning activity and the person whose row was tapped; every branch reads
     * them through this field.
     */
    final ItemClickListener clickListener;
    /**
     * Must be the same array that was handed to the dialog, because onClick indexes it with the
     * dialog's `which` position.
     */
    final String[] items;
    final Resources resources;

    ItemChoiceListener(ItemClickListener clickListener, String[] items, Resources resources) {
        this.clickListener = clickListener;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Choices are told apart by their localized text, ignoring case. If two branches had the
        // same text, the earlier branch in this chain would always win. A label that matches no
        // branch only dismisses the dialog.
        if (items[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            clickListener.activity.sendMessageToVolunteers(clickListener.person.accountId);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
            SignupItemDetailActivity activity = clickListener.activity;
            Person person = clickListener.person;
            // Blocking goes through the activity's confirmation step, with the full name passed
            // along for display.
            activity.confirmBlockMessaging(person.accountId, person.getFullName());
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
            SignupItemDetailActivity activity = clickListener.activity;
            Person person = clickListener.person;
            // Unblocking calls notifyUpdate directly, with no confirmation call in this branch.
            activity.notifyUpdate(person.accountId, person.getFullName());
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // The SMS screen opens only when the licence check for feature key "teamSendSms"
            // passes for the activity's team. Otherwise nothing further happens here.
            if (LicenceManager.checkFeatureAvailable(clickListener.activity, "teamSendSms", clickListener.activity.teamId))
                clickListener.activity.openSmsToMember(clickListener.person.memberId);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(clickListener.activity, clickListener.person.bigImage);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            // The primary phone is preferred and the secondary phone is used only when the primary
            // is empty. If both are empty, no call is requested.
            if (!TextUtils.isEmpty(clickListener.person.phone))
                CallHelper.requestCall(clickListener.person.phone, clickListener.activity);
            else if (!TextUtils.isEmpty(clickListener.person.secondaryPhone))
                CallHelper.requestCall(clickListener.person.secondaryPhone, clickListener.activity);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // Uses the same fallback as calling a member: the primary emergency number first, then
            // the other emergency number. No call is made if both are empty.
            if (!TextUtils.isEmpty(clickListener.person.primaryEmgncyNmbr))
                CallHelper.requestCall(clickListener.person.primaryEmgncyNmbr, clickListener.activity);
            else if (!TextUtils.isEmpty(clickListener.person.emergencyNumber))
                CallHelper.requestCall(clickListener.person.emergencyNumber, clickListener.activity);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.remove_member))) {
            // The person's id is stored on the activity before confirmation dialog 136 is shown,
            // so it is already in place when that dialog appears.
            clickListener.activity.removedMemberIds = clickListener.person.id;

            // The capacity of 2 matches the two entries put below: the title and the message.
            Bundle bundle = new Bundle(2);
            bundle.putString("SignupItemDetailActivity#DIALOG_TITLE", clickListener.activity.getResources().getString(R.string.app_name));
            bundle.putString("SignupItemDetailActivity#DIALOG_MESSAGE", clickListener.activity.getResources().getString(R.string.delete_player_msg));
            clickListener.activity.showCustomDialog(136, bundle);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.remove_multiple_members))) {
            // While deleteMode is true, ItemClickListener toggles row selection instead of opening
            // this dialog.
            clickListener.activity.deleteMode = true;

            // Hides the header views and shows the delete buttons, so the screen switches to a
            // selection layout.
            clickListener.activity.findViewById(R.id.RelativeLayout_top_container).setVisibility(View.GONE);
            clickListener.activity.findViewById(R.id.ImageView_assign_members).setVisibility(View.GONE);
            clickListener.activity.findViewById(R.id.TextView_volunteers_list_title).setVisibility(View.GONE);
            clickListener.activity.memberDeleteButtons.setVisibility(View.VISIBLE);
            // The tapped person becomes the first selection. With one selected member, the title
            // reads the remove label followed by " (1)".
            clickListener.activity.selectedMembers.add(clickListener.person.id);
            clickListener.activity.titleView.setText(resources.getString(R.string.remove)
                    + " (" + clickListener.activity.selectedMembers.size() + ")");

            // Redraws the list and the options menu so both reflect the new mode.
            clickListener.activity.renderVolunteers();
            clickListener.activity.refreshOptionsMenu();
        }
    }
}
