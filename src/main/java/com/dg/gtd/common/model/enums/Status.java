/*
 * Task statuses with integer codes 0 to 10 in declaration order, looked up from a stored code.
 */
package com.dg.gtd.common.model.enums;

public enum Status implements BaseEnum {
	None(0),
	NextAction(1),
	Active(2),
	Planning(3),
	Delegated(4),
	Waiting(5),
	Hold(6),
	Postponed(7),
	Someday(8),
	Canceled(9),
	Reference(10);

	@Override
	public int value() {
		return _statusValue;
	}

	private int _statusValue;

	private Status(int statusValue) {
		_statusValue = statusValue;
	}

	/**
	 * Linear scan; any code outside 0 to 10 gives None.
	 */
	public static Status getStatus(int statusValue) {
		Status status = Status.None;
		for(Status s : Status.values()) {
			if(s.value()==statusValue) {
				status = s;
				break;
			}
		}
		return status;
	}
}
