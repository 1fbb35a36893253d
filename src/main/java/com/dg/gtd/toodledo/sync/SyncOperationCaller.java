package com.dg.gtd.toodledo.sync;

import org.json.JSONTokener;

public interface SyncOperationCaller {
    void onResult(int resultCode, boolean returnedErrorCode, JSONTokener jsonTokenizer, String errorMsg);
}
