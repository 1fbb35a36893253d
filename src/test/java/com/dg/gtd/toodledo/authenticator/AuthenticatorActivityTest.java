/*
 * Drives the login screen through WithDevice's scripted steps and checks what ends up in the
 * plug-in's shared preferences and in the result handed back. A successful login stores the typed
 * user name and password and the server's user id, and drops any earlier token and session key.
 * Failed or incomplete logins return nothing and leave the user id unset. Each option switch
 * writes its own preference key as soon as it is pressed.
 */
package com.dg.gtd.toodledo.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.gtd.toodledo.Constants;
import com.dg.gtd.toodledo.WithDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in and the sync options, on the login screen that Welcome opens. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest extends WithDevice {

    @Test
    public void rightLoginStoresTheServersUserIdAndReturnsAuthenticated() throws Exception {
        install(326);
        // Seeds an old token and session key so the test can show that a new login clears them
        // rather than keeping them.
        prefs().edit().putString(Constants.TOKEN, "old").putString(Constants.SESSION_KEY, "old").commit();

        logIn();

        assertEquals("RESULT_OK {authenticated=true}", device.lastResult);
        assertEquals(device.server.account("alice@example.com").userid(), prefs().getString(Constants.USERID, null));
        assertEquals("alice@example.com", prefs().getString(Constants.USERNAME, null));
        assertEquals("secret", prefs().getString(Constants.PASSWORD, null));
        assertNull(prefs().getString(Constants.TOKEN, null));
        assertNull(prefs().getString(Constants.SESSION_KEY, null));
        // The settings screen shows the stored user name and password back in its fields.
        assertTrue(steps("syncSettings").contains("field user: alice@example.com\n  field password: secret"));
    }

    @Test
    public void eachOptionIsStoredOnTapAndShownNextTime() throws Exception {
        install(326);
        // Each pair is the on-screen control name and the preference key it writes. The two differ
        // for three options; for example, setFolderSort writes setFoldersSort.
        String[][] options = {{"syncCompletedTasks", "syncCompletedTasks"}, {"setAutoReminder", "setAutoReminder"},
                {"setFolderSort", "setFoldersSort"}, {"hideUntilDefault", "hideUntilDefault"},
                {"supportOptionallyOn", "supportOptionallyOn"}, {"hideErrorNotification", "hideErrorNotifications"},
                {"hideRunningNotification", "hideRunningNotifications"}};
        // OK dismisses the dialog that a fresh install shows first, as in logIn, before any option
        // is pressed.
        steps("syncSettings", "button OK");
        for (String[] option : options) {
            // Each key must be false before its press, so the later true can only come from that
            // press.
            assertFalse(prefs().getBoolean(option[1], false));
            steps("press " + option[0]);
            assertTrue(option[1], prefs().getBoolean(option[1], false));
        }
        // After logging in and opening settings again, every option must show ticked and no box
        // may be unticked.
        String shown = steps("press login", "button OK", "syncSettings");
        for (String[] option : options) {
            assertTrue(shown, shown.contains("[x] ") && shown.contains("(" + option[0] + ")\n"));
        }
        assertFalse(shown, shown.contains("[ ]"));
    }

    @Test
    public void emptyFieldsAndNoNetworkStopBeforeAnyRequest() throws Exception {
        install(326);
        steps("authenticate", "button OK", "type user=alice@example.com");
        // First a missing password, then an empty user name, each stop with Missing data.
        assertTrue(steps("press login").contains("dialog: Missing data"));
        steps("button OK", "type user= password=secret");
        assertTrue(steps("press login").contains("dialog: Missing data"));
        steps("button OK", "type user=alice@example.com", "net off");
        // With both fields filled but the network off, the check stops with No connection instead;
        // the empty server log then shows that none of the three attempts sent a request.
        assertTrue(steps("press login").contains("dialog: No connection"));
        assertTrue(device.server.log.isEmpty());
    }

    @Test
    public void failedLoginShowsTheServersCodeAndDescription() throws Exception {
        install(326);
        steps("authenticate", "button OK", "type user=alice@example.com password=wrong");
        String shown = steps("press login");
        // The failure dialog shows the server's error code and text joined as code=description.
        assertTrue(shown, shown.contains("dialog: Login failed\n  102=Incorrect e-mail or password"));
        // A failed login returns no result to the caller and stores no user id.
        assertNull(device.lastResult);
        assertNull(prefs().getString(Constants.USERID, null));

        steps("button OK", "server down", "type password=secret");
        shown = steps("press login");
        // With the server unreachable, the same dialog shows the connection error instead of a
        // server code.
        assertTrue(shown, shown.contains("dialog: Login failed\n  Failed to connect to api.toodledo.com"));
    }
}
