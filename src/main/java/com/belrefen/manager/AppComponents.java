/*
 * Creates one shared set of SDK managers per process and runs all SDK work on a single worker
 * thread. initialize builds the instance under a lock, loads the app code and settings saved in
 * preferences, and starts the SDK if auto-start was saved. The static getters assume initialize
 * ran first. App commands and alarm actions from ActionScheduler.Receiver are queued on executor,
 * so loads, sends and state changes never overlap. start registers the user and schedules the
 * alarms; stop cancels the alarms but leaves the worker and stored data in place.
 */
package com.belrefen.manager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belrefen.model.AppSettings;
import com.belrefen.model.Command;
import com.belrefen.model.DebugSettings;
import com.belrefen.model.EventCommand;
import com.belrefen.util.JsonUtils;
import com.belrefen.util.Logger;
import com.belrefen.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the SDK's managers and runs its commands. Commands run one at a time, in the order they
 * were dispatched, on a worker thread of their own.
 */
public final class AppComponents {

    /**
     * volatile so the double-checked lock in initialize never hands out a partly built instance.
     */
    private static volatile AppComponents instance;

    /**
     * Set by the constructor: filesDir is openback under the app's files directory, with settings
     * and assets directories beneath it.
     */
    static File filesDir;
    static File settingsDir;
    static File assetsDir;

    final Context context;
    final PreferenceStore preferences;
    /**
     * Saved under app_code by setAppCode and read back in the constructor; null until one is set.
     */
    String appCode;
    /**
     * Never null after construction: when no saved value exists, default AppSettings are used.
     */
    AppSettings settings;
    final DebugSettings debugSettings = new DebugSettings();
    final Downloader downloader;
    final LoadRequest loadRequest = new LoadRequest();
    final ActionScheduler actionScheduler;
    final AlarmScheduler alarmScheduler;
    final MessageStateTracker stateTracker;
    final SignalCollector signalCollector;
    final CustomSegmentManager customSegmentManager;
    final UserManager userManager;
    final MessageManager messageManager;
    final GoalsManager goalsManager;
    final PollLogsManager pollLogsManager;
    final InboxManager inboxManager;
    /**
     * One thread, so queued tasks run one at a time in submit order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile because start and stop may run on other threads than the worker that reads it in
     * execute.
     */
    private volatile boolean started;

    private AppComponents(@NonNull Context context) {
        this.context = context;
        filesDir = new File(context.getFilesDir(), "openback");
        settingsDir = new File(filesDir, "settings");
        assetsDir = new File(filesDir, "assets");
        // mkdirs returns false when a directory already exists; the result is not checked.
        settingsDir.mkdirs();
        assetsDir.mkdirs();

        preferences = new PreferenceStore(context);
        appCode = preferences.getString("app_code", null);
        settings = preferences.get("app_settings", AppSettings.class);
        if (settings == null) {
            settings = new AppSettings();
        }
        // The preferences, app code and settings are in place before any manager is built and
        // handed this.
        downloader = new Downloader(this);
        actionScheduler = new ActionScheduler(context);
        alarmScheduler = new AlarmScheduler(context);
        stateTracker = new MessageStateTracker(this);
        signalCollector = new SignalCollector(this);
        customSegmentManager = new CustomSegmentManager(preferences);
        userManager = new UserManager(this);
        messageManager = new MessageManager(this);
        goalsManager = new GoalsManager(this);
        pollLogsManager = new PollLogsManager(this);
        inboxManager = new InboxManager(this);
    }

    /**
     * Only the first call builds the components; an SDK set to auto-start starts then.
     */
    public static void initialize(@NonNull Context context) {
        if (instance == null) {
            synchronized (AppComponents.class) {
                if (instance == null) {
                    // LifecycleManager is set up before the components, and its stats are loaded
                    // from the new preferences right after.
                    LifecycleManager.initialize(context);
                    instance = new AppComponents(context);
                    LifecycleManager.getInstance().loadStats(instance.preferences);
                    // Auto-start runs inside the lock, so a concurrent caller waits until start
                    // has queued its work.
                    if (instance.isAutoStartEnabled()) {
                        instance.start();
                    }
                }
            }
        }
    }

    /**
     * Null until initialize has run; until then the static getters below throw
     * NullPointerException.
     */
    public static AppComponents getInstance() {
        return instance;
    }

    public static UserManager getUserManager() {
        return instance.userManager;
    }

    public static CustomSegmentManager getCustomSegmentManager() {
        return instance.customSegmentManager;
    }

    public static MessageManager getCampaignManager() {
        return instance.messageManager;
    }

    public static InboxManager getAppInboxManager() {
        return instance.inboxManager;
    }

    public static PollLogsManager getPollLogsManager() {
        return instance.pollLogsManager;
    }

    public void setAppCode(String value) {
        appCode = value;
        preferences.putString("app_code", value);
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAutoStart(boolean value) {
        preferences.put("auto_start", value);
    }

    public boolean isAutoStartEnabled() {
        // A missing value gives false, so auto-start stays off until setAutoStart(true).
        return Boolean.TRUE.equals(preferences.get("auto_start", Boolean.class));
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Registers the user and asks for the push token, loads the messages when they are due,
     * schedules the alarms and sends the logs and goals when due. Without an app code nothing
     * starts.
     */
    public boolean start() {
        // Empty counts like null: started stays false and nothing is queued.
        if (TextUtils.isEmpty(appCode)) {
            Logger.error("[OpenBack] App code must be set before start");
            return false;
        }
        started = true;
        // The push token is requested on the calling thread; only the steps below are queued.
        userManager.requestPushToken();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Messages load first, so scheduleAlarms runs after any fresh load. The poll send
                // is rescheduled whether or not polls were sent, while the goal send is
                // rescheduled only when sending goals is allowed.
                loadMessagesWhenDue();
                userManager.register("START");
                messageManager.scheduleAlarms();
                if (pollLogsManager.shouldSendPolls(loadRequest)) {
                    pollLogsManager.sendPolls();
                }
                pollLogsManager.scheduleNextSend();
                if (goalsManager.isSendAllowed(settings, loadRequest)) {
                    goalsManager.sendGoals();
                    scheduleGoalsSend();
                }
            }
        });
        return true;
    }

    public boolean stop() {
        // Only alarms are cancelled; queued commands still run, and with started false the event
        // and check commands skip scheduleAlarms.
        started = false;
        messageManager.cancelScheduledJobs();
        actionScheduler.cancel("com.belrefen.action.POLLS_SEND", 0);
        actionScheduler.cancel("com.belrefen.action.GOALS_SEND", 0);
        alarmScheduler.stop();
        return true;
    }

    public void dispatch(@NonNull final Command command) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(command);
                } catch (Exception e) {
                    // A failed command is logged with its type, and the worker goes on with the
                    // next queued one.
                    Logger.error("[OpenBack] Command " + command.type + " failed: " + e);
                }
            }
        });
    }

    /**
     * Runs an alarm's action: a message check or load, or a send of the poll logs or goals.
     */
    void runAction(@NonNull String action) {
        // MESSAGE_CHECK goes through dispatch so it is handled like a campaigns_check command; an
        // unknown action does nothing.
        switch (action) {
            case "com.belrefen.action.MESSAGE_CHECK":
                dispatch(new Command("campaigns_check"));
                break;
            case "com.belrefen.action.MESSAGE_LOAD":
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadMessagesWhenDue();
                        messageManager.scheduleAlarms();
                    }
                });
                break;
            case "com.belrefen.action.POLLS_SEND":
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // loadRequest is refreshed before each send, as loadMessagesWhenDue does
                        // before a load.
                        loadRequest.refresh(context);
                        pollLogsManager.sendPolls();
                        pollLogsManager.scheduleNextSend();
                    }
                });
                break;
            case "com.belrefen.action.GOALS_SEND":
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadRequest.refresh(context);
                        goalsManager.sendGoals();
                        scheduleGoalsSend();
                    }
                });
                break;
        }
    }

    /**
     * Goals that are still stored, as after a failed send, are sent again later.
     */
    void scheduleGoalsSend() {
        // Uses the same check as start; when sending is not allowed nothing is scheduled.
        if (goalsManager.isSendAllowed(settings, loadRequest)) {
            goalsManager.scheduleNextSend();
        }
    }

    private void execute(@NonNull Command command) {
        String payload = command.payload;
        switch (command.type) {
            case "event_log_event":
                // The command must be an EventCommand; any other type fails the cast, and dispatch
                // logs the failure.
                EventCommand logCommand = (EventCommand) command;
                pollLogsManager.logCustomEvent(logCommand.logEventName, logCommand.logEventPayload);
                break;
            case "event_signal":
                messageManager.onSignalEvent((EventCommand) command);
                // Alarms are rescheduled only while started, so a signal that arrives after stop
                // does not bring them back.
                if (started) {
                    messageManager.scheduleAlarms();
                }
                break;
            case "event_cancel":
                messageManager.cancelEventMessages(((EventCommand) command).eventName);
                break;
            case "goal_log":
                // The payload keys goal, step and value are required; currency may be absent or
                // JSON null, and both pass null. Example: {"goal":"purchase","step":1,"value":9.5}
                // logs a goal without a currency.
                JsonObject goal = JsonUtils.parse(payload);
                JsonElement currency = goal.get("currency");
                goalsManager.logGoal(goal.get("goal").getAsString(), goal.get("step").getAsInt(),
                        goal.get("value").getAsDouble(),
                        currency == null || currency.isJsonNull() ? null : currency.getAsString());
                goalsManager.scheduleNextSend();
                break;
            case "campaigns_check":
                // A check without an event: the signal event fields stay empty.
                messageManager.onSignalEvent(new EventCommand(command.type));
                if (started) {
                    messageManager.scheduleAlarms();
                }
                break;
            case "campaigns_load":
                // Asked for by the app or by a new topic, so it runs whether or not a load is due.
                messageManager.loadMessages();
                messageManager.downloadAssets();
                if (started) {
                    messageManager.scheduleAlarms();
                }
                break;
            case "topics_add":
                messageManager.addTopics(getTopics(payload));
                break;
            case "topics_remove":
                // A null payload removes every topic; otherwise only the listed topics are
                // removed.
                if (payload == null) {
                    messageManager.clearTopics();
                } else {
                    messageManager.removeTopics(getTopics(payload));
                }
                break;
            case "firebase_token":
                userManager.setPushToken(payload);
                userManager.register("TOKEN");
                break;
            case "openback_reset":
                // Clears message state, segments, stored messages, goals, poll logs, the user,
                // lifecycle stats and the inbox; the app code and settings held here stay as they
                // are.
                stateTracker.cancelAll();
                customSegmentManager.removeAllSegments();
                messageManager.reset();
                goalsManager.clearGoals();
                pollLogsManager.resetStore();
                userManager.resetUser();
                LifecycleManager.getInstance().resetStats();
                inboxManager.removeAllMessages();
                break;
            case "campaigns_add":
                messageManager.processCampaignCommand(payload);
                break;
            case "campaigns_remove":
                messageManager.removeMessagesForIds(payload);
                break;
            case "campaigns_cancel":
                messageManager.cancelCampaignsByIds(payload);
                break;
            case "campaigns_show":
                messageManager.showMessagesForIds(payload);
                break;
            case "push_message":
                messageManager.showPushMessage(payload);
                break;
            default:
                Logger.error("[OpenBack] Unknown command " + command.type);
                break;
        }
    }

    private void loadMessagesWhenDue() {
        loadRequest.refresh(context);
        // Loads and asset downloads happen only when shouldRefreshMessages reports a load is due,
        // unlike a campaigns_load command.
        if (messageManager.shouldRefreshMessages(loadRequest)) {
            messageManager.loadMessages();
            messageManager.downloadAssets();
        }
    }

    private static List<String> getTopics(String payload) {
        List<String> topics = new ArrayList<>();
        // A payload without a topics array gives an empty list. Example:
        // {"topics":["news","deals"]} gives [news, deals].
        JsonArray array = JsonUtils.parse(payload).getAsJsonArray("topics");
        if (array != null) {
            for (JsonElement topic : array) {
                topics.add(topic.getAsString());
            }
        }
        return topics;
    }

    /**
     * Saved so that a later process picks the settings up again in the constructor.
     */
    void applySettings(@NonNull AppSettings settings) {
        this.settings = settings;
        preferences.put("app_settings", settings);
    }

    public JsonObject getTemplateData() {
        // The user's attributes as a JSON object; OpenBackIamActivity renders message titles and
        // text with it.
        return userManager.getAttributesJson().getAsJsonObject();
    }
}
