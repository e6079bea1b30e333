/*
 * Keeps a repeating message-check alarm that broadcasts the MESSAGE_CHECK action to
 * ActionScheduler.Receiver. start sets or replaces it, first firing one interval from now and then
 * about every interval after that. stop removes it.
 */
package com.belrefen.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * A repeating message check, kept apart from the single check alarm of ActionScheduler by its
 * request code.
 */
final class AlarmScheduler {

    private static final int REQUEST_CODE = 1;

    private final Context context;

    AlarmScheduler(@NonNull Context context) {
        this.context = context;
    }

    private PendingIntent getIntent(int flags) {
        Intent intent = new Intent(context, ActionScheduler.Receiver.class).setAction("com.belrefen.action.MESSAGE_CHECK");
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    void start(long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact: the system may batch the fires. Example: an interval of 3600000 ms first fires
        // about an hour after start, then roughly hourly.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis,
                intervalMillis, getIntent(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    void stop() {
        // Looked up without creating, so stop does nothing when start never ran.
        PendingIntent intent = getIntent(PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intent);
            intent.cancel();
        }
    }
}
