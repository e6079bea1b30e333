/*
 * Holds up to ten app-defined segment values in a map keyed by the segment number as a string ("1"
 * to "10"). The map is loaded once from the preference store when the manager is built and written
 * back in full after every change. Reads come only from the in-memory map, so a value set here is
 * returned as that same object until the next restart.
 */
package com.belrefen.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.belrefen.util.PreferenceStore;

import java.util.HashMap;

/**
 * The app's custom segments 1 to 10, stored as JSON under "custom_segments". As with the user
 * attributes, a whole number reads back after a restart as a Long, a fraction as a Double.
 */
public final class CustomSegmentManager {

    private final PreferenceStore preferences;
    private HashMap<String, Object> segments;

    CustomSegmentManager(@NonNull PreferenceStore preferences) {
        this.preferences = preferences;
        // Without this policy Gson would read every stored number as a Double.
        segments = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(preferences.getString("custom_segments", "{}"), new TypeToken<HashMap<String, Object>>() {
                }.getType());
    }

    /**
     * False for a segment outside 1 to 10 or a value that is not a String, Number or Boolean. A
     * null value clears the segment.
     */
    public boolean setSegment(int segment, @Nullable Object value) {
        if (segment < 1 || segment > 10) {
            return false;
        }
        if (value == null) {
            segments.remove(String.valueOf(segment));
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            segments.put(String.valueOf(segment), value);
        } else {
            return false;
        }
        preferences.put("custom_segments", segments);
        return true;
    }

    @Nullable
    public Object getSegment(int segment) {
        return segments.get(String.valueOf(segment));
    }

    public void removeAllSegments() {
        // A new map replaces the held one, and the empty map is then stored, so getSegment returns
        // null for every number.
        segments = new HashMap<>();
        preferences.put("custom_segments", segments);
    }
}
