/*
 * Groups a survey's questions under its survey id.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class Survey {

    public String surveyId;
    public ArrayList<SurveyQuestion> questions;
}
