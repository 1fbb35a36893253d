/*
 * Lets the user pick an automatic sync interval from a dialog, and arms or cancels a one-shot
 * alarm broadcast to DgtToodledoReceiver. The interval in minutes is kept as an int in a private
 * preferences file. onResume reads it to mark the current row, and the row click writes it.
 * scheduleSync turns that many minutes into an alarm time from now. scheduleNextSync re-reads the
 * stored value so a sync can be re-armed without the dialog, and cancelAlarm rebuilds the same
 * intent identity to remove a pending alarm.
 */
package com.dg.gtd.toodledo.schedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.demo.R;
import com.dg.gtd.toodledo.intent.DgtToodledoReceiver;

import java.util.Calendar;

/**
 * The user interface where the user can choose/change automatic synchronization schedule.
 *
 */
public class ScheduleActivity extends Activity
{
    static final String TAG = ScheduleActivity.class.getSimpleName();

    private Intent mIntent;

    /** The interval list, shown on resume and dismissed on pause. */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launching intent is reused as the result intent, so the chosen entry travels back in
        // it; a new empty intent is used only if getIntent returned null.
        mIntent = getIntent();

        if (mIntent == null) {
            mIntent = new Intent();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final SharedPreferences prefs = getSharedPreferences("com.dg.gtd.toodledo.preferences", MODE_PRIVATE);
        // The value is stored as an int but compared as text with the string-array values; a
        // missing key gives 0, so "0" is looked up. Example: a stored 60 becomes "60" and selects
        // the index holding "60".
        String currentSyncInterval = Long.toString(prefs.getInt(getString(R.string.prefs_sync_intervals), 0));
        final String[] entries = getResources().getStringArray(R.array.pref_sync_interval_entries);
        final String[] values = getResources().getStringArray(R.array.pref_sync_interval_values);

        // Identify which row to mark as selected to the adapter.
        int selectedRow = 0;
        // There is no break, so if two values match, the last one wins; with no match, row 0 stays
        // marked.
        for (int i = 0; i < values.length; i++)
        {
            if (currentSyncInterval.equals(values[i]))
            {
                selectedRow = i;
            }
        }

        IntervalAdapter adapter = new IntervalAdapter(this, selectedRow, entries);

        // The dialog is built anew on each resume and cannot be cancelled. It closes only through
        // the close button or a row choice, and both of those finish the activity.
        mDialog = new AlertDialog.Builder(this).setTitle(R.string.prefs_sync_intervals).setCancelable(false)
            .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }).setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position)
                {
                    // Each value must parse as an int, or this throws NumberFormatException.
                    int syncMinutes = Integer.parseInt(values[position]);
                    // A positive interval is stored. Zero or less removes the key, so later reads
                    // here and in scheduleNextSync get the default 0.
                    if (syncMinutes > 0)
                    {
                        prefs.edit().putInt(getString(R.string.prefs_sync_intervals), syncMinutes).commit();
                    }
                    else
                    {
                        prefs.edit().remove(getString(R.string.prefs_sync_intervals)).commit();
                    }

                    // The alarm is armed or cancelled right away with the chosen minutes, not left
                    // for a later scheduleNextSync call.
                    scheduleSync(ScheduleActivity.this, syncMinutes);

                    // The caller receives the display label, not the numeric value.
                    mIntent.putExtra("sync_interval", entries[position]);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }).create();
        mDialog.show();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismissed here so the dialog does not outlive the activity window; onResume builds a new
        // one.
        mDialog.dismiss();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleSync(final Context context, int periodInMinutes)
    {
        // Zero means disabled: any pending alarm is removed and nothing is armed.
        if (periodInMinutes == 0)
        {
            cancelAlarm(context);
            return;
        }

        // First schedule another alarm for the future.
        Intent alarmIntent = new Intent(context, DgtToodledoReceiver.class);
        alarmIntent.setAction("com.dg.intent.action.SYNC_ALARM_ALERT");
        alarmIntent.putExtra("operation", DgtIntent.Operation.SYNC_BACKGROUND.getOperationName());
        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Request code 1, together with this component and action, identifies the alarm;
        // cancelAlarm must build the same combination to match it, and extras play no part in that
        // match.
        int requestCode = 1;

        Calendar calendar = Calendar.getInstance();
        // Example: at 10:00 with 30 minutes, the alarm is set for 10:30 wall-clock time. It fires
        // once, so each further sync needs another call.
        calendar.add(Calendar.MINUTE, periodInMinutes);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same identity, so the new
        // extras apply and only one such alarm exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Pick the most precise alarm call the platform version supports.
        long alarmTime = calendar.getTimeInMillis();
        // Before KitKat, set() is already exact. From KitKat, setExact avoids batching, and from
        // M, setExactAndAllowWhileIdle also fires in Doze idle. @TargetApi only silences the lint
        // check; this runtime test is what guards the newer calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
        else
        {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        Log.d(TAG, "Next automatic sync scheduled at " + Utility.formatDateTime(calendar.getTimeInMillis()));
    }

    public static void cancelAlarm(final Context context)
    {
        // Must stay equal to the request code in scheduleSync. The match uses that code plus the
        // intent's component and action, so the absent extras do not matter.
        final int requestCode = 1;
        final Intent alarmIntent = new Intent(context, DgtToodledoReceiver.class);
        alarmIntent.setAction("com.dg.intent.action.SYNC_ALARM_ALERT");
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Removes any alarm whose intent is filterEquals to this one.
        alarmManager.cancel(pendingIntent);

        Log.d(TAG, "Automatic sync disabled");
    }

    public static void scheduleNextSync(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences("com.dg.gtd.toodledo.preferences",
                                                                    Context.MODE_PRIVATE);
        // Defaults to 0 when no interval was saved, which makes scheduleSync cancel the alarm.
        final int intervalInMinutes = prefs.getInt(context.getString(R.string.prefs_sync_intervals), 0);

        scheduleSync(context, intervalInMinutes);
    }
}
