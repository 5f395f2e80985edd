/*
 * An item category's name, plus a flag marking it as custom.
 */
package com.brirorix.instateam.model;

public class ItemCategory {

    public String name;
    public boolean custom;
}
