/*
 * Group summary with an id, name, thumbnail and big image, and an admin flag.
 */
package com.brirorix.instateam.model;

public class Group {
    public String groupId;
    public String name;
    public String thumbnail;
    public String bigImage;
    public boolean groupAdmin;

}
