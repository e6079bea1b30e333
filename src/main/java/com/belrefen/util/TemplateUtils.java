/*
 * Fills "{{key}}" placeholders from a Gson object with one regex pass that copies the text between
 * matches. It also parses ints with a default and draws random username prefixes from a shared
 * SecureRandom. All methods are static and never throw on null input.
 */
package com.belrefen.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "{{key}}" templates of message texts, and small text helpers.
 */
public final class TemplateUtils {

    // "{{key}}" with optional spaces inside the braces: "{{ key }}" names the same key.
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}]*?)\\s*\\}\\}");

    /**
     * The kind 1 alphabet, 36 characters; DIGITS is used for every other kind.
     */
    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String DIGITS = "0123456789";

    /**
     * Shared across calls and threads; SecureRandom instances are thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private TemplateUtils() {
    }

    /**
     * Replaces each "{{key}}" with data's value for key: a string, number or boolean as its text,
     * an object or array as its JSON. A key missing from data, a JSON null or a null data gives
     * "". A null template gives "".
     */
    @NonNull
    public static String render(@Nullable String template, @Nullable JsonObject data) {
        if (template == null) {
            return "";
        }

        Matcher matcher = PLACEHOLDER.matcher(template);
        // Matcher.appendReplacement takes a StringBuffer here.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = "";
            if (data != null) {
                // group(1) is the key without its surrounding spaces, since the lazy group leaves
                // them to the trailing \s*. Example: "Hi {{ name }}" with {"name":"Ana"} gives "Hi
                // Ana".
                JsonElement element = data.get(matcher.group(1));
                if (element != null && !element.isJsonNull()) {
                    // A primitive gives its plain text, e.g. 5 gives "5" and true gives "true"; an
                    // object or array gives its JSON, e.g. {"a":1}.
                    value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
                }
            }
            // quoteReplacement keeps "$" and "\" in the value literal.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last placeholder, or the whole template when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The trimmed text as an int, or def when it is null or not an int.
     */
    public static int parseInt(@Nullable String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            // Example: " 42 " gives 42, while "4.2" or "" gives def.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A random string of length characters that starts a generated username: kind 1 draws from
     * lowercase letters and digits, any other kind from digits only.
     */
    @NonNull
    public static String prefix(int length, int kind) {
        String alphabet = kind == 1 ? LETTERS_AND_DIGITS : DIGITS;
        // Math.max keeps a negative length from throwing as a capacity; the loop then does not run
        // and "" is returned.
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }
}
