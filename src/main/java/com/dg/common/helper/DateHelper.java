/*
 * Static calendar utilities for a task manager, all working in the default time zone. They build
 * day boundaries and minute offsets, compute a repeating task's next occurrence, map weekday and
 * month names to indices, and set a task's hide-until time. getNextOccurence is the core: it
 * classifies the repeat string through Repeat and, for some kinds, parses it with EveryXTHelper,
 * EveryWHelper or an OnTheXDHelper from OnTheXDHelperFactory. It then either picks a Calendar
 * field and amount to add, or computes the date in place through the private setNextOccurenceFor
 * methods. Weekday lookups go through getWeekDays, whose Sunday-first US short names line up with
 * Calendar's DAY_OF_WEEK numbers once one is added. No mutable state is shared: each method builds
 * its own Calendar from Calendar.getInstance().
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.AdvancedRepeat;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.RepeatFrom;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DateHelper {

	/**
	 * Date-only formatters for the default locale at short, medium and long styles, created once
	 * when the class loads.
	 */
	public static final DateFormat DFS = DateFormat.getDateInstance(DateFormat.SHORT);
	public static final DateFormat DFM = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final DateFormat DFL = DateFormat.getDateInstance(DateFormat.LONG);

	/**
	 * Patterns for SimpleDateFormat. "E" is the weekday name, "h" is a 1-12 hour with "aa" as the
	 * AM/PM marker, and "k" is a 1-24 hour; each 12 and 24 pair shares one layout in the two clock
	 * styles.
	 */
	public static final String DM12 = "E h:mm aa";
	public static final String DM24 = "E k:mm";
	public static final String DT12 = "E, MMM dd, h:mmaa";
	public static final String DT24 = "E, MMM dd, k:mm";
	public static final String DTDEF = "E, MMM dd";
	public static final String T24 = "kk:mm";
	public static final String T12 = "hh:mm aa";

	/**
	 * Midnight at the start of the current day; getTodayNoon and getTodayEOD below differ only in
	 * the time they set.
	 */
	public static Calendar getToday() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar getTodayNoon() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar getTodayEOD() {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal;
	}

	public static Calendar getTomorrowEOD() {
		return getEOD(1);
	}

	/**
	 * Moves the current date by daysFromNow days and then sets 23:59:59.999. A negative value goes
	 * back, and add carries across month and year ends, so getEOD(-1) is the last millisecond of
	 * yesterday.
	 */
	public static Calendar getEOD(final int daysFromNow) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysFromNow);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal;
	}

	/**
	 * Same day shift as getEOD, but pinned to 00:00:00.000.
	 */
	public static Calendar getBOD(final int daysFromNow) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysFromNow);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Keeps the seconds and milliseconds of ms and adds only whole minutes, e.g. deltaMIN = -15
	 * gives a quarter hour earlier.
	 */
	public static Calendar getDateWithDelta(final long ms, final int deltaMIN) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.add(Calendar.MINUTE, deltaMIN);

		return cal;
	}

	/**
	 * Unlike getDateWithDelta, seconds and milliseconds are zeroed after the shift, giving a
	 * whole-minute time.
	 */
	public static Calendar getNowWithDelta(final int deltaMIN) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, deltaMIN);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Keeps the date of ms, along with its seconds and milliseconds, and replaces only the hour
	 * and minute.
	 */
	public static Calendar getWakeUpTime(final long ms, final int hh, final int mm) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mm);

		return cal;
	}

	/**
	 * hhmm is "hour:minute" in 24-hour form, e.g. "07:30" sets 7:30. A missing part throws
	 * NoSuchElementException and a non-number throws NumberFormatException.
	 */
	public static Calendar getWakeUpTime(final long ms, final String hhmm) {
		final StringTokenizer st = new StringTokenizer(hhmm, ":");
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
		cal.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));

		return cal;
	}

	/**
	 * Computes the next date given a Repeat and the 'from' date. If the Repeat value must fall on a business day (or
	 * a weekend day), the recursive call to this method ensures that only such a day will be given as next
	 * occurence.
	 *
	 * @param refDate
	 *            the starting point. When repeating from the due date (and refDate is set) the next occurrence is
	 *            computed from refDate, otherwise from today at the time of day of refDate.
	 * @return the next occurrence in milliseconds, or 0 if the repeat rule is not recognized
	 */
	public static long getNextOccurence(final long refDate, final String repeat, final int repeatFrom) {
		final Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(refDate);

		int field = 0;
		int amount = 0;
		final Repeat enumRepeat = Repeat.getRepeat(repeat);
		// Counting from the due date needs a real date, so with refDate 0 the today-based branch
		// is taken.
		final boolean repeatIsDueDateDerived = repeatFrom == RepeatFrom.Duedate.value() && (refDate > 0);
		Calendar refCal = null;

		if (repeatIsDueDateDerived) {
			refCal = Calendar.getInstance();
			refCal.setTimeInMillis(refDate);
		} else {
			// Today's date at refDate's hour and minute, with seconds and milliseconds zero.
			refCal = getToday();
			refCal.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
			refCal.set(Calendar.MINUTE, temp.get(Calendar.MINUTE));
		}

		// BusinessDay and Weekend step one day at a time; the check after the add below skips days
		// of the wrong kind.
		if (enumRepeat == Repeat.Daily || enumRepeat == Repeat.BusinessDay || enumRepeat == Repeat.Weekend) {
			field = Calendar.DAY_OF_YEAR;
			amount = 1;
		} else if (enumRepeat == Repeat.Weekly) {
			field = Calendar.DAY_OF_YEAR;
			amount = 7;
		} else if (enumRepeat == Repeat.Biweekly) {
			field = Calendar.DAY_OF_YEAR;
			amount = 14;
		} else if (enumRepeat == Repeat.Monthly) {
			// Calendar.add clamps month ends, so a monthly task due 31 January moves to 28 or 29
			// February.
			field = Calendar.MONTH;
			amount = 1;
		} else if (enumRepeat == Repeat.Bimonthly) {
			field = Calendar.MONTH;
			amount = 2;
		} else if (enumRepeat == Repeat.Quarterly) {
			field = Calendar.MONTH;
			amount = 3;
		} else if (enumRepeat == Repeat.Semiannually) {
			field = Calendar.MONTH;
			amount = 6;
		} else if (enumRepeat == Repeat.Yearly) {
			field = Calendar.YEAR;
			amount = 1;
		} else if (enumRepeat == Repeat.EveryXT) {
			// The count x and the unit come from text such as "Every 3 week". An unknown unit
			// leaves field and amount at 0, so the method returns 0.
			final EveryXTHelper helper = new EveryXTHelper(repeat);
			amount = helper.getX();
			final AdvancedRepeat.UnitOfTime uot = AdvancedRepeat.UnitOfTime.getUnitOfTime(helper.getUnitOfTime());
			if (uot == AdvancedRepeat.UnitOfTime.Day) {
				field = Calendar.DAY_OF_YEAR;
			} else if (uot == AdvancedRepeat.UnitOfTime.Week) {
				field = Calendar.WEEK_OF_YEAR;
			} else if (uot == AdvancedRepeat.UnitOfTime.Month) {
				field = Calendar.MONTH;
			} else if (uot == AdvancedRepeat.UnitOfTime.Year) {
				field = Calendar.YEAR;
			} else {
				field = 0;
				amount = 0;
			}
		} else if (enumRepeat == Repeat.OnTheXD) {
			// the date is computed in place, nothing is added afterwards
			field = Calendar.MONTH;
			// field stays MONTH with amount 0 so that the zero check below passes and the add
			// after it changes nothing.
			amount = 0;
			final OnTheXDHelper helper = OnTheXDHelperFactory.getInstance(repeat);
			final Calendar start_temp = Calendar.getInstance();  // a fixed reference date the result must be after
			// start_temp is a copy, so moving refCal month by month in the recursion leaves this
			// lower bound fixed.
			start_temp.setTimeInMillis(refCal.getTimeInMillis());
			setNextOccurenceForOnTheXD(start_temp, refCal, helper, Calendar.MONTH);
		} else if (enumRepeat == Repeat.EveryW) {
			field = Calendar.MONTH;
			amount = 0;
			if (repeatIsDueDateDerived) {
				refCal.add(Calendar.DAY_OF_YEAR, 1);
			} else {
				refCal.add(Calendar.DAY_OF_YEAR, 1); // +1 day will avoid todays day match
			}
			// Walks refCal forward a day at a time until its weekday is one listed in the repeat
			// string, so the result is the next listed weekday after the reference day.
			final EveryWHelper helper = new EveryWHelper(repeat);
			setNextOccurenceForEveryW(refCal, helper);
		} else if (enumRepeat == Repeat.LastDayOfEveryXM) {
			field = Calendar.MONTH;
			amount = 0;
			// Example: from 10 April the last day is 30 April, which is after the 10th and is
			// kept. From 30 April, 30 is not after 30, so 31 May is taken instead.
			refCal.set(Calendar.DAY_OF_MONTH, refCal.getActualMaximum(Calendar.DAY_OF_MONTH)); // last day

			if (repeatIsDueDateDerived) { // if the lastDay of the month is not after the start date,
										  // then set lastDay of next month
				if (refCal.get(Calendar.DAY_OF_MONTH) <= temp.get(Calendar.DAY_OF_MONTH)) {
					refCal.add(Calendar.MONTH, 1);
					refCal.set(Calendar.DAY_OF_MONTH, refCal.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
			} else {
				// Without a due date, the comparison uses today's day of the month rather than
				// refDate's.
				if (refCal.get(Calendar.DAY_OF_MONTH) <= getToday().get(Calendar.DAY_OF_MONTH)) {
					refCal.add(Calendar.MONTH, 1);
					refCal.set(Calendar.DAY_OF_MONTH, refCal.getActualMaximum(Calendar.DAY_OF_MONTH));
				}
			}
		}

		// Reached when the repeat string matches no branch, or when EveryXT has an unknown unit; 0
		// means there is no next occurrence.
		if (field == 0 && amount == 0) {
			return 0;
		}

		refCal.add(field, amount);

		final boolean isBD = enumRepeat == Repeat.BusinessDay
				&& (refCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || refCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		final boolean isWE = enumRepeat == Repeat.Weekend
				&& (refCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && refCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
		if (isBD || isWE) {
			// Recurses from the candidate in due-date mode, so the next step starts from it. For
			// example, a business-day task after Friday lands on Saturday, then Sunday, then
			// Monday, which is returned.
			return getNextOccurence(refCal.getTimeInMillis(), repeat, RepeatFrom.Duedate.value());
		}

		return refCal.getTimeInMillis();
	}

	/**
	 * Sets nextRepeatDate to the ordinal weekday of its month, such as the 2nd Tue or the last
	 * Fri. While that date is not later than start_temp, it moves on helper.getMonths() months and
	 * tries again; nextRepeatDate is changed in place.
	 */
	private static void setNextOccurenceForOnTheXD(final Calendar start_temp, Calendar nextRepeatDate,
			final OnTheXDHelper helper, final int monthField) {

		// getOrdinalDayOfWeek counts from 0 with Sunday first, so adding one gives Calendar's
		// DAY_OF_WEEK value; e.g. "Tue" gives 2 + 1 = Calendar.TUESDAY.
		final int ordinalDayOfWeek = getOrdinalDayOfWeek(false, helper.getDay()) + 1;  // US.getWeekdays[0] is missing
		final AdvancedRepeat.Ordinal enumOrdinal = AdvancedRepeat.Ordinal.getOrdinal(helper.getOrdinal());
		int dayOfTheMonth = 0;
		if (enumOrdinal == AdvancedRepeat.Ordinal.last) {
			dayOfTheMonth = getLastOccurrenceOfTheMonth(nextRepeatDate, ordinalDayOfWeek);
		} else {
			dayOfTheMonth = NthWeekDayOfTheMonthFinder.findNthWeekDayOfTheMonth(enumOrdinal.ordinal()+1,
					ordinalDayOfWeek,
					nextRepeatDate.get(Calendar.MONTH),
					nextRepeatDate.get(Calendar.YEAR));

			// An ordinal past the month's end, such as a fifth weekday in a month that has only
			// four, falls back to the last such weekday.
			if (dayOfTheMonth > nextRepeatDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				dayOfTheMonth = getLastOccurrenceOfTheMonth(nextRepeatDate, ordinalDayOfWeek);
			}
		}

		nextRepeatDate.set(Calendar.DAY_OF_MONTH, dayOfTheMonth);

		if (nextRepeatDate.getTimeInMillis() <= start_temp.getTimeInMillis()) {
			// helper.getMonths() has to be an integer string, otherwise parseInt throws
			// NumberFormatException.
			nextRepeatDate.add(monthField, Integer.parseInt(helper.getMonths()));
			setNextOccurenceForOnTheXD(start_temp, nextRepeatDate, helper, monthField);
		}
	}

	/**
	 * Advances from one day at a time until its DAY_OF_WEEK equals a day in helper.getDays(). Each
	 * day name has to equal a short US name such as "Mon" exactly, because indexOf is
	 * case-sensitive and a miss yields 0, which matches no weekday.
	 */
	private static void setNextOccurenceForEveryW(final Calendar from, final EveryWHelper helper) {
		final String[] tempWeekDays = getWeekDays(false, Locale.US, true);
		final List<String> weekdays = new LinkedList<String>();
		for (final String temp : tempWeekDays) {
			weekdays.add(temp);
		}

		boolean found = false;
		final String[] repeatsOn = helper.getDays();

		while (!found) {
			for (final String day : repeatsOn) {
				// The Sunday-first index plus one equals the Calendar constant, e.g. "Wed" is at 3
				// and Calendar.WEDNESDAY is 4.
				final int ordinalDayOfWeek = weekdays.indexOf(day) + 1;
				if (from.get(Calendar.DAY_OF_WEEK) == ordinalDayOfWeek) {
					found = true;
					break;
				}
			}

			if (!found) {
				from.add(Calendar.DAY_OF_YEAR, 1);
				found = false;
			}
		}
	}

	/**
	 * Returns the index of the first name that dayOfWeek starts with, ignoring case. "Wednesday"
	 * and "wed" both give 3 in Sunday-first order; with no match the result stays 0.
	 */
	public static int getOrdinalDayOfWeek(final boolean startWithMonday, final String dayOfWeek) {
		final String[] dows = getWeekDays(startWithMonday, Locale.US, true);
		int pos = 0;
		for (int i = 0; i < dows.length; i++) {
			if (dayOfWeek.toLowerCase().startsWith(dows[i].toLowerCase())) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	/**
	 * Reorders the DateFormatSymbols weekday names into a 0-based array of seven that starts on
	 * Sunday or Monday. In the source array the names sit at Calendar's indices 1 to 7, after an
	 * empty entry 0.
	 */
	public static String[] getWeekDays(final boolean startWithMonday, final Locale pLocale, boolean abbreviated) {
		DateFormatSymbols dfs = new DateFormatSymbols(pLocale);

		String[] tempdows = null;
		if (abbreviated) {
			tempdows = dfs.getShortWeekdays();
		} else {
			tempdows = dfs.getWeekdays();
		}
		final String[] dows = new String[7];

		int startDay = Calendar.SUNDAY;
		if (startWithMonday) {
			startDay = Calendar.MONDAY;
		}

		int j = 0;
		// Takes entries from startDay to the end, then those below it. A Monday start takes
		// indices 2 to 7 (Mon to Sat), skips the empty index 0 and appends index 1 (Sun).
		for (int i = startDay; i < tempdows.length; i++) {
			if (tempdows[i] != null && tempdows[i].trim().length() > 0) {
				dows[j] = tempdows[i];
				j++;
			}
		}

		for (int i = 0; i < startDay; i++) {
			if (tempdows[i] != null && tempdows[i].trim().length() > 0) {
				dows[j] = tempdows[i];
				j++;
			}
		}

		return dows;
	}

	/**
	 * Month names in Calendar.MONTH order for the given locale.
	 */
	public static String[] getMonths(final Locale pLocale, final boolean abbreviated) {
		final DateFormatSymbols dfs = new DateFormatSymbols(pLocale);
		if (abbreviated) {
			return dfs.getShortMonths();
		} else {
			return dfs.getMonths();
		}
	}

	/**
	 * Index of the first short US month name that month starts with, ignoring case, following
	 * Calendar.MONTH numbering; e.g. "March" gives 2.
	 */
	public static int getOrdinalMonthOfYear(final String month) {
		final String[] abbrMths = getMonths(Locale.US, true);
		int pos = 0;
		for (int i = 0; i < abbrMths.length; i++) {
			if (month.toLowerCase().startsWith(abbrMths[i].toLowerCase())) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	/**
	 * Moves targetCal itself to the last given weekday of its month and returns that day of the
	 * month; ordinalDayOfWeek is a Calendar.DAY_OF_WEEK value. Example: if the last week of a
	 * 30-day month starts Sunday the 28th, Friday falls on the 3rd of the next month, and one week
	 * back gives the 26th.
	 */
	public static int getLastOccurrenceOfTheMonth(final Calendar targetCal, final int ordinalDayOfWeek) {

		final int currentMonth = targetCal.get(Calendar.MONTH);
		targetCal.set(Calendar.WEEK_OF_MONTH, targetCal.getActualMaximum(Calendar.WEEK_OF_MONTH));
		targetCal.set(Calendar.DAY_OF_WEEK, ordinalDayOfWeek);
		// the last week may spill over into the next month: go back one week
		if (targetCal.get(Calendar.MONTH) != currentMonth) {
			targetCal.add(Calendar.WEEK_OF_YEAR, -1);
		}

		return targetCal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * True only for exactly five days that include mon to fri, matched as substrings of the
	 * lower-cased value.
	 */
	public static boolean isBusinessDay(final EveryWHelper helper) {
		final String days = helper.getValue().toLowerCase();

		return (helper.getDays().length == 5 && days.contains("mon") && days.contains("tue") && days.contains("wed")
				&& days.contains("thu") && days.contains("fri")) ? true : false;
	}

	/**
	 * Same test as isBusinessDay, for exactly two days that include sat and sun.
	 */
	public static boolean isWeekend(final EveryWHelper helper) {
		final String days = helper.getValue().toLowerCase();

		return (helper.getDays().length == 2 && days.contains("sat") && days.contains("sun")) ? true : false;
	}

	/**
	 * Set the time to 00:00:000;
	 */
	public static void keepOnlyDate(final Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Compares calendar dates, so 00:01 and 23:59 of one day match, while two instants a minute
	 * apart across midnight do not.
	 */
	public static boolean isSameDay(final long day1, final long day2) {
		final Calendar day1Cal = Calendar.getInstance();
		day1Cal.setTimeInMillis(day1);
		final Calendar day2Cal = Calendar.getInstance();
		day2Cal.setTimeInMillis(day2);
		return (day1Cal.get(Calendar.YEAR) == day2Cal.get(Calendar.YEAR)
				&& (day1Cal.get(Calendar.MONTH) == day2Cal.get(Calendar.MONTH)
						&& (day1Cal.get(Calendar.DAY_OF_YEAR) == day2Cal.get(Calendar.DAY_OF_YEAR))));
	}

	/**
	 * Derives hideUntil from the task's hide option. GivenDate keeps the stored value and DontHide
	 * clears it; the other options count back from the due date or the start date.
	 */
	public static void setHideUntilDate(final Task task) {
		final HideUntil enumerator = HideUntil.getHideUntil(task.getHide());
		switch (enumerator){
			case GivenDate:
				// hideUntil is left unchanged
				break;
			case DontHide:
				task.setHideUntil(0);
				break;
			default:
				{
					task.setHideUntil(0);
					final Calendar cal = Calendar.getInstance();

					// This block runs before the start-date block, so when both dates are set the
					// start-date block's value is stored last.
					if (task.getDueDate() > 0) {
						if (task.getHide() == HideUntil.TaskIsDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
						} else if (task.getHide() == HideUntil.DayBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.DAY_OF_YEAR, -1);
						} else if (task.getHide() == HideUntil.WeekBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.WEEK_OF_YEAR, -1);
						} else if (task.getHide() == HideUntil.OneMonthBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -1);
						} else if (task.getHide() == HideUntil.TwoMonthsBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -2);
						} else if (task.getHide() == HideUntil.ThreeMonthsBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -3);
						} else if (task.getHide() == HideUntil.FourMonthsBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -4);
						} else if (task.getHide() == HideUntil.FiveMonthsBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -5);
						} else if (task.getHide() == HideUntil.SixMonthsBeforeDue.value()) {
							cal.setTimeInMillis(task.getDueDate());
							cal.add(Calendar.MONTH, -6);
						}

						task.setHideUntil(cal.getTimeInMillis());
					}

					if (task.getStartDate() > 0) {
						if (task.getHide() == HideUntil.StartDate.value()) {
							cal.setTimeInMillis(task.getStartDate());
						} else if (task.getHide() == HideUntil.DayBeforeStartDate.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.DAY_OF_YEAR, -1);
						} else if (task.getHide() == HideUntil.WeekBeforeStartDate.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.WEEK_OF_YEAR, -1);
						} else if (task.getHide() == HideUntil.OneMonthBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -1);
						} else if (task.getHide() == HideUntil.TwoMonthsBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -2);
						} else if (task.getHide() == HideUntil.ThreeMonthsBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -3);
						} else if (task.getHide() == HideUntil.FourMonthsBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -4);
						} else if (task.getHide() == HideUntil.FiveMonthsBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -5);
						} else if (task.getHide() == HideUntil.SixMonthsBeforeStart.value()) {
							cal.setTimeInMillis(task.getStartDate());
							cal.add(Calendar.MONTH, -6);
						}

						task.setHideUntil(cal.getTimeInMillis());
					}
					break;
				}
		}

	}

	/**
	 * roll wraps hour 23 to 0 without changing the date, and a day is added when the rolled hour
	 * is below the current hour. For example, 23:10 with the clock at 22:30 becomes 00:10 of the
	 * next day.
	 */
	public static void rollDate(final Calendar cal) {
		cal.roll(Calendar.HOUR_OF_DAY, true); // adjust hour by one

		if (cal.get(Calendar.HOUR_OF_DAY) < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) { // if still in the PAST
																								// add one day
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/**
	 * Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1; the
	 * result is positive when otherDay is later.
	 */
	public static int getDateDiffInDays(final long oneDay, final long otherDay) {
		final long diffMillis = otherDay - oneDay; // get the time duration in milliseconds by subtracting the 2 times
		final long millisInADay = 86400000; // # of milliseconds in a day = # of seconds * # of minutes * # of hours
											// * #milliseconds
		final long daysDiff = diffMillis / millisInADay; // find the ratio of the amount of time that has passed in
															// milliseconds to the number of milliseconds in a day, to
															// get the number of days between the two times

		return (int) daysDiff;
	}
}
