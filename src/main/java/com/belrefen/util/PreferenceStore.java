/*
 * Wraps one private SharedPreferences file. Untyped values go in as JSON strings through put and
 * get, and typed strings and longs go in directly. A key read with the wrong accessor gives the
 * default or null instead of throwing, so callers must read a key with the same kind of method
 * that wrote it.
 */
package com.belrefen.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * The SDK's key-value storage, the SharedPreferences file "openback". Objects are kept as Gson
 * JSON strings; a whole number in an untyped value reads back as a Long, a fraction as a Double.
 * Writes use apply(): Android caches one SharedPreferences instance per name, so a
 * value written here reads back at once, also through another PreferenceStore on the same context.
 */
public class PreferenceStore {

    private static final String PREFERENCES_NAME = "openback";

    private final SharedPreferences preferences;
    /**
     * LONG_OR_DOUBLE changes how numbers inside Object or Map fields come back: 3 reads as Long 3
     * instead of Double 3.0, and 2.5 as Double 2.5.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public PreferenceStore(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored JSON parsed as type, or null when the key is missing, holds something
     * other than a string, or does not parse.
     */
    @Nullable
    public <T> T get(@NonNull String key, @NonNull Class<T> type) {
        try {
            // getString throws ClassCastException when the key was written by putLong; the catch
            // turns that into null.
            String json = preferences.getString(key, null);
            if (json == null) {
                return null;
            }
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores value as Gson JSON. A null value removes the key.
     */
    public void put(@NonNull String key, @Nullable Object value) {
        if (value == null) {
            // Removed rather than stored as the JSON "null", so get returns null and getString
            // returns its default.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, gson.toJson(value)).apply();
        }
    }

    /**
     * Returns def when the key is missing or holds a value of another type.
     */
    @Nullable
    public String getString(@NonNull String key, @Nullable String def) {
        try {
            return preferences.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public void putString(@NonNull String key, @Nullable String value) {
        // SharedPreferences treats a null value as removing the key.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns def when the key is missing or holds a value of another type.
     */
    public long getLong(@NonNull String key, long def) {
        try {
            // Throws ClassCastException when the key holds a string, e.g. one written by put or
            // putString.
            return preferences.getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public void putLong(@NonNull String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
