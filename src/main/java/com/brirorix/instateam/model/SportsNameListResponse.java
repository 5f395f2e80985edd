/*
 * Response that carries a list of sport name strings alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SportsNameListResponse extends CommonResponse {
    public ArrayList<String> values;
}
