/*
 * Opens the action menu for one volunteer row. For a volunteer with an account id, a blocked one
 * gets Unblock messaging and any other gets Send message and Block messaging. View details is
 * always present, and Delete is added when Person.hasPrivilege passes for the activity's
 * privilege. The chosen label goes to RowActionClickListener, and the menu replaces the activity's
 * shared dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.RefreshmentVolunteer;

import java.util.ArrayList;

class VolunteerClickListener implements View.OnClickListener {
    final RefreshmentsActivity.VolunteerAdapter adapter;
    final RefreshmentsActivity activity;
    final RefreshmentVolunteer volunteer;

    VolunteerClickListener(RefreshmentsActivity.VolunteerAdapter adapter, RefreshmentsActivity activity, RefreshmentVolunteer volunteer) {
        this.adapter = adapter;
        this.activity = activity;
        this.volunteer = volunteer;
    }

    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        Resources resources = this.activity.getResources();
        ArrayList<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(volunteer.accountId)) {
            if (volunteer.blocked) {
                items.add(resources.getString(R.string.unblock_messaging));
            } else {
                items.add(resources.getString(R.string.send_msg));
                items.add(resources.getString(R.string.block_messaging));
            }
        }
        items.add(resources.getString(R.string.view_details));

        if (Person.hasPrivilege(activity.privilege, 8192)) {
            items.add(this.activity.getResources().getString(R.string.delete));
        }

        // With only View details there is nothing to choose, so the details open directly.
        // Example: no account id and no privilege give one item, while an unblocked account id
        // without privilege gives three items and a menu.
        int size = items.size();
        if (size == 1) {
            adapter.showVolunteerDetails(volunteer);
        } else if (size > 0) {
            String[] itemsArray = items.toArray(new String[items.size()]);
            builder.setItems(itemsArray, new RowActionClickListener(this, itemsArray, resources));
            // The previous dialog is dismissed before the shared field is replaced, so onPause can
            // still dismiss this menu.
            if (activity.dialog != null) {
                activity.dialog.dismiss();
            }

            this.activity.dialog = builder.create();
            this.activity.dialog.setCanceledOnTouchOutside(true);
            this.activity.dialog.show();
        }

    }
}
