/*
 * Writes two flags straight into the plug-in's preference file, then reads them back through a
 * ContentResolver query on the PREFERENCES uri, as another app would, and checks the type and that
 * writes are refused.
 */
package com.dg.gtd.toodledo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The companion reads the plug-in's settings through its provider. */
@RunWith(RobolectricTestRunner.class)
public class GenericProviderTest {

    private static final Uri PREFERENCES = Uri.parse("content://com.dg.gtd.toodledo.provider.generic/PREFERENCES");

    @Test
    public void preferencesComeBackAsOneRowOfFlags() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.dg.gtd.toodledo.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("supportOptionallyOn", true).putBoolean("setFoldersSort", false).commit();
        ContentResolver resolver = context.getContentResolver();

        // The projection chooses which settings come back; "unknown" has no stored value.
        Cursor cursor = resolver.query(PREFERENCES, new String[] {"supportOptionallyOn", "setFoldersSort", "unknown"}, null, null, null);

        // One row whatever the projection: true reads as 1, false as 0, and a missing key as null
        // rather than 0.
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertEquals(0, cursor.getInt(1));
        assertTrue(cursor.isNull(2));
        assertEquals("vnd.android.cursor/PREFERENCES", resolver.getType(PREFERENCES));
        // Any write must throw UnsupportedOperationException; returning normally falls through to
        // fail.
        try {
            resolver.update(PREFERENCES, new ContentValues(), null, null);
            fail("the provider is read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
