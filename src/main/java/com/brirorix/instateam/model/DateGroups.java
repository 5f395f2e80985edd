/*
 * Groups MediaTeam entries under one date, with a name and a thumbnail.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class DateGroups {
    public String date, name, thumbnail;
    public List<MediaTeam> teams;
}
