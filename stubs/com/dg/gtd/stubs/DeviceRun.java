/*
 * The start command's entry point (see README and stubs/device): runs the device stand-in under
 * Robolectric with the options and steps given on the command line.
 */
package com.dg.gtd.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    private static final String ARGS = "device.args";

    public static void main(String[] args) {
        // JUnitCore.runClasses passes no arguments to the test, so the command-line arguments
        // reach run() through this system property, joined by a separator character and split
        // again there.
        System.setProperty(ARGS, String.join("\u001f", args));
        Result result = JUnitCore.runClasses(DeviceRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static JSONObject read(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    @Test
    public void run() throws Exception {
        String companionSeed = "stubs/companion.json";
        String serverSeed = "stubs/server.json";
        Integer version = 326;
        List<String> steps = new ArrayList<>();
        String joined = System.getProperty(ARGS, "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\u001f");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--companion":
                    companionSeed = args[++i];
                    break;
                case "--server":
                    serverSeed = args[++i];
                    break;
                case "--companion-version":
                    version = Integer.valueOf(args[++i]);
                    break;
                case "--no-companion":
                    version = null;
                    break;
                default:
                    steps.add(args[i]);
            }
        }
        Device device = new Device(System.out);
        device.install(version, read(companionSeed), read(serverSeed));
        System.out.println("installed: " + (version == null ? "no companion app" : "companion app version " + version)
                + ", server with " + device.server.accounts.size() + " account(s)");
        try {
            for (String step : steps) {
                try {
                    device.step(step);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    System.out.println("cannot: " + e.getMessage());
                }
            }
        } finally {
            device.finish();
        }
    }
}
