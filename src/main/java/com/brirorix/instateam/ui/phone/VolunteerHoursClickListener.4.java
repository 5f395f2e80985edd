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
 * Opens the volunteer hours editor for one person, prefilled with the current value (0 shows as
 * "0").
 */
class VolunteerHoursClickListener implements View.OnClickListener {
    final Person person;
    final PastEventAttendanceFragment.AttendanceAdapter adapter;

    VolunteerHoursClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, Person person) {
        this.adapter = adapter;
        this.person = person;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.fragment.getActivity());
        View view = LayoutInflater.from(this.adapter.fragment.fragment.getActivity()).inflate(R.layout.dialog_volunteer_hours, null);
        UiUtils.setDialogTitle(R.string.add_volunteer_hours, view.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(view);
        EditText volunteerHoursText = view.findViewById(R.id.EditText_volunteer_hours);
        volunteerHoursText.setText(person.volunteerHours + "");
        volunteerHoursText.setOnClickListener(new VolunteerHoursEditClickListener(this, volunteerHoursText));
        volunteerHoursText.setOnFocusChangeListener(new VolunteerHoursFocusListener(this, volunteerHoursText));
        // The save and cancel listeners dismiss through the fragment's dialog field, which is set
        // to this dialog just below.
        builder.setPositiveButton(17039370, new VolunteerHoursSaveListener(this, view, volunteerHoursText));
        builder.setNegativeButton(17039360, new VolunteerHoursCancelListener(this, view));
        this.adapter.fragment.fragment.dialog = builder.create();
        this.adapter.fragment.fragment.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key code 84 is consumed on its first press while the editor is open.
                if (keyCode == 84 && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        this.adapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
        this.adapter.fragment.fragment.dialog.show();
    }
}
