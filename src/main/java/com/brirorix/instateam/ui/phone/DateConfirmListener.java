/*
 * Confirms a new respond-by date: the positive button closes the activity's shared dialog and
 * sends the question id, survey id and picked date to the controller's updateSurvey request.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;

import com.brirorix.instateam.model.post.SurveyDetail;

class DateConfirmListener implements DialogInterface.OnClickListener {

    final DatePickerClickListener listener;
    final String date;

    DateConfirmListener(DatePickerClickListener listener, String date) {
        this.listener = listener;
        this.date = date;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.activity.dialog.dismiss();
        SurveyDetail surveyDetail = new SurveyDetail();

        surveyDetail.questionId = listener.questionId;
        surveyDetail.surveyId = listener.surveyId;
        surveyDetail.respondDate = date;

        listener.activity.getController().updateSurvey(surveyDetail);
    }
}
