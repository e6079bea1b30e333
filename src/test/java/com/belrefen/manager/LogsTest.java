/*
 * Tests how the SDK stores custom events and goals as rows in its poll and goal SQLite databases,
 * and when it uploads them. Uploads happen at start when they are due, and when the POLLS_SEND or
 * GOALS_SEND alarm fires; the tests also check what the SDK keeps after a failed or
 * network-blocked send. Helpers read the databases read-only, unzip the bodies the SdkServer
 * received, fire Robolectric alarms by their action, and serve copies of the settings edited with
 * regular expressions. The share of sent rows, failure rows and fail counters is checked across
 * alarms and process restarts.
 */
package com.belrefen.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrefen.OpenBack;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import standin.SdkServer;

public class LogsTest extends SdkTestBase {

    /**
     * Actions of the alarms the SDK schedules; fire finds the alarm by comparing these strings.
     */
    private static final String POLLS_SEND = "com.belrefen.action.POLLS_SEND";
    private static final String GOALS_SEND = "com.belrefen.action.GOALS_SEND";

    /**
     * serveSettings writes the edited settings into this folder and serves them from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logEventStoresPollLog() throws Exception {
        startSdk();
        // A data map is stored as its JSON text, so {level=3} becomes {"level":3} in LogEventData.
        OpenBack.logEvent("level_done", Collections.<String, Object>singletonMap("level", 3));
        // Null data is stored as an empty string rather than left out.
        OpenBack.logEvent("app_opened", null);
        // An empty name is rejected with a log message and writes no row, so only two LOG_EVENT
        // rows are expected.
        OpenBack.logEvent("", null);
        idle();

        List<JsonObject> logged = new ArrayList<>();
        for (JsonElement row : pollRows()) {
            // The same table also holds rows with other steps, so only rows with step LOG_EVENT
            // are compared.
            if (row.getAsJsonObject().get("MsgTrackingIdStep").getAsString().equals("LOG_EVENT")) {
                logged.add(row.getAsJsonObject());
            }
        }
        assertEquals(2, logged.size());
        assertEquals("level_done", logged.get(0).get("LogEvent").getAsString());
        assertEquals("{\"level\":3}", logged.get(0).get("LogEventData").getAsString());
        assertEquals("MUCHOTACO", logged.get(0).get("SdkAppCode").getAsString());
        assertEquals("app_opened", logged.get(1).get("LogEvent").getAsString());
        assertEquals("", logged.get(1).get("LogEventData").getAsString());
        assertTrue(logged("Event must be set"));
    }

    @Test
    public void logGoalStoresGoalOfDisplayedMessage() throws Exception {
        startSdk(); // shows message 101, whose goal is "purchase"
        // "purchase" matches the goal of the displayed message 101, so the row carries campaign
        // 101 and WithinTimeFrame 1 but no direct goal.
        assertTrue(OpenBack.logGoal("purchase", 2, 9.99, "EUR"));
        // The overload without a currency still logs; no shown message has the "signup" goal, so
        // the campaign is 0 and both flags are 0.
        assertTrue(OpenBack.logGoal("signup", 1, 5));
        // An empty goal code returns false and stores nothing.
        assertFalse(OpenBack.logGoal("", 1, 5));
        idle();

        List<JsonObject> goals = goalRows();
        assertEquals(2, goals.size());
        assertGoal(goals.get(0), "purchase", "101", "0", "1");
        assertEquals("2", goals.get(0).get("StepNo").getAsString());
        assertEquals(9.99, goals.get(0).get("AppGoalValue").getAsDouble(), 0);
        assertEquals("EUR", goals.get(0).get("Currency").getAsString());
        assertGoal(goals.get(1), "signup", "0", "0", "0");
        assertTrue(logged("Goal must be set"));
    }

    @Test
    public void tappedNotificationMakesGoalDirect() throws Exception {
        startSdk();
        Robolectric.buildActivity(Activity.class).setup(); // in the foreground, for the in-app message
        OpenBack.handleFcmMessage(Collections.singletonMap("OpenBack", "[{\"command\":\"campaigns_add\",\"data\":"
                + "{\"campaigns\":[{\"SdkTrigId\":301,\"MsgInAppPushEnabled\":true,\"MediaTypeCode\":\"4\","
                + "\"MsgPushType\":\"2\",\"MsgPushTitle\":\"Payload\",\"GoalCode\":\"signup\"},{\"SdkTrigId\":302,"
                + "\"MediaTypeCode\":\"5\",\"GoalCode\":\"order\",\"GoalValidTimeInSec\":600}]}}]"));
        idle();
        // Finds the "Payload" notification by title and sends its content intent, which stands for
        // the user tapping it and makes message 301's goal direct.
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Payload".equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                shown.contentIntent.send();
            }
        }
        idle();
        OpenBack.logGoal("signup", 1, 1);
        idle();
        // Direct, but a GoalValidTimeInSec of 0 leaves no time frame.
        assertGoal(goalRows().get(0), "signup", "301", "1", "0");
        // An in-app message shown at once counts its goal's time frame from then.
        OpenBack.logGoal("order", 1, 1);
        idle();
        assertGoal(goalRows().get(1), "order", "302", "1", "1");
    }

    @Test
    public void pollLogsAreUploadedAtStartAndByAlarm() throws Exception {
        startSdk();
        // Starting already sends one poll upload, so the alarm's upload is the second.
        assertEquals(1, uploads("/polls").size());
        OpenBack.logEvent("level_done", null);
        idle();

        fire(POLLS_SEND);
        List<JsonObject> polls = uploads("/polls");
        assertEquals(2, polls.size());
        JsonObject body = polls.get(1);
        assertTrue(events(body.getAsJsonArray("AppMessageDataLogs")).contains("level_done"));
        assertEquals("MUCHOTACO", body.getAsJsonObject("UserInfo").get("AppCode").getAsString());
        // Only one cold launch has happened in this process, so the analytics report 1.
        assertEquals(1, body.getAsJsonObject("Analytics").get("coldLaunchCount").getAsLong());
        // After a successful upload the sent rows are deleted from the table.
        assertFalse(events(pollRows()).contains("level_done"));
    }

    @Test
    public void goalLogsAreUploadedByAlarm() throws Exception {
        startSdk();
        OpenBack.logGoal("purchase", 2, 9.99, "EUR");
        idle();

        fire(GOALS_SEND);
        List<JsonObject> goals = uploads("/goals");
        assertEquals(1, goals.size());
        // Each goal upload holds its rows in a Logs array; the first one is the goal logged above,
        // tied to message 101.
        JsonObject log = goals.get(0).getAsJsonArray("Logs").get(0).getAsJsonObject();
        assertEquals("purchase", log.get("GoalCode").getAsString());
        assertEquals(101, log.get("SdkCampaignId").getAsLong());
        assertEquals("MUCHOTACO", goals.get(0).get("SdkAppCode").getAsString());
        assertEquals("MUCHOTACO", goals.get(0).getAsJsonObject("UserInfo").get("AppCode").getAsString());
        // A successful goal upload empties the goal table.
        assertTrue(goalRows().isEmpty());
    }

    @Test
    public void startSendsPollsWhenDueInBatchesOf100() throws Exception {
        startSdk();
        OpenBack.logEvent("early", null);
        idle();
        restartProcess();
        // Only one row was sent a moment ago, so the restart does not send, and the count of
        // uploads stays 1.
        startSdk(); // sent just now and few rows: not due
        assertEquals(1, uploads("/polls").size());

        // Adds 150 rows after "early", 151 rows in all, which exceeds the batch size of 100.
        for (int i = 0; i < 150; i++) {
            OpenBack.logEvent("e" + i, null);
        }
        idle();
        restartProcess();
        startSdk(); // over 100 rows: due
        List<JsonObject> polls = uploads("/polls");
        assertEquals(2, polls.size());
        List<String> batch = events(polls.get(1).getAsJsonArray("AppMessageDataLogs"));
        // The start sends the 100 oldest rows in id order: "early" and e0 to e98. e99 to e149 stay
        // behind for the next send.
        assertEquals(100, batch.size());
        assertTrue(batch.contains("early"));
        assertFalse(batch.contains("e149"));
        assertTrue(events(pollRows()).contains("e149"));

        // The alarm sends the 51 rows left, which makes the third poll upload.
        fire(POLLS_SEND);
        assertTrue(events(uploads("/polls").get(2).getAsJsonArray("AppMessageDataLogs")).contains("e149"));
    }

    @Test
    public void failedUploadKeepsLogsUntilNextSuccess() throws Exception {
        // Rewrites every upload URL that ends in polls or goals so it points to a missing path
        // instead, and the server answers 404.
        serveSettings("18089/(polls|goals)\"", "18089/missing\"");
        startSdk();
        OpenBack.logEvent("level_done", null);
        OpenBack.logGoal("purchase", 1, 1);
        idle();

        fire(POLLS_SEND);
        fire(GOALS_SEND);
        // Failures are stored as poll rows whose step names the request and the status, while the
        // logged event stays queued.
        assertTrue(events(pollRows()).containsAll(List.of("level_done", "POLLING_REQUEST_FAIL_404",
                "GOALS_REQUEST_FAIL_404")));
        assertEquals(1, goalRows().size());
        assertEquals(2, pollFailures()); // at start and by the alarm
        // Only the GOALS_SEND alarm has tried to send goals so far, so the goal fail counter is 1.
        assertEquals(1, AppComponents.getInstance().preferences.getLong("LastGoalSentFailCount", 0));
        // A start sends the goals left, and after a failure schedules the next send.
        OpenBack.stop();
        restartProcess();
        startSdk();
        // The start's own goal send fails too, raising the counter from 1 to 2.
        assertEquals(2, AppComponents.getInstance().preferences.getLong("LastGoalSentFailCount", 0));

        // With no pairs the original file is written back and the server, which already serves
        // this folder, keeps running; the reload below makes the SDK fetch the working URLs.
        serveSettings();
        OpenBack.reloadMessagesNow();
        idle();
        fire(POLLS_SEND);
        fire(GOALS_SEND); // scheduled again by the start's failed send
        // One successful send of each kind clears the queued rows and resets both failure counters
        // to 0.
        assertFalse(events(pollRows()).contains("level_done"));
        assertTrue(goalRows().isEmpty());
        assertEquals(0, pollFailures());
        assertEquals(0, AppComponents.getInstance().preferences.getLong("LastGoalSentFailCount", 0));
    }

    @Test
    public void uploadsNeedNetworkAndWifiWhenWifiOnly() throws Exception {
        // Turns SdkPollDataWifiOnly on, so uploads need a wifi network.
        serveSettings("\"SdkPollDataWifiOnly\": false", "\"SdkPollDataWifiOnly\": true");
        // On wifi the uploads at start succeed; their count becomes the baseline for the final
        // check.
        network(ConnectivityManager.TYPE_WIFI);
        startSdk();
        OpenBack.logGoal("purchase", 1, 1);
        idle();
        int sent = uploads("/polls").size() + uploads("/goals").size();

        // With no active network the send fails early and logs NO_INTERNET rather than a status
        // code.
        network(null);
        fire(POLLS_SEND);
        assertTrue(events(pollRows()).contains("POLLING_REQUEST_FAIL_NO_INTERNET"));

        // Connected through mobile data, both kinds of send are refused with NO_WIFI.
        network(ConnectivityManager.TYPE_MOBILE);
        fire(POLLS_SEND);
        fire(GOALS_SEND);
        assertTrue(events(pollRows()).containsAll(List.of("POLLING_REQUEST_FAIL_NO_WIFI", "GOALS_REQUEST_FAIL_NO_WIFI")));
        restartProcess();
        startSdk(); // goal logs are queued, but not on wifi
        // The server received nothing new and the goal row is still stored.
        assertEquals(sent, uploads("/polls").size() + uploads("/goals").size());
        assertEquals(1, goalRows().size());
    }

    /**
     * query reads every column as text, so ids and flags are compared as strings such as "101",
     * "0" and "1".
     */
    private static void assertGoal(JsonObject goal, String code, String campaign, String direct, String inTime) {
        assertEquals(code, goal.get("GoalCode").getAsString());
        assertEquals(campaign, goal.get("SdkCampaignId").getAsString());
        assertEquals(direct, goal.get("DirectGoal").getAsString());
        assertEquals(inTime, goal.get("WithinTimeFrame").getAsString());
    }

    /**
     * Searches Robolectric's captured log lines for the "OpenBack" tag for a substring of the
     * message.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenBack")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves muchotaco.json from a folder of this test with the given (regex, replacement) pairs;
     * without pairs, only writes the original file back into that folder.
     */
    private void serveSettings(String... replacements) throws Exception {
        // Every even-indexed entry is a regex for replaceAll, and the next entry is its
        // replacement, in which $ and \ have special meaning; an odd count of entries throws an
        // index error.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/muchotaco.json")), UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replaceAll(replacements[i], replacements[i + 1]);
        }
        Files.write(folder.getRoot().toPath().resolve("muchotaco.json"), json.getBytes(UTF_8));
        // Without pairs the running server is kept, so the rewritten file is served only if an
        // earlier call already moved the server to this folder.
        if (replacements.length > 0) {
            server.stop();
            server = new SdkServer(18089, folder.getRoot());
            server.start();
        }
    }

    private void network(Integer type) {
        // A null type leaves no active network; any other type gives a connected network of that
        // type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Fires the first scheduled alarm whose saved intent has the action, then idles so its work
     * runs. When no such alarm exists the test fails, so each call also asserts that the alarm was
     * set.
     */
    private void fire(String action) throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
                idle();
                return;
            }
        }
        fail("No alarm " + action);
    }

    private static long pollFailures() {
        // Reads failedCount from the JSON kept in the "poll_stats" preference.
        String stats = AppComponents.getInstance().preferences.getString("poll_stats", null);
        return JsonParser.parseString(stats).getAsJsonObject().get("failedCount").getAsLong();
    }

    /** The uploaded JSON files, unzipped. */
    private List<JsonObject> uploads(String path) throws Exception {
        // Collects bodies in the order the server received them, with only exact path matches.
        List<JsonObject> bodies = new ArrayList<>();
        for (SdkServer.Received received : server.getReceived()) {
            if (received.path.equals(path)) {
                // Each body is a zip archive; only its first entry is read, as the JSON upload.
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received.body));
                zip.getNextEntry();
                bodies.add(JsonParser.parseReader(new InputStreamReader(zip, UTF_8)).getAsJsonObject());
            }
        }
        return bodies;
    }

    /** Each poll log's event name, or its step when it is no custom event. */
    private static List<String> events(JsonArray logs) {
        List<String> events = new ArrayList<>();
        for (JsonElement log : logs) {
            String event = log.getAsJsonObject().get("LogEvent").getAsString();
            // Rows with an empty LogEvent report their step, such as POLLING_REQUEST_FAIL_404, so
            // failures and events can be searched in one list.
            events.add(event.isEmpty() ? log.getAsJsonObject().get("MsgTrackingIdStep").getAsString() : event);
        }
        return events;
    }

    private JsonArray pollRows() {
        JsonArray rows = new JsonArray();
        // The log column holds the JSON text of one poll log; ORDER BY id returns the rows in the
        // order they were stored.
        for (JsonObject row : query("openback_polls.db", "SELECT log FROM poll_logs ORDER BY id")) {
            rows.add(JsonParser.parseString(row.get("log").getAsString()));
        }
        return rows;
    }

    private List<JsonObject> goalRows() {
        return query("openback_goals.db", "SELECT * FROM goal_logs ORDER BY id");
    }

    private List<JsonObject> query(String database, String sql) {
        List<JsonObject> rows = new ArrayList<>();
        // Opened read-only; try-with-resources closes the cursor and the database even when an
        // assertion fails later.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read with getString, so numbers come back as decimal text.
                    row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
