/*
 * Wraps a list of team document id strings for deletion.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamDocDeleteIds {

    public ArrayList<String> ids;
}
