/*
 * Describes one item for sale: name, id, price, quantity and an active flag.
 */
package com.brirorix.instateam.model;

public class SaleItem {
    public String name;
    public String id;
    public double price;
    public int quantity;
    public boolean active;
}
