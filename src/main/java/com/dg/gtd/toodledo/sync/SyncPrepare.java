/*
 * Gets a sync session ready: it obtains or reuses an API token and session key kept in private
 * shared preferences, then fetches account info with that session key. For pro accounts, it also
 * detaches child tasks of hierarchy-capable types from their parents in the local content
 * provider. checkToken must run before getAccountInfo, because getAccountInfo reads the session
 * key that checkToken stores. prepareTasks needs getAccountInfo to have run first, since
 * localUpdate reads mAcntInfo.
 */
package com.dg.gtd.toodledo.sync;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.toodledo.client.AccountInfo;
import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.connection.ConnectionHelper;
import com.dg.gtd.toodledo.demo.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("StringFormatMatches")
public class SyncPrepare {
    static final String TAG = SyncPrepare.class.getSimpleName();

    private static final String LAST_PREPARATION = "lastPreparation";

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Set only by getAccountInfo and read by localUpdate, so it is null until an account-info call
     * succeeds.
     */
    private Context mContext;
    private AccountInfo mAcntInfo;

    public SyncPrepare(Context context) {
        mContext = context;
    }

    protected void checkToken() throws HttpResponseException, IOException, JSONException, BusinessException {
        // A saved token is reused for 3h30m after its creation time: a token created at 10:00 is
        // renewed on the first call after 13:30. A stored value of 0 means no token was ever
        // saved.
        long tsOld = getPreferences().getLong("token_creation", 0);
        Calendar dateOld = Calendar.getInstance();
        dateOld.setTimeInMillis(tsOld);
        dateOld.add(Calendar.HOUR_OF_DAY, 3);
        dateOld.add(Calendar.MINUTE, 30);

        if (tsOld == 0 || Calendar.getInstance().getTimeInMillis() > dateOld.getTimeInMillis()) {
            Logger.d(TAG, "requires new token");
            int version = IntentUtility.getCurrentVersion(mContext);
            String device = Build.DEVICE;
            String model = Build.MODEL;
            String userid = getPreferences().getString("userId", null);
            // The request signature is the MD5 hex of the user id followed by the API key.
            String key = userid + API_KEY;
            String sig = ConnectionHelper.md5(key);
            String url = mContext.getString(R.string.url_get_token,
                    userid,
                    APP_ID,
                    version,
                    URLEncoder.encode(device + "/" + model, "UTF-8"),
                    Build.VERSION.SDK_INT,
                    sig
            );
            String response = NetworkUtilities.executeUrl(url);
            // An API error aborts the refresh before anything is written, so the old token and
            // session key stay in preferences.
            if (NetworkUtilities.hasApiError(response, SyncModel.EMPTY_IGNORE)) {
                throw new BusinessException(NetworkUtilities.getErrorMsg(response));
            }
            JSONObject jObj = (JSONObject) new JSONTokener(response).nextValue();
            String token = jObj.getString("token");

            String password = getPreferences().getString("password", null);
            String pass = ConnectionHelper.md5(password);

            // The session key is MD5(MD5(password) + API key + token), so it changes with every
            // new token.
            String session_key = ConnectionHelper.md5(pass + API_KEY + token);

            // The creation time is stored only after a successful response, so a failed refresh
            // leaves the previous expiry in force.
            getPreferences().edit().putString("token", token).commit();
            getPreferences().edit().putLong("token_creation", Calendar.getInstance().getTimeInMillis()).commit();
            getPreferences().edit().putString("session_key", session_key).commit();
        } else {
            Logger.d(TAG, "use saved token");
        }
    }

    protected AccountInfo getAccountInfo() throws HttpResponseException, IOException, JSONException, BusinessException {
        JSONObject res;
        // The pro flag is removed before the request. If any step below throws, the preference
        // stays absent and later reads fall back to false.
        final String key = mContext.getString(R.string.key_pref_is_pro);
        final SharedPreferences preferences = getPreferences();
        boolean isPro = preferences.getBoolean(key, false);
        preferences.edit().remove(key).commit();

        // The session key travels in the URL, so the call goes over https for every account.
        String url = mContext.getString(R.string.url_get_account_info, "https", getSessionKey());
        String response;
        boolean errorFound = false;
        int count = 0; // number of executions
        // The call is retried only on errors starting with "2=", with a 1 s pause between tries
        // and at most 3 tries. For example, three "2=" answers in a row end the loop with count 3
        // and errorFound still true, which throws below. Any other error throws at once.
        do {
            count++;
            response = NetworkUtilities.executeUrl(url);

            if (NetworkUtilities.hasApiError(response, SyncModel.EMPTY_IGNORE)) {
                String error = NetworkUtilities.getErrorMsg(response);
                if (error.startsWith("2=")) {
                    errorFound = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // keeps the interrupt, so the next request stops the retries
                        Thread.currentThread().interrupt();
                    }
                } else {
                    throw new BusinessException(NetworkUtilities.getErrorMsg(response));
                }
            } else {
                errorFound = false;
            }
        } while (count < 3 && errorFound);

        if (errorFound) {
            throw new BusinessException(NetworkUtilities.getErrorMsg(response));
        }

        // the response is not necessarily a JSONObject
        Object obj = new JSONTokener(response).nextValue();
        try {
            res = (JSONObject) obj;
        } catch (ClassCastException e) {
            // The raw response becomes the exception message, so a non-object reply such as an
            // array shows up in the error text.
            throw new ClassCastException(response);
        }

        mAcntInfo = AccountInfo.parse(res);
        isPro = mAcntInfo.isPro();

        // The pro flag removed above is written back with the value from the fresh account info.
        preferences.edit().putBoolean(key, isPro).commit();

        return mAcntInfo;
    }

    private String getSessionKey() {
        return getPreferences().getString("session_key", null);
    }

    protected void prepareTasks() {
        List<Task> selections = getLocalChanged();
        List<Task> preparedTasks = new ArrayList<>();
        // Only tasks whose type supports hierarchy and that have a positive parent id are changed;
        // all other selected rows are left untouched.
        for (Task task : selections) {
            boolean addToList = false;
            //remove the parent from a child task of a type with hierarchy feature
            if (TaskType.hasHierarchyFeature(task.getType()) && task.getParent() > 0) {
                Logger.d(TAG, "marked in preparation, id=" + task.getId() + ", " + task.getTitle());
                addToList = true;
                task.setParent(0);
                task.setExternalParentId(0);
            }
            if (addToList) {
                preparedTasks.add(task);
            }
        }
        // The provider and the preparation timestamp are touched only when at least one task was
        // changed.
        if (preparedTasks.size() > 0) {
            localUpdate(preparedTasks);
        }
        preparedTasks.clear();
        selections.clear();
    }

    // save (update) records locally and store the preparation timestamp
    private void localUpdate(List<Task> tasks) {
        // One timestamp serves as each row's modified time and as LAST_PREPARATION, so they match
        // exactly.
        long now = Calendar.getInstance().getTimeInMillis();

        for (Task task : tasks) {
            Logger.d(TAG, "preparing id:" + task.getId() + " " + task.getTitle());
            // mAcntInfo must already be set by getAccountInfo; otherwise this dereference fails.
            ContentValues values = SyncTask.toValues(mContext, task, false, mAcntInfo.isPro());
            values.put(Task.Column.MODIFIED.value(), now);

            // Each task is updated by its local id, with no extra selection.
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(SyncTask.CONTENT_URI, task.getId()),
                    values,
                    null,
                    null);
        }
        getPreferences().edit().putLong(LAST_PREPARATION, now).commit();
    }

    private List<Task> getLocalChanged() {
        StringBuffer where = new StringBuffer()
                .append(Task.Column.DELETED.value()).append(" = ?")
                .append(" AND ")
                .append(Task.Column.MODIFIED.value()).append(" >= ?");
        // With these arguments the query selects every row whose deleted column is 0 and whose
        // modified value is zero or greater.
        String[] selectionArgs = {"0", Long.toString(0)};
        return SyncTask.getLocalList(mContext, where.toString(), selectionArgs);
    }

    private SharedPreferences getPreferences() {
        // The same preferences file name is used by SyncService, so both classes share tokens,
        // flags and timestamps.
        return mContext.getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE);
    }

}
