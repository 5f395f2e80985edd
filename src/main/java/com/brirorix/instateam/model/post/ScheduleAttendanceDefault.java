/*
 * Default attendance codes for coaches, players and parents; each boxed Byte may be null.
 */
package com.brirorix.instateam.model.post;

public class ScheduleAttendanceDefault {
	public Byte coach;
	public Byte player;
	public Byte parent;
}
