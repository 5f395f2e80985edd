/*
 * Opens the volunteer-hours editor dialog for one person on whichever of four screens constructed
 * it. Each constructor sets one host field, and onClick dispatches on the first non-null host in
 * the order activity, scheduleAdapter, attendanceAdapter, falling back to the member attendance
 * adapter. Each variant inflates dialog_volunteer_hours, prefills the person's current hours, adds
 * cursor and focus listeners, and attaches that screen's save and cancel listeners. It then stores
 * the dialog on the host's dialog field for those listeners to dismiss, consumes the first
 * search-key press and shows it. Only the schedule variant checks privilege 8192 before opening.
 */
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
 *
 * One class for the volunteer-hours editors of four screens; the constructor used sets the field
 * of its screen (adapter, activity, scheduleAdapter or attendanceAdapter) and onClick opens that
 * screen's editor:
 * - Opens a dialog for editing one person's volunteer hours, prefilled with the current value, for
 *   example 0 shows "0".
 * - Opens the volunteer-hours dialog for one person row. The dialog is stored in
 *   adapter.activity.dialog so the button listeners can dismiss it.
 * - Opens the volunteer hours editor for one person, prefilled with the current value (0 shows as
 *   "0").
 */
class VolunteerHoursClickListener implements View.OnClickListener {
    /**
     * Set only by the first constructor; the fallback branch of onClick uses it.
     */
    SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter;
	SetVolunteerHourActivity activity;
	ViewScheduleActivity.ScheduleAdapter scheduleAdapter;
    PastEventAttendanceFragment.AttendanceAdapter attendanceAdapter;
    /**
     * The row's person. Its hours prefill the field, and SaveVolunteerHoursListener reads its
     * memberId, status and notes.
     */
    final Person person;

    VolunteerHoursClickListener(SetAttendanceByMemberForPastEventActivity.AttendanceAdapter adapter, Person person) {
        this.adapter = adapter;
        this.person = person;
    }

	VolunteerHoursClickListener(SetVolunteerHourActivity activity, Person person)
	{
		this.activity = activity;
		
		this.person = person;
	}
	
		VolunteerHoursClickListener(ViewScheduleActivity.ScheduleAdapter adapter,
				Person person) {
			this.scheduleAdapter = adapter;
			this.person = person;
		}
		
    VolunteerHoursClickListener(PastEventAttendanceFragment.AttendanceAdapter adapter, Person person) {
        this.attendanceAdapter = adapter;
        this.person = person;
    }

    @Override
    public void onClick(View view) {
        // Each constructor sets exactly one host and leaves the others null, so exactly one branch
        // matches.
        if (activity != null) {
            onVolunteerHourActivityClick(view);
        } else if (scheduleAdapter != null) {
            onScheduleClick(view);
        } else if (attendanceAdapter != null) {
            onPastEventAttendanceClick(view);
        } else {
            onAttendanceByMemberClick(view);
        }
    }

    /**
     * Member attendance variant. SaveVolunteerHoursListener and CancelVolunteerHoursListener
     * dismiss the dialog through adapter.activity.dialog.
     */
    private void onAttendanceByMemberClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        LayoutInflater layoutInflater = LayoutInflater.from(adapter.activity);
        View commentsView = layoutInflater.inflate(R.layout.dialog_volunteer_hours, null);
        UiUtils.setDialogTitle(R.string.add_volunteer_hours, commentsView.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(commentsView);

        EditText editText = (EditText) commentsView.findViewById(R.id.EditText_volunteer_hours);
        // Concatenation turns the int into text, so 0 shows as "0" and 12 as "12".
        editText.setText("" + person.volunteerHours);
        // add cursor and focus listener
        editText.setOnClickListener(new VolunteerHoursEditTextClickListener(this, editText));
        // On gaining focus the cursor is moved to the end after the event; on losing focus the
        // text is rewritten through UiUtils.zeroPadSingleDigit.
        editText.setOnFocusChangeListener(new VolunteerHoursEditTextFocusListener(this, editText));

        builder.setPositiveButton(android.R.string.ok, new SaveVolunteerHoursListener(this, commentsView, editText));
        builder.setNegativeButton(android.R.string.cancel, new CancelVolunteerHoursListener(this, commentsView));

        adapter.activity.dialog = builder.create();
        adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        adapter.activity.dialog.setCanceledOnTouchOutside(true);
        adapter.activity.dialog.show();
    }

	/**
	 * Variant for SetVolunteerHourActivity. The dialog is stored on that activity's dialog field,
	 * and the button, click and focus listeners are that screen's own classes.
	 */
	private void onVolunteerHourActivityClick(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_volunteer_hours, null);

		UiUtils.setDialogTitle(R.string.add_volunteer_hours, contentView.findViewById(R.id.RelativeLayout_title_container_ref));

		builder.setView(contentView);
		
		EditText editText = (EditText) contentView.findViewById(R.id.EditText_volunteer_hours);
		editText.setText(person.volunteerHours + "");
		
		editText.setOnClickListener(new CursorToEndOnClickListener(this, editText));
		editText.setOnFocusChangeListener(new VolunteerHoursFocusListener(this, editText));
		
		builder.setPositiveButton(android.R.string.ok, new SaveHoursClickListener(this, contentView, editText));
		builder.setNegativeButton(android.R.string.cancel, new CancelHoursClickListener(this, contentView));
		
		activity.dialog = builder.create();
		activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}

		});
		activity.dialog.setCanceledOnTouchOutside(true);
		activity.dialog.show();
	}

		private void onScheduleClick(View v) {
			// Without privilege 8192 on the schedule the tap does nothing and no dialog opens.
			boolean canRecordVolunteerHours = Person.hasPrivilege(scheduleAdapter.activity.schedule.privilege, 8192);
			if (!canRecordVolunteerHours) {
				return;
			}
			
			// Builds on ViewScheduleActivity.instance as the context, but stores the dialog on
			// scheduleAdapter.activity.dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewScheduleActivity.instance);
			View addVolunteerHours = LayoutInflater.from(ViewScheduleActivity.instance)
					.inflate(R.layout.dialog_volunteer_hours, null);
			UiUtils.setDialogTitle(R.string.add_volunteer_hours, addVolunteerHours.findViewById(R.id.RelativeLayout_title_container_ref));
			builder.setView(addVolunteerHours);
			
			EditText edit = (EditText) addVolunteerHours.findViewById(R.id.EditText_volunteer_hours);
			edit.setText(person.volunteerHours + "");
			edit.setOnClickListener(new VolunteerHoursTextClickListener(this, edit));
			edit.setOnFocusChangeListener(new VolunteerHoursFocusListener(this, edit));
			builder.setPositiveButton(android.R.string.ok, new VolunteerHoursSaveListener(this, addVolunteerHours, edit));
			builder.setNegativeButton(android.R.string.cancel, new VolunteerHoursCancelListener(this, addVolunteerHours));
			scheduleAdapter.activity.dialog = builder.create();
			
			// consume Search key presses
			scheduleAdapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && 0 == event.getRepeatCount()) {
						return true;
					}
					return false;
				}
			});
			scheduleAdapter.activity.dialog.setCanceledOnTouchOutside(true);
			scheduleAdapter.activity.dialog.show();
		}

    /**
     * Past-event fragment variant: the fragment's hosting activity is the context, and the dialog
     * goes to the fragment's dialog field.
     */
    private void onPastEventAttendanceClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.attendanceAdapter.fragment.fragment.getActivity());
        View view = LayoutInflater.from(this.attendanceAdapter.fragment.fragment.getActivity()).inflate(R.layout.dialog_volunteer_hours, null);
        UiUtils.setDialogTitle(R.string.add_volunteer_hours, view.findViewById(R.id.RelativeLayout_title_container_ref));
        builder.setView(view);
        EditText volunteerHoursText = view.findViewById(R.id.EditText_volunteer_hours);
        volunteerHoursText.setText(person.volunteerHours + "");
        volunteerHoursText.setOnClickListener(new VolunteerHoursEditClickListener(this, volunteerHoursText));
        volunteerHoursText.setOnFocusChangeListener(new VolunteerHoursFocusListener(this, volunteerHoursText));
        builder.setPositiveButton(17039370, new VolunteerHoursSaveListener(this, view, volunteerHoursText));
        builder.setNegativeButton(17039360, new VolunteerHoursCancelListener(this, view));
        this.attendanceAdapter.fragment.fragment.dialog = builder.create();
        this.attendanceAdapter.fragment.fragment.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed on its first press while the editor is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        this.attendanceAdapter.fragment.fragment.dialog.setCanceledOnTouchOutside(true);
        this.attendanceAdapter.fragment.fragment.dialog.show();
    }
}
