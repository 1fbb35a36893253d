package com.dg.common.helper;

public class OnTheXDHelperFactory {
	public static OnTheXDHelper getInstance(final String value) {

		// Empty values and values containing "each month" get the single-month helper. A null
		// value throws NullPointerException at contains.
		if ("".equals(value)){
			return new OnTheXDHelper(value);
		}

		if (value.contains("each month")) {
			return new OnTheXDHelper(value);
		}
		// values without "each month" use the multi-month helper
		return new OnTheXDMHelper(value);
	}

}
