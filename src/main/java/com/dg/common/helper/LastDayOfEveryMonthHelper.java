/*
 * Parses "last day of every" repeat text into a month count x and a unit word. setValue stores the
 * text and parses it; text that Repeat does not classify as LastDayOfEveryXM is first replaced by
 * DEFAULT.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

public class LastDayOfEveryMonthHelper {

	// this literal tells that we are looking at a 'last day of every [x] months'
	public final static String LITERAL_1 = "Last day of every ";
	public final static String LITERAL_2 = "month";
	public final static String DEFAULT = "Last day of every month";

	private String value;
	private boolean isSet = false;
	private String literal1 = LITERAL_1;
	private String literal2 = LITERAL_2;
	private int x;

	public LastDayOfEveryMonthHelper(final String value) {
		this.setValue(value);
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

	public String getLiteral2() {
		return this.literal2;
	}

	public void setLiteral2(final String literal2) {
		this.literal2 = literal2;
	}

	public int getX() {
		return this.x;
	}

	public void setX(final int x) {
		this.x = x;
	}

	public void clear() {
		this.isSet = false;
	}

	public boolean isSet() {
		return this.isSet;
	}

	private void splitString() {
		if (Repeat.LastDayOfEveryXM != Repeat.getRepeat(this.value)) {
			this.value = DEFAULT;
			this.isSet = false;
		}
		// split takes a regular expression, and LITERAL_1 has no special characters, so it splits
		// on the exact prefix.
		final String result[] = this.value.split(LITERAL_1);
		try {
			// e.g. "Last day of every 3 months" gives x = 3 and literal2 "months". The plain
			// DEFAULT text skips this branch, and x keeps its current value (0 on a new object).
			if (!result[1].equals(LITERAL_2)) {
				final String temp[] = result[1].split(" ");
				this.x = Integer.valueOf(temp[0]);
				this.literal2 = temp[1];
			}

			this.isSet = true;
		} catch (final NumberFormatException e) {
			this.x = 1;
			this.isSet = true;
		}

	}
}
