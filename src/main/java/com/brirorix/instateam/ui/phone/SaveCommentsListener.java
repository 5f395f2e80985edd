/*
 * OK handler of the editable comments dialog. It closes the dialog, hides the keyboard, and sends
 * the trimmed text as the person's notes through the activity's AttendanceController.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

/**
 * Comments dialog listener
 */
class SaveCommentsListener implements DialogInterface.OnClickListener {
    final View view;
    final EditText editText;
    final CommentsClickListener listener;

    SaveCommentsListener(CommentsClickListener listener, View view, EditText editText) {
        this.listener = listener;
        this.view = view;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Save
        listener.adapter.activity.dialog.dismiss();

        UiUtils.hideKeyboard(listener.adapter.activity, view);

        String comments = editText.getText().toString().trim();
        // Blank or whitespace-only input sends nothing, so saved notes cannot be emptied from this
        // dialog.
        if (TextUtils.isEmpty(comments)) {
            return;
        }

        // Status and volunteer hours are resent unchanged from the person, so only the notes
        // differ in the request.
        SetAttendanceByMemberForPastEventActivity.AttendanceController controller = listener.adapter.activity.getAttendanceController();
        controller.markPastAttendance(listener.adapter.activity.schedule.scheduleId, listener.person.memberId, listener.person.attendanceStatus, listener.adapter.activity.schedule.teamName, comments, listener.person.volunteerHours);
    }
}
