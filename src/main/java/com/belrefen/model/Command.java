/*
 * Builds Command objects from a push's JSON command list. Parsing never throws: a malformed value
 * yields an empty list, or the commands read before the first bad entry.
 */
package com.belrefen.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work for AppComponents.dispatch: its type names the handler, its payload is the data.
 */
@Keep
public class Command {

    public final String type;
    /**
     * Null when the entry had no data or a JSON null; a string value is kept without its quotes,
     * an object or array as its JSON text.
     */
    @Nullable
    public String payload;

    public Command(@NonNull String type) {
        this.type = type;
    }

    /**
     * Reads the value under a push's "OpenBack" key: a JSON array of {"command": type, "data":
     * object or string}. An entry without a command, or text that is not such an array, gives no
     * commands.
     */
    @NonNull
    public static List<Command> parse(@Nullable String value) {
        List<Command> commands = new ArrayList<>();
        try {
            // A null value or text that is not a JSON array throws here and is caught below, so
            // the result is an empty list.
            JsonArray array = JsonParser.parseString(value).getAsJsonArray();
            for (JsonElement element : array) {
                // An entry that is not an object throws and ends the loop; commands already added
                // are still returned.
                JsonObject json = element.getAsJsonObject();
                if (json.has("command")) {
                    Command command = new Command(json.get("command").getAsString());
                    JsonElement data = json.get("data");
                    if (data != null && !data.isJsonNull()) {
                        // Example: "data": "abc" gives abc, and "data": {"a":1} gives the text
                        // {"a":1}.
                        command.payload = data.isJsonPrimitive() ? data.getAsString() : data.toString();
                    }
                    commands.add(command);
                }
            }
        } catch (Exception ignored) {
        }
        return commands;
    }
}
