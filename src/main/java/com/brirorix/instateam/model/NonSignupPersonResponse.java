/*
 * Common response with a list of members and a team category string.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class NonSignupPersonResponse extends CommonResponse {
    public ArrayList<Person> members;
    public String teamCategory;
}
