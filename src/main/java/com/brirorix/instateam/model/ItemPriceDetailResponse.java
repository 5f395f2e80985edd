/*
 * Common response extended with one item's price breakdown.
 */
package com.brirorix.instateam.model;

public class ItemPriceDetailResponse extends CommonResponse {
    public ItemPriceDetails paymentDetails;
}
