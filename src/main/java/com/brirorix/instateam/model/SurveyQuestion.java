/*
 * One survey question with sender details, lock and new flags, the given answer and its answer
 * options. surveyId is transient, so any serializer that honours the modifier skips it, and code
 * has to fill it in separately.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SurveyQuestion {

    public String questionId;
    public String question;
    public String respondDate;
    public boolean newQuestion;
    public transient String surveyId;
    public boolean locked;
    public String answer;
    public String sender;
    public String senderId;
    public String thumbnail;
    public String bigImage;
    public String noImagel;
    public String postedDate;

    public ArrayList<SurveyAnswer> options;
}
