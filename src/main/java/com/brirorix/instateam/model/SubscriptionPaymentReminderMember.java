/*
 * Names one member and the invoice ids that a payment reminder covers.
 */
package com.brirorix.instateam.model;

public class SubscriptionPaymentReminderMember {

    public String id;
    public String[] invoiceIds;
}
