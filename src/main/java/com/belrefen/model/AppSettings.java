/*
 * Holds app-level settings as public fields with built-in defaults that apply until other values
 * are assigned. URLs and identifiers start empty, most feature flags start off, and the message
 * limits start at small numbers. Nothing here checks or links values, so keeping them consistent
 * is up to whoever fills them in.
 */
package com.belrefen.model;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public final class AppSettings {

    public String SdkAppCode;
    public boolean SdkAppDeleted;
    public long SdkAppId;
    public long SdkAppMessageVersion;
    public boolean SdkAssetDownloadWifiOnly;
    public boolean SdkBadgeEnabled;
    public long SdkClientId;
    public boolean SdkCoppaEnabled;
    public String SdkCreateUserUrl;
    public String SdkFileId;
    public boolean SdkGdprEnabled;
    public boolean SdkGeoTrigger;
    public String SdkGoalLogsUrl;
    public boolean SdkIncomingCallEnabled;
    /**
     * Unlike the other reference fields, the message list gets no default in the constructor and
     * stays null until assigned.
     */
    public ArrayList<AppMessage> SdkMessageList;
    public long SdkMaxMessagesPerDay;
    public long SdkMaxMessagesPerWeek;
    public long SdkMaxMessagesPerMonth;
    public long SdkMaxMessagesPerYear;
    public long SdkMessagesRefreshFrequency;
    public boolean SdkMessagesRefreshWifiOnly;
    public long SdkMinTimeBetweenNotifications;
    public boolean SdkNightTimeEnabled;
    public String SdkNightTimeEndTime;
    public String SdkNightTimeStartTime;
    public boolean SdkOutgoingCallEnabled;
    public long SdkPollDataFrequency;
    public long SdkPollDataLevel;
    public boolean SdkPollDataWifiOnly;
    public String SdkPollLogsUrl;
    public boolean SdkPostCallMessage;
    public boolean SdkPostSmsMessage;
    public boolean SdkRecordUserData;
    public long SdkServiceLaunchEveryXMinutes;
    public boolean SdkServiceLaunchTrigger;
    public boolean SdkUnlockTrigger;
    public long SdkWeatherTimeExpiry;
    public String SdkWeatherType;

    public AppSettings() {
        SdkAppCode = "";
        SdkAppDeleted = false;
        SdkAppId = 0;
        SdkAppMessageVersion = 0;
        SdkAssetDownloadWifiOnly = true;
        SdkBadgeEnabled = false;
        SdkClientId = 0;
        SdkCoppaEnabled = false;
        SdkCreateUserUrl = "";
        SdkFileId = "";
        SdkGdprEnabled = false;
        SdkGeoTrigger = false;
        SdkGoalLogsUrl = "";
        SdkIncomingCallEnabled = false;
        // The default limits widen with each period: 1 per day, 2 per week, 8 per month and 96 per
        // year.
        SdkMaxMessagesPerDay = 1;
        SdkMaxMessagesPerWeek = 2;
        SdkMaxMessagesPerMonth = 8;
        SdkMaxMessagesPerYear = 96;
        SdkMessagesRefreshFrequency = 360;
        SdkMessagesRefreshWifiOnly = false;
        SdkMinTimeBetweenNotifications = 0;
        SdkNightTimeEnabled = false;
        // Both times are HH:mm strings, and since the start, 23:00, is later than the end, 06:00,
        // the default night window spans midnight.
        SdkNightTimeEndTime = "06:00";
        SdkNightTimeStartTime = "23:00";
        SdkOutgoingCallEnabled = false;
        SdkPollDataFrequency = 360;
        SdkPollDataLevel = 10;
        SdkPollDataWifiOnly = true;
        SdkPollLogsUrl = "";
        SdkPostCallMessage = false;
        SdkPostSmsMessage = false;
        SdkRecordUserData = false;
        SdkServiceLaunchEveryXMinutes = 15;
        SdkServiceLaunchTrigger = false;
        SdkUnlockTrigger = false;
        SdkWeatherTimeExpiry = 0;
        SdkWeatherType = "";
    }
}
