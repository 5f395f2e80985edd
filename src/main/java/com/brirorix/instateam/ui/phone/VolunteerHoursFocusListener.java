package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

/**
 * When the field gains focus, the cursor moves to the end. When it loses focus, the text is
 * rewritten through UiUtils.zeroPadSingleDigit.
 * The cursor move is posted through the runnable of the editor's screen: CursorToEndOnFocusTask
 * (reads editText), VolunteerHoursFocusRunnable or SelectTextOnFocusRunnable (read text).
 */
class VolunteerHoursFocusListener implements View.OnFocusChangeListener
{
	final EditText editText;
	final EditText text;
	final VolunteerHoursClickListener clickListener;
	
	VolunteerHoursFocusListener(VolunteerHoursClickListener clickListener, EditText editText)
	{
		this.clickListener = clickListener;
		this.editText = editText;
		this.text = editText;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			// Posted so the move runs after the focus change has been handled.
			if (clickListener.scheduleAdapter != null) {
				text.post(new VolunteerHoursFocusRunnable(this));
			} else if (clickListener.attendanceAdapter != null) {
				this.text.post(new SelectTextOnFocusRunnable(this));
			} else {
				editText.post(new CursorToEndOnFocusTask(this));
			}
		}
		else
		{
			String s = editText.getText().toString();
			// This replaces the field's content, so the normalised text is what OK later reads.
			editText.setText(UiUtils.zeroPadSingleDigit(s));
		}
	}
}
