/*
 * Callback contract through which a sync run reports each step's outcome, its message, its start
 * and end, and errors.
 */
package com.dg.gtd.toodledo.sync;

import com.dg.gtd.toodledo.client.AccountInfo;

public interface SyncIF {
	public void next(int step, boolean ok, Exception e);

	public String getSyncMessage();
	
    void onSyncPreExecute();
    
    void onSyncPostExecute();    
    
    void showError(int step, Exception ex, AccountInfo accountInfo);
}
