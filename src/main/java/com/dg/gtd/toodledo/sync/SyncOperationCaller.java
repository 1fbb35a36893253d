/*
 * Callback that receives the outcome of a sync request, keyed by its request code.
 */
package com.dg.gtd.toodledo.sync;

import org.json.JSONTokener;

public interface SyncOperationCaller {
    void onResult(int requestCode, boolean success, JSONTokener result, String error);
}
