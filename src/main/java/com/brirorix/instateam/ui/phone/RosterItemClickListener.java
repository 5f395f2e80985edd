/*
 * Builds and shows the action menu for one roster entry when it is tapped. Which labels appear
 * depends on the person's id and registration, the phone and emergency numbers, and an application
 * privilege check. RosterActionClickListener then runs the picked label. The new dialog replaces
 * the one held by the owner's activity.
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
import com.brirorix.instateam.ui.MainApplication;

import java.util.ArrayList;

class RosterItemClickListener implements View.OnClickListener {

    final TeamRoasterActivity.RosterAdapter adapter;
    final TeamRoasterActivity.RosterItem entry;

    RosterItemClickListener(TeamRoasterActivity.RosterAdapter adapter, TeamRoasterActivity.RosterItem entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.owner.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first search-key press while the menu is open; other keys pass
                // through.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });

        Resources resources = adapter.owner.activity.getResources();
        ArrayList<String> items = new ArrayList<String>();

        // Send message is offered to a registered person, or to an unregistered one with a
        // non-empty id.
        if (entry.person.isRegistered()) {
            items.add(resources.getString(R.string.send_msg));
        } else if(!TextUtils.isEmpty(entry.person.id)) {
            items.add(resources.getString(R.string.send_msg));
        }
        if(!TextUtils.isEmpty(entry.person.phone) || (!TextUtils.isEmpty(entry.person.secondaryPhone))) {
            items.add(resources.getString(R.string.call_member));
            // Send SMS is offered only alongside call member, and only when the application's item
            // count passes Person.hasPrivilege with 8192.
            if(Person.hasPrivilege(((MainApplication) adapter.owner.getApplication()).getItemCount(),8192)) {
                items.add(resources.getString(R.string.send_sms));
            }
        }
        if(!TextUtils.isEmpty(entry.person.primaryEmgncyNmbr) || (!TextUtils.isEmpty(entry.person.emergencyNumber))) {
            items.add(resources.getString(R.string.call_guardian));
        }
        // View image is always added, so the list is never empty and the menu always shows.
        items.add(resources.getString(R.string.view_image));

        if (items.size() > 0) {
            String[] arr = items.toArray(new String[items.size()]);
            // Label order here is the order shown; the action listener matches by text, not by
            // position.
            builder.setItems(arr, new RosterActionClickListener(RosterItemClickListener.this, arr, resources));

            // show menu
            if (adapter.owner.activity.dialog != null) {
                adapter.owner.activity.dialog.dismiss();
            }
            adapter.owner.activity.dialog = builder.create();
            adapter.owner.activity.dialog.setCanceledOnTouchOutside(true);
            adapter.owner.activity.dialog.show();
        }
    }
}
