/*
 * Pairs an integer frequency code with its display name.
 */
package com.brirorix.instateam.model;

public class ItemFrequency {
    public int code;
    public String name;
}
