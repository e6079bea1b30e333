/*
 * Records conversion goals for campaign messages and uploads the resulting logs in batches.
 * registerGoal remembers, per goal code, which message set it up and when, in a map persisted as
 * JSON in preferences. logGoal later turns a reached goal into a row in GoalLogStore, using that
 * map for attribution. sendGoals reserves rows, writes them with app and user details to a JSON
 * file, zips and posts it, and calls deleteSent only on a 2xx answer. scheduleNextSend and
 * cancelScheduledSend manage the GOALS_SEND action.
 */
package com.belrefen.manager;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.belrefen.database.GoalLogStore;
import com.belrefen.util.CursorUtils;
import com.belrefen.util.IoUtils;
import com.belrefen.util.PreferenceStore;
import com.belrefen.util.ZipUtils;
import com.belrefen.model.AppMessage;
import com.belrefen.model.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class GoalsManager {
    /**
     * A TypeToken keeps the generic type, so Gson can rebuild Goal values instead of untyped maps.
     */
    private final Type goalMapType = new TypeToken<HashMap<String, Goal>>() {}.getType();
    private AppComponents services;
    private GoalLogStore goalLogStore;
    private HashMap<String, Goal> goals;

    GoalsManager(@NonNull AppComponents services) {
        this.services = services;
        this.goalLogStore = new GoalLogStore(services.context);
        // Loading here means the goals map is never null once construction finishes.
        loadGoals();
    }

    /**
     * Streams the rows from queryLogs into logFile as one JSON object: a Logs array, then the
     * three app ids and the user registration JSON. Returns false when there are no rows or
     * anything throws, and sendGoals then stops.
     */
    private boolean writeLogsFile(@NonNull AppSettings appSettings, @NonNull UserManager userManager, @NonNull File logFile) {
        JsonWriter writer = null;
        Gson gson = null;

        Cursor cursor = null;

        try {
            cursor = goalLogStore.queryLogs();
            if (cursor.getCount() <= 0)
                return false;

            writer = new JsonWriter(new FileWriter(logFile));
            gson = new Gson();
            writer.beginObject();

            writer.name("Logs").beginArray();
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to serialize is skipped, and the remaining rows are still
                    // written.
                    gson.toJson(new GoalLog(cursor), GoalLog.class, writer);
                } catch (Exception ignored) {
                }
            }
            writer.endArray();

            writer.name("SdkAppId").value(appSettings.SdkAppId);
            writer.name("SdkAppCode").value(appSettings.SdkAppCode);
            writer.name("SdkClientId").value(appSettings.SdkClientId);
            // jsonValue inserts the string as raw JSON, so buildRegistrationJson must return
            // well-formed JSON.
            writer.name("UserInfo").jsonValue(userManager.buildRegistrationJson(""));
            writer.endObject();

            writer.flush();
            // The writer is closed before the existence check so the content is on disk; the
            // closeQuietly in finally then does no harm.
            writer.close();

            return logFile.exists();
        } catch (Exception e) {
            return false;
        } finally {
            CursorUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(writer);
        }
    }

    private void loadGoals() {
        try {
            // The default "{ }" parses to an empty map when nothing is saved yet.
            String goalMapStr = services.preferences.getString("goal_map", "{ }");
            goals = new Gson().fromJson(goalMapStr, goalMapType);
        } catch (Exception ignored) {
        }

        // Covers a parse failure and stored JSON "null", both of which leave goals null.
        if (goals == null)
            goals = new HashMap<>();
    }

    /**
     * Write failures are ignored, so the stored map can lag behind the in-memory one.
     */
    private void saveGoals() {
        try {
            String goalMapStr = new Gson().toJson(goals, goalMapType);
            services.preferences.putString("goal_map", goalMapStr);
        } catch (Exception e) {
        }
    }

    void cancelScheduledSend() {
        services.actionScheduler.cancel("com.belrefen.action.GOALS_SEND", 0);
    }

    void registerGoal(@NonNull AppMessage appMessage, boolean isNotificationGoal) {
        try {
            LifecycleManager lifecycleManager = LifecycleManager.getInstance();

            if (appMessage.GoalCode != null && appMessage.GoalCode.length() > 0) {
                Goal goal = goals.get(appMessage.GoalCode);
                if (goal == null)
                    goal = new Goal();

                goal.messageId = appMessage.SdkTrigId;
                goal.validTime = appMessage.GoalValidTimeInSec;
                // A notification registration keeps an earlier positive time. Example: registered
                // from a notification at 1000 s and again at 1500 s, it keeps 1000. An in-app
                // registration, or a new Goal whose time is 0, takes the current time in seconds.
                goal.notificationTime = isNotificationGoal && goal.notificationTime > 0 ? goal.notificationTime : System.currentTimeMillis() / 1000L;
                // Snapshot of the foreground count, which logGoal compares against to judge direct
                // conversions.
                goal.foregroundCount = lifecycleManager.getForegroundCount();
                goal.fromNotification = isNotificationGoal;
                goals.put(appMessage.GoalCode, goal);
                saveGoals();
            }
        } catch (Exception ignored) {
        }
    }

    public void logGoal(@NonNull String goalCode, int stepNo, double goalValue, String currency) {
        if (goalCode.length() == 0)
            return;

        try {
            LifecycleManager lifecycleManager = LifecycleManager.getInstance();

            GoalLog goalLog = new GoalLog();
            goalLog.GoalCode = goalCode;
            // Seconds, the same unit as Goal.notificationTime, so the difference below is in
            // seconds.
            goalLog.GoalTimestamp = System.currentTimeMillis() / 1000L;
            goalLog.StepNo = stepNo;
            goalLog.AppGoalValue = goalValue;
            goalLog.DirectGoal = false;
            // Without a registered goal, the log keeps campaign 0, not direct, not within the time
            // frame.
            goalLog.SdkCampaignId = 0;
            goalLog.WithinTimeFrame = false;
            goalLog.TimeSinceNotification = 0;
            goalLog.Currency = currency;

            Goal goal = goals.get(goalCode);
            if (goal != null) {
                goalLog.SdkCampaignId = goal.messageId;
                // Direct only if the goal came from a notification and the app has come to the
                // foreground at most once since. Example: registered at count 4, logged at 5 gives
                // 1, so direct; at 6 it does not.
                goalLog.DirectGoal = goal.fromNotification && (lifecycleManager.getForegroundCount() - goal.foregroundCount) <= 1;
                goalLog.TimeSinceNotification = goalLog.GoalTimestamp - goal.notificationTime;
                // Example: notification at 1000 s, validTime 3600, goal at 4000 s gives 3000 <
                // 3600, so true. The goal stays in the map, so later logs are attributed too.
                goalLog.WithinTimeFrame = goalLog.TimeSinceNotification < goal.validTime;
            }

            goalLogStore.insert(goalLog.toContentValues());
        } catch (Exception ignored) {
        }
    }

    boolean isSendAllowed(@NonNull AppSettings appSettings, @NonNull LoadRequest loadRequest) {
        if (appSettings.SdkPollDataWifiOnly && !loadRequest.wifi)
            return false;

        return goalLogStore.count() > 0;
    }

    void clearGoals() {
        goalLogStore.clear();
        // Both the log rows and the goal map are reset, and the empty map is persisted.
        goals = new HashMap<>();
        saveGoals();
    }

    void scheduleNextSend() {
        AppSettings appSettings = services.settings;
        ActionScheduler actionScheduler = services.actionScheduler;

        // Scheduling only when none is pending keeps repeated calls from pushing the send later.
        // The frequency is in minutes.
        if (!actionScheduler.isScheduled("com.belrefen.action.GOALS_SEND", 0)) {
            actionScheduler.schedule("com.belrefen.action.GOALS_SEND", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(appSettings.SdkPollDataFrequency), false);
        }
    }

    void sendGoals() {
        AppSettings appSettings = services.settings;
        UserManager userManager = services.userManager;
        PreferenceStore preferenceStore = services.preferences;
        Downloader downloader = services.downloader;
        LoadRequest loadRequest = services.loadRequest;
        PollLogsManager pollLogsManager = services.pollLogsManager;

        int responseCode;
        String pollLog;

        // Cancelled first so a pending action does not fire while this send runs.
        cancelScheduledSend();

        // These early exits happen before anything is reserved, so skipping release is fine.
        if (!loadRequest.connected) {
            pollLogsManager.logEvent("GOALS_REQUEST_FAIL_NO_INTERNET", 50);
            return;
        }

        if (appSettings.SdkPollDataWifiOnly && !loadRequest.wifi) {
            pollLogsManager.logEvent("GOALS_REQUEST_FAIL_NO_WIFI", 50);
            return;
        }

        File goalsJsonFile = new File(AppComponents.filesDir, "GoalData.json");
        File goalsZipFile = new File(AppComponents.filesDir, "AppGoals.zip");

        try {
            // Files left over from an earlier run are removed before new ones are built.
            IoUtils.deleteQuietly(goalsJsonFile);
            IoUtils.deleteQuietly(goalsZipFile);

            // No reserved rows means nothing to send; the finally block still releases.
            if (goalLogStore.reserve(100) == 0)
                return;

            if (!writeLogsFile(appSettings, userManager, goalsJsonFile))
                return;

            if (!ZipUtils.zip(goalsJsonFile, goalsZipFile))
                return;

            pollLogsManager.logEvent("GOALS_REQUEST_SENT", 50);
            responseCode = downloader.post(goalsZipFile.getAbsolutePath(), userManager.getUsername(), appSettings.SdkAppCode, "NONE");

            // Any 2xx counts as success: the sent rows are deleted and the failure date and count
            // are reset to 0.
            if (responseCode >= 200 && responseCode < 300) {
                pollLog = "GOALS_REQUEST_SUCCESS";
                goalLogStore.deleteSent();
                preferenceStore.putLong("LastGoalSentDate", System.currentTimeMillis());
                preferenceStore.putLong("LastGoalSentFailDate", 0);
                preferenceStore.putLong("LastGoalSentFailCount", 0);
            } else {
                pollLog = "GOALS_REQUEST_FAIL_" + responseCode;
                preferenceStore.putLong("LastGoalSentFailDate", System.currentTimeMillis());
                // The failure count increments on each non-2xx answer until the next success.
                preferenceStore.putLong("LastGoalSentFailCount", preferenceStore.getLong("LastGoalSentFailCount", 0) + 1);
            }
            pollLogsManager.logEvent(pollLog, 50);
        } catch (Exception e) {
            // Unexpected errors set the last-sent date to five minutes ago.
            preferenceStore.putLong("LastGoalSentDate", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(-5));
        } finally {
            // Runs on every path inside try, including the early returns, so temporary files never
            // linger and the reservation is always released.
            IoUtils.deleteQuietly(goalsJsonFile);
            IoUtils.deleteQuietly(goalsZipFile);
            goalLogStore.release();
        }
    }

    @Keep
    private static class Goal {
        /**
         * messageId holds the triggering SdkTrigId; times are epoch seconds, and validTime comes
         * from GoalValidTimeInSec.
         */
        long messageId;
        long validTime;
        long notificationTime;
        long foregroundCount;
        boolean fromNotification;
    }

    /**
     * Field names double as database column names and, through Gson, as the JSON keys in the
     * upload.
     */
    @Keep
    private static class GoalLog {
        private double AppGoalValue = 0;
        private boolean DirectGoal = false;
        private String GoalCode = "";
        private long GoalTimestamp = 0;
        private long SdkCampaignId = 0;
        private int StepNo = 0;
        private boolean WithinTimeFrame = false;
        private long TimeSinceNotification = 0;
        private String Currency = "";

        GoalLog() {
        }

        /**
         * Reads the row the cursor currently points at; writeLogsFile moves the cursor before each
         * call.
         */
        GoalLog(@NonNull Cursor cursor) {
            AppGoalValue = CursorUtils.getDouble(cursor, "AppGoalValue");
            DirectGoal = CursorUtils.getBoolean(cursor, "DirectGoal");
            GoalCode = CursorUtils.getString(cursor, "GoalCode");
            GoalTimestamp = CursorUtils.getLong(cursor, "GoalTimestamp");
            SdkCampaignId = CursorUtils.getLong(cursor, "SdkCampaignId");
            StepNo = CursorUtils.getInt(cursor, "StepNo");
            WithinTimeFrame = CursorUtils.getBoolean(cursor, "WithinTimeFrame");
            TimeSinceNotification = CursorUtils.getLong(cursor, "TimeSinceNotification");
            Currency = CursorUtils.getString(cursor, "Currency");
        }

        ContentValues toContentValues() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AppGoalValue", AppGoalValue);
            contentValues.put("DirectGoal", DirectGoal);
            contentValues.put("GoalCode", GoalCode);
            contentValues.put("GoalTimestamp", GoalTimestamp);
            contentValues.put("SdkCampaignId", SdkCampaignId);
            contentValues.put("StepNo", StepNo);
            contentValues.put("WithinTimeFrame", WithinTimeFrame);
            contentValues.put("TimeSinceNotification", TimeSinceNotification);
            contentValues.put("Currency", Currency);
            return contentValues;
        }
    }
}
