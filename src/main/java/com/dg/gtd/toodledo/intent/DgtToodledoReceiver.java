/*
 * Broadcast receiver that dispatches on the intent action. After boot it reschedules the next
 * sync. On each sync alarm it starts a background sync if a network is connected, and reschedules
 * in either case. When the named package is removed together with its data, or has its data
 * cleared, it clears the sync timestamps. A service action is forwarded to the sync service with
 * the same action, and other actions are ignored.
 */
package com.dg.gtd.toodledo.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.schedule.ScheduleActivity;
import com.dg.gtd.toodledo.sync.SyncService;

public class DgtToodledoReceiver extends BroadcastReceiver 
{
	private static final String TAG = DgtToodledoReceiver.class.getSimpleName();
	public static final int NOTIF_REQ_CODE = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		Logger.d(TAG, "IntentReceiver action = " + action);

		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) 
		{
			// Reschedule the sync alarm after boot
			onBootCompleted(context, intent);
		}
		else if ("com.dg.intent.action.SYNC_ALARM_ALERT".equals(action))
		{
			triggerEvent(context, intent);
		}
		else if ("android.intent.action.PACKAGE_REMOVED".equals(action))
		{
			if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false))
			{
				// make sure we are not a package replace or some other case
				if ("com.dg.gtd.android.lite".equals(getPackageName(intent)))
				{
					Utility.clearTimestamps(context);
					Log.d(TAG, "clearTimestamps after PKG removal");
				}
			}
		}
		else if ("android.intent.action.PACKAGE_DATA_CLEARED".equals(action))
		{
			if ("com.dg.gtd.android.lite".equals(getPackageName(intent)))
			{
				Utility.clearTimestamps(context);
				Log.d(TAG, "clearTimestamps after data removal");
			}
		}
		
		else if ("com.dg.gtd.toodledo.SERVICE".equals(action))
		{
			// The action is copied onto the service intent; the alarm path instead sets an
			// operation extra and no action.
			Intent svcIntent = new Intent(context, SyncService.class);
			svcIntent.setAction(action);

			UtilityServiceFactory utilityServiceFactory = new UtilityServiceFactory();
			utilityServiceFactory.startService(context, svcIntent);
		}
	}

	private void onBootCompleted(Context context, Intent intent) 
	{
		Logger.d(TAG, "about to install alarms");
		ScheduleActivity.scheduleNextSync(context);
	}

	/**
	 * Both the offline path and the started path call scheduleNextSync before returning.
	 */
	private void triggerEvent(Context context, Intent intent) 
	{
		if (!NetworkUtilities.isConnected(context))
		{
			Log.i(TAG, "Automatic sync skipped: network not present");
			ScheduleActivity.scheduleNextSync(context);
			return;
		}
		
		Intent svcIntent = new Intent(context, SyncService.class);
		svcIntent.putExtra("operation", DgtIntent.Operation.SYNC_BACKGROUND.getOperationName());
		
		UtilityServiceFactory utilityServiceFactory = new UtilityServiceFactory();
		utilityServiceFactory.startService(context, svcIntent);
		
        Log.i(TAG, "Automatic sync started");
        ScheduleActivity.scheduleNextSync(context);
    }

	/**
	 * Package broadcasts carry a package: URI, whose scheme-specific part is the package name.
	 * Returns null when the intent has no data.
	 */
	private String getPackageName(Intent intent) 
	{
		String result = null;
		Uri uri = intent.getData();
		if (uri != null)
		{
			result = uri.getSchemeSpecificPart(); 
		}
		return result;
	}
}
