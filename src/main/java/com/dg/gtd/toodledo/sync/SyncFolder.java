/*
 * Keeps the app's local folder table, reached through a content provider, in step with the folder
 * list on the remote task service. A first sync matches folders by case-insensitive title. Local
 * folders missing on the server are created there, then server folders are inserted locally or
 * copied onto matching local rows. A delta sync first pushes local deletions and new folders, then
 * reads both sides again. It applies server changes locally only when the account's folder edit
 * time is newer than the stored sync time, and then pushes local edits. Requests use URLs built
 * from string resources with the protocol and session key, JSON replies become Folder objects
 * through parseFolder, and the useFolderOrder flag decides whether the server's order is read and
 * copied.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.common.Logger;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Model;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("StringFormatMatches")
public class SyncFolder extends SyncModel<Folder> {
	final static String TAG = "SyncFolder";
	/**
	 * Preference key holding the millisecond time of the last finished folder sync; doDeltaSync
	 * compares it with the server's folder edit time.
	 */
	final static String LAST_SYNC = "lastFolderSync";
	final static Uri CONTENT_URI = Constants.FOLDER_CONTENT_URI;

	/**
	 * String resource ids of URL templates, each filled with the protocol, the request's arguments
	 * and the session key through getString or String.format.
	 */
	final int URL_ADD = R.string.url_add_folder;
	final int URL_DELETE = R.string.url_delete_folder;
	final int URL_EDIT = R.string.url_edit_folder;
	final int URL_GET = R.string.url_get_folders;

	// API error codes that are not treated as failures on delete
	private static final List<String> TO_IGNORE = Arrays
			.asList(new String[] { "4" });

	/**
	 * When true, the server's ord value is parsed and copied onto local folders; when false,
	 * ordinals only come from the local table.
	 */
	boolean useFolderOrder = false;

	/**
	 * The folder sort preference is read once here, so a change takes effect only for a new
	 * instance.
	 */
	public SyncFolder(Context ctx, AccountInfo acntInfo) {
		super(ctx, acntInfo);
		useFolderOrder = getPreferences().getBoolean(getContext().getString(R.string.key_pref_setFoldersSort), false);
	}

	@Override
	protected void doDeltaSync() throws HttpResponseException, IOException,
			JSONException, BusinessException {
		
		List<Folder> ins_local = new ArrayList<Folder>();
		List<Folder> upd_local = new ArrayList<Folder>();
		List<Folder> del_local = new ArrayList<Folder>();
		List<Folder> ins_remote = new ArrayList<Folder>();
		List<Folder> upd_remote = new ArrayList<Folder>();
		List<Folder> del_remote = new ArrayList<Folder>();
		
		List<Folder> ins_remoteRslt = new ArrayList<Folder>();
		
		List<Folder> local = getLocalList();
		
		// Deletes run before inserts, and the folders removed here are gone from the local table
		// before the list is read again below.
		prepareDeltaRemoteToDelete(local, del_remote);
		if (del_remote.size() > 0) {
			remoteDelete(del_remote, del_local);
			localDelete(del_local);
		}

		prepareDeltaRemoteToInsert(local, ins_remote);
		if (ins_remote.size() > 0) {
			del_local = new ArrayList<Folder>();
			// ins_remoteRslt only collects the server replies; remoteInsert also writes each new
			// external id onto the folder object in ins_remote, which localUpdate then stores,
			// while folders rejected for their name are deleted locally.
			remoteInsert(ins_remote, ins_remoteRslt, del_local);
			localUpdate(ins_remote);
			localDelete(del_local);
		}

		// Read again so rows deleted or given external ids above are seen in their current state.
		local = getLocalList();

		// Fetched after the inserts, so newly created folders are in the server list and are not
		// queued for local deletion below.
		List<Folder> remote = getRemoteList();

		// The account reports its folder edit time in seconds as a string; for example "120"
		// becomes 120000 ms, the unit of the stored sync time and of the folders' modified values
		// it is compared with.
		long lastedit = Long.parseLong(getAccountInfo().getLastedit_folder()) * 1000;
		// Server changes are applied locally only when the server's folders changed after the last
		// sync; with the default of 0, any positive edit time passes.
		if (lastedit > getPreferences().getLong(LAST_SYNC, 0)) {

			prepareDeltaLocalToInsertUpdate(lastedit, local, remote,
					ins_local, upd_local);
			if (ins_local.size() > 0) {
				localInsert(ins_local);
			}
			if (upd_local.size() > 0) {
				localUpdate(upd_local);
			}
			prepareDeltaLocalToDelete(local, remote, del_local);
			if (del_local.size() > 0) {
				localDelete(del_local);
			}
		}
		
		// Runs whether or not the server changed, pushing local edits made after the server's last
		// folder edit.
		prepareDeltaRemoteToUpdate(lastedit, local, remote, upd_remote);
		if (upd_remote.size() > 0) {
			remoteUpdate(upd_remote);
		}
	}

	/**
	 * Used when no sync time is stored; both steps match folders by case-insensitive title only.
	 */
	@Override
	protected void doFirstSync() throws HttpResponseException, IOException,
			JSONException, BusinessException {

		List<Folder> ins_local = new ArrayList<Folder>();
		List<Folder> upd_local = new ArrayList<Folder>();
		List<Folder> del_local = new ArrayList<Folder>();
		List<Folder> ins_remote = new ArrayList<Folder>();

		List<Folder> localList = getLocalList();
		List<Folder> remoteList = getRemoteList();

		// first insert local folders which are not on remote server
		prepareFirstRemoteToInsert(localList, remoteList, ins_remote);
		if (ins_remote.size() > 0) {
			List<Folder> ins_remoteErr = new ArrayList<Folder>();
			// Server replies are appended to remoteList, so the second step compares against a
			// server list that includes the folders just created.
			remoteInsert(ins_remote, remoteList, ins_remoteErr);
			localUpdate(ins_remote);
			localDelete(ins_remoteErr);
		}

		// second update local folders or insert which are not in local
		prepareFirstLocalToInsertUpdate(localList, remoteList, ins_local,
				upd_local);
		if (ins_local.size() > 0) {
			localInsert(ins_local);
		}
		if (upd_local.size() > 0) {
			localUpdate(upd_local);
		}
	}

	/**
	 * Reads every row of the folder provider, deleted-flagged rows included, so the prepare
	 * methods can see pending deletions; a null cursor gives an empty list.
	 */
	@Override
	protected List<Folder> getLocalList() {
		List<Folder> result = new ArrayList<Folder>();
		String[] FOLDER_PROJ = new String[] { Folder.Column.ID.value(),
				Folder.Column.TITLE.value(), Folder.Column.MODIFIED.value(),
				Folder.Column.EXTERNAL_ID.value(),
				Folder.Column.DELETED.value(), Folder.Column.VISIBLE.value(),
				Folder.Column.ORDINAL.value() };
		Cursor c = getContext().getContentResolver().query(CONTENT_URI, FOLDER_PROJ,
				null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int count = c.getCount();
				// Walks the cursor exactly getCount() times after moveToFirst.
				for (int i = 0; i < count; ++i) {
					Folder folder = new Folder();
					folder.setId(c.getLong(c.getColumnIndex(Folder.Column.ID
							.value())));
					folder.setExternalId(c.getLong(c
							.getColumnIndex(Folder.Column.EXTERNAL_ID.value())));
					folder.setTitle(c.getString(c.getColumnIndex(Folder.Column.TITLE
							.value())));
					folder.setModified(c.getLong(c
							.getColumnIndex(Folder.Column.MODIFIED.value())));
					folder.setDeleted(c.getLong(c
							.getColumnIndex(Folder.Column.DELETED.value())));
					folder.setVisible(c.getInt(c
							.getColumnIndex(Folder.Column.VISIBLE.value())) == 1);
					// kept, so that an update writes the stored order back
					folder.setOrdinal(c.getLong(c.getColumnIndex(Folder.Column.ORDINAL.value())));
					result.add(folder);
					c.moveToNext();
				}
			}
			c.close();
		}
		return result;
	}

	@Override
	protected List<Folder> getRemoteList() throws HttpResponseException,
			IOException, JSONException, BusinessException {
		List<Folder> folders = new ArrayList<Folder>();

		// The whole folder list comes back in one call; any API error aborts with a
		// BusinessException carrying the server's message.
		String url = getContext().getString(URL_GET, getProtocol(),
				getSessionKey());
		String jString = NetworkUtilities.executeUrl(url);

		if (NetworkUtilities.hasApiError(jString, EMPTY_IGNORE)) {
			throw new BusinessException(NetworkUtilities.getErrorMsg(jString));
		}

		JSONTokener tokener = new JSONTokener(jString);
		// The reply is read as a JSON array of folder objects, each turned into a Folder by
		// parseFolder; an empty array gives an empty list.
		JSONArray jFolders = (JSONArray) tokener.nextValue();
		int jObjCnt = jFolders.length();
		if (jObjCnt > 0) {
			folders = new ArrayList<Folder>();
			for (int i = 0; i < jObjCnt; ++i) {
				folders.add(parseFolder((JSONObject) jFolders.get(i)));
			}
		}
		return folders;

	}

	/**
	 * Queues each local folder whose title has no case-insensitive match on the server; for
	 * example local "Work" matches remote "WORK" and is not sent. Deleted-flagged local folders
	 * are not excluded here.
	 */
	@Override
	protected void prepareFirstRemoteToInsert(List<Folder> localList,
			List<Folder> remoteList, List<Folder> ins_remote) {
		for (Folder localFolder : localList) {
			boolean found = false;
			for (Folder remoteFolder : remoteList) {
				if (localFolder.getTitle().equalsIgnoreCase(
						remoteFolder.getTitle())) {
					found = true;
					break;
				}
			}
			if (!found) {
				ins_remote.add(localFolder);
			}
		}
	}

	/**
	 * Fills ins_remote from the local list; the caller then creates each queued folder on the
	 * server.
	 */
	protected void prepareDeltaRemoteToInsert(List<Folder> localList,
			List<Folder> ins_remote) {
		for (Folder localFolder : localList) {
			// A zero external id marks a folder not yet on the server; one flagged deleted was
			// removed locally just before and is not created there.
			if (localFolder.getExternalId() == 0 && localFolder.getDeleted() == 0) {
				ins_remote.add(localFolder);
			}

		}
	}

	protected void prepareDeltaRemoteToDelete(List<Folder> localList,
			List<Folder> del_remote) {

		for (Folder localFolder : localList) {
			// Any folder flagged deleted with an external id of zero or more is queued, including
			// ones never sent to the server, which remoteDelete removes locally without a request.
			if (localFolder.getExternalId() >= 0 && localFolder.getDeleted() > 0) {
				del_remote.add(localFolder);
			}

		}
	}

	/**
	 * For each server folder, a local title match takes the server's title, id and visibility, and
	 * has its deleted flag cleared, when its exact title or external id differs. For example local
	 * "work" with id 0 against remote "Work" with id 5 is updated. Server folders with no title
	 * match are queued for local insert.
	 */
	@Override
	protected void prepareFirstLocalToInsertUpdate(List<Folder> localList,
			List<Folder> remoteList, List<Folder> ins_local,
			List<Folder> upd_local) {

		for (Folder remoteFolder : remoteList) {
			boolean found = false;
			for (Folder localFolder : localList) {
				if (localFolder.getTitle().equalsIgnoreCase(
						remoteFolder.getTitle())) {
					found = true;
					if (!localFolder.getTitle().equals(remoteFolder.getTitle())
							|| localFolder.getExternalId() != remoteFolder
									.getExternalId()) {
						localFolder.setTitle(remoteFolder.getTitle());
						localFolder.setExternalId(remoteFolder.getExternalId());
						localFolder.setDeleted(0);
						if (useFolderOrder) {
							localFolder.setOrdinal(remoteFolder.getOrdinal());
						}
						localFolder.setVisible(remoteFolder.isVisible());
						upd_local.add(localFolder);
					}
					break;
				}
			}
			if (!found) {
				ins_local.add(remoteFolder);
			}
		}
	}

	/**
	 * Matches by case-insensitive title or equal external id, and takes the server's values only
	 * when the local row was last modified before the server's edit time, so newer local edits are
	 * left for prepareDeltaRemoteToUpdate. Unlike the first sync, ordinal and visibility
	 * differences also trigger an update.
	 */
	protected void prepareDeltaLocalToInsertUpdate(long lastEditMills,
			List<Folder> localList, List<Folder> remoteList,
			List<Folder> ins_local, List<Folder> upd_local) {

		for (Folder remoteFolder : remoteList) {
			boolean found = false;
			for (Folder localFolder : localList) {
				if (localFolder.getTitle().equalsIgnoreCase(
						remoteFolder.getTitle())
						|| localFolder.getExternalId() == remoteFolder
								.getExternalId()) {
					found = true;
					if (localFolder.getModified() < lastEditMills
							&& (!localFolder.getTitle().equals(
									remoteFolder.getTitle())
									|| localFolder.getExternalId() != remoteFolder.getExternalId() 
									|| (useFolderOrder && localFolder.getOrdinal() != remoteFolder.getOrdinal()) 
									|| localFolder.isVisible() != remoteFolder.isVisible())) {
						localFolder.setTitle(remoteFolder.getTitle());
						localFolder.setExternalId(remoteFolder.getExternalId());
						// the server's order only when folder sorting is on
						if (useFolderOrder) {
							localFolder.setOrdinal(remoteFolder.getOrdinal());
						}
						localFolder.setVisible(remoteFolder.isVisible());
						upd_local.add(localFolder);
					}
					break;
				}
			}
			if (!found) {
				ins_local.add(remoteFolder);
			}
		}
	}

	/**
	 * Pairs folders by external id only and queues a local folder when it was modified after the
	 * server's edit time and its title or visibility differs; ordinal differences are never
	 * pushed.
	 */
	protected void prepareDeltaRemoteToUpdate(long lastEditMills,
			List<Folder> localList, List<Folder> remoteList,
			List<Folder> upd_remote) {

		for (Folder remoteFolder : remoteList) {
			for (Folder localFolder : localList) {
				if (localFolder.getExternalId() == remoteFolder
						.getExternalId()) {
					if (localFolder.getModified() > lastEditMills
							&& (!localFolder.getTitle().equals(remoteFolder.getTitle()) 
							 || localFolder.isVisible() != remoteFolder.isVisible() )) {
						upd_remote.add(localFolder);
					}
					break;
				}
			}
		}
	}

	/**
	 * Called only when the server changed since the last sync; the caller removes queued folders
	 * from the local table by row id.
	 */
	protected void prepareDeltaLocalToDelete(List<Folder> localList,
			List<Folder> remoteList, List<Folder> delete) {

		for (Folder localFolder : localList) {
			boolean found = false;
			for (Folder remoteFolder : remoteList) {
				// A local folder is kept if this check holds against any folder in the server
				// list, its own server copy included even when renamed locally; otherwise it is
				// queued for local deletion.
				if (localFolder.getTitle().equalsIgnoreCase(
						remoteFolder.getTitle()) || localFolder.getExternalId() == remoteFolder.getExternalId()) {
					found = true;
					break;
				}
			}
			if (!found) {
				delete.add(localFolder);
			}
		}
	}

	/**
	 * Sends one add request per folder, with the title trimmed and cut to 32 characters and
	 * visibility sent as an archived flag, where a visible folder sends 0.
	 */
	@Override
	protected void remoteInsert(List<Folder> ins_remote,
			List<Folder> ins_remoteRslt, List<Folder> ins_remoteErr)
			throws HttpResponseException, IOException, JSONException,
			BusinessException {

		if (ins_remote.size() > 0) {
			for (Folder folder : ins_remote) {

				String url = getContext().getString(URL_ADD,
						getProtocol(),
						URLEncoder.encode(prepareTitle(folder), "UTF-8"),
						folder.isVisible() ? 0 : 1, getSessionKey());
				String jString = NetworkUtilities.executeUrl(url);
				if (NetworkUtilities.hasApiError(jString, EMPTY_IGNORE)) { // ignore
																			// empty
					// A taken name skips this folder only; the rest of the batch is still sent.
					if (NetworkUtilities.getErrorMsg(jString)
							.startsWith("5=")) {
						ins_remoteErr.add(folder);
						continue;
					} else {
						// Any other error ends the batch with an exception, so the caller's
						// following localUpdate does not run.
						throw new BusinessException("Folder name: "
								+ folder.getTitle() + "\n"
								+ NetworkUtilities.getErrorMsg(jString));
					}
				}

				JSONTokener tokener = new JSONTokener(jString);
				Object value = tokener.nextValue();
				// Only an array reply yields an id; for any other reply, or an empty array, the
				// folder keeps external id 0 and is queued as new again on the next delta sync.
				if (value instanceof JSONArray) {
					JSONArray jFoldersArr = (JSONArray) value;
					if (jFoldersArr.length() > 0) {
						ins_remoteRslt.add(parseFolder(jFoldersArr
								.getJSONObject(0)));
						folder.setExternalId(parseFolder(
								jFoldersArr.getJSONObject(0)).getExternalId());
					}
				}
			}
		}
	}

	/**
	 * Sends the full title, without the trim and 32-character cut used on insert, with visibility
	 * as the archived flag; with no ignored codes, any API error aborts the remaining updates.
	 */
	@Override
	protected void remoteUpdate(List<Folder> upd_remote)
			throws HttpResponseException, IOException, JSONException,
			BusinessException {
		if (upd_remote.size() > 0) {
			for (Folder folder : upd_remote) {
				String url = String.format(getContext().getString(URL_EDIT),
						getProtocol(), folder.getExternalId(),
						URLEncoder.encode(folder.getTitle(), "UTF-8"), folder.isVisible() ? 0 : 1,
						getSessionKey());
				String jString = NetworkUtilities.executeUrl(url);
				if (NetworkUtilities.hasApiError(jString, EMPTY_IGNORE)) {
					throw new BusinessException("Folder name: "
							+ folder.getTitle() + "\n"
							+ NetworkUtilities.getErrorMsg(jString));
				}

			}
		}
	}

	/**
	 * del_remoteRslt collects the folders that may be removed locally: those never sent to the
	 * server and those whose delete request returned no error or an ignored code. Any other error
	 * throws, so folders handled earlier in the loop are not deleted locally by doDeltaSync.
	 */
	@Override
	protected void remoteDelete(List<Folder> del_remote,
			List<Folder> del_remoteRslt) throws HttpResponseException,
			IOException, JSONException, BusinessException {
		if (del_remote.size() > 0) {
			for (Folder folder : del_remote) {
				// one never sent to the server is only removed locally
				if (folder.getExternalId() == 0) {
					del_remoteRslt.add(folder);
					continue;
				}
				String url = getContext().getString(URL_DELETE,
						getProtocol(), folder.getExternalId(), getSessionKey());
				String jString = NetworkUtilities.executeUrl(url);

				if (NetworkUtilities.hasApiError(jString, TO_IGNORE)) {
					throw new BusinessException("Folder name: "
							+ folder.getTitle() + "\n"
							+ NetworkUtilities.getErrorMsg(jString));
				}
				del_remoteRslt.add(folder);
			}
		}
	}

	/**
	 * Deletes rows one at a time by local row id; the logged count is whatever the provider
	 * reports.
	 */
	@Override
	protected void localDelete(List<Folder> del_local) {
		for (Folder folder : del_local) {

			Uri uri = ContentUris.withAppendedId(CONTENT_URI, folder.getId());
			int i = getContext().getContentResolver().delete(uri, null,
					null);

			Logger.d(TAG, "Deleted " + i + " rows locally");
		}
	}

	/**
	 * Writes all queued server folders in one bulkInsert; only external id, title, ordinal and
	 * visibility are put into the values.
	 */
	@Override
	protected void localInsert(List<Folder> ins_local) {
		ContentValues[] cvs = new ContentValues[ins_local.size()];
		for (int i = 0; i < cvs.length; ++i) {
			cvs[i] = new ContentValues();
			cvs[i].put(Folder.Column.EXTERNAL_ID.value(),
					ins_local.get(i).getExternalId());
			cvs[i].put(Folder.Column.TITLE.value(), ins_local.get(i).getTitle());
			cvs[i].put(Folder.Column.ORDINAL.value(), ins_local.get(i).getOrdinal());
			cvs[i].put(Folder.Column.VISIBLE.value(), ins_local.get(i).isVisible());
		}
		int i = getContext().getContentResolver().bulkInsert(CONTENT_URI, cvs);
		Logger.d(TAG, "Inserted " + i + " rows locally");

	}

	/**
	 * Writes each folder back by its local row id and always clears the deleted flag, which is how
	 * folders restored or newly given an external id become active again.
	 */
	@Override
	protected void localUpdate(List<Folder> upd_local) {
		for (Folder folder : upd_local) {

			ContentValues cv = new ContentValues();
			cv.put(Folder.Column.EXTERNAL_ID.value(), folder.getExternalId());
			cv.put(Folder.Column.TITLE.value(), folder.getTitle());
			cv.put(Folder.Column.DELETED.value(), 0);
			cv.put(Folder.Column.ORDINAL.value(), folder.getOrdinal());
			cv.put(Folder.Column.VISIBLE.value(), folder.isVisible());
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, folder.getId());
			int i = getContext().getContentResolver().update(uri, cv, null, null);
			Logger.d(TAG, "Updated " + i + " rows locally");
		}
	}

	/**
	 * Reads id, name and archived from one server object, and the folder is visible unless
	 * archived is 1, so archived 0 gives a visible folder. ord is read only when folder sorting is
	 * on; otherwise the ordinal stays as the new Folder has it.
	 */
	private Folder parseFolder(JSONObject jObj) throws JSONException {

		Folder folder = new Folder();
		folder.setExternalId(jObj.getLong("id"));
		folder.setTitle(jObj.getString("name"));
		String archived = jObj.getInt("archived") + "";
		folder.setVisible((!"1".equals(archived)));
		if(useFolderOrder){
			folder.setOrdinal(Long.parseLong(jObj.getString("ord")));
		}
		return folder;
	}

	// folder titles are limited to 32 characters
	private String prepareTitle(Model model) {
		// Trimming first means a title of only spaces counts as blank and gets the placeholder
		// with the local id; for example "  Home  " is sent as "Home".
		String title = model.getTitle().trim();
		return title.length() > 0 ? substring(title, 32)
				: "<no title> for id=" + model.getId();
	}

}
