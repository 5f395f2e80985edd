/*
 * Handles a choice from a volunteer's row menu. VolunteerClickListener builds the menu from a
 * varying set of labels, so the chosen label is matched back to its action by text rather than by
 * index. It is then routed to the adapter's send, block, unblock or details methods, or to a
 * delete confirmation whose buttons are a DeleteClickListener and a DismissClickListener.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.RefreshmentVolunteer;

class RowActionClickListener implements android.content.DialogInterface.OnClickListener {
    final VolunteerClickListener clickListener;
    final String[] items;
    final Resources resources;

    RowActionClickListener(VolunteerClickListener clickListener, String[] items, Resources resources) {
        this.clickListener = clickListener;
        this.items = items;
        this.resources = resources;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Example: for a blocked volunteer, when the privilege check adds Delete, the menu is
        // Unblock messaging, View details, Delete, and which = 2 selects Delete. The comparison
        // ignores case, so each action needs a label distinct from the others.
        if (items[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            clickListener.adapter.sendMessage(clickListener.volunteer.accountId);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
            RefreshmentVolunteer volunteer = clickListener.volunteer;
            clickListener.adapter.showBlockConfirmation(volunteer.accountId, volunteer.name);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
            RefreshmentVolunteer volunteer = clickListener.volunteer;
            clickListener.adapter.unblockVolunteer(volunteer.accountId, volunteer.name);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.delete))) {
            clickListener.activity.showAlertDialog(clickListener.activity.createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.want_to_delete_refreshment_items).setPositiveButton(R.string.delete, new DeleteClickListener(this))
                    .setNegativeButton(R.string.cancel, new DismissClickListener(this)));
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.view_details))) {
            clickListener.adapter.showVolunteerDetails(clickListener.volunteer);
        }

    }
}
