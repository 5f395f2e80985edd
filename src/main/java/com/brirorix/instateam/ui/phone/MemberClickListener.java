/*
 * Handles a tap on a member row, and the tap does one of two things depending on the owner's
 * selectionMode flag. In selection mode it toggles the person's id in the owner's shared
 * selectedMemberIds, updates the remove counter and the row background, and refreshes the options
 * menu. Otherwise it builds an options dialog from the given labels and hands the choice to
 * MemberOptionClickListener. That dialog is stored as the activity's single activeDialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

class MemberClickListener implements View.OnClickListener {

    final Person person;
    final View itemView;
    final ArrayList options;
    final EditSignupItemForTeamFlowActivity owner;

    MemberClickListener(final EditSignupItemForTeamFlowActivity owner, final Person person, final View itemView, final ArrayList options) {
        this.owner = owner;
        this.person = person;
        this.itemView = itemView;
        this.options = options;
    }

    public void onClick(View view) {
        Logger.logMessage("EditSignupItemForTeamFlowActivity", "onClick()");

        final Resources resources = owner.activity.getResources();
        if (owner.selectionMode) {
            Logger.logMessage("EditSignupItemForTeamFlowActivity", "onClick(): Multi delete mode");
            // A second tap on an already selected row deselects it, so repeated taps alternate the
            // state.
            if (owner.selectedMemberIds.contains(person.id)) {
                owner.selectedMemberIds.remove(person.id);
            } else {
                owner.selectedMemberIds.add(person.id);
            }

            // The label shows the current selection size, so selecting three members gives the
            // remove string followed by " (3)".
            owner.memberDeleteView.setText(resources.getString(R.string.remove) + " (" + owner.selectedMemberIds.size() + ")");

            // The set is checked again after the toggle so that the background matches the new
            // state, not the old one.
            if (owner.selectedMemberIds.contains(person.id)) {
                // setBackground only exists from API 16, so older devices use the deprecated
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackgroundDrawable(owner.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                } else {
                    itemView.setBackground(owner.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                }
            } else {
                itemView.setBackgroundColor(owner.getResources().getColor(android.R.color.white));
            }

            owner.refreshOptionsMenu();
        } else {
            AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(owner.activity);
            optionsBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    // Returning true consumes the first search key press while the dialog is open;
                    // repeated presses and other keys return false and are handled normally.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true; // always eat it!
                    }
                    return false;
                }
            });

            // With null or empty options no dialog is built, so the tap does nothing outside
            // selection mode.
            if (options != null && options.size() > 0) {

                final String[] optionsArray = (String[]) options.toArray(new String[options.size()]);
                optionsBuilder.setItems(optionsArray, new MemberOptionClickListener(this, optionsArray, resources));

                // Any dialog the activity is already showing is dismissed first, so at most one
                // dialog is tracked in activeDialog.
                if (owner.activity.activeDialog != null) {
                    owner.activity.activeDialog.dismiss();
                }
                owner.activity.activeDialog = optionsBuilder.create();
                owner.activity.activeDialog.setCanceledOnTouchOutside(true);
                owner.activity.activeDialog.show();
            }
        }
    }
}
