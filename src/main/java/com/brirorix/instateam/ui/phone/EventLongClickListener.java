/*
 * Builds and shows the action menu for an event row when it is long-pressed. onLongClick assembles
 * option labels from the event's privilege bits, its match type, and whether it is past,
 * cancelled, followed or has a public URL. It then hands the labels and itself to
 * ActionItemClickListener, which reads the stored fields to act on the choice. Paid events get no
 * menu, yet the long press is still reported as consumed.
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
import com.brirorix.instateam.model.Schedule;

import java.util.ArrayList;

class EventLongClickListener implements View.OnLongClickListener {
    final ScheduleSortByDateActivity.ScheduleListAdapter adapter;
    final Schedule schedule;
    final Resources resources;
    final ScheduleSortByDateActivity.ScheduleListAdapter.ScheduleViewHolder holder;
    /**
     * The three builders are read only when Share is chosen; toString is called then, so their
     * contents at tap time are used, not at construction.
     */
    final StringBuilder teamBuilder;
    final StringBuilder titleBuilder;
    final StringBuilder timeBuilder;

    EventLongClickListener(ScheduleSortByDateActivity.ScheduleListAdapter adapter,
                           Schedule schedule,
                           Resources resources,
                           ScheduleSortByDateActivity.ScheduleListAdapter.ScheduleViewHolder holder,
                           StringBuilder teamBuilder, StringBuilder titleBuilder, StringBuilder timeBuilder) {
        this.adapter = adapter;
        this.schedule = schedule;
        this.resources = resources;
        this.holder = holder;
        this.teamBuilder = teamBuilder;
        this.titleBuilder = titleBuilder;
        this.timeBuilder = timeBuilder;
    }

    @Override
    public boolean onLongClick(View v) {
        // Paid events skip the menu, but the method still returns true below, so the long press
        // counts as handled.
        if (!schedule.isPaidEvent()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
            ArrayList<String> options = new ArrayList<String>();
            boolean isCancelled = false;
            // Cancelled means the trimmed startType equals the localized cancelled string,
            // ignoring case; a null or empty startType counts as not cancelled.
            if (!TextUtils.isEmpty(schedule.startType) && schedule.startType.trim().equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                isCancelled = true;
            }
            // privilege bits differ between match events and normal events
            if (schedule.isMatchType(ScheduleSortByDateActivity.activeInstance)) {
                // this is match event so show options for match
                options.add(resources.getString(R.string.event_detail));
                // For match events privilege 32768 adds edit and 65536 adds delete; normal events
                // use 256 and 512 instead. Cancel needs edit rights and an event that is neither
                // past nor already cancelled.
                if (Person.hasPrivilege(schedule.privilege, 32768)) {
                    options.add(resources.getString(R.string.edit_event));
                    if (!schedule.past && !isCancelled) {
                        options.add(resources.getString(R.string.cancel_event));
                    }
                }
                if (Person.hasPrivilege(schedule.privilege, 65536)) {
                    options.add(resources.getString(R.string.delete_event));
                }
            } else {
                // this is normal event
                options.add(resources.getString(R.string.event_detail));
                if (Person.hasPrivilege(schedule.privilege, 256)) {
                    options.add(resources.getString(R.string.edit_event));
                    if (!schedule.past && !isCancelled) {
                        options.add(resources.getString(R.string.cancel_event));
                    }
                }
                if (Person.hasPrivilege(schedule.privilege, 512)) {
                    options.add(resources.getString(R.string.delete_event));
                }
            }
            // Past events get no reminder, calendar or carpool entries; the reminder also needs
            // privilege 131072, and followers never see carpool.
            if (!schedule.past) {
                if (Person.hasPrivilege(schedule.privilege, 131072)) {
                    options.add(resources.getString(R.string.send_event_reminder));
                }
                options.add(resources.getString(R.string.add_to_calendar));
                if (!schedule.follower) {
                    options.add(resources.getString(R.string.carpool));
                }
            }
            options.add(resources.getString(R.string.label_share));
            if (!TextUtils.isEmpty(schedule.publicUrl)) {
                options.add(resources.getString(R.string.copy_public_url));
            }
            if (!schedule.follower) {
                options.add(resources.getString(R.string.i_am_bringing2));
            }
            // The same array goes to the dialog and to the click listener, so each which index
            // maps back to its label.
            final String[] items = options.toArray(new String[options.size()]);
            builder.setItems(items, new ActionItemClickListener(this, items));
            // Replaces any dialog already tracked by the activity, as ActionItemClickListener does
            // for its delete dialog.
            if (ScheduleSortByDateActivity.activeInstance.dialog != null) {
                ScheduleSortByDateActivity.activeInstance.dialog.dismiss();
            }
            ScheduleSortByDateActivity.activeInstance.dialog = builder.create();
            ScheduleSortByDateActivity.activeInstance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first Search key press; repeats and other keys go on to default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            ScheduleSortByDateActivity.activeInstance.dialog.setCanceledOnTouchOutside(true);
            ScheduleSortByDateActivity.activeInstance.dialog.show();
        }
        return true;
    }
}
