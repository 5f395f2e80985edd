/*
 * Response returning the payment card that was just added.
 */
package com.brirorix.instateam.model;

public class CardAddResponse extends CommonResponse {
    public PaymentCard card;
}
