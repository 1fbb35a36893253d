/*
 * Chooses whether a repeat counts from the due date or from completion, looked up by name or by
 * code.
 */
package com.dg.gtd.common.model.enums;

public enum RepeatFrom implements BaseEnum {
	Duedate(0),
	Completion(1);

	private int value;

	private RepeatFrom(int repeatFromValue) {
		value = repeatFromValue;
	}

	public int value(){
		return value;
	}

	/**
	 * An unknown name keeps Duedate; a null name makes valueOf throw NullPointerException, which
	 * is not caught.
	 */
	public static RepeatFrom getRepeatFrom(String name) {
		RepeatFrom repeatFrom = RepeatFrom.Duedate;
		try {
			repeatFrom = RepeatFrom.valueOf(name);
		} catch (IllegalArgumentException e) {
			// unknown name: keep the Duedate default
		}
		return repeatFrom;
	}

	public static RepeatFrom getRepeatFrom(int repeatFromValue) {
		RepeatFrom repeat = RepeatFrom.Duedate;
		for (RepeatFrom p : RepeatFrom.values()) {
			if (p.value == repeatFromValue) {
				repeat = p;
				break;
			}
		}
		return repeat;
	}
}
