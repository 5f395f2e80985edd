/*
 * Opens a list dialog of actions for one member row when that row's options control is clicked.
 * The option labels are copied into one string array that serves both the dialog and the
 * ItemOptionSelectedListener. This listener keeps the adapter, row and position so the selected
 * action can reach them. The activity holds a single dialog field, and this dialog replaces
 * whatever it held before.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

class ItemOptionsClickListener implements View.OnClickListener {

    /**
     * The list must contain only String labels, since onClick copies it into a String array.
     */
    final ArrayList options;
    final RegisterSignupItemsActivity.ListRow row;
    final RegisterSignupItemsActivity.SignupDetailAdapter adapter;
    final int position;

    ItemOptionsClickListener(final RegisterSignupItemsActivity.SignupDetailAdapter adapter, final ArrayList options, final RegisterSignupItemsActivity.ListRow row, final int position) {
        this.adapter = adapter;
        this.options = options;
        this.row = row;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed by the dialog. Repeats and other keys
                // are passed on.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        Resources resources = adapter.activity.getResources();
        // With a null or empty list, no dialog is built or shown and the activity's current dialog
        // is left alone.
        if (options != null && options.size() > 0) {
            final String[] opts = (String[]) options.toArray(new String[options.size()]);
            builder.setItems(opts, new ItemOptionSelectedListener(this, opts, resources));
            // An earlier dialog held by the activity is dismissed before the field is overwritten,
            // so it does not stay on screen after its reference is lost.
            if (adapter.activity.dialog != null) {
                adapter.activity.dialog.dismiss();
            }
            adapter.activity.dialog = builder.create();
            adapter.activity.dialog.setCanceledOnTouchOutside(true);
            adapter.activity.dialog.show();
        }


    }


}
