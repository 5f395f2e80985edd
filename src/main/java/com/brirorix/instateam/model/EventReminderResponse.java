/*
 * Reminder reply carrying one message string plus common status.
 */
package com.brirorix.instateam.model;

public class EventReminderResponse extends CommonResponse {
    public String message;
}
