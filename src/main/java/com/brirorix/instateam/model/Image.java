package com.brirorix.instateam.model;

/**
 * Just a simple class to store all 3 image url sizes.
 */
public class Image {
    /**
     * Three independent URL strings; nothing here derives one from another.
     */
    public String thumb;
    public String original;
    public String big;
}
