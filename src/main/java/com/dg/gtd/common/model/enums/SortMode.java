/*
 * Orders by which task lists can be sorted.
 */
package com.dg.gtd.common.model.enums;

public enum SortMode {
	duedate,
	startdate,
	priority,
	alphabetical
}
