/*
 * Extends CommonResponse with an ArrayList of event views; the field stays null until assigned.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PaidEventListResponse extends CommonResponse {
    public ArrayList<PaidEventView> events;
}
