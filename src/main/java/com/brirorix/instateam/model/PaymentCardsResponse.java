/*
 * Extends CommonResponse with a list of saved cards and a delete flag.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaymentCardsResponse extends CommonResponse {

    public List<PaymentCard> cards;
    public boolean delete;
}
