/*
 * Stand-in for the companion task app's data (package com.dg.gtd.android.lite): one SQLite-backed
 * ContentProvider registered under every authority the plug-in reads and writes. Its tables are built
 * from the plug-in's own model Column values, so the two cannot drift apart. Not the real app.
 */
package com.dg.gtd.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.Reminder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompanionProvider extends ContentProvider {

    public static final String[] AUTHORITIES = {
            "com.dg.gtd.provider.task", "com.dg.gtd.provider.folder", "com.dg.gtd.provider.context",
            "com.dg.gtd.provider.tag", "com.dg.gtd.provider.generic"};

    /** Table name to its columns, taken from the plug-in's model enums. */
    static final Map<String, List<String>> TABLES = new LinkedHashMap<>();

    private static final Set<String> TEXT_COLUMNS = new HashSet<>(Arrays.asList(
            "title", "note", "tag", "uuid", "due_date_modifier", "repeat_new", "metainf"));

    static {
        TABLES.put("folder", names(Folder.Column.values()));
        TABLES.put("context", names(GtdContext.Column.values()));
        TABLES.put("goal", names(Goal.Column.values()));
        TABLES.put("tag", names(Tag.Column.values()));
        TABLES.put("task", names(Task.Column.values()));
        TABLES.put("notebook", names(NotebookPage.Column.values()));
    }

    /** The companion's own settings, answered on generic/PREFERENCES. */
    final Map<String, Object> preferences = new HashMap<>();

    /** Updates sent to generic/onPostExecute and generic/BACKUP_BEFORE_SYNC, in order. */
    public final List<String> requests = new ArrayList<>();

    private SQLiteOpenHelper helper;

    private static List<String> names(Enum<?>[] columns) {
        List<String> names = new ArrayList<>();
        for (Enum<?> column : columns) {
            try {
                names.add((String) column.getClass().getMethod("value").invoke(column));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }

    static boolean isText(String column) {
        return TEXT_COLUMNS.contains(column);
    }

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so these tables start
        // empty and nothing in them outlives this provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, List<String>> table : TABLES.entrySet()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getKey()).append(" (");
                    for (String column : table.getValue()) {
                        sql.append(column).append("_id".equals(column) ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                                : isText(column) ? " TEXT DEFAULT ''"
                                : "reminder".equals(column) ? " INTEGER DEFAULT " + Reminder.None.value() : " INTEGER DEFAULT 0").append(", ");
                    }
                    db.execSQL(sql.substring(0, sql.length() - 2) + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a uri names by its first path segment, or null for the generic requests. */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return TABLES.containsKey(first) ? first : null;
    }

    /** Adds "_id = n" for a uri ending in a row id. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    /** Drops keys that are not columns, such as the "updateExternalId" flag. */
    private static ContentValues columnsOnly(String table, ContentValues values) {
        ContentValues result = new ContentValues(values);
        for (String key : values.keySet()) {
            if (!TABLES.get(table).contains(key)) {
                result.remove(key);
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Any uri whose first segment names no table is answered as the settings request, whatever
        // the rest of its path, with exactly one row; a setting missing from preferences reads as
        // null.
        if (table == null) {
            // generic/PREFERENCES: one row with the requested settings
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = preferences.get(projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }
        return helper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = helper.getWritableDatabase().insertOrThrow(table, null, columnsOnly(table, values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        for (ContentValues row : values) {
            insert(uri, row);
        }
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) {
            // A generic update does no backup or other work in this stub: it only records the
            // uri's last segment and always returns 0.
            requests.add(uri.getLastPathSegment());
            return 0;
        }
        ContentValues columns = columnsOnly(table, values);
        if (columns.size() == 0) {
            return 0;
        }
        return helper.getWritableDatabase().update(table, columns, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports no MIME type here.
        return null;
    }
}
