/*
 * Tests when the SDK loads, shows, schedules and holds back messages. It covers the settings file
 * chosen by app code and COPPA, checks with title templates, events, custom segments, topics, push
 * commands, phone calls, global caps, night time, per-message limits and trigger delays. serve
 * writes a settings JSON into a temporary folder and moves the SdkServer there on first use. add
 * and push feed campaign commands through handleFcmMessage. shown and isShown read Robolectric's
 * notification manager, where notification ids equal message ids, and alarmFor finds an alarm by
 * the message id it carries. Tests that change the default time zone rely on restoreZone to reset
 * it.
 */
package com.belrefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.belrefen.OpenBack;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.SdkServer;

public class MessagesTest extends SdkTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the test instance is built, before any test changes the zone; without
     * restoreZone later tests in the same JVM would run on a shifted local clock.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void reloadMessagesNowLoadsTheAppCodeSettingsFile() throws Exception {
        // Two files with different app codes are served; only message 12 from the MUCHOTACO file
        // is expected to load, so the file selection follows the app code.
        serve("muchotaco_android", "OTHER", "", msg(11, ""));
        serve("muchotaco", "MUCHOTACO", "", msg(12, ""));
        OpenBack.initialize(app);
        OpenBack.setCOPPACompliant(true);
        startSdk();
        assertNull(messages().getMessage(11));
        assertNotNull(messages().getMessage(12));

        // Puts the banner under assets/ in the served folder so that message 14's URL resolves.
        Files.copy(new File("stubs/data/assets/banner.png").toPath(), tmp.newFolder("assets").toPath().resolve("banner.png"));
        // Once a _coppa file exists for a COPPA-compliant user, a reload is expected to switch to
        // it: 12 goes, 14 arrives with its "idm" asset downloaded, and SdkAppId becomes 7.
        serve("muchotaco_coppa", "MUCHOTACO", "'SdkAppId':7", msg(14, "'MediaTypeCode':'5','MsgInteractiveDisplayTypeId':2,"
                + "'MsgInteractiveDisplayUrl':'http://127.0.0.1:18089/assets/banner.png'"));
        OpenBack.reloadMessagesNow();
        idle();
        assertNull(messages().getMessage(12));
        assertNotNull(messages().getMessage(14));
        assertTrue(messages().getAssetFile(14, "idm").exists());
        assertEquals(7, AppComponents.getInstance().settings.SdkAppId);
        assertTrue(OpenBack.areMessagesLoaded());

        // With the server stopped, the reload fails but keeps the loaded messages, and the stats
        // record one failed load.
        server.stop();
        OpenBack.reloadMessagesNow();
        idle();
        assertNotNull(messages().getMessage(14));
        assertTrue(AppComponents.getInstance().preferences.getString("message_stats", "").contains("\"lastMessageLoadFailCount\":1"));
    }

    @Test
    public void checkMessagesNowDisplaysTheMessagesThatPassWithTheirTemplates() throws Exception {
        // Notifications are off during start, so the first check shows nothing and the explicit
        // check below does the showing.
        shadowOf(notifications()).setNotificationsEnabled(false);
        startSdk();
        assertEquals("[]", shown());
        shadowOf(notifications()).setNotificationsEnabled(true);
        OpenBack.setAttribute("firstName", "Ana");
        OpenBack.checkMessagesNow();
        idle();
        assertEquals("[101, 102, 103]", shown());
        // The title template is filled from the "firstName" attribute set before the check.
        assertEquals("Hola Ana", title(101));
        assertEquals("OpenBack", shadowOf(notifications()).getNotification(101).getChannelId());
    }

    @Test
    public void signalEventShowsOrSchedulesItsMessagesAndCancelEventCancelsThem() throws Exception {
        startSdk();
        // Message 301 waits for "dance", with a default delay of 120 seconds.
        add(msg(301, "'TrigEventTypeEnabled':true,'TrigEventTypeName':'dance','TrigEventTypeDefaultDelay':120"));
        assertEquals("[101, 102, 103]", shown());
        // "level_up" shows message 104 from the shared settings at once; "dance" with the default
        // delay only schedules an alarm for 301.
        OpenBack.signalEvent("level_up", OpenBack.EVENT_DELAY_MESSAGE_DEFAULT);
        OpenBack.signalEvent("dance", OpenBack.EVENT_DELAY_MESSAGE_DEFAULT);
        idle();
        assertEquals("[101, 102, 103, 104]", shown());
        assertNotNull(alarmFor(301));
        // Cancelling the event removes the pending alarm of 301.
        OpenBack.cancelEvent("dance");
        idle();
        assertNull(alarmFor(301));

        // A delay of 0 shows 301 at once instead of scheduling it.
        OpenBack.signalEvent("dance", 0);
        idle();
        assertEquals("[101, 102, 103, 104, 301]", shown());
        assertTrue("the periodic check is set again", isScheduled("MESSAGE_CHECK"));
    }

    @Test
    public void setCustomSegmentStoresTheValueAndRunsACheck() throws Exception {
        startSdk();
        add(msg(401, "'TrigCustomSegmentEnabled':true,'TrigCustomSegments':{'3':'gold'}"));
        // Indexes 0 and 11 are rejected with false and trigger nothing; index 3 is accepted and
        // its match shows 401.
        assertFalse(OpenBack.setCustomSegment(0, "gold"));
        assertFalse(OpenBack.setCustomSegment(11, "gold"));
        assertFalse(isShown(401));
        assertTrue(OpenBack.setCustomSegment(3, "gold"));
        idle();
        assertTrue(isShown(401));

        // Long and double values are stored too; the restart plus initialize proves each one comes
        // back with its own type.
        assertTrue(OpenBack.setCustomSegment(4, 7L));
        assertTrue(OpenBack.setCustomSegment(5, 2.5));
        restartProcess();
        OpenBack.initialize(app);
        assertEquals("gold", OpenBack.getCustomSegmentAsString(3));
        assertEquals(7L, OpenBack.getCustomSegmentAsLong(4));
        assertEquals(2.5, OpenBack.getCustomSegmentAsDouble(5), 0);
        OpenBack.removeAllCustomSegments();
        assertNull(OpenBack.getCustomSegment(3));
    }

    @Test
    public void topicsLoadTheirMessagesAndUnsubscribingRemovesThem() throws Exception {
        startSdk();
        // Subscribing as "News" is found by "news", and the topic's message 201 is loaded and
        // shown.
        OpenBack.subscribeToTopic("News");
        idle();
        assertTrue(OpenBack.isSubscribedToTopic("news"));
        assertNotNull(messages().getMessage(201));
        assertTrue(isShown(201));
        // Unsubscribing removes both the topic's message and its notification.
        OpenBack.unsubscribeFromTopic("news");
        idle();
        assertEquals(Collections.emptyList(), OpenBack.getSubscribedTopics());
        assertNull(messages().getMessage(201));
        assertFalse(isShown(201));

        OpenBack.subscribeToTopics(Arrays.asList("news", "sports"));
        idle();
        // Topics are listed in the order they were subscribed.
        assertEquals(Arrays.asList("news", "sports"), OpenBack.getSubscribedTopics());
        assertNotNull(messages().getMessage(201));
        OpenBack.unsubscribeFromTopics(Collections.singletonList("sports"));
        idle();
        assertEquals(Collections.singletonList("news"), OpenBack.getSubscribedTopics());
        OpenBack.unsubscribeFromAllTopics();
        idle();
        assertEquals(Collections.emptyList(), OpenBack.getSubscribedTopics());
        assertNull(messages().getMessage(201));
    }

    @Test
    public void pushCommandsAddCancelShowRemoveAndDisplayMessages() throws Exception {
        startSdk();
        OpenBack.setAttribute("firstName", "Ana");
        add(msg(601, ""));
        assertTrue(isShown(601));
        // Data that is not an object with ids changes nothing; push still asserts that the message
        // was handled.
        push("campaigns_cancel", "'garbage'");
        push("campaigns_remove", "'garbage'");
        assertTrue(isShown(601));
        // Cancel hides the notification but keeps the message, so show can display it again;
        // remove deletes the message itself.
        push("campaigns_cancel", "{'ids':[601]}");
        assertFalse(isShown(601));
        push("campaigns_show", "{'ids':[601]}");
        assertTrue(isShown(601));
        push("campaigns_remove", "{'ids':[601]}");
        assertNull(messages().getMessage(601));
        assertEquals("[101, 102, 103]", shown());
        // A direct push message also fills its title template from attributes.
        push("push_message", "{'id':700,'title':'Hi {{firstName}}','body':'Now'}");
        assertEquals("Hi Ana", title(700));
    }

    @Test
    public void anEndedIncomingCallRunsACheck() throws Exception {
        shadowOf(notifications()).setNotificationsEnabled(false);
        startSdk();
        shadowOf(notifications()).setNotificationsEnabled(true);
        // Outgoing call, then off-hook, then idle: outgoing calls are off in the settings, so this
        // runs no check.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("outgoing calls are off in muchotaco.json", "[]", shown());
        // Ringing followed by idle is an incoming call that ended; it runs a check and shows the
        // shared settings' messages.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("[101, 102, 103]", shown());
        assertTrue("the periodic check is set again", isScheduled("MESSAGE_CHECK"));
    }

    // Rules of the checks ==========================================================================

    @Test
    public void eachGlobalLimitHoldsBackTheNextMessage() throws Exception {
        // UTC makes local days match UTC days, which the later change of zone depends on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        String[] limits = {"'SdkMaxMessagesPerDay':1", "'SdkMaxMessagesPerWeek':1", "'SdkMaxMessagesPerMonth':1",
                "'SdkMaxMessagesPerYear':1", "'SdkMinTimeBetweenNotifications':60"};
        for (int i = 0; i < limits.length; i++) {
            // Each round serves only its own message with one cap set to 1, or a 60-second gap
            // between notifications.
            serve("muchotaco", "MUCHOTACO", limits[i], msg(510 + i, ""));
            if (i == 0) {
                startSdk();
            } else {
                // Later rounds reset and reload, so each new cap starts from no displays while the
                // message of the round before is gone.
                OpenBack.resetAll();
                OpenBack.reloadMessagesNow();
                idle();
            }
            // The second message of a round comes right after the first, so the cap of 1 or the
            // 60-second gap holds it back.
            add(msg(520 + i, ""));
            assertTrue(limits[i], isShown(510 + i) && !isShown(520 + i));
            if (i == 0) {
                // Another day lifts the day's cap.
                int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
                // Moves the local date away from today's UTC date. For example, at 09:00 UTC a
                // -12h zone gives 21:00 of the previous day, and at 15:00 UTC a +13h zone gives
                // 04:00 of the next day.
                TimeZone.setDefault(new SimpleTimeZone((utcHour < 11 ? -12 : 13) * 3600000, "other day"));
                OpenBack.checkMessagesNow();
                idle();
                assertTrue(isShown(520));
            }
        }
    }

    @Test
    public void coppaAndNightTimeAcrossMidnightHoldBackChecks() throws Exception {
        serve("muchotaco", "MUCHOTACO", "'SdkCoppaEnabled':true,'SdkNightTimeEnabled':true,"
                + "'SdkNightTimeStartTime':'22:00','SdkNightTimeEndTime':'06:00'", msg(1, ""));
        // Noon is outside the night window, so only COPPA can hold the message back at start.
        setLocalTime(12);
        startSdk();
        assertFalse("user is not COPPA compliant", isShown(1));
        OpenBack.setCOPPACompliant(true);
        // The window 22:00–06:00 wraps past midnight: 23:00 and 05:00 fall inside and are held
        // back, and only 07:00 shows the message.
        for (int hour : new int[]{23, 5, 7}) {
            setLocalTime(hour);
            OpenBack.checkMessagesNow();
            idle();
            assertEquals("at " + hour + ":00", hour == 7, isShown(1));
        }
    }

    @Test
    public void aMessageUsageLimitsHoldItBack() throws Exception {
        startSdk();
        // Each message carries one limit; on first display none of them is reached yet, so all six
        // show.
        add(msg(31, "'MsgSeenBeforeMaxNumberClicked':1"), msg(32, "'MsgClickedBeforeMinTimePeriodInSeconds':3600"),
                msg(33, "'MsgSeenBeforeMaxNumberClicked':2"), msg(34, "'MsgAllowedSeenBefore':false"),
                msg(35, "'MsgSeenBeforeMaxNumberDisplay':1"), msg(36, "'MsgSeenBeforeMinTimePeriodInSeconds':3600"));
        assertEquals("[31, 32, 33, 34, 35, 36, 101, 102, 103]", shown());
        // A display is no click: only the taps count for the click limits.
        for (int id : new int[]{31, 32, 33}) {
            shadowOf(notifications()).getNotification(id).contentIntent.send();
        }
        idle();
        push("campaigns_cancel", "{'ids':[]}");
        OpenBack.checkMessagesNow();
        idle();
        // After one tap each: 31 reached its one click, 32 was clicked within the hour, 34 may not
        // be seen again, 35 reached its one display and 36 was seen within the hour. 33 allows two
        // clicks and has had one.
        assertEquals("[33, 101, 102, 103]", shown());
    }

    @Test
    public void triggersMatchEventNamesAndCustomSegmentConditions() throws Exception {
        startSdk();
        OpenBack.setAttribute("tier", "gold");
        OpenBack.setCustomSegment(1, "gold");
        OpenBack.setCustomSegment(2, 5L);
        // 41 matches because the {{tier}} template resolves to gold and "5" equals the long 5.
        add(msg(41, "'TrigCustomSegmentEnabled':true,'TrigCustomSegments':{'1':'{{tier}}','2':'5'}"),
                msg(42, "'TrigCustomSegmentEnabled':true,'TrigCustomSegments':{'1':'gold','3':'x'}"),
                msg(43, "'TrigEventTypeEnabled':true,'TrigEventTypeName':'Win'"),
                msg(44, "'TrigEventTypeEnabled':true,'TrigEventTypeName':'win','TrigCustomSegmentEnabled':true,'TrigCustomSegments':{'2':'5.0'}"));
        // Expected result: 42 waits for segment 3, which was never set; 43's "Win" does not match
        // "win"; and 44 matches, with "5.0" equal to 5.
        OpenBack.signalEvent("win", 0);
        idle();
        assertEquals("[41, 44, 101, 102, 103]", shown());
    }

    @Test
    public void delayIsMinutesAfterTheEventWhenEnabledElseTheEventDefaultInSeconds() throws Exception {
        startSdk();
        String event = "'TrigEventTypeEnabled':true,'TrigEventTypeName':'go','TrigEventTypeDefaultDelay':120";
        add(msg(51, event), msg(52, event + ",'TrigDelayEnabled':true,'TrigDelayMinsAfterEvent':5"));
        // Both delays are measured from this one time, with two seconds of tolerance.
        long now = System.currentTimeMillis();
        OpenBack.signalEvent("go", OpenBack.EVENT_DELAY_MESSAGE_DEFAULT);
        idle();
        // 51 uses the event default of 120 seconds; 52 uses its own 5 minutes, that is 300
        // seconds.
        assertEquals(120, (alarmFor(51).triggerAtTime - now) / 1000.0, 2);
        assertEquals(300, (alarmFor(52).triggerAtTime - now) / 1000.0, 2);

        // A delay given with the event takes the place of the event default only.
        OpenBack.cancelEvent("go");
        OpenBack.signalEvent("go", 30);
        idle();
        assertEquals(30, (alarmFor(51).triggerAtTime - now) / 1000.0, 2);
        assertEquals(300, (alarmFor(52).triggerAtTime - now) / 1000.0, 2);
    }

    // Helpers ======================================================================================

    /**
     * Serves name.json from a temporary folder: settings of appCode, with high caps unless
     * overridden, and these messages.
     */
    private void serve(String name, String appCode, String settings, String... messages) throws Exception {
        // Only the first call moves the server to the temporary folder; later calls just write
        // files, which the running server then serves.
        if (served == null) {
            server.stop();
            server = new SdkServer(18089, tmp.getRoot());
            server.start();
            served = tmp.getRoot();
        }
        // Caps of 100 keep the global limits out of the way. A settings string naming a cap
        // repeats that key after the default, and eachGlobalLimitHoldsBackTheNextMessage expects
        // the later value to hold.
        String json = "{'SdkAppCode':'" + appCode + "','SdkMaxMessagesPerDay':100,'SdkMaxMessagesPerWeek':100,"
                + "'SdkMaxMessagesPerMonth':100,'SdkMaxMessagesPerYear':100," + (settings.isEmpty() ? "" : settings + ",")
                + "'SdkMessageList':[" + String.join(",", messages) + "]}";
        // Single quotes become double quotes, so no value written through these helpers can
        // contain an apostrophe.
        Files.write(new File(tmp.getRoot(), name + ".json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * Stays null until serve first moves the server.
     */
    private File served;

    private static String msg(long id, String fields) {
        // The title "M" plus the id, with in-app push on and repeats allowed, makes a message that
        // a check shows unless extra fields hold it back.
        return "{'SdkTrigId':" + id + ",'MsgInAppPushEnabled':true,'MsgAllowedSeenBefore':true,'MediaTypeCode':'4',"
                + "'MsgPushTitle':'M" + id + "'" + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    private static void add(String... messages) throws Exception {
        push("campaigns_add", "{'campaigns':[" + String.join(",", messages) + "]}");
    }

    private static void push(String command, String data) throws Exception {
        // Wraps one command in the array that the "OpenBack" entry of a push expects.
        String value = "[{'command':'" + command + "','data':" + data + "}]";
        // Asserts the push was handled, then idles so that its work finishes before the caller
        // checks anything.
        assertTrue(OpenBack.handleFcmMessage(Collections.singletonMap("OpenBack", value.replace('\'', '"'))));
        idle();
    }

    private static MessageManager messages() {
        return AppComponents.getCampaignManager();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String shown() {
        List<Integer> ids = new ArrayList<>();
        // Sorted ids as text such as "[101, 102, 103]", so the order of display does not matter.
        for (StatusBarNotification notification : notifications().getActiveNotifications()) {
            ids.add(notification.getId());
        }
        Collections.sort(ids);
        return ids.toString();
    }

    private boolean isShown(long id) {
        return shadowOf(notifications()).getNotification((int) id) != null;
    }

    private String title(long id) {
        return String.valueOf(shadowOf(notifications()).getNotification((int) id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private boolean isScheduled(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Takes a bare action name and adds the SDK's action prefix.
            if (("com.belrefen.action." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    private ScheduledAlarm alarmFor(long id) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms without the extra read as 0; the first alarm carrying the id is returned, or
            // null if none does.
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("com.belrefen.extra.MESSAGE_ID_EXTRA", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Idles so that the receivers and any check they start have finished before the test goes
        // on.
        idle();
    }

    private void callState(String state) throws Exception {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /**
     * Makes the local time hour:00 by choosing the default time zone's offset.
     */
    private static void setLocalTime(int hour) {
        long day = 86400000L;
        // Picks the zone offset that makes local time exactly hour:00 now. For example, at 15:30
        // UTC and hour 5, floorMod gives 13.5h, which is over half a day, so it becomes -10.5h,
        // and 15:30 minus 10:30 is 05:00.
        long offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }
}
