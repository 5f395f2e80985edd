/*
 * Cancel button handler for the comments dialog. It dismisses the dialog held in the activity's
 * dialog field and hides the soft keyboard for the dialog's content view. Nothing is saved.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

/**
 * Comments dialog listener
 */
class CancelCommentsListener implements DialogInterface.OnClickListener {
    final CommentsClickListener listener;
    final View view;

    CancelCommentsListener(CommentsClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel
        listener.adapter.activity.dialog.dismiss();

        // The keyboard is hidden through the content view that CommentsClickListener passed in
        // when it built the dialog.
        UiUtils.hideKeyboard(listener.adapter.activity, view);
    }
}
