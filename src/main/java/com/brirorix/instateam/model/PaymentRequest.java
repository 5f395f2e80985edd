/*
 * Plain record of one payment entry as strings: payment id, status, currency, amount, date,
 * recipient email, description, and member, player and team ids.
 */
package com.brirorix.instateam.model;

public class PaymentRequest {
    public String paymentId;
    public String status;
    public String currency;
    public String amount;
    public String date;
    public String recipientEmail;
    public String description;
    public String memberId;
    public String playerId;
    public String teamId;
}
