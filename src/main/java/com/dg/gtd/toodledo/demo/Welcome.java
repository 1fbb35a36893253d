/*
 * Entry activity that first checks that the app answering the com.dg.gtd.MAIN action meets a
 * required minimum version. If it does not, only a non-cancelable update dialog is shown.
 * Otherwise it reads the "operation" extra, starts the matching activity for a result, and relays
 * that result to its own caller before finishing. A static helper stores the current version code
 * in shared preferences and clears the sync timestamps when the stored code is below 8. It also
 * shows an asset-backed changelog dialog after a version change or on request.
 */
package com.dg.gtd.toodledo.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.common.constant.DgtVersion;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.authenticator.AuthenticatorActivity;
import com.dg.gtd.toodledo.schedule.ScheduleActivity;
import com.dg.gtd.toodledo.sync.SyncActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Initial Activity that does verifications and may launch one of the 
 * operational Activities: AuthenticatorActivity, SyncActivity or ScheduleActivity.
 */
public class Welcome extends Activity
{
	static final String TAG = Welcome.class.getSimpleName();
	
	/**
	 * Id passed to showDialog and matched again in onCreateDialog.
	 */
	private static final int DIALOG_GTD_UPDATE = 1;
	private static final String PREFS_CURR_VERSION = "current_version";
	/**
	 * Stored version codes below this value cause the sync timestamps to be cleared. A missing
	 * stored value reads as 0, so it always qualifies.
	 */
	private static final int MIN_LOCAL_VERSION = 8;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The intent carries only an action; it is handed to the version check together with the
        // required minimum version.
        Intent gtdIntent = new Intent();
        gtdIntent.setAction("com.dg.gtd.MAIN");
        // If the check against the minimum version fails, only the update dialog is shown. No
        // operation runs, and both dialog buttons finish the activity.
        if (!IntentUtility.isRequiredVersion(this, gtdIntent, DgtVersion.DGT_GTD_MIN_VERSION))
        {
        	showDialog(DIALOG_GTD_UPDATE);
            return;
        }

        // A missing extra gives null, which no operation name equals, so performOperation falls
        // through to finish().
        String operationName = getIntent().getStringExtra("operation");

        performOperation(operationName);
    }

	/**
	 * Maps the operation name to a target. Activities started here report back through
	 * onActivityResult, which forwards the result and finishes. The changelog branch finishes from
	 * its dialog button, and an unknown name finishes at once.
	 */
	private void performOperation(String operationName) 
	{
        Logger.d(TAG, operationName);

		// The sync-settings operation shares the authenticator screen and the AUTHENTICATE request
		// code.
		if (DgtIntent.Operation.AUTHENTICATE.getOperationName().equals(operationName)
				|| DgtIntent.Operation.SYNC_SETTINGS.getOperationName().equals(operationName))
		{
            startActivityForResult(new Intent(this, AuthenticatorActivity.class), DgtIntent.Operation.AUTHENTICATE.getOperationId());
		}
		else if (DgtIntent.Operation.SYNCHRONIZE.getOperationName().equals(operationName))
		{
			startActivityForResult(new Intent(this, SyncActivity.class), DgtIntent.Operation.SYNCHRONIZE.getOperationId());
		}
		else if (DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationName().equals(operationName))
		{
			// Timestamps are cleared first, so the sync activity starts without the stored
			// timestamps.
			Utility.clearTimestamps(this);
			startActivityForResult(new Intent(this, SyncActivity.class), DgtIntent.Operation.RESET_SYNCHRONIZE.getOperationId());
		}
        else if (DgtIntent.Operation.AUTO_SYNCHRONIZE.getOperationName().equals(operationName))
        {
            startActivityForResult(new Intent(this, ScheduleActivity.class), DgtIntent.Operation.AUTO_SYNCHRONIZE.getOperationId());
        }
		else if (DgtIntent.Operation.VIEW_CHANGELOG.getOperationName().equals(operationName))
		{
			// Forced display with finishOnDismiss set, so the activity stays open until the
			// dialog's OK button dismisses it and finishes it.
			showStartupChangeLog(this, true, true);
		}
		else
		{
			finish();
		}
	}
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {    	
    	Log.d(TAG, "Called onCreateDialog()");

    	// Only the update dialog id is handled; any other id falls through to return null.
    	switch (id)
    	{
    		case DIALOG_GTD_UPDATE:
    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        // Not cancelable, so the back key cannot dismiss it; both buttons finish the
    	        // activity.
    	        builder.setIcon(android.R.drawable.ic_dialog_alert)
    	            .setTitle(R.string.download_gtd)
    	            .setMessage(R.string.download_update)
    	            .setCancelable(false)
    	            .setPositiveButton(R.string.download_from_market, new DialogInterface.OnClickListener() 
    	            {
    					public void onClick(DialogInterface dialog, int which) 
    					{
    			        	// Opens the market listing for the package, then finishes.
    			        	startActivity(IntentUtility.getMarketDownloadIntent("com.dg.gtd.android.lite"));
    						Welcome.this.finish();
    					}
    				})
    				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						Welcome.this.finish();
    					}
    				});
    	        
    	    	return builder.create();
			default:
		}
    	
		return null;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Passes the child's result code and data straight to this activity's caller, ignoring the
		// request code, then finishes, so Welcome acts only as a relay.
		this.setResult(resultCode, intent);
		finish();
	}
	
	/**
	 * @return true - if the dialog was displayed
	 */
	public static boolean showStartupChangeLog(final Context context, boolean forceShow, final boolean finishOnDismiss)
	{
		// The current version is stored before deciding whether to show, so after one call the
		// dialog no longer appears automatically for that version. Example: stored 7 and current
		// 12 clears the timestamps (7 < 8) and shows the dialog. Stored 12 and current 12 with
		// forceShow false returns false.
		int currVersionCode = IntentUtility.getCurrentVersion(context);

        SharedPreferences prefs = context.getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE);
        int prevVersionCode = prefs.getInt(PREFS_CURR_VERSION, 0);
        
		prefs.edit().putInt(PREFS_CURR_VERSION, currVersionCode).commit();

        if (prevVersionCode < MIN_LOCAL_VERSION)
        {
        	Utility.clearTimestamps(context);
        }
        
        boolean newVersion = (prevVersionCode != currVersionCode);
        
        // Show the changelog after a version change or when explicitly requested
        if (newVersion || forceShow)
        {
        	// Loads the asset named changelog into a WebView inside the dialog layout.
        	View view = createDialogView(context, "changelog");

	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setCancelable(false);
			builder.setTitle(R.string.pref_changelog);
			builder.setView(view);

			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					// When finishOnDismiss is true, the context must be a Welcome instance, or
					// this cast throws ClassCastException.
					if (finishOnDismiss)
					{
						((Welcome)context).finish();
					}
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

			return true;
        }
               
        return false;
	}

	private static View createDialogView(Context context, String assetName) 
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the builder's setView attaches it to the dialog.
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.dialog_changelog, null, false);

    	// This is the URL form WebView uses for files in the app's assets folder.
    	String data = "file:///android_asset/" + assetName;
    	WebView wv = dialogView.findViewById(R.id.changelog);
    	wv.loadUrl(data);

		return dialogView;
	}
    
    /**
     * Reads a raw resource, looked up by name in the application package, into one string. Returns
     * null if no resource has that name or if reading throws an IOException.
     */
    private static String getRawData(Context context, String rawName)
    {
    	String result;
    	
    	try
    	{
        	String pkgName = context.getApplicationContext().getPackageName();
    		Resources resources = context.getApplicationContext().getResources();
    	    // getIdentifier returns 0 when no raw resource has this name.
    	    int id = resources.getIdentifier(rawName, "raw", pkgName);
    	    if (id != 0)
    	    {
    	        InputStream is = resources.openRawResource(id);
    	        BufferedReader reader = new BufferedReader( new InputStreamReader(is, "UTF-8"));
    	        StringBuffer fileContent = new StringBuffer();
    	        
    	        String line = "";
    	        while ((line = reader.readLine()) != null) {
    	        	// readLine drops line terminators, so lines are joined without breaks; a file
    	        	// with lines "a" and "b" becomes "ab".
    	        	fileContent.append( line);
    	        }
    	        result = fileContent.toString();
    	        
    	        reader.close();
    	    }
    	    else
    	    {
    	    	result = null;
    	    }
    	}
    	catch (IOException e)
    	{
    		result = null;
    	}
    	
    	return result;
    	
    }
}
