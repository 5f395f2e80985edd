/*
 * One payment record: id, amount, date, method label and byte method code.
 */
package com.brirorix.instateam.model;

public class MemberPayment {
    public String paymentId;
    public double amount;
    public String date;
    public String method;
    public byte paymentMethod;
}
