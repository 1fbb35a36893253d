/*
 * Drives the plug-in's broadcast receiver through the WithDevice steps and checks each effect from
 * outside. The effects checked are the requests the companion records, the messages sent, the rows
 * on both sides, the notification text, the armed alarm and the stored stamps. Most tests start
 * with install, then logIn when a sync must reach the server. loggedInWithSchedule also picks a
 * 30-minute schedule, so an alarm is already armed before the broadcast under test.
 */
package com.dg.gtd.toodledo.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.WithDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background sync on the alarm, after boot, the companion removed or cleared, and the service broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DgtToodledoReceiverTest extends WithDevice {

    /**
     * Shared setup for the alarm tests: the 30-minute choice made here is what the later asserts
     * read back as "(in 30 min, exact)".
     */
    private void loggedInWithSchedule() throws Exception {
        install(326);
        logIn();
        steps("auto_sync", "choose Every 30 minutes");
    }

    @Test
    public void theAlarmRunsABackgroundSyncAndArmsTheNextOne() throws Exception {
        loggedInWithSchedule();
        String shown = steps("local add task title=From the phone", "broadcast alarm");

        // Exactly these two companion requests, in this order: the backup request before the sync
        // and the completion signal after it; an extra or reordered request fails the equality.
        assertEquals(Arrays.asList("BACKUP_BEFORE_SYNC", "onPostExecute"), device.companion.requests);
        // Both notifications sit in one substring, so the assert also checks that they were shown
        // in this order while the sync ran.
        assertTrue(shown, shown.contains("notifications shown meanwhile: [Doing background activities (channel my_channel_bg_activities), "
                + "Toodledo synchronization in progress"));
        // Only the last entry of device.sent is checked, so the auto-sync stamp update must come
        // after everything else the sync sends.
        assertTrue(device.sent.get(device.sent.size() - 1).contains("operation=updateLastAutoSyncDate"));
        // The local task went up and a server-only folder came down, so the alarm ran a full
        // two-way sync and not just one direction.
        assertTrue(remote("tasks").toString().contains("\"title\":\"From the phone\""));
        assertTrue(hasRow("folder", "title=Travel"));
        assertTrue(device.alarm(), device.alarm().endsWith("(in 30 min, exact)"));
        // A successful sync leaves no lasting notification; the "notification: " prefix is how the
        // error in the next test shows up.
        assertFalse(shown.contains("notification: "));
    }

    @Test
    public void notificationsFollowTheOptionsAndTheError() throws Exception {
        loggedInWithSchedule();
        // The first alarm runs with the defaults; the running notification is then switched off in
        // the settings before the next one.
        steps("broadcast alarm", "syncSettings", "press hideRunningNotification", "back");
        // An expired session makes the background sync fail, which raises the error notification
        // checked below.
        String shown = steps("server expire", "broadcast alarm");
        assertFalse(shown, shown.contains("Toodledo synchronization in progress"));
        assertTrue(shown, shown.contains("notification: Your Toodledo session is no longer valid. Please log in again."));

        // With the error notification hidden as well, the same failure must show nothing.
        steps("syncSettings", "press hideErrorNotification", "back");
        shown = steps("broadcast alarm");
        assertFalse(shown, shown.contains("notification: Your Toodledo"));
    }

    @Test
    public void withoutANetworkTheSyncIsSkippedAndTheNextAlarmArmed() throws Exception {
        loggedInWithSchedule();
        // Server request count before the alarm; the same count afterwards proves the sync never
        // reached the server.
        int requests = device.server.log.size();
        String shown = steps("net off", "broadcast alarm");
        assertEquals(requests, device.server.log.size());
        // Even when the sync is skipped, the next alarm is armed at the full interval.
        assertTrue(shown, device.alarm().endsWith("(in 30 min, exact)"));
    }

    @Test
    public void bootArmsTheAlarmFromTheStoredInterval() throws Exception {
        install(326);
        // Boot with no stored interval arms nothing.
        steps("broadcast boot");
        assertEquals("none", device.alarm());
        // Writes the interval straight into the preferences under the key the schedule screen
        // uses, so boot alone must read it back: 720 gives "(in 720 min, exact)".
        prefs().edit().putInt("Automatic synchronization", 720).commit();
        steps("broadcast boot");
        assertTrue(device.alarm(), device.alarm().endsWith("(in 720 min, exact)"));
    }

    @Test
    public void removingOrClearingTheCompanionClearsTheStamps() throws Exception {
        install(326);
        // Each pass sets a fresh stamp, then tries one of the two companion broadcasts.
        for (String step : new String[] {"broadcast removed com.dg.gtd.android.lite", "broadcast cleared com.dg.gtd.android.lite"}) {
            prefs().edit().putLong(Constants.LAST_TASK_SYNC, 7L).commit();
            // Broadcasts for another package must leave the stamp alone; only the companion's own
            // package name clears it.
            steps("broadcast removed com.example.other", "broadcast cleared com.example.other");
            assertEquals(7L, prefs().getLong(Constants.LAST_TASK_SYNC, 0));
            steps(step);
            assertFalse(step, prefs().contains(Constants.LAST_TASK_SYNC));
        }
    }

    @Test
    public void theServiceBroadcastRunsABackgroundSync() throws Exception {
        install(326);
        logIn();
        // The service broadcast needs no schedule; logIn alone is enough for a sync that pulls the
        // server's tasks down.
        steps("broadcast service");
        assertTrue(device.companion.requests.contains("BACKUP_BEFORE_SYNC"));
        assertTrue(hasRow("task", "title=Book flights"));
    }
}
