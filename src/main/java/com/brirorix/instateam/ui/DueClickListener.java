/*
 * Handles a tap on the dues area of a team row and decides where the user goes. An admin, or a
 * member whose privilege passes Person.hasPrivilege with 8192, always opens the plain team detail
 * screen. Anyone else opens the due screen that applies: subscription or payment. When both are
 * due, a chooser dialog is shown, and DueDialogItemListener handles the user's pick. The dialog is
 * kept in the fragment's shared mainDialog field, so only one such dialog is referenced at a time.
 */
package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;

import java.util.ArrayList;
import java.util.List;

class DueClickListener implements View.OnClickListener {
    final TeamListFragment.TeamRowHolder holder;
    final TeamListFragment.TeamListRow row;

    DueClickListener(TeamListFragment.TeamRowHolder holder,
                     TeamListFragment.TeamListRow row) {
        this.holder = holder;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        // The admin or privilege check is tested first. Such users skip every dues screen, even
        // when dues are pending.
        if (this.row.team.admin || Person.hasPrivilege(this.row.team.privilege, 8192)) {
            Intent intent = this.holder.teamListFragment.createTeamDetailIntent(this.row.team);
            this.holder.teamListFragment.getActivity().startActivity(intent);
        } else if (this.row.team.duesPending && this.row.team.subscriptionDue) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.holder.teamListFragment.getActivity());
            alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the first Search key press while the dialog is up.
                    // Repeated presses and all other keys return false and get default handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            alertDialogBuilder.setTitle(R.string.both_subscription_and_payment_item_due);
            final Resources res = this.holder.teamListFragment.listFragment.getResources();
            // DueDialogItemListener matches the chosen label text, not its index. The order here
            // only affects how the options are displayed.
            List<String> itemsList = new ArrayList<>(2);
            itemsList.add(res.getString(R.string.goto_subscription_due));
            itemsList.add(res.getString(R.string.goto_payment_item_due));
            final String[] items = itemsList.toArray(new String[itemsList.size()]);
            alertDialogBuilder.setItems(items, new DueDialogItemListener(this, items, res));

            // Dismiss any dialog the fragment still holds before overwriting the reference;
            // otherwise that dialog would stay on screen with nothing pointing to it.
            if (this.holder.teamListFragment.mainDialog != null) {
                this.holder.teamListFragment.mainDialog.dismiss();
            }

            this.holder.teamListFragment.mainDialog = alertDialogBuilder.create();
            this.holder.teamListFragment.mainDialog.setCanceledOnTouchOutside(true);
            this.holder.teamListFragment.mainDialog.show();
        } else if (this.row.team.duesPending) {
            Intent intent = this.holder.teamListFragment.createTeamDetailIntent(this.row.team);
            intent.putExtra("TeamDetailFragment#SHOW_PAYMENT_DUE_SCREEN_FOR_SELF", true);
            this.holder.teamListFragment.getActivity().startActivity(intent);
        } else if (this.row.team.subscriptionDue) {
            Intent intent = this.holder.teamListFragment.createTeamDetailIntent(this.row.team);
            intent.putExtra("TeamDetailFragment#SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF", true);
            this.holder.teamListFragment.getActivity().startActivity(intent);
        }
    }
};
