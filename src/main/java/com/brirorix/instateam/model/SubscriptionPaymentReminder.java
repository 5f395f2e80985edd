/*
 * Request to send a reminder message about one item of a team to the listed members.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SubscriptionPaymentReminder {

    public String teamId;
    public String itemId;
    public String message;
    public ArrayList<SubscriptionPaymentReminderMember> members;
}
