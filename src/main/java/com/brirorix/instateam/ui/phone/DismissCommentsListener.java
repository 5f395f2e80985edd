/*
 * OK button handler for the read-only comments dialog. It closes the activity's current dialog and
 * hides the keyboard, and changes no data.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

/**
 * Comments dialog listener
 */
class DismissCommentsListener implements DialogInterface.OnClickListener {
    final CommentsClickListener listener;
    final View view;

    DismissCommentsListener(CommentsClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dismiss
        listener.adapter.activity.dialog.dismiss();

        UiUtils.hideKeyboard(listener.adapter.activity, view);
    }
}
