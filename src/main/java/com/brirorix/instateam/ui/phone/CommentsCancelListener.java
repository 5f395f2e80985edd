/*
 * Handles the cancel button of the attendance comments dialog: it dismisses whatever dialog the
 * fragment's dialog field holds and calls UiUtils.hideKeyboard for the given view, leaving the
 * person's notes untouched.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

class CommentsCancelListener implements DialogInterface.OnClickListener {
    final View view;
    final CommentsClickListener clickListener;

    CommentsCancelListener(CommentsClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.clickListener.attendanceAdapter.fragment.dialog.dismiss();
        UiUtils.hideKeyboard(this.clickListener.attendanceAdapter.fragment.fragment.getActivity(), this.view);
    }
}
