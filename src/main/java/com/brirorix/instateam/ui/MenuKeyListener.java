/*
 * Key listener for the delete dialogs: it consumes a first, non-repeated search key press and lets
 * every other key through.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class MenuKeyListener implements DialogInterface.OnKeyListener
{
	MenuKeyListener(EventMenuActionListener eventMenuActionListener)
	{
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
	}
}
