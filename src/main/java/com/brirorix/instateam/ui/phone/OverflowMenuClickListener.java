/*
 * Opens the overflow list dialog for one person row from the labels that getPersonOptions built,
 * and hands taps to OverflowItemClickListener. Any dialog the activity is already showing is
 * dismissed and replaced in its dialog field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

/**
 * Adapter class's inner click listener for Overflow menu click.
 */
class OverflowMenuClickListener implements View.OnClickListener {
    final SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter;
    /**
     * Raw list of label strings. When it is null or empty, onClick shows nothing at all.
     */
    final ArrayList items;
    final Person person;

    OverflowMenuClickListener(SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter, ArrayList items, Person person) {
        this.adapter = adapter;
        this.items = items;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        // main overflow menu click
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        Resources resources = adapter.activity.getResources();
        if (items != null && items.size() > 0) {
            // The cast holds because getPersonOptions fills the list only with strings.
            String[] labels = (String[]) this.items.toArray(new String[this.items.size()]);
            builder.setItems(labels, new OverflowItemClickListener(this, labels, resources));
            // The activity keeps a single dialog, so the previous one is closed before the field
            // is overwritten.
            if (adapter.activity.dialog != null) {
                adapter.activity.dialog.dismiss();
            }
            adapter.activity.dialog = builder.create();
            adapter.activity.dialog.setCanceledOnTouchOutside(true);
            adapter.activity.dialog.show();
        }
    }

}
