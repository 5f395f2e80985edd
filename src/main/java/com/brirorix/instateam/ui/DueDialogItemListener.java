/*
 * Acts on the choice made in the both-dues dialog. It reaches the fragment and the team through
 * the DueClickListener that built the dialog, then opens team detail with the flag for the chosen
 * due screen.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.brirorix.instateam.R;

class DueDialogItemListener implements DialogInterface.OnClickListener {
    final DueClickListener dueClickListener;
    final String[] options;
    final Resources resources;

    DueDialogItemListener(DueClickListener dueClickListener,
                          String[] items,
                          Resources resources) {
        this.dueClickListener = dueClickListener;
        this.options = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before the new activity starts, whichever item was picked.
        dialog.dismiss();
        // The chosen label is matched against the same resource strings used to build the list, so
        // the two labels must differ. A label that matches neither opens nothing.
        if (this.options[which].equals(this.resources.getString(R.string.goto_subscription_due))) {
            Intent intent = this.dueClickListener.holder.teamListFragment.createTeamDetailIntent(this.dueClickListener.row.team);
            intent.putExtra("TeamDetailFragment#SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF", true);
            this.dueClickListener.holder.teamListFragment.getActivity().startActivity(intent);
        } else if (this.options[which].equals(this.resources.getString(R.string.goto_payment_item_due))) {
            Intent intent = this.dueClickListener.holder.teamListFragment.createTeamDetailIntent(this.dueClickListener.row.team);
            intent.putExtra("TeamDetailFragment#SHOW_PAYMENT_DUE_SCREEN_FOR_SELF", true);
            this.dueClickListener.holder.teamListFragment.getActivity().startActivity(intent);
        }
    }
};
