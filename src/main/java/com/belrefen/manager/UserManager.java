/*
 * Keeps one persisted user record (a generated username, push token, compliance flags, two
 * timestamps and a free-form attribute map) and registers it with a server. The record is read
 * from the preference store under the key "user" at construction. Each setter changes it in memory
 * and then writes the whole record back under the same key. register() builds a JSON body through
 * buildRegistrationJson, posts it and stores the outcome, with registrationTime and updateTime
 * together deciding which lifecycle event gets logged.
 */
package com.belrefen.manager;

import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.belrefen.OpenBack;
import com.belrefen.helper.TokenHelper;
import com.belrefen.model.DebugSettings;
import com.belrefen.util.DeviceUtils;
import com.belrefen.util.NotificationHelper;
import com.belrefen.util.PreferenceStore;
import com.belrefen.util.TemplateUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class UserManager {

    private AppComponents sdk;

    private User user;

    UserManager(@NonNull AppComponents sdk) {
        this.sdk = sdk;
        this.user = sdk.preferences.get("user", User.class);
        // A stored record with a null or empty username is thrown away like a missing one; the
        // fresh replacement is written only by the next setter, register() or resetUser().
        if ((user == null) || (user.username == null) || (user.username.length() == 0)) {
            user = new User();
        }
    }

    /**
     * Joins the output of TemplateUtils.prefix(9, 1), the current epoch millis and the SDK version
     * with its dots removed, then lower-cases it with Locale.US; e.g. version "3.2.1" and millis
     * 1234567890123 give the tail "1234567890123321".
     */
    private static String generateUsername() {
        String username = TemplateUtils.prefix(9, 1);
        username += System.currentTimeMillis();
        username += OpenBack.SDK_VERSION.replace(".", "");
        username = username.toLowerCase(Locale.US);
        return username;
    }

    @Nullable
    public Object getAttribute(@NonNull String name) {
        return user.attributes.get(name);
    }

    /**
     * A null value deletes the key instead of storing null; in both cases the whole record is
     * persisted, while updateTime is left unchanged.
     */
    public void setAttribute(@NonNull String name, @Nullable Object value) {
        if (value == null) {
            user.attributes.remove(name);
        } else {
            user.attributes.put(name, value);
        }
        sdk.preferences.put("user", user);
    }

    /**
     * Incoming keys overwrite existing ones, and null values in the map are stored as entries.
     */
    public void addAttributes(@NonNull Map<String, Object> values) {
        user.attributes.putAll(values);
        sdk.preferences.put("user", user);
    }

    public void setCoppaCompliant(boolean coppaCompliant) {
        user.coppaCompliant = coppaCompliant;
        sdk.preferences.put("user", user);
    }

    void register(String why) {
        PreferenceStore preferences = sdk.preferences;
        Downloader downloader = sdk.downloader;
        DebugSettings debugSettings = sdk.debugSettings;
        PollLogsManager pollLogsManager = sdk.pollLogsManager;

        // Registration is skipped only when debug settings are enabled and also set
        // disableUserRegistration; either flag on its own leaves it running.
        if ((!debugSettings.enabled) || (!debugSettings.disableUserRegistration)) {
            try {
                if (user.registrationTime == 0) {
                    pollLogsManager.logEvent("USER_CREATE", 10);
                    // Marks the user as created but not yet registered
                    user.registrationTime = 1;
                    preferences.put("user", user);
                } else if (hasUpdateSinceRegistration()) {
                    pollLogsManager.logEvent("USER_UPDATE", 50);
                }

                // The body is built after the 0 to 1 step, so a first registration sends
                // UserRegistration 1; e.g. time 0 logs USER_CREATE, stores 1, posts, and a 201
                // reply then replaces 1 with the current time.
                String parameters = buildRegistrationJson(why);

                pollLogsManager.logEvent("USER_REGISTER", 50);
                int responseCode = downloader.post(parameters);
                String pollLog;
                // Only 2xx counts as success; a 404 logs USER_REGISTER_FAIL_404 and keeps the
                // previous registrationTime, so a pending update is reported again next time.
                if ((responseCode >= 200) && (responseCode < 300)) {
                    user.registrationTime = System.currentTimeMillis();
                    pollLog = "USER_REGISTER_SUCCESS";
                } else {
                    pollLog = "USER_REGISTER_FAIL_" + responseCode;
                }
                pollLogsManager.logEvent(pollLog, 50);
                preferences.put("user", user);
            } catch (Exception e) {
                // Any exception, including one from post, is logged with its message and the
                // record is not saved here, though a 0 to 1 step was already persisted above.
                pollLogsManager.logEvent("USER_REGISTER_FAIL_" + e.getMessage(), 50);
            }
        }
    }

    public void setGdprForgetMe(boolean gdprForgetMe) {
        user.gdprForgetMe = gdprForgetMe;
        sdk.preferences.put("user", user);
    }

    /**
     * Returns a detached copy made by a Gson round trip, so callers can edit it without touching
     * the stored map; Gson's default Object mapping turns numbers into Double (5 comes back as
     * 5.0), and any failure yields an empty map.
     */
    public HashMap<String, Object> getAttributes() {
        try {
            String jsonData = new Gson().toJson(user.attributes);
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            return new Gson().fromJson(jsonData, type);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    void setPushToken(String pushToken) {
        // Null and unchanged tokens are ignored; a real change bumps updateTime, which makes
        // hasUpdateSinceRegistration true so the next register() logs USER_UPDATE.
        if ((pushToken != null) && (!pushToken.equals(user.pushToken))) {
            user.pushToken = pushToken;
            user.updateTime = System.currentTimeMillis();
            sdk.preferences.put("user", user);
        }
    }

    public void setHipaaCompliant(boolean hipaaCompliant) {
        user.hipaaCompliant = hipaaCompliant;
        sdk.preferences.put("user", user);
    }

    JsonElement getAttributesJson() {
        return new Gson().toJsonTree(user.attributes);
    }

    String buildRegistrationJson(String why) {
        MessageStateTracker messageStateTracker = sdk.stateTracker;

        JsonObject registration = new JsonObject();
        // A null app code is sent as an empty string; any other is upper-cased with Locale.US so
        // the result does not depend on the device locale.
        registration.addProperty("AppCode", sdk.appCode != null ? sdk.appCode.toUpperCase(Locale.US) : "");
        registration.addProperty("AppName", NotificationHelper.getAppName(sdk.context));
        registration.addProperty("AppPackageName", NotificationHelper.getAppPackageName(sdk.context));
        registration.addProperty("AppSoftwareVersion", NotificationHelper.getAppVersion(sdk.context));
        registration.addProperty("CoppaCompliant", user.coppaCompliant);
        registration.addProperty("DeviceBrand", Build.BRAND);
        registration.addProperty("DeviceModel", Build.MODEL);
        registration.addProperty("GdprForgetMe", user.gdprForgetMe);
        registration.addProperty("HipaaCompliant", user.hipaaCompliant);
        registration.addProperty("LanguageIso", DeviceUtils.getLanguageIso());
        registration.addProperty("LocaleRegion", DeviceUtils.getLocaleRegion());
        registration.addProperty("NotificationStatus", (messageStateTracker.areNotificationsEnabled()) ? "ALLOWED" : "BLOCKED");
        // e.g. release "13" gives "ANDROID-13".
        registration.addProperty("PhoneOsVersion", "ANDROID-" + Build.VERSION.RELEASE);
        // Ping carries the caller's reason for registering, unchanged.
        registration.addProperty("Ping", why);
        registration.addProperty("PushEnvironment", "prod");
        registration.addProperty("PushId", user.pushToken);
        registration.addProperty("SdkFramework", OpenBack.SDK_VERSION);
        registration.addProperty("Username", user.username);
        registration.addProperty("UserRegistration", user.registrationTime);

        return registration.toString();
    }

    @Nullable
    String getPushToken() {
        return user.pushToken;
    }

    /**
     * The settings file of a COPPA compliant user is the app code's with a "_coppa" suffix.
     */
    @NonNull
    String getCoppaSettingsName() {
        // appCode must be non-null here because it is lower-cased directly; e.g. "Abc" gives
        // "abc", or "abc_coppa" for a COPPA-compliant user.
        String appCode = sdk.appCode.toLowerCase(Locale.US);
        return user.coppaCompliant ? appCode + "_coppa" : appCode;
    }

    @NonNull
    String getUsername() {
        return user.username;
    }

    public boolean isCoppaCompliant() {
        return user.coppaCompliant;
    }

    public boolean isGdprForgetMe() {
        return user.gdprForgetMe;
    }

    public boolean isHipaaCompliant() {
        return user.hipaaCompliant;
    }

    boolean hasUpdateSinceRegistration() {
        // updateTime is set when a User is created and by setPushToken; a new user therefore
        // counts as updated until a successful registration stores a later registrationTime.
        return user.updateTime > user.registrationTime;
    }

    public void clearAttributes() {
        user.attributes = new HashMap<>();
        sdk.preferences.put("user", user);
    }

    void resetUser() {
        // The new User gets a fresh username and registrationTime 0, so the next register() logs
        // USER_CREATE again; it overwrites the stored record at once.
        this.user = new User();
        sdk.preferences.put("user", user);
    }

    @Keep
    private static class User {

        boolean coppaCompliant;
        boolean gdprForgetMe;
        boolean hipaaCompliant;
        String pushToken;
        /**
         * 0 means not yet created, 1 means created but not registered, and any other value is the
         * epoch millis of the last 2xx registration.
         */
        long registrationTime;
        String username;
        long updateTime;
        HashMap<String, Object> attributes;

        User() {
            this.username = generateUsername();
            this.updateTime = System.currentTimeMillis();
            this.attributes = new HashMap<>();
        }
    }

    /**
     * Only success is handled: the received token goes through setPushToken, which drops null or
     * unchanged tokens.
     */
    void requestPushToken() {
        TokenHelper.requestToken(new TokenHelper.TokenCallback<String>() {
            @Override
            public void onSuccess(String token) {
                setPushToken(token);
            }
        });
    }
}
