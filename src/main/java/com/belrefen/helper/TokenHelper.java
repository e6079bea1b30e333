/*
 * Fetches the device's push token from Firebase Messaging asynchronously and hands it to the
 * callback on success. Failures, including an exception while getting the instance, are dropped,
 * and then the callback is never called.
 */
package com.belrefen.helper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Asks Firebase Messaging for the device's push token.
 */
public final class TokenHelper {

    public interface TokenCallback<T> {
        void onSuccess(T token);
    }

    public static void requestToken(@NonNull final TokenCallback<String> callback) {
        try {
            // The listener is added without an executor, so the callback runs later on the main
            // thread, not within this call.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    callback.onSuccess(token);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
