package com.dg.gtd.common.model.enums;

/**
 * Reminder offsets before the due time, in minutes. None lies below WhenTaskDue; OneMinute is the
 * value exchanged with the server for a reminder at the due time.
 */
public enum Reminder implements BaseEnum {

	None(-1),
	WhenTaskDue(0),
	OneMinute(1),
	ThirtyDays(30 * 24 * 60);

	private int minutes;

	private Reminder(int minutes) {
		this.minutes = minutes;
	}

	@Override
	public int value() {
		return minutes;
	}
}
