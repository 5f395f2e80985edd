/*
 * Team wall entry: an id, a name and two ImageUrl images.
 */
package com.brirorix.instateam.model;

public class PersonTeamWall {
	public String id;
	public String name;
	public ImageUrl thumbnail;
	public ImageUrl bigImage;
}
