/*
 * Keeps locally stored goals, reached through a content provider, in step with a remote goal list
 * fetched and changed over HTTP with JSON replies. A first sync pulls every remote goal, then
 * pushes local goals whose external id is 0, then links local parents. A delta sync first pushes
 * local deletions, new goals and edits, and pulls the remote list only when the remote last-edit
 * value is newer than the stored one. Local rows are tied to remote goals through the external id
 * column, and a goal's parent is kept both as a local row id and as a remote id. The set of remote
 * ids is shared state: stepGet fills it and stepGetDeleted reads it, so stepGetDeleted must run
 * after stepGet on the same object.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.common.Logger;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

@SuppressLint("StringFormatMatches")
public class SyncGoal extends SyncModel<Goal> implements NewSync<Goal> {

	static final String TAG = SyncGoal.class.getSimpleName();

	/**
	 * Goal rows are read and written here; the task URI is used only to detach tasks from goals
	 * that are about to be deleted.
	 */
	private final Uri GENERIC_GOAL_CONTENT_URI = Uri.parse("content://com.dg.gtd.provider.generic/goal");
	private final Uri GENERIC_TASK_CONTENT_URI = Uri.parse("content://com.dg.gtd.provider.generic/task");

	/**
	 * Preference keys read by doDeltaSync with a default of 0; this class reads them but does not
	 * write them.
	 */
	private final String LAST_SYNC = "lastGoalSync";
	private final String LAST_EDIT = "lastEditGoal";
	/**
	 * String resource ids used as format strings with getString; each call fills in the protocol,
	 * the session key and the goal values its request needs.
	 */
	private final int URL_ADD = R.string.url_add_goals;
	private final int URL_DELETE = R.string.url_delete_goals;
	private final int URL_EDIT = R.string.url_edit_goals;
	private final int URL_GET = R.string.url_get_goals;

	/**
	 * Keys of a remote goal object; contributes carries the remote id of the parent goal.
	 */
	private final String JSON_ID = "id";
	private final String JSON_NAME = "name";
	private final String JSON_NOTE = "note";
	private final String JSON_LEVEL = "level";
	private final String JSON_CONTRIBUTES = "contributes";
	private final String JSON_ARCHIVED = "archived";

	/**
	 * toModel looks up each column it reads by name with getColumnIndexOrThrow, so dropping one of
	 * those columns here makes it throw IllegalArgumentException.
	 */
	private final String[] PROJECTION = {
		Goal.Column.ID.value(),
		Goal.Column.CREATED.value(),
		Goal.Column.MODIFIED.value(),
		Goal.Column.TITLE.value(),
		Goal.Column.NOTE.value(),
		Goal.Column.LEVEL.value(),
		Goal.Column.ARCHIVED.value(),
		Goal.Column.PARENT.value(),
		Goal.Column.EXTERNAL_ID.value(),
		Goal.Column.EXTERNAL_PARENT_ID.value(),
		Goal.Column.COLOR.value(),
		Goal.Column.VISIBLE.value(),
		Goal.Column.DELETED.value() };

	public SyncGoal(Context context, AccountInfo accountInfo) {
		super(context, accountInfo);
	}

	/**
	 * Passed to hasApiError by remoteDelete in place of the EMPTY_IGNORE list the other requests
	 * use.
	 */
	private static final List<String> TO_IGNORE = Arrays.asList("4");

	/**
	 * Pulling before pushing matters: stepGet writes the remote external id into a local goal
	 * matched by title, note and level, so stepAddNew (which selects only external id 0) does not
	 * send that goal again.
	 */
	@Override
	protected void doFirstSync()
			throws HttpResponseException, IOException, JSONException, BusinessException {
		stepGet(0);
		stepAddNew(true);
		resolveParentIds(); //since externalIds weren't in place on the first pass, we couldn't resolve the parentIds
	}

	@Override
	protected void doDeltaSync()
			throws HttpResponseException, IOException, JSONException, BusinessException {
		// parseLong throws NumberFormatException if the account's last-edit value is not a plain
		// number.
		long lastEditRemote = Long.parseLong(getAccountInfo().getLastedit_goal());
		long lastEditLocal = getPreferences().getLong(LAST_EDIT, 0);
		long lastSync = getPreferences().getLong(LAST_SYNC, 0);
		long now = Calendar.getInstance().getTimeInMillis();

		// Local changes are pushed before any pull; stepAddNew stores the new external ids, so a
		// later stepGet finds these goals by external id and does not insert them again.
		stepDelete();
		stepAddNew(false);
		stepEdit(lastSync, now);

		// With the stored value at its default of 0, any positive remote value triggers the pull.
		// stepGetDeleted stays inside this branch because it needs the id set that the stepGet
		// just before it builds.
		if (lastEditRemote > lastEditLocal) {
			stepGet(0);
			stepGetDeleted(0);
		}
		resolveParentIds(); //since externalIds weren't in place on the first pass, we couldn't resolve the parentIds
	}

	/**
	 * Each remote goal is matched to a local row first by external id and then by title, note and
	 * level; matched goals update that row, and unmatched goals are inserted.
	 */
	@Override
	public void stepGet(long after)
			throws HttpResponseException, IOException, JSONException, BusinessException {

		List<Goal> todoServerAll = getRemoteList(after, 0);
		List<Goal> toInsert = new ArrayList<Goal>();
		List<Goal> toUpdate = new ArrayList<Goal>();
		// Replaced on every call, so it holds exactly the ids of the latest remote list.
		mExternalIds = new HashSet<Long>();

		for (Goal model : todoServerAll) {
			mExternalIds.add(model.getExternalId());
			Goal localModel = findLocalEntityById(Goal.Column.EXTERNAL_ID.value(), model
					.getExternalId());
			if (localModel != null) { //probably updating
				// Copying the local row id is what lets localUpdate find the row; the update uses
				// toValues without parent, so local PARENT and COLOR are kept.
				model.setId(localModel.getId());
				toUpdate.add(model);
			} else {
				localModel = findLocalEntitiesByTitle(model);
				if (localModel != null) { //most likely an edited title
					model.setId(localModel.getId());
					toUpdate.add(model);
				} else {
					toInsert.add(model);
				}
			}
		}
		localInsert(toInsert);
		localUpdate(toUpdate);
	}

	/**
	 * Turns each remote parent id into a local parent row id. Example: a goal with external parent
	 * id 77, where the local row with external id 77 has id 5, gets PARENT = 5. Goals whose parent
	 * is not found locally are left unchanged.
	 */
	private void resolveParentIds() {
		ContentResolver cr = getContext().getContentResolver();
		Cursor c = cr.query(GENERIC_GOAL_CONTENT_URI, PROJECTION, null, null, null);
		if (c != null) {
			// The do-while runs only when moveToFirst succeeds, so an empty cursor skips the loop.
			if (c.moveToFirst())
				do {
					Goal goal = toModel(c);
					//only attempt to find parent for local models that actually have parents
					if (goal.getExternalParentId() > 0) { //this external parent id wasn't in place on the first pass, resolve it now
						Goal parent = findLocalEntityById(Goal.Column.EXTERNAL_ID.value(), goal
								.getExternalParentId());
						if (parent != null) {
							goal.setParent(parent.getId());
							ContentValues update = new ContentValues();
							update.put(Goal.Column.PARENT.value(), goal.getParent());
							getContext().getContentResolver().update(
									GENERIC_GOAL_CONTENT_URI, update,
									Goal.Column.ID.value() + " = ?",
									new String[] { Long.toString(goal.getId()) });
						}
					}
					c.moveToNext();
				} while (!c.isAfterLast());
			c.close();
		}
	}

	@Override
	public void stepGetDeleted(long after)
			throws HttpResponseException, IOException, JSONException, BusinessException {

		int count;

		// first we get all local models that have external ids
		Cursor c = getContext().getContentResolver().query(GENERIC_GOAL_CONTENT_URI, PROJECTION,
				Goal.Column.EXTERNAL_ID.value() + " > ?", new String[] { "0" }, null);
		if (c != null) {
			if (c.moveToFirst())
				do {
					//if local external id no longer exists on remote, then it has been deleted
					Goal model = toModel(c);
					// mExternalIds is assigned only in stepGet; this check runs against the remote
					// list read in that call.
					if (!mExternalIds.contains(model.getExternalId())) {

						// before we delete local Goal, we need to detach all tasks within this goal
						ContentValues update = new ContentValues();
						// Tasks pointing at this goal get GOAL = 0 and a new MODIFIED time, so no
						// task keeps the id of a removed row.
						update.put(Task.Column.GOAL.value(), 0);
						update.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
						count = getContext().getContentResolver().update(
								GENERIC_TASK_CONTENT_URI, update,
								Task.Column.GOAL.value() + " = ?",
								new String[] { Long.toString(model.getId()) });
						Logger.d(TAG, String.format("Detached %s tasks from goal %s", count, model.getId()));

						Logger.d(TAG, "Deleting local entity with externalId="
								+ model.getExternalId());
						// Deleted by external id, which also removes any other local row that
						// shares that external id.
						count = getContext().getContentResolver().delete(GENERIC_GOAL_CONTENT_URI,
								Goal.Column.EXTERNAL_ID.value() + " = ?",
								new String[] { Long.toString(model.getExternalId()) });
						Logger.d(TAG, String.format("Deleted %s rows locally", count));
					}
					c.moveToNext();
				} while (!c.isAfterLast());
			c.close();
		}
	}

	@Override
	public void stepAddNew(boolean isFirstSync)
			throws HttpResponseException, JSONException, IOException, BusinessException {

		// Selects goals that are not flagged deleted and have no remote id yet, that is, goals
		// never sent.
		StringBuffer sb = new StringBuffer(Goal.Column.DELETED.value()).append(" = ?").append(
				" AND ").append(Goal.Column.EXTERNAL_ID.value()).append(" = ?");

		Cursor c = getContext().getContentResolver().query(GENERIC_GOAL_CONTENT_URI, PROJECTION,
				sb.toString(), new String[] { "0", "0" },
				Goal.Column.LEVEL.value() + "," + Goal.Column.TITLE.value());
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// remoteInsert uses a do-while and expects the cursor already on its first
					// row, so it is called only after moveToFirst succeeds.
					remoteInsert(c);
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public void stepDelete()
			throws HttpResponseException, IOException, JSONException, BusinessException {

		// Only goals flagged deleted that exist remotely (external id above 0) are selected.
		// Deleted goals that were never sent are not selected here.
		StringBuffer sb = new StringBuffer().append(Goal.Column.DELETED.value()).append(" > ?").append(
				" AND ").append(Goal.Column.EXTERNAL_ID.value()).append(" > ?");
		Cursor c = getContext().getContentResolver().query(GENERIC_GOAL_CONTENT_URI, PROJECTION,
				sb.toString(), new String[] { "0", "0" }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					remoteDelete(c);
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public void stepEdit(long lastSync, long now)
			throws JSONException, HttpResponseException, IOException, BusinessException {

		// Picks synced, undeleted goals modified in [lastSync, now) and changed since they were
		// created. With lastSync=1000 and now=5000, modified 1000 qualifies and 5000 does not.
		StringBuffer sb = new StringBuffer(Goal.Column.DELETED.value()).append(" = ?").append(" AND ").append(
				Goal.Column.EXTERNAL_ID.value()).append(" > ?").append(" AND ").append(
				Goal.Column.MODIFIED.value()).append(" >= ?").append(" AND ").append(
				Goal.Column.MODIFIED.value()).append(" < ?").append(" AND ").append(
				Goal.Column.CREATED.value()).append(" != ").append(Goal.Column.MODIFIED.value());
		Cursor c = getContext().getContentResolver().query(
				GENERIC_GOAL_CONTENT_URI,
				PROJECTION,
				sb.toString(),
				new String[] { "0", "0", Long.toString(lastSync), Long.toString(now) }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					remoteUpdate(c);
				}
			} finally {
				c.close();
			}
		}
	}

	@Override
	public Goal findLocalEntityById(String field, long id) {
		Goal fromServer = null;
		Cursor c = getContext().getContentResolver().query(GENERIC_GOAL_CONTENT_URI, PROJECTION,
				field + " = ?", new String[] { Long.toString(id) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				fromServer = toModel(c);
			}
			c.close();
		}
		Logger.d(TAG, String.format("findLocalEntityById id=%s, parentId=%s, found=%s",id,(fromServer!=null)?fromServer.getParent():"n/a", (fromServer != null)));
		return fromServer;
	}

	@Override
	public Goal findLocalEntitiesByTitle(Goal goal) {
		Goal fromServer = null;
		StringBuilder sb = new StringBuilder(Goal.Column.TITLE.value()).append(" = ?").append(" AND ").append(
				Goal.Column.NOTE.value()).append(" = ?").append(" AND ").append(Goal.Column.LEVEL.value()).append(" = ?");
		Cursor c = getContext().getContentResolver().query(
				GENERIC_GOAL_CONTENT_URI,
				PROJECTION,
				sb.toString(),
				new String[] { goal.getTitle(), goal.getNote(), Integer.toString(goal.getLevel()) },
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				fromServer = toModel(c);
			}
			c.close();
		}
		return fromServer;
	}

	private Goal toModel(Cursor c) {
		Goal goal = new Goal();
		goal.setId(c.getLong(c.getColumnIndexOrThrow(Goal.Column.ID.value())));
		goal.setCreated(c.getLong(c.getColumnIndexOrThrow(Goal.Column.CREATED.value())));
		goal.setModified(c.getLong(c.getColumnIndexOrThrow(Goal.Column.MODIFIED.value())));
		goal.setTitle(c.getString(c.getColumnIndexOrThrow(Goal.Column.TITLE.value())));
		goal.setNote(c.getString(c.getColumnIndexOrThrow(Goal.Column.NOTE.value())));
		goal.setLevel(c.getInt(c.getColumnIndexOrThrow(Goal.Column.LEVEL.value())));
		goal.setParent(c.getInt(c.getColumnIndexOrThrow(Goal.Column.PARENT.value())));
		goal.setExternalId(c.getLong(c.getColumnIndexOrThrow(Goal.Column.EXTERNAL_ID.value())));
		goal.setExternalParentId(c.getLong(c.getColumnIndexOrThrow(Goal.Column.EXTERNAL_PARENT_ID.value())));
		goal.setColor(c.getInt(c.getColumnIndexOrThrow(Goal.Column.COLOR.value())));
		// Any nonzero VISIBLE value maps to true; 0 maps to false.
		goal.setVisible(c.getInt(c.getColumnIndexOrThrow(Goal.Column.VISIBLE.value())) == 0 ? false : true);
		goal.setDeleted((c.getLong(c.getColumnIndexOrThrow(Goal.Column.DELETED.value()))));
		return goal;
	}

	@Override
	public ContentValues toValues(Goal goal, boolean includeParent) {
		ContentValues values = new ContentValues();

		if (includeParent) {
			values.put(Goal.Column.PARENT.value(), goal.getParent());
			values.put(Goal.Column.COLOR.value(), goal.getColor());
		}
		values.put(Goal.Column.ARCHIVED.value(), goal.isArchived() ? 1 : 0);
		values.put(Goal.Column.CREATED.value(), goal.getCreated());
		values.put(Goal.Column.MODIFIED.value(), goal.getModified());
		values.put(Goal.Column.TITLE.value(), goal.getTitle());
		values.put(Goal.Column.NOTE.value(), goal.getNote());
		values.put(Goal.Column.LEVEL.value(), goal.getLevel());
		values.put(Goal.Column.EXTERNAL_ID.value(), goal.getExternalId());
		values.put(Goal.Column.EXTERNAL_PARENT_ID.value(), goal.getExternalParentId());
		return values;
	}

	@Override
	public List<Goal> getRemoteList(long after, int start)
			throws HttpResponseException, IOException, JSONException, BusinessException {

		List<Goal> result = new ArrayList<Goal>();
		// The request is built only from the protocol and session key, so the full remote list
		// comes back whatever after and start are.
		String responseString = NetworkUtilities.executeUrl(getContext().getString(URL_GET,
				getProtocol(), getSessionKey()));

		// A reported API error stops the sync with a BusinessException that carries the server's
		// message.
		if (NetworkUtilities.hasApiError(responseString, EMPTY_IGNORE))
			throw new BusinessException(NetworkUtilities.getErrorMsg(responseString));

		// If not error, server returns a JSONArray
		JSONArray serverGoals = (JSONArray) new JSONTokener(responseString).nextValue();

		int length = serverGoals.length();
		if (length > 0) {
			result = new ArrayList<Goal>();
			for (int i = 0; i < length; i++) {
				Logger.d(TAG, "got this remote goal:"+serverGoals.get(i).toString());
				result.add(parseJson((JSONObject) serverGoals.get(i)));
			}
		}
		return result;
	}

	/**
	 * Formats Goal to JSON format.
	 */
	@Override
	public void formatToJson(Goal goal, JSONStringer json, boolean includeId) throws JSONException {
		// The name is cut to 255 characters. contributes is written only when the local PARENT id
		// matches a row, and it then carries that row's external id.
		json.object();
		if (includeId) {
			json.key(JSON_ID).value(goal.getExternalId());
		}
		json.key(JSON_NAME).value(substring(goal.getTitle(), 255));
		json.key(JSON_LEVEL).value(goal.getLevel());
		Goal parent = findLocalEntityById(Goal.Column.ID.value(), goal.getParent());
		if (parent != null) {
			json.key(JSON_CONTRIBUTES).value(parent.getExternalId());
		}
		json.endObject();
	}

	@Override
	public Goal parseJson(JSONObject json) throws JSONException {
		// getLong, getString and getInt throw JSONException when a key is missing, so id, name,
		// note, level, contributes and archived must all be present. Created and modified both get
		// the same current time, because the remote object has no timestamps here.
		Goal goal = new Goal();
		goal.setExternalId(json.getLong(JSON_ID));
		goal.setTitle(json.getString(JSON_NAME));
		goal.setNote(json.getString(JSON_NOTE));
		goal.setLevel(json.getInt(JSON_LEVEL));
		goal.setExternalParentId(json.getLong(JSON_CONTRIBUTES));
		goal.setArchived(json.getInt(JSON_ARCHIVED) == 0 ? false : true);
		Calendar c = Calendar.getInstance();
		goal.setCreated(c.getTimeInMillis());
		goal.setModified(c.getTimeInMillis());
		return goal;
	}

	@Override
	protected List<Goal> getRemoteList()
			throws HttpResponseException, IOException, JSONException, BusinessException {
		return null;
	}

	@Override
	protected void prepareFirstLocalToInsertUpdate(List<Goal> localList, List<Goal> remoteList,
			List<Goal> toInsert, List<Goal> toUpdate) {
	}

	@Override
	protected void prepareFirstRemoteToInsert(List<Goal> localList, List<Goal> remoteList,
			List<Goal> toInsert) {
	}

	@Override
	protected void localDelete(List<Goal> toDelete) {
	}

	/*
	 * Inserts all goals in one bulk operation
	 */
	@Override
	public void localInsert(List<Goal> toInsert) {
		// An empty list makes no provider call. Each goal's values include PARENT and COLOR.
		int count;
		int size = toInsert.size();
		if (size > 0) {
			ContentValues[] cv = new ContentValues[size];
			for (int i = 0; i < size; i++) {
				cv[i] = toValues(toInsert.get(i), true);
			}
			count = getContext().getContentResolver().bulkInsert(GENERIC_GOAL_CONTENT_URI, cv);
			Logger.d(TAG, String.format("Inserted %s rows locally", count));
		}
	}

	@Override
	public void localUpdate(List<Goal> toUpdate) {
		// Each goal is written to the row whose local id stepGet copied into it.
		for (Goal c : toUpdate) {
			Logger.d(TAG, String.format("updating id=%s", c.getId()));
			ContentValues cv = toValues(c, false);
			getContext().getContentResolver().update(GENERIC_GOAL_CONTENT_URI, cv,
					Goal.Column.ID.value() + " = ?", new String[] { Long.toString(c.getId()) });
		}
	}

	@Override
	protected void remoteInsert(List<Goal> toInsert, List<Goal> inserted,
			List<Goal> failed)
			throws HttpResponseException, IOException, JSONException, BusinessException {
	}

	/**
	 * Sends every row from the cursor's current position to its end, each with its title (prepared
	 * to 255 characters, then URL-encoded as UTF-8), its level and its parent's external id.
	 */
	private void remoteInsert(Cursor c)
			throws JSONException, HttpResponseException, IOException, BusinessException {

		List<Goal> rejected = new ArrayList<Goal>();
		long parentExternalId;
		int count;
		do {
			Goal goal = toModel(c);

			Goal parent = findLocalEntityById(Goal.Column.ID.value(), goal.getParent());
			// With no local parent row, 0 is sent as the parent's remote id.
			parentExternalId = (parent == null) ? 0 : parent.getExternalId();

			String titleEncoded = prepareTitle(goal, 255);
			String responseString = NetworkUtilities.executeUrl(getContext().getString(URL_ADD,
					getProtocol(), URLEncoder.encode(titleEncoded, "UTF-8"), goal.getLevel(),
					parentExternalId, getSessionKey()));

			if (NetworkUtilities.hasApiError(responseString, EMPTY_IGNORE)) {
				String errorMsg = NetworkUtilities.getErrorMsg(responseString);
				Logger.d(TAG,"errorMsg:"+ errorMsg);
				// An error message starting with "5=" only puts the goal on the rejected list; any
				// other error throws and ends the pass, so later rows are not sent in that run.
				if (!errorMsg.startsWith("5=")) {
					throw new BusinessException("Goal name: " + goal.getTitle() + "\n" + errorMsg);
				} else {
					rejected.add(goal); //remote rejected this goal with error 5, its local copy is removed below
				}
			}

			// The reply is still parsed after a "5=" error; an array with at least one entry gives
			// the new remote id, and storing it keeps stepAddNew from selecting this row again.
			Object response = new JSONTokener(responseString).nextValue();
			if (response instanceof JSONArray) {
				if (((JSONArray) response).length() > 0) {
					JSONObject result = ((JSONArray) response).getJSONObject(0);
					localUpdateExternalId(goal.getId(), result.getLong("id"));
				}
			}
			c.moveToNext();
		} while (!c.isAfterLast());

		//remove the local copies of goals rejected with error 5
		for (Goal goal : rejected) {

			// before we delete local goal, we need to detach all tasks within this goal
			ContentValues update = new ContentValues();
			update.put(Task.Column.GOAL.value(), 0);
			update.put(Task.Column.MODIFIED.value(), Calendar.getInstance().getTimeInMillis());
			count = getContext().getContentResolver().update(
					GENERIC_TASK_CONTENT_URI, update,
					Task.Column.GOAL.value() + " = ?",
					new String[] { Long.toString(goal.getId()) });
			Logger.d(TAG, String.format("Detached %s tasks from goal %s", count, goal.getId()));

			count = getContext().getContentResolver().delete(GENERIC_GOAL_CONTENT_URI,
					Goal.Column.ID.value() + " = ?",
					new String[] { Long.toString(goal.getId()) });
			Logger.d(TAG, String.format("Deleted %s goals", count));
		}
	}

	/**
	 * Update external id on local instance.
	 * 
	 * @param _id
	 * @param externalId
	 */
	@Override
	public void localUpdateExternalId(long _id, long externalId) {
		int count;
		ContentValues values = new ContentValues();
		values.put(Goal.Column.EXTERNAL_ID.value(), externalId);
		count = getContext().getContentResolver().update(GENERIC_GOAL_CONTENT_URI, values,
				Goal.Column.ID.value() + " = ?", new String[] { Long.toString(_id) });
		Logger.d(TAG, String.format("Local goal id=%s, updated with external_id=%s (%s rows updated)", _id, externalId, count));
	}
	
	/**
	 * Update external parent id on local instance.
	 * 
	 * @param _id
	 * @param externalParentId
	 */
	public void localUpdateExternalParentId(long _id, long externalParentId) {
		int count;
		ContentValues values = new ContentValues();
		values.put(Goal.Column.EXTERNAL_PARENT_ID.value(), externalParentId);
		count = getContext().getContentResolver().update(GENERIC_GOAL_CONTENT_URI, values,
				Goal.Column.ID.value() + " = ?", new String[] { Long.toString(_id) });
		Logger.d(TAG, String.format("Local goal id=%s, updated with external_parent_id=%s (%s rows updated)", _id, externalParentId, count));
	}

	@Override
	protected void remoteUpdate(List<Goal> toUpdate)
			throws HttpResponseException, IOException, JSONException, BusinessException {
	}

	/**
	 * Before each edit is sent, the remote parent id is taken again from the local PARENT. PARENT
	 * 0 gives 0. A found parent gives its external id. A missing parent row keeps the stored
	 * value.
	 */
	@Override
	public void remoteUpdate(Cursor cursor)
			throws JSONException, HttpResponseException, IOException, BusinessException {
		do {
			Goal goal = toModel(cursor);

			if (goal.getParent() == 0) {
				goal.setExternalParentId(0);
				localUpdateExternalParentId(goal.getId(), goal.getExternalParentId());
			} else {
				Goal parent = findLocalEntityById(Goal.Column.ID.value(), goal
						.getParent());
				if (parent != null) {
					goal.setExternalParentId(parent.getExternalId());
					localUpdateExternalParentId(goal.getId(), goal.getExternalParentId());
				}
			}
			
			String titleEncoded = prepareTitle(goal, 255);
			String responseString = NetworkUtilities.executeUrl(getContext().getString(URL_EDIT,
					getProtocol(), goal.getExternalId(), URLEncoder.encode(titleEncoded, "UTF-8"),
					goal.getLevel(), goal.getExternalParentId(), getSessionKey()));

			// Any API error aborts the remaining edits with a BusinessException.
			if (NetworkUtilities.hasApiError(responseString, EMPTY_IGNORE))
				throw new BusinessException("Context name: " + goal.getTitle() + "\n"
						+ NetworkUtilities.getErrorMsg(responseString));
			
			cursor.moveToNext();
		} while (!cursor.isAfterLast());
	}

	@Override
	protected void remoteDelete(List<Goal> toDelete, List<Goal> deleted)
			throws HttpResponseException, IOException, JSONException, BusinessException {
	}

	@Override
	public void localRemoveReference(String field, long ref) {
	}

	/**
	 * Each goal is removed remotely by its external id. The local row is deleted only after
	 * hasApiError, with TO_IGNORE, reports no error; otherwise the BusinessException stops the
	 * loop and the row stays flagged for a later run.
	 */
	@Override
	public void remoteDelete(Cursor cursor)
			throws JSONException, HttpResponseException, IOException, BusinessException {

		do {
			Goal goal = toModel(cursor);
			String responseString = NetworkUtilities.executeUrl(getContext().getString(URL_DELETE,
					getProtocol(), goal.getExternalId(), getSessionKey()));

			if (NetworkUtilities.hasApiError(responseString, TO_IGNORE))
				throw new BusinessException("Goal name: " + goal.getTitle() + "\n"
						+ NetworkUtilities.getErrorMsg(responseString));

			int count = getContext().getContentResolver().delete(GENERIC_GOAL_CONTENT_URI,
					Goal.Column.EXTERNAL_ID.value() + " = ?",
					new String[] { Long.toString(goal.getExternalId()) });
			Logger.d(TAG, String.format("Deleted %s goals", count));
			cursor.moveToNext();
		} while (!cursor.isAfterLast());
	}

	@Override
	public List<Goal> getLocalList() {
		List<Goal> result = new ArrayList<Goal>();
		Cursor c = getContext().getContentResolver().query(GENERIC_GOAL_CONTENT_URI, PROJECTION,
				null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					result.add(toModel(c));
					c.moveToNext();
				} while (!c.isAfterLast());
			}
			c.close();
		}
		return result;
	}

	/**
	 * Remote ids from the latest stepGet, read by stepGetDeleted to find local goals whose remote
	 * copy is gone; null until stepGet has run.
	 */
	private Set<Long> mExternalIds;
}
