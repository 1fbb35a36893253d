/*
 * Keeps the local task table and the remote task service in step, converting rows between the
 * content provider and JSON sent and received over HTTP. doDeltaSync runs a fixed order: push
 * local deletions, pull remote edits newer than the stored edit stamp, apply remote deletions,
 * push never-synced local tasks, push tasks changed since the last sync, then send parent links
 * for the new ones. doFirstSync pages through every remote task, matching each to a local row by
 * external id, creation time or identical fields, then uploads local-only tasks, top-level ones
 * before their children. Both paths load the folder, context, goal and tag lists that the JSON
 * conversion looks up, and parseTask shares the reminderFreeAccount field with parseMeta while it
 * reads one task.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.common.helper.DateHelper;
import com.dg.common.helper.EveryWHelper;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.DueDateModifier;
import com.dg.gtd.common.model.enums.HideUntil;
import com.dg.gtd.common.model.enums.Reminder;
import com.dg.gtd.common.model.enums.Repeat;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.Utility;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Specialises SyncModel for Task. The generic list hooks from SyncModel are not used by either
 * sync path here; both doDeltaSync and doFirstSync drive their own task queries and batching.
 */
@SuppressLint("StringFormatMatches")
public class SyncTask extends SyncModel<Task> {
	
	static final String TAG = "SyncTask";

	static final Uri CONTENT_URI = Constants.TASK_CONTENT_URI;
	
	/**
	 * Used for lookups by external id, the first-sync queries, hasLocalTasks and the single-column
	 * external id update. CONTENT_URI is used for bulk inserts, per-id updates and deletes.
	 */
	private static final Uri GENERIC_CONTENT_URI = 
			Uri.parse("content://com.dg.gtd.provider.generic/task");
	
	/**
	 * The path segment is the PREFERENCES operation name; the constructor reads one column from it
	 * when the hide-until default is enabled.
	 */
	private static final Uri PREFERENCES_CONTENT_URI = 
			Uri.parse("content://com.dg.gtd.provider.generic/"+DgtIntent.Operation.PREFERENCES.name());

	/**
	 * Preference keys for the stored edit and delete stamps. doDeltaSync compares them with the
	 * account's remote stamps and passes them as the updated-after argument of the fetch calls.
	 */
	private final String LAST_EDIT = "lastEditTask";
	private final String LAST_DELETE = "lastDeleteTaskSync";
	private static final String DGT_GTD =  "DGT_GTD";  

    /**
     * Sent as the repeat value for the BusinessDay and Weekend repeats, and for EveryW strings
     * that DateHelper classifies as business days or weekend. parseTask maps such EveryW strings
     * back to those names.
     */
    private final String BUSINESS_DAYS = "Every Mon, Tue, Wed, Thu, Fri";
    private final String WEEKEND = "Every Sat, Sun";

	public static final String LAST_SYNC = "lastTaskSync";
	
	private static final String JSON_ID = "id";
	private static final String JSON_TITLE = "title";	
	private static final String JSON_TAG = "tag";
	private static final String JSON_FOLDER = "folder";
	private static final String JSON_CONTEXT = "context";
	private static final String JSON_GOAL = "goal";
	private static final String JSON_DUEDATE = "duedate";
	private static final String JSON_DUEDATEMOD = "duedatemod";
	private static final String JSON_STARTDATE = "startdate";
	private static final String JSON_DUETIME = "duetime";
	private static final String JSON_STARTTIME = "starttime";
	private static final String JSON_REMIND = "remind";
	private static final String JSON_REPEAT = "repeat";
	private static final String JSON_REPEATFROM = "repeatfrom";
	private static final String JSON_STATUS = "status";
	private static final String JSON_LENGTH = "length";
	private static final String JSON_PRIORITY = "priority";
	private static final String JSON_STAR = "star";
	private static final String JSON_ADDED = "added";
	private static final String JSON_MODIFIED = "modified";
	private static final String JSON_COMPLETED = "completed";
	private static final String JSON_PARENT = "parent";
	private static final String JSON_CHILDREN = "children";
	private static final String JSON_NOTE = "note";
	private static final String JSON_META = "meta";

    /**
     * Resource ids of format strings; each is filled with the protocol and session key, and the
     * get URLs take further paging and filter arguments.
     */
    final int URL_ADD = R.string.url_add_task;
    final int URL_DELETE = R.string.url_delete_task;
    final int URL_EDIT = R.string.url_edit_task;
    final int URL_GET = R.string.url_get_tasks;
    final int URL_GET_DELETED = R.string.url_get_deleted_tasks;

	/**
	 * Batch size for the list-based remoteInsert, remoteUpdate, remoteUpdateParent and
	 * remoteDelete. For example 32 tasks go out as batches of 15, 15 and 2.
	 */
	private static final int MAX_ROWS = 15;
	
	private static final String JSON_TASKS = "tasks";
	
	/**
	 * Loaded at the start of each sync and scanned linearly by the find*ById and find*ByExternalId
	 * helpers. They must be set before parseTask or formatTaskToJson runs, since both walk these
	 * lists. localInsertTag appends to mTagList.
	 */
	private List<Folder> mFolderList;
	private List<GtdContext> mContextList;
	private List<Goal> mGoalList;
	private List<Tag> mTagList;

    /**
     * MAX_ROWS_IN is the page size for loadChunk and the stop test in stepGet; MAX_ROWS_OUT caps
     * each batch sent by the cursor-based remoteInsert.
     */
    private final int MAX_ROWS_IN = 100;
    private final int MAX_ROWS_OUT = 40;	
	
	/**
	 * Passed to hasApiError by the cursor-based remoteInsert instead of EMPTY_IGNORE; it holds the
	 * single code "8", which that method also handles per entry.
	 */
	private static final List<String> IGNORE_INSERTING = Arrays.asList(new String[]{"8"});
	
	/**
	 * Per-task scratch state: parseTask resets it to None, parseMeta may fill it from the meta
	 * reminder, and parseTask reads it for free accounts when choosing the auto reminder and the
	 * alarm.
	 */
	private long reminderFreeAccount = Reminder.None.value();
	
	/**
	 * Every column toModel reads must appear here, since toModel looks each one up by name in the
	 * cursor. getLocalList and stepAddNew query with this projection.
	 */
	private static String[] PROJECTION = new String[] { 
					Task.Column.ID.value(), 
					Task.Column.UUID.value(), 
					Task.Column.EXTERNAL_ID.value(), 
					Task.Column.TITLE.value(), 
					Task.Column.NOTE.value(), 
					Task.Column.STATUS.value(), 
					Task.Column.STARRED.value(), 
					Task.Column.TYPE.value(), 
					Task.Column.START_DATE.value(), 
					Task.Column.START_TIME_SET.value(), 
					Task.Column.DUE_DATE.value(), 
					Task.Column.DUE_DATE_PROJECT.value(), 
					Task.Column.DUE_TIME_SET.value(), 
					Task.Column.DUE_DATE_MODIFIER.value(), 
					Task.Column.REMINDER.value(), 
					Task.Column.REPEAT_NEW.value(), 
					Task.Column.REPEAT_FROM.value(), 
					Task.Column.PRIORITY.value(), 
					Task.Column.PARENT.value(), 
					Task.Column.EXTERNAL_PARENT_ID.value(), 
					Task.Column.FOLDER.value(), 
					Task.Column.CONTEXT.value(), 
					Task.Column.GOAL.value(), 
					Task.Column.TAG.value(), 
					Task.Column.COMPLETED.value(), 
					Task.Column.CREATED.value(), 
					Task.Column.MODIFIED.value(), 
					Task.Column.DELETED.value(), 
					Task.Column.METAINF.value(), 
					Task.Column.FLOATING.value(), 
					Task.Column.HIDE.value(), 
					Task.Column.HIDE_UNTIL.value(), 
					Task.Column.DURATION.value()
			};		
	
	/**
	 * Reads the auto-reminder and OptionallyOn flags from getPreferences, and the hide-until flag
	 * from a separate private preferences file. When that flag is on, the preferences provider is
	 * queried and its first row's first column becomes dgtDefaultHideUntil; a null or empty cursor
	 * leaves it at -1.
	 */
	SyncTask(Context context, AccountInfo accountInfo) {
		super(context, accountInfo);
		
		prefSetAutoReminder = getPreferences().getBoolean(
				getContext().getString(R.string.key_pref_setAutoReminder), false);
		prefSupportOptionallyOn = getPreferences().getBoolean(
				getContext().getString(R.string.key_pref_supportOptionallyOn), false);

		useDgtHideUntil = context.getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE)
				.getBoolean(context.getString(R.string.key_pref_hideUntilDefault), false);
		
		if ( useDgtHideUntil ) {
			
			Cursor c = context.getContentResolver().
					query(PREFERENCES_CONTENT_URI, 
							new String[]{"pref_task_default_hide_until"}, null, null, null);

			if ( c != null ) {
				
		        if ( c.moveToFirst() ) {
		        	dgtDefaultHideUntil = c.getInt(0);
		        }
		        c.close();
			}
		}
	}

	/**
	 * Field initializers run before the constructor body whatever their place in the source, so
	 * the values the constructor assigns are not reset by these defaults.
	 */
	private boolean prefSetAutoReminder = false;
	private boolean prefSupportOptionallyOn = false;
	
	private boolean useDgtHideUntil = false;
	private int dgtDefaultHideUntil = -1;

	/**
	 * All four local/remote stamps are read up front and the lists are reused across steps. Local
	 * deletions go out before any pull, and localAdded is kept past the update step so
	 * remoteUpdateParent can send parent links once every new task, and so every possible parent,
	 * holds an external id.
	 */
	@Override
	protected void doDeltaSync() throws HttpResponseException, IOException, JSONException, BusinessException {
		// Long.parseLong is not guarded here; a non-numeric stamp from the account info ends the
		// sync with NumberFormatException.
		long remoteEdit = Long.parseLong(getAccountInfo().getLastedit_task());
		long remoteDelete = Long.parseLong(getAccountInfo().getLastdelete_task());
		// Missing preferences default to 0, so a stamp that was never stored makes the fetch cover
		// everything updated after 0.
		long lastEdit = getPreferences().getLong(LAST_EDIT, 0);
		long lastDelete = getPreferences().getLong(LAST_DELETE, 0);
		long lastSync = getPreferences().getLong(LAST_SYNC, 0);
		
		// Captured before any remote data is written locally. prepareDeltaSync stamps every task it
		// writes with the current time as modified, so rows rewritten by the pull fall at or after
		// currentDate and are left out of the getLocalChanged window below instead of being pushed
		// straight back.
		long currentDate = Calendar.getInstance().getTimeInMillis();

		mFolderList = new SyncFolder(getContext(), getAccountInfo()).getLocalList();
		mContextList = new SyncContext(getContext(), getAccountInfo()).getLocalList();
		mGoalList = new SyncGoal(getContext(), getAccountInfo()).getLocalList();
		mTagList = getLocalTagList();
		
		List<Task> deletedList = new ArrayList<Task>();
		List<Task> remoteList = new ArrayList<Task>();
		List<Task> tasksToDelete = new ArrayList<Task>();
		List<Task> remoteToInsert = new ArrayList<Task>();
		List<Task> localToUpdateHierarchy = new ArrayList<Task>();
		
		// Only soft-deleted rows that already carry an external id are deleted remotely.
		// remoteDelete fills deletedList as it serializes each batch, and localDelete then removes
		// those rows by local id.
		prepareDeltaRemoteToDelete(getLocalDeletedList(), tasksToDelete);
		if ( tasksToDelete.size() > 0 ) {					
			remoteDelete(tasksToDelete, deletedList);
			localDelete(deletedList);
		}
		
		Log.i(TAG, "remote edit: " + Utility.testFormatDateTime(parseDate(remoteEdit)) + " lastEdit:" + Utility.testFormatDateTime(parseDate(lastEdit)));			

		// Remote edits are fetched only when the account's edit stamp is newer than the stored
		// one; equal stamps skip the pull.
		if ( remoteEdit > lastEdit ) {
			
			remoteList = getRemoteList(lastEdit, true, false);

			prepareDeltaSync(remoteList, remoteToInsert, localToUpdateHierarchy, lastSync);					
			
			// Hierarchy is bound after the bulk insert because localUpdateHierarchy finds both
			// child and parent rows by external id in the database, so parents inserted in the
			// same batch are found too.
			if ( remoteToInsert.size() > 0 ) {
				localInsert(remoteToInsert);
				localUpdateHierarchy(remoteToInsert);
			}
			
			if ( localToUpdateHierarchy.size() > 0 ) {
				localUpdateHierarchy(localToUpdateHierarchy);
			}
		}
		
		remoteList.clear();
		tasksToDelete.clear();
		remoteToInsert.clear();
		localToUpdateHierarchy.clear();
		
		Log.i(TAG, "remote delete: " + Utility.testFormatDateTime(parseDate(remoteDelete)) 
				+ " lastDelete:" + Utility.testFormatDateTime(parseDate(lastDelete)));
		
		if ( remoteDelete > lastDelete ) {
			
			// The result holds only tasks found locally by external id, each carrying its local
			// id, which is what localDelete needs.
			deletedList = getRemoteDeletedList(lastDelete);
			
			if ( deletedList.size() > 0 ) {
				localDelete(deletedList);
			}
		}

		List<Task> localAdded = new ArrayList<Task>();
		// New local rows have DELETED 0 and external id 0. remoteInsert writes the server ids into
		// these same objects, and localUpdateExternalId then stores them with the parent id.
		prepareDeltaRemoteToInsert(getLocalNewList(), localAdded);
		if ( localAdded.size() > 0 ) {
			remoteInsert(localAdded, null, null);
			localUpdateExternalId(localAdded);	
		}
		
		List<Task> localChanged = new ArrayList<Task>();
		// The window runs from lastSync inclusive to currentDate exclusive. With lastSync 1000 and
		// currentDate 5000, a row modified at 1000 is pushed and one modified at 5000 is not; rows
		// whose modified equals created are also left out.
		List<Task> localToAdd = getLocalChanged(lastSync, currentDate); 
				
		if ( localToAdd.size() > 0 ) {				

			prepareDeltaRemoteToUpdate(localToAdd, localChanged, localAdded);

			if ( localChanged.size() > 0 ) {
				remoteUpdate(localChanged);
				localUpdateExternalId(localChanged);
			}
		}
		
		// Runs last because remoteUpdateParent reads each parent's external id from the database,
		// which localUpdateExternalId has stored by this point.
		if (localAdded.size() > 0) {
			remoteUpdateParent(localAdded);
		}

		
		localAdded.clear();
		localChanged.clear();
	}

	/**
	 * Loads the relation lists first because parseTask and formatTaskToJson resolve folders,
	 * contexts, goals and tags through them, then pulls every remote task with stepGet(0) before
	 * uploading local-only tasks.
	 */
	@Override
	protected void doFirstSync() throws HttpResponseException, IOException,
			JSONException, BusinessException {

		mFolderList = new SyncFolder(getContext(), getAccountInfo()).getLocalList();
		mContextList = new SyncContext(getContext(), getAccountInfo()).getLocalList();
		mGoalList = new SyncGoal(getContext(), getAccountInfo()).getLocalList();
		mTagList = getLocalTagList();

 		stepGet(0);
		
		stepAddNew(true);
	}

	/**
	 * These three SyncModel hooks throw UnsupportedOperationException; the task paths query and
	 * match through their own methods instead.
	 */
	@Override
	protected List<Task> getLocalList() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<Task> getRemoteList() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void prepareFirstLocalToInsertUpdate(List<Task> localList,
			List<Task> remoteList, List<Task> localToInsert, List<Task> localToUpdate) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Only tasks whose external parent id is 0 are added to remoteToInsertChilden; remoteToInsert
	 * is left as passed.
	 */
	@Override
	protected void prepareFirstRemoteToInsert(List<Task> localList,
			List<Task> remoteToInsert, List<Task> remoteToInsertChilden) {

		for ( Task localEntity : localList ) {
			
			if ( localEntity.getExternalParentId() == 0 ) {
				remoteToInsertChilden.add(localEntity);
			}			
		}		
	}

	/**
	 * A remote task with no local row of the same external id is queued for insert. Otherwise the
	 * local row is overwritten in place when it was not changed since the last sync, or is older
	 * than the remote modified or completed time. Both are stored with the current time as
	 * modified.
	 */
	private void prepareDeltaSync(List<Task> remoteList, List<Task> remoteToInsert, List<Task> localToHierarchy, long lastSync) {
		// Taken once, so every row written in this pass shares one modified stamp, at or after
		// doDeltaSync's currentDate.
		long now = Calendar.getInstance().getTimeInMillis();
		for ( Task remoteEntity : remoteList) {
			
			Task localEntity = null;
	
			long externalId = remoteEntity.getExternalId();
			// A remote task without a positive external id skips the lookup and is queued for
			// insert.
			if ( externalId > 0 ) {		
				localEntity = findLocalTaskByExternalId(externalId);
			}
			if ( localEntity == null) {	
				remoteEntity.setModified(now);
				remoteToInsert.add(remoteEntity);
			} else {	
				Logger.d(TAG, "local modified:" + localEntity.getModified());
				Logger.d(TAG, "remote modified:" + remoteEntity.getModified());
				Logger.d(TAG, "remote completed:" + remoteEntity.getCompleted());
							
				// With lastSync 1000: a local row modified at 900 is overwritten whatever the
				// remote times are. A local row modified at 1500 against remote modified 1200 and
				// completed 0 is kept, and getLocalChanged later pushes it.
				if ( localEntity.getModified() < lastSync || localEntity.getModified() < remoteEntity.getModified() || 
							localEntity.getModified() < remoteEntity.getCompleted()) {
					remoteEntity.setId(localEntity.getId());			
					remoteEntity.setModified(now);
					// Each match is written at once with localUpdate and also queued so
					// doDeltaSync can rebind its parent after the inserts.
					localToHierarchy.add(remoteEntity);				
					localUpdate(remoteEntity);
				}
			}
		}
	}

	private void prepareDeltaRemoteToInsert(List<Task> localNewList,
			List<Task> remoteToInsert) {
		for ( Task localEntity : localNewList ) {
			remoteToInsert.add(localEntity);
		}		
	}

	private void prepareDeltaRemoteToUpdate(List<Task> localList,
			List<Task> remoteToUpdate, List<Task> remoteToInsert) {

		for ( Task localEntity : localList ) {
			
			remoteToUpdate.add(localEntity);			
		}		
	}
	
	private void prepareDeltaRemoteToDelete(List<Task> localDeleteList,
			List<Task> tasksToDelete) {

		for ( Task localEntity : localDeleteList ) {
			
			tasksToDelete.add(localEntity);			
		}		
	}
	
	/**
	 * Rows that are not deleted and have no external id yet, i.e. never sent to the server.
	 */
	private List<Task> getLocalNewList() {
		
		StringBuffer selection = new StringBuffer()
				.append(Task.Column.DELETED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?");
		
		return getLocalList(getContext(), selection.toString(), new String[]{"0", "0"});
	}

	/**
	 * Five conditions take four arguments: the last condition compares the MODIFIED and CREATED
	 * columns directly, so no value is bound for it.
	 */
	private List<Task> getLocalChanged(long start, long end) {
		
		StringBuffer selection = new StringBuffer()
				.append(Task.Column.DELETED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" > ?")
				.append(" AND ")
    			.append(Task.Column.MODIFIED.value()).append(" >= ?")
    			.append(" AND ")
    			.append(Task.Column.MODIFIED.value()).append(" < ?")
    			.append(" AND ")
    			.append(Task.Column.MODIFIED.value()).append(" != ").append(Task.Column.CREATED.value());    			
    			
		return getLocalList(getContext(), selection.toString(), 
				new String[]{"0", "0", Long.toString(start), Long.toString(end)});
	}
	
	/**
	 * DELETED above 0 marks a soft-deleted row; requiring an external id keeps local-only
	 * deletions out of the remote delete.
	 */
	private List<Task> getLocalDeletedList() {
		
		StringBuffer selection = new StringBuffer()
				.append(Task.Column.DELETED.value()).append(" > ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" > ?");
		
		return getLocalList(getContext(), selection.toString(), new String[]{"0", "0"});
	}

	/**
	 * Reads every matching row through toModel. A null cursor yields an empty list, and the cursor
	 * is closed after reading.
	 */
	public static List<Task> getLocalList(Context context, String selection, String[] selectionArgs) {
		Cursor c =  context.getContentResolver().query(CONTENT_URI, PROJECTION, 
				selection,selectionArgs, null);		
        List<Task> result = new ArrayList<Task>();
        if ( c != null ) {
	        if ( c.moveToFirst() ) {
	        	do {
	                result.add(toModel(c));
	        	} while(c.moveToNext());        	
	        }
	        c.close();
        }
        return result;
	}

	/**
	 * Flag columns stored as integers become booleans by comparing with 0. Every column read here
	 * must be in the cursor's projection.
	 */
	private static Task toModel(Cursor cursor) {

		Task entry = new Task();
		entry.setId(cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		entry.setUuid(cursor.getString(cursor.getColumnIndex(Task.Column.UUID.value())));
		entry.setExternalId(cursor.getLong(cursor.getColumnIndex(Task.Column.EXTERNAL_ID
				.value())));
		entry.setTitle(cursor.getString(cursor.getColumnIndex(Task.Column.TITLE
				.value())));
		entry.setNote(cursor.getString(cursor.getColumnIndex(Task.Column.NOTE
				.value())));
		entry.setStatus(cursor.getInt(cursor.getColumnIndex(Task.Column.STATUS
				.value())));
		entry.setStarred(cursor.getInt(cursor.getColumnIndex(Task.Column.STARRED
				.value())) != 0);
		entry.setType(cursor.getInt(cursor.getColumnIndex(Task.Column.TYPE
				.value())));

		entry.setDueDate(cursor.getLong(cursor.getColumnIndex(Task.Column.DUE_DATE
				.value())));
		entry.setDueDateProject(cursor.getLong(cursor.getColumnIndex(Task.Column.DUE_DATE_PROJECT
				.value())));
		entry.setDueTimeSet(cursor.getInt(cursor
				.getColumnIndex(Task.Column.DUE_TIME_SET.value())) != 0);
		entry.setDueDateModifier(cursor.getString(cursor
				.getColumnIndex(Task.Column.DUE_DATE_MODIFIER.value())));
		entry.setStartDate(cursor.getLong(cursor.getColumnIndex(Task.Column.START_DATE
				.value())));
		entry.setStartTimeSet(cursor.getInt(cursor
				.getColumnIndex(Task.Column.START_TIME_SET.value())) != 0);
		entry.setReminder(cursor.getInt(cursor
				.getColumnIndex(Task.Column.REMINDER.value())));
		entry.setRepeat_new(cursor.getString(cursor
				.getColumnIndex(Task.Column.REPEAT_NEW.value())));
		entry.setRepeat_from(cursor.getInt(cursor
				.getColumnIndex(Task.Column.REPEAT_FROM.value())));
		entry.setPriority(cursor.getInt(cursor.getColumnIndex(Task.Column.PRIORITY
				.value())));
		entry.setParent(cursor.getLong(cursor.getColumnIndex(Task.Column.PARENT
				.value())));
		entry.setExternalParentId(cursor.getLong(cursor.getColumnIndex(Task.Column.EXTERNAL_PARENT_ID
				.value())));		
		entry.setFolder(cursor.getLong(cursor.getColumnIndex(Task.Column.FOLDER
				.value())));
		entry.setContext(cursor.getLong(cursor.getColumnIndex(Task.Column.CONTEXT
				.value())));
		entry.setGoal(cursor.getLong(cursor.getColumnIndex(Task.Column.GOAL
				.value())));
		entry.setTag(cursor.getString(cursor.getColumnIndex(Task.Column.TAG
				.value())));
		entry.setCompleted(cursor.getLong(cursor.getColumnIndex(Task.Column.COMPLETED
				.value())));
		entry.setCreated(cursor.getLong(cursor.getColumnIndex(Task.Column.CREATED
				.value())));
		entry.setModified(cursor.getLong(cursor.getColumnIndex(Task.Column.MODIFIED
				.value())));
		entry.setDeleted(cursor.getLong(cursor.getColumnIndex(Task.Column.DELETED
				.value())));
		entry.setMetainf(cursor.getString(cursor.getColumnIndex(Task.Column.METAINF.value())));
		entry.setFloatingEvent(cursor.getInt(cursor.getColumnIndex(Task.Column.FLOATING.value())));
		entry.setHide(cursor.getInt(cursor.getColumnIndex(Task.Column.HIDE.value())));
		entry.setHideUntil(cursor.getLong(cursor.getColumnIndex(Task.Column.HIDE_UNTIL.value())));
		entry.setDuration(cursor.getInt(cursor.getColumnIndex(Task.Column.DURATION.value())));
		return entry;
	}

	/**
	 * Fetches ids deleted remotely after lastSyncDelete. Element 0 of the response array is
	 * skipped; each later entry's id is looked up locally, and ids with no local row are dropped.
	 */
	private List<Task> getRemoteDeletedList(long lastSyncDelete) throws HttpResponseException, IOException, JSONException, BusinessException {
		
		List<Task> remoteList = new ArrayList<Task>();
		
		String response = NetworkUtilities.executeUrl(getContext().
				getString(URL_GET_DELETED, getProtocol(), getSessionKey(),lastSyncDelete));

		if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
			throw new BusinessException(NetworkUtilities.getErrorMsg(response));
		}

        final JSONArray items = (JSONArray) new JSONTokener(response).nextValue();
        int entryCount = items.length();
        
        if ( entryCount > 1 ) {
        	
        	remoteList = new ArrayList<Task>();
        	
        	for(int i = 1; i < entryCount; ++i) {
        		
        		JSONObject entry = (JSONObject) items.get(i);
        		Logger.d(TAG, items.get(i).toString());
        		
        		Task remoteEntity = findLocalTaskByExternalId(entry.getLong(JSON_ID));
        		if ( remoteEntity != null ) {	
        			remoteList.add(remoteEntity);        				
        		}
        	}
        }
		
		return remoteList;
	}

	/**
	 * Makes one request, passing 0 and 1000 where loadChunk passes its offset and MAX_ROWS_IN, so
	 * no further pages are fetched. Completed tasks are requested with -1 and left out with 0.
	 */
	protected List<Task> getRemoteList(long updatedAfter, boolean includeCompleted, boolean firstSync) 
			throws HttpResponseException, IOException, JSONException, BusinessException {
		
		List<Task> remoteList = new ArrayList<Task>();
		
		String response = NetworkUtilities.executeUrl(getContext().
				getString(URL_GET, getProtocol(), getSessionKey(), updatedAfter, 0, 1000, includeCompleted ? -1 : 0));
				
		if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
			throw new BusinessException(NetworkUtilities.getErrorMsg(response));
		}

        final JSONArray items = (JSONArray) new JSONTokener(response).nextValue();
        int entryCount = items.length();
        
        if ( entryCount > 1 ) {
        	
        	remoteList = new ArrayList<Task>();
        	
        	for(int i = 1; i < entryCount; ++i) {
        		
        		JSONObject entry = (JSONObject) items.get(i);
        		Logger.d(TAG, items.get(i).toString());
        		
        		remoteList.add(parseTask(entry, firstSync));
        	}
        }
		
		return remoteList;
	}

	/**
	 * Copies each known key of the DGT_GTD object onto the task only when present, so absent keys
	 * keep the Task defaults. The modified value copied here is later replaced in parseTask by the
	 * server's modified time.
	 */
	private void parseMeta(Task entity, String meta, boolean firstSync) {
		
		Logger.d(TAG, "meta:" + meta);

		try {
			JSONObject jsonMetaObj = new JSONObject(meta).getJSONObject(DGT_GTD);
            
            if ( jsonMetaObj.has(Task.Column.UUID.value()) ) {
                entity.setUuid(jsonMetaObj.getString(Task.Column.UUID.value()));
            }
            if ( jsonMetaObj.has(Task.Column.TYPE.value()) ) {
                entity.setType(jsonMetaObj.getInt(Task.Column.TYPE.value()));
            }

            if ( jsonMetaObj.has(Task.Column.FLOATING.value()) ) {
            	entity.setFloatingEvent(jsonMetaObj.getInt(Task.Column.FLOATING.value()));
            }
            if ( jsonMetaObj.has(Task.Column.HIDE.value()) ) {
            	entity.setHide(jsonMetaObj.getInt(Task.Column.HIDE.value()));
            }
            if ( jsonMetaObj.has(Task.Column.HIDE_UNTIL.value()) ) {
            	entity.setHideUntil(jsonMetaObj.getLong(Task.Column.HIDE_UNTIL.value()));
            }
            
            if ( jsonMetaObj.has(Task.Column.CREATED.value()) ) {
                entity.setCreated(jsonMetaObj.getLong(Task.Column.CREATED.value()));
            }
            if ( jsonMetaObj.has(Task.Column.MODIFIED.value()) ) {
                entity.setModified(jsonMetaObj.getLong(Task.Column.MODIFIED.value()));
            }
            // Reached only when the DGT_GTD object parsed. If the meta is missing or lacks that
            // object, reminderFreeAccount keeps the None that parseTask set.
            reminderFreeAccount = Reminder.None.value();
            if ( jsonMetaObj.has(Task.Column.REMINDER.value()) ) {
            	reminderFreeAccount = jsonMetaObj.getLong(Task.Column.REMINDER.value());
            }            	
            	
            // Rebuilds the contact data as a DGT_META object in metainf: the _id for known-contact
            // types, otherwise the number. When the chosen key is missing, getString throws, the
            // inner catch skips it, and metainf is left untouched.
            try {
            	
            	JSONStringer result = new JSONStringer();
				JSONStringer metaObj = result.object()
        				.key("DGT_META")
        				.object();
				if ( TaskType.isKnownContact(entity.getType()) ) {
        			metaObj.key("_id").value(jsonMetaObj.getString("_id"));
        		} else {
        			metaObj.key("number").value(jsonMetaObj.getString("number"));
        		}

				result = metaObj.endObject().endObject();
            	
	    		entity.setMetainf(result.toString());
            } catch (Exception e) {
            	// no contact data in meta info
            }

		} catch (JSONException e) {
			Logger.e(TAG, "DGT_GTD object not found in JSON meta info", e);
		}
	}

	/**
	 * The meta is parsed first so its created time, type and hide fields are in place before
	 * server fields are applied; later steps override some of them.
	 */
	private Task parseTask(JSONObject entry, boolean firstSync) throws JSONException {

		Task newTask = new Task();
		
		// no reminder unless this task's meta carries one
		reminderFreeAccount = Reminder.None.value();
		if ( !entry.isNull(JSON_META) ) {
			parseMeta(newTask, entry.getString(JSON_META), firstSync);
		}
		
		newTask.setExternalId(entry.getLong(JSON_ID));		
		
		// Created comes from the added field only when meta did not supply it. If the added value,
		// after parseDate and viewed in GMT, lands at exactly 12:00:00, the current time is used
		// instead.
		if ( newTask.getCreated() == 0 ) {

			newTask.setCreated(parseDateOffset(entry.getLong(JSON_ADDED)));
			
			Calendar calCreated = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calCreated.setTimeInMillis(parseDate(entry.getLong(JSON_ADDED)));
			
			if ( calCreated.get(Calendar.HOUR_OF_DAY) == 12 && 
					calCreated.get(Calendar.MINUTE) == 0 && 
					calCreated.get(Calendar.SECOND) == 0 ) {
				
				newTask.setCreated(System.currentTimeMillis());
			}

		}
		
		// Always replaces the modified time from meta with the server's, which prepareDeltaSync
		// compares with a local change.
		newTask.setModified(parseDate(entry.getLong(JSON_MODIFIED)));
		newTask.setCompleted(parseDateOffset(entry.getLong(JSON_COMPLETED)));
		
		newTask.setTitle(entry.getString(JSON_TITLE));
		newTask.setStarred(entry.getInt(JSON_STAR) != 0);
		newTask.setNote(entry.getString(JSON_NOTE));
		
		// Hierarchy fields are read only for pro accounts. A child whose type has the hierarchy
		// feature becomes TASK; a top-level checklist item becomes TASK and its local parent is
		// cleared. A task reporting children, say 3, whose type lacks the feature becomes PROJECT.
		if ( getAccountInfo().isPro() ) {
			
			newTask.setExternalParentId(entry.getLong(JSON_PARENT));
			if ( newTask.getExternalParentId() > 0 ) {
				
				if ( TaskType.hasHierarchyFeature(newTask.getType()) ) {
					newTask.setType(TaskType.TASK.value());
				}
				
			} else  if ( newTask.getExternalParentId() == 0 ) {
				
				newTask.setParent(0);
				
				if ( newTask.getType() == TaskType.CHECKLISTITEM.value() ) {

					newTask.setType(TaskType.TASK.value());
				}
			}

			newTask.setChildren(entry.getInt(JSON_CHILDREN));
			if ( newTask.getChildren() > 0 && 
					!TaskType.hasHierarchyFeature(newTask.getType()) ) {
				
				newTask.setType(TaskType.PROJECT.value());
			}
		}
		
		// Types that are not featured return here with only title, star, note, dates of creation
		// and change, and hierarchy set; tags, folder, dates and reminders keep their defaults.
		if ( !TaskType.isFeatured(newTask.getType()) ) {
			return newTask;
		}
		
		// parseTag may insert new tags locally. The ByExternalId finders return a fresh object
		// instead of null when nothing matches, so getId reads that object's id rather than
		// throwing.
		newTask.setTag(parseTag(entry.getString(JSON_TAG)));
		newTask.setFolder(findFolderByExternalId(entry.getLong(JSON_FOLDER)).getId());
		newTask.setContext(findContextByExternalId(entry.getLong(JSON_CONTEXT)).getId());
		newTask.setGoal(findGoalByExternalId(entry.getLong(JSON_GOAL)).getId());

		// The remote due date is cut to local midnight; projects copy it into dueDateProject,
		// which formatTaskToJson sends for that type.
		newTask.setDueDate(removeTime(parseDateOffset(entry.getLong(JSON_DUEDATE))));
		if ( TaskType.PROJECT.value() == newTask.getType() ) {
			newTask.setDueDateProject(newTask.getDueDate());
		}
		newTask.setDueDateModifier(entry.getString(JSON_DUEDATEMOD));
		
		// OptionallyOn is kept and marked as floating only when the preference supports it;
		// otherwise it is stored as DueBy.
		if ( DueDateModifier.OptionallyOn.value.equals(newTask.getDueDateModifier()) ) {
			if ( prefSupportOptionallyOn ) {
				newTask.setFloatingEvent(1);
			} else {
				newTask.setDueDateModifier(DueDateModifier.DueBy.value);	
			}
		}		

		int remind = entry.getInt(JSON_REMIND);
		long duedatetime = entry.getLong(JSON_DUETIME);
		
		newTask.setDueTimeSet(false);
		newTask.setAlarm(0);
		
		// An automatic OneMinute reminder is set only when due date and due time both exist, the
		// server sent no reminder and the auto-reminder preference is on. Free accounts get it
		// only if the meta carried no reminder.
		if ( newTask.getDueDate() > 0 && duedatetime > 0 ) {
			if ( remind == 0 && prefSetAutoReminder ) {
				
				if ( getAccountInfo().isPro() ) {
					remind  = Reminder.OneMinute.value();	// auto
				} else {
					if ( reminderFreeAccount == Reminder.None.value() ) {
						remind = Reminder.OneMinute.value();	// auto
					}
				}
			}
		}

		// A reminder later than WhenTaskDue without a due time gets a noon time on the due date.
		// The date was cut to midnight, so setting the hour to 12 gives noon that day, and it is
		// converted with formatDateOffset so the step below reads it like a server time.
		if ( newTask.getDueDate() > 0 && remind > Reminder.WhenTaskDue.value() && duedatetime == 0 ) {

			// add default time 12pm
			Calendar newDueDate = Calendar.getInstance();
			newDueDate.setTimeInMillis(newTask.getDueDate());
			newDueDate.set(Calendar.HOUR_OF_DAY, 12);
			
			duedatetime = formatDateOffset(newDueDate.getTimeInMillis());
		}						

		// The due date becomes the full date and time. An alarm is set only for a due time still
		// in the future: from the server reminder mapped by parseReminder, or for free accounts
		// from the meta reminder, offset before the due time by the reminder value.
		if ( newTask.getDueDate() > 0 && duedatetime > 0 ) {

			newTask.setDueDate(parseDateOffset(duedatetime));		
			if ( TaskType.PROJECT.value() == newTask.getType() ) {
				newTask.setDueDateProject(newTask.getDueDate());
			}
			
			newTask.setDueTimeSet(true);				

			if ( newTask.getDueDate() > Calendar.getInstance().getTimeInMillis() ) {
				
				if ( remind > Reminder.WhenTaskDue.value() ) {

					newTask.setReminder(parseReminder(remind));
					newTask.setAlarm(Utility.getDateWithDelta(newTask.getDueDate(), 
								(int)newTask.getReminder()*-1).getTimeInMillis());
					
				} else if ( !getAccountInfo().isPro() && reminderFreeAccount > Reminder.None.value() ) {
					
					newTask.setReminder(reminderFreeAccount);
					newTask.setAlarm(Utility.getDateWithDelta(
							newTask.getDueDate(), (int)newTask.getReminder()*-1).getTimeInMillis());
				}
			}
		}

		// startDate don't store time
		newTask.setStartDate(removeTime(parseDateOffset(entry.getLong(JSON_STARTDATE))));		
		
		// A start time replaces the midnight start date only when both the date and the time are
		// present.
		long startTime = entry.getLong(JSON_STARTTIME);
		newTask.setStartTimeSet(false);
		if ( newTask.getStartDate() > 0 && startTime > 0 ) {

			newTask.setStartDate(parseDateOffset(startTime));
			newTask.setStartTimeSet(true);
		}
		
		// No repeat is stored as an empty string and WITHPARENT by its enum name; other strings
		// are kept as sent, except EveryW strings that DateHelper classifies as business days or
		// weekend, which become the BusinessDay or Weekend names that formatTaskToJson turns back
		// into text.
		String strRepeat = entry.getString(JSON_REPEAT);
		Repeat repeat = Repeat.getRepeat(strRepeat);
        if ( repeat == Repeat.Norepeat ) {
            newTask.setRepeat_new("");
        } else if ( repeat == Repeat.WITHPARENT ) {
            newTask.setRepeat_new(Repeat.WITHPARENT.name());
        } else {
        	newTask.setRepeat_new(strRepeat);
        }
		
		if ( repeat == Repeat.EveryW ) {
            EveryWHelper w = new EveryWHelper(strRepeat);
            if ( DateHelper.isBusinessDay(w) ) {
                newTask.setRepeat_new(Repeat.BusinessDay.name());
            } else if ( DateHelper.isWeekend(w) ) {
                newTask.setRepeat_new(Repeat.Weekend.name());
            }
		}

		newTask.setRepeat_from(entry.getInt(JSON_REPEATFROM));
		newTask.setStatus(entry.getInt(JSON_STATUS));
		newTask.setDuration(entry.getInt(JSON_LENGTH));
		newTask.setPriority(entry.getInt(JSON_PRIORITY));
		
		// With the preference on, the hide mode from meta is replaced by the stored default. If
		// hidemonths is not a number, Integer.valueOf throws and the catch keeps the hide values
		// set up to that point.
		try {

			if ( useDgtHideUntil ) {
				
				newTask.setHide(dgtDefaultHideUntil);				
			} 

			if ( newTask.getHide() == HideUntil.DontHide.value() ) {
				
				int months = Integer.valueOf(getAccountInfo().getHidemonths());
				// Example: months 2 and a due date five months ahead give hideUntil three months
				// ahead and TwoMonthsBeforeDue. Months above 6 still set hideUntil but match no
				// case, so the mode stays DontHide. The start date is used only when there is no
				// due date.
				if ( months > 0 ) {
					if ( newTask.getDueDate() > 0 ) {
						
						Calendar calHideUntil = Calendar.getInstance();
		        		calHideUntil.setTimeInMillis(newTask.getDueDate());

		        		if ( calHideUntil.after(Calendar.getInstance()) ) {

		        			calHideUntil.add(Calendar.MONTH,  months*-1);
		        			newTask.setHideUntil(calHideUntil.getTimeInMillis());
						
		        			switch( months ) {
		        			case 1 : newTask.setHide(HideUntil.OneMonthBeforeDue.value()); break;
		        			case 2 : newTask.setHide(HideUntil.TwoMonthsBeforeDue.value()); break;
		        			case 3 : newTask.setHide(HideUntil.ThreeMonthsBeforeDue.value()); break;
		        			case 4 : newTask.setHide(HideUntil.FourMonthsBeforeDue.value()); break;
		        			case 5 : newTask.setHide(HideUntil.FiveMonthsBeforeDue.value()); break;
		        			case 6 : newTask.setHide(HideUntil.SixMonthsBeforeDue.value()); break;
		        			}
		        		}
					} else if ( newTask.getStartDate() > 0 ) {
						
						Calendar calHideUntil = Calendar.getInstance();
		        		calHideUntil.setTimeInMillis(newTask.getStartDate());

		        		if ( calHideUntil.after(Calendar.getInstance()) ) {

		        			switch( months ) {
		        			case 1 : newTask.setHide(HideUntil.OneMonthBeforeStart.value()); break;
		        			case 2 : newTask.setHide(HideUntil.TwoMonthsBeforeStart.value()); break;
		        			case 3 : newTask.setHide(HideUntil.ThreeMonthsBeforeStart.value()); break;
		        			case 4 : newTask.setHide(HideUntil.FourMonthsBeforeStart.value()); break;
		        			case 5 : newTask.setHide(HideUntil.FiveMonthsBeforeStart.value()); break;
		        			case 6 : newTask.setHide(HideUntil.SixMonthsBeforeStart.value()); break;
		        			}
		        			
		        			calHideUntil.add(Calendar.MONTH, months*-1);
		        			newTask.setHideUntil(calHideUntil.getTimeInMillis());
		        		}
					}
				}			
				
			} else if ( newTask.getHide() == HideUntil.GivenDate.value() ) {
				
				if ( newTask.getHideUntil() == 0 ) {				
					// no hide date given
					newTask.setHide(HideUntil.DontHide.value());
				}
				
			} else {
				
				DateHelper.setHideUntilDate(newTask);
			}			
		
		} catch (NumberFormatException e) {
		}

		return newTask;
	}

	/**
	 * Converts each task with isInsert true, so CREATED is written, and stores them all in one
	 * bulkInsert. No local ids are set on the tasks, which is why hierarchy binding looks rows up
	 * by external id afterwards.
	 */
	@Override
	protected void localInsert(List<Task> remoteList) {

        int size = remoteList.size();
        ContentValues values[] = new ContentValues[size];

        for ( int i = 0; i < size; ++i ) {
            values[i] = toValues(getContext(), remoteList.get(i), true, getAccountInfo().isPro());
        }

        final int inserted = getContext().getContentResolver().bulkInsert(CONTENT_URI, values);
        Logger.d(TAG, "Inserted " + inserted + " rows locally");
    }

	@Override
	protected void localUpdate(List<Task> remoteList) {

        for ( Task entry : remoteList ) {
        	Logger.d(TAG, "updating id:" + entry.getId());
            ContentValues cv = toValues(getContext(), entry, false, getAccountInfo().isPro());
            getContext().getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, entry.getId()), cv, null, null);
        }
	}

	/**
	 * Updates one row by local id with isInsert false, so CREATED is not written and a free
	 * account's stored parent and children stay as they are.
	 */
	protected void localUpdate(Task entry) {

    	Logger.d(TAG, "updating id:" + entry.getId());

		ContentValues cv = toValues(getContext(), entry, false, getAccountInfo().isPro());
        getContext().getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, entry.getId()), cv, null, null);
    }

	/**
	 * Writes only external id and parent, plus the updateExternalId entry passed to the provider
	 * with them, for each task by its local id.
	 */
	protected void localUpdateExternalId(List<Task> remoteList) {

        for ( Task entry : remoteList ) {
        	Logger.d(TAG, "updating " + entry.getId());
            ContentValues cv = new ContentValues();
            cv.put(Task.Column.EXTERNAL_ID.value(), entry.getExternalId());
            cv.put(Task.Column.PARENT.value(), entry.getParent());
            cv.put("updateExternalId", true);
            
            getContext().getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, entry.getId()), cv, null, null);
        }
        
        Logger.d(TAG, "Updated " + remoteList.size() + " rows locally");		
	}

	/**
	 * Both rows are found by external id because entries coming from localInsert carry no local
	 * id. The child's PARENT column receives the parent's local id; a missing child or parent is
	 * logged and skipped.
	 */
	protected void localUpdateHierarchy(List<Task> remoteList) {

        for ( Task entry : remoteList ) {
        	long parentExternalId = entry.getExternalParentId();
        	if ( parentExternalId > 0 ) {
         	
	        	Task entity = findLocalTaskByExternalId(entry.getExternalId());
	        	Task parentEntity = findLocalTaskByExternalId(parentExternalId);
	        	if ( entity != null && parentEntity != null ) {
		           	Logger.d(TAG, "updating hierarchy " + entry.getId());
		            ContentValues cv = new ContentValues();
		            cv.put(Task.Column.PARENT.value(), parentEntity.getId());
		            
		            int updated = getContext().getContentResolver()
		            		.update(ContentUris.withAppendedId(CONTENT_URI, entity.getId()), cv, null, null);		            
		            
		            Logger.d(TAG, "Updated " + updated + " rows locally");		
	        	} else {
	        		Logger.e(TAG, "parent not found with ext id " + parentExternalId);
	        	}
        	}
        }
	}

	/**
	 * Takes external ids and reads each row's stored external parent id. stepGet calls it after
	 * all pages are stored, so a parent that arrived in a later page is still found.
	 */
	protected void localHierarchyUpdate(List<Long> remoteTaskExternals) {

        for ( Long entry : remoteTaskExternals ) {
        	
        	Task entity = findLocalTaskByExternalId(entry);
        	if ( entity != null ) {
	
	        	long parentExternalId = entity.getExternalParentId();
	        	Task parentEntity = findLocalTaskByExternalId(parentExternalId);
	        	if ( parentEntity != null ) {
		           	Logger.d(TAG, "updating hierarchy" + entity.getId());
		            ContentValues cv = new ContentValues();
		            cv.put(Task.Column.PARENT.value(), parentEntity.getId());
		            int updated = getContext().getContentResolver().
		            		update(ContentUris.withAppendedId(CONTENT_URI, entity.getId()), cv, null, null);
		            
		            Logger.d(TAG, "Updated " + updated + " rows locally");		
	        	} else {
	        		Logger.e(TAG, "parent not found with ext id " + parentExternalId);
	        	}
        	} else {
        		Logger.e(TAG, "task not found with ext id " + entry);
        	}
        }
	}

	/**
	 * Deletes by local id, so each entry must come from a local query or
	 * findLocalTaskByExternalId.
	 */
	@Override
	protected void localDelete(List<Task> tasksToDelete) {

        for ( Task entry : tasksToDelete ) {
        	int deleted = getContext().getContentResolver()
        			.delete(ContentUris.withAppendedId(CONTENT_URI, entry.getId()), null, null);            
			Logger.d(TAG, "Deleted " + deleted + " rows locally");		
        }
	}

	/**
	 * Trace with 3 tasks: items 0-2 are written, the next pass finds offset equal to size and
	 * breaks with countSent 4, offset becomes 4 and the outer loop ends. With 16 tasks the batches
	 * hold 15 and 1. A batch whose error starts with "8=" is passed over and its tasks get no
	 * external id.
	 */
	@Override
	protected void remoteInsert(List<Task> localToInsert, List<Task> inserted, List<Task> failed)
			throws HttpResponseException, IOException, JSONException, BusinessException {
		
		int size = localToInsert.size();
			
		if ( size > 0 ) {
			int countSent = 0;
			int offset = 0;
			do {
	
				JSONStringer jsonTasks = new JSONStringer();
				jsonTasks.array();
	    		
				int endLimit = offset + MAX_ROWS;
				countSent = offset;
	    		
				do {
					countSent++;
					if ( offset == size ) {
						break;
					}
					formatTaskToJson(localToInsert.get(offset), jsonTasks, false, false);    			
				} while (++offset < endLimit);
	    		
				jsonTasks.endArray();
				offset = countSent;
	    		
				Logger.d(TAG, "offset: " + offset);
				Logger.d(TAG, "adding json: " + jsonTasks.toString());			
				
				// The batch is sent under the tasks key; formatTaskToJson writes each task's local
				// id as ref because includeId is false.
				String response = NetworkUtilities.executeUrl(getContext()
						.getString(URL_ADD, getProtocol(), getSessionKey()), JSON_TASKS, jsonTasks.toString());
	
				if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
					if ( !NetworkUtilities.getErrorMsg(response).startsWith("8=")) {
						throw new BusinessException(NetworkUtilities.getErrorMsg(response));
					} else {
						continue; 
					}
				}

		        final Object json = new JSONTokener(response).nextValue();
		        
		        Logger.d(TAG, "remote inserted");
		        	
		        if (json instanceof JSONArray) {
		        	Logger.d(TAG, "is an array");
		        	
		        	JSONArray jsonAdded = (JSONArray)json;		        	
		        	
		            int entryCount = jsonAdded.length();
		            
		            if ( entryCount > 0 ) {		            	
		        		Logger.d(TAG, "has more elements");
		            	
		            	for(int i = 0; i < entryCount; ++i) {
		            		
		            		JSONObject entry = (JSONObject) jsonAdded.get(i);
		            		
		            		// Each returned pair maps the ref, the local id, to the new server id,
		            		// set on the matching task in localToInsert.
		            		long ref = entry.getLong("ref");	            		
		            		long id = entry.getLong(JSON_ID);
		            		
		            		Logger.d(TAG, "external_id " + id);					
		            		
		            		Task localEntity = findTaskById(ref, localToInsert);
		            		localEntity.setExternalId(id);
		            	}		            	
		            }        		
		        }
			} while(offset < size);    		
		}
	}

	/**
	 * Sends full task records with external id and parent. Batches whose error starts with 7=, 8=,
	 * 13= or 15= are skipped and the loop goes on; any other error throws.
	 */
	@Override
	protected void remoteUpdate(List<Task> entities) throws HttpResponseException, IOException, JSONException, BusinessException {

		int size = entities.size();
		
		if ( size > 0 ) {
			int countSent = 0;
			int offset = 0;
			do {
	
				JSONStringer jsonTasks = new JSONStringer();
				jsonTasks.array();
	    		
				int endLimit = offset + MAX_ROWS;
				countSent = offset;
	    		
				do {
					countSent++;
					if ( offset == size ) {
						break;
					}
					formatTaskToJson(entities.get(offset), jsonTasks, true, true);    			
				} while (++offset < endLimit);
	    		
				jsonTasks.endArray();
				offset = countSent;

				Logger.d(TAG, "offset: " + offset);
				Logger.d(TAG, "updating json: " + jsonTasks.toString());
	
				String response = NetworkUtilities.executeUrl(getContext()
						.getString(URL_EDIT, getProtocol(), getSessionKey()), JSON_TASKS, jsonTasks.toString());

				if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {

					String msgErr = NetworkUtilities.getErrorMsg(response);
					
					if ( msgErr.startsWith("7=") || 
							msgErr.startsWith("8=") || 
							msgErr.startsWith("13=") || 
							msgErr.startsWith("15=")) {
						
						continue;
					}
					
					throw new BusinessException(NetworkUtilities.getErrorMsg(response));
				}
			} while(offset < size);
		}
	}

	/**
	 * Pro accounts only. A candidate has a local parent, lacks the hierarchy feature itself, and
	 * has a parent that is itself top-level. Only id, parent and a With Parent repeat are sent,
	 * using the parent external id read from the database.
	 */
	protected void remoteUpdateParent(List<Task> localAdded) throws HttpResponseException, IOException, JSONException, BusinessException {
		if ( !getAccountInfo().isPro()) {
			return;
		}

    	Logger.d(TAG, "remoteUpdateParent");
    	List<Task> localParentExisting = new ArrayList<Task>();
		for ( Task localEntity : localAdded ) {
			
			if ( localEntity.getParent() > 0 && !TaskType.hasHierarchyFeature(localEntity.getType()) ) // localEntity is not a parent
 			{
				Task parentEntity = findLocalTaskById(localEntity.getParent());
				if ( parentEntity != null && parentEntity.getParent() == 0 ) {

			    	Logger.d(TAG, "taskId:" + localEntity.getId() + " title:" + localEntity.getTitle() + 
			    			" parentId:" + localEntity.getParent() + " parentParentId:" + parentEntity.getParent());
			    	Logger.d(TAG, "taskId:" + localEntity.getId() + " parentExternalId:" + parentEntity.getExternalId() + 
			    			" parent title:" + parentEntity.getTitle());

					localEntity.setExternalParentId(parentEntity.getExternalId());
					localParentExisting.add(localEntity);
				}
			}
		}
		
		int size = localParentExisting.size();
			
		if ( size > 0 ) {
			int countSent = 0;
			int offset = 0;
			do {
	
				JSONStringer jsonTasks = new JSONStringer();
				jsonTasks.array();
	    		
				int endLimit = offset + MAX_ROWS;
				countSent = offset;
	    		
				do {
					countSent++;
					if ( offset == size ) {
						break;
					}
					Task localEntity = localParentExisting.get(offset);

					jsonTasks.object()
						.key(JSON_ID).value(localEntity.getExternalId())
						.key(JSON_PARENT).value(localEntity.getExternalParentId());
					if ( Repeat.getRepeat(localEntity.getRepeat_new()) == Repeat.WITHPARENT ) {
						jsonTasks.key(JSON_REPEAT).value("With Parent");
					}
					jsonTasks.endObject();				

				} while (++offset < endLimit);
	    		
				jsonTasks.endArray();
				offset = countSent;
	    		
				Logger.d(TAG, "offset: " + offset);
				Logger.d(TAG, "updating json: " + jsonTasks.toString());
	
				String response = NetworkUtilities.executeUrl(getContext()
						.getString(URL_EDIT, getProtocol(), getSessionKey()), JSON_TASKS, jsonTasks.toString());
	
				if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
					throw new BusinessException(NetworkUtilities.getErrorMsg(response));
				}
			} while(offset < size);
		}
	}

	/**
	 * Sends arrays of external ids. Each task is added to deleted while its batch is built, before
	 * the response arrives; an error starting with "7=" does not stop the loop.
	 */
	@Override
	protected void remoteDelete(List<Task> toDelete, List<Task> deleted)
			throws HttpResponseException, IOException, JSONException, BusinessException {

		if (toDelete.size() > 0) {
			
			int size = toDelete.size();
			
			int countSent = 0;
			int offset = 0;
			do {
	
				JSONStringer jsonTasks = new JSONStringer();
				jsonTasks.array();
				
				int endLimit = offset + MAX_ROWS;
				countSent = offset;
				
				do {
					countSent++;
					if ( offset == size ) {
						break;
					}
					
					Task entry = toDelete.get(offset);
					deleted.add(entry);
					
					jsonTasks.value(entry.getExternalId());				
				} while (++offset < endLimit);
				
				jsonTasks.endArray();
				offset = countSent;
				
				Logger.d(TAG, "offset: " + offset);
				Logger.d(TAG, "deleting json: " + jsonTasks.toString());
	
				String response = NetworkUtilities.executeUrl(getContext()
						.getString(URL_DELETE, getProtocol(), getSessionKey()), JSON_TASKS, jsonTasks.toString());
	
				if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
					
					if ( !NetworkUtilities.getErrorMsg(response).startsWith("7=") ) {
						throw new BusinessException(NetworkUtilities.getErrorMsg(response));
					}
				}
			} while ( offset < size );
		}
	}
	

	/**
	 * Builds the DGT_GTD object that parseMeta reads back. Parent and reminder go here only for
	 * free accounts; contact data is copied from metainf's DGT_META, _id for known contacts and
	 * number for other contact types, and a parse failure there is logged without stopping the
	 * task.
	 */
	private Object formatMeta(Task localEntity) throws JSONException {
		
		JSONStringer metaObj = new JSONStringer();
		
		metaObj.object()
			.key(DGT_GTD)
			.object();
		{
			metaObj.key(Task.Column.TYPE.value()).value(localEntity.getType());

			if ( !getAccountInfo().isPro() ) {
				metaObj.key(Task.Column.PARENT.value()).value(localEntity.getParent());
				metaObj.key(Task.Column.REMINDER.value()).value(localEntity.getReminder());
			}
			if ( !TextUtils.isEmpty(localEntity.getUuid())) {
				metaObj.key(Task.Column.UUID.value()).value(localEntity.getUuid());
			}

            metaObj.key(Task.Column.FLOATING.value()).value(localEntity.getFloatingEvent());

            metaObj.key(Task.Column.HIDE.value()).value(localEntity.getHide());
            metaObj.key(Task.Column.HIDE_UNTIL.value()).value(localEntity.getHideUntil());
            
            metaObj.key(Task.Column.CREATED.value()).value(localEntity.getCreated());
            metaObj.key(Task.Column.MODIFIED.value()).value(localEntity.getModified());

			if ( localEntity.getMetainf() != null && localEntity.getMetainf().trim().length() > 0 ) {
				try {
					JSONObject jsonMetaObj = new JSONObject(localEntity.getMetainf().trim()).getJSONObject("DGT_META");
					
	        		if ( TaskType.isKnownContact(localEntity.getType()) && jsonMetaObj.has("_id") ) {
	        			metaObj.key("_id").value(jsonMetaObj.getString("_id"));
	        		} else if ( TaskType.isContact(localEntity.getType()) && jsonMetaObj.has("number") ) {
	        			metaObj.key("number").value(jsonMetaObj.getString("number"));	        			
	        		}				
				} catch (Exception e) {
					Log.e(TAG, "parsing DGT_META", e);
				}
			}		
		}
		metaObj.endObject().endObject();
		Logger.d(TAG, "formatMeta: " + metaObj.toString());
		
		return metaObj;
	}

	/**
	 * Stored tags look like "|¬3|¬|¬7|¬"; each character of "|¬" is a delimiter, so the tokens are
	 * 3 and 7. Each id is resolved in mTagList, giving titles joined by commas, and ids with no
	 * tag are left out.
	 */
	private String formatTag(Task entity) {
		
		StringBuilder sbTags = new StringBuilder();
		StringTokenizer st = new StringTokenizer(entity.getTag(), "|\u00ac");
		while (st.hasMoreElements()) {
			Tag tag = findTagById(Long.parseLong((String)st.nextElement()));
			if ( tag != null ) {
				sbTags.append(tag.getTitle());
				if ( st.hasMoreElements() ) {
					sbTags.append(",");
				}
			}
		}		
		return sbTags.toString();
	}

	/**
	 * Turns "work, home" into "|¬id|¬" pairs after trimming each title. An unknown title is
	 * inserted locally and looked up again; an empty value yields an empty string.
	 */
	private String parseTag(String value) {
		
		StringBuilder sbTags = new StringBuilder();
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreElements()) {
			String tag = ((String)st.nextElement()).trim();
			Tag r = findTagByTitle(tag);
			if ( r == null ) {
				localInsertTag(tag);
				r = findTagByTitle(tag);
			}
			if ( r != null ) {
				sbTags.append("|\u00ac");
				sbTags.append(r.getId());
				sbTags.append("|\u00ac");
			}
		}
		return sbTags.toString();
	}

	private Task findTaskById(long id, List<Task> taskList) {
		
		for ( Task entity : taskList ) {
			if ( entity.getId() == id ) {
				return entity;
			}
		}
		return null;
	}
	
	/**
	 * Fills only id, external id and parent; other fields keep Task defaults. Returns null when no
	 * row has this id.
	 */
	private Task findLocalTaskById(long id) {
		
		String[] projection = new String[]{ 
				Task.Column.ID.value(),
				Task.Column.EXTERNAL_ID.value(),
				Task.Column.PARENT.value()
		};
		
		Cursor cursor = getContext().getContentResolver().query(
				ContentUris.withAppendedId(Constants.TASK_CONTENT_URI, id), projection, null, null, null);
		
		Task entity = null;
		if ( cursor != null ) {
			if ( cursor.moveToFirst() && cursor.getCount() > 0 ) {
		        entity = new Task();
		        entity.setId(cursor.getLong(cursor.getColumnIndex(Task.Column.ID.value())));
		        entity.setExternalId(cursor.getLong(cursor.getColumnIndex(Task.Column.EXTERNAL_ID.value())));
		        entity.setParent(cursor.getLong(cursor.getColumnIndex(Task.Column.PARENT.value())));
			}
			cursor.close();
		}
		
		return entity;
	}
	
	
	/**
	 * Returns the first row with this external id, holding only the five queried fields, or null
	 * when none.
	 */
	private Task findLocalTaskByExternalId(long externalId) {
		
		Logger.d(TAG, "finding externalId:" + externalId);
		
		String[] projection = new String[]{ 
				Task.Column.ID.value(),
				Task.Column.EXTERNAL_ID.value(),
				Task.Column.EXTERNAL_PARENT_ID.value(),
				Task.Column.CREATED.value(),
				Task.Column.MODIFIED.value()
		};
		
		StringBuilder where = new StringBuilder()
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?"); 

		Cursor c = getContext().getContentResolver().query(GENERIC_CONTENT_URI, projection, 
				where.toString(), new String[]{Long.toString(externalId)}, null);		

		Task entity = null;
		if ( c != null) {
			if ( c.moveToFirst() ) {
				Logger.d(TAG, "found");
				entity = new Task();
				entity.setId(c.getLong(c.getColumnIndex(Task.Column.ID.value())));
				entity.setExternalId(c.getLong(c.getColumnIndex(Task.Column.EXTERNAL_ID.value())));
				entity.setExternalParentId(c.getLong(c.getColumnIndex(Task.Column.EXTERNAL_PARENT_ID.value())));
				entity.setCreated(c.getLong(c.getColumnIndex(Task.Column.CREATED.value())));
				entity.setModified(c.getLong(c.getColumnIndex(Task.Column.MODIFIED.value())));
			}
			c.close();
		}
		
		return entity;
	}
	
	/**
	 * Matches never-synced rows on title, type, status, due date (the project due date for
	 * projects), folder, context and completed. Rows already in duplicates are checked with
	 * contains, so the skip depends on Task's equality, and the first remaining row is returned,
	 * or null.
	 */
	public Task findLocalEntitiesByTitle(Task remoteTask, List<Task> duplicates) {
		String[] projection = new String[]{
				Task.Column.ID.value(),
				Task.Column.EXTERNAL_ID.value()
		};
		
		StringBuilder where = new StringBuilder()
				.append(Task.Column.TITLE.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.TYPE.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.STATUS.value()).append(" = ?")
				.append(" AND ")
				.append(remoteTask.getType() == TaskType.PROJECT.value() ? Task.Column.DUE_DATE_PROJECT.value() : Task.Column.DUE_DATE.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.FOLDER.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.CONTEXT.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.COMPLETED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?");
		
		String[] selectionArgs = new String[] { 
				remoteTask.getTitle(), 
				Integer.toString(remoteTask.getType()), 
				Integer.toString(remoteTask.getStatus()),
				Long.toString(remoteTask.getType() == TaskType.PROJECT.value() ? remoteTask.getDueDateProject() : remoteTask.getDueDate()),
                Long.toString(remoteTask.getFolder()),
				Long.toString(remoteTask.getContext()),
				Long.toString(remoteTask.getCompleted()),
				"0"
		};
		
		Cursor c = getContext().getContentResolver().query(
				GENERIC_CONTENT_URI, 
				projection, 
				where.toString(), 
				selectionArgs, 
				null);
		
		Task localEntity = null;
		if ( c != null) {
			while(c.moveToNext()) {
				Task candidate = new Task();
				candidate.setId(c.getLong(c.getColumnIndex(Task.Column.ID.value())));				
				
				if ( duplicates.contains(candidate) ) {
					// entity already checked, pass to next
				} else {					
					localEntity = candidate;
					break;
				}
			}
			c.close();
		}
		return localEntity;	
	}

	/**
	 * Same scheme as findLocalEntitiesByTitle but matches on an exact created time among rows with
	 * external id 0.
	 */
	public Task findLocalEntitiesByDate(Task remoteTask, List<Task> duplicates) {
		String[] projection = new String[]{
				Task.Column.ID.value(),
				Task.Column.CREATED.value(),
				Task.Column.EXTERNAL_ID.value()
		};
		
		StringBuilder where = new StringBuilder()
				.append(Task.Column.CREATED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?");
		
		String[] selectionArgs = new String[] { 
				Long.toString(remoteTask.getCreated()), "0"
		};
		
		Cursor c = getContext().getContentResolver().query(
				GENERIC_CONTENT_URI, 
				projection, 
				where.toString(), 
				selectionArgs, 
				null);
		
		Task localEntity = null;
		if ( c != null) {
			while(c.moveToNext()) {
				Task candidate = new Task();
				candidate.setId(c.getLong(c.getColumnIndex(Task.Column.ID.value())));				
				
				if ( duplicates.contains(candidate) ) {
					// entity already checked, pass to next
				} else {					
					localEntity = candidate;
					break;
				}
			}
			c.close();
		}
		return localEntity;	
	}

	/**
	 * The ById finders return null when nothing matches; formatTaskToJson then sends 0 for that
	 * relation.
	 */
	private Folder findFolderById(long id) {
		for ( Folder entity : mFolderList ) {
			if ( entity.getId() == id ) {
				return entity;
			}
		}
		return null;		
	}

	/**
	 * The ByExternalId finders return a new empty object instead of null, so parseTask can call
	 * getId without a null check.
	 */
	private Folder findFolderByExternalId(long id) {
		for ( Folder entity : mFolderList ) {
			if ( entity.getExternalId() == id ) {
				return entity;
			}
		}
		return new Folder();		
	}

	private GtdContext findContextById(long id) {
		for ( GtdContext entity : mContextList ) {
			if ( entity.getId() == id ) {
				return entity;
			}
		}
		return null;		
	}

	private GtdContext findContextByExternalId(long id) {
		for ( GtdContext entity : mContextList ) {
			if ( entity.getExternalId() == id ) {
				return entity;
			}
		}
		return new GtdContext();		
	}

	private Goal findGoalById(long id) {
		for ( Goal entity : mGoalList ) {
			if ( entity.getId() == id ) {
				return entity;
			}
		}
		return null;		
	}

	private Goal findGoalByExternalId(long id) {
		for ( Goal entity : mGoalList ) {
			if ( entity.getExternalId() == id ) {
				return entity;
			}
		}
		return new Goal();		
	}

	private Tag findTagById(long id) {
		for ( Tag entity : mTagList ) {
			if ( entity.getId() == id ) {
				return entity;
			}
		}
		return null;		
	}

	/**
	 * Exact, case-sensitive title match against the cached list.
	 */
	private Tag findTagByTitle(String title) {
		for ( Tag entity : mTagList ) {
			if ( entity.getTitle().equals(title) ) {
				return entity;
			}
		}
		return null;		
	}
	

	/**
	 * Reads only id and title, which is all formatTag and parseTag use.
	 */
	protected List<Tag> getLocalTagList() {
		
		String[] projection = new String[]{ Tag.Column.ID.value(), Tag.Column.TITLE.value()};
		
		Cursor c = getContext().getContentResolver().query(Constants.TAG_CONTENT_URI, projection, null, null, null);		
        List<Tag> result = new ArrayList<Tag>();
        if ( c != null ) {
	        if ( c.moveToFirst() ) {
	        	do {
	        		Tag entry = new Tag();
	        		entry.setId(c.getLong(c.getColumnIndex(Tag.Column.ID.value())));
	        		entry.setTitle(c.getString(c.getColumnIndex(Tag.Column.TITLE.value())));
	                result.add(entry);
	        	} while(c.moveToNext());        	
	        }
	        c.close();
        }
        return result;		
	}

	/**
	 * The new row's id comes from the returned Uri, and the tag is appended to mTagList so a
	 * repeated title later in the same sync finds it instead of being inserted again.
	 */
	protected void localInsertTag(String newTag) {
		ContentValues cv = new ContentValues();
		cv.put(Tag.Column.TITLE.value(), newTag);
		Uri insertedTagUri = getContext().getContentResolver().insert(Constants.TAG_CONTENT_URI, cv);
		long tagId = ContentUris.parseId(insertedTagUri);
		Tag entry = new Tag();
		entry.setId(tagId);
		entry.setTitle(newTag);
		mTagList.add(entry);				
	}
	
	/**
	 * UUID is written only when present, so an update does not blank a stored one. Parent and
	 * children are written for pro accounts; for free accounts they are zeroed on insert, with a
	 * checklist item stored as TASK, and left alone on update. CREATED is written only on insert.
	 */
	public static ContentValues toValues(Context context, Task entry, boolean isInsert, boolean isPro) {
		
        ContentValues cv = new ContentValues();

        if ( !TextUtils.isEmpty(entry.getUuid())) {
        	cv.put(Task.Column.UUID.value(), entry.getUuid());
        }

        cv.put(Task.Column.COMPLETED.value(), entry.getCompleted());
        cv.put(Task.Column.TITLE.value(), entry.getTitle());
    	
        cv.put(Task.Column.ALARM.value(), entry.getAlarm());
        cv.put(Task.Column.CONTEXT.value(), entry.getContext());
    	cv.put(Task.Column.DUE_DATE.value(), entry.getDueDate());
    	cv.put(Task.Column.DUE_DATE_PROJECT.value(), entry.getDueDateProject());
    	cv.put(Task.Column.DUE_TIME_SET.value(), entry.isDueTimeSet() ? 1 : 0);
    	cv.put(Task.Column.DUE_DATE_MODIFIER.value(), entry.getDueDateModifier());
    	cv.put(Task.Column.DURATION.value(), entry.getDuration());
        cv.put(Task.Column.EXTERNAL_ID.value(), entry.getExternalId());
        cv.put(Task.Column.EXTERNAL_PARENT_ID.value(), entry.getExternalParentId());
        
        cv.put(Task.Column.FOLDER.value(), entry.getFolder());
        cv.put(Task.Column.GOAL.value(), entry.getGoal());
        cv.put(Task.Column.NOTE.value(), entry.getNote());
        cv.put(Task.Column.PRIORITY.value(), entry.getPriority());
        cv.put(Task.Column.REMINDER.value(), entry.getReminder());
        cv.put(Task.Column.REPEAT_NEW.value(), entry.getRepeat_new());
        cv.put(Task.Column.REPEAT_FROM.value(), entry.getRepeat_from());

        cv.put(Task.Column.STARRED.value(), entry.isStarred() ? 1 : 0);
        cv.put(Task.Column.START_DATE.value(), entry.getStartDate());
        cv.put(Task.Column.START_TIME_SET.value(), entry.isStartTimeSet() ? 1 : 0);
        cv.put(Task.Column.STATUS.value(), entry.getStatus());
        cv.put(Task.Column.TAG.value(), entry.getTag());
        cv.put(Task.Column.TYPE.value(), entry.getType());
        cv.put(Task.Column.METAINF.value(), entry.getMetainf());
        cv.put(Task.Column.FLOATING.value(), entry.getFloatingEvent());
        
        if ( isPro ) {

	        cv.put(Task.Column.PARENT.value(), entry.getParent());
	        cv.put(Task.Column.CHILDREN.value(), entry.getChildren());
        } else if ( isInsert ) {
        	
	        cv.put(Task.Column.PARENT.value(), 0);
	        cv.put(Task.Column.CHILDREN.value(), 0);
	        
	        if ( TaskType.CHECKLISTITEM == TaskType.getTaskType(entry.getType()) ) {
	        	cv.put(Task.Column.TYPE.value(), TaskType.TASK.value());	        	
	        }
        }
        cv.put(Task.Column.MODIFIED.value(), entry.getModified());
        if ( isInsert ) {
            cv.put(Task.Column.CREATED.value(), entry.getCreated());        	
        }
    	cv.put(Task.Column.HIDE.value(), entry.getHide());
    	cv.put(Task.Column.HIDE_UNTIL.value(), entry.getHideUntil());
        
        return cv;
	}

	/**
	 * When includeId is false the local id is sent as ref so the insert response can be matched
	 * back; remoteInsert uses false and remoteUpdate true.
	 */
	private void formatTaskToJson(Task entry, JSONStringer jsonTask, boolean includeId,
			boolean includeParent) throws JSONException {
		
		Logger.d(TAG, "formatTaskToJson");
		
		jsonTask.object();

		if ( includeId ) {
			jsonTask.key(JSON_ID).value(entry.getExternalId());
		}
	
		// A blank title is sent as "<no title>"; otherwise the title is passed through substring
		// with 255 and the note later with 32000.
		if ( entry.getTitle().trim().length() > 0 ) {
			jsonTask.key(JSON_TITLE).value(substring(entry.getTitle(), 255));
		} else {
			jsonTask.key(JSON_TITLE).value("<no title>");
		}
		jsonTask.key(JSON_TAG).value(formatTag(entry));
		
		Folder folder = entry.getFolder() > 0 ? findFolderById(entry.getFolder()) : null;
        if (folder != null) {
            jsonTask.key(JSON_FOLDER).value(folder.getExternalId());
        } else {
            jsonTask.key(JSON_FOLDER).value(0);
        }
		
		GtdContext context = entry.getContext() > 0 ? findContextById(entry.getContext()) : null;
		if ( context != null ) {
	        jsonTask.key(JSON_CONTEXT).value(context.getExternalId());
		} else {
	        jsonTask.key(JSON_CONTEXT).value(0);
		}
		
		Goal goal = entry.getGoal() > 0 ? findGoalById(entry.getGoal()) : null;
		if ( goal != null ) {
	        jsonTask.key(JSON_GOAL).value(goal.getExternalId());
		} else {
	        jsonTask.key(JSON_GOAL).value(0);
		}
		
		// A parent is sent only when it exists locally, is itself top-level and already has an
		// external id; in every other case parent 0 is sent.
		if ( includeParent  && getAccountInfo().isPro() ) {
			
			boolean hasParent = false;
			if ( entry.getParent() > 0 ) {
				Task parentEntity = findLocalTaskById(entry.getParent());
				if ( parentEntity != null && parentEntity.getParent() == 0 ) 
				{
					
					if ( parentEntity.getExternalId() > 0 ) {
						
				    	Logger.d(TAG, "taskId:" + entry.getId() + " title:" + entry.getTitle() + 
				    			" parentId:" + entry.getParent());
				    	Logger.d(TAG, "taskId:" + entry.getId() + " externalId:" + parentEntity.getExternalId() + 
				    			" parent title:" + parentEntity.getTitle());
						
		    			jsonTask.key(JSON_PARENT).value(parentEntity.getExternalId());
		    			hasParent = true;
					}
				}
			}
	    	if ( !hasParent ) {
	    		jsonTask.key(JSON_PARENT).value(0);
	    	}
		}
		
		long dueDate = 0;
		
		if ( TaskType.PROJECT.value() == entry.getType() ) {
			dueDate = entry.getDueDateProject();
		} else {
			dueDate = entry.getDueDate();
		}
		jsonTask.key(JSON_DUEDATE).value(formatDateOffset(dueDate));
		
		// An empty modifier is sent as "0". Without OptionallyOn support, floating tasks also send
		// "0" instead of their modifier.
		if ( prefSupportOptionallyOn ) {
			 
			jsonTask.key(JSON_DUEDATEMOD).value("".equals(entry.getDueDateModifier()) ? "0" : entry.getDueDateModifier());
			
		} else {
			
			if ( entry.getFloatingEvent() == 0 ) {
				jsonTask.key(JSON_DUEDATEMOD).value("".equals(entry.getDueDateModifier()) ? "0" : entry.getDueDateModifier());
			} else {
				jsonTask.key(JSON_DUEDATEMOD).value("0");
			}
		}
		jsonTask.key(JSON_STARTDATE).value(formatDateOffset(entry.getStartDate()));
		
		if ( entry.isDueTimeSet() ) {
			jsonTask.key(JSON_DUETIME).value(formatDateOffset(entry.getDueDate()));
		} else {
			jsonTask.key(JSON_DUETIME).value(0);
		}

		if ( entry.isStartTimeSet() ) {
			jsonTask.key(JSON_STARTTIME).value(formatDateOffset(entry.getStartDate()));
		} else {
			jsonTask.key(JSON_STARTTIME).value(0);
		}

		// The remind key is left out for reminders above ThirtyDays; lower ones go through
		// formatReminder.
		if ( entry.getReminder() <= Reminder.ThirtyDays.value() ) {			
			jsonTask.key(JSON_REMIND).value(formatReminder(entry.getReminder()));
		}

        Repeat repeat = Repeat.getRepeat(entry.getRepeat_new());
        if ( repeat == Repeat.WITHPARENT ) {
            jsonTask.key(JSON_REPEAT).value("With Parent");
        } else if ( repeat == Repeat.BusinessDay ) {
            jsonTask.key(JSON_REPEAT).value(BUSINESS_DAYS);
        } else if ( repeat == Repeat.Weekend ) {
            jsonTask.key(JSON_REPEAT).value(WEEKEND);
        } else {
            jsonTask.key(JSON_REPEAT).value(entry.getRepeat_new());
        }

        if ( repeat == Repeat.EveryW ) {
            EveryWHelper w = new EveryWHelper(entry.getRepeat_new());
            if ( DateHelper.isBusinessDay(w) ) {
                jsonTask.key(JSON_REPEAT).value(BUSINESS_DAYS);
            } else if ( DateHelper.isWeekend(w) ) {
                jsonTask.key(JSON_REPEAT).value(WEEKEND);
            }
        }
		jsonTask.key(JSON_REPEATFROM).value(entry.getRepeat_from());
		jsonTask.key(JSON_STATUS).value(entry.getStatus());
		jsonTask.key(JSON_LENGTH).value(entry.getDuration());
		jsonTask.key(JSON_PRIORITY).value(entry.getPriority());

	    jsonTask.key(JSON_STAR).value(entry.isStarred() ? 1 : 0);
	    // Creation, change and completion times use formatDate while due and start dates use
	    // formatDateOffset.
	    jsonTask.key(JSON_ADDED).value(formatDate(entry.getCreated()));
	    jsonTask.key(JSON_MODIFIED).value(formatDate(entry.getModified()));
	    jsonTask.key(JSON_COMPLETED).value(formatDate(entry.getCompleted()));
	
	    jsonTask.key(JSON_NOTE).value(substring(entry.getNote(), 32000));
	    jsonTask.key(JSON_META).value(formatMeta(entry));	
	    
	    if (!includeId) {
	    	jsonTask.key("ref").value(entry.getId());
	    }
	    
	    jsonTask.endObject();
	}
	
	/**
	 * 0 stays 0 so a missing date is not turned into a real midnight; other values are cut to
	 * local midnight.
	 */
	private long removeTime(long orig) {
		
		if ( orig == 0 ) {
			return 0;
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(orig);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}

    /**
     * Values below WhenTaskDue become 0. WhenTaskDue becomes OneMinute for pro accounts or when
     * auto-reminder is off; parseReminder maps OneMinute back to WhenTaskDue when reading.
     */
    private long formatReminder(long reminder) {        
    	if ( reminder < Reminder.WhenTaskDue.value() ) {
            return 0;
        }
        
        if ( reminder == Reminder.WhenTaskDue.value() ) {
        	
            if ( getAccountInfo().isPro() || !prefSetAutoReminder ) {
                return Reminder.OneMinute.value();
            }
        }
        
        return reminder;
    }

    private long parseReminder(int reminder) {
        if ( reminder == Reminder.OneMinute.value() ) {
            return Reminder.WhenTaskDue.value();
        } else {
            return reminder;
        }
    }

	/**
	 * hasLocalTasks is checked once before paging; with an empty table every unmatched remote task
	 * is inserted without the creation-time or title matching. localToUpdate is passed as the
	 * duplicates list so one local row is not claimed twice within a page.
	 */
	public void stepGet(long lastSync) throws HttpResponseException, IOException, JSONException, BusinessException {

		int offset = 0;		

		boolean includeCompleted = getPreferences().getBoolean(
				getContext().getString(R.string.key_pref_syncCompletedTasks), false);	

		List<Task> remoteList = new ArrayList<Task>();
		List<Task> localToInsert = new ArrayList<Task>();
		List<Task> localToUpdate = new ArrayList<Task>();
		
		List<Long> remoteTaskExternals = new ArrayList<Long>();

		boolean hasLocalTasks = hasLocalTasks();
		// Pages stop at the first page shorter than MAX_ROWS_IN. 250 remote tasks give pages of
		// 100, 100 and 50; exactly 200 give two full pages and a third empty request.
		do {
			remoteList.clear();

			loadChunk(remoteList, lastSync, offset, includeCompleted, (lastSync == 0));
			
			for ( Task remoteEntity : remoteList) {

				Task localEntity = findLocalTaskByExternalId(remoteEntity.getExternalId());
				if ( localEntity != null) {
					
					remoteEntity.setId(localEntity.getId());
					localToUpdate.add(remoteEntity);					
				} else {			
					
					if (!hasLocalTasks) {
						localToInsert.add(remoteEntity);						
					} else {			

						localEntity = findLocalEntitiesByDate(remoteEntity, localToUpdate);
						if ( localEntity != null ) {
							remoteEntity.setId(localEntity.getId());
							localToUpdate.add(remoteEntity);
						} else {
							
							localEntity = findLocalEntitiesByTitle(remoteEntity, localToUpdate);
							if ( localEntity != null ) {
								remoteEntity.setId(localEntity.getId());
								localToUpdate.add(remoteEntity);
							} else {
								localToInsert.add(remoteEntity);
							}
						}
					}
				}
				// Children are recorded here and bound only after all pages are stored, because a
				// parent may arrive in a later page.
				prepareTaskIdForHierarchyBinding(remoteTaskExternals, remoteEntity);
			}
			localInsert(localToInsert);
			localUpdate(localToUpdate);
			
			localToInsert.clear();
			localToUpdate.clear();
			
			// fetch all pages
			offset += MAX_ROWS_IN;
		} while (remoteList.size() > 0 && remoteList.size() == MAX_ROWS_IN);
		
		remoteList.clear();
		
		localHierarchyUpdate(remoteTaskExternals);
		remoteTaskExternals.clear();
	}

	/**
	 * Fetches one page and appends parsed tasks to targetList; element 0 of the response is only
	 * logged.
	 */
	public void loadChunk(List<Task> targetList, long lastSync, int offset, 
			boolean includeCompleted, boolean firstSync) throws HttpResponseException,
			IOException, JSONException, BusinessException {
		
		String response = NetworkUtilities.executeUrl(getContext().
				getString(URL_GET, getProtocol(), getSessionKey(), lastSync, offset, MAX_ROWS_IN, includeCompleted ? -1 : 0));

		if ( NetworkUtilities.hasApiError(response, EMPTY_IGNORE) ) {
			throw new BusinessException(NetworkUtilities.getErrorMsg(response));
		}

        final JSONArray items = (JSONArray) new JSONTokener(response).nextValue();
        int entryCount = items.length();
        
        if ( entryCount > 1 ) {
        	
        	Log.d(TAG, "Reading from Toodledo: " + items.get(0).toString());

        	for(int i = 1; i < entryCount; ++i) {
        		
        		Logger.d(TAG, "got this remote entity:" + items.get(i).toString());
        		targetList.add(parseTask((JSONObject) items.get(i), firstSync));
        	}
        }
	}

	private void prepareTaskIdForHierarchyBinding(List<Long> remoteTaskExternals, Task remoteEntity) {
		
		if ( remoteEntity.getExternalParentId() > 0)
			remoteTaskExternals.add(remoteEntity.getExternalId());
	}

	/**
	 * Uploads top-level rows first, then rows with a parent. The first pass stores external ids as
	 * each response arrives, so when the second pass formats children with includeParent true,
	 * their parents' external ids are found instead of sending parent 0.
	 */
	public void stepAddNew(boolean mergeRelations) throws HttpResponseException, JSONException, IOException, BusinessException {
		
		StringBuilder where = new StringBuilder()
				.append(Task.Column.DELETED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.PARENT.value()).append(" = ?"); 
		
		StringBuilder sortClause = new StringBuilder();
		sortClause.append(Task.Column.PARENT.value());
		sortClause.append(", ");
		sortClause.append(Task.Column.ID.value());

		Cursor c = getContext().getContentResolver().query(GENERIC_CONTENT_URI, PROJECTION, 
				where.toString(), new String[]{"0", "0", "0"}, sortClause.toString());
		
		// finally closes the cursor even when remoteInsert throws.
		if ( c != null ) {
			try {
				if ( c.moveToFirst() ) {
					remoteInsert(c);
				}
			} finally {
				c.close();
			}
		}		

		where = new StringBuilder()
				.append(Task.Column.DELETED.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.EXTERNAL_ID.value()).append(" = ?")
				.append(" AND ")
				.append(Task.Column.PARENT.value()).append(" > ?"); 
		
		c = getContext().getContentResolver().query(GENERIC_CONTENT_URI, PROJECTION, 
				where.toString(), new String[]{"0", "0", "0"}, sortClause.toString());
		
		if ( c != null ) {
			try {
				if ( c.moveToFirst() ) {
	    			remoteInsert(c);
				}
			} finally {
				c.close();
			}
		}		
	}	
	
	/**
	 * The cursor must already be on its first row. Each pass sends up to MAX_ROWS_OUT rows; 95
	 * rows go out as 40, 40 and 15. The 41st loop turn breaks without moving the cursor, so that
	 * row starts the next batch.
	 */
	private void remoteInsert(Cursor c) throws JSONException, HttpResponseException, IOException, BusinessException {
		
		String url = getContext().getString(URL_ADD, getProtocol(), getSessionKey());
		
		do {

			JSONStringer jsonTasks = new JSONStringer();
			jsonTasks.array();			
 			
			int count = 0;
			while( !c.isAfterLast() ) {
				if ( count++ < MAX_ROWS_OUT ) {
					formatTaskToJson(toModel(c), jsonTasks, false, true); 
					c.moveToNext();
				} else {
					break;
				}
			}

			jsonTasks.endArray();
    		
			String body =  jsonTasks.toString();
			
			Logger.d(TAG, String.format("remoteInsert:%s", body));
			
			String response = NetworkUtilities.executeUrl(url, JSON_TASKS, body);

			if ( NetworkUtilities.hasApiError(response, SyncTask.IGNORE_INSERTING) ) {					
				throw new BusinessException(NetworkUtilities.getErrorMsg(response));
			}

	        final Object json = new JSONTokener(response).nextValue();
	        
	        Logger.d(TAG, "remote inserted");
	        	
	        if ( json instanceof JSONArray ) {
	        	
	        	JSONArray jsonKeyMap = (JSONArray)json;		        	
	        	
	            int entryCount = jsonKeyMap.length();
	            
	            if ( entryCount > 0 ) {		            		            	
	            	
	            	for(int i = 0; i < entryCount; ++i) {
	            		
	            		JSONObject jsonObject = (JSONObject) jsonKeyMap.get(i);
	            		// An entry with errorCode 8 calls localRemoveReference and is passed over;
	            		// any other error code throws. Other entries have their external id stored
	            		// at once by local id.
	            		if ( jsonObject.has("errorCode") ) {
	            			
	            			int errorCode = Long.valueOf(jsonObject.getLong("errorCode")).intValue();
	            			if ( errorCode == 8 ) {
	            				
	            				localRemoveReference(Task.Column.FOLDER.value(), 0);
	            				continue;
	            			} 
	
	            			throw new BusinessException(NetworkUtilities.getErrorMsg(jsonObject));
	            		}
	
	            		long localId = jsonObject.getLong("ref");	            		
	            		long externalId = jsonObject.getLong(JSON_ID);
	            		
	            		localUpdateExternalId(localId, externalId);
	            	}		            	
	            }        		
	        }        		
		} while(!c.isAfterLast());
	}
	
	/**
	 * Selects the row by ID through GENERIC_CONTENT_URI and writes only the external id.
	 */
	public void localUpdateExternalId(long localId, long externalId) {
		ContentValues cv = new ContentValues();
		cv.put(Task.Column.EXTERNAL_ID.value(), externalId);
		
		int result = getContext().getContentResolver().update(GENERIC_CONTENT_URI, 
				cv, Task.Column.ID.value() + " = ?", new String[]{Long.toString(localId)});
		Logger.d(TAG, String.format("Local entity id=%s, updated with external_id=%s (%s rows updated)", 
				localId, externalId, result));
    
	}

	public void localRemoveReference(String column, long id) {
	}

	/**
	 * True when the provider returns at least one row; there is no selection, so deleted rows
	 * count too.
	 */
	private boolean hasLocalTasks() {
		
		boolean result = false;
		
		Cursor c = getContext().getContentResolver().
				query(GENERIC_CONTENT_URI, new String[]{Task.Column.ID.value()}, null,null, null);		

		if ( c != null) {
			result = c.moveToFirst();
			c.close();
		}
		
		return result;
	}	

}
