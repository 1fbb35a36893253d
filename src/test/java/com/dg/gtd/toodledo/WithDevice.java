package com.dg.gtd.toodledo;

import android.content.Context;
import android.content.SharedPreferences;

import com.dg.gtd.stubs.Device;
import com.dg.gtd.toodledo.client.NetworkUtilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the plug-in the way the start command does: the device stand-in with the companion app
 * and Toodledo server stand-ins and their default seeds. Subclasses run under Robolectric.
 */
public abstract class WithDevice {

    protected Device device;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Installs the companion at this version (null: none) and the server. */
    protected Device install(Integer companionVersion) throws Exception {
        return install(companionVersion, "stubs/companion.json", "stubs/server.json");
    }

    protected Device install(Integer companionVersion, String companionSeed, String serverSeed) throws Exception {
        device = new Device(new PrintStream(printed, true, "UTF-8"));
        device.install(companionVersion, read(companionSeed), read(serverSeed));
        return device;
    }

    private static JSONObject read(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Carries out the steps and returns what they printed. */
    protected String steps(String... steps) throws Exception {
        printed.reset();
        for (String step : steps) {
            device.step(step);
        }
        return printed.toString("UTF-8");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The server stand-in's items of a kind, on the seeded account. */
    protected List<JSONObject> remote(String kind) {
        return device.server.account("alice@example.com").list(kind);
    }

    /** Whether a row of the companion's table holds all of these "column=value" parts. */
    protected boolean hasRow(String table, String... parts) {
        for (String row : device.rows(table)) {
            if (Arrays.stream(parts).allMatch(part -> (" " + row + " ").contains(" " + part + " "))) {
                return true;
            }
        }
        return false;
    }

    /** A wall-clock time such as 2030-03-04T09:15 as the server writes it: seconds of that time in GMT. */
    protected static long serverSeconds(String time) throws Exception {
        return parse(time, TimeZone.getTimeZone("GMT")) / 1000;
    }

    /** A wall-clock time such as 2030-03-04T09:15 as the companion stores it: local milliseconds. */
    protected static long localMillis(String time) throws Exception {
        return parse(time, TimeZone.getDefault());
    }

    private static long parse(String time, TimeZone zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(time.length() > 10 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone);
        return format.parse(time).getTime();
    }

    /** Logs in with the seeded account, past the changelog that a fresh install shows. */
    protected void logIn() throws Exception {
        steps("authenticate", "button OK", "type user=alice@example.com password=secret", "press login");
    }

    @After
    public void stopDevice() throws Exception {
        NetworkUtilities.syncLock = null;
        if (device != null) {
            device.finish();
        }
    }
}
