/*
 * Reminder list reply that also carries a default message text.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class EventReminderListResponse extends CommonResponse {
    public List<EventReminder> reminders;
    public String defaultMsg;
}
