/*
 * Synchronizes notebook pages in both directions between the local content provider and a remote
 * web API. doFirstSync pulls every remote page and then pushes local rows not yet linked.
 * doDeltaSync pulls edits and deletions only when the account's remote times are newer than those
 * kept in preferences, then pushes new, deleted and edited local rows. A local row is tied to its
 * remote page through the EXTERNAL_ID column, where 0 marks a row not yet sent; remote ids are
 * written back after an add or a title match. Pulls fetch 20 rows per request, adds and edits are
 * posted in batches of up to 20, and deletes are posted one row at a time.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.common.Logger;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

@SuppressLint("StringFormatMatches")
public class SyncNotebook extends SyncModel<NotebookPage> implements NewSync<NotebookPage>{
	static final String TAG = SyncNotebook.class.getSimpleName();
	
    /**
     * Notebook rows live behind this provider URI; every local query, insert, update and delete in
     * this class targets it.
     */
    private final Uri GENERIC_NOTEBOOK_CONTENT_URI = Uri.parse(
    		"content://com.dg.gtd.provider.generic/notebook");
    /**
     * Folder rows are only read here, to translate folder ids between local and remote in
     * formatToJson and parseJson.
     */
    private final Uri GENERIC_FOLDER_CONTENT_URI = Uri.parse(
    		"content://com.dg.gtd.provider.generic/folder");
    
    /**
     * Preference keys read by doDeltaSync: the last sync time is the lower bound of the edit
     * window, and the other two are compared with the account's remote edit and delete times.
     */
    private final String LAST_SYNC = "lastNotebookSync";
    private final String LAST_EDIT = "lastEditNotebook";
    private final String LAST_DELETE = "lastDeleteNotebook";
    
    // remote stuff
	private final int URL_ADD = R.string.url_add_notes;
	/**
	 * URL templates are string resources filled by getString; each takes the protocol and session
	 * key first, and the get templates take further arguments after them.
	 */
	private final int URL_DELETE = R.string.url_delete_notes;
	private final int URL_EDIT = R.string.url_edit_notes;
	private final int URL_GET = R.string.url_get_notes;
	private final int URL_GET_DELETED = R.string.url_get_deleted_notes;
	/**
	 * Page size of each pull; stepGet keeps requesting while a page comes back exactly this full.
	 */
	private final int MAX_ROWS_IN = 20; // max rows to get
	/**
	 * Upper bound of pages per add or edit POST in remoteInsert and remoteUpdate.
	 */
	private final int MAX_ROWS_OUT = 20; // max rows to send
	/**
	 * Form parameter name under which the JSON array of pages is posted.
	 */
	private final String JSON_NOTEBOOKS = "notebooks";
	/**
	 * Keys of the page objects the server sends and receives, read by parseJson and written by
	 * formatToJson.
	 */
	private final String JSON_ID = "id";
	private final String JSON_TITLE = "title";
	private final String JSON_NOTE = "text";
	private final String JSON_FOLDER = "folder";
	private final String JSON_PRIVATE = "private";
	private final String JSON_CREATED = "added";
	private final String JSON_MODIFIED = "modified";

	// local stuff
	private final String[] PROJECTION = new String[] {
			NotebookPage.Column.ID.value(),
			NotebookPage.Column.CREATED.value(),
			NotebookPage.Column.MODIFIED.value(),
			NotebookPage.Column.PRIVATE.value(),
			NotebookPage.Column.TITLE.value(),
			NotebookPage.Column.NOTE.value(),
			NotebookPage.Column.FOLDER_ID.value(),
			NotebookPage.Column.EXTERNAL_ID.value(),
			NotebookPage.Column.COLOR.value()
	};
	
	/**
	 * Only the two columns needed to map a folder's local id to its external id and back.
	 */
	private final String[] FOLDER_PROJECTION = new String[] {
			Folder.Column.ID.value(),
			Folder.Column.EXTERNAL_ID.value()
	};
	
	public SyncNotebook(Context context, AccountInfo accountInfo) {
		super(context, accountInfo);
	}
	
	@Override
	protected void doFirstSync() throws HttpResponseException, IOException, JSONException, BusinessException {
		// Pulling first lets findLocalEntitiesByTitle link local pages equal to remote ones, so
		// stepAddNew, which picks only rows whose EXTERNAL_ID is still 0, does not upload them a
		// second time.
		stepGet(0);
		stepAddNew(true);
	}
	
	@Override
	protected void doDeltaSync() throws HttpResponseException, IOException, JSONException, BusinessException {
		// Long.parseLong throws NumberFormatException if the account holds a non-numeric string,
		// which aborts the sync before any step runs.
		long remoteLastEdit = Long.parseLong(getAccountInfo().getLastedit_notebook());
		long remoteLastDelete = Long.parseLong(getAccountInfo().getLastdelete_notebook());
		long localLastEdit = getPreferences().getLong(LAST_EDIT, 0);
		long localLastDelete = getPreferences().getLong(LAST_DELETE, 0);
		long lastSync = getPreferences().getLong(LAST_SYNC, 0);
		// Captured once before any step, so the edit window has a fixed upper bound; a page
		// modified after this moment is left out of this run's stepEdit.
		long now = Calendar.getInstance().getTimeInMillis();
		
		// Example: a remote last edit of 500 against a local 300 fetches pages changed since 300;
		// equal values skip the pull entirely.
		if(remoteLastEdit > localLastEdit) {
			stepGet(localLastEdit);
		}
		
		if(remoteLastDelete > localLastDelete) {
			stepGetDeleted(localLastDelete);
		}
		
		stepAddNew(false);
		
		stepDelete();
		
		// Only rows already linked and modified within [lastSync, now) are posted as edits.
		stepEdit(lastSync, now);
	}

	/**
	 * Get remote items and save them locally
	 * 
	 * @param lastSync - Last sync timestamp to determine remote items that have changed
	 * 
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException 
	 */
	@Override
	public void stepGet(long lastSync) throws HttpResponseException, IOException, JSONException, BusinessException {
		List<NotebookPage> inserts;
		List<NotebookPage> updates;
		List<NotebookPage> rl;
		// Offset into the remote result set; it grows by MAX_ROWS_IN after each batch.
		int start = 0;
		do {
			// getRemoteList returns an empty list, not null, when the answer carries only its
			// header element, and that ends the loop.
			rl = getRemoteList(lastSync, start);			
			
			inserts = new ArrayList<NotebookPage>();
			updates = new ArrayList<NotebookPage>();
			
			for(NotebookPage m : rl) {
				// Matches first by EXTERNAL_ID; when several local rows share the id, only the
				// first is used.
				NotebookPage local = findLocalEntityById(NotebookPage.Column.EXTERNAL_ID.value(), m.getExternalId());
				if(local != null) {
					// When the text differs, the remote modified time overwrites the local one;
					// either way, folder, private flag and created time are taken from the server.
					if(local.getTitle().equals(m.getTitle()) && 
							local.getNote().equals(m.getNote())) {
						// same content, keep the local modified time
						m.setModified(local.getModified());
					}
					// Setting the local id makes localUpdate target this row; the remote
					// EXTERNAL_ID on m is written along with it.
					m.setId(local.getId());  // to update
					updates.add(m);
				
				} else {
					// This fallback is for live rows not yet linked. On a match, the remote external
					// id is written onto the local row, so stepAddNew will not send it again.
					// With duplicates, only the first matching row is used.
					local = findLocalEntitiesByTitle(m);
					if(local != null) {
						// linked at once, so an equal page later in this batch does not claim it too
						localUpdateExternalId(local.getId(), m.getExternalId());
						if(local.getTitle().equals(m.getTitle()) && 
								local.getNote().equals(m.getNote())) {
							// same content, keep the local modified time
							m.setModified(local.getModified());
						}
						m.setId(local.getId());  // to update
						updates.add(m);
					
					} else {
						// Unmatched pages become new rows; toValues writes their EXTERNAL_ID, so
						// they count as linked from the start.
						inserts.add(m);					
					}
				}
			}			
			
			// save batch of pages locally
			localInsert(inserts);
			// Inserts are written before updates, and both finish before the next page is
			// requested, so lookups for a later page see the rows saved from earlier pages.
			localUpdate(updates);
			// Example: 45 remote pages arrive as 20, 20 and 5; the third batch is short, so the
			// loop stops after three requests. With exactly 40, a fourth request returns nothing
			// and ends the loop.
			start += MAX_ROWS_IN;
			
		} while(rl != null && rl.size() > 0 && rl.size() == MAX_ROWS_IN); 
	}
	
	/**
	 * Get remote deleted items and delete them locally
	 * @param lastDelete - Gets items deleted remotely since last delete sync
	 * @throws HttpResponseException
	 * @throws IOException
	 * @throws JSONException 
	 * @throws BusinessException 
	 */
	@Override
	public void stepGetDeleted(long lastDelete) throws HttpResponseException, IOException, JSONException, BusinessException {
		// The since-time is passed as a long into the URL template after the protocol and session
		// key.
		String rs = NetworkUtilities.executeUrl(getContext().getString(URL_GET_DELETED, getProtocol(), 
	    		getSessionKey(), lastDelete));
		
    	// An error comes as an object, so it is checked before the answer is read as an array.
    	if(NetworkUtilities.hasApiError(rs, EMPTY_IGNORE)) {
    		throw new BusinessException(NetworkUtilities.getErrorMsg(rs));
    	}		
		
		// The cast throws ClassCastException if the body parses to anything other than an array.
		JSONTokener tokener = new JSONTokener(rs);
		JSONArray array = (JSONArray) tokener.nextValue();

		// first item is the api response
		int numRows = array.length();
		// A lone header element means nothing was deleted remotely since the given time.
		if(numRows > 1) {  
			for(int i = 1; i < numRows; i++) {
				JSONObject obj = (JSONObject) array.get(i);
				
				Logger.d(TAG, array.get(i).toString());
				
				// Deletes local rows by remote id; a page never pulled locally deletes 0 rows.
				// Rows are removed outright rather than flagged, so stepDelete never sends them
				// back.
				int n = getContext().getContentResolver().delete(GENERIC_NOTEBOOK_CONTENT_URI, 
						NotebookPage.Column.EXTERNAL_ID.value() + " = ?", 
						new String[] {Long.toString(obj.getLong(JSON_ID))});
				Logger.d(TAG, String.format("Deleted %s rows locally", n));
			}
		}
	}
	
	/**
	 * Find local records with no external id. Add records remotely.
	 * 
	 * @throws HttpResponseException
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException 
	 */
	@Override
	public void stepAddNew(boolean insert) throws HttpResponseException, JSONException, IOException, BusinessException {
		// find records with no external id
		StringBuffer whereClause = new StringBuffer(NotebookPage.Column.DELETED.value());
		// Both placeholders bind to "0": the row is not flagged deleted and has no remote id yet.
		whereClause.append(" = ?").append(" AND ");

		whereClause.append(NotebookPage.Column.EXTERNAL_ID.value()).append(" = ?");
		Cursor crsr = getContext().getContentResolver().query(GENERIC_NOTEBOOK_CONTENT_URI, 
				PROJECTION, 
				whereClause.toString(), 
				new String[]{"0", "0"},
				null);
		
		// The cursor is closed in finally, so it is released even when remoteInsert throws partway
		// through.
		if(crsr != null) {
			try {
				// remoteInsert expects the cursor already on its first row; an empty result skips
				// the network call.
				if(crsr.moveToFirst()) {
					remoteInsert(crsr);
				}
			} finally {
				crsr.close();
			}
		}			
	}
	
	/**
	 * Find local records deleted and with external id. Delete records remotely.
	 * 
	 * @throws HttpResponseException
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException 
	 */
	@Override
	public void stepDelete() throws HttpResponseException, IOException, JSONException, BusinessException {
		// find deleted records with an external id
		StringBuffer whereClause = new StringBuffer();
		// Picks rows flagged deleted that the server already knows; deleted rows that were never
		// linked are not sent anywhere.
		whereClause.append(NotebookPage.Column.DELETED.value()).append(" > ?")
		.append(" AND ")
		.append(NotebookPage.Column.EXTERNAL_ID.value()).append(" > ?");
		Cursor crsr = getContext().getContentResolver().query(GENERIC_NOTEBOOK_CONTENT_URI, 
				PROJECTION, 
				whereClause.toString(), 
				new String[]{"0", "0"},
				null);
		
		if(crsr != null) {
			try {
				// An empty result makes no request; remoteDelete needs the cursor positioned on a
				// first row.
				if(crsr.moveToFirst()) {
					remoteDelete(crsr);
				}
			} finally {
				crsr.close();
			}
		}				
	}
	
	/**
	 * Find changed local records. Update records remotely.
	 * 
	 * @throws HttpResponseException
	 * @throws JSONException
	 * @throws IOException
	 * @throws BusinessException 
	 */
	@Override
	public void stepEdit(long lastSync, long timestamp) throws JSONException, HttpResponseException, IOException, BusinessException {
		// find records changed
		StringBuffer whereClause = new StringBuffer(NotebookPage.Column.DELETED.value());
		// Example: lastSync 1000 and timestamp 5000 select rows modified at 1000 through 4999; a
		// row modified at exactly 5000 is left out of this run.
		whereClause.append(" = ?")
		.append(" AND ")	
		.append(NotebookPage.Column.EXTERNAL_ID.value()).append(" > ?")
		.append(" AND ")
		.append(NotebookPage.Column.MODIFIED.value()).append(" >= ?") // changed on/after last sync
		.append(" AND ")
		.append(NotebookPage.Column.MODIFIED.value()).append(" < ?"); // changed before current sync				
		Cursor crsr = getContext().getContentResolver().query(GENERIC_NOTEBOOK_CONTENT_URI, 
				PROJECTION, 
				whereClause.toString(), 
				new String[]{"0", "0", Long.toString(lastSync), Long.toString(timestamp)},
				null);
		
		if(crsr != null) {
			try {
				if(crsr.moveToFirst()) {
					// remoteUpdate posts these rows addressed by their remote ids; rows without
					// one are excluded by EXTERNAL_ID > 0.
					remoteUpdate(crsr);
				}
			} finally {
				crsr.close();
			}
		}				
	}
	
	@Override
	public NotebookPage findLocalEntityById(String externalIdColumn,
			long externalId) {
		// The caller supplies the column name, and the id is bound as text; the first matching row
		// is returned, or null when there is none or the provider gives back no cursor.
		Cursor crsr = getContext()
				.getContentResolver()
				.query(GENERIC_NOTEBOOK_CONTENT_URI,
						PROJECTION,
						externalIdColumn + " = ?",
						new String[] { Long.toString(externalId) }, null);
		NotebookPage np = null;
		if (crsr != null) {
			if (crsr.moveToFirst()) {
				np = toModel(crsr);
			}
			crsr.close();
		}
		return np;
	}	

	@Override
	public NotebookPage findLocalEntitiesByTitle(NotebookPage entity) {
		StringBuilder whereClause = new StringBuilder();
		// Only live pages not yet linked to a server page can be matched.
		whereClause.append(NotebookPage.Column.TITLE.value()).append(" = ?")
		.append(" AND ")
		.append(NotebookPage.Column.NOTE.value()).append(" = ?")
		.append(" AND ")
		.append(NotebookPage.Column.FOLDER_ID.value()).append(" = ?")
		.append(" AND ")
		.append(NotebookPage.Column.EXTERNAL_ID.value()).append(" = ?")
		.append(" AND ")
		.append(NotebookPage.Column.DELETED.value()).append(" = ?");
		
		// Title, note and local folder id must all be equal, and the folder id comes from
		// parseJson, so a remote page matches only a local page in the same folder. The first such
		// row is returned, or null.
		Cursor crsr = getContext()
				.getContentResolver()
				.query(GENERIC_NOTEBOOK_CONTENT_URI, 
						PROJECTION, 
						whereClause.toString(),
						new String[] {entity.getTitle(), entity.getNote(), Long.toString(entity.getFolderId()), "0", "0"}, 
						null);
		NotebookPage np = null;
		if (crsr != null) {
			if (crsr.moveToFirst()) {
				np = toModel(crsr);
			}
			crsr.close();
		}
		return np;
	}
	
	@Override
	protected List<NotebookPage> getLocalList() {
		return null;
	}
	
	/**
	 * Reads every projected column except COLOR, and throws IllegalArgumentException if one is
	 * missing from the cursor; the cursor must sit on a valid row.
	 */
	private NotebookPage toModel(Cursor crsr) {
		NotebookPage np = new NotebookPage();
		np.setId(crsr.getLong(crsr.getColumnIndexOrThrow(NotebookPage.Column.ID.value())));
		np.setCreated(crsr.getLong(crsr.getColumnIndexOrThrow(NotebookPage.Column.CREATED.value())));
		np.setModified(crsr.getLong(crsr.getColumnIndexOrThrow(NotebookPage.Column.MODIFIED.value())));
		np.setPrivateNote(crsr.getInt(crsr.getColumnIndexOrThrow(NotebookPage.Column.PRIVATE.value())));
		np.setTitle(crsr.getString(crsr.getColumnIndexOrThrow(NotebookPage.Column.TITLE.value())));
		np.setNote(crsr.getString(crsr.getColumnIndexOrThrow(NotebookPage.Column.NOTE.value())));
		np.setFolderId(crsr.getLong(crsr.getColumnIndexOrThrow(NotebookPage.Column.FOLDER_ID.value())));
		np.setExternalId(crsr.getLong(crsr.getColumnIndexOrThrow(NotebookPage.Column.EXTERNAL_ID.value())));
		return np;
	}
	
	@Override
	public ContentValues toValues(NotebookPage entity, boolean isInsert) {
		// The local ID column is never put; localUpdate selects the row by ID in its where clause
		// instead.
		ContentValues v = new ContentValues();
		// Every column is written, including EXTERNAL_ID, which links a row matched by title to
		// its remote id. The color, which the server does not hold, only on insert.
		v.put(NotebookPage.Column.CREATED.value(), entity.getCreated());
		v.put(NotebookPage.Column.MODIFIED.value(), entity.getModified());
		v.put(NotebookPage.Column.PRIVATE.value(), entity.getPrivateNote());
		v.put(NotebookPage.Column.TITLE.value(), entity.getTitle());
		v.put(NotebookPage.Column.NOTE.value(), entity.getNote());
		v.put(NotebookPage.Column.FOLDER_ID.value(), entity.getFolderId());
		v.put(NotebookPage.Column.EXTERNAL_ID.value(), entity.getExternalId());
		if(isInsert) {
			v.put(NotebookPage.Column.COLOR.value(), entity.getColor());
		}
		return v;
	}

	@Override
	public List<NotebookPage> getRemoteList(long afterDate, int start) throws HttpResponseException, IOException, JSONException, BusinessException {
		List<NotebookPage> rl = new ArrayList<NotebookPage>();
		
		// Template arguments in order: protocol, session key, since-time, start offset and page
		// size.
		String rs = NetworkUtilities.executeUrl(getContext().getString(URL_GET, 
				getProtocol(), 
				getSessionKey(),
				afterDate,
				start,
				MAX_ROWS_IN));

    	// API errors are raised as BusinessException before the body is cast to an array.
    	if(NetworkUtilities.hasApiError(rs, EMPTY_IGNORE)) {
    		throw new BusinessException(NetworkUtilities.getErrorMsg(rs));
    	}
		
		JSONTokener tokener = new JSONTokener(rs);
		JSONArray array = (JSONArray) tokener.nextValue();

		// first item is the api response
		int numRows = array.length();
		// Only array elements 1 to n-1 are pages; each goes through parseJson, which throws
		// JSONException on a missing key.
		if(numRows > 1) {  
			rl = new ArrayList<NotebookPage>();
			for(int i = 1; i < numRows; i++) {
				Logger.d(TAG, "got this remote note:" + array.get(i).toString());
				rl.add(parseJson((JSONObject) array.get(i)));
			}
		}
		
		return rl;			
	}
	
	@Override
	public void formatToJson(NotebookPage obj, JSONStringer json, boolean includeId) throws JSONException {
		// With includeId the page is addressed by its remote id for an edit; otherwise its local
		// row id is sent as ref, which remoteInsert reads back from the response to store the new
		// remote id on that row.
		json.object();
		if(includeId) {
			json.key(JSON_ID).value(obj.getExternalId());
		} else {
			json.key("ref").value(obj.getId());   
		}
		// Title and note pass through the inherited substring helper with limits of 255 and 62000.
		json.key(JSON_TITLE).value(substring(obj.getTitle(), 255));
		json.key(JSON_NOTE).value(substring(obj.getNote(), 62000));						
		json.key(JSON_PRIVATE).value(obj.getPrivateNote());
		// findFolderById never returns null, so a page with no folder or an unknown folder still
		// yields a value here, taken from an empty Folder.
		json.key(JSON_FOLDER).value(findFolderById(obj.getFolderId()).getExternalId());
		// Dates go out through formatDateOffset; parseJson applies parseDateOffset on the way back
		// in.
		json.key(JSON_CREATED).value(formatDateOffset(obj.getCreated()));
		json.key(JSON_MODIFIED).value(formatDateOffset(obj.getModified()));
		json.endObject();
	}
	
	@Override
	public NotebookPage parseJson(JSONObject json) throws JSONException {
		NotebookPage entity = new NotebookPage();
		// Every key is required: getLong, getString and getInt throw JSONException when a key is
		// missing or of the wrong type. The local id is left unset, and stepGet fills it in for
		// rows it updates.
		entity.setExternalId(json.getLong(JSON_ID));
		entity.setTitle(json.getString(JSON_TITLE));
		entity.setNote(json.getString(JSON_NOTE));
		entity.setPrivateNote(json.getInt(JSON_PRIVATE));
		// The remote folder id is translated to the local folder row; an unknown or non-positive
		// folder id yields the id of an empty Folder.
		entity.setFolderId(findFolderByExternalId(json.getLong(JSON_FOLDER)).getId());
		entity.setCreated(parseDateOffset(json.getLong(JSON_CREATED)));
		entity.setModified(parseDateOffset(json.getLong(JSON_MODIFIED)));
		return entity;
	}	
	
	@Override
	public void localInsert(List<NotebookPage> entities) {
		int count = entities.size();
		// An empty batch makes no provider call; otherwise all rows go in one bulkInsert, with
		// COLOR included.
		if(count > 0) {
			ContentValues[] vals = new ContentValues[count];		
			for (int i = 0; i < count; i++) {
				vals[i] = toValues(entities.get(i), true);
			}					
			int n = getContext().getContentResolver().bulkInsert(GENERIC_NOTEBOOK_CONTENT_URI, vals);
			Logger.d(TAG, String.format("Inserted %s rows locally", n));
		}
	}

	@Override
	public void localUpdate(List<NotebookPage> entities) {
		// Each page gets its own provider update, matched on local ID; the count of updated rows
		// is only logged.
		for (NotebookPage entity : entities) {
			Logger.d(TAG, String.format("updating id=%s", entity.getId()));
			ContentValues values = toValues(entity, false);
			getContext().getContentResolver().update(GENERIC_NOTEBOOK_CONTENT_URI, values, 
					NotebookPage.Column.ID.value() + " = ?", 
					new String[]{Long.toString(entity.getId())});
		}
	}

	@Override
	protected void prepareFirstLocalToInsertUpdate(
			List<NotebookPage> localList,
			List<NotebookPage> remoteList, List<NotebookPage> localInserts,
			List<NotebookPage> localUpdates) {
	}

	@Override
	protected void prepareFirstRemoteToInsert(
			List<NotebookPage> localList,
			List<NotebookPage> remoteList, List<NotebookPage> remoteInserts) {
	}
	
	/**
	 * Posts the cursor's rows in batches of MAX_ROWS_OUT, starting from the current row. The
	 * do-while sends at least one batch, so the caller must have moved the cursor onto a row
	 * first. Example: 45 rows give three POSTs of 20, 20 and 5.
	 */
	private void remoteInsert(Cursor crsr) throws JSONException,
			HttpResponseException, IOException, BusinessException {
		
		String url = getContext().getString(URL_ADD, getProtocol(), getSessionKey());
		
		StringBuilder errMsgs = new StringBuilder();
		
		do {
			int rowNum = 0;
	        // Each batch builds a fresh JSON array; the inner loop advances the cursor, and that
	        // is what ends the outer loop.
	        JSONStringer json = new JSONStringer();
	        json.array();
	        while(!crsr.isAfterLast() && rowNum < MAX_ROWS_OUT) {
	        	rowNum++;
	        	NotebookPage n = toModel(crsr);							
				formatToJson(n, json, false);
				crsr.moveToNext();
	        }
	        json.endArray();
	        String content = json.toString();			        
	        Logger.d(TAG, String.format("remoteInsert:%s", content));
	        
	        String postResponse = NetworkUtilities.executeUrl(url, JSON_NOTEBOOKS, content);
	        
	        // parse response
	        JSONTokener jt = new JSONTokener(postResponse);
			Object jo = jt.nextValue();
			Logger.d(TAG, "remote inserted");
			
			// A response that is not an array links nothing for this batch, and the loop goes on
			// to the next batch.
			if(jo instanceof JSONArray) {
				JSONArray arr = (JSONArray)jo;
		        int count = arr.length();
		        if(count > 0) {
		        	for (int i = 0; i < count; i++) {
		        		JSONObject response = (JSONObject) arr.get(i);
						if(response.has("errorCode")) {
							// The code is read as a long and narrowed to int for the switch.
							int errCode = Long.valueOf(response.getLong("errorCode")).intValue();
							switch (errCode) {
							
								case 8:
									localRemoveReference(NotebookPage.Column.FOLDER_ID.value(), 0);
									break;
	
								case 4:
									// not an error
									break;
									
								default:
									// Any other code throws at once. Rows linked earlier in this
									// call keep their remote ids; the rest stay at EXTERNAL_ID 0
									// and are picked again by the next stepAddNew.
									throw new BusinessException(NetworkUtilities.getErrorMsg(response));
							}
						} else {
							// A success element carries the local ref and the new remote id;
							// storing the id marks the row as linked, so stepAddNew skips it from
							// then on.
							localUpdateExternalId(response.getLong("ref"), response.getLong(JSON_ID));
						}					
		        	}
		        }
			}
		} while(!crsr.isAfterLast());
		
		if(errMsgs.length() > 0) {
			throw new BusinessException(errMsgs.toString());
		}		
	}	

	@Override
	public void localUpdateExternalId(long notebookid, long externalid) {
		// Writes only EXTERNAL_ID on the row with this local ID, so the modified time is left
		// untouched; used by stepGet's title match and by remoteInsert.
		ContentValues v = new ContentValues();
		v.put(NotebookPage.Column.EXTERNAL_ID.value(), externalid);
		
		int n = getContext().getContentResolver().update(GENERIC_NOTEBOOK_CONTENT_URI, v, 
				NotebookPage.Column.ID.value() + " = ?", 
				new String[] {Long.toString(notebookid)});		
		
		Logger.d(TAG, String.format("Local note id=%s, updated with external_id=%s (%s rows updated)", notebookid, externalid, n));
	}	

	/**
	 * Uses the same batching as remoteInsert, but pages are addressed by remote id; successful
	 * elements need no local change, so only error elements are examined.
	 */
	@Override
	public void remoteUpdate(Cursor crsr) throws JSONException,
			HttpResponseException, IOException, BusinessException {
		
		String url = getContext().getString(URL_EDIT, getProtocol(), getSessionKey());
		
		StringBuilder errMsgs = new StringBuilder();
		
		do {
			int rowNum = 0;
	        JSONStringer json = new JSONStringer();
	        json.array();
	        while(!crsr.isAfterLast() && rowNum < MAX_ROWS_OUT) {
	        	rowNum++;
				formatToJson(toModel(crsr), json, true);
				crsr.moveToNext();
	        }
	        json.endArray();
	        String content = json.toString();			        
	        Logger.d(TAG, String.format("remoteUpdate:%s", content));			        
	        
	        String postResponse = NetworkUtilities.executeUrl(url, JSON_NOTEBOOKS, content);
	        
	        // parse response
	        JSONTokener jt = new JSONTokener(postResponse);
			Object jo = jt.nextValue();
			Logger.d(TAG, "remote updated");
			
			if(jo instanceof JSONArray) {
				JSONArray arr = (JSONArray)jo;
		        int count = arr.length();
		        if(count > 0) {
		        	for (int i = 0; i < count; i++) {
		        		JSONObject response = (JSONObject) arr.get(i);
						if(response.has("errorCode")) {
							int errCode = Long.valueOf(response.getLong("errorCode")).intValue();
							// codes 4 and 12 are not errors
							if(errCode != 4 && errCode != 12) {
								switch (errCode) {
								
									case 8:
										localRemoveReference(NotebookPage.Column.FOLDER_ID.value(), 0);
										break;	
										
									case 7:
										localRemoveReference(NotebookPage.Column.EXTERNAL_ID.value(), 0);
										break;									
										
									default:
										// Any unlisted code throws and stops the remaining
										// batches.
										throw new BusinessException(NetworkUtilities.getErrorMsg(response));
								}
							}
						}
		        	}
		        }
			}
		} while(!crsr.isAfterLast());				
				
		if(errMsgs.length() > 0) {
			throw new BusinessException(errMsgs.toString());
		}		
	}

	/**
	 * Sends one POST per row rather than batching; the cursor must already be on a first row.
	 */
	@Override
	public void remoteDelete(Cursor crsr) throws JSONException,
			HttpResponseException, IOException, BusinessException {
		String url = getContext().getString(URL_DELETE, getProtocol(), getSessionKey());
		
		StringBuilder errMsgs = new StringBuilder();
		
		do {
			Logger.d(TAG, String.format("remote deleting id=%s, external_id=%s", crsr.getLong(crsr.getColumnIndex(NotebookPage.Column.ID.value())), crsr.getLong(crsr.getColumnIndex(NotebookPage.Column.EXTERNAL_ID.value()))));
			
			long externalId = crsr.getLong(crsr.getColumnIndex(NotebookPage.Column.EXTERNAL_ID.value()));
			// Rows without a positive remote id are skipped, though stepDelete's query already
			// excludes them.
			if(externalId > 0) {
		        JSONStringer json = new JSONStringer();
		        json.array();
		        json.value(externalId);
		        json.endArray();
				String content = json.toString();
				Logger.d(TAG, String.format("remoteDelete:%s", content));
				
				String postResponse = NetworkUtilities.executeUrl(url, JSON_NOTEBOOKS, content);
		        
		        // parse response
		        JSONTokener jt = new JSONTokener(postResponse);
				Object jo = jt.nextValue();
				Logger.d(TAG, "remote deleted");
				
				if(jo instanceof JSONArray) {
					JSONArray arr = (JSONArray)jo;
		        	// Only the first response element is read, to match the single id sent; an
		        	// empty array would throw JSONException.
		        	JSONObject response = (JSONObject) arr.get(0);
					if(response.has("errorCode")) {
						int errCode = Long.valueOf(response.getLong("errorCode")).intValue();
						// Any code other than 4 throws before the local delete, so the flagged row
						// stays and is selected again on the next sync.
						if(errCode != 4) {
							throw new BusinessException(NetworkUtilities.getErrorMsg(response));
						}							
					}
					
					// The local row is removed outright by remote id once the server accepts it or
					// answers with code 4; a non-array response leaves the row in place.
					int n = getContext().getContentResolver().delete(GENERIC_NOTEBOOK_CONTENT_URI, 
							NotebookPage.Column.EXTERNAL_ID.value() + " = ?", 
							new String[] {Long.toString(externalId)});
					
	        		Logger.d(TAG, String.format("Deleted %s notebook pages", n));
				}
			}
			crsr.moveToNext();
		} while(!crsr.isAfterLast());					
	
		if(errMsgs.length() > 0) {
			throw new BusinessException(errMsgs.toString());
		}			
	}
	
	/**
	 * Returns a new Folder, filled in only when folderId is positive and a matching row exists; it
	 * is never null, so callers can read its external id directly.
	 */
	private Folder findFolderById(long folderId)
	{
		Folder folder = new Folder();
		if(folderId > 0) {
			Cursor crsr = getContext().getContentResolver().query(GENERIC_FOLDER_CONTENT_URI, 
					FOLDER_PROJECTION, 
					Folder.Column.ID.value() + " = ?", 
					new String[] {Long.toString(folderId)}, 
					null);
			if(crsr != null) {
				if(crsr.moveToFirst()) {
					folder.setId(folderId);
					// getColumnIndex returns -1 for a missing column; FOLDER_PROJECTION includes
					// this one.
					folder.setExternalId(crsr.getLong(crsr.getColumnIndex(Folder.Column.EXTERNAL_ID.value())));
				}	
				crsr.close();
			}
		}
		
		return folder;
	}
	
	/**
	 * Mirrors findFolderById: looks up the local id from the remote folder id, with the same
	 * fallback to an empty Folder.
	 */
	private Folder findFolderByExternalId(long externalFolderId)
	{
		Folder folder = new Folder();
		if(externalFolderId > 0) {
			Cursor crsr = getContext().getContentResolver().query(GENERIC_FOLDER_CONTENT_URI, 
					FOLDER_PROJECTION, 
					Folder.Column.EXTERNAL_ID.value() + " = ?", 
					new String[] {Long.toString(externalFolderId)}, 
					null);
			if(crsr != null) {
				if(crsr.moveToFirst()) {
					folder.setId(crsr.getLong(crsr.getColumnIndex(Folder.Column.ID.value())));
					folder.setExternalId(externalFolderId);
				}	
				crsr.close();
			}
		}
		
		return folder;
	}	
	
	@Override
	public void localRemoveReference(String column, long id) {
	}

	@Override
	protected List<NotebookPage> getRemoteList() throws HttpResponseException,
			IOException, JSONException, BusinessException {
		return null;
	}

	@Override
	protected void localDelete(List<NotebookPage> localDeletes) {
	}

	@Override
	protected void remoteDelete(List<NotebookPage> remoteDeletes, List<NotebookPage> localDeletes)
			throws HttpResponseException, IOException, JSONException, BusinessException {
	}

	@Override
	protected void remoteInsert(List<NotebookPage> remoteInserts, List<NotebookPage> inserted,
			List<NotebookPage> failed) throws HttpResponseException, IOException, JSONException,
			BusinessException {
	}

	@Override
	protected void remoteUpdate(List<NotebookPage> remoteUpdates) throws HttpResponseException,
			IOException, JSONException, BusinessException {
	}
}
