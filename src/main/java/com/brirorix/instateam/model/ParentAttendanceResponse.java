/*
 * Extends CommonResponse with one parent Person and a list of player Person entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ParentAttendanceResponse extends CommonResponse {
    public Person parent;
    public ArrayList<Person> players;
}
