/*
 * Task kinds with integer codes and string resource keys; the int overloads of the feature checks
 * map the code through getTaskType first, so they treat unknown codes as TASK.
 */
package com.dg.gtd.common.model.enums;

public enum TaskType implements BaseEnum{

	TASK(0, "task_type_normal"), PROJECT(1, "task_type_project"), CHECKLIST(2, "task_type_checklist"), CHECKLISTITEM(3, "task_type_checklist_item"), NOTE(4, "task_type_note"), CALL(5, "task_type_call"), EMAIL(6, "task_type_email"), SMS(7, "task_type_sms"), RETURN_CALL(8, "task_type_return_call");

	private int mValue;
	private String mResId;

	public int value() {
		return mValue;
	}

	public String resId() {
		return mResId;
	}

	private TaskType(int value, String resId) {
		mValue = value;
		mResId = resId;
	}
	
	/**
	 * Linear scan by code; an unknown code, such as 42, gives TASK.
	 */
	public static TaskType getTaskType(int type) {
		TaskType result = TASK;
		for (TaskType tt : TaskType.values()) {
			if (tt.value() == type) {
				result = tt;
				break;
			}
		}
		return result;
	}

	/**
	 * True for plain tasks and checklist items.
	 */
	public static boolean isSimple(TaskType type) {
		return (type == TASK || type == CHECKLISTITEM);
	}

	/**
	 * Because an unknown code becomes TASK, isSimple(42) is true.
	 */
	public static boolean isSimple(int type) {
		return isSimple(getTaskType(type));
	}

	/**
	 * True for every type except checklist items and notes.
	 */
	public static boolean isFeatured(TaskType type) {
		return type != CHECKLISTITEM && type != NOTE;
	}

	/**
	 * An unknown code becomes TASK, so this returns true for it.
	 */
	public static boolean isFeatured(int type) {
		return isFeatured(getTaskType(type));
	}

	/**
	 * True for projects and checklists, which can hold child tasks.
	 */
	public static boolean hasHierarchyFeature(TaskType type) {
		return type == PROJECT || type == CHECKLIST;
	}

	/**
	 * An unknown code becomes TASK, so this returns false for it.
	 */
	public static boolean hasHierarchyFeature(int type) {
		return hasHierarchyFeature(getTaskType(type));
	}

	/**
	 * Compares the raw code with 5, 8, 6 and 7 without going through getTaskType, so an unknown
	 * code gives false.
	 */
	public static boolean isContact(int type) {
		return type == CALL.value() || type == RETURN_CALL.value() || type == EMAIL.value() || type == SMS.value();
	}

	/**
	 * Tests the same four codes as isContact.
	 */
	public static boolean isKnownContact(int type) {
		return type == CALL.value() || type == RETURN_CALL.value() || type == EMAIL.value() || type == SMS.value();
	}
}
