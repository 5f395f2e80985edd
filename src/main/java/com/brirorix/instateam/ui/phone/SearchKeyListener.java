/*
 * Key listener for dialogs that consumes only the first press of the Search key and returns false
 * for repeats and every other key.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyListener implements DialogInterface.OnKeyListener {
    SearchKeyListener(ActionItemClickListener actionItemListener) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }
}
