package com.dg.android.common;

import android.content.SharedPreferences;
import android.os.Build;

public class PrefsHelper {
    
    private PrefsHelper(){}
    
    /**
     * Persists the editor's changes: commit() up to API 9, apply() on later versions.
     * @param editor
     */
    public static void persist(final SharedPreferences.Editor editor) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
        
    }

}
