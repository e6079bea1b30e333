/*
 * Tests the SDK's app inbox through the static OpenBack calls, against an SdkServer that serves
 * edited settings. Each test first calls startWith, which appends extra inbox-enabled messages to
 * the shared settings, serves them from a temporary folder and only then starts the SDK, so the
 * first fetch already sees them. The tests cover listing, counting, read marks, removal, executing
 * a message and the local broadcasts the inbox sends. For read marks and removals, each step is
 * checked after restartProcess plus initialize, which shows the state is kept in storage and not
 * only in memory.
 */
package com.belrefen.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrefen.OpenBack;
import com.belrefen.model.AppInboxMessage;
import com.belrefen.storage.MessageStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SdkServer;

/** Inbox-only 105 of stubs/data ("A coupon for you") and the inbox messages a test adds. */
public class InboxTest extends SdkTestBase {

    /**
     * Gives each test an empty directory that JUnit deletes afterwards, so the edited settings
     * never touch stubs/data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts on stubs/data's settings plus these inbox-enabled pushes: the check at start shows them. */
    private void startWith(String... extra) throws Exception {
        // The shared settings must be a JSON object holding an SdkMessageList array, because the
        // loop below appends to that array.
        JsonObject settings = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/data/muchotaco.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String message : extra) {
            // Wraps each fragment in the defaults: in-app push on, seen-before allowed, media type
            // "4" and inbox on. The fragment's keys come after the defaults, so a repeated key
            // such as MsgAllowedSeenBefore appears later in the text;
            // listsAndCountsFollowTheReadState relies on that to turn it off.
            settings.getAsJsonArray("SdkMessageList").add(JsonParser.parseString("{\"MsgInAppPushEnabled\":true,"
                    + "\"MsgAllowedSeenBefore\":true,\"MediaTypeCode\":\"4\",\"MsgInboxEnabled\":true," + message + "}"));
        }
        // Keeps the file name muchotaco.json so that the server, once pointed at this folder,
        // serves it in place of the shared file.
        Files.write(new File(folder.getRoot(), "muchotaco.json").toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        // The running server is stopped first so that the new one can bind the same port.
        server.stop();
        server = new SdkServer(18089, folder.getRoot());
        server.start();
        // Must come after the restart so the SDK's first settings load reads the edited file.
        startSdk();
    }

    /**
     * Keeps list order, so an assertEquals on the result also checks the order of the messages.
     */
    private static List<String> titles(List<AppInboxMessage> messages) {
        List<String> titles = new ArrayList<>();
        for (AppInboxMessage message : messages) {
            titles.add(message.title);
        }
        return titles;
    }

    /**
     * Together with message 105 from the shared settings, these fragments (ids 106 and 107) build
     * inboxes of two or three messages.
     */
    private static final String TUESDAY = "\"SdkTrigId\":106,\"MsgPushTitle\":\"Taco Tuesday\"";
    private static final String SALSA = "\"SdkTrigId\":107,\"MsgPushTitle\":\"Salsa night\"";

    @Test
    public void listsAndCountsFollowTheReadState() throws Exception {
        // Tuesday is inbox-only and may not be shown again, so the extra check below must not add
        // it a second time; the total stays 2 (105 and 106).
        startWith(TUESDAY + ",\"MsgInboxOnly\":true,\"MsgAllowedSeenBefore\":false");
        OpenBack.checkMessagesNow();
        idle();
        assertEquals("an inbox-only display counts as seen", 2, OpenBack.getAppInboxMessageCount());
        assertEquals(2, OpenBack.getAppInboxUnreadMessageCount());
        List<AppInboxMessage> messages = OpenBack.getAppInboxMessages();
        assertEquals(Arrays.asList("A coupon for you", "Taco Tuesday"), titles(messages));
        assertEquals("{\"coupon\":\"TACO10\"}", messages.get(0).payload);
        assertTrue(messages.get(0).actionable);
        assertTrue(OpenBack.getAppInboxReadMessages().isEmpty());

        // A freshly built message is unknown to the inbox, so marking it returns false and leaves
        // its own read flag unchanged.
        AppInboxMessage stranger = new AppInboxMessage();
        assertFalse(OpenBack.markAppInboxMessageAsRead(stranger));
        assertFalse(stranger.read);
        // Marking message 106 moves it from unread to read: unread drops from 2 to 1 while the
        // total stays 2.
        assertTrue(OpenBack.markAppInboxMessageAsRead(messages.get(1)));
        assertEquals(1, OpenBack.getAppInboxUnreadMessageCount());
        assertEquals(2, OpenBack.getAppInboxMessageCount());
        assertEquals(Collections.singletonList("A coupon for you"), titles(OpenBack.getAppInboxUnreadMessages()));
        assertEquals(Collections.singletonList("Taco Tuesday"), titles(OpenBack.getAppInboxReadMessages()));
    }

    @Test
    public void readMarksAreStored() throws Exception {
        startWith(TUESDAY, SALSA);
        // subList(1, 3) takes indices 1 and 2, that is Tuesday (106) and Salsa (107), and leaves
        // 105 unread.
        assertTrue(OpenBack.markAppInboxMessagesAsRead(OpenBack.getAppInboxMessages().subList(1, 3)));
        restartProcess();
        OpenBack.initialize(app);
        assertEquals(Arrays.asList("Taco Tuesday", "Salsa night"), titles(OpenBack.getAppInboxReadMessages()));

        assertTrue(OpenBack.markAllAppInboxMessagesAsRead());
        restartProcess();
        OpenBack.initialize(app);
        assertEquals(0, OpenBack.getAppInboxUnreadMessageCount());
        assertEquals(3, OpenBack.getAppInboxReadMessages().size());

        // The list is taken once, so both removals below use indices from the original order 105,
        // 106, 107: index 0 is 105 and subList(2, 3) is 107, which leaves only Tuesday.
        List<AppInboxMessage> messages = OpenBack.getAppInboxMessages();
        assertTrue(OpenBack.removeAppInboxMessage(messages.get(0)));
        assertTrue(OpenBack.removeAppInboxMessages(messages.subList(2, 3)));
        restartProcess();
        OpenBack.initialize(app);
        assertEquals(Collections.singletonList("Taco Tuesday"), titles(OpenBack.getAppInboxMessages()));
        // Checked without a restart: removing everything shows at once in the count.
        assertTrue(OpenBack.removeAllAppInboxMessages());
        assertEquals(0, OpenBack.getAppInboxMessageCount());
    }

    @Test
    public void executeRunsTheMessageAndMarksItRead() throws Exception {
        // Registers a launcher activity with the shadow package manager; executing a message is
        // expected to start exactly this component.
        ComponentName main = new ComponentName(app.getPackageName(), "com.PririLor.MuchoTaco.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        startWith();
        // Only message 105 is in the inbox here; showing it in the inbox records no click.
        assertEquals("the inbox-only display is no click", 0, new MessageStore(app).getDisplayStats(105).clickCount);

        // One call does three things: the click count goes from 0 to 1, the launcher starts with
        // the message payload as an extra, and the only message becomes read, so unread is 0.
        assertTrue(OpenBack.executeAppInboxMessage(OpenBack.getAppInboxMessages().get(0)));
        assertEquals(1, new MessageStore(app).getDisplayStats(105).clickCount);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals("{\"coupon\":\"TACO10\"}", started.getStringExtra(OpenBack.OPENBACK_PAYLOAD_EXTRA));
        assertEquals(0, OpenBack.getAppInboxUnreadMessageCount());
        assertEquals(1, OpenBack.getAppInboxReadMessages().size());
    }

    @Test
    public void addReadAndExpiryAreBroadcast() throws Exception {
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each broadcast as "event unread-count"; -1 stands for a missing count
                // extra.
                events.add(intent.getStringExtra(OpenBack.APP_INBOX_EVENT_EXTRA) + " " + intent.getLongExtra(OpenBack.APP_INBOX_UNREAD_EXTRA, -1));
            }
        }, new IntentFilter(OpenBack.APP_INBOX_ACTION));
        // 107 expired in 2023.
        startWith(TUESDAY, SALSA + ",\"MsgExpireEpoch\":1700000000,\"MsgExpireIsGmt\":true");
        // 107 is missing from the list because its expiry time has already passed.
        assertEquals(Arrays.asList("A coupon for you", "Taco Tuesday"), titles(OpenBack.getAppInboxMessages()));

        OpenBack.markAppInboxMessageAsRead(OpenBack.getAppInboxMessages().get(0));
        idle();
        // assertEquals compares the whole list, so any extra, missing or reordered broadcast fails
        // the test. The last entry shows that reading 105 leaves one of the two messages unread.
        assertEquals(Arrays.asList(OpenBack.APP_INBOX_MESSAGE_ADDED + " 1", OpenBack.APP_INBOX_MESSAGE_ADDED + " 2",
                OpenBack.APP_INBOX_MESSAGE_EXPIRED + " 2", OpenBack.APP_INBOX_MESSAGE_ADDED + " 2",
                OpenBack.APP_INBOX_MESSAGE_READ + " 1"), events);
    }
}
