package com.dg.android.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service the way the running platform allows: from API 26 as a foreground service (the
 * started service then calls startForeground), below that as a plain started service.
 */
public class UtilityServiceFactory {

    public void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
