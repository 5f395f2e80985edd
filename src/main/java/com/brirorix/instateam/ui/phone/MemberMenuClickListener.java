package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a volunteer's action menu from a label list built elsewhere.
 */
class MemberMenuClickListener implements View.OnClickListener {

    final TeamSignupItemListActivity.SignupAdapter adapter;
    /**
     * This is a raw list. Every element must be a String, or copying into String[] below throws
     * ArrayStoreException.
     */
    final ArrayList items;
    final TeamSignupItemListActivity.SignupRow row;

    MemberMenuClickListener(TeamSignupItemListActivity.SignupAdapter adapter, ArrayList items, TeamSignupItemListActivity.SignupRow row) {
        this.adapter = adapter;
        this.items = items;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TeamSignupItemListActivity.currentActivity3);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the event handled. Only the first press of the search key
                // is consumed; repeats and all other keys pass on.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });

        Resources resources = TeamSignupItemListActivity.currentActivity3.getResources();

        // A null or empty list shows no menu, so the tap is ignored.
        if (items != null && items.size() > 0) {
            String[] arr = (String[]) items.toArray(new String[items.size()]);
            builder.setItems(arr, new MemberActionClickListener(MemberMenuClickListener.this, arr, resources));

            // The activity keeps one dialog reference. The old dialog is closed before the
            // reference is replaced.
            if (TeamSignupItemListActivity.currentActivity3.dialog != null) {
                TeamSignupItemListActivity.currentActivity3.dialog.dismiss();
            }
            TeamSignupItemListActivity.currentActivity3.dialog = builder.create();
            TeamSignupItemListActivity.currentActivity3.dialog.setCanceledOnTouchOutside(true);
            TeamSignupItemListActivity.currentActivity3.dialog.show();
        }
    }
}
