/*
 * Kinds of task list the app can show, with a helper that decides whether a list shows child
 * icons.
 */
package com.dg.gtd.common.model.enums;

public enum TaskListType {
	ALL,
	HOTLIST,
	TODAY,
	STARRED,
	INBOX,
	COMPLETED,
	FOLDERS,
	PROJECT,
	CHECKLIST,
	SEARCH,
	GOALS,
	PROJECTS,
	CHECKLISTS,
	OUTLINE,
	RECENTLY_ADDED,
	RECENTLY_MODIFIED,
	ACTIVE_ALARMS;

	/**
	 * True for every constant except PROJECT and CHECKLIST; a null argument gives false.
	 */
	public static boolean isChildIconNeeded(TaskListType listType) {
		return (listType == TaskListType.ALL || listType == TaskListType.HOTLIST || listType == TaskListType.TODAY
				|| listType == TaskListType.STARRED || listType == TaskListType.INBOX || listType == TaskListType.COMPLETED
				|| listType == TaskListType.FOLDERS || listType == TaskListType.SEARCH || listType == TaskListType.GOALS
				|| listType == TaskListType.PROJECTS || listType == TaskListType.CHECKLISTS || listType == TaskListType.RECENTLY_ADDED
				|| listType == TaskListType.RECENTLY_MODIFIED || listType == TaskListType.OUTLINE || listType == TaskListType.ACTIVE_ALARMS);
	}
}
