/*
 * Handles the save button of the comments dialog for one person: after closing the dialog and
 * calling UiUtils.hideKeyboard, it stores the trimmed text as that person's notes and marks the
 * fragment as changed.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.UiUtils;

class CommentsSaveListener implements DialogInterface.OnClickListener {
    final EditText text;
    final View view;
    final CommentsClickListener clickListener;

    CommentsSaveListener(CommentsClickListener clickListener, View view, EditText text) {
        this.clickListener = clickListener;
        this.view = view;
        this.text = text;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.clickListener.attendanceAdapter.fragment.dialog.dismiss();
        UiUtils.hideKeyboard(this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), this.view);
        // Status 0 means neither present nor absent has been picked; in that case the typed text
        // is not stored and an OK-only dialog (id 1) is shown instead.
        if (this.clickListener.person.attendanceStatus == 0) {
            Bundle args = new Bundle(2);
            args.putString("SetAttendanceForPastEventFragment#DIALOG_TITLE", this.clickListener.attendanceAdapter.fragment.getResources().getString(R.string.app_name));
            args.putString("SetAttendanceForPastEventFragment#DIALOG_MESSAGE", this.clickListener.attendanceAdapter.fragment.getResources().getString(R.string.please_add_comments_for_past_event));
            this.clickListener.attendanceAdapter.fragment.fragment.showDialog(1, args);
        } else {
            this.clickListener.attendanceAdapter.fragment.hasChanges = true;
            this.clickListener.person.attendanceNotes = this.text.getText().toString().trim();
        }
        // Rebinds every row so the comments tick follows the new notes value.
        this.clickListener.attendanceAdapter.notifyDataSetChanged();
    }
}
