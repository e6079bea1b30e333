/*
 * Drives the SDK end to end inside a JVM test. It starts a local HTTP server on port 18089 that
 * answers from stubs/data, then sets up and starts the SDK on Robolectric's application. It makes
 * the SDK load messages, signal an event, subscribe to a topic, and log an event and a goal, then
 * prints what the SDK stored and posted. Next it fires every alarm the SDK left with the shadow
 * AlarmManager so the pending sends happen, and decodes each request the server got. main runs the
 * test through JUnit so the example works as a plain program, and settle follows each batch of
 * calls because the SDK works on its own thread.
 */
package com.PririLor.MuchoTaco;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belrefen.OpenBack;
import com.belrefen.model.AppInboxMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import standin.SdkServer;

/**
 * The README's example: the app's part of using the SDK, run on Robolectric as the Android host,
 * against the stand-in server of stubs/ serving stubs/data. Run by `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    /**
     * Any failure's stack trace is printed first, and the exit status is 0 only when the test
     * passed, so a scripted run can check the status alone.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ReadmeExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Gives the SDK's worker thread and the main looper time to finish what was asked.
     */
    private static void settle() throws InterruptedException {
        // 30 rounds of 100 ms wait about 3 s in all; each round also idles the main looper so work
        // posted to it runs on this thread.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // Started before the SDK so requests made during start find it listening.
        SdkServer server = new SdkServer(18089, new File("stubs/data"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();

        OpenBack.initialize(app);
        // AppComponents.start refuses to run while the app code is empty, so it is set before
        // start is called.
        OpenBack.setAppCode("MUCHOTACO");
        OpenBack.setAttribute("firstName", "Ana");
        System.out.println("Started: " + OpenBack.start());
        // Lets the work that start queued on the SDK's thread finish before more calls are made.
        settle();

        OpenBack.reloadMessagesNow();
        OpenBack.checkMessagesNow();
        OpenBack.signalEvent("level_up", OpenBack.EVENT_DELAY_MESSAGE_DEFAULT);
        OpenBack.subscribeToTopic("news");
        Map<String, Object> order = new HashMap<>();
        order.put("tacos", 3);
        OpenBack.logEvent("taco_ordered", order);
        OpenBack.logGoal("purchase", 1, 9.5, "EUR");
        settle();

        // Read only after settle, so the printed state reflects the work the calls above queued.
        System.out.println("Messages loaded: " + OpenBack.areMessagesLoaded());
        System.out.println("Attribute firstName: " + OpenBack.getAttributeAsString("firstName"));
        System.out.println("Topics: " + OpenBack.getSubscribedTopics());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("Notifications posted:");
        // Robolectric's shadow keeps every posted notification; each is printed with its title and
        // text extras.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("  " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("Inbox (" + OpenBack.getAppInboxUnreadMessageCount() + " unread):");
        for (AppInboxMessage message : OpenBack.getAppInboxMessages()) {
            System.out.println("  " + message.title + " - " + message.content + " " + message.payload);
        }

        // Time passes: the host fires the SDK's pending alarms, among them the goal and log sends.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing an alarm delivers its broadcast to ActionScheduler.Receiver, which cancels the
        // alarm's intent and runs its action on the SDK's thread; settle afterwards waits for
        // those sends.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        settle();

        System.out.println("Server received:");
        // Each request the server recorded is printed with its path and its decoded body.
        for (SdkServer.Received received : server.getReceived()) {
            System.out.println("  POST " + received.path + " " + describe(received));
        }
        server.stop();
    }

    /**
     * Bodies posted to /user are plain UTF-8 JSON; every other body is read as a zip whose first
     * entry holds a JSON upload. An upload with a Logs member is printed as goal logs. Otherwise
     * each AppMessageDataLogs row adds its MsgTrackingIdStep, followed by "(LogEvent
     * LogEventData)" when LogEvent is not empty. Example: rows with steps A and B, where B logged
     * event e with data d, give "poll logs: A B(e d)".
     */
    private static String describe(SdkServer.Received received) throws Exception {
        if (received.path.equals("/user")) {
            JsonObject user = JsonParser.parseString(new String(received.body, StandardCharsets.UTF_8)).getAsJsonObject();
            return "user " + user.get("Username").getAsString() + ", push token " + user.get("PushId").getAsString();
        }
        JsonObject upload;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received.body))) {
            // Only the first entry is read; readAllBytes then stops at that entry's end.
            zip.getNextEntry();
            upload = JsonParser.parseString(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (upload.has("Logs")) {
            return "goal logs " + upload.get("Logs");
        }
        StringBuilder steps = new StringBuilder("poll logs:");
        for (JsonElement log : upload.getAsJsonArray("AppMessageDataLogs")) {
            JsonObject row = log.getAsJsonObject();
            steps.append(' ').append(row.get("MsgTrackingIdStep").getAsString());
            if (!row.get("LogEvent").getAsString().isEmpty()) {
                steps.append('(').append(row.get("LogEvent").getAsString()).append(' ').append(row.get("LogEventData").getAsString()).append(')');
            }
        }
        return steps.toString();
    }
}
