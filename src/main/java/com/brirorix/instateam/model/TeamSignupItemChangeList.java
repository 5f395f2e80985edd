/*
 * Wraps a list of signup item changes under a single data field.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamSignupItemChangeList {
    public ArrayList<TeamSignupItem> data;
}
