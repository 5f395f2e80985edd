/*
 * Request body carrying the IDs of survey questions to delete. The constructor keeps the given
 * list reference rather than a copy.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;

public class SurveyQuestionDelete {

	public ArrayList<String> questionIds;

	public SurveyQuestionDelete() {

	}

	public SurveyQuestionDelete(ArrayList<String> questionIds) {
		this.questionIds = questionIds;
	}

}
