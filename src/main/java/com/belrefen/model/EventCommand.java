/*
 * Adds event fields to Command; which of them are set depends on the command type, and the others
 * stay null or 0.
 */
package com.belrefen.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A command about an app event. logEvent fills the logEvent* fields; signalEvent and cancelEvent
 * fill eventName and delay.
 */
@Keep
public class EventCommand extends Command {

    public String logEventName;
    public String logEventPayload;
    public String eventName;
    public long delay;
    public String eventType;
    public String appPackageUrl;

    public EventCommand(@NonNull String type) {
        super(type);
    }
}
