/*
 * One member's name, images, type and a text summary of their items.
 */
package com.brirorix.instateam.model;

public class TrackItemChild {
    public String firstName;
    public String lastName;
    public String thumbnail;
    public String bigImage;
    public String itemsText;
    public String type;
    public String memberId;
    public boolean noImage;
}
