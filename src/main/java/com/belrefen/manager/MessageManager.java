/*
 * Picks which stored campaign messages to show, and shows them. loadMessages downloads settings
 * files for the app code and for each subscribed topic. storeMessages writes their message lists
 * and asset records into the MessageStore, and finishLoad recomputes the combined sensor mask.
 * When a call ends or a signal event arrives, checkMessages samples Signals with that mask,
 * applies global gates (COPPA, night time, period caps, minimum gap) and per-message filters, then
 * passes what is left to scheduleOrDisplay. That step either hands a record to the state tracker
 * or shows an inbox entry, notification or in-app screen. Display counters, load dates, topics and
 * the sensor mask are kept in fields that are written back to preferences after they change.
 */
package com.belrefen.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.belrefen.OpenBack;
import com.belrefen.activity.OpenBackIamActivity;
import com.belrefen.helper.FileDownloader;
import com.belrefen.helper.MessageTriggerMatcher;
import com.belrefen.model.AppInboxMessage;
import com.belrefen.model.AppMessage;
import com.belrefen.model.AppSettings;
import com.belrefen.model.CallInfo;
import com.belrefen.model.Command;
import com.belrefen.model.DebugSettings;
import com.belrefen.model.EventCommand;
import com.belrefen.model.MessageRecord;
import com.belrefen.model.Signals;
import com.belrefen.storage.MessageStore;
import com.belrefen.util.DateUtils;
import com.belrefen.util.DeviceUtils;
import com.belrefen.util.IoUtils;
import com.belrefen.util.JsonUtils;
import com.belrefen.util.Logger;
import com.belrefen.util.NotificationHelper;
import com.belrefen.util.PreferenceStore;
import com.belrefen.util.TemplateUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Engine for Message campaign management
 */
public final class MessageManager {

    /**
     * Settings, preferences, schedulers, the state tracker and the other managers are looked up on
     * this object each time a method runs, not copied into fields here.
     */
    @NonNull
    private AppComponents managers;
    /**
     * Holds the messages, their asset records and their per-message display and click stats;
     * created once from the shared context.
     */
    @NonNull
    private MessageStore messageStore;
    /**
     * Period counters and epoch-millisecond timestamps, loaded from the message_stats preference
     * and written back in full by saveStats.
     */
    private Stats stats;
    /**
     * Subscribed topic names; addTopics adds them only in lower case, and each topic is used as
     * its own app code when loading, storing and removing messages.
     */
    private ArrayList<String> topics;
    /**
     * Union of the trigger flags of all stored messages, refreshed in finishLoad and passed to
     * signalCollector.collect on every call or signal event.
     */
    private long sensors;

    /**
     * On first run the defaults "{}", "[]" and 0 give a Stats with all fields at 0, no topics and
     * an empty sensor mask.
     */
    MessageManager(@NonNull AppComponents managers) {
        this.managers = managers;
        this.messageStore = new MessageStore(managers.context);
        PreferenceStore prefs = managers.preferences;
        stats = JsonUtils.fromJson(prefs.getString("message_stats", "{}"), Stats.class);
        topics = JsonUtils.toStringList(prefs.getString("message_topics", "[]"));
        sensors = prefs.getLong("message_sensors", 0L);
    }

    /**
     * Downloads one settings file to settingsDir as filename.json and parses it into AppSettings.
     * Only a 200 status leads to parsing; any other status, or an exception while downloading or
     * parsing, gives null. The finally block closes the reader and deletes the file on every path,
     * so no file is left for a later load to read.
     */
    private AppSettings loadSettingsFile(@NonNull Downloader fetcher, @NonNull String filename) {

        File settingsFile = new File(AppComponents.settingsDir, filename + ".json");
        JsonReader reader = null;

        try {
            if (fetcher.download(filename, settingsFile.getAbsolutePath()) == 200) {
                reader = new JsonReader(new FileReader(settingsFile));
                return new Gson().fromJson(reader, AppSettings.class);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.deleteQuietly(settingsFile);
        }
    }

    /**
     * Tries the names in order and returns the first settings whose SdkAppCode equals appCode
     * ignoring case, so earlier names win. With names {coppa, code_suffix, code}, a matching COPPA
     * file ends the search before the other two are downloaded. Files that fail or belong to
     * another app code are skipped, and null means none matched.
     */
    private AppSettings findSettingsByAppCode(@NonNull Downloader fetcher, @NonNull String[] filenames, @NonNull String appCode) {

        for (String filename : filenames) {
            AppSettings settings = loadSettingsFile(fetcher, filename);

            //Check that the returned settings do match expected app code
            if (settings != null && appCode.equalsIgnoreCase(settings.SdkAppCode)) {
                return settings;
            }
        }

        return null;
    }

    /**
     * Keeps the messages of fromMessages whose SdkTrigId is absent from withMessages, in their
     * original order. The ids are put in a set first, so each lookup is constant time. Example:
     * from ids {1, 2, 3} with {2, 4} gives {1, 3}.
     */
    private ArrayList<AppMessage> subtractMessages(ArrayList<AppMessage> fromMessages, ArrayList<AppMessage> withMessages) {

        Set<Long> withMessagesIds = new HashSet<>(withMessages.size());
        for (AppMessage withMessage : withMessages) {
            withMessagesIds.add(withMessage.SdkTrigId);
        }

        ArrayList<AppMessage> resultMessages = new ArrayList<>();
        for (AppMessage fromMessage : fromMessages) {
            if (!withMessagesIds.contains(fromMessage.SdkTrigId)) {
                resultMessages.add(fromMessage);
            }
        }

        return resultMessages;
    }

    /**
     * Sends an app-local broadcast with no extras; any exception is swallowed so this debug aid
     * cannot stop finishLoad.
     */
    private void broadcastAction(Context context, String action) {

        try {
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Evaluates every stored message against one set of signals. The MESSAGE_CHECK alarm is
     * cancelled before the gates, so even a skipped check clears it. The gates below return
     * without logging a signal event. The messages that pass all filters are each sent to
     * scheduleOrDisplay.
     */
    private void checkMessages(@NonNull Signals signals) {

        AppSettings settings = managers.settings;
        UserManager userManager = managers.userManager;
        PollLogsManager pollLogsManager = managers.pollLogsManager;
        LifecycleManager lifecycleManager = LifecycleManager.getInstance();
        MessageStateTracker stateTracker = managers.stateTracker;

        //Clear pending check alarm
        managers.actionScheduler.cancel("com.belrefen.action.MESSAGE_CHECK", 0);

        //Check COPPA settings
        if (settings.SdkCoppaEnabled && !userManager.isCoppaCompliant()) {
            Logger.debug("[OpenBack] Skip Message Check - COPPA is enabled but user is not compliant");
            return;
        }

        //Check night time settings
        if (settings.SdkNightTimeEnabled && isNightTime()) {
            Logger.debug("[OpenBack] Skip Message Check - Night time is enabled and it appears to be night");
            return;
        }

        //Check maximum display settings
        if (isMaxMessagesReached()) {
            Logger.debug("[OpenBack] Skip Message Check - Exceeded maximum number of message display");
            return;
        }

        //Check minimum notification delay settings
        if (isMinTimeNotRespected()) {
            Logger.debug("[OpenBack] Skip Message Check - Minimum time between notifications not respected");
            return;
        }

        //Replace tokens in message content
        JsonObject data = managers.getTemplateData();
        // Template data is fetched once here and applied to every message in the loop.
        ArrayList<AppMessage> allMessages = messageStore.getAllMessages();

        //Filter message list
        Iterator<AppMessage> itMessage = allMessages.listIterator();
        // Filtering goes through the iterator so entries can be removed with itMessage.remove;
        // removing from allMessages inside a for-each loop would throw
        // ConcurrentModificationException. The first failing check decides which reason is logged:
        // usage limits, asset files, triggers, active state, scheduled state, then background
        // state.
        while (itMessage.hasNext()) {

            AppMessage currentMessage = itMessage.next();
            // Runs before any check on this message, so the trigger match below sees the message
            // after the template data is applied.
            currentMessage.applyMoustacheToCustomSegments(data);

            Logger.debug("Checking message " + currentMessage);

            // Check message usage settings
            if (isBlockedByUsage(currentMessage, signals))
            {
                // isBlockedByUsage logs its own reason, so no log line is written here.
                itMessage.remove();
                continue;
            }

            // Check if message assets are ready
            if(!areAssetsReady(currentMessage.SdkTrigId))
            {
                // A message whose image or thumbnail files are not yet on disk is dropped from
                // this pass only; once downloadAssets stores the files, a later check can select
                // it.
                Logger.debug(" ✖︎ Assets are not ready");
                itMessage.remove();
                continue;
            }

            //Check message triggers
            if (!MessageTriggerMatcher.matches(currentMessage, signals)) {
                Logger.debug(" ✖︎ Signals not matching");
                itMessage.remove();
                continue;
            }

            // Check if message is active
            if (stateTracker.isActive(currentMessage.SdkTrigId)) {
                // A message whose notification is still active is not shown a second time.
                Logger.debug(" ✖︎ Notification already active");
                itMessage.remove();
                continue;
            }

            // Check if message is already scheduled
            if (stateTracker.isScheduled(currentMessage.SdkTrigId)) {
                Logger.debug(" ✖︎ Notification already scheduled");
                itMessage.remove();
                continue;
            }

            //Only check foreground signal if in app messages are not enabled
            if (!currentMessage.MsgInAppPushEnabled && lifecycleManager.isInBackground()) {
                // While the app is in the background only messages with in-app display enabled
                // stay in the list; the rest are dropped without a log line.
                itMessage.remove();
                continue;
            }

            Logger.debug(" ✔︎ Message will be displayed");
        }

        // Signals are logged once per check: TRIGGER_MATCH if any message survived, however many,
        // otherwise TRIGGER_NO_MATCH. Every survivor gets the same event delay from the signals.
        if(allMessages.size() > 0)
        {
            //Log received signals
            pollLogsManager.logSignalEvent("TRIGGER_MATCH", signals, 50);

            //Display matching messages
            for (AppMessage currentMessage : allMessages) {
                //Display message
                scheduleOrDisplay(currentMessage, signals.signalEventDelay);
            }
        }
        else {
            //Log received signals
            pollLogsManager.logSignalEvent("TRIGGER_NO_MATCH", signals, 50);
        }
    }

    /**
     * Dispatches through the AppComponents singleton rather than through the managers field.
     */
    private void trackEvent(@NonNull Command command) {
        AppComponents.getInstance().dispatch(command);
    }

    /**
     * Per message, the state tracker entry is cancelled first, then its stored data is purged,
     * then the message record is deleted.
     */
    private void removeMessages(@NonNull ArrayList<AppMessage> messages) {

        MessageStateTracker stateTracker = managers.stateTracker;
        for (AppMessage message : messages) {
            stateTracker.cancel(message.SdkTrigId);
            messageStore.purgeMessageData(message.SdkTrigId);
            messageStore.deleteMessage(message.SdkTrigId);
        }
    }

    /**
     * Writes one downloaded or commanded message list for an app code or topic. Active
     * notifications whose message changed are shown again with the new content but keep their
     * notification, inbox and tracking ids and command data. With source "File" the list is the
     * complete set, so stored messages missing from it are removed. With any other source, only
     * the ids in the list are deleted and saved again. Each saved message then gets its trigger
     * flags and its asset records rebuilt.
     */
    private void storeMessages(@NonNull ArrayList<AppMessage> messages, @NonNull String appCode, @NonNull String source, boolean isTopic) {
        // Read before any delete, so the update comparison and the "File" difference both see the
        // records as they were before this call.
        ArrayList<AppMessage> existingMessages = messageStore.getMessagesForAppCode(appCode);

        //Preserve data when updating existing records
        MessageStateTracker stateTracker = managers.stateTracker;
        ArrayList<AppMessage> updatedMessages = findUpdatedMessages(existingMessages, messages);
        for (AppMessage m : updatedMessages) {

            //Update existing message record
            if (stateTracker.isActive(m.SdkTrigId)) {
                MessageRecord activeNotification = stateTracker.getActive(m.SdkTrigId);
                MessageRecord refreshedNotification = buildMessageRecord(m);
                // buildMessageRecord gives a fresh random trackingId and no inbox id, so the
                // identifiers of the notification already on screen are copied over.
                refreshedNotification.notificationId = activeNotification.notificationId;
                refreshedNotification.inboxId = activeNotification.inboxId;
                refreshedNotification.trackingId = activeNotification.trackingId;
                refreshedNotification.commandData = activeNotification.commandData;

                stateTracker.showNotification(refreshedNotification);
            }
        }

        //Apply remove behavior
        if (source.equals("File")) {
            //Cancel and remove non-existing messages
            ArrayList<AppMessage> difference = subtractMessages(existingMessages, messages);
            // Example: stored ids {1, 2, 3} and a file with {2, 3, 4} removes 1; the save loop
            // below then writes 2 and 3 again and adds 4.
            removeMessages(difference);

            //Clean up leftover data
            messageStore.cleanUpAppCode(appCode);
        }
        else
        {
            // Remove duplicates
            for (AppMessage m : messages) {
                // Only the ids carried by the command are deleted before being saved again;
                // messages not in this list stay stored.
                messageStore.deleteMessage(m.SdkTrigId);
            }
        }

        //Create or update messages
        for (AppMessage m : messages) {

            // Generate trigger high frequency sensor flags
            long highFrequencyFlags = buildTriggerFlags( m);

            //Insert or update message item
            messageStore.saveMessage(m, appCode, source, highFrequencyFlags, isTopic);

            //Reset assets
            messageStore.resetAssets(m.SdkTrigId);

            // Index IAM Assets
            String imageUrl = m.getIdmAssetUrl();
            // An empty or null image URL removes the idm asset record; any other value saves a
            // record for that URL.
            if (imageUrl != null && imageUrl.length() > 0) {

                MessageStore.AssetRecord asset = new MessageStore.AssetRecord(m.SdkTrigId, "idm", imageUrl);
                messageStore.saveAsset(asset);
            } else {
                //Remove existing asset
                messageStore.removeAsset(m.SdkTrigId, "idm");
            }

            // Index Thumbnail Assets
            String iconUrl = m.MsgBigIconImageUrl;
            // Same rule for the thumbnail under type "thumb"; buildMessageRecord later reads its
            // path back through getAssetFile.
            if (iconUrl != null && iconUrl.length() > 0) {

                MessageStore.AssetRecord asset = new MessageStore.AssetRecord(m.SdkTrigId, "thumb", m.MsgBigIconImageUrl);
                messageStore.saveAsset(asset);
            } else {
                //Remove existing asset
                messageStore.removeAsset(m.SdkTrigId, "thumb");
            }
        }
    }

    /**
     * True only when every asset record has a non-empty filePath that exists on disk. A message
     * with no asset records counts as ready. A file deleted after download makes the message wait
     * again even though its record still holds the path.
     */
    private boolean areAssetsReady(long messageId) {
        //Check assets
        List<MessageStore.AssetRecord> assets = messageStore.getAssets(messageId);
        for (MessageStore.AssetRecord asset : assets) {

            if (asset.filePath == null || asset.filePath.length() == 0 || !(new File(asset.filePath).exists())) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY; any exception
     * from the package manager counts as no handler, so callers take their fallback path.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {

        try {
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfoList.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks MsgPushUrl when it is non-empty, otherwise MsgInteractiveDisplayUrl, and returns true
     * when the chosen URL is http or https. A URL with no scheme is rewritten in place with https
     * and also returns true. Any other scheme, both URLs empty, or a parse exception returns
     * false, which sends showInAppMessage to the external-browser path.
     */
    private boolean fixPushUrl(AppMessage message) {

        try {
            if (message.MsgPushUrl != null && !message.MsgPushUrl.isEmpty()) {
                Uri uri = Uri.parse(message.MsgPushUrl);
                if (uri.getScheme() == null) {
                    message.MsgPushUrl = uri.buildUpon().scheme("https").build().toString();
                    return true;
                } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                    return true;
                }
            } else if (message.MsgInteractiveDisplayUrl != null && !message.MsgInteractiveDisplayUrl.isEmpty()) {
                Uri uri = Uri.parse(message.MsgInteractiveDisplayUrl);
                if (uri.getScheme() == null) {
                    message.MsgInteractiveDisplayUrl = uri.buildUpon().scheme("https").build().toString();
                    return true;
                } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Applies per-message limits from the stored display stats; debug mode with ignoreUsage skips
     * all of them. Maximum counts of 0 or less mean no limit. Example:
     * MsgSeenBeforeMinTimePeriodInSeconds 3600 and a display 30 minutes earlier gives 1 800 000 <
     * 3 600 000 ms, so the message is blocked.
     */
    private boolean isBlockedByUsage(@NonNull AppMessage message, Signals signals) {

        DebugSettings debugSettings = managers.debugSettings;
        MessageStore.DisplayStats displayStats = messageStore.getDisplayStats(message.SdkTrigId);
        if (debugSettings.enabled && debugSettings.ignoreUsage) return false;

        //check single display
        if (displayStats.displayCount >= 1 && !message.MsgAllowedSeenBefore) {
            Logger.debug(" ✖︎ Message has been already displayed once and is single display");
            return true;
        }

        //check message maximum display count
        if (displayStats.displayCount >= message.MsgSeenBeforeMaxNumberDisplay && message.MsgSeenBeforeMaxNumberDisplay > 0) {
            Logger.debug(" ✖︎ Message has reached its max display count");
            return true;
        }

        //check message maximum click count
        if (displayStats.clickCount >= message.MsgSeenBeforeMaxNumberClicked && message.MsgSeenBeforeMaxNumberClicked > 0) {
            Logger.debug(" ✖︎ Message has reached its max click count");
            return true;
        }

        // Check message display delay
        long usageDelay = signals.epoch_ms - displayStats.lastDisplayTime;
        if (usageDelay < TimeUnit.SECONDS.toMillis(message.MsgSeenBeforeMinTimePeriodInSeconds)) {
            Logger.debug(" ✖︎ Message delay between display is too short");
            return true;
        }

        // Check message click delay
        long clickDelay = signals.epoch_ms - displayStats.lastClickTime;
        if (clickDelay < TimeUnit.SECONDS.toMillis(message.MsgClickedBeforeMinTimePeriodInSeconds)) {
            Logger.debug(" ✖︎ Message delay between clicks is too short");
            return true;
        }

        return false;
    }

    /**
     * Returns the entries of newMessages whose SdkTrigId also appears in oldMessages with a
     * different LastUpdatedTimestamp. New and unchanged messages are not included. The nested loops
     * cost one comparison for each pair of an old and a new message.
     */
    private ArrayList<AppMessage> findUpdatedMessages(ArrayList<AppMessage> oldMessages, ArrayList<AppMessage> newMessages) {

        ArrayList<AppMessage> result = new ArrayList<>();
        for (AppMessage newMessage : newMessages) {
            for (AppMessage oldMessage : oldMessages) {
                if (newMessage.SdkTrigId == oldMessage.SdkTrigId) {
                    if (oldMessage.LastUpdatedTimestamp != newMessage.LastUpdatedTimestamp) {
                        result.add(newMessage);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The delay is chosen in this order: debug short delay (2 s), then TrigDelayMinsAfterEvent,
     * then for an event message the eventDelay given with the event when it is 0 or more, else its
     * TrigEventTypeDefaultDelay, then 0. TrigDelayMinsAfterEvent is in minutes, so 5 gives
     * 300 000 ms; the event delays are in seconds, so 120 gives 120 000 ms. Any positive delay
     * hands the record to the state tracker. Only a delay of 0 displays the message now.
     */
    private void scheduleOrDisplay(@NonNull AppMessage message, long eventDelay) {

        DebugSettings debugSettings = managers.debugSettings;
        MessageStateTracker stateTracker = managers.stateTracker;
        long delay;

        // Check if DELAY is enabled
        if (message.TrigDelayEnabled) {
            if (debugSettings.enabled && debugSettings.useShortDelays) {
                delay = TimeUnit.SECONDS.toMillis(2);
            } else {
                delay = TimeUnit.MINUTES.toMillis(message.TrigDelayMinsAfterEvent);
            }
        } else if (message.TrigEventTypeEnabled) {
            delay = TimeUnit.SECONDS.toMillis(eventDelay >= 0 ? eventDelay : message.TrigEventTypeDefaultDelay);
        } else {
            delay = 0;
        }

        //Save scheduled record
        MessageRecord notification = buildMessageRecord(message);
        // triggerTime is the planned display time; with delay 0 it is simply now.
        notification.triggerTime = System.currentTimeMillis() + delay;
        // The message carries this record's tracking id, so the inbox, goal and display calls
        // below refer to the same id as the record.
        message.TrackingId = notification.trackingId;

        //schedule alarm
        if (delay > 0) {
            // The state tracker keeps the record until its trigger time; counters and view stats
            // are not touched here.
            stateTracker.schedule(notification);
        }
        //display now
        else {

            InboxManager inboxManager = managers.inboxManager;

            // Insert inbox message
            if (message.MsgInboxEnabled) {
                // The inbox copy takes the rendered title, content and payload from the record.
                // displayTime and expirationTime are divided by 1000 to get seconds, so an unset
                // expirationTime of 0 stays 0.
                AppInboxMessage inboxMessage = new AppInboxMessage();
                inboxMessage.title = notification.title;
                inboxMessage.content = notification.content;
                inboxMessage.payload = notification.payload;
                inboxMessage.thumbnail = notification.thumbnail;
                inboxMessage.displayTime = System.currentTimeMillis() / 1000L;
                inboxMessage.expirationTime = (notification.expirationTime / 1000L);
                inboxMessage.read = false;
                inboxMessage.actionable = message.isActionable();

                // Kept on the record so executeMessage can later mark this inbox entry as read.
                notification.inboxId = inboxManager.addMessage(inboxMessage, message);

                //Notify Inbox Only Campaigns
                if (message.MsgInboxOnly) {
                    // An inbox-only campaign is logged as displayed and its view is recorded, but
                    // it never reaches notifyMessage. As a result it does not raise the period
                    // counters or set lastMessageNotification.
                    GoalsManager goalsManager = managers.goalsManager;
                    managers.pollLogsManager.logMessage(message, "CAMPAIGN_DISPLAYED", 10);
                    goalsManager.registerGoal(message, false);
                    recordView(message.SdkTrigId);
                    return;
                }
            }

            // Media types 3 and 4 post a notification. Type 5 posts one when in-app display is
            // enabled; otherwise it has no visible notification and runs at once. Any other type
            // does nothing after the inbox step.
            switch (message.getMediaType()) {
                case 3:
                case 4:
                    notifyMessage(message, notification);
                    break;

                case 5:
                    if (!message.MsgInAppPushEnabled) {
                        //Not visible message
                        recordClick(message.SdkTrigId);
                        // The click is recorded before execution, so the click count and click
                        // delay are updated even when the in-app screen or browser cannot be
                        // opened.
                        executeMessage(message, notification);
                    } else {
                        notifyMessage(message, notification);
                    }
                    break;
            }
        }
    }

    /**
     * Packs the sensor needs of one message into a bit mask that is stored with the message.
     * finishLoad reads the combined mask back through getSensorFlags into sensors, which drives
     * both the Signals built for checks and scheduleActivityAlarm. Some triggers set more than one
     * bit. For example, location with type COUNTRY gives 0x80000 | 0x100000 = 0x180000.
     */
    private long buildTriggerFlags(AppMessage message)
    {
        long result = 0;

        if(message.TrigNoiseEnabled) {
            result |= 0x40000L;
        }

        if(message.TrigLocationEnabled) {
            result |= 0x80000L;
            if ("COUNTRY".equalsIgnoreCase(message.TrigLocationType)) {
                result |= 0x100000L;
            }
        }

        if (message.TrigBrightnessEnabled) {
            result |= 0x80L;
        }

        if (message.TrigActivityEnabled) {
            result |= 0x200000L;
        }

        if(message.TrigLinearAcceleratorEnabled) {
            // Linear acceleration sets two bits at once, 0x1 and 0x2.
            result |= 0x3L;
        }

        if(message.TrigGyroscopeEnabled) {
            result |= 0x4L;
        }

        if(message.TrigProximityEnabled) {
            result |= 0x10L;
        }

        if(message.TrigDeviceOrientationEnabled) {
            result |= 0x8000L;
        }

        if (message.TrigWeatherEnabled) {
            // Weather sets two bits at once, 0x20 and 0x40.
            result |= 0x60L;
        }

        // Connectivity alone sets no bit; at least one of the single or list SSID values must also
        // be non-empty.
        if(message.TrigConnectivityEnabled && (!message.TrigWifiAvailableSsid.isEmpty() || !message.TrigWifiAvailableSsids.isEmpty())) {
            result |= 0x400000L;
        }

        return result;
    }

    /**
     * Type 1 is a web display. When fixPushUrl accepts the URL, the in-app activity opens with
     * type 1. Otherwise the interactive URL is opened in any app that can view it, and false is
     * returned only when no app can. Every other type opens the in-app activity with that type.
     * Message id and tracking id always go in the extras.
     */
    private boolean showInAppMessage(@NonNull AppMessage message, MessageRecord notification) {

        Context context = managers.context;

        // Web asset will display the web interface
        if (message.getIdmType() == 1) {

            if (fixPushUrl(message)) {
                Intent openActivityIntent = new Intent(context, OpenBackIamActivity.class);
                // Required by Android to start an activity from a context that is not itself an
                // activity.
                openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_ID_EXTRA", message.SdkTrigId);
                openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_TRACKING_EXTRA", notification.trackingId);
                openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_TYPE_EXTRA", 1);
                context.startActivity(openActivityIntent);
                return true;
            } else {
                //Display in external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.MsgInteractiveDisplayUrl));
                if (canHandleIntent(context, intent)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Other assets will display the IAM
        else {

            Intent openActivityIntent = new Intent(context, OpenBackIamActivity.class);
            openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_ID_EXTRA", message.SdkTrigId);
            openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_TRACKING_EXTRA", notification.trackingId);
            openActivityIntent.putExtra("com.belrefen.extra.MESSAGE_TYPE_EXTRA", message.getIdmType());
            context.startActivity(openActivityIntent);
            return true;
        }
    }

    /**
     * Builds a record with a new random trackingId on each call and trimmed rendered title,
     * content and payload. Media type 5 takes title and content from the interactive display
     * fields but keeps the push payload. Expiry: a positive duration counts from now, so 3600 s
     * gives now + 3 600 000 ms. Otherwise a positive MsgExpireEpoch in seconds is used, converted
     * with DateUtils.toGmt when not marked GMT; if neither is set, expirationTime keeps its
     * default.
     */
    private MessageRecord buildMessageRecord(@NonNull AppMessage message) {

        JsonObject data = managers.getTemplateData();

        MessageRecord result = new MessageRecord();
        result.id = message.SdkTrigId;
        result.triggerTime = System.currentTimeMillis();
        result.channel = message.MsgChannel;
        result.trackingId = UUID.randomUUID().toString();
        result.title = (TemplateUtils.render(message.MsgPushTitle, data)).trim();
        result.content = (TemplateUtils.render(message.MsgPushMessage, data)).trim();
        result.payload = (TemplateUtils.render(message.MsgInboxPayload, data)).trim();
        // Set only when a filePath is stored for the thumb asset, which downloadAssets does after
        // a successful download.
        File thumbnailFile = getAssetFile(message.SdkTrigId, "thumb");
        if(thumbnailFile != null) result.thumbnail = thumbnailFile.getAbsolutePath();

        if (message.getMediaType() == 5) {
            result.title = (TemplateUtils.render(message.MsgInteractiveDisplayTitle, data)).trim();
            result.content = (TemplateUtils.render(message.MsgInteractiveDisplayMessage, data)).trim();
        }

        if (message.MsgPushMessageExpiryDurationInSeconds > 0) {
            long timeToLive = TimeUnit.SECONDS.toMillis(message.MsgPushMessageExpiryDurationInSeconds);
            result.expirationTime = System.currentTimeMillis() + timeToLive;
        } else if (message.MsgExpireEpoch > 0) {
            result.expirationTime = TimeUnit.SECONDS.toMillis(message.MsgExpireEpoch);
            if (!message.MsgExpireIsGmt) {
                result.expirationTime = DateUtils.toGmt(result.expirationTime);
            }
        }

        return result;
    }

    /**
     * Rolls the period markers forward to the current date, saves them, then checks the caps from
     * year down to day, logging only the first one exceeded. A cap of 0 blocks every message,
     * because any count is at least 0. The counters themselves are raised by incrementCounters,
     * which only notifyMessage calls.
     */
    private boolean isMaxMessagesReached() {

        AppSettings settings = managers.settings;
        DebugSettings debugSettings = managers.debugSettings;
        PollLogsManager pollLogsManager = managers.pollLogsManager;
        if (debugSettings.enabled && debugSettings.ignoreMaximums) return false;

        //check maximums counter
        long currentTime = System.currentTimeMillis();

        // Reset stats when changing year
        if (stats.currentYear != DateUtils.getYear(currentTime)) {
            stats.currentYear = DateUtils.getYear(currentTime);
            // A new period starts its shorter ones too, so the next check does not reset their
            // counts again.
            stats.currentMonth = DateUtils.getMonth(currentTime);
            stats.currentWeek = DateUtils.getWeek(currentTime);
            stats.currentDay = DateUtils.getDay(currentTime);
            stats.currentYearCount = 0;
            stats.currentMonthCount = 0;
            stats.currentWeekCount = 0;
            stats.currentDayCount = 0;
        }
        //Reset stats when changing month
        else if (stats.currentMonth != DateUtils.getMonth(currentTime)) {
            // The else-if chain handles only the largest period that changed. Example: on the
            // first check of a new month in the same year, month, week and day counts go to 0 and
            // the year count is kept.
            stats.currentMonth = DateUtils.getMonth(currentTime);
            stats.currentWeek = DateUtils.getWeek(currentTime);
            stats.currentDay = DateUtils.getDay(currentTime);
            stats.currentMonthCount = 0;
            stats.currentWeekCount = 0;
            stats.currentDayCount = 0;
        }
        //reset stats when changing week
        else if (stats.currentWeek != DateUtils.getWeek(currentTime)) {
            stats.currentWeek = DateUtils.getWeek(currentTime);
            stats.currentDay = DateUtils.getDay(currentTime);
            stats.currentWeekCount = 0;
            stats.currentDayCount = 0;
        }
        //reset stats when changing day
        else if (stats.currentDay != DateUtils.getDay(currentTime)) {
            stats.currentDay = DateUtils.getDay(currentTime);
            stats.currentDayCount = 0;
        }

        // Save updated stats
        saveStats();

        // check max per year
        if (stats.currentYearCount >= settings.SdkMaxMessagesPerYear) {
            Logger.info("[OpenBack] Did exceed maximum per year");
            pollLogsManager.logEvent("TRIGGER_MAX_MESSAGE_REACHED_YEAR", 50);
            return true;
        }

        // check max per month
        if (stats.currentMonthCount >= settings.SdkMaxMessagesPerMonth) {
            Logger.info("[OpenBack] Did exceed maximum per month");
            pollLogsManager.logEvent("TRIGGER_MAX_MESSAGE_REACHED_MONTH", 50);
            return true;
        }

        // check max per week
        if (stats.currentWeekCount >= settings.SdkMaxMessagesPerWeek) {
            Logger.info("[OpenBack] Did exceed maximum per week");
            pollLogsManager.logEvent("TRIGGER_MAX_MESSAGE_REACHED_WEEK", 50);
            return true;
        }

        // check max per day
        if (stats.currentDayCount >= settings.SdkMaxMessagesPerDay) {
            Logger.info("[OpenBack] Did exceed maximum per day");
            pollLogsManager.logEvent("TRIGGER_MAX_MESSAGE_REACHED_DAY", 50);
            return true;
        }

        return false;
    }

    private boolean showPushNotification(@NonNull AppMessage message, MessageRecord notification) {

        //Hand the payload to the current activity
        if (message.getPushType() == 2) {

            if (LifecycleManager.getInstance().isInBackground()) {
                NotificationHelper.deliverPayload(managers.context, LifecycleManager.getInstance().getCurrentActivityName(), notification.payload);
            }

            return true;
        }

        // Display push url in web browser
        if (message.getPushType() == 1) {

            Context context = managers.context;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.MsgPushUrl));
            if (canHandleIntent(context, intent)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Compares minutes since local midnight with the "HH:MM" start and end settings. A start later
     * than the end spans midnight: 22:00 to 06:00 gives 1320 and 360, so 23:30 (1410) and 05:00
     * (300) are night but 06:00 (360) is not. Otherwise both ends are included, so 01:00 to 05:00
     * is night at 05:00. A setting with no colon makes index 1 throw and is treated as day.
     */
    private boolean isNightTime() {

        AppSettings settings = managers.settings;
        DebugSettings debugSettings = managers.debugSettings;
        if (debugSettings.enabled && debugSettings.ignoreNightTime) return false;

        int startTime;
        int endTime;

        try {
            String[] start = settings.SdkNightTimeStartTime.split(":");
            startTime = 60 * TemplateUtils.parseInt(start[0], 0) + TemplateUtils.parseInt(start[1], 0);

            String[] end = settings.SdkNightTimeEndTime.split(":");
            endTime = 60 * TemplateUtils.parseInt(end[0], 0) + TemplateUtils.parseInt(end[1], 0);

            Calendar cal = Calendar.getInstance();
            int currentTime = 60 * cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE);

            //Night spans midnight
            if (startTime > endTime) {
                return currentTime >= startTime || currentTime < endTime;
            } else {
                return currentTime >= startTime && currentTime <= endTime;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while fewer than SdkMinTimeBetweenNotifications minutes have passed since the last
     * counted notification. With 60 minutes and a notification 45 minutes ago, 2 700 000 < 3 600
     * 000 ms blocks the check. A setting of 0 blocks only when the clock is earlier than the
     * stored time.
     */
    private boolean isMinTimeNotRespected() {

        AppSettings settings = managers.settings;
        DebugSettings debugSettings = managers.debugSettings;
        if (debugSettings.enabled && debugSettings.ignoreMinimumDelay) return false;

        long currentTime = System.currentTimeMillis();
        return currentTime - stats.lastMessageNotification < TimeUnit.MINUTES.toMillis(settings.SdkMinTimeBetweenNotifications);
    }

    /**
     * Serialises the whole Stats object under message_stats, the key the constructor reads.
     */
    private void saveStats() {
        managers.preferences.putString("message_stats", new Gson().toJson(stats));
    }

    private void saveTopics() {
        managers.preferences.putString("message_topics", new Gson().toJson(topics));
    }

    /**
     * Runs after messages are stored, so the mask read from the store includes the new messages.
     * It persists the mask for the next constructor run, updates the activity alarm from it and
     * dispatches a campaigns_check command.
     */
    private void finishLoad() {

        sensors = messageStore.getSensorFlags();
        managers.preferences.putLong("message_sensors", sensors);

        //Update the activity alarm from the sensor flags
        scheduleActivityAlarm();

        //Debug help
        if (managers.debugSettings.enabled) {
            broadcastAction(managers.context, "com.belrefen.action.MESSAGE_LOAD");
        }

        trackEvent(new Command("campaigns_check"));
    }

    // Public methods ==========================================================================================================
    public File getAssetFile(long messageId, String mimeType) {

        // Returns a File for the stored path without checking that it exists; null when there is
        // no record or its path is empty. The type key is "idm" or "thumb" for the assets stored
        // here.
        MessageStore.AssetRecord asset = messageStore.getAsset(messageId, mimeType);
        if (asset != null && asset.filePath != null && !asset.filePath.isEmpty()) {
            return new File(asset.filePath);
        } else {
            return null;
        }
    }

    // Message-related commands ==============================================================================================

    void cancelScheduledJobs() {

        // Cancels both alarms that scheduleAlarms sets; scheduleAlarms creates them again only
        // when they are not scheduled.
        ActionScheduler scheduler = managers.actionScheduler;

        scheduler.cancel("com.belrefen.action.MESSAGE_LOAD", 0);
        scheduler.cancel("com.belrefen.action.MESSAGE_CHECK", 0);
    }

    /**
     * Posts the record through the state tracker. Only a successful post logs the display,
     * registers goals and records a view. Only a post without commandData sets
     * lastMessageNotification and raises the period counters, so pushes from showPushMessage use
     * up neither the caps nor the minimum gap. Stats are saved after every successful post.
     */
    void notifyMessage(@NonNull AppMessage message, @NonNull MessageRecord notification) {

        GoalsManager goalsManager = managers.goalsManager;
        PollLogsManager pollLogsManager = managers.pollLogsManager;
        MessageStateTracker stateTracker = managers.stateTracker;

        //check options
        if (stateTracker.areNotificationsEnabled()) {
            if (stateTracker.showNotification(notification)) {
                // Set again here because showPushMessage calls this method directly, without going
                // through scheduleOrDisplay.
                message.TrackingId = notification.trackingId;
                pollLogsManager.logMessage(message, "NOTIFICATION_DISPLAYED", 10);
                pollLogsManager.logMessage(message, "CAMPAIGN_DISPLAYED", 10);

                //Track session notifications
                LifecycleManager.getInstance().recordNotificationDisplayed();

                //Register goals
                goalsManager.registerGoal(message, false);

                //Record message usage
                recordView(message.SdkTrigId);

                //Only count notifications that did not come from command data
                if (notification.commandData == null || notification.commandData.isEmpty()) {
                    // lastMessageNotification is what isMinTimeNotRespected measures against on
                    // the next check.
                    stats.lastMessageNotification = System.currentTimeMillis();
                    incrementCounters();
                }

                saveStats();
            } else {
                pollLogsManager.logMessage(message, "NOTIFICATION_FAILED", 10);
            }
        } else {
            pollLogsManager.logMessage(message, "NOTIFICATION_BLOCKED", 10);
        }
    }

    /**
     * Samples signals for the current sensor mask, tags them with the call info and direction,
     * then runs a full check.
     */
    void onCallEnded(@NonNull CallInfo callInfo) {

        SignalCollector signalCollector = managers.signalCollector;
        Signals signals = signalCollector.collect(sensors);
        signals.callInfo = callInfo;
        signals.eventType = callInfo.incoming ? "INCOMING_CALL_END" : "OUTGOING_CALL_END";

        checkMessages(signals);
    }

    /**
     * The delay carried by the event reaches scheduleOrDisplay as eventDelay; a negative value
     * there falls back to each message's TrigEventTypeDefaultDelay.
     */
    void onSignalEvent(@NonNull EventCommand signalEventCommand) {

        //Update signals
        SignalCollector signalCollector = managers.signalCollector;
        Signals signals = signalCollector.collect(sensors);
        signals.eventType = signalEventCommand.eventType;
        signals.appPackageUrl = signalEventCommand.appPackageUrl;
        signals.signalEvent = signalEventCommand.eventName;
        signals.signalEventDelay = signalEventCommand.delay;

        checkMessages(signals);
    }

    /**
     * Stores campaigns sent in a command. With a "topic" field the messages are filed under that
     * topic name and marked as topic messages; without one, under the main app code. Source
     * "Command" keeps existing messages that are not in the list. Any parse or store exception is
     * swallowed, and finishLoad is then skipped.
     */
    void processCampaignCommand(String commandData) {
        try {
            //Get messages
            JsonObject dataJson = JsonUtils.parse(commandData);
            String topic = dataJson.has("topic") ? dataJson.get("topic").getAsString() : null;
            JsonArray messagesJsonArray = dataJson.getAsJsonArray("campaigns");
            // Gson needs a TypeToken here because the element type of ArrayList<AppMessage> is
            // erased at runtime.
            ArrayList<AppMessage> messages = new Gson().fromJson(messagesJsonArray, new TypeToken<ArrayList<AppMessage>>() {
            }.getType());

            //Store messages
            storeMessages(messages, topic != null ? topic : managers.appCode, "Command", topic != null);

            //Finish campaign loading process
            finishLoad();
        } catch (Exception e) {
        }
    }

    /**
     * Lower-cases each topic with Locale.US and skips empty or already-present ones. Each new
     * topic sets lastMessageLoadDate to 0, so shouldRefreshMessages returns true on the next
     * request unless the Wi-Fi-only rule blocks it. Stats and topics are saved, and campaigns_load
     * is dispatched, even when nothing was added.
     */
    public void addTopics(@NonNull List<String> topics) {

        for (String pendingTopic : topics) {
            String normalizedTopic = pendingTopic.toLowerCase(Locale.US);

            if (!normalizedTopic.isEmpty() && !this.topics.contains(normalizedTopic)) {
                this.topics.add(normalizedTopic);
                stats.lastMessageLoadDate = 0;
            }
        }

        saveStats();
        saveTopics();

        //Regenerate a command to reload all messages for next session
        trackEvent(new Command("campaigns_load"));
    }

    /**
     * With a frequency of 60 minutes and the last load 61 minutes ago, 3 660 000 > 3 600 000 ms
     * gives true. A failed load leaves lastMessageLoadDate unchanged, so the answer stays true
     * after a failure.
     */
    boolean shouldRefreshMessages(@NonNull LoadRequest request) {

        AppSettings settings = managers.settings;
        if (settings.SdkMessagesRefreshWifiOnly && !request.wifi) {
            return false;
        }

        return System.currentTimeMillis() - stats.lastMessageLoadDate > TimeUnit.MINUTES.toMillis(settings.SdkMessagesRefreshFrequency);
    }

    public AppMessage getMessage(long messageId) {
        return messageStore.getMessage(messageId);
    }

    void clearMessages() {
        messageStore.clearMessages();
    }

    /**
     * Runs the message action after a click, or at once for a type 5 message without in-app
     * display. The tracker entry is cancelled first. On success, goals are registered as executed,
     * the inbox entry is marked read and lastMessageExecuted is saved. On failure, the payload is
     * delivered to the current activity only when the app is in the background.
     */
    void executeMessage(@NonNull AppMessage message, MessageRecord notification) {

        GoalsManager goalsManager = managers.goalsManager;
        InboxManager inboxManager = managers.inboxManager;
        LifecycleManager lifecycleManager = LifecycleManager.getInstance();
        managers.stateTracker.cancel(message.SdkTrigId);

        boolean executed;
        int mediaType = message.getMediaType();
        if (mediaType == 3 || mediaType == 4) {
            executed = showPushNotification(message, notification);
        } else if (mediaType == 5) {
            executed = showInAppMessage(message, notification);
        } else {
            executed = false;
        }

        if (executed) {
            goalsManager.registerGoal(message, true);
            inboxManager.markAsRead(notification.inboxId);
            stats.lastMessageExecuted = System.currentTimeMillis();
            saveStats();
        } else if (lifecycleManager.isInBackground()) {
            NotificationHelper.deliverPayload(managers.context, lifecycleManager.getCurrentActivityName(), notification.payload);
        }
    }

    /**
     * Removes messages named in the command's "ids" array, together with their tracker state and
     * stored data.
     */
    void removeMessagesForIds(String commandData) {

        JsonObject dataJson = JsonUtils.parse(commandData);
        ArrayList<Long> messageIds = JsonUtils.toLongList(dataJson.getAsJsonArray("ids"));

        ArrayList<AppMessage> messagesToRemove;
        // An empty list selects every stored message, so "ids": [] clears the whole store rather
        // than nothing.
        if (messageIds.size() == 0) {
            messagesToRemove = messageStore.getAllMessages();
        } else {
            messagesToRemove = messageStore.getMessagesByIds(messageIds);
        }

        removeMessages(messagesToRemove);
    }

    /**
     * Only the tracker state is cancelled; the messages stay stored and can trigger again. Parse
     * failures are swallowed.
     */
    void cancelCampaignsByIds(String campaignDetails) {

        try {
            MessageStateTracker stateTracker = managers.stateTracker;
            JsonObject dataJson = JsonUtils.parse(campaignDetails);
            ArrayList<Long> messageIds = JsonUtils.toLongList(dataJson.getAsJsonArray("ids"));

            // An empty id list cancels every entry in the tracker, not none.
            if (messageIds.size() == 0) {
                //Cancel all currently scheduled notifications
                stateTracker.cancelAll();
            } else {
                //Cancel specific notifications by Id
                for (Long messageId : messageIds) {
                    stateTracker.cancel(messageId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lower-cases like addTopics, acts only on topics that are subscribed, and removes the
     * messages stored under each such topic. Unlike addTopics it leaves lastMessageLoadDate alone.
     */
    public void removeTopics(@NonNull List<String> topics) {

        for (String pendingTopic : topics) {
            String normalizedTopic = pendingTopic.toLowerCase(Locale.US);
            if (this.topics.contains(normalizedTopic)) {

                this.topics.remove(normalizedTopic);
                ArrayList<AppMessage> messages = messageStore.getMessagesForAppCode(normalizedTopic);
                removeMessages(messages);
            }
        }

        saveTopics();
    }

    /**
     * Clears the counts and the two message timestamps but keeps the period markers and load
     * dates. Caps and the minimum gap start fresh without forcing a reload.
     */
    void resetStats() {

        stats.currentYearCount = 0;
        stats.currentMonthCount = 0;
        stats.currentWeekCount = 0;
        stats.currentDayCount = 0;
        stats.lastMessageExecuted = 0;
        stats.lastMessageNotification = 0;

        saveStats();
    }

    /**
     * Store exceptions are swallowed, so recording a view cannot stop the display that called it.
     */
    public void recordView(long messageId) {
        try {
            messageStore.markViewed(messageId, System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

    /**
     * Logs one EVENT_CANCEL, then cancels the tracker state of every message found for the event
     * name; the stored messages are kept.
     */
    void cancelEventMessages(String eventName) {

        PollLogsManager pollLogsManager = managers.pollLogsManager;
        MessageStateTracker stateTracker = managers.stateTracker;
        pollLogsManager.logEvent("EVENT_CANCEL", 50);
        List<AppMessage> messages = messageStore.getMessagesForEvent(eventName);
        for (AppMessage message : messages) {
            stateTracker.cancel(message.SdkTrigId);
        }
    }

    /**
     * Store exceptions are swallowed, as in recordView.
     */
    public void recordClick(long messageId) {
        try {
            messageStore.markClicked(messageId, System.currentTimeMillis());
        } catch (Exception e) {
        }
    }

    /**
     * Skips checkMessages entirely: no gates, usage limits or trigger matching apply. Each found
     * message goes straight to scheduleOrDisplay with the EVENT_DELAY_MESSAGE_DEFAULT constant,
     * and an empty id list does nothing.
     */
    void showMessagesForIds(@NonNull String commandData)
    {
        ArrayList<Long> messageIds = JsonUtils.parseIds(commandData);

        if(messageIds.size() > 0)
        {
            List<AppMessage> messages = messageStore.getMessagesByIds(messageIds);

            //Display selected messages
            for (AppMessage message : messages) {
                scheduleOrDisplay(message, OpenBack.EVENT_DELAY_MESSAGE_DEFAULT);
            }
        }
    }

    //Load assets
    void downloadAssets() {

        // Each pending asset is downloaded into assetsDir as messageId_type_basename, so message
        // 42 with a thumb named icon.png becomes 42_thumb_icon.png. The prefix keeps the assets of
        // different messages and types apart. Only a 200 response stores the path and metadata;
        // any other response leaves the record unchanged.
        List<MessageStore.AssetRecord> assets = messageStore.getPendingAssets();

        //Sync assets
        for (MessageStore.AssetRecord asset : assets) {
            String baseName = URLUtil.guessFileName(asset.url, null, null);
            String localFilename = asset.messageId + "_" + asset.type + "_" + baseName;
            File assetFile = new File(AppComponents.assetsDir, localFilename);

            //Download file
            FileDownloader.DownloadResult response = FileDownloader.download(asset.url, assetFile.getAbsolutePath());

            //Update asset file metadata
            if (response.responseCode == 200) {
                asset.filePath = assetFile.getAbsolutePath();
                asset.metadata = response.metadata;
                messageStore.updateAsset(asset);
            }
        }
    }

    //Displays a push message built from command data
    void showPushMessage(@NonNull String commandData) {

        // Builds the record by hand rather than with buildMessageRecord: no thumbnail, no
        // interactive fields, and only expireIn sets an expiry. commandData is set, which stops
        // notifyMessage from counting this push. Input without an "id" yields no message and
        // nothing is shown.
        JsonObject data = managers.getTemplateData();
        AppMessage message = parseMessage(commandData);
        if(message != null)
        {
            MessageRecord notification = new MessageRecord();
            notification.id = message.SdkTrigId;
            notification.trackingId = UUID.randomUUID().toString();
            notification.triggerTime = System.currentTimeMillis();
            notification.title = TemplateUtils.render(message.MsgPushTitle, data).trim();
            notification.content = TemplateUtils.render(message.MsgPushMessage, data).trim();
            notification.payload = TemplateUtils.render(message.MsgInboxPayload, data).trim();
            notification.thumbnail = null;
            if (message.MsgPushMessageExpiryDurationInSeconds > 0) {
                notification.expirationTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(message.MsgPushMessageExpiryDurationInSeconds);
            }
            notification.commandData = commandData;

            //Display notification
            notifyMessage(message, notification);
        }
    }

    /**
     * Returns null when the JSON has no "id". Missing optional fields become empty strings or 0,
     * and goalCode becomes null. A non-empty "url" makes a URL push; anything else makes a MESSAGE
     * push. AppId and ClientId come from the current settings.
     */
    @Nullable
    AppMessage parseMessage(@NonNull String commandData) {

        AppSettings settings = managers.settings;
        JsonObject dataJson = JsonUtils.parse(commandData);

        if (!dataJson.has("id")) {
            return null;
        }

        AppMessage message = new AppMessage();
        message.SdkTrigId = dataJson.get("id").getAsLong();
        message.AppId = "" + settings.SdkAppId;
        message.ClientId = settings.SdkClientId;
        message.MediaTypeCode = "ONLINE-PUSH";
        message.MsgPushTitle = dataJson.has("title") ? dataJson.get("title").getAsString() : "";
        message.MsgPushMessage = dataJson.has("body") ? dataJson.get("body").getAsString() : "";
        message.MsgPushMessageExpiryDurationInSeconds = dataJson.has("expireIn") ? dataJson.get("expireIn").getAsLong() : 0;
        message.CampaignGroupId = dataJson.has("campaignGroupId") ? dataJson.get("campaignGroupId").getAsLong() : 0;
        message.GoalCode = dataJson.has("goalCode") ? dataJson.get("goalCode").getAsString() : null;
        message.GoalValidTimeInSec = dataJson.has("goalValidTime") ? dataJson.get("goalValidTime").getAsLong() : 0;
        if (dataJson.has("url") && !dataJson.get("url").getAsString().isEmpty()) {
            message.MsgPushType = "URL";
            message.MsgPushUrl = dataJson.get("url").getAsString();
        } else {
            message.MsgPushType = "MESSAGE";
        }

        return message;
    }

    /**
     * Returns the live list rather than a copy, so a caller that edits it bypasses saveTopics.
     */
    public List<String> getTopics() {
        return topics;
    }

    public boolean hasMessages() {
        return messageStore.getMessageCount() > 0;
    }

    /**
     * Lower-cases the argument the same way addTopics stores topics, so the lookup ignores case.
     */
    public boolean hasTopic(@NonNull String topic) {
        return topics.contains(topic.toLowerCase(Locale.US));
    }

    /**
     * Raises all four period counts together; the caller is responsible for saving stats.
     */
    void incrementCounters() {

        stats.currentDayCount++;
        stats.currentWeekCount++;
        stats.currentMonthCount++;
        stats.currentYearCount++;
    }

    public long getLastLoadDate() {
        return stats.lastMessageLoadDate;
    }

    // Message Engine methods ===========================================================================
    void loadMessages() {

        // Loads the main settings first, then each topic, and runs finishLoad once at the end. A
        // main settings match is applied as the new settings before its messages are stored.
        // Success sets the load date and resets the fail count; failure records the fail date and
        // increments the count. Topic files never replace settings, and topic failures are not
        // counted.
        Downloader downloader = managers.downloader;
        String coppaSettingsName = managers.userManager.getCoppaSettingsName();

        //Clear pending load alarm
        managers.actionScheduler.cancel("com.belrefen.action.MESSAGE_LOAD", 0);

        //settings to load
        String appCode = managers.appCode.toLowerCase(Locale.US);
        // Example: app code "Demo" tries the COPPA name, then "demo_" plus the variant suffix,
        // then "demo".
        String[] settingsFiles = new String[]{
                coppaSettingsName,
                appCode + "_" + DeviceUtils.getVariantSuffix(),
                appCode
        };

        //find settings
        AppSettings settings = findSettingsByAppCode(downloader, settingsFiles, appCode);
        if (settings != null) {

            //Apply settings
            managers.applySettings(settings);

            // Store settings
            storeMessages(settings.SdkMessageList, settings.SdkAppCode, "File", false);

            //reset attempt count
            stats.lastMessageLoadDate = System.currentTimeMillis();
            stats.lastMessageLoadFailCount = 0;
        } else {
            //Track failed attempt
            stats.lastMessageLoadFailDate = System.currentTimeMillis();
            stats.lastMessageLoadFailCount++;
        }

        //Track load date
        saveStats();

        //load messages for all topics
        for (String topic : topics) {

            // Topics have no COPPA variant: only the suffixed name and then the plain name are
            // tried.
            String[] settingsNames = new String[]{
                    topic + "_" + DeviceUtils.getVariantSuffix(),
                    topic
            };

            settings = findSettingsByAppCode(downloader, settingsNames, topic);
            if (settings != null) {
                storeMessages(settings.SdkMessageList, settings.SdkAppCode, "File", true);
            }
        }

        //Finish load process
        finishLoad();
    }

    // Starts the periodic alarm when a message uses the activity trigger, stops it otherwise
    void scheduleActivityAlarm() {

        // Bit 0x200000 is the one buildTriggerFlags sets for activity triggers; when it is set,
        // the alarm period is 5 minutes.
        AlarmScheduler alarmScheduler = managers.alarmScheduler;
        if ((sensors & 0x200000L) > 0) {
            alarmScheduler.start(TimeUnit.MINUTES.toMillis(5));
        } else {
            alarmScheduler.stop();
        }
    }

    /**
     * Replaces stats and topics with empty values and saves both before clearing the store. The
     * sensors field and the alarms are not touched.
     */
    void reset() {

        //clear stats
        stats = new Stats();
        saveStats();

        //clear topics
        topics = new ArrayList<>();
        saveTopics();

        //clear notification data
        messageStore.clearAll();
    }

    /**
     * Each alarm is scheduled only when it is not already pending and its interval is positive, so
     * repeated calls do not move an existing alarm later. Example: SdkServiceLaunchEveryXMinutes
     * 15 schedules the check at now + 900 000 ms.
     */
    void scheduleAlarms() {

        AppSettings settings = managers.settings;
        ActionScheduler scheduler = managers.actionScheduler;

        // Message check alarm
        if (!scheduler.isScheduled("com.belrefen.action.MESSAGE_CHECK", 0) && settings.SdkServiceLaunchEveryXMinutes > 0) {
            scheduler.schedule("com.belrefen.action.MESSAGE_CHECK", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(settings.SdkServiceLaunchEveryXMinutes), true);
        }

        // Message load alarm
        if (!scheduler.isScheduled("com.belrefen.action.MESSAGE_LOAD", 0) && settings.SdkMessagesRefreshFrequency > 0) {
            scheduler.schedule("com.belrefen.action.MESSAGE_LOAD", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(settings.SdkMessagesRefreshFrequency), false);
        }
    }

    /**
     * Removes the stored messages of every topic before emptying the list; unlike reset it keeps
     * the stats and the main app code's messages.
     */
    public void clearTopics() {

        for (String topic : topics) {
            ArrayList<AppMessage> messages = messageStore.getMessagesForAppCode(topic);
            removeMessages(messages);
        }
        topics.clear();
        saveTopics();
    }

    @Keep
    private static final class Stats {
        /**
         * The current* markers hold DateUtils year, month, week and day values, and each *Count is
         * the number of notifications counted in that period.
         */
        long currentYear = 0;
        long currentYearCount = 0;
        long currentMonth = 0;
        long currentMonthCount = 0;
        long currentWeek = 0;
        long currentWeekCount = 0;
        long currentDay = 0;
        long currentDayCount = 0;
        long lastMessageExecuted = 0;
        long lastMessageNotification = 0;
        long lastMessageLoadDate = 0;
        long lastMessageLoadFailDate = 0;
        /**
         * Incremented on each failed main settings load and reset to 0 on success; topic loads
         * never change it.
         */
        long lastMessageLoadFailCount = 0;
    }
}
