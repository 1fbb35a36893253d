/*
 * Goal horizons with integer codes 0 to 2, looked up from a stored code.
 */
package com.dg.gtd.common.model.enums;

public enum GoalLevel implements BaseEnum{
	Lifelong(0),
	LongTerm(1),
	ShortTerm(2);

	@Override
	public int value() {
		return _levelValue;
	}

	private int _levelValue;

	private GoalLevel(int levelValue) {
		_levelValue = levelValue;
	}
	
	/**
	 * Codes outside 0 to 2 fall back to Lifelong.
	 */
	public static GoalLevel getGoalLevel(int levelValue) {
		GoalLevel level = GoalLevel.Lifelong;
		for(GoalLevel l : GoalLevel.values()) {
			if(l.value()==levelValue) {
				level = l;
				break;
			}
		}
		return level;
	}
}
