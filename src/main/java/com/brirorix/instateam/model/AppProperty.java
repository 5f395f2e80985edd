/*
 * One named application property, holding its value as a string.
 */
package com.brirorix.instateam.model;

public class AppProperty {

    public String name;
    public String value;
}
