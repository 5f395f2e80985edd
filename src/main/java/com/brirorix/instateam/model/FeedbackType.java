/*
 * One feedback category: a display name and a numeric code.
 */
package com.brirorix.instateam.model;

public class FeedbackType {
    public String name;
    public int code;
}
