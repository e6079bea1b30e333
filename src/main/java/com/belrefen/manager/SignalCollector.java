/*
 * Fills one Signals object per call with time, app, device, user, notification, segment and
 * lifecycle values, then adds the sensor readings that the given bit flags ask for. Every value is
 * read from the other managers at the moment of the call, and nothing is cached. A Wi-Fi reading
 * that fails is skipped rather than failing the whole collection.
 */
package com.belrefen.manager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.belrefen.OpenBack;
import com.belrefen.helper.IpLocation;
import com.belrefen.model.SensorInfo;
import com.belrefen.model.Signals;
import com.belrefen.util.DateUtils;
import com.belrefen.util.DeviceUtils;
import com.belrefen.util.NotificationHelper;

import java.util.ArrayList;

/**
 * Builds the Signals a message check and a poll log read. The sensor flags that the stored
 * messages ask for add the readings they need: 0x400000 the Wi-Fi networks, 0x100000 the country
 * of the device's IP address.
 */
final class SignalCollector {

    private final AppComponents sdk;

    SignalCollector(@NonNull AppComponents sdk) {
        this.sdk = sdk;
    }

    @NonNull
    Signals collect(long sensors) {
        Context context = sdk.context;
        LifecycleManager lifecycleManager = LifecycleManager.getInstance();
        CustomSegmentManager segments = sdk.customSegmentManager;

        Signals signals = new Signals();
        signals.epoch_ms = System.currentTimeMillis();
        // The UTC epoch time and its local-time form both come from the same clock reading.
        signals.local_epoch_ms = DateUtils.toLocalTime(signals.epoch_ms);
        signals.appCode = sdk.appCode;
        signals.appPackageName = NotificationHelper.getAppPackageName(context);
        signals.appSoftwareVersion = NotificationHelper.getAppVersion(context);
        signals.deviceBrand = Build.BRAND;
        signals.deviceModel = Build.MODEL;
        signals.language = DeviceUtils.getLanguageIso();
        signals.region = DeviceUtils.getLocaleRegion();
        signals.openbackVersion = OpenBack.SDK_VERSION;
        signals.userName = sdk.userManager.getUsername();
        signals.pushToken = sdk.userManager.getPushToken();
        signals.areNotificationsAllowed = sdk.stateTracker.areNotificationsEnabled();
        // A segment that was never set is null here.
        signals.customValue1 = segments.getSegment(1);
        signals.customValue2 = segments.getSegment(2);
        signals.customValue3 = segments.getSegment(3);
        signals.customValue4 = segments.getSegment(4);
        signals.customValue5 = segments.getSegment(5);
        signals.customValue6 = segments.getSegment(6);
        signals.customValue7 = segments.getSegment(7);
        signals.customValue8 = segments.getSegment(8);
        signals.customValue9 = segments.getSegment(9);
        signals.customValue10 = segments.getSegment(10);
        signals.coldStartCount = lifecycleManager.getColdLaunchCount();
        signals.idleTime_ms = lifecycleManager.getBackgroundTime();
        signals.isActive = !lifecycleManager.isInBackground();

        // Tests a single bit. For example, a sensors value of 0x500000 has both this bit and the
        // IP-country bit set.
        if ((sensors & 0x400000L) != 0) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connection = wifiManager.getConnectionInfo();
                // The system quotes the name of a connected network.
                signals.wifiSSID = connection != null && connection.getSSID() != null ? connection.getSSID().replace("\"", "") : null;
                signals.availableSsids = new ArrayList<>();
                for (ScanResult result : wifiManager.getScanResults()) {
                    signals.availableSsids.add(result.SSID);
                }
            } catch (Exception ignored) {
            }
        }

        // SensorInfo is always present, but its IP fields are filled only when the flag asks for
        // them.
        signals.sensorInfo = new SensorInfo();
        if ((sensors & 0x100000L) != 0) {
            signals.sensorInfo.ipCountryIso = IpLocation.getCountryCode();
            // The time of the lookup is stored beside the country.
            signals.sensorInfo.ipCountryTime = System.currentTimeMillis();
        }
        return signals;
    }
}
