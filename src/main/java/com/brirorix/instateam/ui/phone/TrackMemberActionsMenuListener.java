/*
 * Acts on the menu entry chosen for a tracking item member, identified by comparing its label with
 * string resources while ignoring case. It can message the member, show their large image, ask to
 * remove just this member, or add the member to a multi-select removal set. That set lives in the
 * activity's selectedMembers and is shown through the chip container and the remove button label.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.UiUtils;

class TrackMemberActionsMenuListener implements DialogInterface.OnClickListener{
    final TrackMemberActionsClickListener clickListener;
    final String[] options;
    final Resources resources;

    TrackMemberActionsMenuListener(TrackMemberActionsClickListener trackMemberActionsClickListener, String[] strArr, Resources resources) {
        this.clickListener = trackMemberActionsClickListener;
        this.options = strArr;
        this.resources = resources;
    }

    /**
     * Labels that match none of the four strings are dismissed with no action.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (options[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            TrackMemberActionsClickListener listener = clickListener;
            ManageTrackItemActivity.MemberListAdapter listAdapter = listener.adapter;
            // Sends the member's account id together with the adapter's full item list.
            listAdapter.activity.sendMemberMessage(listener.member.accountId, listAdapter.items);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(ManageTrackItemActivity.instance, clickListener.member.bigImage);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.remove_member))) {
            // The member is added to selectedMembers before the confirmation dialog opens.
            clickListener.adapter.activity.selectedMembers.add(clickListener.member);
            Bundle extras = new Bundle(2);
            // These two extras keys are what showCustomDialog receives as the dialog's title and
            // message.
            extras.putString("ManageTrackItemActivity#DIALOG_TITLE", clickListener.adapter.activity.getResources().getString(R.string.app_name));
            extras.putString("ManageTrackItemActivity#DIALOG_MESSAGE", clickListener.adapter.activity.getResources().getString(R.string.want_to_remove_member));
            // Dialog id for confirming removal of a single member
            ManageTrackItemActivity.instance.showCustomDialog(136, extras);
        } else if (options[which].equalsIgnoreCase(resources.getString(R.string.remove_multiple_members))) {
            // Multi-select removal marks the activity dirty and shows the chip container before
            // adding the member.
            clickListener.adapter.activity.dirty = true;
            clickListener.adapter.activity.chipContainer.setVisibility(View.VISIBLE);
            clickListener.adapter.activity.selectedMembers.add(clickListener.member);
            // The button label shows the remove string followed by the current selection size. For
            // example, with two members already selected it ends in "(3)".
            clickListener.adapter.activity.memberDeleteView.setText(resources.getString(R.string.remove) + " (" + clickListener.adapter.activity.selectedMembers.size() + ")");
            // The track item is rebound and the options menu is refreshed after the selection
            // changes.
            clickListener.adapter.activity.bindTrackItem();
            clickListener.adapter.activity.refreshOptionsMenu();
        }
    }
}
