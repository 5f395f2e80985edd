/*
 * Opens a menu of caller-supplied option labels for a tracking item member. The selection is
 * passed to TrackMemberActionsMenuListener, which matches the label text. It uses the static
 * ManageTrackItemActivity.instance for context, resources and the shared dialog field.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.brirorix.instateam.model.TeamTrackItemMember;

import java.util.ArrayList;

class TrackMemberActionsClickListener implements View.OnClickListener {
    final ManageTrackItemActivity.MemberListAdapter adapter;
    final ArrayList options;
    final TeamTrackItemMember member;

    TrackMemberActionsClickListener(ManageTrackItemActivity.MemberListAdapter memberListAdapter, ArrayList arrayList, TeamTrackItemMember m) {
        this.adapter = memberListAdapter;
        this.options = arrayList;
        this.member = m;
    }

    public void onClick(View view) {
        // The dialog context is the static activity instance, not the adapter's activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ManageTrackItemActivity.instance);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Swallow the search key
                return keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0;
            }
        });
        Resources resources = ManageTrackItemActivity.instance.getResources();
        // A null or empty option list shows no dialog at all.
        if (this.options != null && this.options.size() > 0) {
            // The raw list is copied into a String[]; a non-String element would make toArray
            // throw ArrayStoreException.
            String[] strArr = (String[]) this.options.toArray(new String[this.options.size()]);
            builder.setItems(strArr, new TrackMemberActionsMenuListener(this, strArr, resources));
            // Only one dialog is kept on the activity; a previous one is dismissed before it is
            // replaced.
            if (ManageTrackItemActivity.instance.dialog != null) {
                ManageTrackItemActivity.instance.dialog.dismiss();
            }
            ManageTrackItemActivity.instance.dialog = builder.create();
            ManageTrackItemActivity.instance.dialog.setCanceledOnTouchOutside(true);
            ManageTrackItemActivity.instance.dialog.show();
        }
    }
}
