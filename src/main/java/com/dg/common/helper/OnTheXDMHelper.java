package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OnTheXDMHelper extends OnTheXDHelper {

	private final String	everyWord	= "every";
	private final String	monthsWord	= "months";

	public static final String	DEFAULT	= "The 1st Mon every 2 months";

	public OnTheXDMHelper(String value) {
		super(value);
	}

	/**
	 * Expects five space-separated tokens, as in DEFAULT: "The", "1st", "Mon", "every", "2". A
	 * value not recognised as OnTheXD, or one with fewer tokens, is replaced by DEFAULT.
	 */
	@Override
	protected void splitString() {
		if (Repeat.OnTheXD != Repeat.getRepeat(getValue())) {
			setValue(DEFAULT);
			clear();
		}
		StringTokenizer st = new StringTokenizer(getValue(), " ");
		try {
			setLiteral1(st.nextToken());
			setOrdinal(st.nextToken());
			setDay(st.nextToken());
			// Skips the literal "every".
			st.nextToken();
			setMonths(st.nextToken());
		} catch (NoSuchElementException e) {
			setValue(DEFAULT);
			clear();
		}
	}
	
	@Override
	public String rebuildValue() {
		// A one-month interval is left to the superclass format, whose "of each month" this
		// class's parser would read as months "each", so the one month is set again.
		if("1".equals(getMonths())) {
			super.rebuildValue();
			setMonths("1");
			return getValue();
		}

		setValue(new StringBuilder(getLiteral1()).append(" ").append(
				getOrdinal()).append(" ").append(getDay()).append(" ")
				.append(everyWord).append(" ").append(getMonths()).append(" ")
				.append(monthsWord).toString());

		return getValue();
	}
}
