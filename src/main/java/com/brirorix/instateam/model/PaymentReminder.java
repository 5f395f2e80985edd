/*
 * One payment reminder with its id, message, creator and item name, plus two long timestamps for
 * the reminder time and its creation.
 */
package com.brirorix.instateam.model;

public class PaymentReminder {

    public String reminderId;
    public long time;
    public String message;
    public ReminderCreator creator;
    public long createdAt;
    public String itemName;

}
