/*
 * Extends CommonResponse with the reminders and a default message text.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaymentReminderListResponse extends CommonResponse {

    public List<PaymentReminder> reminders;
    public String defaultMsg;
}
