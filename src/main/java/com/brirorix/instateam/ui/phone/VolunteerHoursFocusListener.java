package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

/**
 * When the field gains focus, the cursor moves to the end. When it loses focus, the text is
 * rewritten through UiUtils.zeroPadSingleDigit.
 */
class VolunteerHoursFocusListener implements View.OnFocusChangeListener
{
	final EditText editText;
	
	VolunteerHoursFocusListener(VolunteerHoursClickListener clickListener, EditText editText)
	{
		this.editText = editText;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			// Posted so the move runs after the focus change has been handled.
			editText.post(new CursorToEndOnFocusTask(this));
		}
		else
		{
			String s = editText.getText().toString();
			editText.setText(UiUtils.zeroPadSingleDigit(s));
		}
	}
}
