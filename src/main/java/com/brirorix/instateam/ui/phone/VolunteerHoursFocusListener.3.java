package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.util.UiUtils;

class VolunteerHoursFocusListener implements View.OnFocusChangeListener {
    final EditText text;

    VolunteerHoursFocusListener(VolunteerHoursClickListener listener, EditText text) {
        this.text = text;
    }

    /**
     * Gaining focus moves the caret to the end. Losing it rewrites the text with
     * UiUtils.zeroPadSingleDigit.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.text.post(new SelectTextOnFocusRunnable(this));
            return;
        }
        String volunteerHoursText = this.text.getText().toString();
        this.text.setText(UiUtils.zeroPadSingleDigit(volunteerHoursText));
    }
}
