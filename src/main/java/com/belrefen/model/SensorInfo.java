/*
 * Holds one snapshot of device sensor readings, location, country lookups and detected activity as
 * plain public fields, plus string constants for the orientation and activity fields. Nothing is
 * computed here: the constructor sets the starting values and toString prints a debug dump.
 */
package com.belrefen.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class SensorInfo {

    /**
     * Values for the activity field, which the constructor starts at STILL.
     */
    public static final String ACTIVITY_IN_VEHICLE = "IN-VEHICLE";
    public static final String ACTIVITY_ON_BICYCLE = "ON-BICYCLE";
    public static final String ACTIVITY_RUNNING = "RUNNING";
    public static final String ACTIVITY_STILL = "STILL";
    public static final String ACTIVITY_WALKING = "WALKING";

    /**
     * Values for the orientation field, which the constructor starts at UP.
     */
    public static final String ORIENTATION_FACEDOWN = "FACEDOWN";
    public static final String ORIENTATION_FACEUP = "FACEUP";
    public static final String ORIENTATION_SIDE = "SIDE";
    public static final String ORIENTATION_UP = "UP";
    public static final String ORIENTATION_UPSIDEDOWN = "UPSIDEDOWN";

    public float temperature;
    public float accelerometerX;
    public float accelerometerY;
    public float accelerometerZ;
    public float linearAccelerometerX;
    public float linearAccelerometerY;
    public float linearAccelerometerZ;
    public float gyroscopeX;
    public float gyroscopeY;
    public float gyroscopeZ;
    public float magnetometerX;
    public float magnetometerY;
    public float magnetometerZ;
    public float proximity;
    public float light;
    public float pressure;
    public float humidity;
    public String orientation;
    public float movingSpeed;
    /**
     * Latitude and longitude start at -999, outside the -90..90 and -180..180 ranges, so
     * Signals.isLocationValid reports false for a fresh instance.
     */
    public double latitude;
    public double longitude;
    public long locationTime;
    public float noiseLevel;
    /**
     * The country ISO fields start as null rather than empty, so readers must check for null
     * before using them.
     */
    public String geocoderCountryIso;
    public long geocoderTime;
    public String ipCountryIso;
    public long ipCountryTime;
    public String activity;
    public long activityTime;


    /**
     * The explicit zeros repeat Java's field defaults; the assignments that matter are orientation
     * UP, activity STILL and the -999 coordinates.
     */
    public SensorInfo() {
        this.temperature = 0;
        this.accelerometerX = 0;
        this.accelerometerY = 0;
        this.accelerometerZ = 0;
        this.linearAccelerometerX = 0;
        this.linearAccelerometerY = 0;
        this.linearAccelerometerZ = 0;
        this.gyroscopeX = 0;
        this.gyroscopeY = 0;
        this.gyroscopeZ = 0;
        this.magnetometerX = 0;
        this.magnetometerY = 0;
        this.magnetometerZ = 0;
        this.proximity = 0;
        this.light = 0;
        this.pressure = 0;
        this.humidity = 0;
        this.orientation = ORIENTATION_UP;
        this.movingSpeed = 0;
        this.latitude = -999;
        this.longitude = -999;
        this.locationTime = 0;
        this.noiseLevel = 0;
        this.geocoderCountryIso = null;
        this.geocoderTime = 0;
        this.ipCountryIso = null;
        this.ipCountryTime = 0;
        this.activity = ACTIVITY_STILL;
        this.activityTime = 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Fields have to be added to this string by hand, and ipCountryIso and ipCountryTime are
        // not printed.
        return "SensorInfo{" +
                "temperature=" + temperature +
                ", accelerometerX=" + accelerometerX +
                ", accelerometerY=" + accelerometerY +
                ", accelerometerZ=" + accelerometerZ +
                ", linearAccelerometerX=" + linearAccelerometerX +
                ", linearAccelerometerY=" + linearAccelerometerY +
                ", linearAccelerometerZ=" + linearAccelerometerZ +
                ", gyroscopeX=" + gyroscopeX +
                ", gyroscopeY=" + gyroscopeY +
                ", gyroscopeZ=" + gyroscopeZ +
                ", magnetometerX=" + magnetometerX +
                ", magnetometerY=" + magnetometerY +
                ", magnetometerZ=" + magnetometerZ +
                ", proximity=" + proximity +
                ", light=" + light +
                ", pressure=" + pressure +
                ", humidity=" + humidity +
                ", orientation=" + orientation +
                ", movingSpeed=" + movingSpeed +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationTime=" + locationTime +
                ", noiseLevel=" + noiseLevel +
                ", geocoderCountryIso=" + geocoderCountryIso +
                ", geocoderTime=" + geocoderTime +
                ", activity=" + activity +
                ", activityTime=" + activityTime +
                '}';
    }
}
