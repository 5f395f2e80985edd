/*
 * Person extended with a viewed time, as a number and as text.
 */
package com.brirorix.instateam.model;

public class PersonWithMessageStatus extends Person {
	public long viewedTime;
	public String viewedTimeString;
}
