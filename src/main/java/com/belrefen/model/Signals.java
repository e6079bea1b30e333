/*
 * Gathers one bundle of device, app, network and user state, including a nested SensorInfo and
 * CallInfo, as public fields, with a single helper that checks whether the nested coordinates form
 * a real location.
 */
package com.belrefen.model;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class Signals {

    public String appCode;
    public long appOpenCount;
    public String appPackageName;
    public String appPackageUrl;
    public String appSoftwareVersion;
    public long appVersionCode;
    public boolean areHeadphonesActive;
    public boolean areNotificationsAllowed;
    /**
     * Neither list is initialized here, so both stay null until assigned.
     */
    public ArrayList<String> availableSsids;
    public String batteryChargingType;
    public long batteryLevel;
    public CallInfo callInfo;
    public long coldStartCount;
    public String countryCode;
    public String carrierCountryCode;
    public String carrierName;
    /**
     * Ten untyped custom slots, each able to hold any object type.
     */
    public Object customValue1;
    public Object customValue2;
    public Object customValue3;
    public Object customValue4;
    public Object customValue5;
    public Object customValue6;
    public Object customValue7;
    public Object customValue8;
    public Object customValue9;
    public Object customValue10;
    public String deviceBrand;
    public String deviceModel;
    public long epoch_ms;
    public String eventType;
    public long freeMemory;
    public long freeStorage;
    public String identity1;
    public String identity2;
    public String identity3;
    public String identity4;
    public String identity5;
    public long idleTime_ms;
    public ArrayList<String> installedApps;
    public boolean isActive;
    public boolean isAeroplaneOn;
    public boolean isBluetoothOn;
    public boolean isCharging;
    public boolean isDataOn;
    public boolean isDeviceUnlocked;
    public boolean isGpsOn;
    public boolean isHome;
    public boolean isProximityClose;
    public boolean isRoaming;
    public boolean isRooted;
    public boolean isSimulated;
    public boolean isWiFiConnected;
    public boolean isWiFiOn;
    public boolean isWork;
    public String language;
    public long local_epoch_ms;
    public String mcc;
    public long mediaVolume;
    public String mnc;
    public long networkType;
    public long numberOfAppsInstalled;
    public long numberOfRunningApps;
    public String openbackVersion;
    public long osVersion;
    public double phoneSignalType;
    public String pushEnvironment;
    public String pushToken;
    public String region;
    public long ringerVolume;
    public long screenHeight;
    public long screenWidth;
    /**
     * Read by isLocationValid, and null until assigned because the class has no explicit
     * constructor.
     */
    public SensorInfo sensorInfo;
    public String signalEvent;
    public long signalEventDelay;
    public long totalMemory;
    public long totalStorage;
    public String userName;
    public String wifiSSID;

    /**
     * Both bounds are inclusive, so 90 and 180 are valid, and so is (0, 0); the -999 default from
     * SensorInfo fails, as does a longitude of -200. sensorInfo must be non-null before this is
     * called, since it is dereferenced directly.
     */
    public boolean isLocationValid() {
        return ((sensorInfo.latitude >= -90) && (sensorInfo.latitude <= 90) &&
                (sensorInfo.longitude >= -180) && (sensorInfo.longitude <= 180));
    }
}
