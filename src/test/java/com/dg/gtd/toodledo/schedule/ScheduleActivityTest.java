/*
 * Opens the schedule screen with the auto_sync step and picks an entry. It then checks three
 * effects together: the minutes stored under KEY, the single alarm armed, and the result handed
 * back to the companion.
 */
package com.dg.gtd.toodledo.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.toodledo.WithDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The companion opens the schedule and the choice arms the sync alarm. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest extends WithDevice {

    /**
     * Preference key holding the interval in minutes; the receiver test writes the same key before
     * its boot broadcast.
     */
    private static final String KEY = "Automatic synchronization";

    @Test
    public void aChoiceStoresItsMinutesArmsOneAlarmAndReturnsItsTitle() throws Exception {
        install(326);
        // Before any choice, Never carries the selected marker and the other entries do not.
        assertTrue(steps("auto_sync").contains("item: Never [selected_small_blue]\n  item: Every 15 minutes [empty]"));

        String shown = steps("choose Every hour");

        assertTrue(shown, shown.contains("result to the companion: RESULT_OK {sync_interval=Every hour}"));
        assertEquals(60, prefs().getInt(KEY, 0));
        // Strips the time part so only the alarm's action is compared.
        assertEquals("com.dg.intent.action.SYNC_ALARM_ALERT", device.alarm().replaceFirst(" at .*", ""));
        assertTrue(device.alarm(), device.alarm().endsWith("(in 60 min, exact)"));
        assertTrue(steps("auto_sync").contains("item: Every hour [selected_small_blue]"));
    }

    @Test
    public void neverRemovesTheSettingAndCloseCancels() throws Exception {
        install(326);
        steps("auto_sync", "choose Every 3 hours");
        // Close returns RESULT_CANCELED and keeps the 180 minutes chosen just before.
        assertTrue(steps("auto_sync", "button Close").contains("result to the companion: RESULT_CANCELED"));
        assertEquals(180, prefs().getInt(KEY, 0));

        String shown = steps("auto_sync", "choose Never");
        assertTrue(shown, shown.contains("RESULT_OK {sync_interval=Never}"));
        // Never removes the key instead of storing 0, and leaves no alarm.
        assertFalse(prefs().contains(KEY));
        assertEquals("none", device.alarm());
    }
}
