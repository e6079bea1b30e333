/*
 * Decides whether a message may fire for the current Signals. It checks, in order, the event name,
 * the custom segment conditions and the Wi-Fi networks, and returns false at the first failed
 * check. Each check applies only when the message enables it, so a message with no triggers
 * enabled always matches.
 */
package com.belrefen.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrefen.model.AppMessage;
import com.belrefen.model.Signals;

import java.util.ArrayList;
import java.util.Map;

/**
 * Tells whether the signals meet a message's triggers. Only the triggers the signals carry data
 * for are checked: the event, the custom segments and the Wi-Fi networks; a trigger the message
 * does not enable always holds.
 */
public final class MessageTriggerMatcher {

    public static boolean matches(@NonNull AppMessage message, @NonNull Signals signals) {
        // An enabled event trigger needs the exact name, case included; any other signalEvent,
        // including that of a plain check, fails it.
        if (message.TrigEventTypeEnabled && !message.TrigEventTypeName.equals(signals.signalEvent)) {
            return false;
        }

        if (message.TrigCustomSegmentEnabled) {
            // Every condition must hold. Keys 1 to 10 pick customValue1 to customValue10; any
            // other key reads null and so fails.
            for (Map.Entry<Integer, String> condition : message.TrigCustomSegments.entrySet()) {
                if (!isEqual(getCustomValue(signals, condition.getKey()), condition.getValue())) {
                    return false;
                }
            }
        }

        // The network list and the single network are merged. With connectivity enabled but both
        // empty, the Wi-Fi check is skipped and the message matches.
        ArrayList<String> ssids = new ArrayList<>(message.TrigWifiAvailableSsids);
        if (!message.TrigWifiAvailableSsid.isEmpty()) {
            ssids.add(message.TrigWifiAvailableSsid);
        }
        if (message.TrigConnectivityEnabled && !ssids.isEmpty()) {
            boolean seen = false;
            for (String ssid : ssids) {
                // A network counts when it is the connected one or among the scanned SSIDs; a null
                // scan list leaves only the connected network. Example: with networks [home, work]
                // and the device connected to work, seen becomes true.
                seen |= ssid.equals(signals.wifiSSID) || (signals.availableSsids != null && signals.availableSsids.contains(ssid));
            }
            return seen;
        }

        return true;
    }

    /**
     * A number equals a condition of the same numeric value, so 5 matches "5" and "5.0".
     */
    private static boolean isEqual(@Nullable Object value, @Nullable String condition) {
        if (value == null || condition == null) {
            return false;
        }
        if (value instanceof Number) {
            try {
                return ((Number) value).doubleValue() == Double.parseDouble(condition);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(value).equals(condition);
    }

    @Nullable
    private static Object getCustomValue(@NonNull Signals signals, int segment) {
        switch (segment) {
            case 1: return signals.customValue1;
            case 2: return signals.customValue2;
            case 3: return signals.customValue3;
            case 4: return signals.customValue4;
            case 5: return signals.customValue5;
            case 6: return signals.customValue6;
            case 7: return signals.customValue7;
            case 8: return signals.customValue8;
            case 9: return signals.customValue9;
            case 10: return signals.customValue10;
            default: return null;
        }
    }
}
