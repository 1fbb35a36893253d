/*
 * Actions for moving a task into or out of a project or checklist, each with an integer code and a
 * string resource key.
 */
package com.dg.gtd.common.model.enums;

public enum TaskMoveOption {

	SWITCH_TO_PROJECT(0, "menu_switch_to_project"), SWITCH_TO_CHECKLIST(1, "menu_switch_to_checklist"), MOVE_OUT(2, "menu_move_out"), MOVE_OUT_PROJECT(3, "menu_move_out_of_project"), MOVE_OUT_CHECKLIST(4, "menu_move_out_of_checklist"), MOVE_TO_PROJECT(5, "menu_move_to_project"), MOVE_TO_CHECKLIST(6, "menu_move_to_checklist");

	private int mValue;
	private String mResId;

	public int value() {
		return mValue;
	}

	public String resId() {
		return mResId;
	}

	private TaskMoveOption(int value, String resId) {
		mValue = value;
		mResId = resId;
	}


	/**
	 * Maps a code to its option; an unknown code falls back to MOVE_OUT, code 2.
	 */
	public static TaskMoveOption getTaskType(int moveOption) {
		TaskMoveOption result = MOVE_OUT;
		for (TaskMoveOption to : TaskMoveOption.values()) {
			if (to.value() == moveOption) {
				result = to;
				break;
			}
		}
		return result;
	}
}
