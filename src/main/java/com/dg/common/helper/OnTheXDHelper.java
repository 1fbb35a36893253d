/*
 * Parses "ordinal weekday of each month" text such as DEFAULT into an ordinal word and a day name.
 * DateHelper uses these in its monthly ordinal-weekday calculation. months gives the step in
 * months between tries and is never set by parsing.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OnTheXDHelper {

	public static final String DEFAULT = "The 1st Mon of each month";

	private String literal1 = "The"; // first literal

	private String ordinal;

	private String day; // the day of the week (mon, tue, ...)
	private final String
			literal2 = "of each month"; // fixed literal

	private String months; // number of months between occurrences

	private String value;
	private boolean isSet = false;

	public OnTheXDHelper(final String value) {
		// Set before setValue because parsing leaves months alone, so it reads "1" unless
		// setMonths changes it.
		this.months = "1";
		setValue(value);
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
		this.isSet = true;

		splitString();
	}

	public String getLiteral1() {
		return this.literal1;
	}

	public void setLiteral1(final String literal1) {
		this.literal1 = literal1;
	}

	public String getOrdinal() {
		return this.ordinal;
	}

	public void setOrdinal(final String ordinal) {
		this.ordinal = ordinal;
	}

	public String getDay() {
		return this.day;
	}

	public void setDay(final String day) {
		this.day = day;
	}

	public String getMonths() {
		return this.months;
	}

	public void setMonths(final String months) {
		this.months = months;
	}

	public void clear() {
		this.isSet = false;
	}

	public boolean isSet() {
		return this.isSet;
	}

	protected void splitString() {
		if (Repeat.OnTheXD != Repeat.getRepeat(this.value)) {
			this.value = DEFAULT;
			this.isSet = false;
		}
		final StringTokenizer st = new StringTokenizer(this.value, " ");
		try {
			this.literal1 = st.nextToken();
			this.ordinal = st.nextToken();
			// Tokens after the third are ignored, so "The 2nd Tue of each month" gives ordinal
			// "2nd" and day "Tue".
			this.day = st.nextToken();
		} catch (final NoSuchElementException e) {
			this.setValue(DEFAULT);
			this.isSet = false;
		}
	}

	public String rebuildValue() {
		// Reparses from the current fields with literal2 appended, so the rebuilt text goes
		// through the same checks as setValue.
		this.setValue(this.getLiteral1() + " " + this.getOrdinal() + " " + this.getDay() + " " + this.literal2);
		return this.getValue();
	}

}
