/*
 * Robolectric tests of how messages are shown, tapped, dismissed, expired and counted. Messages
 * arrive through FCM "campaigns_add" or "push_message" commands. Results are read from shadowed
 * notifications and alarms, the poll log database queried directly, and the lifecycle analytics
 * JSON. settle() drains the main looper first so broadcasts reach the receiver, then the worker.
 * restartProcess checks that stored state survives.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.OpenBack;
import com.belrefen.activity.OpenBackIamActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;

/** After startSdk, a check has shown 101 ("Hola"), 102 ("Today's offer") and 103 ("New menu"). */
public class DisplayTest extends SdkTestBase {

    /**
     * A page on the local test server, used as a message URL and as the expected browser and
     * WebView target.
     */
    private static final String PAGE = "http://127.0.0.1:18089/offers.html";
    /**
     * Fields of message 301 delayed 5 minutes after its event on channel "later"; it is shown only
     * when its NOTIFICATION_SHOW alarm fires.
     */
    private static final String LATER = "\"SdkTrigId\":301,\"TrigDelayEnabled\":true,\"TrigDelayMinsAfterEvent\":5,"
            + "\"MsgChannel\":\"later\",\"MsgPushTitle\":\"Later\"";

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private Notification posted(String title) {
        // First notification whose title extra matches, or null when none is posted.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The alarm of this action, such as NOTIFICATION_SHOW for a delayed message. */
    private ScheduledAlarm alarm(String action) {
        // First scheduled alarm whose saved intent has the prefixed action, or null.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (("com.belrefen.action." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private ScheduledAlarm showAlarm() {
        return alarm("NOTIFICATION_SHOW");
    }

    /** The tracking id of the poll log of this step for this message, or null when none is stored. */
    private String trackingId(String step, long messageId) {
        // Opens the poll database directly, bypassing the SDK, and matches the log JSON text. The
        // pattern needs the step field to appear before the SdkTrigId field, with the id stored as
        // a string.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("openback_polls.db").getPath(), null, 0);
        try (Cursor cursor = db.rawQuery("SELECT log FROM poll_logs WHERE log LIKE ?", new String[]{
                "%\"MsgTrackingIdStep\":\"" + step + "\"%\"SdkTrigId\":\"" + messageId + "\"%"})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            JsonElement id = JsonParser.parseString(cursor.getString(0)).getAsJsonObject().get("MsgTrackingId");
            // "" when the log row has no MsgTrackingId, as opposed to null when there is no row;
            // logged treats both as present.
            return id == null ? "" : id.getAsString();
        } finally {
            db.close();
        }
    }

    private boolean logged(String step, long messageId) {
        return trackingId(step, messageId) != null;
    }

    /** Today's count of one of LifecycleManager's notification counters. */
    private static long counted(String key) {
        JsonObject json = JsonParser.parseString(LifecycleManager.getInstance().getAnalyticsJson()).getAsJsonObject();
        // Each counter is an array indexed by day, and sessionDay picks today's slot.
        return json.getAsJsonArray(key).get(json.get("sessionDay").getAsInt()).getAsLong();
    }

    private String messageStats() {
        // The raw stored JSON of the display counters, read without the SDK's parsing.
        return app.getSharedPreferences("openback", 0).getString("message_stats", "");
    }

    private void push(String command, String data) throws Exception {
        // A one-command array under the "OpenBack" key, followed by idle() so the command has run
        // before the next line.
        OpenBack.handleFcmMessage(Collections.singletonMap("OpenBack", "[{\"command\":\"" + command + "\",\"data\":" + data + "}]"));
        idle();
    }

    private void addMessage(String fields) throws Exception {
        // Defaults every test message needs to be shown: in-app push enabled, allowed if seen
        // before, and media type "4". The fields after them add to these keys, and a repeated key
        // such as MediaTypeCode in the in-app test follows them in the JSON.
        push("campaigns_add", "{\"campaigns\":[{\"MsgInAppPushEnabled\":true,\"MsgAllowedSeenBefore\":true,"
                + "\"MediaTypeCode\":\"4\"," + fields + "}]}");
    }

    /** Delivers the broadcasts sent (the receiver may build a new AppComponents) and waits. */
    private void settle() throws Exception {
        // The main looper runs first so sent broadcasts reach the receiver, then idle() drains the
        // work it queued.
        shadowOf(Looper.getMainLooper()).idle();
        idle();
    }

    private void tap(String title) throws Exception {
        // The notification must be posted, or posted returns null and this throws.
        posted(title).contentIntent.send();
        settle();
    }

    private void installActivity(String name, String action, String category, String scheme) {
        ComponentName component = new ComponentName(app.getPackageName(), name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // Registers the activity and its filter in the shadow PackageManager, so intents of that
        // action resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void tapExecutesTheMessageAndIsCounted() throws Exception {
        // The browser makes an http view intent resolvable, and the launcher activity gives
        // getLaunchIntentForPackage a target for payload delivery.
        installActivity("com.PririLor.MuchoTaco.Browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
        installActivity("com.PririLor.MuchoTaco.Main", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        startSdk();
        // Push type "2" with an inbox payload; its tap should hand the payload to the app's launch
        // activity.
        addMessage("\"SdkTrigId\":302,\"MsgPushType\":\"2\",\"MsgInboxPayload\":\"{\\\"coupon\\\":\\\"X\\\"}\",\"MsgPushTitle\":\"Coupon\"");

        tap("Today's offer");
        Intent started = shadowOf(app).getNextStartedActivity();
        // Tapping 102, shown by startSdk, opens its page as a view intent.
        assertEquals(Intent.ACTION_VIEW + " " + PAGE, started.getAction() + " " + started.getDataString());
        tap("Coupon");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.PririLor.MuchoTaco.Main", started.getComponent().getClassName());
        // The payload string reaches the launch activity unchanged under the SDK's extra key.
        assertEquals("{\"coupon\":\"X\"}", started.getStringExtra(OpenBack.OPENBACK_PAYLOAD_EXTRA));
        // An in-app message's tap: inAppScreenShowsTheMessageOrItsPage.
        assertEquals(2, counted("notificationClicked"));
        // The display and click logs of 102 must share one non-empty tracking id, tying the click
        // to the display.
        String displayed = trackingId("NOTIFICATION_DISPLAYED", 102);
        assertFalse(displayed.isEmpty());
        assertEquals(displayed, trackingId("NOTIFICATION_CLICKED", 102));
        // The tapped notification is removed.
        assertNull(posted("Today's offer"));
    }

    @Test
    public void dismissalAndExpiryAreCounted() throws Exception {
        startSdk();
        // Expired in 2023: not posted.
        addMessage("\"SdkTrigId\":304,\"MsgExpireEpoch\":1700000000,\"MsgExpireIsGmt\":true,\"MsgPushTitle\":\"Gone\"");
        assertNull(posted("Gone"));
        // The expired message is never posted but is logged as failed.
        assertTrue(logged("NOTIFICATION_FAILED", 304));
        // Swiping "Hola" away sends its delete intent, which is counted as a dismissal.
        posted("Hola").deleteIntent.send();
        settle();
        assertEquals(1, counted("notificationDismissed"));

        // A pushed message's expireIn sets the alarm that removes its notification then.
        push("push_message", "{\"id\":9,\"title\":\"Brief\",\"expireIn\":1}");
        ScheduledAlarm expiry = alarm("NOTIFICATION_EXPIRE");
        // expireIn 1 gives an alarm about 1000 ms ahead, allowing 1000 ms either way for the time
        // taken since the push.
        assertEquals(1000, expiry.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Sleeps past the expiry so the firing happens after that moment.
        Thread.sleep(1100);
        shadowOf(alarms()).fireAlarm(expiry);
        settle();
        assertNull(posted("Brief"));
        assertEquals(1, counted("notificationExpired"));

        // Counts stored on this day a year ago are not today's after a launch.
        SharedPreferences prefs = app.getSharedPreferences("openback", 0);
        // Moves the stored session back one year with the day unchanged; commit writes it at once,
        // before the restart reads it.
        JsonObject stored = JsonParser.parseString(prefs.getString("lifecycle", "")).getAsJsonObject();
        stored.addProperty("sessionYear", stored.get("sessionYear").getAsInt() - 1);
        prefs.edit().putString("lifecycle", stored.toString()).commit();
        restartProcess();
        OpenBack.initialize(app);
        // On launch the SDK sees a different year and resets the counts, so today's expired count
        // is 0.
        assertEquals(0, counted("notificationExpired"));
    }

    @Test
    public void inAppScreenShowsTheMessageOrItsPage() throws Exception {
        startSdk();
        // Opens the in-app screen directly for 103, one of the messages startSdk showed.
        Intent intent = new Intent(app, OpenBackIamActivity.class).putExtra("com.belrefen.extra.MESSAGE_ID_EXTRA", 103L);
        OpenBackIamActivity activity = Robolectric.buildActivity(OpenBackIamActivity.class, intent).setup().get();
        // The screen's first child holds, in order, title, body, image and exit button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("New menu", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Try our new salsa verde tacos", ((TextView) layout.getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) layout.getChildAt(2)).getDrawable());
        assertTrue(logged("IDM_DISPLAYED", 103));
        // Clicking the exit button logs the exit and closes the screen.
        layout.getChildAt(3).performClick();
        assertTrue(logged("IDM_EXIT_BUTTON_CLICKED", 103));
        assertTrue(activity.isFinishing());

        // Media type "5" with display type 1 and a URL: the screen shows the page instead of text.
        addMessage("\"SdkTrigId\":303,\"MediaTypeCode\":\"5\",\"MsgInteractiveDisplayTypeId\":1,"
                + "\"MsgInteractiveDisplayTitle\":\"Web\",\"MsgInteractiveDisplayUrl\":\"" + PAGE + "\"");
        tap("Web");
        // Built from the intent the tap started, so it carries 303's id.
        activity = Robolectric.buildActivity(OpenBackIamActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView loaded the message's URL.
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void delayedMessageIsScheduledAgainAfterReboot() throws Exception {
        startSdk();
        addMessage(LATER);
        // Cancels every alarm, both in the AlarmManager and the PendingIntent itself, and clears
        // notifications, as a reboot would.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            alarms().cancel(alarm.operation);
            alarm.operation.cancel();
        }
        notifications().cancelAll();
        restartProcess();
        // The boot receiver must schedule the delayed show alarm again from stored messages.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        shadowOf(alarms()).fireAlarm(showAlarm());
        settle();
        // The delayed message is posted on the channel named by its MsgChannel.
        assertEquals("later", posted("Later").getChannelId());
        // The notifications the reboot removed are shown again by the next check.
        shadowOf(alarms()).fireAlarm(alarm("MESSAGE_CHECK"));
        settle();
        assertNotNull(posted("Hola"));
    }

    @Test
    public void pushedMessageIsNotCappedAndItsTapWorksAfterRestart() throws Exception {
        installActivity("com.PririLor.MuchoTaco.Browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
        startSdk();
        push("push_message", "{\"id\":9,\"title\":\"Flash\",\"body\":\"Half price\",\"url\":\"" + PAGE + "\"}");
        assertEquals("Half price", posted("Flash").extras.getString(Notification.EXTRA_TEXT));
        // 4 displayed means startSdk's 3 messages plus the pushed one.
        assertEquals(4, counted("notificationDisplayed"));
        // The stored daily count stays 3, so the pushed message does not count toward the daily
        // cap.
        assertTrue(messageStats().contains("\"currentDayCount\":3"));

        // After a restart the notification's tap must still open the page, so the tap handling
        // reads what it needs from storage.
        restartProcess();
        tap("Flash");
        assertEquals(PAGE, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
