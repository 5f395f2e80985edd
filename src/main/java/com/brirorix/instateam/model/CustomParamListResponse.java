/*
 * Reply carrying a list of string values alongside the common status and error.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CustomParamListResponse extends CommonResponse {
    public ArrayList<String> values;
}
