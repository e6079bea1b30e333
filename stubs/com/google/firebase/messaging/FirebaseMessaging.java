// STAND-IN for Firebase Messaging (no registry serves it as a jar): only the token lookup that
// com.belrefen.helper.TokenHelper calls. The token is made here: one random value per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Real Firebase keeps a token across process restarts, while this one changes each time the
     * class loads.
     */
    private static final String TOKEN = "standin-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(TOKEN);
    }
}
