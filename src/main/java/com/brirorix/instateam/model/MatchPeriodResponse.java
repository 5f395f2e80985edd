/*
 * Common response extended with match period values as plain strings.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MatchPeriodResponse extends CommonResponse {
    public ArrayList<String> values;
}
