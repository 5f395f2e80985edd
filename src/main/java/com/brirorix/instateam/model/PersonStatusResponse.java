/*
 * Response body holding a team category plus follower and member Person lists.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PersonStatusResponse extends CommonResponse {
	public String teamCategory;
	public ArrayList<Person> followers;
	public ArrayList<Person> members;
}
