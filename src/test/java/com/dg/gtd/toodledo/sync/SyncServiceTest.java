/*
 * Sends the companion's requests to the sync service through service steps. It checks what each
 * request leaves in the preferences, the alarm and the server log.
 */
package com.dg.gtd.toodledo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.WithDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The companion's requests to SyncService, and when a background sync does not run. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends WithDevice {

    @Test
    public void unregisterClearsStampsAlarmAndInterval() throws Exception {
        install(326);
        steps("auto_sync", "choose Every hour");
        prefs().edit().putLong(Constants.LAST_FOLDER_SYNC, 3L).commit();

        // Unregister removes three things at once: the sync stamps, the stored interval and the
        // armed alarm.
        steps("service unregisterService");

        assertFalse(prefs().contains(Constants.LAST_FOLDER_SYNC));
        assertFalse(prefs().contains("Automatic synchronization"));
        assertEquals("none", device.alarm());
    }

    @Test
    public void clearTimestampsAndClearCredentials() throws Exception {
        install(326);
        logIn();
        steps("synchronize");
        assertTrue(prefs().contains(Constants.TOKEN) && prefs().contains(Constants.LAST_EDIT_GOAL));

        // clear_timestamps keeps the login: the goal stamp goes, the user id stays.
        steps("service clear_timestamps");
        assertFalse(prefs().contains(Constants.LAST_EDIT_GOAL));
        assertTrue(prefs().contains(Constants.USERID));

        // clear_credentials removes every login key in this list.
        steps("service clear_credentials");
        for (String key : new String[] {Constants.USERNAME, Constants.USERID, Constants.PASSWORD, Constants.TOKEN, Constants.SESSION_KEY}) {
            assertFalse(key, prefs().contains(key));
        }
    }

    @Test
    public void noBackgroundSyncWithoutAnIntervalOrWithoutTheCompanion() throws Exception {
        // The first request follows install(null) with an interval set; the second has no
        // interval. Neither may reach the server or send anything.
        install(null);
        prefs().edit().putInt("Automatic synchronization", 60).commit();
        steps("service sync_background");
        prefs().edit().remove("Automatic synchronization").commit();
        steps("service sync_background");
        assertTrue(device.server.log.isEmpty());
        assertTrue(device.sent.isEmpty());
    }
}
