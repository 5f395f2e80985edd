/*
 * Plain record of one payment, with recipient email, description, amount, currency, status and
 * date all kept as strings.
 */
package com.brirorix.instateam.model;

public class Payment {
    public String recipientEmail;
    public String description;
    public String amount;
    public String currency;
    public String status;
    public String date;
}
