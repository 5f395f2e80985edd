package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.util.UiUtils;

/**
 * Adapter class's inner click listener for volunteer Hours click.
 */
class VolunteerHoursClickListener implements View.OnClickListener {
    final SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter;
    final Person person;

    VolunteerHoursClickListener(SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter, Person person) {
        this.adapter = adapter;
        this.person = person;
    }

    /**
     * Opens the volunteer hours editor prefilled with the row's current hours, so 0 hours shows
     * "0". The dialog is stored in the activity's field so onPause and the button listeners can
     * dismiss it.
     */
    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        LayoutInflater layoutInflater = LayoutInflater.from(adapter.activity);
        View commentsView = layoutInflater.inflate(R.layout.dialog_volunteer_hours, null);
        UiUtils.setDialogTitle(R.string.add_volunteer_hours, commentsView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(commentsView);

        EditText editText = (EditText) commentsView.findViewById(R.id.EditText_volunteer_hours);
        editText.setText("" + person.volunteerHours);
        // add cursor and focus listener
        editText.setOnClickListener(new VolunteerHoursEditTextClickListener(this, editText));
        editText.setOnFocusChangeListener(new VolunteerHoursEditTextFocusListener(this, editText));

        // OK validates the value and saves it through markPastAttendance; cancel only closes the
        // dialog.
        builder.setPositiveButton(android.R.string.ok, new SaveVolunteerHoursListener(this, commentsView, editText));
        builder.setNegativeButton(android.R.string.cancel, new CancelVolunteerHoursListener(this, commentsView));

        adapter.activity.dialog = builder.create();
        // The first search key press is consumed while the editor is up.
        adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        adapter.activity.dialog.setCanceledOnTouchOutside(true);
        adapter.activity.dialog.show();
    }
}
