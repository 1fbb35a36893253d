/*
 * Checks the finer sync rules by staging changes on both sides, running one or more syncs and
 * comparing device rows with server items. remoteTitled and idOf look items up by title and throw
 * AssertionError when none matches. serverSeconds and localMillis turn the same written time into
 * each side's unit, so a field is checked as converted, not merely copied. The option tests
 * install from the options seed files and log in through the authenticate screen, so the option
 * switches can be pressed before the first sync.
 */
package com.dg.gtd.toodledo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.stubs.ToodledoServer;
import com.dg.gtd.toodledo.WithDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sync jobs rest on: matching, task fields, paging, the sync options and pro accounts. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends WithDevice {

    /**
     * Prefix of two seed files, completed with companion.json or server.json.
     */
    private static final String OPTIONS = "src/test/resources/seeds/options-";

    /**
     * Looks at title before name, the opposite order to SyncActivityTest.named, and throws instead
     * of returning null.
     */
    private JSONObject remoteTitled(String kind, String title) {
        for (JSONObject item : remote(kind)) {
            if (title.equals(item.optString("title", item.optString("name")))) {
                return item;
            }
        }
        throw new AssertionError("no " + title + " in " + remote(kind));
    }

    @Test
    public void aLoneServerGoalComesDownAndStaysAfterItChanges() throws Exception {
        install(326);
        logIn();
        // the local goals are gone before the first sync, so the server holds exactly one goal
        steps("local delete goal 1", "local delete goal 2", "synchronize");
        assertTrue(hasRow("goal", "title=Learn Spanish"));

        // A server rename of the one goal must update the same local row, still tied to id 1005,
        // and not add a second goal.
        steps("server edit goals 1005 name=Learn Italian", "synchronize");
        assertTrue(hasRow("goal", "title=Learn Italian", "external_id=1005"));
        assertEquals(1, remote("goals").size());

        // a goal just added is not sent again as an edit, since it has not changed since it was created
        steps("local add goal title=Read more", "synchronize");
        assertTrue(remoteTitled("goals", "Read more") != null);
        // No goal edit request may appear anywhere in the server log.
        assertFalse(device.server.log.toString(), device.server.log.toString().contains("goals/edit.php"));
    }

    @Test
    public void foldersAndContextsRenamedLocallyStayAndOnesDeletedUnsentStayAway() throws Exception {
        install(326);
        logIn();
        // Temp and Tmp are added and deleted locally between the two syncs, so they never reach
        // the server.
        steps("synchronize", "server add folders name=Music", "server add contexts name=Online",
                "local edit folder 2 title=House", "local edit context 2 title=Telephone",
                "local add folder title=Temp", "local delete folder 4", "local add context title=Tmp", "local delete context 4",
                "synchronize");
        assertTrue(hasRow("folder", "title=House") && hasRow("context", "title=Telephone"));
        // Local renames keep the ids the server gave: each edit went to the existing folder and
        // context, not a new item.
        assertEquals(remoteTitled("folders", "House").getLong("id"), 1009);
        assertEquals(remoteTitled("contexts", "Telephone").getLong("id"), 1010);
        // Folders: 3 after the first sync plus Music, on each side; contexts: 3 plus Online.
        assertEquals(4, device.rows("folder").size());
        assertEquals(4, remote("folders").size());
        assertEquals(4, remote("contexts").size());
        assertFalse(remote("folders").toString().contains("Temp") || remote("contexts").toString().contains("Tmp"));
        // the server is asked to delete no unsent row
        assertFalse(device.server.log.toString(), device.server.log.toString().contains("delete.php?id=0"));
    }

    @Test
    public void aTakenNameSkipsOnlyThatRowAndAFolderGoneFromTheServerGoesLocally() throws Exception {
        install(326);
        logIn();
        // "home" and "phone" are taken by Home and Phone, sent just before them
        steps("local add folder title=home", "local add folder title=Garden", "local add context title=phone",
                "local add context title=Car", "synchronize");
        // The refused rows do not stop the rows after them: Garden and Car still get server ids
        // that the local rows record.
        long garden = remoteTitled("folders", "Garden").getLong("id");
        assertTrue(hasRow("folder", "title=Garden", "external_id=" + garden));
        assertTrue(hasRow("context", "title=Car", "external_id=" + remoteTitled("contexts", "Car").getLong("id")));

        // another folder's visibility differs from Garden's, which tells nothing of Garden
        steps("server edit folders 1002 archived=1", "server delete folders " + garden, "synchronize");
        // Garden, deleted on the server, is removed from the device.
        assertFalse(device.rows("folder").toString(), hasRow("folder", "title=Garden"));
    }

    @Test
    public void taskFieldsTravelBothWays() throws Exception {
        install(326);
        logIn();
        steps("local add task title=Standup due_date=2030-03-04T09:15 due_time_set=1 reminder=60 repeat_new=BusinessDay "
                        + "tag=|¬1|¬ starred=1 priority=3 note=daily start_date=2030-03-01",
                "server add tasks title=Brunch duedate=2030-03-09 duetime=2030-03-09T11:00 remind=30 repeat=Every Sat, Sun "
                        + "tag=food, urgent star=1 priority=2 note=eggs",
                "synchronize");

        JSONObject up = remoteTitled("tasks", "Standup");
        // BusinessDay goes up as the five weekdays, and the due date and due time both carry the
        // same instant in server seconds.
        assertEquals("Every Mon, Tue, Wed, Thu, Fri", up.getString("repeat"));
        assertEquals(serverSeconds("2030-03-04T09:15"), up.getLong("duetime"));
        assertEquals(serverSeconds("2030-03-04T09:15"), up.getLong("duedate"));
        assertEquals(serverSeconds("2030-03-01"), up.getLong("startdate"));
        // Reminder minutes, star, priority and note go up unchanged; the tag goes up as its title.
        assertEquals(60, up.getInt("remind"));
        assertEquals("urgent", up.getString("tag"));
        assertEquals(1, up.getInt("star"));
        assertEquals(3, up.getInt("priority"));
        assertEquals("daily", up.getString("note"));

        // Coming down, the server's weekend repeat becomes Weekend, both tags land in the tag
        // field with food as new tag row 3, and alarm is the due time less the 30-minute reminder:
        // 11:00 minus 30 gives 10:30.
        assertTrue(device.rows("task").toString(), hasRow("task", "title=Brunch", "due_date=" + localMillis("2030-03-09T11:00"),
                "due_time_set=1", "reminder=30", "alarm=" + localMillis("2030-03-09T10:30"), "repeat_new=Weekend",
                "starred=1", "priority=2", "note=eggs", "tag=|¬3|¬|¬1|¬"));
        assertTrue(hasRow("tag", "_id=3", "title=food"));
    }

    @Test
    public void aNewerLocalEditWinsAndAPulledTaskHasOnlyItsOwnReminder() throws Exception {
        install(326);
        logIn();
        // The first sync sends Standup with a 45-minute reminder.
        steps("local add task title=Standup due_date=2030-03-04T09:15 due_time_set=1 reminder=45", "synchronize");
        // The local rename comes after the server's priority change to the same task, so the whole
        // local row wins and priority 2 stays on both sides.
        steps("server edit tasks " + remoteTitled("tasks", "Standup").getLong("id") + " priority=1",
                "server add tasks title=Dentist duedate=2030-06-01 duetime=2030-06-01T15:00",
                "server edit tasks 1013 priority=3", "local edit task 1 title=Write the final report", "synchronize");

        assertTrue(device.rows("task").toString(), hasRow("task", "title=Write the final report", "priority=2"));
        assertEquals(2, remoteTitled("tasks", "Write the final report").getInt("priority"));
        // A server-only priority change still comes down and keeps Standup's local reminder.
        assertTrue(hasRow("task", "title=Standup", "priority=1", "reminder=45"));
        // Dentist, created on the server without remind, comes down with reminder -1 rather than a
        // reminder taken from another task.
        assertTrue(device.rows("task").toString(), hasRow("task", "title=Dentist", "reminder=-1"));
    }

    @Test
    public void tasksAndNotesComeInPages() throws Exception {
        install(326);
        ToodledoServer.Account account = device.server.account("alice@example.com");
        // 105 tasks and 25 notes need more than one page each, so every page must be fetched.
        for (int i = 0; i < 105; i++) {
            device.server.add(account, "tasks", new JSONObject().put("title", "task " + i));
        }
        for (int i = 0; i < 25; i++) {
            device.server.add(account, "notes", new JSONObject().put("title", "note " + i));
        }
        logIn();
        steps("synchronize");
        // 110 tasks on both sides, so no page was skipped or fetched twice.
        assertEquals(3 + 2 + 105, device.rows("task").size());
        assertEquals(1 + 1 + 25, device.rows("notebook").size());
        assertEquals(110, remote("tasks").size());
    }

    @Test
    public void syncOptionsChangeWhatComesDown() throws Exception {
        install(326, OPTIONS + "companion.json", OPTIONS + "server.json");
        // Each press turns on one sync option on the login screen before logging in.
        steps("authenticate", "button OK", "type user=alice@example.com password=secret", "press syncCompletedTasks",
                "press setAutoReminder", "press setFolderSort", "press hideUntilDefault", "press supportOptionallyOn",
                "press login", "synchronize");

        // With completed tasks synced, a done task comes down.
        assertTrue(hasRow("task", "title=Done already"));
        // With the options on, Dentist gets an alarm at its due time and is hidden.
        assertTrue(hasRow("task", "title=Dentist", "due_time_set=1", "alarm=" + localMillis("2030-06-01T15:00"), "hide=1"));
        assertFalse(device.rows("task").toString(), device.rows("task").get(1).contains("reminder="));
        // Folder sort writes each folder's order into ordinal: A first, B second.
        assertTrue(hasRow("folder", "title=A", "ordinal=1") && hasRow("folder", "title=B", "ordinal=2"));
        assertTrue(hasRow("task", "title=Maybe", "due_date_modifier=3", "floating=1", "hide=1",
                "hide_until=" + localMillis("2030-06-02")));
    }

    @Test
    public void withoutTheOptionsTheDefaultsHold() throws Exception {
        install(326, OPTIONS + "companion.json", OPTIONS + "server.json");
        steps("authenticate", "button OK", "type user=alice@example.com password=secret", "press login", "synchronize");

        // Without the options, completed tasks stay on the server. Dentist keeps reminder -1, and
        // no row gets alarm, hide, floating or ordinal.
        assertFalse(hasRow("task", "title=Done already"));
        assertTrue(hasRow("task", "title=Dentist", "reminder=-1"));
        assertFalse(device.rows("task").toString(), device.rows("task").toString().contains("alarm=")
                || device.rows("task").toString().contains("hide=") || device.rows("task").toString().contains("floating="));
        assertFalse(device.rows("folder").toString().contains("ordinal="));
    }

    @Test
    public void proAccountsPrepareAndSyncParentsBothWays() throws Exception {
        install(326);
        // Marks the account pro before logging in; the last assert checks that the sync asked for
        // the account details.
        device.server.account("alice@example.com").setPro(true);
        logIn();
        // Pack and Milestones name local task 4 as parent, which the asserts below show is Trip;
        // Window seat names the server task 1006.
        steps("local add task title=Trip", "local add task title=Pack parent=4", "local add task title=Milestones type=1 parent=4",
                "server add tasks title=Window seat parent=1006", "synchronize");

        assertEquals(remoteTitled("tasks", "Trip").getLong("id"), remoteTitled("tasks", "Pack").getLong("parent"));
        // Window seat's server parent is turned into the local _id of Book flights, found by idOf.
        assertTrue(hasRow("task", "title=Window seat", "parent=" + idOf("Book flights")));
        assertTrue(hasRow("task", "title=Milestones") && !hasRow("task", "title=Milestones", "parent=4"));
        // Milestones, with type=1, keeps no parent on either side.
        assertEquals(0, remoteTitled("tasks", "Milestones").getLong("parent"));
        assertTrue(device.server.log.stream().anyMatch(line -> line.startsWith("GET https://api.toodledo.com/2/account/get.php")));
    }

    /**
     * Reads the local _id from the start of the row text; this needs rows to begin with "_id=" and
     * the title to be followed by a space.
     */
    private String idOf(String title) {
        for (String row : device.rows("task")) {
            if (row.contains(" title=" + title + " ")) {
                return row.substring("_id=".length(), row.indexOf(' '));
            }
        }
        throw new AssertionError(title);
    }
}
