/*
 * Carries one task row: the fields Model shares plus every task-specific column, each with a plain
 * getter and setter that does no checks, and Column giving the table column name for each. Links
 * to folder, context, goal and parent are plain longs that default to 0, and tags are held in one
 * string rather than a list. Identity for equals and hashCode rests on the local id alone, so
 * changing any other field leaves a task's place in a hash set or map unchanged.
 */
package com.dg.gtd.common.model;

import com.dg.gtd.common.model.enums.Reminder;

/**
 * A task of the companion app. Folder, context, goal and parent hold local ids; tag holds the local tag ids, each written as |\u00acid|\u00ac.
 */
public class Task extends Model {

	/**
	 * Columns of the companion app's table; value() is the column name.
	 */
	public enum Column {
		ID("_id"),
		UUID("uuid"),
		EXTERNAL_ID("external_id"),
		EXTERNAL_PARENT_ID("external_parent_id"),
		PARENT("parent"),
		CHILDREN("children"),
		TITLE("title"),
		NOTE("note"),
		STATUS("status"),
		STARRED("starred"),
		TYPE("type"),
		PRIORITY("priority"),
		START_DATE("start_date"),
		START_TIME_SET("start_time_set"),
		DUE_DATE("due_date"),
		DUE_DATE_PROJECT("due_date_project"),
		DUE_TIME_SET("due_time_set"),
		DUE_DATE_MODIFIER("due_date_modifier"),
		REMINDER("reminder"),
		ALARM("alarm"),
		REPEAT_NEW("repeat_new"),
		REPEAT_FROM("repeat_from"),
		FOLDER("folder"),
		CONTEXT("context"),
		GOAL("goal"),
		TAG("tag"),
		COMPLETED("completed"),
		CREATED("created"),
		MODIFIED("modified"),
		DELETED("deleted"),
		METAINF("metainf"),
		/**
		 * The column name here and the field that holds it differ (floating against
		 * floatingEvent), so any code pairing columns with fields has to match these two by hand.
		 */
		FLOATING("floating"),
		HIDE("hide"),
		HIDE_UNTIL("hide_until"),
		DURATION("duration");

		private final String name;

		private Column(String name) {
			this.name = name;
		}

		public String value() {
			return name;
		}
	}

	/**
	 * The uuid starts empty, not null.
	 */
	private String uuid = "";
	private long externalParentId;
	private long parent;
	private int children;
	private String note = "";
	private int status;
	private boolean starred;
	private int type;
	private int priority;
	private long startDate;
	private boolean startTimeSet;
	private long dueDate;
	private long dueDateProject;
	private boolean dueTimeSet;
	/**
	 * dueDateModifier and repeat_new start empty, not null, so they read as strings on a new task.
	 */
	private String dueDateModifier = "";
	/**
	 * Starts at Reminder.None, which is -1 rather than 0, because 0 is WhenTaskDue; a default of 0
	 * would read as a reminder at the due time.
	 */
	private long reminder = Reminder.None.value();
	private long alarm;
	private String repeat_new = "";
	private int repeat_from;
	private long folder;
	private long context;
	private long goal;
	/**
	 * An empty string means the task carries no tag ids.
	 */
	private String tag = "";
	private long completed;
	private long created;
	private long deleted;
	/**
	 * Unlike the other string fields, metainf has no initial value, so getMetainf returns null
	 * until it is set and readers must allow for that.
	 */
	private String metainf;
	private int floatingEvent;
	private int hide;
	private long hideUntil;
	private int duration;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getExternalParentId() {
		return externalParentId;
	}

	public void setExternalParentId(long externalParentId) {
		this.externalParentId = externalParentId;
	}

	public long getParent() {
		return parent;
	}

	public void setParent(long parent) {
		this.parent = parent;
	}

	public int getChildren() {
		return children;
	}

	public void setChildren(int children) {
		this.children = children;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public boolean isStartTimeSet() {
		return startTimeSet;
	}

	public void setStartTimeSet(boolean startTimeSet) {
		this.startTimeSet = startTimeSet;
	}

	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}

	public long getDueDateProject() {
		return dueDateProject;
	}

	public void setDueDateProject(long dueDateProject) {
		this.dueDateProject = dueDateProject;
	}

	public boolean isDueTimeSet() {
		return dueTimeSet;
	}

	public void setDueTimeSet(boolean dueTimeSet) {
		this.dueTimeSet = dueTimeSet;
	}

	public String getDueDateModifier() {
		return dueDateModifier;
	}

	public void setDueDateModifier(String dueDateModifier) {
		this.dueDateModifier = dueDateModifier;
	}

	public long getReminder() {
		return reminder;
	}

	public void setReminder(long reminder) {
		this.reminder = reminder;
	}

	public long getAlarm() {
		return alarm;
	}

	public void setAlarm(long alarm) {
		this.alarm = alarm;
	}

	public String getRepeat_new() {
		return repeat_new;
	}

	public void setRepeat_new(String repeat_new) {
		this.repeat_new = repeat_new;
	}

	public int getRepeat_from() {
		return repeat_from;
	}

	public void setRepeat_from(int repeat_from) {
		this.repeat_from = repeat_from;
	}

	public long getFolder() {
		return folder;
	}

	public void setFolder(long folder) {
		this.folder = folder;
	}

	public long getContext() {
		return context;
	}

	public void setContext(long context) {
		this.context = context;
	}

	public long getGoal() {
		return goal;
	}

	public void setGoal(long goal) {
		this.goal = goal;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getCompleted() {
		return completed;
	}

	public void setCompleted(long completed) {
		this.completed = completed;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getDeleted() {
		return deleted;
	}

	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}

	public String getMetainf() {
		return metainf;
	}

	public void setMetainf(String metainf) {
		this.metainf = metainf;
	}

	public int getFloatingEvent() {
		return floatingEvent;
	}

	public void setFloatingEvent(int floatingEvent) {
		this.floatingEvent = floatingEvent;
	}

	public int getHide() {
		return hide;
	}

	public void setHide(int hide) {
		this.hide = hide;
	}

	public long getHideUntil() {
		return hideUntil;
	}

	public void setHideUntil(long hideUntil) {
		this.hideUntil = hideUntil;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Tasks are the same task when their local ids are.
	 */
	@Override
	public boolean equals(Object other) {
		// Compares getId() and nothing else, so two tasks with the same id are equal whatever
		// their other fields hold. Two new tasks both still at id 0 are therefore equal, and a set
		// keeps only one of them. A null or non-Task argument fails instanceof and gives false.
		return other instanceof Task && ((Task) other).getId() == getId();
	}

	@Override
	public int hashCode() {
		// Hashes the id the way Long does, which keeps hashCode in step with equals. An id of 7
		// gives 7; for ids beyond the int range the high and low 32 bits are XORed together.
		return Long.valueOf(getId()).hashCode();
	}
}
