/*
 * Robolectric tests of the SDK's public calls end to end. They use alarms fired through shadowed
 * AlarmManager, FCM data maps, a local SdkServer recording posts, and simulated process restarts
 * and reboots. Helpers read scheduled alarm actions by stripping the common action prefix, fire
 * one alarm and wait through idle(), and check the shadow log. Each test reads state back either
 * after idle() drains the worker or after restartProcess(), so assertions see stored data rather
 * than memory only.
 */
package com.belrefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.belrefen.OpenBack;
import com.belrefen.data.PollLogStore;
import com.belrefen.database.GoalLogStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SdkServer;

public class CoreTest extends SdkTestBase {

    /**
     * Prefix shared by every SDK alarm action; helpers strip or add it so tests name actions such
     * as "MESSAGE_LOAD".
     */
    private static final String ACTION = "com.belrefen.action.";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Set<String> scheduledActions() {
        // A TreeSet gives a sorted, duplicate-free set, so comparisons with Set.of do not depend
        // on alarm order.
        Set<String> actions = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().replace(ACTION, ""));
        }
        return actions;
    }

    /** Fires the alarm of an action; the manifest receiver gets it. */
    private void fire(String action) throws Exception {
        // Fires only the first alarm with this action, then idle() lets the worker finish what the
        // receiver started.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(ACTION + action)) {
                alarms().fireAlarm(alarm);
                idle();
                return;
            }
        }
        // The failure message lists the actions that were scheduled, to show which alarm was
        // absent.
        fail("no alarm " + action + " in " + scheduledActions());
    }

    private List<SdkServer.Received> posts(String path) {
        // The server's recorded requests to one path, in the order they arrived.
        return server.getReceived().stream().filter(r -> r.path.equals(path)).toList();
    }

    private static boolean logged(int priority, String text) {
        // True when a log line under the SDK tag has exactly this priority and contains the text;
        // "" matches any message of that priority.
        return ShadowLog.getLogsForTag("OpenBack").stream()
                .anyMatch(item -> item.type == priority && item.msg.contains(text));
    }

    /** JSON written with single quotes. */
    private static String json(String text) {
        // Swaps every single quote for a double quote, so a value with an apostrophe cannot be
        // written this way.
        return text.replace('\'', '"');
    }

    @Test
    public void logLevelHidesMessagesUnderIt() throws Exception {
        // Level INFO (2) hides debug (1) but shows info (2) and error (4); the three calls below
        // produce one message of each.
        OpenBack.initialize(app);
        OpenBack.setDebugLogLevel(OpenBack.LOG_LEVEL_INFO);
        assertEquals(OpenBack.LOG_LEVEL_INFO, OpenBack.getDebugLogLevel());
        OpenBack.logEvent("tap", null);
        OpenBack.handleFcmMessage(Map.of());
        OpenBack.logEvent("", null);
        assertFalse(logged(Log.DEBUG, "Log event tap"));
        assertTrue(logged(Log.INFO, "Handle FCM Message"));
        assertTrue(logged(Log.ERROR, "Event must be set"));

        OpenBack.setDebugLogLevel(OpenBack.LOG_LEVEL_NONE);
        // Cleared after the level change, so the empty check sees only what logEvent writes at
        // LOG_LEVEL_NONE.
        ShadowLog.clear();
        OpenBack.logEvent("", null);
        assertTrue(ShadowLog.getLogsForTag("OpenBack").isEmpty());
    }

    @Test
    public void dispatchRunsEachCommandInOrderOnTheWorker() throws Exception {
        startSdk();
        // The first queued task blocks on this latch for up to 10 seconds. Every later command
        // waits behind it, so nothing below has run until countDown.
        CountDownLatch gate = new CountDownLatch(1);
        AppComponents.getInstance().executor.execute(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // The worker is held: every call returns before its command runs.
        assertTrue(OpenBack.subscribeToTopic("news"));
        OpenBack.resetAll();
        OpenBack.subscribeToTopics(List.of("offers", "deals"));
        OpenBack.unsubscribeFromTopic("deals");
        OpenBack.logGoal("purchase", 1, 9.5);
        OpenBack.logEvent("tap", null);
        OpenBack.signalEvent("level_up", 0);
        OpenBack.cancelEvent("level_up");
        OpenBack.checkMessagesNow();
        OpenBack.reloadMessagesNow();
        OpenBack.refreshFcmToken("token-1");
        OpenBack.handleFcmMessage(Map.of("OpenBack", json(
                "[{'command':'campaigns_add','data':{'campaigns':[{'SdkTrigId':301,'MediaTypeCode':'4'}]}},"
                        + "{'command':'campaigns_show','data':{'ids':[301]}},"
                        + "{'command':'push_message','data':{'id':302,'title':'Hi'}},"
                        + "{'command':'campaigns_cancel','data':{'ids':[302]}},"
                        + "{'command':'campaigns_remove','data':{'ids':[301]}},"
                        + "{'command':'topics_remove','data':{'topics':['none']}}]")));
        // Nothing has run yet: no topic stored and no goal logged.
        assertTrue(OpenBack.getSubscribedTopics().isEmpty());
        assertEquals(0, new GoalLogStore(app).count());

        gate.countDown();
        idle();
        // Shows the commands ran in call order. "news" was cleared by resetAll, then "offers" and
        // "deals" were added and "deals" removed; in any other order the result would differ.
        assertEquals(List.of("offers"), OpenBack.getSubscribedTopics());
        assertEquals(1, new GoalLogStore(app).count());
        // The log text is the assertion message, so a failure shows which error was written.
        assertFalse(ShadowLog.getLogsForTag("OpenBack").toString(), logged(Log.ERROR, ""));
    }

    @Test
    public void resetAllClearsEveryManagersStoredState() throws Exception {
        startSdk();
        OpenBack.subscribeToTopic("news");
        OpenBack.logGoal("purchase", 1, 9.5);
        OpenBack.setCustomSegment(1, "gold");
        idle();
        String username = AppComponents.getUserManager().getUsername();
        // startSdk's check has shown messages, so the inbox and the displayed counter are non-zero
        // before the reset.
        assertTrue(OpenBack.getAppInboxMessageCount() > 0);
        assertTrue(displayedToday() > 0);

        OpenBack.resetAll();
        idle();
        // A restart drops in-memory state, so the checks below see only what resetAll left in
        // storage.
        restartProcess();
        OpenBack.initialize(app);
        // A new username shows the stored user was cleared and generated again on initialize.
        assertNotEquals(username, AppComponents.getUserManager().getUsername());
        assertTrue(OpenBack.getSubscribedTopics().isEmpty());
        assertFalse(OpenBack.areMessagesLoaded());
        assertEquals(0, new GoalLogStore(app).count());
        assertEquals(0, new PollLogStore(app).getCount());
        assertEquals(0, OpenBack.getAppInboxMessageCount());
        assertEquals(0, displayedToday());
        assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
        // 101 is one of the messages startSdk showed.
        assertFalse(AppComponents.getInstance().stateTracker.isActive(101));
        assertNull(OpenBack.getCustomSegment(1));
    }

    private static long displayedToday() {
        JsonObject analytics = JsonParser.parseString(LifecycleManager.getInstance().getAnalyticsJson()).getAsJsonObject();
        // Sums every day of the displayed counter, not only today's entry.
        return analytics.getAsJsonArray("notificationDisplayed").asList().stream().mapToLong(JsonElement::getAsLong).sum();
    }

    @Test
    public void fcmMessageAndTokenReachTheSdk() throws Exception {
        startSdk();
        // A map without the "OpenBack" key is not the SDK's message, so handleFcmMessage returns
        // false.
        assertFalse(OpenBack.handleFcmMessage(Map.of("title", "Hola")));
        assertTrue(OpenBack.handleFcmMessage(Map.of("OpenBack", json(
                "[{'command':'campaigns_add','data':{'campaigns':[{'SdkTrigId':301,'MediaTypeCode':'4'}]}}]"))));
        idle();
        assertNotNull(AppComponents.getCampaignManager().getMessage(301));

        OpenBack.refreshFcmToken("token-2");
        idle();
        List<SdkServer.Received> users = posts("/user");
        // Reads the newest /user post, the registration sent after the token refresh.
        JsonObject registration = JsonParser.parseString(new String(users.get(users.size() - 1).body)).getAsJsonObject();
        assertEquals("token-2", registration.get("PushId").getAsString());
        // After a restart the token must come from storage.
        restartProcess();
        OpenBack.initialize(app);
        assertEquals("token-2", AppComponents.getUserManager().getPushToken());
    }

    @Test
    public void alarmsRunTheirActionsThroughTheManifestReceiver() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are turned off so the load can be checked without a display.
        shadowOf(notifications).setNotificationsEnabled(false);
        // With the server down, startup cannot load messages, leaving the load, check and polls
        // alarms pending.
        server.stop();
        startSdk();
        assertEquals(Set.of("MESSAGE_CHECK", "MESSAGE_LOAD", "POLLS_SEND"), scheduledActions());

        server.start();
        fire("MESSAGE_LOAD");
        assertTrue(OpenBack.areMessagesLoaded());
        // Loaded while notifications were off, so nothing is posted until the check runs below.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        shadowOf(notifications).setNotificationsEnabled(true);
        fire("MESSAGE_CHECK");
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        fire("POLLS_SEND");
        assertEquals(1, posts("/polls").size());
        OpenBack.logGoal("purchase", 1, 9.5);
        idle();
        // GOALS_SEND exists only once a goal has been logged.
        fire("GOALS_SEND");
        assertEquals(1, posts("/goals").size());

        OpenBack.logGoal("purchase", 1, 9.5);
        OpenBack.handleFcmMessage(Map.of("OpenBack", json(
                "[{'command':'campaigns_add','data':{'campaigns':[{'SdkTrigId':301,'TrigActivityEnabled':true}]}}]")));
        idle();
        // stop cancels every alarm; the goal and the activity message added above stay stored for
        // the boot path.
        assertTrue(OpenBack.stop());
        assertTrue(scheduledActions().isEmpty());
        // A reboot loses the alarms and the process; the boot broadcast brings them back, with
        // the goals' send and the repeating check of an activity message.
        restartProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("GOALS_SEND", "MESSAGE_CHECK", "MESSAGE_LOAD", "POLLS_SEND"), scheduledActions());
        // At least one alarm repeats; the comment above ties it to the activity message's check.
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.interval > 0));
        // Exact alarms need their permission from Android 12 on.
        assertTrue(List.of(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains("android.permission.SCHEDULE_EXACT_ALARM"));
        // The boot broadcast is counted once in the lifecycle analytics.
        assertEquals(1, JsonParser.parseString(LifecycleManager.getInstance().getAnalyticsJson())
                .getAsJsonObject().get("bootCount").getAsLong());
    }

    @Test
    public void loadAlarmComesBackWhenNoLoadIsDue() throws Exception {
        // startSdk already loaded messages, so this load is not due, yet firing it must schedule
        // the load alarm again.
        startSdk();
        fire("MESSAGE_LOAD");
        assertTrue(scheduledActions().contains("MESSAGE_LOAD"));
    }
}
