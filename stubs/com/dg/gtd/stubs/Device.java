/*
 * Stand-in for the device: with Robolectric as the Android host it does the system's and the
 * companion app's part and no more. It installs the companion stand-in (package
 * com.dg.gtd.android.lite, its activity for com.dg.gtd.MAIN and its provider) and the Toodledo
 * server stand-in, then carries out steps one after another (see README), starting the plug-in's
 * screens, services and broadcasts the way Android would, and prints what a person would see. It
 * also answers the outside host that the plug-in's connection test calls.
 */
package com.dg.gtd.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dg.gtd.toodledo.client.NetworkUtilities;
import com.dg.gtd.toodledo.sync.SyncService;

import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the system's part by driving the plug-in's screens, services and receivers directly from
 * the thread that calls step and settle, so unlike Android nothing starts on its own: each launch,
 * result hand-back and delivery happens only inside these calls.
 */
public class Device {

    public static final String COMPANION = "com.dg.gtd.android.lite";
    static final String PLUGIN = "com.dg.gtd.toodledo.demo";
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)");
    private static final long SETTLE_LIMIT_MS = 60000;

    /** An activity the device started, with the request code its caller gave (-1: no result). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public final ToodledoServer server = new ToodledoServer();
    /** The outside host that the plug-in's connection test calls (stubs/hosts points it here): any answer will do. */
    private final MockWebServer internet = new MockWebServer();
    private boolean internetDead;
    public CompanionProvider companion;
    final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Set<String> notificationsSeen = new LinkedHashSet<>();
    /** What the caller of the first screen got back: "RESULT_OK {authenticated=true}". */
    public String lastResult;
    /** Intents that left the plug-in for other apps, as printed. */
    public final List<String> sent = new ArrayList<>();
    private int startId;

    public Device(PrintStream out) {
        this.out = out;
    }

    /** Installs the companion (none when version is null) and the server, each with its seed. */
    public void install(Integer companionVersion, JSONObject companionSeed, JSONObject serverSeed) throws Exception {
        if (companionVersion != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = COMPANION;
            info.versionCode = companionVersion;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = COMPANION;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(COMPANION, COMPANION + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter("com.dg.gtd.MAIN");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

            ProviderInfo providerInfo = new ProviderInfo();
            providerInfo.authority = CompanionProvider.AUTHORITIES[0];
            companion = Robolectric.buildContentProvider(CompanionProvider.class).create(providerInfo).get();
            for (String authority : CompanionProvider.AUTHORITIES) {
                ShadowContentResolver.registerProviderInternal(authority, companion);
            }
            seedCompanion(companionSeed);
        }
        server.seed(serverSeed);
        server.onRequest = this::onServerRequest;
        server.start();
        internet.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return internetDead ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : new MockResponse();
            }
        });
        internet.start(InetAddress.getByName("127.0.0.3"), 80);
        network("wifi");
    }

    private void seedCompanion(JSONObject seed) throws JSONException {
        JSONObject preferences = seed.optJSONObject("preferences");
        for (Iterator<String> keys = preferences == null ? new ArrayList<String>().iterator() : preferences.keys(); keys.hasNext(); ) {
            String key = keys.next();
            companion.preferences.put(key, preferences.get(key));
        }
        for (String table : CompanionProvider.TABLES.keySet()) {
            JSONArray rows = seed.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, localValue(key, row.getString(key)));
                }
                stampNew(table, values);
                app.getContentResolver().insert(Uri.parse("content://com.dg.gtd.provider.generic/" + table), values);
            }
        }
    }

    /** Rows the companion creates carry their creation and change time, as the app would write them. */
    private static void stampNew(String table, ContentValues values) {
        long now = System.currentTimeMillis();
        for (String column : new String[] {"created", "modified"}) {
            if (CompanionProvider.TABLES.get(table).contains(column) && !values.containsKey(column)) {
                values.put(column, now);
            }
        }
    }

    // ---------------------------------------------------------------- steps

    /** Carries out one step, lets the plug-in run until it rests, and prints what shows. */
    public void step(String step) throws Exception {
        out.println();
        out.println("== " + step);
        String[] words = step.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type": {
                Matcher m = FIELD.matcher(rest);
                while (m.find()) {
                    ((EditText) view(m.group(1))).setText(m.group(2));
                }
                break;
            }
            case "press":
                view(rest).performClick();
                break;
            case "back":
                top().onBackPressed();
                break;
            case "button":
                dialogButton(rest);
                break;
            case "choose":
                chooseItem(rest);
                break;
            case "broadcast":
                broadcast(rest);
                break;
            case "service":
                app.startService(new Intent(app, SyncService.class).putExtra("operation", rest));
                break;
            case "query":
                query(rest.split(","));
                break;
            case "net":
                network(rest);
                break;
            case "local":
                local(rest);
                break;
            case "server":
                server(rest);
                break;
            case "op":
                startWelcome(rest.isEmpty() ? null : rest);
                break;
            default:
                startWelcome(step.trim());
        }
        settle();
        print();
    }

    /** The companion starts the plug-in the way it does: action com.dg.gtd.toodledo.MAIN and the operation. */
    private void startWelcome(String operation) throws Exception {
        Intent intent = new Intent("com.dg.gtd.toodledo.MAIN");
        if (operation != null) {
            intent.putExtra("operation", operation);
        }
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalStateException("nothing answers com.dg.gtd.toodledo.MAIN");
        }
        intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        // The screens opened before are forgotten here without any further lifecycle call, whereas
        // on Android they would stay in their task below the new screen.
        screens.clear();
        launch(intent, -1);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The screen underneath is not paused or stopped when this one opens, unlike Android,
        // where starting an activity pauses and then stops the one it covers; a caller only sees
        // onActivityResult when this screen finishes.
        screens.push(new Screen(controller, requestCode));
        controller.setup();
    }

    private View view(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", PLUGIN);
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private Activity top() {
        if (screens.isEmpty()) {
            throw new IllegalStateException("no screen is open");
        }
        return screens.peek().activity();
    }

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static AlertDialog dialog() {
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            if (showing.get(i) instanceof AlertDialog) {
                return (AlertDialog) showing.get(i);
            }
        }
        throw new IllegalStateException("no dialog is showing");
    }

    private void dialogButton(String text) {
        AlertDialog dialog = dialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    private void chooseItem(String text) {
        AlertDialog dialog = dialog();
        List<String> items = items(dialog);
        int index = items.indexOf(text);
        if (index < 0) {
            throw new IllegalArgumentException("no item " + text + " in " + items);
        }
        shadowOf(dialog).clickOnItem(index);
    }

    private void broadcast(String what) throws Exception {
        String[] words = what.split("\\s+");
        Intent intent;
        switch (words[0]) {
            case "boot":
                intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
                break;
            case "alarm": {
                // the armed alarm comes due: the system drops it and sends its intent
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                if (alarm == null) {
                    throw new IllegalStateException("no alarm is armed");
                }
                intent = shadowOf(alarm.operation).getSavedIntent();
                break;
            }
            case "removed":
                intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + words[1]))
                        .putExtra(Intent.EXTRA_DATA_REMOVED, true);
                break;
            case "cleared":
                intent = new Intent("android.intent.action.PACKAGE_DATA_CLEARED", Uri.parse("package:" + words[1]));
                break;
            case "service":
                intent = new Intent("com.dg.gtd.toodledo.SERVICE");
                break;
            default:
                throw new IllegalArgumentException("unknown broadcast " + what);
        }
        // the system delivers to the receivers whose manifest filters match
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            out.println("no receiver takes " + intent);
        }
        // Unlike Android, which creates a receiver itself and calls onReceive on the app's main
        // thread, each matching receiver is built here by reflection and its onReceive runs at
        // once on the calling thread with the application as its context; no permission the filter
        // or sender names is checked.
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    private void query(String[] keys) {
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.dg.gtd.toodledo.provider.generic/PREFERENCES"),
                keys, null, null, null);
        StringBuilder row = new StringBuilder("provider row:");
        cursor.moveToFirst();
        for (int i = 0; i < keys.length; i++) {
            row.append(' ').append(keys[i]).append('=').append(cursor.isNull(i) ? "null" : cursor.getString(i));
        }
        cursor.close();
        out.println(row);
    }

    /** Switches the network off, to Wi-Fi or to mobile data. */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        // "dead": still connected to Wi-Fi, but the connection test's host does not answer
        internetDead = "dead".equals(kind);
        if ("off".equals(kind)) {
            shadowOf(cm).setActiveNetworkInfo(null);
            wifi.setWifiEnabled(false);
            return;
        }
        boolean onWifi = "wifi".equals(kind) || internetDead;
        wifi.setWifiEnabled(onWifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                onWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The companion's side: "add TABLE col=val ...", "edit TABLE ID col=val ...", "delete TABLE ID" (flags it deleted). */
    private void local(String command) {
        String[] words = command.split("\\s+", 4);
        String table = words[1];
        Uri uri = Uri.parse("content://com.dg.gtd.provider.generic/" + table);
        ContentValues values = new ContentValues();
        Matcher m = FIELD.matcher(command);
        while (m.find()) {
            values.put(m.group(1), localValue(m.group(1), m.group(2)));
        }
        switch (words[0]) {
            case "add":
                stampNew(table, values);
                out.println("companion row added: " + app.getContentResolver().insert(uri, values));
                return;
            case "delete":
                values.put("deleted", 1);
                // fall through: a deletion is an edit that flags the row
            case "edit":
                if (CompanionProvider.TABLES.get(table).contains("modified")) {
                    values.put("modified", System.currentTimeMillis());
                }
                app.getContentResolver().update(uri, values, "_id = ?", new String[] {words[2]});
                return;
            default:
                throw new IllegalArgumentException("unknown local step " + command);
        }
    }

    /**
     * The server's side, on the first account: "add KIND field=val ...", "edit KIND ID field=val ...",
     * "delete KIND ID", "expire" (keys), "fail PATH [STATUS]", "down", "up".
     */
    private void server(String command) throws Exception {
        String[] words = command.split("\\s+", 4);
        ToodledoServer.Account account = server.accounts.values().iterator().next();
        switch (words[0]) {
            case "expire":
                server.expireKeys();
                return;
            case "fail":
                server.failOnce(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 500);
                return;
            case "down":
                server.stop();
                return;
            case "up":
                server.start();
                return;
            default:
        }
        // a person's change on the web comes at least a second after the plug-in's last call
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10);
        JSONObject fields = new JSONObject();
        Matcher m = FIELD.matcher(command);
        while (m.find()) {
            fields.put(m.group(1), ToodledoServer.serverValue(m.group(2)));
        }
        Object answer;
        switch (words[0]) {
            case "add":
                answer = server.add(account, words[1], fields);
                break;
            case "edit":
                answer = server.edit(account, words[1], fields.put("id", Long.parseLong(words[2])));
                break;
            case "delete":
                answer = server.delete(account, words[1], Long.parseLong(words[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown server step " + command);
        }
        out.println("server: " + answer);
    }

    /** A companion value: a date such as 2027-03-01 or 2027-03-01T14:30 becomes local milliseconds. */
    private static String localValue(String column, String value) {
        Long date = CompanionProvider.isText(column) ? null : ToodledoServer.parseDate(value, TimeZone.getDefault());
        return date == null ? value : Long.toString(date);
    }

    // ---------------------------------------------------------------- the system's part

    /**
     * Runs the main looper, starts the screens and services the plug-in asked for, returns the
     * results of finished screens, and waits for background work, until nothing moves for a while.
     */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        String shown = "";
        // a lock held before this step (a sync the companion runs elsewhere) is not this step's work
        String heldBefore = NetworkUtilities.syncLock;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = progress();
            if (!now.equals(shown) && !now.isEmpty()) {
                out.println("  meanwhile: " + now);
            }
            shown = now;
            boolean moved = startRequested() | finishScreens() | runServices();
            if (moved || (NetworkUtilities.syncLock != null && NetworkUtilities.syncLock != heldBefore) || progressShowing()
                    || backgroundTaskRunning()
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 200) {
                return;
            }
            Thread.sleep(1);
        }
        throw new IllegalStateException("the plug-in did not come to rest: sync lock " + NetworkUtilities.syncLock
                + ", dialogs " + dialogs() + ", main looper idle " + shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The images and texts with ids of the open screen, in one line: how a screen's progress shows. */
    private String progress() {
        if (screens.isEmpty() || top().isFinishing()) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        collect(top().getWindow().getDecorView(), line);
        return line.toString();
    }

    private void collect(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String id = app.getResources().getResourceEntryName(view.getId());
            if (view instanceof ImageView) {
                line.append(id).append('=').append(drawable((ImageView) view)).append(' ');
            } else if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)) {
                line.append(id).append("=\"").append(((TextView) view).getText().toString().replace("\n", " ")).append("\" ");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    /** Whether an AsyncTask worker is at work (an idle one waits for the next task). */
    private static boolean backgroundTaskRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && (thread.getState() == Thread.State.RUNNABLE
                    || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private static boolean progressShowing() {
        for (Dialog dialog : dialogs()) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /** Opens the plug-in's own screens that were started; prints what went to other apps. */
    private boolean startRequested() throws Exception {
        boolean moved = false;
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            moved = true;
            Intent intent = started.intent;
            // Only the plug-in's own screens are opened; a screen meant for another app, the
            // companion's included, is printed and never started, while Android would open it.
            if (intent.getComponent() != null && PLUGIN.equals(intent.getComponent().getPackageName())) {
                launch(intent, started.requestCode);
            } else {
                outside("screen", intent);
            }
        }
        return moved;
    }

    private void outside(String kind, Intent intent) {
        StringBuilder text = new StringBuilder("to another app (").append(kind).append("): ").append(intent.getAction());
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getPackage() != null) {
            text.append(" package ").append(intent.getPackage());
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        text.append(extras(inner != null ? inner : intent));
        sent.add(text.toString());
        out.println(text);
    }

    private static String extras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return "";
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            values.put(key, value instanceof String[] ? String.join(",", (String[]) value) : value);
        }
        return " " + values;
    }

    /** Closes finished screens and hands their result to the screen or the companion that started them. */
    private boolean finishScreens() {
        boolean moved = false;
        while (!screens.isEmpty() && screens.peek().activity().isFinishing()) {
            moved = true;
            Screen done = screens.pop();
            Activity activity = done.activity();
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            done.controller.pause().stop().destroy();
            if (screens.isEmpty()) {
                lastResult = (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : Integer.toString(code))
                        + extras(data);
                out.println("result to the companion: " + lastResult);
            } else if (done.requestCode >= 0) {
                shadowOf(screens.peek().activity()).callOnActivityResult(done.requestCode, code, data);
            }
        }
        return moved;
    }

    /** Runs the plug-in's started services to their end; prints what was sent to the companion's service. */
    private boolean runServices() throws Exception {
        boolean moved = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            moved = true;
            // A service meant for another package is only printed and never run, while Android
            // would start it in that app.
            if (intent.getComponent() == null || !PLUGIN.equals(intent.getComponent().getPackageName())) {
                outside("service", intent);
                continue;
            }
            // Every started service of the plug-in is built as SyncService, whatever class the
            // intent names, while Android creates the component the intent names.
            ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
            controller.startCommand(0, ++startId);
            SyncService service = controller.get();
            long deadline = System.currentTimeMillis() + SETTLE_LIMIT_MS;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(1);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The service is destroyed even when it has not stopped itself by the deadline, while
            // on Android a started service keeps running until it stops or is stopped.
            controller.destroy();
        }
        return moved;
    }

    /**
     * Called by the server on each request. Like a device's UI thread, the main looper keeps up while
     * a request is on its way: what the plug-in posted to it before the request is handled before the
     * answer comes back. Then notes the notifications showing at that moment.
     */
    private void onServerRequest() {
        long deadline = System.currentTimeMillis() + 2000;
        while (!Looper.getMainLooper().getQueue().isIdle() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            notificationsSeen.add(title(notification) + " (channel " + notification.getChannelId() + ")");
        }
    }

    private static String title(Notification notification) {
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        return String.valueOf(title != null ? title : notification.tickerText);
    }

    // ---------------------------------------------------------------- printing

    private void print() {
        if (!screens.isEmpty()) {
            Activity activity = top();
            out.println("screen " + activity.getClass().getSimpleName() + ":");
            printViews(activity.getWindow().getDecorView(), activity);
        }
        for (Dialog dialog : dialogs()) {
            printDialog(dialog);
        }
        if (!notificationsSeen.isEmpty()) {
            out.println("notifications shown meanwhile: " + notificationsSeen);
            notificationsSeen.clear();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.println("notification: " + title(notification));
        }
        out.println("alarm: " + alarm());
    }

    /** The armed sync alarm: its action and how far ahead it is, or "none". */
    public String alarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        if (alarms.isEmpty()) {
            return "none";
        }
        StringBuilder text = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            long minutes = Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
            text.append(text.length() > 0 ? "; " : "").append(shadowOf(alarm.operation).getSavedIntent().getAction())
                    .append(" at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs())))
                    .append(" (in ").append(minutes).append(" min").append(alarm.getWindowLengthMs() == 0 ? ", exact)" : ")");
        }
        return text.toString();
    }

    private void printViews(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof CheckBox) {
            out.println("  [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText() + " (" + id + ")");
        } else if (view instanceof EditText) {
            out.println("  field " + id + ": " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            out.println("  button " + id + ": " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        } else if (view instanceof ImageView && id != null) {
            out.println("  image " + id + ": " + drawable((ImageView) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    private String drawable(ImageView image) {
        int id = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
        return id <= 0 ? "none" : app.getResources().getResourceEntryName(id);
    }

    /** The titles of a list dialog's rows. */
    private List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private void printDialog(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            out.println("dialog: " + shadowOf(dialog).getTitle());
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        out.println((dialog instanceof ProgressDialog ? "progress dialog: " : "dialog: ") + shadowOf(alert).getTitle());
        if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0) {
            out.println("  " + shadowOf(alert).getMessage());
        }
        ListAdapter adapter = alert.getListView() == null ? null : alert.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, alert.getListView());
            ImageView check = row.findViewById(app.getResources().getIdentifier("selection_check", "id", PLUGIN));
            out.println("  item: " + adapter.getItem(i) + (check != null ? " [" + drawable(check) + "]" : ""));
        }
        WebView web = findWebView(alert.getWindow().getDecorView());
        if (web != null) {
            out.println("  shows " + shadowOf(web).getLastLoadedUrl());
        }
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                out.println("  button: " + button.getText());
            }
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The companion's rows of a table, one line each. */
    public List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.dg.gtd.provider.generic/" + table), null, null, null, "_id");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String value = cursor.getString(i);
                if (value != null && !value.isEmpty() && !"0".equals(value)) {
                    row.append(row.length() > 0 ? " " : "").append(cursor.getColumnName(i)).append('=').append(value);
                }
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /** Prints the companion's rows and the server's data, then stops the server. */
    public void finish() throws Exception {
        out.println();
        out.println("== at the end");
        if (companion != null) {
            for (String table : CompanionProvider.TABLES.keySet()) {
                List<String> rows = rows(table);
                out.println("companion " + table + ": " + rows.size());
                for (String row : rows) {
                    out.println("  " + row);
                }
            }
            out.println("companion requests: " + companion.requests);
        }
        out.print(server.dump());
        server.stop();
        internet.shutdown();
    }
}
