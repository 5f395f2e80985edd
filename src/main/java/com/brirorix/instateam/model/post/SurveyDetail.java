/*
 * Identifies one survey answer by survey, question and flag. The three-argument constructor leaves
 * respondDate null.
 */
package com.brirorix.instateam.model.post;

public class SurveyDetail {

	public String surveyId;
	@SuppressWarnings("unused")
	public String respondDate;
	public String questionId;
	public String flag;

	public SurveyDetail() {

	}

	public SurveyDetail(String surveyId, String questionId, String flag) {
		this.surveyId = surveyId;
		this.questionId = questionId;
		this.flag = flag;
	}

}
