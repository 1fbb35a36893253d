/*
 * Content provider that exposes selected shared preferences read-only. A query on the single
 * registered PREFERENCES path builds a one-row cursor whose columns are the requested preference
 * keys. Recognized boolean keys become 1 or 0, and unknown keys become null. getType reports a
 * fixed type for that path and throws for others. Every write method throws
 * UnsupportedOperationException.
 */
package com.dg.gtd.toodledo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.toodledo.demo.R;

/**
 * Generic database provider for meta-data that supports:
 * <ul>
 * <li>preferences
 * </ul>
 */
public class GenericProvider extends ContentProvider 
{
	static final String TAG = "GenericProvider";

	/**
	 * Evaluates to "vnd.android.cursor/PREFERENCES", the type that getType reports for the matched
	 * URI.
	 */
	public static final String CONTENT_TYPE_PREFERENCES = "vnd.android.cursor/"+DgtIntent.Operation.PREFERENCES.name();
	
    private static final UriMatcher sUriMatcher;
    // helpers
    private static final int PREFERENCES_CODE = 10;
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        // Writes of every kind are rejected; delete, insert, bulkInsert and update all throw.
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) 
    {
        switch (sUriMatcher.match(uri)) 
        {
        	case PREFERENCES_CODE:
        		return CONTENT_TYPE_PREFERENCES;
        	default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) 
    {
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() 
    {
    	// Nothing to set up; preferences are read fresh on each query.
    	return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
    	// Non-matching URIs return null here rather than throwing, unlike getType.
    	Cursor cur = null;
    	
    	if (sUriMatcher.match(uri) == PREFERENCES_CODE)
    	{
    		cur = getCursorForPreferences(projection);
    	}
    	
        return cur;
    }

	/**
	 * projection must be non-null, since its length sizes the row and its entries name the
	 * columns.
	 */
	private Cursor getCursorForPreferences(String[] projection) 
	{
        SharedPreferences prefs = getContext().getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE);
        
        MatrixCursor cur = new MatrixCursor(projection);
        
        // one row holding a value for every requested preference key
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
        {
        	String key = projection[i];
        	Object obj = null;
        	
        	if (getContext().getString(R.string.key_pref_supportOptionallyOn).equals(key))
        	{
        		// Cursor has no boolean getter, so booleans are stored as 1 or 0, and a missing
        		// preference reads as false, giving 0. Example: a projection of the
        		// key_pref_supportOptionallyOn key plus "other", with that preference true, yields
        		// the row {1, null}.
        		obj = prefs.getBoolean(key, false) ? 1 : 0;
        	}
        	else if (getContext().getString(R.string.key_pref_setFoldersSort).equals(key))
        	{
        		obj = prefs.getBoolean(key, false) ? 1 : 0;
        	}
        	
        	// Keys not recognized above stay null in their column.
        	row[i] = obj;
        }
        cur.addRow(row);
        
		return cur;
	}

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
    {
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // provider meta-data
        sUriMatcher.addURI("com.dg.gtd.toodledo.provider.generic", DgtIntent.Operation.PREFERENCES.name(), PREFERENCES_CODE);
    };
}
