/*
 * Due date kinds, each carrying a string code from "0" to "3".
 */
package com.dg.gtd.common.model.enums;

public enum DueDateModifier {
	DueBy("0"), DueOn("1"), DueAfter("2"), OptionallyOn("3");
	public String value;
	
	private DueDateModifier(String value) {
		this.value = value;
	}
}
