/*
 * Extends CommonResponse with a single message string.
 */
package com.brirorix.instateam.model;

public class PaymentReminderResponse extends CommonResponse {

    public String message;
}
