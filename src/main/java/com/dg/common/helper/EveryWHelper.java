/*
 * Parses a weekly repeat such as "Every Mon, Wed" into a leading word and a list of day names for
 * DateHelper. setValue stores the text, marks it set and parses it. Text that Repeat does not
 * classify as EveryW, or that has no tokens, is replaced by DEFAULT and isSet is left false.
 */
package com.dg.common.helper;

import com.dg.gtd.common.model.enums.Repeat;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class EveryWHelper {
	public final static String DEFAULT = "Every Mon";

	private String value;
	private boolean isSet = false;
	private String literal1;
	private String[] days;

	public EveryWHelper(final String value) {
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

	public String[] getDays() {
		return this.days;
	}

	public void setDays(final String[] days) {
		this.days = days;
	}

	public void clear() {
		this.isSet = false;
	}

	public boolean isSet() {
		return this.isSet;
	}

	private void splitString() {
		if (Repeat.EveryW != Repeat.getRepeat(this.value)) {
			this.value = DEFAULT;
			this.isSet = false;
		}
		final StringTokenizer st = new StringTokenizer(this.value, " ");

		try {
			this.literal1 = st.nextToken();

			final List<String> repeatsOn = new ArrayList<String>();
			while (st.hasMoreElements()) {
				final String day = st.nextToken();
				// Each token is cut at its first comma, so "Every Mon, Wed" gives literal1 "Every"
				// and days ["Mon", "Wed"].
				if (!day.contains(",")) {
					repeatsOn.add(day);
				} else {
					repeatsOn.add(day.substring(0, day.indexOf(",")));
				}
			}

			this.days = repeatsOn.toArray(new String[] {});

		} catch (final NoSuchElementException e) {
			this.setValue(DEFAULT);
			this.isSet = false;
		}
	}
}
