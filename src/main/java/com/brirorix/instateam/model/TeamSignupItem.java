/*
 * Pairs a schedule id with a signup item id and a signout item id. One constructor sets all three;
 * the other leaves them null.
 */
package com.brirorix.instateam.model;

public class TeamSignupItem {
    public String scheduleId;
    public String signupItemId;
    public String signoutItemId;

    public TeamSignupItem(){

    }

    public TeamSignupItem(String scheduleId, String signupItemId, String signoutItemId) {
        this.scheduleId = scheduleId;
        this.signupItemId = signupItemId;
        this.signoutItemId = signoutItemId;
    }
}
