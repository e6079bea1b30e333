/*
 * Conversions between JSON text, Gson trees and Java lists. Every method is static and stateless.
 * parse is the single method that lets a parse error escape; parseIds builds on parse and
 * toLongList and turns that error into an empty list.
 */
package com.belrefen.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Gson helpers. All but parse never throw: bad input gives null, an empty list or an empty
 * object, as each method says.
 */
public final class JsonUtils {

    /**
     * Built once and reused. The TypeToken subclass keeps the generic ArrayList<String> type,
     * which a plain Class cannot carry, so Gson fills the list with String elements.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<ArrayList<String>>() {}.getType();

    private JsonUtils() {
    }

    /**
     * Returns null for null, invalid or mismatched JSON.
     */
    @Nullable
    public static <T> T fromJson(@Nullable String json, @NonNull Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // A fresh Gson per call. JSON of the wrong shape for type throws inside Gson and falls
            // into the catch, so the caller cannot tell bad text from a mismatch.
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null array gives an empty JSON array.
     */
    @NonNull
    public static JsonArray toJsonArray(@Nullable long[] values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (long value : values) {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Parses a JSON array of strings. Null, invalid or non-array text gives an empty list.
     */
    @NonNull
    public static ArrayList<String> toStringList(@Nullable String jsonArrayText) {
        if (jsonArrayText == null) {
            return new ArrayList<>();
        }
        try {
            ArrayList<String> list = new Gson().fromJson(jsonArrayText, STRING_LIST_TYPE);
            // Gson returns null for text such as "null"; this ensures callers never receive null.
            return list != null ? list : new ArrayList<String>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the JSON object in text, or a new empty object when text is null. Text that is not
     * a JSON object throws, so bad command data is not read as empty data.
     */
    @NonNull
    public static JsonObject parse(@Nullable String text) {
        if (text == null) {
            return new JsonObject();
        }
        // parseString throws on malformed text, and getAsJsonObject throws when the text is an
        // array or primitive, e.g. "[1]".
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * A null array gives an empty list. Elements that are not numbers are skipped.
     */
    @NonNull
    public static ArrayList<Long> toLongList(@Nullable JsonArray array) {
        ArrayList<Long> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (JsonElement element : array) {
            try {
                // getAsLong also accepts a numeric string such as "7". It throws for other text,
                // objects, arrays and JSON null, and each of those elements is dropped without
                // stopping the loop.
                list.add(element.getAsLong());
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /**
     * The longs of the "ids" array of a JSON object such as {"ids":[1,2]}. Empty when the text or
     * the array is missing or invalid.
     */
    @NonNull
    public static ArrayList<Long> parseIds(@Nullable String text) {
        try {
            // A missing "ids" key gives null, which toLongList turns into an empty list; "ids"
            // that is not an array throws and is caught below. Example: {"ids":[1,"x",3]} gives
            // [1, 3].
            return toLongList(parse(text).getAsJsonArray("ids"));
        } catch (Exception e) {
            // Text that is not a JSON object, or "ids" that is not an array.
            return new ArrayList<>();
        }
    }
}
