/*
 * Plain holder of debug switches, all false or null by default; UserManager.register skips
 * registration only when enabled and disableUserRegistration are both true.
 */
package com.belrefen.model;

import androidx.annotation.Keep;

@Keep
public class DebugSettings {

    public boolean disablePollLogs;
    public boolean disableSensorCache;
    public boolean disableSignalCache;
    public boolean disableUserRegistration;
    public boolean enabled;
    public boolean ignoreMaximums;
    public boolean ignoreMinimumDelay;
    public boolean ignoreNightTime;
    public boolean ignoreUsage;
    public String messageFileStub;
    public boolean useShortAlarms;
    public boolean useShortDelays;
    public boolean useSimulatedSignals;

}
