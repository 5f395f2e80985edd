/*
 * Counts of yes, no and doubtful flags, plus the user's own flag.
 */
package com.brirorix.instateam.model;

public class MessageFlags {
    public int yeses;
    public int noes;
    public int doubtfuls;
    public String userFlag;
}
