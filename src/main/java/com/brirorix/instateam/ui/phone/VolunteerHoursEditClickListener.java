/*
 * On each click on the volunteer-hours EditText, posts SelectTextOnClickRunnable to it so the
 * cursor move runs after the current click handling completes.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;
import android.widget.EditText;

class VolunteerHoursEditClickListener implements View.OnClickListener {
    final EditText text;

    VolunteerHoursEditClickListener(VolunteerHoursClickListener listener, EditText text) {
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        this.text.post(new SelectTextOnClickRunnable(this));
    }
}
