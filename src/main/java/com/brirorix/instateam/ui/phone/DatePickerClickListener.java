/*
 * Handles the OK tap in the date picker dialog. It closes the picker, builds a year-month-day
 * string from it, and puts a confirmation alert in the activity's shared dialog field. That
 * alert's OK button hands the string to DateConfirmListener, which sends the update.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.DateHelper;

class DatePickerClickListener implements View.OnClickListener {

    final SurveyDetailActivity activity;
    final DatePicker picker;
    final String questionId;
    final String surveyId;

    DatePickerClickListener(SurveyDetailActivity activity, DatePicker picker, String questionId, String surveyId) {
        this.activity = activity;
        this.picker = picker;
        this.questionId = questionId;
        this.surveyId = surveyId;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        // DatePicker months are zero-based, so one is added. The parts are not zero-padded, so
        // month index 2 with day 7 ends in -3-7 after the year.
        final String date = picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Consumes only the first Search key press, so the dialog does not act on it;
                // every other key, Back included, keeps its default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        builder.setTitle(DateHelper.formatFriendlyDate(date, "yyyy-MM-dd", activity, false));
        builder.setMessage(R.string.change_survey_date);

        builder.setPositiveButton(android.R.string.ok, new DateConfirmListener(this, date));

        if (activity.dialog != null) {
            activity.dialog.dismiss();
        }

        activity.dialog = builder.create();
        // The confirmation is stored in any case but shown only while the activity is not
        // finishing.
        if (!activity.isFinishing()) {
            activity.dialog.setCanceledOnTouchOutside(true);
            activity.dialog.show();
        }
    }
}
