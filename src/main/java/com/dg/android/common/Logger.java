/*
 * Forwards each call straight to android.util.Log at the level its name gives, with the same tag,
 * message and optional throwable, so callers log through one static entry point; the private
 * constructor blocks instances.
 */
package com.dg.android.common;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log used throughout the plug-in.
 */
public class Logger {

    private Logger() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
