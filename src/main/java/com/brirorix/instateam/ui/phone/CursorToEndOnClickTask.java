/*
 * Runnable that puts the cursor of the listener's EditText right after its trimmed text. For
 * example, "12  " gives position 2.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

class CursorToEndOnClickTask implements Runnable
{
	final CursorToEndOnClickListener clickListener;
	
	CursorToEndOnClickTask(CursorToEndOnClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void run()
	{
		EditText editText = clickListener.editText;
		editText.setSelection(editText.getText().toString().trim().length());
	}
}
