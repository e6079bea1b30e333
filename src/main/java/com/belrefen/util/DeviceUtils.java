/*
 * Static readings of the default locale and a fixed platform name, used as strings in request
 * bodies; each call reads Locale.getDefault() again, so a locale change shows up in the next
 * request.
 */
package com.belrefen.util;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Facts about the device that the registration and settings requests send.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The default locale's language code, e.g. "en".
     */
    @NonNull
    public static String getLanguageIso() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The default locale's country code, e.g. "US"; empty when the locale has none.
     */
    @NonNull
    public static String getLocaleRegion() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The platform part of a settings file name, "<appCode>_android".
     */
    @NonNull
    public static String getVariantSuffix() {
        // Constant text with no device lookup. A caller joins it after an app code, e.g. "abc"
        // gives "abc_android".
        return "android";
    }
}
