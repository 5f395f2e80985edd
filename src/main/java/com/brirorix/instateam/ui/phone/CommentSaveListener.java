/*
 * OK button of the editable comments dialog. It closes the dialog and hides the keyboard before
 * reading the trimmed notes. Non-empty notes go to the activity's presenter with the person's
 * other attendance fields as they stand: markPastAttend for a past schedule, markAttend otherwise.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

class CommentSaveListener implements DialogInterface.OnClickListener {
	
	CommentSaveListener(CommentClickListener listener, View addComments, EditText edit) {
		this.listener = listener;
		this.addComments = addComments;
		this.edit = edit;
	}
	
	final CommentClickListener listener;
	final View addComments;
	final EditText edit;

	@Override
	public void onClick(DialogInterface d, int which) {
		listener.adapter.activity.dialog.dismiss();
		UiUtils.hideKeyboard(ViewScheduleActivity.instance, addComments);
		String notes = edit.getText().toString().trim();
		// Nothing is sent when the trimmed text is empty; for example "   " trims to "" and both
		// presenter calls are skipped.
		if (!TextUtils.isEmpty(notes)) {
			if (listener.adapter.activity.schedule.past) {
				ViewScheduleActivity.ScheduleActions presenter = listener.adapter.activity.getPresenter();
				// Past events send the stored attendanceStatus and always pass the memberId.
				presenter.markPastAttend(
						listener.adapter.activity.schedule.scheduleId,
						listener.person.memberId,
						listener.person.attendanceStatus,
						listener.adapter.activity.schedule.teamName,
						notes,
						listener.person.volunteerHours);
			}
			else {
				ViewScheduleActivity.ScheduleActions presenter = listener.adapter.activity.getPresenter();
				// Upcoming events send attendance instead, and pass a null member id when the
				// person is the viewer.
				presenter.markAttend(
						listener.adapter.activity.schedule.scheduleId,
						listener.person.isMemberIsYou() ? null : listener.person.memberId,
						listener.person.attendance,
						listener.adapter.activity.schedule.teamName,
						notes,
						listener.person.volunteerHours,
						true);
			}
		}
	}
}
