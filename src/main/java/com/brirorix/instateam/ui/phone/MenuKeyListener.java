package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MenuKeyListener implements DialogInterface.OnKeyListener {

	/**
	 * The parent argument is not kept.
	 */
	MenuKeyListener(ScheduleMenuClickListener parent) {}

	// Swallows the first search key press while the dialog is shown
	@Override
	public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
		// Repeated key events are not consumed.
		return (keyCode == KeyEvent.KEYCODE_SEARCH && (event.getRepeatCount() == 0));
	}
}
