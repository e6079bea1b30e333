/*
 * Records SDK events as JSON rows in a PollLogStore and uploads them in batches. The logging
 * methods build a PollLog from the message, freshly collected signals and the step name, drop it
 * when the debug switch or the poll data level says so, and insert its Gson form. sendPolls marks
 * pending rows, writes them with user info and the LifecycleManager analytics into a JSON file,
 * zips and uploads it, deletes the rows on a 2xx reply and releases the mark on every path.
 * shouldSendPolls and scheduleNextSend time sends from the settings and the history kept under
 * "poll_stats".
 */
package com.belrefen.manager;

import android.database.Cursor;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.belrefen.data.PollLogStore;
import com.belrefen.util.CursorUtils;
import com.belrefen.util.DateUtils;
import com.belrefen.util.IoUtils;
import com.belrefen.util.ZipUtils;
import com.belrefen.model.AppMessage;
import com.belrefen.model.AppSettings;
import com.belrefen.model.DebugSettings;
import com.belrefen.model.Signals;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

public final class PollLogsManager {
    /**
     * Send history; lastSentDate starts at 0, so before the first success the time since the last
     * send is very large.
     */
    @Keep
    private static class Stats {
        long lastSentDate;
        long lastFailedDate;
        long failedCount;
    }

    /**
     * Gson writes each field under its own name as a JSON key; strings start empty so unset fields
     * are sent as "" rather than left out.
     */
    @Keep
    private static class PollLog {
        String AppPackageName = "";
        String AppPackageUrl = "";
        String AppSoftwareVersion = "";
        long CampaignGroupId = 0;
        String DeviceModel = "";
        String DeviceBrand = "";
        String EventType = "";
        String EventTypeDateTimestamp = "";
        long EventTypeLongLocalTimestamp = 0L;
        long EventTypeLongTimestamp = 0L;
        String FrameworkVersion = "";
        long LastMessagesLoadTime = 0L;
        String LocaleRegion = "";
        String LocaleLanguage = "";
        String LogEvent = "";
        String LogEventData = "";
        String MsgInteractiveDisplayClicked = "";
        String MsgInteractiveDisplayDisplayed = "";
        long MsgInteractiveDisplayId = 0L;
        int MsgInteractiveDisplayTypeId = 0;
        String MsgInteractiveDisplayVideoPlayedStatus = "";
        String MsgMediaTypeCode = "";
        long MsgPushId = 0L;
        String MsgPushMessageClicked = "";
        String MsgPushMessageDisplayed = "";
        String MsgPushType = "";
        String MsgTrackingId = "";
        String MsgTrackingIdStep = "";
        long MsgTrackingTimeDate = 0L;
        String NotificationStatus = "";
        String OperatingSystem = "";
        String RoutingDeliveryType = "";
        String RoutingUsed = "";
        String SdkAppCode = "";
        String SdkAppId = "";
        String SdkTrigId = "";
        String Username = "";

        /**
         * Every flag set here is read from MsgTrackingIdStep, so callers set the step first;
         * otherwise every flag comes out FALSE. Media type 5 fills the interactive-display flags
         * and types 3 and 4 the push flags; other types leave both empty. Example: step
         * "NOTIFICATION_CLICKED" on type 4 gives clicked TRUE and displayed FALSE.
         */
        void applyMessage(@NonNull AppMessage msg) {
            SdkTrigId = Long.toString(msg.SdkTrigId);
            MsgMediaTypeCode = msg.MediaTypeCode;
            MsgInteractiveDisplayId = msg.MsgInteractiveDisplayId;
            MsgInteractiveDisplayTypeId = msg.MsgInteractiveDisplayTypeId;
            MsgPushId = msg.MsgPushId;
            MsgPushType = msg.MsgPushType;
            SdkAppId = msg.AppId;
            MsgTrackingId = msg.TrackingId;
            MsgTrackingTimeDate = System.currentTimeMillis() / 1000L;
            CampaignGroupId = msg.CampaignGroupId;
            RoutingDeliveryType = msg.MsgIntelligentRoutingValue;
            RoutingUsed = (MsgTrackingIdStep.startsWith("ROUTING") ? "TRUE" : "FALSE");

            if (msg.getMediaType() == 5) {
                MsgInteractiveDisplayClicked = (MsgTrackingIdStep.equals("IDM_EXIT_BUTTON_CLICKED") ? "TRUE" : "FALSE");
                MsgInteractiveDisplayDisplayed = (MsgTrackingIdStep.equals("IDM_DISPLAYED") ? "TRUE" : "FALSE");
                MsgInteractiveDisplayVideoPlayedStatus = (MsgTrackingIdStep.equals("IDM_VIDEO_COMPLETE") ? "TRUE" : "FALSE");
            } else if (msg.getMediaType() == 4 || msg.getMediaType() == 3) {
                MsgPushMessageDisplayed = (MsgTrackingIdStep.equals("NOTIFICATION_DISPLAYED") ? "TRUE" : "FALSE");
                MsgPushMessageClicked = (MsgTrackingIdStep.equals("NOTIFICATION_CLICKED") ? "TRUE" : "FALSE");
            }
        }

        /**
         * Overwrites EventType and all three event times; the long ones are in seconds, so 5250 ms
         * becomes 5, and the local one is shifted by DateUtils.toLocalTime first.
         */
        void applySignals(@NonNull Signals signals) {
            AppPackageName = signals.appPackageName;
            AppPackageUrl = signals.appPackageUrl;
            AppSoftwareVersion = signals.appSoftwareVersion;
            DeviceModel = signals.deviceModel;
            DeviceBrand = signals.deviceBrand;
            EventType = signals.eventType;
            EventTypeDateTimestamp = DateUtils.formatDate(System.currentTimeMillis());
            EventTypeLongTimestamp = System.currentTimeMillis() / 1000L;
            EventTypeLongLocalTimestamp = DateUtils.toLocalTime(System.currentTimeMillis()) / 1000L;
            FrameworkVersion = signals.openbackVersion;
            LocaleRegion = signals.region;
            LocaleLanguage = signals.language;
            NotificationStatus = (signals.areNotificationsAllowed ? "ALLOWED" : "BLOCKED");
            OperatingSystem = "ANDROID-" + Build.VERSION.RELEASE;
            Username = signals.userName;
            SdkAppCode = signals.appCode;
        }
    }

    private AppComponents sdk;
    private final PollLogStore store;
    private Stats stats;

    PollLogsManager(@NonNull AppComponents components) {
        sdk = components;
        store = new PollLogStore(components.context);
        loadStats();
    }

    /**
     * Writes {"AppMessageDataLogs":[...],"UserInfo":...,"Analytics":...}. Returns false when no
     * rows are pending or on any exception, including LifecycleManager not yet initialized.
     * jsonValue copies text as is, so each stored log and userInfo must already be JSON; a row
     * that fails to read is skipped.
     */
    private boolean writeLogFile(@NonNull String userInfo, @NonNull File pollingFile) {
        Cursor cursor = null;
        JsonWriter writer = null;

        try {
            cursor = store.queryPending();
            if (cursor.getCount() <= 0) {
                return false;
            }

            writer = new JsonWriter(new FileWriter(pollingFile));
            writer.beginObject();
            writer.name("AppMessageDataLogs").beginArray();
            while (cursor.moveToNext()) {
                try {
                    String log = store.readLog(cursor);
                    if (log != null) {
                        writer.jsonValue(log);
                    }
                } catch (Exception ignored) {
                }
            }
            writer.endArray();
            writer.name("UserInfo").jsonValue(userInfo);
            writer.name("Analytics").jsonValue(LifecycleManager.getInstance().getAnalyticsJson());
            writer.endObject();
            writer.flush();
            // Closed before the exists check so the whole file is on disk; the later closeQuietly
            // then runs on a closed writer.
            writer.close();
            return pollingFile.exists();
        } catch (Exception e) {
            return false;
        } finally {
            CursorUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(writer);
        }
    }

    private void loadStats() {
        try {
            // Gson returns null for the missing key on a first run, which falls back to zeroed
            // stats below.
            stats = new Gson().fromJson(sdk.preferences.getString("poll_stats", null), Stats.class);
        } catch (Exception ignored) {
        }
        if (stats == null) {
            stats = new Stats();
        }
    }

    private void saveStats() {
        try {
            sdk.preferences.putString("poll_stats", new Gson().toJson(stats));
        } catch (Exception ignored) {
        }
    }

    void cancelScheduledSend() {
        sdk.actionScheduler.cancel("com.belrefen.action.POLLS_SEND", 0);
    }

    /**
     * An event is kept only when minLevel is at most SdkPollDataLevel: level 50 keeps minLevel 0
     * and 50, level 0 keeps only 0. The check is made here before collecting signals and again in
     * logMessageSignals for callers with their own signals. All exceptions are swallowed, so
     * logging never fails the caller.
     */
    public void logMessage(@NonNull AppMessage message, @NonNull String step, int minLevel) {
        try {
            AppSettings appSettings = sdk.settings;
            DebugSettings debugSettings = sdk.debugSettings;
            SignalCollector signalCollector = sdk.signalCollector;

            if (debugSettings.disablePollLogs || minLevel > appSettings.SdkPollDataLevel) {
                return;
            }

            Signals signals = signalCollector.collect(0L);
            logMessageSignals(message, step, signals, minLevel);
        } catch (Exception ignored) {
        }
    }

    void logMessageSignals(@NonNull AppMessage message, @NonNull String step, @NonNull Signals signals, int minLevel) {
        try {
            AppSettings appSettings = sdk.settings;
            DebugSettings debugSettings = sdk.debugSettings;
            MessageManager messageManager = sdk.messageManager;

            if (debugSettings.disablePollLogs || minLevel > appSettings.SdkPollDataLevel) {
                return;
            }

            PollLog log = new PollLog();
            // Writes the step into the caller's Signals object so applySignals copies it as
            // EventType; the caller sees the changed value.
            signals.eventType = step;
            log.MsgTrackingIdStep = step;
            log.LastMessagesLoadTime = messageManager.getLastLoadDate();
            log.applyMessage(message);
            log.applySignals(signals);
            store.insert(new Gson().toJson(log));
        } catch (Exception ignored) {
        }
    }

    void logEvent(@NonNull String eventType, int minLevel) {
        try {
            AppSettings appSettings = sdk.settings;
            DebugSettings debugSettings = sdk.debugSettings;
            SignalCollector signalCollector = sdk.signalCollector;

            if (debugSettings.disablePollLogs || minLevel > appSettings.SdkPollDataLevel) {
                return;
            }

            Signals signals = signalCollector.collect(0L);
            signals.eventType = eventType;
            logSignalEvent(eventType, signals, minLevel);
        } catch (Exception ignored) {
        }
    }

    void logSignalEvent(@NonNull String eventType, @NonNull Signals signals, int minLevel) {
        try {
            AppSettings appSettings = sdk.settings;
            DebugSettings debugSettings = sdk.debugSettings;
            MessageManager messageManager = sdk.messageManager;

            if (debugSettings.disablePollLogs || minLevel > appSettings.SdkPollDataLevel) {
                return;
            }

            PollLog log = new PollLog();
            // With no message, SdkAppId comes from the app code in the settings.
            log.SdkAppId = appSettings.SdkAppCode;
            signals.eventType = eventType;
            log.MsgTrackingIdStep = eventType;
            log.LastMessagesLoadTime = messageManager.getLastLoadDate();
            log.applySignals(signals);
            store.insert(new Gson().toJson(log));
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores the poll data level, so only the debug switch stops custom events; null data is
     * stored as "" and the step is always "LOG_EVENT".
     */
    void logCustomEvent(@NonNull String eventType, @Nullable String eventData) {
        try {
            AppSettings appSettings = sdk.settings;
            DebugSettings debugSettings = sdk.debugSettings;
            MessageManager messageManager = sdk.messageManager;
            SignalCollector signalCollector = sdk.signalCollector;

            if (debugSettings.disablePollLogs) {
                return;
            }

            Signals signals = signalCollector.collect(0L);
            PollLog log = new PollLog();
            log.SdkAppId = appSettings.SdkAppCode;
            log.LogEvent = eventType;
            log.LogEventData = (eventData == null) ? "" : eventData;
            log.MsgTrackingIdStep = "LOG_EVENT";
            log.LastMessagesLoadTime = messageManager.getLastLoadDate();
            log.applySignals(signals);
            store.insert(new Gson().toJson(log));
        } catch (Exception ignored) {
        }
    }

    /**
     * More than 100 stored rows means send now, whatever the frequency. Otherwise the time since
     * the last success must exceed SdkPollDataFrequency minutes: with 60, a send 90 minutes ago
     * gives true and 30 minutes gives false. A frequency of 0 or less with an empty store waits 24
     * hours instead.
     */
    boolean shouldSendPolls(@NonNull LoadRequest loadRequest) {
        AppSettings appSettings = sdk.settings;
        if (appSettings.SdkPollDataWifiOnly && !loadRequest.wifi) {
            return false;
        }

        long storeCount = store.getCount();
        if (storeCount > 100) {
            return true;
        } else {
            long timeSinceLastSend = System.currentTimeMillis() - stats.lastSentDate;
            if (appSettings.SdkPollDataFrequency <= 0 && storeCount == 0 && timeSinceLastSend < TimeUnit.HOURS.toMillis(24)) {
                return false;
            } else return timeSinceLastSend > TimeUnit.MINUTES.toMillis(appSettings.SdkPollDataFrequency);
        }
    }

    void resetStore() {
        store.clear();
        stats = new Stats();
        saveStats();
    }

    void scheduleNextSend() {
        AppSettings appSettings = sdk.settings;
        ActionScheduler actionScheduler = sdk.actionScheduler;
        // Only schedules when nothing is scheduled, so repeated calls do not push the time back; a
        // frequency of 0 schedules for now.
        if (!actionScheduler.isScheduled("com.belrefen.action.POLLS_SEND", 0)) {
            long nextTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(appSettings.SdkPollDataFrequency);
            actionScheduler.schedule("com.belrefen.action.POLLS_SEND", nextTime, false);
        }
    }

    void sendPolls() {
        AppSettings appSettings = sdk.settings;
        UserManager userManager = sdk.userManager;
        Downloader downloader = sdk.downloader;
        DebugSettings debugSettings = sdk.debugSettings;
        LoadRequest loadRequest = sdk.loadRequest;
        // Any scheduled send is cancelled first, and nothing in this method schedules the next
        // one.
        cancelScheduledSend();

        if (debugSettings.enabled && debugSettings.disablePollLogs) {
            return;
        } else if (!loadRequest.connected) {
            logEvent("POLLING_REQUEST_FAIL_NO_INTERNET", 50);
            return;
        } else if (appSettings.SdkPollDataWifiOnly && !loadRequest.wifi) {
            logEvent("POLLING_REQUEST_FAIL_NO_WIFI", 50);
            return;
        }

        File pollingFile = new File(AppComponents.filesDir, "OpenbackData.json");
        File pollingZip = new File(AppComponents.filesDir, "OpenbackData.zip");

        try {
            // Leftovers from an earlier run are removed so the zip holds only this batch.
            IoUtils.deleteQuietly(pollingFile);
            IoUtils.deleteQuietly(pollingZip);

            // When nothing is pending, log that fact and pick it up so the upload still happens.
            if (store.markPending(100) == 0) {
                logEvent("POLLING_NO_LOGS_TO_POLL", 0);
                // If the debug switch or the level setting drops that event, nothing is marked,
                // writeLogFile returns false and no upload happens.
                store.markPending(100);
            }

            String userInfo = userManager.buildRegistrationJson("");
            // These returns still pass through the finally, which releases the marked rows and
            // saves stats.
            if (!writeLogFile(userInfo, pollingFile)) {
                return;
            } else if (!ZipUtils.zip(pollingFile, pollingZip)) {
                return;
            }

            // Logged before the upload, so this row is stored even when the upload throws.
            logEvent("POLLING_REQUEST_SENT", 50);
            int responseCode = downloader.upload(pollingZip.getAbsolutePath(),
                    userManager.getUsername(), appSettings.SdkAppCode, "NONE");
            String pollLog;

            // A 2xx reply deletes the sent rows and clears the failure history. Any other code
            // counts a failure and names the code in the event, so 503 gives
            // "POLLING_REQUEST_FAIL_503"; the rows stay in the store.
            if (responseCode >= 200 && responseCode < 300) {
                store.deletePending();
                stats.lastSentDate = System.currentTimeMillis();
                stats.lastFailedDate = 0L;
                stats.failedCount = 0L;
                pollLog = "POLLING_REQUEST_SUCCESS";
            } else {
                stats.lastFailedDate = System.currentTimeMillis();
                stats.failedCount++;
                pollLog = "POLLING_REQUEST_FAIL_" + responseCode;
            }

            logEvent(pollLog, 50);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path past the early checks, even after an exception: temporary files
            // are deleted, releasePending undoes markPending, and the send history is saved.
            IoUtils.deleteQuietly(pollingFile);
            IoUtils.deleteQuietly(pollingZip);
            store.releasePending();
            saveStats();
        }
    }
}
