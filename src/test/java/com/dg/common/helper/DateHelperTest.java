/*
 * Pins down DateHelper's repeat arithmetic by feeding it a fixed due date and rule texts, then
 * comparing against dates built the same way at 10:00 local time. Most cases repeat from the due
 * date; one repeats from completion and so builds its expected value from the current day. The
 * last test shows setHideUntilDate reading the task's due date and hide option and writing
 * hideUntil back onto the task.
 */
package com.dg.common.helper;

import static org.junit.Assert.assertEquals;

import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.RepeatFrom;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The next date of a repeating task, and the hide-until date from the hide option. */
public class DateHelperTest {

    private static final int FROM_DUE = RepeatFrom.Duedate.value();

    /** Thursday 15 January 2026, 10:00 local time. */
    private static long due() {
        return at(2026, Calendar.JANUARY, 15);
    }

    private static long at(int year, int month, int day) {
        // Every date is built at 10:00 local time, so expected and actual values differ only in
        // the day and stay comparable in any default time zone.
        return new GregorianCalendar(year, month, day, 10, 0).getTimeInMillis();
    }

    @Test
    public void repeatRulesFromTheDueDate() {
        assertEquals(at(2026, Calendar.JANUARY, 16), DateHelper.getNextOccurence(due(), "Daily", FROM_DUE));
        assertEquals(at(2026, Calendar.FEBRUARY, 15), DateHelper.getNextOccurence(due(), "Monthly", FROM_DUE));
        assertEquals(at(2027, Calendar.JANUARY, 15), DateHelper.getNextOccurence(due(), "Yearly", FROM_DUE));
        // Counting from Thursday the 15th, every 3 days gives the 18th and every 2 weeks gives 15
        // + 14 = 29.
        assertEquals(at(2026, Calendar.JANUARY, 18), DateHelper.getNextOccurence(due(), "Every 3 days", FROM_DUE));
        assertEquals(at(2026, Calendar.JANUARY, 29), DateHelper.getNextOccurence(due(), "Every 2 weeks", FROM_DUE));
        // The month after starts on a Sunday, so its first Tuesday is 1 + (3 - 1 + 7) % 7 = 3 and
        // its second is 3 + 7 = 10.
        assertEquals(at(2026, Calendar.FEBRUARY, 10), DateHelper.getNextOccurence(due(), "The 2nd Tue of each month", FROM_DUE));
        // Skipping a month lands on March, which also starts on a Sunday, so its second Tuesday is
        // again the 10th.
        assertEquals(at(2026, Calendar.MARCH, 10), DateHelper.getNextOccurence(due(), "The 2nd Tue every 2 months", FROM_DUE));
        // From Thursday the 15th the next listed weekday is Monday the 19th, since Friday through
        // Sunday are not listed.
        assertEquals(at(2026, Calendar.JANUARY, 19), DateHelper.getNextOccurence(due(), "Every Mon, Wed", FROM_DUE));
        // The 31st still lies after the 15th, so the last day of the current month is chosen
        // rather than that of the next month.
        assertEquals(at(2026, Calendar.JANUARY, 31), DateHelper.getNextOccurence(due(), "Last day of every month", FROM_DUE));

        // the every-N-months form rebuilt for one month reads as the each-month form, and still keeps one month
        OnTheXDHelper oneMonth = OnTheXDHelperFactory.getInstance("The 2nd Tue every 1 months");
        String rebuilt = oneMonth.rebuildValue();
        assertEquals("The 2nd Tue of each month", rebuilt);
        assertEquals("1", oneMonth.getMonths());
    }

    @Test
    public void businessDaysAndWeekendsSkipTheOtherDays() {
        // From Friday the 16th the next business day skips the weekend to Monday the 19th, while
        // the next weekend day is the very next day, Saturday the 17th.
        long friday = at(2026, Calendar.JANUARY, 16);
        assertEquals(at(2026, Calendar.JANUARY, 19), DateHelper.getNextOccurence(friday, "BusinessDay", FROM_DUE));
        assertEquals(at(2026, Calendar.JANUARY, 17), DateHelper.getNextOccurence(friday, "Weekend", FROM_DUE));
    }

    @Test
    public void fromCompletionCountsFromTodayAtTheDueTime() {
        // Repeating from completion ignores the due day: the expected value is today plus 7 days,
        // carrying only the due date's 10:00 clock time.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        expected.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(expected.getTimeInMillis(), DateHelper.getNextOccurence(due(), "Weekly", RepeatFrom.Completion.value()));
    }

    @Test
    public void unknownRuleGivesZero() {
        // An unrecognised rule text yields 0 rather than an exception.
        assertEquals(0, DateHelper.getNextOccurence(due(), "Sometimes", FROM_DUE));
    }

    @Test
    public void hideUntilFollowsTheHideOption() {
        Task task = new Task();
        task.setDueDate(due());
        // WeekBeforeDue moves hide-until seven days back from the 15th to the 8th; only the day
        // and month are checked, not the clock time.
        task.setHide(HideUntil.WeekBeforeDue.value());
        DateHelper.setHideUntilDate(task);
        Calendar hideUntil = Calendar.getInstance();
        hideUntil.setTimeInMillis(task.getHideUntil());
        assertEquals(8, hideUntil.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.JANUARY, hideUntil.get(Calendar.MONTH));

        // DontHide sets hideUntil back to 0 even though a date was written just before, so the
        // method overwrites any earlier value.
        task.setHide(HideUntil.DontHide.value());
        DateHelper.setHideUntilDate(task);
        assertEquals(0, task.getHideUntil());
    }
}
