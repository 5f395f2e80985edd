/*
 * An opponent team with name, venue and a selection flag; the two-argument constructor leaves
 * venue null.
 */
package com.brirorix.instateam.model;

public class OpponentTeam {
    public Venue venue;

    public String name;

    public boolean isSelected;

    public OpponentTeam() {
    }

    public OpponentTeam(String name, boolean isSelected) {
        this.name = name;
        this.isSelected = isSelected;
    }
}
