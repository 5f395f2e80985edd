/*
 * Response carrying the list of time zone names as strings.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TimezoneListResponse extends CommonResponse {
    public ArrayList<String> values;
}
