/*
 * Reads the host app's label, package name and version through its Context and PackageManager,
 * giving an empty string on failure. It also starts one of the app's activities with a payload
 * extra. All methods are static and keep no state between calls.
 */
package com.belrefen.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrefen.OpenBack;

/**
 * The host app's identity, and delivery of a message payload to one of its activities.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * The application label; empty when it cannot be read.
     */
    @NonNull
    public static String getAppName(@NonNull Context context) {
        try {
            // loadLabel falls back to other text when no label is set; the catch covers any
            // failure of the package lookup.
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            return label != null ? label.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    @NonNull
    public static String getAppPackageName(@NonNull Context context) {
        return context.getPackageName();
    }

    /**
     * The versionName of the app's package; empty when it is unset or cannot be read.
     */
    @NonNull
    public static String getAppVersion(@NonNull Context context) {
        try {
            // Flags 0 asks for no extra package details; getPackageInfo throws
            // NameNotFoundException when the package is unknown, which is caught below.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts activityName, a class of the app's package (the fully qualified name, as
     * Class.getName gives it), or the app's launch activity when activityName is null or empty,
     * with the payload under OpenBack.OPENBACK_PAYLOAD_EXTRA. Does nothing when no intent can be
     * built or the start fails.
     */
    public static void deliverPayload(@NonNull Context context, @Nullable String activityName, @Nullable String payload) {
        try {
            String packageName = context.getPackageName();
            Intent intent;
            // An explicit component inside the app's own package; the class is not checked to
            // exist until startActivity, whose failure is swallowed.
            if (activityName != null && !activityName.isEmpty()) {
                intent = new Intent();
                intent.setClassName(packageName, activityName);
            } else {
                PackageManager packageManager = context.getPackageManager();
                // Null when the app declares no launcher activity; the check below then returns
                // without starting anything.
                intent = packageManager.getLaunchIntentForPackage(packageName);
            }
            if (intent == null) {
                return;
            }

            // The context may be an application or service context, which needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Put even when payload is null, so the extra is always present on the started intent.
            intent.putExtra(OpenBack.OPENBACK_PAYLOAD_EXTRA, payload);
            // A failed start, such as no matching activity, is caught and ignored, so the caller
            // gets no signal.
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
