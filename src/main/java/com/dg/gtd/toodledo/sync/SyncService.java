/*
 * IntentService that dispatches on the "operation" extra. Unregister, clear-timestamps and
 * clear-credentials requests run their maintenance step and return; a request with no operation or
 * with SYNC_BACKGROUND leads to a full sync; any other operation is ignored. The sync path first
 * checks that the main GTD app answers its intent and, for requests carrying an operation, that a
 * sync interval is set. Under a static lock in NetworkUtilities, it then backs up the local data,
 * shows progress, refreshes token and account info, and syncs folders, contexts, goals, tasks and
 * notebooks in that order. Failures land in the exception field and are reported by
 * onSyncPostExecute, which runs from a finally block.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.exception.KeyExpiredException;
import com.dg.gtd.exception.NoConnectionException;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.authenticator.AuthenticatorActivity;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;
import com.dg.gtd.toodledo.schedule.ScheduleActivity;

import java.io.IOException;

import org.json.JSONException;

/**
 * This Service runs the synchronization with the Toodledo server in background.
 */
public class SyncService extends IntentService implements SyncIF {

	static final String TAG = SyncService.class.getSimpleName();

	/**
	 * Holds the failure of the current run for onSyncPostExecute and is reset to null at the start
	 * of each run.
	 */
	private Exception exception;

	private final Uri AUTO_BACKUP_URI = Uri.parse("content://com.dg.gtd.provider.generic/" + DgtIntent.Operation.BACKUP_BEFORE_SYNC.name());


	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String opName = intent.getStringExtra("operation");

		Logger.d(TAG, opName);

		// From Android O on, the work runs in the foreground under a notification id derived from
		// TAG, which the outer finally removes on every return path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(TAG.hashCode(), buildForegroundNotification(intent.getAction()));
		}

		try {
			if (DgtIntent.Operation.UNREGISTER_SERVICE.getOperationName().equals(opName)) {
				Utility.clearTimestamps(SyncService.this);
				ScheduleActivity.scheduleSync(SyncService.this, 0);
				// remove saved interval
				getSharedPreferences("com.dg.gtd.toodledo.preferences", MODE_PRIVATE).edit().remove(getString(R.string.prefs_sync_intervals)).commit();
				return;
			} else if (DgtIntent.Operation.CLEAR_TIMESTAMPS.getOperationName().equals(opName)) {
				Utility.clearTimestamps(SyncService.this);
				return;
			} else if (DgtIntent.Operation.CLEAR_CREDENTIALS.getOperationName().equals(opName)) {
				Utility.clearCredentials(SyncService.this);
				return;
			} else if ((opName != null) && !DgtIntent.Operation.SYNC_BACKGROUND.getOperationName().equals(opName)) {
				return;
			}

			try {
				// looking for GTD intent to check whether GTD is installed at all

				Intent i = new Intent();
				i.setAction("com.dg.gtd.MAIN");

				if (!IntentUtility.isIntentAvailable(SyncService.this, i)) {
					Log.i(TAG, "DGT GTD not installed, Service stopped");
					this.stopSelf();
					return;
				}

				// Only requests that name an operation are gated by the interval preference; a
				// request without the extra syncs even when the interval is 0.
				if (opName != null) {
					// action processed as a repetitive call, but no sync intervals are set
					// -> no sync

					if (getSharedPreferences("com.dg.gtd.toodledo.preferences", MODE_PRIVATE).getInt(getString(R.string.prefs_sync_intervals), 0) == 0) {
						Log.i(TAG, "Sync intervals not set, Service stopped");
						this.stopSelf();
						return;
					}
				}

				// A NoConnectionException ends the run with only a log entry; exception was not
				// set, so no error notification follows.
				syncInBackground();
			} catch (NoConnectionException e) {
				// no connection: nothing to do
				Logger.d(TAG, e.getMessage());
			}
		} finally {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				stopForeground(true);
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These lifecycle overrides only log and delegate to IntentService.
	 */
	@Override
	public void onCreate() {
		Logger.d(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(TAG, "onBind");
		return super.onBind(intent);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.d(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onLowMemory() {
		Log.w(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	private void syncInBackground() throws NoConnectionException {
		Log.i(TAG, "Starting Automatic Synchronization");
		// block parallel running of more than one SyncService
		if (NetworkUtilities.syncLock != null) {
			return;
		}
		WifiManager.WifiLock wifiLock = null;

		try {
			NetworkUtilities.syncLock = "SyncService started";
			// an earlier run's failure is not this run's
			exception = null;

			// The connection is checked, and a Wi-Fi lock taken, before the backup. The lock is
			// released and a fresh check made after onSyncPreExecute, before the first network
			// call.
			wifiLock = NetworkUtilities.checkConnection(SyncService.this);

			// save current state of the local DB as a local backup
			getContentResolver().update(AUTO_BACKUP_URI, new ContentValues(), null, null);

			SyncPrepare syncPrepare = new SyncPrepare(SyncService.this);

			onSyncPreExecute();

			NetworkUtilities.releaseWifiLock(wifiLock);
			wifiLock = NetworkUtilities.checkConnection(SyncService.this);

			Log.i(TAG, "Check token");
			syncPrepare.checkToken();

			// Local task preparation happens only for pro accounts, after getAccountInfo has set
			// the account info that localUpdate needs.
			AccountInfo info = syncPrepare.getAccountInfo();
			if (info.isPro()) {
				syncPrepare.prepareTasks();
			}

			//synchronize folders, contexts, goals, tasks and notebooks
			new SyncFolder(SyncService.this, info).sync("lastFolderSync");
			new SyncContext(SyncService.this, info).sync("lastContextSync");
			new SyncGoal(SyncService.this, info).sync("lastGoalSync");
			new SyncTask(SyncService.this, info).sync("lastTaskSync");
			new SyncNotebook(SyncService.this, info).sync("lastNotebookSync");
			// The overall sync timestamp is written only when every step above completed without
			// throwing.
			SyncThread.setSyncTimestamp(SyncService.this, syncPrepare);

		} catch (NoConnectionException e) {
			// A NoConnectionException is rethrown without being stored, so onSyncPostExecute still
			// runs but shows no error.
			throw e;
		} catch (HttpResponseException e) {
			exception = e;
			Log.e(TAG, "Sync problems", e);
		} catch (IOException e) {
			exception = e;
			Log.e(TAG, "Sync problems", e);
		} catch (JSONException e) {
			exception = e;
			Log.e(TAG, "Sync problems", e);
		} catch (BusinessException e) {
			exception = e;
			Log.e(TAG, "Error", e);
		} catch (Exception e) {
			// This catch-all also stores runtime failures, such as the ClassCastException from
			// getAccountInfo, for the error notification.
			exception = e;
			Log.e(TAG, "Error", e);
		} finally {
			// The lock is cleared before the post-execute work, so a run started from a
			// notification tap after this point can proceed.
			NetworkUtilities.syncLock = null;
			NetworkUtilities.releaseWifiLock(wifiLock);
			onSyncPostExecute();
		}
	}

	@Override
	public void onSyncPreExecute() {
		SyncActivity.updateParentDueDate(SyncService.this);

		if (!getSharedPreferences("com.dg.gtd.toodledo.preferences", MODE_PRIVATE).
				getBoolean(getString(R.string.key_pref_hideRunningNotifications), false)) {
			// Tapping the progress notification starts another SYNC_BACKGROUND request; while this
			// run holds the lock, that request returns at once.
			Intent intent = new Intent(SyncService.this, SyncService.class);
			intent.putExtra("operation", DgtIntent.Operation.SYNC_BACKGROUND.getOperationName());
			PendingIntent pi = PendingIntent.getService(SyncService.this, 1, intent, 0);
			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new Notification.Builder(SyncService.this, "notification")
						.setSmallIcon(R.drawable.ic_notif_sync)
						.setContentTitle(getString(R.string.msg_sync_in_progress))
						.setTicker(getString(R.string.msg_sync_in_progress))
						.setContentIntent(pi)
						.build();
			} else {
				notification = new NotificationCompat.Builder(SyncService.this)
						.setSmallIcon(R.drawable.ic_notif_sync)
						.setContentTitle(getString(R.string.msg_sync_in_progress))
						.setTicker(getString(R.string.msg_sync_in_progress))
						.setContentIntent(pi)
						.build();
			}
			// Assigning flags replaces any flags the builder set, leaving only the ongoing flag.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.vibrate = null;

			sendNotification(notification);
		}
	}

	@Override
	public void onSyncPostExecute() {
		SyncActivity.updateLastSyncDate(SyncService.this, "updateLastAutoSyncDate");
		getContentResolver().update(Constants.ON_POST_EXECUTE_URI, new ContentValues(), null, null);

		NotificationManager ntfmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling id 1 removes the progress notification; an error notification may then reuse
		// the same id.
		ntfmgr.cancel(1);

		SharedPreferences prefs = getSharedPreferences("com.dg.gtd.toodledo.preferences", MODE_PRIVATE);

		if (exception != null && !prefs.getBoolean(getString(R.string.key_pref_hideErrorNotifications), false)) {
			String message;
			PendingIntent pi;

			// An expired key leads the user to the login screen. Any other failure shows its
			// toString text, and tapping it restarts this service with no operation extra, which
			// syncs without the interval check.
			if (exception instanceof KeyExpiredException) {
				message = getString(R.string.reloginRequired);
				Intent intent = new Intent(SyncService.this, AuthenticatorActivity.class);
				pi = PendingIntent.getActivity(SyncService.this, 1, intent, 0);
			} else {
				message = exception.toString();
				Intent intent = new Intent(SyncService.this, SyncService.class);
				pi = PendingIntent.getService(SyncService.this, 1, intent, 0);
			}

			Notification notification = new NotificationCompat.Builder(SyncService.this)
					.setSmallIcon(R.drawable.ic_notif_sync)
					.setContentTitle(message)
					.setTicker(getString(R.string.error))
					.setContentIntent(pi)
					.build();
			// Assigning flags here also replaces the builder's flags, giving auto-cancel plus a
			// red light blinking 300 ms on and 800 ms off.
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.RED;
			notification.ledOnMS = 300;
			notification.ledOffMS = 800;
			notification.vibrate = null;

			sendNotification(notification);
		}
	}

	private void sendNotification(Notification notification) {
		NotificationManager ntfmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// If posting fails, notification id 1 is cancelled instead of letting the exception
		// escape.
		try {
			ntfmgr.notify(1, notification);
		} catch (Exception e) {
			ntfmgr.cancel(1);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private Notification buildForegroundNotification(String action) {
		// Used only on Android O and later, with the channel id "my_channel_bg_activities".
		Notification.Builder b = new Notification.Builder(this, "my_channel_bg_activities");

		b.setOngoing(true)
				.setContentTitle("Doing background activities")
				.setContentText(action)
				.setSmallIcon(R.drawable.icon)
				.setTicker("Doing background activities");

		return (b.build());
	}

	/**
	 * The SyncIF callbacks have no effect here; progress and errors reach the user only through
	 * the notifications above.
	 */
	@Override
	public void next(int step, boolean ok, Exception e) {
	}

	@Override
	public String getSyncMessage() {
		return "";
	}

	@Override
	public void showError(int step, Exception e, AccountInfo info) {
	}

}
