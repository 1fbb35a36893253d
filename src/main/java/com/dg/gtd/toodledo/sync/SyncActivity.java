/*
 * Runs a manual sync on screen and shows its progress, failures and completion. onCreate starts a
 * SyncThread with this activity only when the network is connected and NetworkUtilities.syncLock
 * is null. Otherwise it shows one of two blocking dialogs whose only button closes the activity.
 * next updates the screen for each numbered step, showError marks a failed step, and
 * onSyncPostExecute handles the end: it records the sync date, signals a content provider and
 * returns RESULT_OK. Static helpers send operation requests to a utility service in another
 * package, and onSyncPostExecute uses one of them.
 */
package com.dg.gtd.toodledo.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.gtd.exception.KeyExpiredException;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.authenticator.AuthenticatorActivity;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Sync progress activity.
 *
 */
public class SyncActivity extends Activity implements SyncIF
{
    static final String TAG = SyncActivity.class.getSimpleName();
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int NO_CONNECTION = 1;
    private static final int AUTO_SYNC_RUNNING = 2;
    /**
     * Kept in a field because the send button's click handler runs later and reads the failure at
     * click time, so a later showError call replaces what the report contains.
     */
    private Exception exception;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_progress);
        // Connection is checked before the lock, so an offline device gets NO_CONNECTION even
        // while the lock is held.
        if (NetworkUtilities.isConnected(this) == true)
        {
            // A non-null lock blocks a second thread; the user gets the AUTO_SYNC_RUNNING dialog
            // instead.
            if (NetworkUtilities.syncLock == null)
            {
                SyncThread syncThread = new SyncThread(SyncActivity.this);
                syncThread.execute();
            }
            else
            {
                showDialog(AUTO_SYNC_RUNNING);
            }
        }
        else
        {
            showDialog(NO_CONNECTION);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only logs; nothing is released here.
        Log.w(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    /**
     * Nothing is done when the sync starts; the layout set in onCreate stays as it is.
     */
    public void onSyncPreExecute()
    {
    }

    public void onSyncPostExecute()
    {
        // The operation name tells the utility service which date to record; the helper adds the
        // current time as "date".
        updateLastSyncDate(this, "updateLastManualSyncDate");

        // An update with empty values and no selection serves as a signal; its effect is decided
        // by the provider behind this URI.
        getContentResolver().update(Constants.ON_POST_EXECUTE_URI, new ContentValues(), null, null);

        // Hands the launching intent back unchanged with RESULT_OK.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * The step reported runs from 1 to 8. On success, the previous step's sphere turns green
     * and this step's turns yellow; step 1 has no previous sphere. On failure, this step's sphere
     * turns red and e's message is shown, so e must then be non-null or getMessage throws
     * NullPointerException. Any other step changes nothing.
     */
    public void next(int step, boolean ok, Exception e)
    {
        switch (step)
        {
            case 1:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Token...");
                    ((ImageView) findViewById(R.id.pr1)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Token... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr1)).setImageResource(R.drawable.sphere_red);
                }
                break;
            // Example: step 2 with ok true shows "Account Info...", turns pr1 green and turns
            // pr2 yellow.
            case 2:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Account Info...");
                    ((ImageView) findViewById(R.id.pr1)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr2)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step))
                        .setText("Account Info... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr2)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 3:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Preparation...");
                    ((ImageView) findViewById(R.id.pr2)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr3)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step))
                        .setText("Preparation... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr3)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 4:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Folders...");
                    ((ImageView) findViewById(R.id.pr3)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr4)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Folders... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr4)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 5:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Contexts...");
                    ((ImageView) findViewById(R.id.pr4)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr5)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step))
                        .setText("Contexts... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr5)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 6:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Goals...");
                    ((ImageView) findViewById(R.id.pr5)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr6)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step))
                        .setText("Goals... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr6)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 7:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Tasks...");
                    ((ImageView) findViewById(R.id.pr6)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr7)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Tasks... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr7)).setImageResource(R.drawable.sphere_red);
                }
                break;
            case 8:
                if (ok)
                {
                    ((TextView) findViewById(R.id.current_step)).setText("Notebook...");
                    ((ImageView) findViewById(R.id.pr7)).setImageResource(R.drawable.sphere_green);
                    ((ImageView) findViewById(R.id.pr8)).setImageResource(R.drawable.sphere_yellow);
                }
                else
                {
                    ((TextView) findViewById(R.id.current_step))
                        .setText("Notebook... Error occurred:\n" + e.getMessage());
                    ((ImageView) findViewById(R.id.pr8)).setImageResource(R.drawable.sphere_red);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the step red through next, then adds a hint and a button action chosen by the
     * exception type, so e must not be null here either. The status text written by next is read
     * back and extended below, so next has to run first. acntInfo may be null; only the generic
     * report reads it.
     */
    public void showError(int step, Exception e, final AccountInfo acntInfo)
    {
        exception = e;
        next(step, false, e);

        // Network failure: the send button is hidden and advice to try another connection is
        // appended to the status.
        if (e instanceof IOException)
        {
            findViewById(R.id.btn_send).setVisibility(View.GONE);
            String status = ((TextView) findViewById(R.id.current_step)).getText().toString();
            String message = getString(R.string.use_different_connection);
            ((TextView) findViewById(R.id.current_step)).setText(status + "\n\n" + message);
        }
        else if (e instanceof KeyExpiredException)
        {
            // Expired key: the advice to log in again is appended, and the send button is
            // relabelled to open the login screen.
            String status = ((TextView) findViewById(R.id.current_step)).getText().toString();
            String message = getString(R.string.reloginRequired);
            ((TextView) findViewById(R.id.current_step)).setText(status + "\n\n" + message);
            ((Button) findViewById(R.id.btn_send)).setText("Relogin");
            // Starts AuthenticatorActivity and then hides the button, so it cannot be pressed
            // again on this screen.
            findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(SyncActivity.this, AuthenticatorActivity.class);
                    startActivity(i);
                    findViewById(R.id.btn_send).setVisibility(View.GONE);
                }
            });
        }
        else
        {
            // Any other failure: the send button composes an error report to send by email.
            findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    StringBuilder errorMessage = new StringBuilder();
                    // The report holds the version code and name, a PRO line when account info
                    // exists, the SDK and device fields, the current status text, and then the
                    // stack trace of the stored exception.
                    errorMessage.append("DGT Toodledo version=")
                        .append(IntentUtility.getCurrentVersion(SyncActivity.this)).append("-")
                        .append(IntentUtility.getCurrentVersionName(SyncActivity.this)).append("\n");

                    // The PRO line is left out when no account info was passed.
                    if (acntInfo != null)
                    {
                        errorMessage.append("PRO=").append(acntInfo.isPro()).append("\n");
                    }

                    errorMessage.append("SDK=")
                        .append(Build.VERSION.SDK_INT)
                        .append(", Device=")
                        .append(Build.DEVICE)
                        .append(", Manufacturer=")
                        .append(Build.MANUFACTURER)
                        .append(", Model=")
                        .append(Build.MODEL)
                        .append("\n\n")
                        .append(((TextView) findViewById(R.id.current_step)).getText().toString())
                        .append("\n\n")
                        .append(getStackTrace(exception));

                    // ACTION_SEND with text/plain and a chooser lets the user pick any app that
                    // can send it; the recipient comes from a string resource.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.dgtale)});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.error_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorMessage.toString());
                    emailIntent.setType("text/plain");
                    startActivity(Intent.createChooser(emailIntent, "Email"));
                }
            });
        }

        // Close finishes without setResult, so the caller sees the default RESULT_CANCELED.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Made visible at the end of every error path, after both buttons are set up.
        findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Activity.showDialog(int) reaches this method with null args. Each known id gets a dialog
        // that cannot be cancelled and whose only button finishes the activity.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id)
        {
            case NO_CONNECTION:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.no_connection))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.use_different_connection))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            SyncActivity.this.finish();
                        }
                    });
                dialog = builder.create();
                break;
            case AUTO_SYNC_RUNNING:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.autosync_running_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.autosync_running_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            SyncActivity.this.finish();
                        }
                    });
                dialog = builder.create();
                break;
            // Unknown ids yield no dialog.
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Captures the full printed trace, including any causes, as text for the email body.
     */
    private String getStackTrace(final Throwable throwable)
    {
        final StringWriter sw = new StringWriter();
        // The trace is written into the StringWriter, whose buffer is returned below.
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * This helper and the two after it each build an intent with the same fixed package and
     * service action, differ in the "operation" extra, and start it through UtilityServiceFactory.
     */
    public static void updateParentDueDate(Context context)
    {
        Intent intent = new Intent();
        intent.setPackage("com.dg.gtd.android.lite");
        intent.setAction("com.dg.gtd.sync.UTILITY_SERVICE");
        intent.putExtra("operation", "updateParentDuedate");
        UtilityServiceFactory usf = new UtilityServiceFactory();
        usf.startService(context, intent);
    }

    public static void updateLastSyncDate(Context context, String operation)
    {
        Intent intent = new Intent();
        intent.setPackage("com.dg.gtd.android.lite");
        intent.setAction("com.dg.gtd.sync.UTILITY_SERVICE");
        intent.putExtra("operation", operation);
        // The time of this call in epoch milliseconds, so the recorded date is when the helper
        // ran, not when the sync began.
        intent.putExtra("date", Calendar.getInstance().getTimeInMillis());
        UtilityServiceFactory usf = new UtilityServiceFactory();
        usf.startService(context, intent);
    }

    /**
     * Same request shape as the helpers above, with operation "setNextAlarm" and no date.
     */
    public static void setNextAlarm(Context context)
    {
        Intent intent = new Intent();
        intent.setPackage("com.dg.gtd.android.lite");
        intent.setAction("com.dg.gtd.sync.UTILITY_SERVICE");
        intent.putExtra("operation", "setNextAlarm");
        UtilityServiceFactory usf = new UtilityServiceFactory();
        usf.startService(context, intent);
    }

    /**
     * Required by SyncIF; this activity has no message and returns an empty string.
     */
    @Override
    public String getSyncMessage()
    {
        return "";
    }
}
