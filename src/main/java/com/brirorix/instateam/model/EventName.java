/*
 * Simple pair of an event id and its display name.
 */
package com.brirorix.instateam.model;

public class EventName {
    public String id;
    public String name;
}
