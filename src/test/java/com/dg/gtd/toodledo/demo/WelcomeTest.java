/*
 * Checks how Welcome handles requests from the companion. It turns away a missing companion, or
 * one at 325, with an update dialog while 326 passes. It shows the changelog on request or once
 * after an upgrade, and otherwise hands a cancelled result straight back. The upgrade state is
 * read from and written to the plug-in's shared preferences.
 */
package com.dg.gtd.toodledo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.WithDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version check and the changelog, started by the companion through Welcome. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends WithDevice {

    @Test
    public void withoutTheCompanionTheUpdateDialogLeadsToTheMarket() throws Exception {
        // null installs no companion at all, so the update dialog must appear and the login screen
        // must not open.
        install(null);
        String shown = steps("authenticate");
        assertTrue(shown, shown.contains("dialog: Task app required"));
        assertFalse(shown, shown.contains("AuthenticatorActivity"));

        shown = steps("button Market");
        // The Market button opens the companion's store page through a VIEW intent and still
        // returns a cancelled result.
        assertTrue(shown, shown.contains("android.intent.action.VIEW market://details?id=com.dg.gtd.android.lite"));
        assertTrue(shown, shown.contains("result to the companion: RESULT_CANCELED"));
    }

    @Test
    public void anOldCompanionGetsTheUpdateDialogAndCancelCloses() throws Exception {
        install(325);
        assertTrue(steps("synchronize").contains("dialog: Task app required"));
        String shown = steps("button Cancel");
        assertTrue(shown, shown.contains("result to the companion: RESULT_CANCELED"));
        // Cancel sends nothing on, so device.sent stays empty.
        assertTrue(device.sent.isEmpty());
    }

    @Test
    public void noOrUnknownOperationFinishesAtOnce() throws Exception {
        install(326);
        // A bare op step and an unknown operation name both finish at once with a cancelled result
        // and no dialog.
        for (String step : new String[] {"op", "dance"}) {
            String shown = steps(step);
            assertTrue(shown, shown.contains("result to the companion: RESULT_CANCELED"));
            assertFalse(shown, shown.contains("dialog:"));
        }
    }

    @Test
    public void changelogShowsTheAssetAndOkClosesWelcome() throws Exception {
        install(326);
        String shown = steps("changelog");
        assertTrue(shown, shown.contains("dialog: Changelog\n  shows file:///android_asset/changelog"));
        assertTrue(steps("button OK").contains("result to the companion: RESULT_CANCELED"));
    }

    @Test
    public void anUpgradeFromBelowEightShowsTheChangelogOnceAndClearsTheStamps() throws Exception {
        install(326);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // A stored version of 7, below eight, marks an upgrade from an older release; the seeded
        // last-sync stamp lets the test see it being cleared.
        prefs.edit().putInt("current_version", 7).putLong(Constants.LAST_TASK_SYNC, 5L).commit();

        assertTrue(steps("authenticate").contains("dialog: Changelog"));
        assertFalse(prefs.contains(Constants.LAST_TASK_SYNC));
        // After the changelog, the stored version becomes 126, so the next start no longer counts
        // as an upgrade.
        assertEquals(126, prefs.getInt("current_version", 0));

        steps("button OK", "press login", "button OK");
        // The stamp is set again after the first visit and must survive the next one, showing that
        // the clearing happens only once per upgrade.
        prefs.edit().putLong(Constants.LAST_TASK_SYNC, 5L).commit();
        assertFalse(steps("syncSettings").contains("Changelog"));
        assertEquals(5L, prefs.getLong(Constants.LAST_TASK_SYNC, 0));
    }
}
