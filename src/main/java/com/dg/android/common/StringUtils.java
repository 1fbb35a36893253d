package com.dg.android.common;

import android.text.TextUtils;

public class StringUtils {

    public static String trim(CharSequence cs) {
        return nullToEmpty(cs);
    }

    /**
     * Converts empty String to null. Returns null if input cs is null, empty or only whitespace. Otherwise, returns
     * {@link CharSequence#toString()}. Does not trim value.
     * 
     * @param cs
     * @return empty String as null
     */
    public static String emptyToNull(CharSequence cs) {
        if (TextUtils.isEmpty(cs) || cs.toString().trim().length() == 0) {
            return null;
        }

        return cs.toString();
    }

    /**
     * Converts null to empty String. Returns empty String if input cs is null, empty or only whitespace. Otherwise,
     * returns {@link CharSequence#toString()}. Trims value.
     * 
     * @param cs
     * @return null as empty String
     */
    public static String nullToEmpty(CharSequence cs) {
        if (TextUtils.isEmpty(cs) || cs.toString().trim().length() == 0) {
            return "";
        }

        return cs.toString().trim();
    }

    /**
     * Converts null, empty or whitespace-only text to given default value. Returns defaultValue in that case,
     * otherwise returns {@link CharSequence#toString()}. Trims value.
     * 
     * @param text
     * @param defaultValue
     * @return trimmed text or defaultValue
     */
    public static String emptyToDefault(CharSequence text, String defaultValue) {
        if (TextUtils.isEmpty(text) || text.toString().trim().length() == 0) {
            return defaultValue;
        }

        return text.toString().trim();
    }

    /**
     * <p>
     * Checks if a String is null, empty ("") or only whitespace.
     * </p>
     * 
     * <pre>
     * isEmpty(null) = true
     * isEmpty(&quot;&quot;) = true
     * isEmpty(&quot;  &quot;) = true
     * isEmpty(&quot;bob&quot;) = false
     * isEmpty(&quot; bob &quot;) = false
     * </pre>
     * 
     * @param cs the String to check, may be null
     * 
     * @return <code>true</code> if the String is null, empty or only whitespace
     */
    public static boolean isEmpty(CharSequence cs) {
        return TextUtils.isEmpty(cs) || (cs.toString().trim().length() == 0);
    }

    /**
     * <p>
     * Checks if a String is not null and contains non-whitespace characters.
     * </p>
     * 
     * <pre>
     * StringUtils.isNotEmpty(null)      = false
     * StringUtils.isNotEmpty(&quot;&quot;)        = false
     * StringUtils.isNotEmpty(&quot; &quot;)       = false
     * StringUtils.isNotEmpty(&quot;bob&quot;)     = true
     * StringUtils.isNotEmpty(&quot;  bob  &quot;) = true
     * </pre>
     * 
     * @param cs the String to check, may be null
     * 
     * @return <code>true</code> if the String is not null and not blank
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return !StringUtils.isEmpty(cs);
    }
}
