/*
 * Handles a choice in the inactive-member menu that MemberClickListener builds. It dismisses the
 * menu, matches the chosen label against the delete and activate strings, and hands the clicked
 * person to the matching fragment dialog.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;
import android.content.res.Resources;

import com.brirorix.instateam.R;

class MemberActionClickListener implements DialogInterface.OnClickListener {
    final MemberClickListener clickListener;
    final String[] items;
    final Resources resources;

    MemberActionClickListener(MemberClickListener clickListener, String[] items, Resources resources) {
        this.clickListener = clickListener;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Matching is by label text, ignoring case. So items must be the same array given to
        // setItems, or the index which would not point to the label the user saw.
        if (items[which].equalsIgnoreCase(resources.getString(R.string.delete_member))) {
            clickListener.adapter.detailFragment.showDeleteDialog(clickListener.person);
        } else if (items[which].equalsIgnoreCase(resources.getString(R.string.activate_member))) {
            clickListener.adapter.detailFragment.showActivateMemberDialog(clickListener.person);
        }
    }
}
