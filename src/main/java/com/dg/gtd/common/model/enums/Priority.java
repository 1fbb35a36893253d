/*
 * Task priorities with integer codes, a higher code meaning a higher priority; None uses -1.
 */
package com.dg.gtd.common.model.enums;

public enum Priority implements BaseEnum {
	TOP(3),
	HIGH(2),
	MED(1),
	LOW(0),
	None(-1);

	@Override
	public int value() {
		return _value;
	}

	private int _value;

	private Priority(int value) {
		_value = value;
	}

	/**
	 * An unknown code, such as 5, gives None.
	 */
	public static Priority getPriority(int mValue) {
		Priority priority = Priority.None;
		for(Priority p : Priority.values()) {
			if (p.value()==mValue) {
				priority = p;
				break;
			}
		}
		return priority;
	}
}
