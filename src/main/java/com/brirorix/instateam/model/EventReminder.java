/*
 * One event reminder: message, status, id, creator and two long timestamps.
 */
package com.brirorix.instateam.model;

public class EventReminder {
    public String message;
    public long time;
    public String status;
    public long createdAt;
    public String reminderId;
    public ReminderCreator creator;
}
