/*
 * Response that carries a list of surveys and an int privilege value alongside the CommonResponse
 * fields.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class SurveyDetailResponse extends CommonResponse {
    public List<Survey> surveys;
    public int privilege;
}
