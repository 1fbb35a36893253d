/*
 * Runs a manual sync off the UI thread. It checks the connection, token and account, then syncs
 * folders, contexts, goals, tasks and notebooks in that order, and finally saves the account's
 * last-edit timestamps. Each finished stage publishes an empty progress update. Any exception
 * stops the remaining stages, is stored, and is published as a failure. The sync flag and Wi-Fi
 * lock are cleared in the finally block however the run ends.
 */
package com.dg.gtd.toodledo.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;

import java.io.IOException;

import org.json.JSONException;

public class SyncThread extends AsyncTask<Void, Exception, Boolean> {

	static final String TAG = SyncThread.class.getSimpleName();
	private Context mContext;
	private SyncPrepare mSyncPrepare;
	/**
	 * Set only by the catch blocks. onPostExecute reads it after the background work returns to
	 * decide whether to report success.
	 */
	private Exception exception;
	private AccountInfo mAcntInfo;
	/**
	 * Counts finished stages and changes only inside onProgressUpdate.
	 */
	private int mStep = 0;

	/**
	 * Every callback casts this context to SyncIF, so a context that does not implement it fails
	 * at onPreExecute.
	 */
	public SyncThread(Context ctx) {
		mContext = ctx;
		Log.i(TAG, "Starting Manual Synchronization");
	}

	@Override
	public void onPreExecute() {
		((SyncIF) mContext).onSyncPreExecute();
	}

	@Override
	protected void onProgressUpdate(Exception... failure) {
		// Reports the step the run has reached: each publishProgress before a failure advances
		// mStep, and the failure, which carries its exception, is shown against the unchanged
		// mStep. The updates are handled later on the UI thread, so they must not read the
		// exception field, which a failure may already have set.
		if (failure.length == 0) {
			((SyncIF) mContext).next(++mStep, true, null);
		} else {
			((SyncIF) mContext).showError(mStep, failure[0], mAcntInfo);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Logger.d(TAG, "Service started");
		WifiManager.WifiLock wfl = null;
		try {
			NetworkUtilities.syncLock = "SyncThread started";
			wfl = NetworkUtilities.checkConnection(mContext);
			mSyncPrepare = new SyncPrepare(mContext);
			publishProgress();
			mSyncPrepare.checkToken();
			publishProgress();
			mAcntInfo = mSyncPrepare.getAccountInfo();
			publishProgress();
			// Only pro accounts prepare tasks, but the progress step after this still advances for
			// every account.
			if (mAcntInfo.isPro()) {
				mSyncPrepare.prepareTasks();
			}
			publishProgress();
			new SyncFolder(mContext, mAcntInfo).sync("lastFolderSync");
			publishProgress();
			new SyncContext(mContext, mAcntInfo).sync("lastContextSync");
			publishProgress();
			new SyncGoal(mContext, mAcntInfo).sync("lastGoalSync");
			publishProgress();
			new SyncTask(mContext, mAcntInfo).sync("lastTaskSync");
			publishProgress();
			new SyncNotebook(mContext, mAcntInfo).sync("lastNotebookSync");
			// Timestamps are written only after all five syncs succeed, so a failed run leaves the
			// earlier values in place.
			setSyncTimestamp(mContext, mSyncPrepare);
		} catch (HttpResponseException hre) {
			Log.e(TAG, "Sync problems", hre);
			exception = hre;
			publishProgress(exception);
		} catch (IOException e) {
			Log.e(TAG, "Sync problems", e);
			exception = e;
			publishProgress(exception);
		} catch (JSONException e) {
			Log.e(TAG, "Sync problems", e);
			exception = e;
			publishProgress(exception);
		} catch (BusinessException se) {
			Log.e(TAG, "Error", se);
			exception = se;
			publishProgress(exception);
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
			exception = e;
			publishProgress(exception);
		} finally {
			NetworkUtilities.syncLock = null;
			NetworkUtilities.releaseWifiLock(wfl);
		}
		// Returns true even after a failure. Success is signalled through the exception field
		// instead.
		return true;
	}

	@Override
	public void onPostExecute(Boolean success) {
		if (exception == null) {
			((SyncIF) mContext).onSyncPostExecute();
		}
	}

	public static void setSyncTimestamp(Context ctx, SyncPrepare syncPrep) throws HttpResponseException, IOException, JSONException, BusinessException {
		AccountInfo acntInfo = syncPrep.getAccountInfo();
		// A non-numeric value throws NumberFormatException here. The method does not declare it,
		// and the generic catch in doInBackground handles it.
		Logger.d(TAG, Utility.testFormatDateTime(1000l * Long.parseLong(acntInfo.getLastedit_task())));
		SharedPreferences settings = getPreferences(ctx);
		// Folder and context values are multiplied by 1000, so "1500" is stored as 1500000. The
		// goal, task and notebook values below are stored as parsed. Each put commits on its own,
		// so a parse failure partway through keeps the puts that came before it.
		settings.edit().putLong("lastFolderSync", 1000l * Long.parseLong(acntInfo.getLastedit_folder())).commit();
		settings.edit().putLong("lastContextSync", 1000l * Long.parseLong(acntInfo.getLastedit_context())).commit();
		settings.edit().putLong("lastEditGoal", Long.parseLong(acntInfo.getLastedit_goal())).commit();
		settings.edit().putLong("lastEditTask", Long.parseLong(acntInfo.getLastedit_task())).commit();
		settings.edit().putLong("lastDeleteTaskSync", Long.parseLong(acntInfo.getLastdelete_task())).commit();
		settings.edit().putLong("lastEditNotebook", Long.parseLong(acntInfo.getLastedit_notebook())).commit();
		settings.edit().putLong("lastDeleteNotebook", Long.parseLong(acntInfo.getLastdelete_notebook())).commit();
	}

	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE);
	}
}
