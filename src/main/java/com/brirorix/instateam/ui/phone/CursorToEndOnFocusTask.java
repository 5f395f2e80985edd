/*
 * Runnable posted on focus gain that puts the cursor of the focus listener's EditText right after
 * its trimmed text. For example, " 7" gives position 1.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

class CursorToEndOnFocusTask implements Runnable
{
	final VolunteerHoursFocusListener focusListener;
	
	CursorToEndOnFocusTask(VolunteerHoursFocusListener focusListener)
	{
		this.focusListener = focusListener;
	}
	
	@Override
	public void run()
	{
		EditText editText = focusListener.editText;
		editText.setSelection(editText.getText().toString().trim().length());
	}
}
