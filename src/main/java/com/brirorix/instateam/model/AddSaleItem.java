/*
 * A named sale item with a price, set together in the constructor.
 */
package com.brirorix.instateam.model;

public class AddSaleItem {
    public String name;
    public double price;

    public AddSaleItem(String name, double price) {
        this.name = name;
        this.price = price;
    }
}
