package com.dg.gtd.common.model.enums;

public enum GoalLevel implements BaseEnum{
	Lifelong(0),
	LongTerm(1),
	ShortTerm(2);

	@Override
	public int value() {
		return _statusValue;
	}

	private int _statusValue;

	private GoalLevel(int priorityValue) {
		_statusValue = priorityValue;
	}
	
	/**
	 * Unknown codes fall back to Lifelong (0), so 7 gives Lifelong.
	 */
	public static GoalLevel getGoalLevel(int priorityValue) {
		GoalLevel priority = GoalLevel.Lifelong;
		for(GoalLevel p : GoalLevel.values()) {
			if(p.value()==priorityValue) {
				priority = p;
				break;
			}
		}
		return priority;
	}
}
