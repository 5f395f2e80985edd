/*
 * A team's media section: ids, name, images, admin and follower flags, privilege and its list of
 * media resources.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MediaTeam {

    public String teamId;
    public String id;
    public String name;
    public String thumbnail;
    public String bigImage;
    public boolean admin;
    public String event;
    public boolean follower;
    public int privilege;
    public ArrayList<MediaResources> resources;
}
