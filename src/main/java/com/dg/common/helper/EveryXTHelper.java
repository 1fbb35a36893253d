/*
 * Parses "every X units" repeat text into a count and a unit word, which getNextOccurence maps to
 * a Calendar field. The fields are filled only through setValue, which the constructor calls.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class EveryXTHelper {

	public static final String DEFAULT = "Every 1 day";

	private String value;
	private boolean isSet = false;
	/**
	 * This literal tells that we are talking "Every " . . .
	 */
	private String literal;
	private int x;
	private String unitOfTime;

	public EveryXTHelper(final String value) {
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

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(final String literal) {
		this.literal = literal;
	}

	public int getX() {
		return this.x;
	}

	public void setX(final int x) {
		this.x = x;
	}

	public String getUnitOfTime() {
		return this.unitOfTime;
	}

	public void setUnitOfTime(final String unitOfTime) {
		this.unitOfTime = unitOfTime;
	}

	public void clear() {
		this.isSet = false;
	}

	public boolean isSet() {
		return this.isSet;
	}

	private void splitString() {
		if (Repeat.EveryXT != Repeat.getRepeat(this.value)) {
			this.value = DEFAULT;
			this.isSet = false;
		}
		final StringTokenizer st = new StringTokenizer(this.value, " ");
		try {
			this.literal = st.nextToken();
			// e.g. "Every 3 week" gives x = 3 and unitOfTime "week".
			x = Integer.valueOf(st.nextToken());
			unitOfTime = st.nextToken();
		} catch (final NumberFormatException | NoSuchElementException e) {
			// Reparses DEFAULT, giving x = 1 and "day", and then leaves isSet false.
			this.setValue(DEFAULT);
			this.isSet = false;
		}
	}
}
