/*
 * Reply listing the available FeedbackType entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FeedbackTypeListResponse extends CommonResponse {
    public ArrayList<FeedbackType> types;
}
