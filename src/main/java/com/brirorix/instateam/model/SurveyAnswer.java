/*
 * One answer option of a survey question, with its value, option text and a count.
 */
package com.brirorix.instateam.model;

public class SurveyAnswer {

    public String value;
    public String option;
    public int count;
}
