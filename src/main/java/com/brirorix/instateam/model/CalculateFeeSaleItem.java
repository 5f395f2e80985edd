/*
 * One sale item id and quantity sent for fee calculation.
 */
package com.brirorix.instateam.model;

public class CalculateFeeSaleItem {
    public String id;
    public int quantity;

    public CalculateFeeSaleItem() {
    }

    public CalculateFeeSaleItem(String id, int quantity) {
        this.id = id;
        this.quantity = quantity;
    }
}
