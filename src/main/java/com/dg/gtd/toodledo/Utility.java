/*
 * Static helpers for the plugin's private preferences file and for time values. They clear the
 * stored sync timestamps or the account credentials, format epoch-millisecond timestamps as local
 * date-time text, and shift a time by a number of minutes.
 */
package com.dg.gtd.toodledo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utility {

	static final String TAG = Utility.class.getSimpleName();

	public static void clearTimestamps(Context context) {
		Log.d(TAG, "clear_timestamps");

		SharedPreferences preferences = context.getSharedPreferences(Constants.PREF_FILE_NAME,
				Context.MODE_PRIVATE);

		// Each key is removed in its own edit and committed at once, so every removal is written
		// to the file before the next starts.
		preferences.edit().remove(Constants.LAST_TASK_SYNC).commit();
		preferences.edit().remove(Constants.LAST_EDIT_TASK).commit();
		preferences.edit().remove(Constants.LAST_DELETE_TASK_SYNC).commit();
		preferences.edit().remove(Constants.LAST_FOLDER_SYNC).commit();
		preferences.edit().remove(Constants.LAST_CONTEXT_SYNC).commit();
		preferences.edit().remove(Constants.LAST_GOAL_SYNC).commit();
		preferences.edit().remove(Constants.LAST_EDIT_GOAL).commit();
		preferences.edit().remove(Constants.LAST_NOTEBOOK_SYNC).commit();
		preferences.edit().remove(Constants.LAST_EDIT_NOTEBOOK).commit();
		preferences.edit().remove(Constants.LAST_DELETE_NOTEBOOK).commit();
	}

	public static void clearCredentials(Context context) {
		Log.d(TAG, "clear_credentials");

		SharedPreferences preferences = context.getSharedPreferences(Constants.PREF_FILE_NAME,
				Context.MODE_PRIVATE);

		// All seven credential keys are removed, among them the three AuthenticatorActivity writes
		// after a successful login.
		preferences.edit().remove(Constants.USERNAME).commit();
		preferences.edit().remove(Constants.USERID).commit();
		preferences.edit().remove(Constants.PASSWORD).commit();
		preferences.edit().remove(Constants.TOKEN).commit();
		preferences.edit().remove(Constants.TOKEN_CREATION).commit();
		preferences.edit().remove(Constants.SESSION_KEY).commit();
		preferences.edit().remove(Constants.ACCOUNT_INFO).commit();
	}

	public static String formatDateTime(long timestamp) {
		// Zero counts as "no time" and gives an empty string. Any other value is formatted as
		// epoch milliseconds, to the minute, in the default time zone.
		return timestamp == 0 ? "" : getSimpleDateFormatInstance("yyyy-MM-dd HH:mm")
				.format(timestamp);
	}

	public static String testFormatDateTime(long timestamp) {

		// Same as formatDateTime, but with seconds in the output.
		return timestamp == 0 ? "" : getSimpleDateFormatInstance("yyyy-MM-dd HH:mm:ss").format(
				timestamp);
	}

	public static SimpleDateFormat getSimpleDateFormatInstance(String format) {
		// A new instance per call means callers never share one, since SimpleDateFormat is not
		// thread-safe. It uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// A non-lenient calendar makes parsing reject out-of-range fields such as minute 61
		// instead of rolling them over.
		sdf.getCalendar().setLenient(false);
		return sdf;
	}

	public static Calendar getDateWithDelta(long t0, int delta) {
		// Calendar.add carries into hours and days and accepts negative deltas. A delta of 90
		// gives t0 plus 1 hour 30 minutes, and -15 gives 15 minutes earlier.
		Calendar dateWithDelta = Calendar.getInstance();
		dateWithDelta.setTimeInMillis(t0);
		dateWithDelta.add(Calendar.MINUTE, delta);
		return dateWithDelta;
	}

}
