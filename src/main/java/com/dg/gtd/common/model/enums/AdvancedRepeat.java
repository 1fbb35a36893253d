/*
 * Parses words of a repeat phrase into months, weekdays, ordinals and time units, each held in its
 * own nested enum with a display word. Each static lookup lowercases the token and walks the
 * constants in declaration order, returning the first match or null when none matches. Months,
 * Days and UnitOfTime need the token to end with the constant's name or display word as a whole
 * word, while Ordinal accepts either anywhere in the token. Every value() here returns 0, so these
 * enums carry no numeric code.
 */
package com.dg.gtd.common.model.enums;

public class AdvancedRepeat {

	public enum Months implements BaseEnum{
		Jan("January"), Feb("February"), Mar("March"), Apr("April"), May("May"), Jun("June"), Jul("July"), Aug("August"), Sep("September"), Oct("October"), Nov("November"), Dec("December");

		private String mMonth;
		private static Months defaultValue = Jan;

		Months(String month) {
			mMonth = month;
		}

		public String getMonth() {
			return mMonth;
		}

        public static Months getMonths(String token) {
			Months months = null;
			for (Months mName : values()) {
				// The regex must match the whole lowercased token, so the month must be its last
				// word: "every 3 months in dec" gives Dec, but "dec 5" gives null.
				if (token.toLowerCase().matches(".*\\b"+mName.name().toLowerCase()+"\\b") || token.toLowerCase().matches(".*\\b"+mName.getMonth().toLowerCase()+"\\b")) {
					months = mName;
					break;
				}
			}
			return months;
		}

		@Override
		public int value() {
			return 0;
		}
	}

	public enum Days implements BaseEnum{
		Mon("Monday"), Tue("Tuesday"), Wed("Wednesday"), Thu("Thursday"), Fri("Friday"), Sat("Saturday"), Sun("Sunday");

		private String mDay;
		private static Days defaultValue = Mon;

		Days(String day) {
			mDay = day;
		}

		public String getDay() {
			return mDay;
		}

		public static Days getDays(String token) {
			Days days = null;
			for (Days day : values()) {
				if (token.toLowerCase().matches(".*\\b"+day.name().toLowerCase()+"\\b") || token.toLowerCase().matches(".*\\b"+day.getDay().toLowerCase()+"\\b")) {
					days = day;
					break;
				}
			}
			return days;
		}

		@Override
		public int value() {
			return 0;
		}
	}

	public enum Ordinal implements BaseEnum{
		first("1st"), second("2nd"), third("3rd"), fourth("4th"), fifth("5th"), last("last");

		private String mOrdinal;
		private static Ordinal defaultValue = first;

		Ordinal(String ordinal) {
			mOrdinal = ordinal;
		}

		public String getOrdinal() {
			return mOrdinal;
		}
		
		public static Ordinal getOrdinal(String token) {
			Ordinal ordinal = null;
			for (Ordinal e : values()) {
				// Plain substring test, so "The 1st Mon every 2 months" gives first through "1st";
				// an earlier constant wins over any later ordinal also present.
				if (token.toLowerCase().contains(e.name().toLowerCase()) || token.toLowerCase().contains(e.getOrdinal().toLowerCase())) {
					ordinal = e;
					break;
				}
			}
			return ordinal;
		}

		@Override
		public int value() {
			return 0;
		}
	}

	public enum UnitOfTime implements BaseEnum{
		Day("days"), Week("weeks"), Month("months"), Year("years");

		private String mUnitOfTime;
		private static UnitOfTime defaultValue = Day;

		UnitOfTime(String unitOfTime) {
			mUnitOfTime = unitOfTime;
		}

		public String getUnitOfTime() {
			return mUnitOfTime;
		}

		public static UnitOfTime getUnitOfTime(String token) {
			UnitOfTime unit = null;
			for (UnitOfTime e : values()) {
				if (token.toLowerCase().matches(".*\\b"+e.name().toLowerCase()+"\\b") || token.toLowerCase().matches(".*\\b"+e.getUnitOfTime().toLowerCase()+"\\b")) {
					unit = e;
					break;
				}
			}
			return unit;
		}

		@Override
		public int value() {
			return 0;
		}
	}
}
