/*
 * Holds a member count and a remaining count for SMS.
 */
package com.brirorix.instateam.model;

public class SmsDetails {
    public int memberCount;
    public int remaining;
}
