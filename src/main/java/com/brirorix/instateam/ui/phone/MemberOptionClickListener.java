/*
 * Acts on a choice from the member options dialog, reaching the person and the owning screen
 * through the MemberClickListener that created it. The dialog is closed first, then the chosen
 * label is compared case-insensitively against string resources in turn. A match sends a message,
 * sends an SMS behind a licence check, shows the full image, calls the member or guardian, asks to
 * confirm a single removal, or starts multi-select mode. A label that matches none of these does
 * nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class MemberOptionClickListener implements DialogInterface.OnClickListener {

    final String[] optionsArray;
    final Resources resources;
    final MemberClickListener listener;

    MemberOptionClickListener(final MemberClickListener listener, final String[] optionsArray, final Resources resources) {
        this.listener = listener;
        this.optionsArray = optionsArray;
        this.resources = resources;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Matching is by label text, so each entry in the options list must equal one of these
        // resource strings, ignoring case, to have any effect.
        if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            listener.owner.messageMembers(listener.person.accountId);
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {

            // The SMS is sent only if the "teamSendSms" feature check passes for the activity's
            // team; otherwise this choice does nothing here.
            if (LicenceManager.checkFeatureAvailable(listener.owner.activity, "teamSendSms", listener.owner.activity.teamId)) {
                listener.owner.smsMembers(listener.person.memberId);
            }
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(listener.owner.activity, listener.person.bigImage);
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {

            // The main phone number is preferred and secondaryPhone is the fallback; if both are
            // empty no call is requested.
            if (!TextUtils.isEmpty(listener.person.phone)) {
                CallHelper.requestCall(listener.person.phone, listener.owner.activity);
            } else if (!TextUtils.isEmpty(listener.person.secondaryPhone)) {
                CallHelper.requestCall(listener.person.secondaryPhone, listener.owner.activity);
            }
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {

            // The primary emergency number is tried first, then emergencyNumber; if both are empty
            // nothing happens.
            if (!TextUtils.isEmpty(listener.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(listener.person.primaryEmgncyNmbr, listener.owner.activity);
            } else if (!TextUtils.isEmpty(listener.person.emergencyNumber)) {
                CallHelper.requestCall(listener.person.emergencyNumber, listener.owner.activity);
            }
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.remove_member))) {

            // The person id is stored on the owner before custom dialog 136 is shown, with the app
            // name as title and the delete message as text.
            listener.owner.memberIdsToDelete = listener.person.id;

            Bundle bundle = new Bundle(2);
            bundle.putString("EditSignupItemForTeamFlowActivity#DIALOG_TITLE", listener.owner.getResources().getString(R.string.app_name));
            bundle.putString("EditSignupItemForTeamFlowActivity#DIALOG_MESSAGE", listener.owner.getResources().getString(R.string.delete_player_msg));
            listener.owner.activity.showCustomDialog(136, bundle);
        } else if (optionsArray[which].equalsIgnoreCase(resources.getString(R.string.remove_multiple_members))) {

            //Show Delete button and etc
            listener.owner.selectionMode = true;
            listener.owner.memberDeleteButtons.setVisibility(View.VISIBLE);
            // From here on MemberClickListener toggles selection on row taps. The tapped person
            // becomes a selection right away, so with an empty set the counter starts at " (1)".
            listener.owner.selectedMemberIds.add(listener.person.id);

            listener.owner.memberDeleteView.setText(resources.getString(R.string.remove) + " (" + listener.owner.selectedMemberIds.size() + ")");

            // The rows are rendered again and the menu refreshed so that the screen reflects
            // selection mode.
            listener.owner.renderVolunteers();

            listener.owner.refreshOptionsMenu();
        }
    }
}
