package com.dg.gtd.toodledo.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This interface contains methods that are going to be invoked by the main sync logic. Its implementation contains
 * entity specific implementation for things such as parsing JSON responses and content values.
 */
public interface NewSync<T>
{
    /**
     * Parse an entity JSON response to corresponding data object model fields.
     *
     * @param json Toodledo JSON representation.
     * @return data object.
     */
    public T parseJson(JSONObject json) throws JSONException;

    /**
     * Prepare the data to be uploaded to Toodledo JSON format.
     *
     * @param entity data object to be uploaded.
     * @param json JSON string representation builder.
     * @throws JSONException in case of any JSON syntax related failures.
     */
    public void formatToJson(T entity, JSONStringer json, boolean includeId) throws JSONException;

    /**
     * Get a list of remote entities.
     */
    public List<T> getRemoteList(long after, int start) throws HttpResponseException, IOException,
        JSONException, BusinessException;

    /**
     * Set the remote id of a local record.
     */
    public void localUpdateExternalId(long localId, long externalId);

    /**
     * The step methods and the remote calls all declare HTTP, IO, JSON and business exceptions as
     * checked. Callers must handle or propagate each one.
     */
    public void localRemoveReference(String column, long id);

    /**
     * Converts one entity into content values for a local write. isAdd is passed through from the
     * caller.
     */
    public ContentValues toValues(T entity, boolean isInsert);

    public T findLocalEntitiesByTitle(T entity);

    /**
     * Local writes take whole lists, so one call can store every entity returned by a remote
     * fetch.
     */
    public void localInsert(List<T> entities);

    public void localUpdate(List<T> entities);

    /**
     * Find a local entity by its ids.
     *
     * @return {@link T} object.
     */
    public T findLocalEntityById(String column, long id);

    /**
     * The step methods are the phases of one entity type's sync, run by the main sync logic
     * described above.
     */
    public void stepDelete() throws HttpResponseException, IOException, JSONException, BusinessException;

    /**
     * newAccount is passed to the add step by the caller.
     */
    public void stepAddNew(boolean newAccount) throws HttpResponseException, JSONException, IOException,
        BusinessException;

    /**
     * Send updates to Toodledo for modified local records.
     */
    public void stepEdit(long lastSync, long now) throws JSONException, HttpResponseException,
        IOException, BusinessException;

    /**
     * Find which remote records have been deleted.
     */
    public void stepGetDeleted(long lastDelete) throws HttpResponseException, IOException, JSONException,
        BusinessException;

    /**
     * Find which remote records have been modified.
     */
    public void stepGet(long lastEdit) throws HttpResponseException, IOException, JSONException, BusinessException;

    /**
     * The caller supplies a cursor over the local rows to update remotely.
     */
    public void remoteUpdate(Cursor localDataCursor) throws JSONException, HttpResponseException, IOException,
        BusinessException;

    /**
     * The caller supplies a cursor over the local rows whose remote records are to be deleted.
     */
    public void remoteDelete(Cursor localDataCursor) throws JSONException, HttpResponseException, IOException,
        BusinessException;
}
