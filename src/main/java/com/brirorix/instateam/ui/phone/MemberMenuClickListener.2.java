package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.Person;

import java.util.ArrayList;

/**
 * Opens the overflow menu of actions for one row's person.
 */
class MemberMenuClickListener implements View.OnClickListener {
    final ArrayList actions;
    final Person person;
    final PastEventAttendanceFragment.AttendanceAdapter adapter;

    MemberMenuClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, ArrayList actions, Person person) {
        this.adapter = adapter;
        this.actions = actions;
        this.person = person;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.fragment.getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key code 84 is consumed on its first press while the menu is open.
                if (keyCode == 84 && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        Resources resources = this.adapter.fragment.fragment.getResources();
        // No menu is shown when there are no actions. The new dialog replaces the fragment's
        // tracked one, and any earlier dialog is closed first.
        if (this.actions != null && this.actions.size() > 0) {
            String[] items = (String[]) this.actions.toArray(new String[this.actions.size()]);
            builder.setItems(items, new MemberMenuItemClickListener(this, items, resources));
            if (this.adapter.fragment.fragment.dialog != null) {
                this.adapter.fragment.fragment.dialog.dismiss();
            }
            this.adapter.fragment.fragment.dialog = builder.create();
            this.adapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
            this.adapter.fragment.fragment.dialog.show();
        }
    }
}
