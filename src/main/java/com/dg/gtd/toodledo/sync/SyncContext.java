/*
 * Synchronizes the app's GTD contexts between the local content provider and a remote service
 * reached over HTTP, either as a first sync that matches entries by title or as a delta sync that
 * also uses external ids, deleted flags and modification times. Both sync entry points read local
 * rows through getLocalList and the server's list through getRemoteList, let the prepare methods
 * sort entries into to-insert, to-update and to-delete lists, and then apply those lists with the
 * local and remote write methods. The prepare methods and remoteInsert change the shared
 * GtdContext objects in place (title, external id, deleted flag), so each later step sees what an
 * earlier one set. Remote calls fill URL templates from string resources with the protocol and
 * session key and turn API errors into BusinessException.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dg.android.common.Logger;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

@SuppressLint("StringFormatMatches")
public class SyncContext extends SyncModel<GtdContext> implements NewSync<GtdContext> {
    final static String TAG = "SyncContext";

    /**
     * Local provider URI for context rows; localUpdate and localDelete address a single row by
     * appending its local id to it.
     */
    private final Uri CONTENT_URI = Constants.CONTEXT_CONTENT_URI;
    private final Uri GENERIC_CONTEXT_CONTENT_URI = Uri.parse("content://com.dg.gtd.provider.generic/context");

    /**
     * Preference key read by doDeltaSync with a default of 0 to decide whether the server's
     * contexts changed since the last sync.
     */
    private final String LAST_SYNC = "lastContextSync";

    private final int MAX_ROWS_IN = 20; //TODO: move to props file
    private final int MAX_ROWS_OUT = 20; //TODO: move to props file
    private final String JSON_CONTEXTS = "contexts";
    /**
     * String resource ids of URL templates, set in the constructor and filled by getString in the
     * remote methods.
     */
    final int URL_ADD;
    final int URL_DELETE;
    final int URL_EDIT;
    final int URL_GET;

    /**
     * Passed by remoteDelete to hasApiError in place of EMPTY_IGNORE; whenever that check returns
     * false the context is counted as deleted and later removed locally.
     */
    private static final List<String> TO_IGNORE = Collections.singletonList("4");

    String[] PROJECTION = new String[] {
            GtdContext.Column.ID.value(),
            GtdContext.Column.TITLE.value(),
            GtdContext.Column.MODIFIED.value(),
            GtdContext.Column.EXTERNAL_ID.value(),
            GtdContext.Column.DELETED.value()
    };

    /**
     * Template arguments as used below: get takes protocol and session key; add takes protocol,
     * encoded title and session key; edit takes protocol, external id, encoded title and session
     * key; delete takes protocol, external id and session key.
     */
    public SyncContext(Context context, AccountInfo info) {
        super(context, info);
        this.URL_ADD = R.string.url_add_context;
        this.URL_DELETE = R.string.url_delete_context;
        this.URL_EDIT = R.string.url_edit_context;
        this.URL_GET = R.string.url_get_contexts;
    }

    @Override
    public ContentValues toValues(GtdContext context, boolean isNew) {
        return null;
    }

    /**
     * Reads every context row with no selection, so rows flagged deleted are included; the delta
     * prepare steps rely on seeing that flag.
     */
    @Override
    protected List<GtdContext> getLocalList() { //TODO: filter only valid contexts
        List<GtdContext> list = new ArrayList<>();

        Cursor cursor = getContext().getContentResolver().query(CONTENT_URI,
                new String[] {
                        GtdContext.Column.ID.value(),
                        GtdContext.Column.TITLE.value(),
                        GtdContext.Column.MODIFIED.value(),
                        GtdContext.Column.EXTERNAL_ID.value(),
                        GtdContext.Column.DELETED.value()
                },
                null, null, null);

        // A null cursor or one with no rows yields an empty list rather than null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The loop runs getCount times and advances with moveToNext at the end of each
                // pass, starting from the row moveToFirst selected.
                for (int i = 0; i < cursor.getCount(); i++) {
                    GtdContext context = new GtdContext();
                    context.setId(cursor.getLong(cursor.getColumnIndex(GtdContext.Column.ID.value())));
                    context.setExternalId(cursor.getLong(cursor.getColumnIndex(GtdContext.Column.EXTERNAL_ID.value())));
                    context.setTitle(cursor.getString(cursor.getColumnIndex(GtdContext.Column.TITLE.value())));
                    context.setModified(cursor.getLong(cursor.getColumnIndex(GtdContext.Column.MODIFIED.value())));
                    context.setDeleted(cursor.getLong(cursor.getColumnIndex(GtdContext.Column.DELETED.value())));
                    list.add(context);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public void localInsert(List<GtdContext> toInsert) {
        // Only external id and title are written, so the other columns of a new row get whatever
        // the provider supplies; an empty list still reaches bulkInsert as a zero-length array.
        ContentValues[] contextValues = new ContentValues[toInsert.size()];

        for (int i = 0; i < contextValues.length; i ++) {
            contextValues[i] = new ContentValues();
            contextValues[i].put(GtdContext.Column.EXTERNAL_ID.value(), toInsert.get(i).getExternalId());
            contextValues[i].put(GtdContext.Column.TITLE.value(), toInsert.get(i).getTitle());
        }

        int rowsInserted = getContext().getContentResolver().bulkInsert(CONTENT_URI,
                contextValues);

        Logger.d(TAG, "Inserted " + rowsInserted + " rows locally");
    }

    @Override
    public void localUpdate(List<GtdContext> toUpdate) {
        ContentValues values;
        int updated;
        for (GtdContext context : toUpdate) {
            values = new ContentValues();
            values.put(GtdContext.Column.EXTERNAL_ID.value(), context.getExternalId());
            values.put(GtdContext.Column.TITLE.value(), context.getTitle());
            // Forcing deleted to 0 also revives a row that was flagged deleted when it is matched
            // to a server entry.
            values.put(GtdContext.Column.DELETED.value(), 0);
            updated = getContext().getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, context.getId()),
                    values, null, null);
            Logger.d(TAG, "Updated " + updated + " rows locally");
        }
    }

    @Override
    protected void localDelete(List<GtdContext> toDelete) {
        int rowsDeleted;
        for (GtdContext context : toDelete) {
            rowsDeleted = getContext().getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, context.getId()),
                    null, null);
            Logger.d(TAG, "Deleted " + rowsDeleted + " rows locally");
        }
    }

    @Override
    protected List<GtdContext> getRemoteList() throws HttpResponseException, IOException, JSONException, BusinessException{
        List<GtdContext> list = new ArrayList<>();

        String response = NetworkUtilities.executeUrl(getContext().getString(URL_GET, getProtocol(), getSessionKey()));
        // Any error reported by hasApiError aborts the whole sync with the server's message.
        if (NetworkUtilities.hasApiError(response, EMPTY_IGNORE)) {
            throw new BusinessException(NetworkUtilities.getErrorMsg(response));
        }
        // The response must be a JSON array; any other value makes the cast fail with a
        // ClassCastException.
        JSONArray contexts = (JSONArray) new JSONTokener(response).nextValue();
        int contextCount = contexts.length(); // number of contexts in the JSONArray

        if (contextCount > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < contextCount; i++) {
                JSONObject context = (JSONObject) contexts.get(i);
                list.add(parseGtdContext(context));
            }
        }
        return list;
    }

    @Override
    protected void remoteInsert(List<GtdContext> toInsert, List<GtdContext> created, List<GtdContext> failed) throws HttpResponseException, IOException, JSONException, BusinessException {
        if (toInsert.size() > 0) {
            for (GtdContext context : toInsert) {
                // The title passes through prepareTitle with 32 as its limit argument and is then
                // URL-encoded as UTF-8 before being put into the add template.
                String title = prepareTitle(context, 32);
                String response = NetworkUtilities.executeUrl(
                        getContext().getString(URL_ADD, getProtocol(), URLEncoder.encode(title, "UTF-8"), getSessionKey()));
                if (NetworkUtilities.hasApiError(response, EMPTY_IGNORE)) {
                    String errorMsg = NetworkUtilities.getErrorMsg(response);
                    // On a "5=" error the context is put in failed, and both sync paths then
                    // delete it locally. The remaining entries of toInsert are still sent.
                    if (errorMsg.startsWith("5=")) {
                        failed.add(context);
                        continue;
                    } else {
                        // Throwing ends the loop, so later entries are not sent and the caller's
                        // following localUpdate and localDelete calls do not run.
                        throw new BusinessException("Context name: " + context.getTitle() + "\n" + errorMsg);
                    }
                } else {
                    // Only the first element of an array response is used; a non-array or empty
                    // array leaves the context's external id unchanged, usually 0.
                    Object json = new JSONTokener(response).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray jArray = (JSONArray) json;
                        if (jArray.length() > 0) {
                            created.add(parseGtdContext(jArray.getJSONObject(0)));
                            // The same objects sit in the caller's local list and in toInsert,
                            // which the caller hands to localUpdate next, so this is how the new
                            // server id reaches the local row.
                            context.setExternalId(parseGtdContext(jArray.getJSONObject(0)).getExternalId());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void remoteUpdate(List<GtdContext> toUpdate) throws HttpResponseException, IOException, JSONException, BusinessException {
        if (toUpdate.size() > 0) {
            for (GtdContext context : toUpdate) {
                // The title is URL-encoded but not passed through prepareTitle, and every API
                // error throws; no "5=" case is set aside as in remoteInsert.
                String response = NetworkUtilities.executeUrl(
                        getContext().getString(URL_EDIT, getProtocol(),
                                context.getExternalId(), URLEncoder.encode(context.getTitle(), "UTF-8"), getSessionKey()));
                if (NetworkUtilities.hasApiError(response, EMPTY_IGNORE)) {
                    throw new BusinessException("Context name: " + context.getTitle() + "\n" + NetworkUtilities.getErrorMsg(response));
                }
            }
        }
    }

    @Override
    protected void remoteDelete(List<GtdContext> toDelete, List<GtdContext> deleted) throws HttpResponseException, IOException, JSONException, BusinessException {
        if (toDelete.size() > 0) {
            for (GtdContext context : toDelete) {
                // one never sent to the server is only removed locally
                if (context.getExternalId() == 0) {
                    deleted.add(context);
                    continue;
                }
                String response = NetworkUtilities.executeUrl(
                        getContext().getString(URL_DELETE, getProtocol(), context.getExternalId(), getSessionKey()));
                // An error matching TO_IGNORE does not throw, so that context still falls through
                // to the deleted list below.
                if (NetworkUtilities.hasApiError(response, TO_IGNORE)) {
                    throw new BusinessException("Context name: " + context.getTitle() + "\n" + NetworkUtilities.getErrorMsg(response));
                }
                deleted.add(context);
            }
        }
    }

    @Override
    protected void prepareFirstRemoteToInsert(List<GtdContext> localList, List<GtdContext> remoteList, List<GtdContext> toInsert) {

        // Matching ignores case and does not look at the deleted flag or the external id, e.g. a
        // local "Home" and a remote "home" count as the same context and nothing is sent.
        for(GtdContext local : localList) {
            boolean found = false;
            for(GtdContext remoteCtx : remoteList) {
                if(local.getTitle().equalsIgnoreCase(remoteCtx.getTitle())){
                    found = true;
                    break;
                }
            }
            if(!found) {
                toInsert.add(local);
            }
        }
    }

    protected void prepareDeltaRemoteToInsert(List<GtdContext> localList, List<GtdContext> toInsert) {

        // Add all locals that don't have externalId
        for (GtdContext local : localList) {
            // An external id of 0 marks a context that the server has not assigned an id to yet;
            // one flagged deleted was removed locally just before and is not created there.
            if (local.getExternalId() == 0 && local.getDeleted() == 0) {
                toInsert.add(local);
            }
        }
    }

    protected void prepareDeltaRemoteToDelete(List<GtdContext> localList, List<GtdContext> toDelete) {

        // Delete all locals that are marked as deleted
        for (GtdContext local : localList) {
            // An external id of 0 also passes this test, so rows marked deleted that were never
            // pushed reach remoteDelete as well, which removes them locally without a request.
            if ((local.getExternalId() >= 0) && (local.getDeleted() > 0)) {
                toDelete.add(local);
            }
        }
    }

    /**
     * For each remote entry the first local context whose title matches ignoring case is taken; a
     * remote entry with no such match is queued for local insertion as the remote object itself.
     */
    @Override
    protected void prepareFirstLocalToInsertUpdate(List<GtdContext> localList, List<GtdContext> remoteList,
                                                        List<GtdContext> toInsert, List<GtdContext> toUpdate) { // Add remote to insert/update
        // Check if there is any differences also update local to match remote
        for(GtdContext remoteCtx : remoteList) {
            boolean found = false;
            for(GtdContext localCtx : localList) {
                if(localCtx.getTitle().equalsIgnoreCase(remoteCtx.getTitle())) {
                    found = true;
                    // Example: local "home" with external id 0 against remote "Home" with id 77
                    // becomes "Home" with 77 and is queued; an exact title and id match is left
                    // alone.
                    if(!(localCtx.getTitle().equals(remoteCtx.getTitle())
                            && localCtx.getExternalId() == remoteCtx.getExternalId())) {
                        // Update local to match remote
                        localCtx.setTitle(remoteCtx.getTitle());
                        localCtx.setExternalId(remoteCtx.getExternalId());
                        localCtx.setDeleted(0);
                        toUpdate.add(localCtx);
                    }
                    break;
                }
            }
            if(!found) {
                toInsert.add(remoteCtx);
            }
        }
    }

    /**
     * Unlike the first-sync version, a remote entry matches a local one by title ignoring case or
     * by equal external id, so a rename on the server is found through the id.
     */
    protected void prepareDeltaLocalToInsertUpdate(long lastEdit, List<GtdContext> localList, List<GtdContext> remoteList,
                                                        List<GtdContext> toInsert, List<GtdContext> toUpdate) { // Add remote to insert/update
        // Check if there is any differences also update local to match remote
        for(GtdContext remoteCtx : remoteList) {
            boolean found = false;
            for(GtdContext localCtx : localList) {
                if(localCtx.getTitle().equalsIgnoreCase(remoteCtx.getTitle())
                        || localCtx.getExternalId() == remoteCtx.getExternalId()) {
                    found = true;
                    // Only a local context not edited after the server's last edit takes remote
                    // values, e.g. local 77 "Work" modified at 1000 with lastEdit 5000 and remote
                    // "Office" becomes "Office"; with modified 6000 it stays "Work" for
                    // prepareDeltaRemoteToUpdate to push.
                    if(localCtx.getModified() < lastEdit
                            && !(localCtx.getTitle().equals(remoteCtx.getTitle())
                            && localCtx.getExternalId() == remoteCtx.getExternalId())) {
                        // Update local to match remote
                        localCtx.setTitle(remoteCtx.getTitle());
                        localCtx.setExternalId(remoteCtx.getExternalId());
                        toUpdate.add(localCtx);
                    }
                    break;
                }
            }
            if(!found) {
                toInsert.add(remoteCtx);
            }
        }
    }

    /**
     * Pairs local and remote entries by external id only, so a local entry still at 0 matches only
     * a remote entry whose id is 0.
     */
    protected void prepareDeltaRemoteToUpdate(long lastEdit, List<GtdContext> localList, List<GtdContext> remoteList,
                                                        List<GtdContext> toUpdate) {
        // Check if there is any modifications on local to update remote
        for(GtdContext localCtx : localList) {
            for(GtdContext remoteCtx : remoteList) {
                if(localCtx.getExternalId() == remoteCtx.getExternalId()) {
                    // Update remote if any change
                    if(localCtx.getModified() > lastEdit
                            && !localCtx.getTitle().equals(remoteCtx.getTitle())) {
                        toUpdate.add(localCtx);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called with the list reread after remote inserts, so contexts created on the server in this
     * run already carry their new external id and title and find a match.
     */
    protected void prepareDeltaLocalToDelete(List<GtdContext> localList, List<GtdContext> remoteList, List<GtdContext> toDelete) {

        for (GtdContext local : localList) {
            boolean found = false;
            for (GtdContext remoteCtx : remoteList) {
                // Any local context whose title matches no remote title, ignoring case, and
                // whose external id no remote has, is removed. This runs only when the server
                // reports a newer edit.
                if (local.getTitle().equalsIgnoreCase(remoteCtx.getTitle())
                        || local.getExternalId() == remoteCtx.getExternalId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                toDelete.add(local);
            }
        }
    }

    /**
     * getLong and getString throw JSONException when "id" or "name" is missing, which ends the
     * surrounding sync step.
     */
    private GtdContext parseGtdContext(JSONObject json) throws JSONException {
        GtdContext context = new GtdContext();
        context.setExternalId(json.getLong("id"));
        context.setTitle(json.getString("name"));
        return context;
    }

    @Override
    public GtdContext findLocalEntitiesByTitle(GtdContext context) {
        return null;
    }

    @Override
    public GtdContext findLocalEntityById(String field, long id) {
        return null;
    }

    @Override
    public void formatToJson(GtdContext context, JSONStringer writer, boolean isNew) throws JSONException {
        //do nothing for now
    }

    @Override
    public List<GtdContext> getRemoteList(long since, int offset) throws HttpResponseException, IOException, JSONException,
            BusinessException {
        return null;
    }

    @Override
    public void localRemoveReference(String field, long idContext) {
        //do nothing for now
    }

    @Override
    public void localUpdateExternalId(long id, long externalId) {
        //do nothing for now
    }

    @Override
    public GtdContext parseJson(JSONObject json) throws JSONException {
        return null;
    }

    @Override
    public void remoteDelete(Cursor cursor) throws JSONException, HttpResponseException, IOException, BusinessException {
        //do nothing for now
    }

    @Override
    public void remoteUpdate(Cursor cursor) throws JSONException, HttpResponseException, IOException, BusinessException {
        //do nothing for now
    }

    @Override
    public void stepAddNew(boolean isFirstSync) throws HttpResponseException, JSONException, IOException, BusinessException {
        //do nothing for now
    }

    @Override
    public void stepDelete() throws HttpResponseException, IOException, JSONException, BusinessException {
        //do nothing for now
    }

    @Override
    public void stepEdit(long lastEdit, long lastSync) throws JSONException, HttpResponseException, IOException, BusinessException {
        //do nothing for now
    }

    @Override
    public void stepGet(long since) throws HttpResponseException, IOException, JSONException, BusinessException {
        //do nothing for now
    }

    @Override
    public void stepGetDeleted(long since) throws HttpResponseException, IOException, JSONException, BusinessException {
        //do nothing for now
    }

    /**
     * First sync pushes local contexts the server lacks by title, then pulls remote-only contexts
     * and aligns matched ones; no deletes are sent to the server.
     */
    @Override
    protected void doFirstSync() throws HttpResponseException, IOException, JSONException, BusinessException {
        List<GtdContext> toLocalInsert = new ArrayList<>();
        List<GtdContext> toLocalUpdate = new ArrayList<>();
        List<GtdContext> toLocalDelete = new ArrayList<>();
        List<GtdContext> toRemoteInsert = new ArrayList<>();

        List<GtdContext> localList = getLocalList();
        List<GtdContext> remoteList = getRemoteList();

        prepareFirstRemoteToInsert(localList, remoteList, toRemoteInsert);
        if (toRemoteInsert.size() > 0) {
            // remoteList is passed as the created list, so new server entries are appended to it
            // and prepareFirstLocalToInsertUpdate then matches them to their local rows instead of
            // inserting duplicates.
            remoteInsert(toRemoteInsert, remoteList, toLocalDelete);
            // Contexts that went to toLocalDelete are in toRemoteInsert too and are updated here
            // before being removed on the next line.
            localUpdate(toRemoteInsert);
            localDelete(toLocalDelete);
        }

        // Runs after the pushes, so local objects already hold the external ids remoteInsert set
        // and match their new server entries exactly.
        prepareFirstLocalToInsertUpdate(localList, remoteList, toLocalInsert, toLocalUpdate);
        if (toLocalInsert.size() > 0) {
            localInsert(toLocalInsert);
        }
        if (toLocalUpdate.size() > 0) {
            localUpdate(toLocalUpdate);
        }
    }

    /**
     * Delta sync sends local deletions first, then new local contexts, then rereads both sides and
     * applies server changes when the server reports a newer edit, and finally pushes local
     * renames.
     */
    @Override
    protected void doDeltaSync() throws HttpResponseException, IOException, JSONException, BusinessException {
        List<GtdContext> toLocalInsert = new ArrayList<>();
        List<GtdContext> toLocalUpdate = new ArrayList<>();
        List<GtdContext> toLocalDelete = new ArrayList<>();
        List<GtdContext> toRemoteInsert = new ArrayList<>();
        List<GtdContext> toRemoteUpdate = new ArrayList<>();
        List<GtdContext> toRemoteDelete = new ArrayList<>();
        ArrayList<GtdContext> createdRemotely = new ArrayList<>();

        List<GtdContext> localList = getLocalList();
        // Deletions go out before getRemoteList is called, so contexts removed here are absent
        // from the server list and are not inserted back locally.
        prepareDeltaRemoteToDelete(localList, toRemoteDelete);
        if (toRemoteDelete.size() > 0) {
            remoteDelete(toRemoteDelete, toLocalDelete);
            localDelete(toLocalDelete);
        }

        prepareDeltaRemoteToInsert(localList, toRemoteInsert);
        if (toRemoteInsert.size() > 0) {
            // A fresh list, so rows already deleted above are not deleted a second time. It is
            // reused below, where it may still hold contexts that failed to insert.
            toLocalDelete = new ArrayList<>();
            remoteInsert(toRemoteInsert, createdRemotely, toLocalDelete);
            localUpdate(toRemoteInsert);
            localDelete(toLocalDelete);
        }

        //Call getLocalList again, we need updated version
        localList = getLocalList();
        // Fetched after the pushes above, so it already includes contexts created in this run and
        // lacks those just deleted.
        List<GtdContext> remoteList = getRemoteList();
        // The server's last context edit is parsed and multiplied by 1000 before being compared
        // with the LAST_SYNC preference and with each local modified value.
        long lastEdit = Long.parseLong(getAccountInfo().getLastedit_context()) * 1000;
        // With no stored LAST_SYNC the default 0 lets any positive lastEdit through, so server
        // changes are applied.
        if (lastEdit > getPreferences().getLong(LAST_SYNC, 0)) {
            prepareDeltaLocalToInsertUpdate(lastEdit, localList, remoteList, toLocalInsert, toLocalUpdate);
            if (toLocalInsert.size() > 0) {
                localInsert(toLocalInsert);
            }
            if (toLocalUpdate.size() > 0) {
                localUpdate(toLocalUpdate);
            }
            prepareDeltaLocalToDelete(localList, remoteList, toLocalDelete);
            if (toLocalDelete.size() > 0) {
                localDelete(toLocalDelete);
            }
        }

        // Runs whether or not the server reported a newer edit, using the same lastEdit and the
        // local list that may have just been changed above.
        prepareDeltaRemoteToUpdate(lastEdit, localList, remoteList, toRemoteUpdate);
        if (toRemoteUpdate.size() > 0) {
            remoteUpdate(toRemoteUpdate);
        }
    }

}
