/*
 * Positive button of the read-only comments dialog: dismisses the activity's current dialog and
 * hides the soft keyboard; the notes are neither read nor sent.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.View;

import com.brirorix.instateam.util.UiUtils;

class CommentDismissListener implements DialogInterface.OnClickListener {
	
	CommentDismissListener(CommentClickListener listener, View addComments) {
		this.listener = listener;
		this.addComments = addComments;
	}
	
	final CommentClickListener listener;
	final View addComments;
	

	@Override
	public void onClick(DialogInterface d, int which) {
		listener.adapter.activity.dialog.dismiss();
		// Uses the dialog view so the keyboard that view raised is the one hidden.
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addComments);
	}
}
