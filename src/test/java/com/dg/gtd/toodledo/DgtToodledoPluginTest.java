/*
 * Checks that the notification channel already exists when the test first asks for it, which under
 * Robolectric means it is created at application start and not by the service. The test then
 * starts the service through a broadcast and checks that the foreground notification it shows
 * names that same channel.
 */
package com.dg.gtd.toodledo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application creates the channel that SyncService's foreground notification uses. */
@RunWith(RobolectricTestRunner.class)
public class DgtToodledoPluginTest extends WithDevice {

    @Test
    public void startCreatesTheBackgroundChannelThatTheServiceUses() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("my_channel_bg_activities"));

        // Installs the companion at 326, which WelcomeTest shows passes the version check.
        install(326);
        String shown = steps("broadcast service");
        assertTrue(shown, shown.contains("Doing background activities (channel my_channel_bg_activities)"));
    }
}
