/*
 * Per-account privacy flag and on/off switches for each kind of alert the account can receive.
 */
package com.brirorix.instateam.model;

public class AccountPreferences {
    public boolean privateProfile;
    public boolean emailAlerts;
    public boolean infoAlerts;
    public boolean teamAlerts;
    public boolean scheduleAlerts;
    public boolean feedAlerts;
    public boolean memberAlerts;
    public boolean carpoolAlerts;
    public boolean reminderAlerts;


    public AccountPreferences() {
    }

}
