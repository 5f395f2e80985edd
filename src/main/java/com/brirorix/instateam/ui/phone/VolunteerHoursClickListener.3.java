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
 * Opens the volunteer-hours dialog for one person row. The dialog is stored in
 * adapter.activity.dialog so the button listeners can dismiss it.
 */
class VolunteerHoursClickListener implements View.OnClickListener {
		
		VolunteerHoursClickListener(ViewScheduleActivity.ScheduleAdapter adapter,
				Person person) {
			this.adapter = adapter;
			this.person = person;
		}
		
		final ViewScheduleActivity.ScheduleAdapter adapter;
		final Person person;

		@Override
		public void onClick(View v) {
			// Without privilege bit 8192 on the schedule, the tap does nothing. Unlike the
			// comments dialog, there is no read-only view.
			boolean canRecordVolunteerHours = Person.hasPrivilege(adapter.activity.schedule.privilege, 8192);
			if (!canRecordVolunteerHours) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewScheduleActivity.instance);
			View addVolunteerHours = LayoutInflater.from(ViewScheduleActivity.instance)
					.inflate(R.layout.dialog_volunteer_hours, null);
			UiUtils.setDialogTitle(R.string.add_volunteer_hours, addVolunteerHours.findViewById(R.id.RelativeLayout_title_container_ref));
			builder.setView(addVolunteerHours);
			
			EditText edit = (EditText) addVolunteerHours.findViewById(R.id.EditText_volunteer_hours);
			// Concatenating with "" turns the stored number into the initial text.
			edit.setText(person.volunteerHours + "");
			edit.setOnClickListener(new VolunteerHoursTextClickListener(this, edit));
			edit.setOnFocusChangeListener(new VolunteerHoursFocusListener(this, edit));
			builder.setPositiveButton(android.R.string.ok, new VolunteerHoursSaveListener(this, addVolunteerHours, edit));
			builder.setNegativeButton(android.R.string.cancel, new VolunteerHoursCancelListener(this, addVolunteerHours));
			adapter.activity.dialog = builder.create();
			
			// consume Search key presses
			adapter.activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only the first Search press is consumed; repeats return false.
					if (keyCode == KeyEvent.KEYCODE_SEARCH && 0 == event.getRepeatCount()) {
						return true;
					}
					return false;
				}
			});
			// A touch outside cancels without running either button listener, so hideKeyboard is
			// not called on that path.
			adapter.activity.dialog.setCanceledOnTouchOutside(true);
			adapter.activity.dialog.show();
		}
	}
