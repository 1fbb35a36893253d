/*
 * Runs manual syncs from the start screen and checks both sides afterwards. The device side is
 * read with device.rows, the server side with remote, plus the stored stamps and the screen text
 * that steps returns. Every test logs in first; the delta and reset tests begin with a full first
 * sync and change things from there. Failures are caused by steps that cut the network or make the
 * server fail, expire or go down. Each failure is checked by its coloured progress spheres and the
 * button offered.
 */
package com.dg.gtd.toodledo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.WithDevice;
import com.dg.gtd.toodledo.client.NetworkUtilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First, delta and reset sync and their failures, started through Welcome. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest extends WithDevice {

    /**
     * Progress after a full first sync: the first seven step spheres green and the eighth yellow
     * while Notebook is still the current step.
     */
    private static final String ALL_GREEN = "pr1=sphere_green pr2=sphere_green pr3=sphere_green pr4=sphere_green "
            + "pr5=sphere_green pr6=sphere_green pr7=sphere_green pr8=sphere_yellow current_step=\"Notebook...\"";

    @Test
    public void firstSyncPairsByTitleAndCopiesEachSideToTheOther() throws Exception {
        install(326);
        logIn();
        String shown = steps("synchronize");

        assertTrue(shown, shown.contains(ALL_GREEN));
        assertEquals("RESULT_OK", device.lastResult);
        // The manual-sync stamp update must be the last message sent.
        assertTrue(device.sent.get(device.sent.size() - 1).contains("operation=updateLastManualSyncDate"));
        assertTrue(device.companion.toString(), shown.contains("to another app (service)"));
        // Work and Office were on both sides: paired, not doubled; Home, Phone went up; Travel, Errands came down
        assertEquals(3, device.rows("folder").size());
        assertEquals(3, remote("folders").size());
        assertEquals(3, device.rows("context").size());
        assertEquals(3, remote("contexts").size());
        // the server's only goal comes down; the local goals go up with their parent
        assertTrue(hasRow("goal", "title=Learn Spanish"));
        // Three goals on the server; the third's contributes field holds the second's server id,
        // so the local parent link was turned into a server id on the way up.
        assertEquals(3, remote("goals").size());
        assertEquals(remote("goals").get(1).getLong("id"), remote("goals").get(2).getLong("contributes"));
        // Five tasks on each side, so pairing by title doubled nothing.
        assertEquals(5, device.rows("task").size());
        assertEquals(5, remote("tasks").size());
        assertTrue(hasRow("tag", "title=travel"));
        assertEquals(2, device.rows("notebook").size());
        assertEquals(2, remote("notes").size());
        // Every row in these tables must hold an external_id after the sync, whichever side it
        // came from.
        for (String table : new String[] {"folder", "context", "goal", "task", "notebook"}) {
            for (String row : device.rows(table)) {
                assertTrue(row, row.contains("external_id="));
            }
        }
        // Both stamps are written by the sync, so they read nonzero.
        assertNotEquals(0, prefs().getLong(Constants.LAST_EDIT_TASK, 0));
        assertNotEquals(0, prefs().getLong(Constants.LAST_FOLDER_SYNC, 0));
        // the session key of a free account goes over https too
        assertTrue(device.server.log.toString(), device.server.log.stream().noneMatch(line -> line.contains(" http://")));
    }

    @Test
    public void deltaSyncCarriesAdditionsEditsAndDeletionsBothWays() throws Exception {
        install(326);
        logIn();
        // One step list: a first sync, then changes on both sides, then the second sync, which is
        // the delta under test.
        steps("synchronize",
                "server add folders name=Music", "server add contexts name=Online", "server add goals name=Travel more",
                "server edit tasks 1007 title=Renew the passport", "server delete tasks 1006",
                "server delete notes 1008",
                "local edit folder 2 title=House", "local delete context 2", "local edit goal 1 title=Get strong",
                "local add task title=Mow the lawn", "local delete task 3", "local add notebook title=Ideas note=first",
                "synchronize");

        // The server's additions, its edit and both of its deletions came down.
        assertTrue(hasRow("folder", "title=Music") && hasRow("context", "title=Online") && hasRow("goal", "title=Travel more"));
        assertTrue(hasRow("task", "title=Renew the passport"));
        assertFalse(hasRow("task", "title=Book flights"));
        assertFalse(hasRow("notebook", "title=Phrases"));
        // The local rename went onto the same server folder: the row's external_id equals the id
        // of the server item now named House.
        assertTrue(hasRow("folder", "title=House", "external_id=" + named("folders", "House").getLong("id")));
        // The locally deleted context is gone from the server, and local task 3's deletion
        // likewise.
        assertEquals(null, named("contexts", "Phone"));
        assertTrue(named("goals", "Get strong") != null && named("tasks", "Mow the lawn") != null && named("notes", "Ideas") != null);
        assertEquals(null, named("tasks", "Buy running shoes"));
        // Folders: 3 after the first sync plus Music. Tasks: 5, plus Mow the lawn, minus the
        // server's deletion and the local one, giving 4.
        assertEquals(4, device.rows("folder").size());
        assertEquals(4, remote("folders").size());
        assertEquals(4, device.rows("task").size());
        assertEquals(4, remote("tasks").size());
    }

    /**
     * Returns the first server item whose name, or title when it has no name, equals the argument,
     * or null when none does; the asserts use null to prove a deletion.
     */
    private JSONObject named(String kind, String name) throws Exception {
        for (JSONObject item : remote(kind)) {
            if (name.equals(item.optString("name", item.optString("title")))) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void resetSyncClearsTheStampsAndPairsInsteadOfDuplicating() throws Exception {
        install(326);
        logIn();
        steps("synchronize");
        // An old stamp that the reset must replace.
        prefs().edit().putLong(Constants.LAST_NOTEBOOK_SYNC, 1L).commit();

        String shown = steps("reset_synchronize");

        assertTrue(shown, shown.contains("result to the companion: RESULT_OK"));
        assertNotEquals(1L, prefs().getLong(Constants.LAST_NOTEBOOK_SYNC, 0));
        // The same counts as after the first sync: the full re-sync paired each row with its
        // server copy instead of adding another.
        assertEquals(3, device.rows("folder").size());
        assertEquals(3, remote("folders").size());
        assertEquals(5, device.rows("task").size());
        assertEquals(5, remote("tasks").size());
        assertEquals(2, remote("notes").size());
    }

    @Test
    public void failuresShowTheirScreens() throws Exception {
        install(326);
        logIn();
        // With the network off, the sync stops at a dialog.
        assertTrue(steps("net off", "synchronize").contains("dialog: No connection"));
        steps("button Close");
        // connected, but nothing answers the connection test: no request reaches the server
        int requests = device.server.log.size();
        // The connection test fails before any request, so the server log must not grow.
        steps("net dead", "synchronize");
        assertEquals(requests, device.server.log.size());
        // The send button's report must name the exception that stopped the connection test.
        String shown = steps("press btn_send");
        assertTrue(shown, shown.contains("NoConnectionException: acquireWifiLock returned null lock"));
        steps("press btn_close", "net wifi");

        // Setting the static lock by hand makes a sync appear to be running; it is reset right
        // after, since a static value outlives this test.
        NetworkUtilities.syncLock = "a background sync";
        assertTrue(steps("synchronize").contains("dialog: Synchronization running"));
        NetworkUtilities.syncLock = null;
        steps("button Close");

        // Tasks is the seventh step: the sixth sphere stays green and the seventh turns red, with
        // the HTTP status in the text.
        shown = steps("server fail tasks/get", "synchronize");
        assertTrue(shown, shown.contains("image pr6: sphere_green") && shown.contains("image pr7: sphere_red"));
        assertTrue(shown, shown.contains("Tasks... Error occurred:\n  500\n  button btn_send: Send"));
        // Send opens a chooser whose report carries the account kind, the plug-in's version and
        // the exception.
        shown = steps("press btn_send");
        assertTrue(shown, shown.contains("android.intent.action.CHOOSER") && shown.contains("PRO=false")
                && shown.contains("DGT Toodledo version=126") && shown.contains("HttpResponseException: 500"));
        // Closing after a failure cancels the result to the companion.
        assertTrue(steps("press btn_close").contains("result to the companion: RESULT_CANCELED"));

        // An expired session fails at the second step, Account Info, and the button becomes
        // Relogin, which opens the login screen.
        shown = steps("server expire", "synchronize");
        assertTrue(shown, shown.contains("image pr1: sphere_green") && shown.contains("image pr2: sphere_red"));
        assertTrue(shown, shown.contains("Account Info... Error occurred:\n  2=Invalid key") && shown.contains("button btn_send: Relogin"));
        assertTrue(steps("press btn_send").contains("screen AuthenticatorActivity"));

        // A server that cannot be reached differs from an error reply: the screen suggests another
        // connection and offers no send button.
        shown = steps("server down", "synchronize");
        assertTrue(shown, shown.contains("image pr2: sphere_red") && shown.contains("Account Info... Error occurred:\n  Failed to connect"));
        assertTrue(shown, shown.contains("try another connection"));
        assertFalse(shown, shown.contains("btn_send"));
    }
}
