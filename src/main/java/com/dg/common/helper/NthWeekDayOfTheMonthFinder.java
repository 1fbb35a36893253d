package com.dg.common.helper;

import java.util.Calendar;

/**
 * Finds the day of the month on which the nth given weekday of a month falls.
 */
public class NthWeekDayOfTheMonthFinder {

	private NthWeekDayOfTheMonthFinder() {}

	/**
	 * @param n         1 for the first occurrence, 2 for the second, ...
	 * @param dayOfWeek Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
	 * @param month     Calendar's 0-based month
	 * @param year      the year
	 * @return the day of the month; past the month's last day when the month has no nth such
	 *         weekday (a fifth Monday in a month with four gives 29 or more)
	 */
	public static int findNthWeekDayOfTheMonth(int n, int dayOfWeek, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);
		int firstOccurrence = 1 + (dayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		return firstOccurrence + (n - 1) * 7;
	}
}
