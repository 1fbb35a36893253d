/*
 * Base for one synced data type. sync picks a first or a delta pass, and subclasses supply the
 * local and remote reads, the prepare steps that sort items into insert, update and delete lists,
 * and the methods that apply those lists. The pass chosen depends on whether a timestamp is stored
 * under the key the caller passes. That timestamp is written only after the pass returns without
 * an exception. Shared helpers give the context, account data, the session key from the app's
 * private preferences, date conversions between seconds and milliseconds, and title truncation.
 */
package com.dg.gtd.toodledo.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dg.gtd.common.model.Model;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.client.AccountInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public abstract class SyncModel<T extends Model> {
	final static String TAG = "SyncModel";
	final static String JSON_REF = "ref";
	/**
	 * An empty ignore list, so every API error code counts as a failure.
	 */
	final static List<String> EMPTY_IGNORE = new ArrayList<String>();
	private Context mContext;
	private AccountInfo mAcntInfo;
	/**
	 * Last time-zone offset computed by the offset date helpers; each call overwrites it.
	 */
	private long mOffset;

	public SyncModel(Context ctx, AccountInfo acntInfo) {
		mContext = ctx;
		mAcntInfo = acntInfo;
	}

	protected Context getContext() {
		return mContext;
	}

	public void sync(String lastSync) throws HttpResponseException,
			IOException, JSONException, BusinessException {
		Log.i(TAG, getClass().getSimpleName() + " sync started");
		// A missing or zero timestamp under lastSync selects doFirstSync.
		long lastSyncMills = getPreferences().getLong(lastSync, 0);
		if (lastSyncMills == 0) {
			Log.i(TAG, getClass().getSimpleName() + " doFirstSync started");
			doFirstSync();
			Log.i(TAG, getClass().getSimpleName() + " doFirstSync completed");
		} else {
			Log.i(TAG, getClass().getSimpleName() + " doDeltaSync started");
			doDeltaSync();
			Log.i(TAG, getClass().getSimpleName() + " doDeltaSync completed");
		}
		// Reached only when the pass returns normally, so after a failure the same kind of pass
		// runs again next time.
		setSyncTimestamp(lastSync);
		Log.i(TAG, getClass().getSimpleName() + " sync completed");
	}

	private void setSyncTimestamp(String lastSync) {
		SharedPreferences prefs = getPreferences();
		long now = Calendar.getInstance().getTimeInMillis();
		prefs.edit().putLong(lastSync, now).commit();
	}

	protected abstract void doFirstSync() throws HttpResponseException,
			IOException, JSONException, BusinessException;

	protected abstract void doDeltaSync() throws HttpResponseException,
			IOException, JSONException, BusinessException;

	protected abstract List<T> getLocalList();

	protected AccountInfo getAccountInfo() {
		return mAcntInfo;
	}

	protected String getProtocol() {
		return "https";
	}

	protected String getSessionKey() {
		// Null when no session key is stored.
		return getPreferences().getString("session_key", null);
	}

	protected SharedPreferences getPreferences() {
		return mContext.getSharedPreferences("com.dg.gtd.toodledo.preferences",
				Context.MODE_PRIVATE);
	}

	protected abstract List<T> getRemoteList() throws HttpResponseException,
			IOException, JSONException, BusinessException;

	/**
	 * Converts server seconds to milliseconds and keeps 0 as 0, meaning no date; for example 120
	 * gives 120000.
	 */
	protected long parseDate(long millis) {
		if (millis == 0) {
			return 0;
		}
		millis = millis * 1000;

		return millis;
	}

	/**
	 * Also shifts by the default zone's offset at that instant; for example 7200 s in a +1 h zone
	 * gives 7200000 - 3600000 = 3600000 ms.
	 */
	protected long parseDateOffset(long millis) {
		if (millis == 0) {
			return 0;
		}
		millis = millis * 1000;

		mOffset = TimeZone.getDefault().getOffset(millis);
		millis = millis - mOffset;

		return millis;
	}

	protected long formatDate(long millis) {
		if (millis == 0) {
			return 0;
		}

		return millis / 1000;
	}

	/**
	 * Inverse of parseDateOffset, adding the offset before dividing into seconds: 3600000 ms in a
	 * +1 h zone gives 7200.
	 */
	protected long formatDateOffset(long millis) {
		if (millis == 0) {
			return 0;
		}

		mOffset = TimeZone.getDefault().getOffset(millis);
		millis = (millis + mOffset) / 1000;

		return millis;
	}

	abstract protected void localInsert(List<T> ins_local);

	abstract protected void localUpdate(List<T> upd_local);

	abstract protected void localDelete(List<T> del_local);

	abstract protected void prepareFirstRemoteToInsert(List<T> localList,
			List<T> remoteList, List<T> ins_remote);

	abstract protected void remoteInsert(List<T> ins_remote,
			List<T> ins_remoteRslt, List<T> ins_remoteErr)
			throws HttpResponseException, IOException, JSONException,
			BusinessException;

	abstract protected void remoteUpdate(List<T> upd_remote)
			throws HttpResponseException, IOException, JSONException,
			BusinessException;

	abstract protected void remoteDelete(List<T> del_remote,
			List<T> del_remoteRslt) throws HttpResponseException, IOException,
			JSONException, BusinessException;

	abstract protected void prepareFirstLocalToInsertUpdate(
			List<T> localList, List<T> remoteList, List<T> ins_local,
			List<T> upd_local);

	/**
	 * Cuts to at most length characters; for example ("Groceries", 4) gives "Groc".
	 */
	protected String substring(String title, int length) {

		if (title.length() > length) {
			title = title.substring(0, length);
		}

		return title;
	}

	protected String prepareTitle(Model model, int length) {
		String title = model.getTitle().trim();
		title = title.length() > 0 ? substring(title, length)
				: "<no title> for id=" + model.getId();

		return title;
	}

}
