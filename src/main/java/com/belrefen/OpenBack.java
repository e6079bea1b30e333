package com.belrefen;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belrefen.manager.AppComponents;
import com.belrefen.model.AppInboxMessage;
import com.belrefen.model.Command;
import com.belrefen.model.EventCommand;
import com.belrefen.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Main OpenBack SDK class
 */
@Keep
public final class OpenBack {

    private static final String TAG = "OpenBack";

    /**
     * The minimum Android SDK version supported by OpenBack
     */
    public static final int ANDROID_MIN_SDK_SUPPORT = 19;

    /**
     * The OpenBack SDK version
     */
    public static final String SDK_VERSION = "4.0.13";

    /**
     * Intent extra key for the OpenBack payload.
     */
    public static final String OPENBACK_PAYLOAD_EXTRA = "OPENBACK_PAYLOAD";

    /**
     * Intent extra key for the OpenBack "to front" flag.
     */
    public static final String OPENBACK_TO_FRONT_EXTRA = "OPENBACK_TO_FRONT";

    /**
     * Intent extra key carrying the app inbox event.
     */
    public static final String APP_INBOX_EVENT_EXTRA = "com.belrefen.extra.APP_INBOX_EVENT_EXTRA";

    /**
     * Intent extra key carrying the app inbox unread information.
     */
    public static final String APP_INBOX_UNREAD_EXTRA = "com.belrefen.extra.APP_INBOX_UNREAD_EXTRA";

    /**
     * Intent action used for app inbox events.
     */
    public static final String APP_INBOX_ACTION = "com.belrefen.action.APP_INBOX_ACTION";

    /**
     * App inbox event: a message was added.
     */
    public static final String APP_INBOX_MESSAGE_ADDED = "AppInboxMessageAdded";

    /**
     * App inbox event: a message expired.
     */
    public static final String APP_INBOX_MESSAGE_EXPIRED = "AppInboxMessageExpired";

    /**
     * App inbox event: a message was read.
     */
    public static final String APP_INBOX_MESSAGE_READ = "AppInboxMessageRead";

    /**
     * Default delay for an OpenBack event
     */
    public static final long EVENT_DELAY_MESSAGE_DEFAULT = -1L;

    /**
     * Gender attribute key
     */
    public static final String USER_GENDER = "gender";

    /**
     * Age attribute key
     */
    public static final String USER_AGE = "age";

    /**
     * Date of birth attribute key
     */
    public static final String USER_DATE_OF_BIRTH = "dateOfBirth";

    /**
     * Country attribute key
     */
    public static final String USER_COUNTRY = "country";

    /**
     * Country code attribute key
     */
    public static final String USER_COUNTRY_CODE = "countryCode";

    /**
     * State attribute key
     */
    public static final String USER_STATE = "state";

    /**
     * City attribute key
     */
    public static final String USER_CITY = "city";

    /**
     * Address line 1 attribute key
     */
    public static final String USER_ADDRESS_LINE_1 = "addressLine1";

    /**
     * Address line 2 attribute key
     */
    public static final String USER_ADDRESS_LINE_2 = "addressLine2";

    /**
     * Post code attribute key
     */
    public static final String USER_POST_CODE = "postCode";

    /**
     * Phone number attribute key
     */
    public static final String USER_PHONE_NUMBER = "phoneNumber";

    /**
     * Email address attribute key
     */
    public static final String USER_EMAIL = "emailAddress";

    /**
     * Title attribute key
     */
    public static final String USER_TITLE = "title";

    /**
     * First name attribute key
     */
    public static final String USER_FIRST_NAME = "firstName";

    /**
     * Opt in on updates attribute key
     */
    public static final String USER_OPT_IN_UPDATES = "optInUpdates";

    /**
     * Surname attribute key
     */
    public static final String USER_SURNAME = "surname";

    /**
     * Profession attribute key
     */
    public static final String USER_PROFESSION = "profession";

    /**
     * Identity 1 attribute key
     */
    public static final String USER_IDENTITY_1 = "identity1";

    /**
     * Identity 2 attribute key
     */
    public static final String USER_IDENTITY_2 = "identity2";

    /**
     * Identity 3 attribute key
     */
    public static final String USER_IDENTITY_3 = "identity3";

    /**
     * Identity 4 attribute key
     */
    public static final String USER_IDENTITY_4 = "identity4";

    /**
     * Identity 5 attribute key
     */
    public static final String USER_IDENTITY_5 = "identity5";

    /**
     * Advertising id attribute key
     */
    public static final String USER_ADVERTISING_ID = "advertisingId";

    /**
     * Custom segment 1
     */
    public static final int CUSTOM_SEGMENT_1 = 1;

    /**
     * Custom segment 2
     */
    public static final int CUSTOM_SEGMENT_2 = 2;

    /**
     * Custom segment 3
     */
    public static final int CUSTOM_SEGMENT_3 = 3;

    /**
     * Custom segment 4
     */
    public static final int CUSTOM_SEGMENT_4 = 4;

    /**
     * Custom segment 5
     */
    public static final int CUSTOM_SEGMENT_5 = 5;

    /**
     * Custom segment 6
     */
    public static final int CUSTOM_SEGMENT_6 = 6;

    /**
     * Custom segment 7
     */
    public static final int CUSTOM_SEGMENT_7 = 7;

    /**
     * Custom segment 8
     */
    public static final int CUSTOM_SEGMENT_8 = 8;

    /**
     * Custom segment 9
     */
    public static final int CUSTOM_SEGMENT_9 = 9;

    /**
     * Custom segment 10
     */
    public static final int CUSTOM_SEGMENT_10 = 10;

    /**
     * Log level required to enable verbose logging
     */
    public static final int LOG_LEVEL_VERBOSE = 0;

    /**
     * Log level required to enable debug logging
     */
    public static final int LOG_LEVEL_DEBUG = 1;

    /**
     * Log level required to enable info logging
     */
    public static final int LOG_LEVEL_INFO = 2;

    /**
     * Log level required to enable warning logging
     */
    public static final int LOG_LEVEL_WARN = 3;

    /**
     * Log level required to enable error logging
     */
    public static final int LOG_LEVEL_ERROR = 4;

    /**
     * Log level required to disable all logging
     */
    public static final int LOG_LEVEL_NONE = 5;

    /**
     * You should not instantiate this class
     *
     * @throws UnsupportedOperationException
     */
    private OpenBack() {
        // Throwing here also stops instantiation through reflection, so the class is used only
        // through its static methods.
        throw new UnsupportedOperationException();
    }

    /**
     * Set OpenBack application code.
     *
     * @param value Application code
     */
    public static void setAppCode(@Nullable String value) {
        AppComponents.getInstance().setAppCode(value);
    }

    /**
     * Set OpenBack COPPA compliance status
     *
     * @param value Indicates is the application should be COPPA compliant
     */
    public static void setCOPPACompliant(boolean value) {
        AppComponents.getUserManager().setCoppaCompliant(value);
    }

    /**
     * Set OpenBack HIPAA compliance status
     *
     * @param value Indicates is the application should be HIPAA compliant
     */
    public static void setHIPAACompliant(boolean value) {
        AppComponents.getUserManager().setHipaaCompliant(value);
    }

    /**
     * Set OpenBack GDPR forget user status
     *
     * @param value Indicates is the application should be GDPR compliant
     */
    public static void setGDPRForgetUser(boolean value) {
        AppComponents.getUserManager().setGdprForgetMe(value);
    }

    /**
     * Get OpenBack application code
     */
    @Nullable
    public static String getAppCode() {
        return AppComponents.getInstance().getAppCode();
    }

    /**
     * Set AutoStart enabled/disabled.
     *
     * @param value Indicates is the OpenBack should start automatically.
     */
    public static void setAutoStart(boolean value) {
        AppComponents.getInstance().setAutoStart(value);
    }

    /**
     * Indicated is the OpenBack auto start is enabled.
     *
     * @return True value means OpenBack will start automatically.
     */
    public static boolean isAutoStartEnabled() {
        return AppComponents.getInstance().isAutoStartEnabled();
    }

    /**
     * Indicates if this application is COPPA compliant.
     *
     * @return True means the application is COPPA compliant.
     */
    public static boolean isCOPPACompliant() {
        return AppComponents.getUserManager().isCoppaCompliant();
    }

    /**
     * Indicates if this application is HIPAA compliant.
     *
     * @return True means the application is HIPAA compliant.
     */
    public static boolean isHIPAACompliant() {
        return AppComponents.getUserManager().isHipaaCompliant();
    }

    /**
     * Indicates if this application is GDPR Forget User compliant.
     *
     * @return True means the application is GDPR compliant.
     */
    public static boolean isGDPRForgetUserEnabled() {
        return AppComponents.getUserManager().isGdprForgetMe();
    }

    /**
     * Indicate if OpenBack is started
     *
     * @return true if it is started
     */
    public static boolean isStarted() {
        return AppComponents.getInstance().isStarted();
    }

    /**
     * Sets the log level for debug purposes only. <br>
     * Logging statements with priorities lower than the set level will be discarded.
     * <br>
     * Notice: In order to prevent unwanted logging in production builds, please disable logging completely with {@link #LOG_LEVEL_NONE}
     *
     * @param level one of the following: {@link #LOG_LEVEL_VERBOSE} , {@link #LOG_LEVEL_DEBUG}, {@link #LOG_LEVEL_INFO}, {@link #LOG_LEVEL_WARN}, {@link #LOG_LEVEL_ERROR}, {@link #LOG_LEVEL_NONE}
     */
    public static void setDebugLogLevel(int level) {
        // The level is stored unchecked, so a value outside LOG_LEVEL_VERBOSE to LOG_LEVEL_NONE, 0
        // to 5, is kept as given.
        Logger.level = level;
    }

    /**
     * @return the current debug log level.
     */
    public static int getDebugLogLevel() {
        return Logger.level;
    }

    /**
     * Store an attribute associated to the current user.
     *
     * @param key   the attribute key
     * @param value the attribute value
     */
    public static void setAttribute(@NonNull String key, @Nullable Object value) {
        AppComponents.getUserManager().setAttribute(key, value);
    }

    /**
     * Store a map of attributes associated to the current user.
     *
     * @param attributes map
     */
    public static void setAttributes(@NonNull Map<String, Object> attributes) {
        AppComponents.getUserManager().addAttributes(attributes);
    }

    /**
     * Remove all attributes associated to the current user, not as custom segments
     */
    public static void removeAllAttributes() {
        AppComponents.getUserManager().clearAttributes();
    }

    /**
     * Get an attribute value from a user
     *
     * @param key the attribute key
     * @return The value related to the key
     */
    @Nullable
    public static Object getAttribute(@NonNull String key) {
        return AppComponents.getUserManager().getAttribute(key);
    }

    /**
     * Get an attribute value from a user
     *
     * @param key the attribute key
     * @return The value related to the key
     */
    @Nullable
    public static String getAttributeAsString(@NonNull String key) {
        // All typed getters read the same stored attribute, so one key gives a value from at most
        // one of them.
        Object attr = AppComponents.getUserManager().getAttribute(key);
        // Any non-String value, like a missing key, gives null.
        return attr instanceof String ? (String) attr : null;
    }

    /**
     * Get an attribute value from a user
     *
     * @param key the attribute key
     * @return The value related to the key
     */
    public static double getAttributeAsDouble(@NonNull String key) {
        Object attr = AppComponents.getUserManager().getAttribute(key);
        // Only a boxed Double is returned. An Integer, Long or Float attribute, like a missing
        // key, gives 0, so a stored 0 cannot be told apart from an absent one.
        return attr instanceof Double ? (double) attr : 0;
    }

    /**
     * Get an attribute value from a user
     *
     * @param key the attribute key
     * @return The value related to the key
     */
    public static long getAttributeAsLong(@NonNull String key) {
        Object attr = AppComponents.getUserManager().getAttribute(key);
        // Only a boxed Long is returned. An Integer attribute, like a missing key, gives 0L.
        return attr instanceof Long ? (long) attr : 0L;
    }

    /**
     * Get a map of all attributes from a user
     *
     * @return A map with all user attributes.
     */
    public static Map<String, Object> getAllAttributes() {
        return AppComponents.getUserManager().getAttributes();
    }

    /**
     * Log an event.
     *
     * @param name    The name of the event
     * @param payload Additional data assigned to the event
     */
    public static void logEvent(@NonNull String name, @Nullable Map<String, Object> payload) {

        // A null name fails here with a NullPointerException. Only the empty string is rejected
        // with a log message, and a blank name such as " " passes and is dispatched.
        if (name.isEmpty()) {
            Logger.error("[OpenBack] Event must be set and not be empty!");
            return;
        }

        Logger.debug("[OpenBack] Log event " + name);

        // Logged events use the logEventName and logEventPayload fields. signalEvent and
        // cancelEvent use eventName instead, so the two field sets must not be mixed.
        EventCommand cmd = new EventCommand("event_log_event");
        cmd.logEventName = name;

        // A missing payload is sent as an empty string, not as the JSON text "null", so the
        // receiver sees an empty string, never "null". A map is serialized with a fresh default
        // Gson, so only types Gson can serialize belong in it.
        if (payload == null) {
            cmd.logEventPayload = "";
        } else {
            cmd.logEventPayload = new Gson().toJson(payload);
        }

        AppComponents.getInstance().dispatch(cmd);
    }

    /**
     * Signal an event for a specific user.
     *
     * @param name  The alias of the event.
     * @param delay The delay time to trigger a new message.
     */
    public static void signalEvent(@NonNull String name, long delay) {

        if (name.isEmpty()) {
            Logger.error("[OpenBack] Event must be set and not be empty!");
            return;
        }

        Logger.debug("[OpenBack] Signal event " + name + " with delay " + delay);

        EventCommand cmd = new EventCommand("event_signal");
        cmd.eventName = name;
        // The delay is passed through unchecked, and negative values such as
        // EVENT_DELAY_MESSAGE_DEFAULT reach the command as they are.
        cmd.delay = delay;

        AppComponents.getInstance().dispatch(cmd);
    }

    /**
     * Cancel an event from being triggered. Specially used on delay events.
     *
     * @param name The name of the event to cancel
     */
    public static void cancelEvent(@NonNull String name) {

        // As in logEvent, only the empty string is rejected here, and a null name throws.
        if (name.isEmpty()) {
            Logger.error("[OpenBack] Event must be set and not be empty!");
            return;
        }


        Logger.debug("[OpenBack] Cancel event " + name);

        EventCommand cmd = new EventCommand("event_cancel");
        cmd.eventName = name;

        AppComponents.getInstance().dispatch(cmd);
    }

    /**
     * Log numeric progress from a user.
     *
     * @param goal  The alias of the goal
     * @param step  A numeric type defined by custom behavior
     * @param value A numeric value assigned to the event
     */
    public static boolean logGoal(@NonNull String goal, int step, double value) {

        // An empty goal returns false without dispatching. Any other goal dispatches and returns
        // true, so true does not mean the goal was processed.
        if (goal.isEmpty()) {
            Logger.error("[OpenBack] Goal must be set and not be empty!");
            return false;
        }

        Logger.debug("[OpenBack] Log goal `" + goal + "` with step " + step + " and value " + value);

        // The payload is a JSON object. For example, goal "level", step 2 and value 3.5 give
        // {"goal":"level","step":2,"value":3.5}. The value is always a double, so 3 is written as
        // 3.0.
        Command cmd = new Command("goal_log");
        JsonObject json = new JsonObject();
        json.addProperty("goal", goal);
        json.addProperty("step", step);
        json.addProperty("value", value);
        cmd.payload = json.toString();

        AppComponents.getInstance().dispatch(cmd);
        return true;
    }

    /**
     * Log numeric progress from a user.
     *
     * @param goal     The alias of the goal
     * @param step     A numeric type defined by custom behavior
     * @param value    A numeric value assigned to the event
     * @param currency The currency associated with the event value
     */
    public static boolean logGoal(@NonNull String goal, int step, double value, @Nullable String currency) {

        if (goal.isEmpty()) {
            Logger.error("[OpenBack] Goal must be set and not be empty!");
            return false;
        }

        Logger.debug("[OpenBack] Log goal `" + goal + "` with step " + step + " and value " + value + " " + currency);

        Command cmd = new Command("goal_log");
        JsonObject json = new JsonObject();
        json.addProperty("goal", goal);
        json.addProperty("step", step);
        json.addProperty("value", value);
        // A null currency still adds the "currency" property, holding a JSON null.
        json.addProperty("currency", currency);
        cmd.payload = json.toString();

        AppComponents.getInstance().dispatch(cmd);
        return true;
    }

    /**
     * Sets a custom segment and, if it was stored, triggers a message check.
     *
     * @param segment number of the custom segment
     * @param value   the value related to the custom segment
     * @return True if the value was saved and false otherwise
     */
    public static boolean setCustomSegment(int segment, @Nullable Object value) {
        Logger.debug("[OpenBack] Set custom segment " + segment + " to " + value);
        boolean set = AppComponents.getCustomSegmentManager().setSegment(segment, value);
        // The message check is dispatched only when the segment manager reports the value as
        // stored. A rejected segment number or value returns false and triggers nothing. No
        // started check is made here, unlike checkMessagesNow.
        if (set) {
            AppComponents.getInstance().dispatch(new Command("campaigns_check"));
        }
        return set;
    }

    /**
     * Gets a custom segment
     *
     * @param segment number of the custom segment
     * @return Return the value of the custom segment as a string
     */
    public static String getCustomSegmentAsString(int segment) {
        Logger.debug("[OpenBack] Get custom segment " + segment);
        Object value = AppComponents.getCustomSegmentManager().getSegment(segment);
        // Any non-String segment value, like an unset segment, gives null.
        return value instanceof String ? (String) value : null;
    }

    /**
     * Gets a custom segment
     *
     * @param segment number of the custom segment
     * @return Return the value of the custom segment as a double
     */
    public static double getCustomSegmentAsDouble(int segment) {
        Logger.debug("[OpenBack] Get custom segment " + segment);
        Object value = AppComponents.getCustomSegmentManager().getSegment(segment);
        // Only a boxed Double is returned. Other numeric types and unset segments give 0.
        return value instanceof Double ? (double) value : 0;
    }

    /**
     * Gets a custom segment
     *
     * @param segment number of the custom segment
     * @return Return the value of the custom segment as a long
     */
    public static long getCustomSegmentAsLong(int segment) {
        Logger.debug("[OpenBack] Get custom segment " + segment);
        Object value = AppComponents.getCustomSegmentManager().getSegment(segment);
        // Only a boxed Long is returned. An Integer value and an unset segment give 0L.
        return value instanceof Long ? (long) value : 0L;
    }

    /**
     * Gets a custom segment
     *
     * @param segment number of the custom segment
     * @return Return the value of the custom segment
     */
    @Nullable
    public static Object getCustomSegment(int segment) {
        Logger.debug("[OpenBack] Get custom segment " + segment);
        return AppComponents.getCustomSegmentManager().getSegment(segment);
    }

    /**
     * Remove all custom segments
     */
    public static void removeAllCustomSegments() {
        Logger.debug("[OpenBack] Remove all custom segments");
        AppComponents.getCustomSegmentManager().removeAllSegments();
    }

    /**
     * Subscribe to a topic.
     *
     * @param topic to subscribe to
     * @return true if the user was not yet subscribed to the topic
     */
    public static boolean subscribeToTopic(@NonNull String topic) {
        Logger.debug("[OpenBack] Subscribe to topic: " + topic);

        Command cmd = new Command("topics_add");

        // The topics key always holds an array, even for one topic, so single and list calls
        // produce the same payload shape.
        JsonArray array = new JsonArray(1);
        array.add(topic);

        JsonObject json = new JsonObject();
        json.add("topics", array);

        cmd.payload = json.toString();

        AppComponents.getInstance().dispatch(cmd);
        // The result is read right after dispatch, so it reflects the campaign manager's state at
        // that moment. The dispatched command takes no part in computing it.
        return !AppComponents.getCampaignManager().hasTopic(topic);
    }

    /**
     * Subscribe to a list of topics.
     *
     * @param topics to subscribe to
     */
    public static boolean subscribeToTopics(@NonNull List<String> topics) {
        Logger.debug("[OpenBack] Subscribe to topics: " + TextUtils.join(", ", topics));

        Command cmd = new Command("topics_add");
        // Every topic is dispatched in one command, in list order. Duplicates are copied as they
        // are, and the method always returns true.
        JsonArray array = new JsonArray(topics.size());

        for (String topic : topics) {
            array.add(topic);
        }

        JsonObject json = new JsonObject();
        json.add("topics", array);

        cmd.payload = json.toString();

        AppComponents.getInstance().dispatch(cmd);
        return true;
    }

    /**
     * Indicates if this user is subscribed to a topic.
     *
     * @param topic to check
     * @return Indicator for a user a subscribed topic
     */
    public static boolean isSubscribedToTopic(@NonNull String topic) {
        return AppComponents.getCampaignManager().hasTopic(topic);
    }

    /**
     * Unsubscribe from a topic.
     *
     * @param topic to unsubscribe from
     * @return true if the user was subscribed to the topic
     */
    public static boolean unsubscribeFromTopic(@NonNull String topic) {
        Logger.debug("[OpenBack] Unsubscribe from topic: " + topic);

        Command cmd = new Command("topics_remove");

        JsonArray array = new JsonArray(1);
        array.add(topic);

        JsonObject json = new JsonObject();
        json.add("topics", array);

        cmd.payload = json.toString();

        AppComponents.getInstance().dispatch(cmd);
        // The result is read right after dispatch, in the same way as in subscribeToTopic, so it
        // reflects the campaign manager's state at that moment.
        return AppComponents.getCampaignManager().hasTopic(topic);
    }

    /**
     * Unsubscribe from a list of topics. Nothing is sent for an empty list.
     *
     * @param topics to unsubscribe from
     */
    public static boolean unsubscribeFromTopics(@NonNull List<String> topics) {
        // An empty list sends nothing, yet the method still returns true. subscribeToTopics has no
        // such guard, so an empty list there dispatches a command with an empty topics array.
        if (topics.size() > 0) {
            Logger.debug("[OpenBack] Unsubscribe to topics: " + TextUtils.join(", ", topics));

            Command cmd = new Command("topics_remove");
            JsonArray array = new JsonArray(topics.size());

            for (String topic : topics) {
                array.add(topic);
            }

            JsonObject json = new JsonObject();
            json.add("topics", array);

            cmd.payload = json.toString();

            AppComponents.getInstance().dispatch(cmd);
        }
        return true;
    }

    /**
     * Unsubscribe from all topics.
     */
    public static boolean unsubscribeFromAllTopics() {
        Logger.debug("[OpenBack] Unsubscribe from all topics");

        // No payload is set, unlike the per-topic variants, so this command carries no topics list
        // at all.
        Command cmd = new Command("topics_remove");

        AppComponents.getInstance().dispatch(cmd);
        return true;
    }

    /**
     * Get a list of subscribed topics.
     *
     * @return List of subscribed topics
     */
    public static List<String> getSubscribedTopics() {
        // The returned list is a read-only view, and any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(AppComponents.getCampaignManager().getTopics());
    }

    /**
     * Initialize the OpenBack SDK.
     *
     * @param context Any context; its application context is used.
     */
    public static void initialize(@NonNull Context context) {
        // Only the application context is passed on, so an Activity or Service given by the caller
        // is not handed to the SDK components.
        AppComponents.initialize(context.getApplicationContext());
    }

    /**
     * Start the OpenBack SDK.
     */
    public static boolean start() {
        return AppComponents.getInstance().start();
    }

    /**
     * Stop the OpenBack SDK.
     */
    public static boolean stop() {
        return AppComponents.getInstance().stop();
    }

    /**
     * Reloads current waiting messages from server
     */
    public static void reloadMessagesNow() {
        // Before start nothing is dispatched and the request is only logged, so a reload requested
        // early is not queued for later.
        if (isStarted()) {
            Logger.debug("[OpenBack] Reloading messages from server now...");
            AppComponents.getInstance().dispatch(new Command("campaigns_load"));
        } else {
            Logger.debug("[OpenBack] Not started");
        }
    }

    /**
     * Requests a check of the messages.
     */
    public static void checkMessagesNow() {
        // The started check works as in reloadMessagesNow: the check is dropped, not deferred,
        // when the SDK is not started.
        if (isStarted()) {
            Logger.debug("[OpenBack] Checking messages now...");
            AppComponents.getInstance().dispatch(new Command("campaigns_check"));
        } else {
            Logger.debug("[OpenBack] Not started");
        }
    }

    /**
     * Indicate if there are loaded messages to present
     */
    public static boolean areMessagesLoaded() {
        // This is true only when the campaign manager holds at least one message. No started check
        // is made.
        return AppComponents.getCampaignManager().hasMessages();
    }

    /**
     * Reset all local data.
     */
    public static void resetAll() {
        Logger.debug("[OpenBack] Resetting all data");

        // The reset is dispatched whether or not the SDK is started.
        AppComponents.getInstance().dispatch(new Command("openback_reset"));
    }

    /**
     * Handle a FCM payload that should be received from OpenBack
     *
     * @param payload from the FCM message.
     * @return Indicator if the firebase payload is compatible with OpenBack SDK.
     */
    public static boolean handleFcmMessage(@NonNull Map<String, String> payload) {
        Logger.info("Handle FCM Message: " + payload);

        String dataString = payload.get("OpenBack");

        if (dataString != null) {
            AppComponents components = AppComponents.getInstance();

            // Only the value under the "OpenBack" key is read, and all other FCM keys are ignored.
            // The parsed commands are dispatched in the order returned. The method reports true
            // whenever the key is present, even if parsing yields no commands.
            List<Command> commands = Command.parse(dataString);
            for (Command command : commands) {
                components.dispatch(command);
            }

            return true;
        }

        return false;
    }

    /**
     * Manually registers a FCM token
     * @param token the firebase token
     */
    public static void refreshFcmToken(@NonNull String token) {
        Logger.info("Refresh firebase token");
        Command cmd = new Command("firebase_token");
        // The token is sent as the raw payload string, not wrapped in JSON like the topic and goal
        // payloads. An empty token is not rejected.
        cmd.payload = token;
        AppComponents.getInstance().dispatch(cmd);
    }

    /**
     * Get the count of app inbox messages
     *
     * @return the number of app inbox messages
     */
    public static long getAppInboxMessageCount() {
        return AppComponents.getAppInboxManager().getMessageCount();
    }

    /**
     * Get the count of unread app inbox messages
     *
     * @return the number of app inbox messages unread
     */
    public static long getAppInboxUnreadMessageCount() {
        return AppComponents.getAppInboxManager().getUnreadMessageCount();
    }

    /**
     * Get a list of app inbox messages
     *
     * @return List of app inbox messages
     */
    @NonNull
    public static List<AppInboxMessage> getAppInboxMessages() {
        return AppComponents.getAppInboxManager().getMessages();
    }

    /**
     * Get a list of unread app inbox messages
     *
     * @return List of app inbox messages unread
     */
    @NonNull
    public static List<AppInboxMessage> getAppInboxUnreadMessages() {
        return AppComponents.getAppInboxManager().getUnreadMessages();
    }

    /**
     * Get a list of read app inbox messages
     *
     * @return List of app inbox messages read
     */
    @NonNull
    public static List<AppInboxMessage> getAppInboxReadMessages() {
        return AppComponents.getAppInboxManager().getReadMessages();
    }

    /**
     * Remove a message
     *
     * @param message app inbox message to be removed
     */
    public static boolean removeAppInboxMessage(@NonNull AppInboxMessage message) {
        return AppComponents.getAppInboxManager().removeMessage(message);
    }

    /**
     * Remove a list of messages
     *
     * @param messages List of app inbox messages to be removed
     */
    public static boolean removeAppInboxMessages(@NonNull List<AppInboxMessage> messages) {
        return AppComponents.getAppInboxManager().removeMessages(messages);
    }

    /**
     * Mark a message as read
     *
     * @param message app inbox message to be marked as read
     */
    public static boolean markAppInboxMessageAsRead(@NonNull AppInboxMessage message) {
        return AppComponents.getAppInboxManager().markMessageAsRead(message);
    }

    /**
     * Mark a list of messages as read
     *
     * @param messages List of app inbox messages to be marked as read
     */
    public static boolean markAppInboxMessagesAsRead(@NonNull List<AppInboxMessage> messages) {
        return AppComponents.getAppInboxManager().markMessagesAsRead(messages);
    }

    /**
     * Mark all message as read
     */
    public static boolean markAllAppInboxMessagesAsRead() {
        return AppComponents.getAppInboxManager().markAllMessagesAsRead();
    }

    /**
     * Remove all messages
     */
    public static boolean removeAllAppInboxMessages() {
        return AppComponents.getAppInboxManager().removeAllMessages();
    }

    /**
     * Request the execution of an {@link AppInboxMessage}
     *
     * @param message the app inbox message
     * @return a boolean indicating if the message could be executed
     */
    public static boolean executeAppInboxMessage(@NonNull AppInboxMessage message) {
        return AppComponents.getAppInboxManager().executeMessage(message);
    }
}
