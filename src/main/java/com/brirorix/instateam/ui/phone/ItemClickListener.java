/*
 * Reacts to a tap on a member row of SignupItemDetailActivity in one of two ways, depending on the
 * activity's deleteMode flag. In multi-delete mode it toggles the person's id in the activity's
 * shared selectedMembers list, then updates the title count, the row highlight and the options
 * menu. Otherwise it shows a list dialog of the given choices and passes the selection to
 * ItemChoiceListener. Only the most recent dialog is kept open, and it is stored in the activity's
 * dialog field.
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

class ItemClickListener implements View.OnClickListener {
    final SignupItemDetailActivity activity;
    final Person person;
    final View itemView;
    /**
     * A raw list whose entries are converted to a String array in onClick, so every element must
     * be a String.
     */
    final ArrayList choices;

    ItemClickListener(SignupItemDetailActivity activity, Person person, View itemView, ArrayList choices) {
        this.activity = activity;
        this.person = person;
        this.itemView = itemView;
        this.choices = choices;
    }

    @Override
    public void onClick(View v) {
        Logger.logMessage("SignupItemDetailActivity", "onClick()");

        Resources resources = activity.getResources();

        if (activity.deleteMode) {
            Logger.logMessage("SignupItemDetailActivity", "onClick(): Multi delete mode");

            // Toggles the selection: the first tap adds the id and a second tap removes it.
            if (!activity.selectedMembers.contains(person.id))
                activity.selectedMembers.add(person.id);
            else
                activity.selectedMembers.remove(person.id);

            activity.titleView.setText(resources.getString(R.string.remove)
                    + " (" + activity.selectedMembers.size() + ")");

            // highlight the row while the member is selected
            if (activity.selectedMembers.contains(person.id)) {
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    itemView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                else
                    itemView.setBackground(activity.getResources().getDrawable(R.drawable.msg_in_photo_selected));
            } else {
                // A deselected row goes back to a plain white background.
                itemView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
            }

            activity.refreshOptionsMenu();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key while the dialog is showing.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }

                    return false;
                }
            });

            // With null or empty choices, no dialog is built and the tap has no visible effect.
            if (choices != null && choices.size() > 0) {
                String[] array = (String[]) choices.toArray(new String[choices.size()]);

                builder.setItems(array, new ItemChoiceListener(ItemClickListener.this, array, resources));

                // Dismisses any earlier dialog before replacing the reference, so an older one
                // does not stay on screen unreachable.
                if (activity.dialog != null)
                    activity.dialog.dismiss();

                activity.dialog = builder.create();
                // Tapping outside the dialog cancels it without running any action.
                activity.dialog.setCanceledOnTouchOutside(true);
                activity.dialog.show();
            }
        }

    }
}
