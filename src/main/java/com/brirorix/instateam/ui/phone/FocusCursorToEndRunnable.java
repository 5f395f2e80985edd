/*
 * Places the discount input's cursor at the end of its trimmed text once focus has arrived.
 */
package com.brirorix.instateam.ui.phone;

import android.widget.EditText;

class FocusCursorToEndRunnable implements Runnable {
    final CursorToEndFocusListener listener;

    FocusCursorToEndRunnable(CursorToEndFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        EditText thisInput = this.listener.holder.discountInput;
        // Trimmed length means "12  " (4 chars, trimmed 2) puts the cursor after "12", and " 12"
        // puts it after " 1".
        thisInput.setSelection(thisInput.getText().toString().trim().length());
    }
}
