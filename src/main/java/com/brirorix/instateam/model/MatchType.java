/*
 * A match type: name, home venue, custom, other and opponent-name flags, a field list and default
 * schedule values.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MatchType {

    public String name;
    public Venue homeVenue;
    public boolean customType;
    public boolean otherType;
    public boolean opponentName;
    public ArrayList<String> fields;
    public Schedule defaults;
}
