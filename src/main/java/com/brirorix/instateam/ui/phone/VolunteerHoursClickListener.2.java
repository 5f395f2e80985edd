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
 * Opens a dialog for editing one person's volunteer hours, prefilled with the current value, for
 * example 0 shows "0".
 */
class VolunteerHoursClickListener implements View.OnClickListener
{
	final SetVolunteerHourActivity activity;
	
	final Person person;
	
	VolunteerHoursClickListener(SetVolunteerHourActivity activity, Person person)
	{
		this.activity = activity;
		
		this.person = person;
	}
	
	@Override
	public void onClick(View v)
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
		
		// Stored in the activity's shared dialog slot, so onPause dismisses it and the OK and
		// Cancel listeners can close it.
		activity.dialog = builder.create();
		activity.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only the first press of the search key is consumed; other keys reach the dialog.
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
}
