/*
 * Wraps AlarmManager for the SDK's one-shot actions. Each action string becomes a broadcast
 * PendingIntent to Receiver, identified by the action together with a request code. schedule
 * always uses request code 0, so scheduling an action again replaces its earlier alarm, while
 * cancel and isScheduled look the intent up without creating one. When an alarm fires, Receiver
 * drops the intent and hands the action to AppComponents.runAction; after a boot it reschedules
 * everything instead.
 */
package com.belrefen.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Schedules the SDK's actions (message check and load, poll and goal sends) as alarms. An alarm
 * reaches {@link Receiver}, which runs its action.
 */
final class ActionScheduler {

    private final Context context;

    ActionScheduler(@NonNull Context context) {
        this.context = context;
    }

    private PendingIntent getIntent(String action, int id, int flags) {
        Intent intent = new Intent(context, Receiver.class).setAction(action);
        // Every intent, whether created or only looked up, gets FLAG_IMMUTABLE; Android 12 and
        // later reject a PendingIntent without a mutability flag.
        return PendingIntent.getBroadcast(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An exact alarm fires at timeMillis; another may be moved a little by the system to save
     * power.
     */
    void schedule(@NonNull String action, long timeMillis, boolean exact) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses the existing intent for this action and id 0, so AlarmManager
        // replaces any alarm already set for it rather than adding a second.
        PendingIntent intent = getIntent(action, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        if (exact) {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm is due.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, intent);
        }
    }

    void cancel(@NonNull String action, int id) {
        // FLAG_NO_CREATE returns null when no intent exists, so cancelling an action that was
        // never scheduled does nothing.
        PendingIntent intent = getIntent(action, id, PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intent);
            // Cancelling the PendingIntent itself makes isScheduled report false afterwards.
            intent.cancel();
        }
    }

    boolean isScheduled(@NonNull String action, int id) {
        // True while an intent for the action and id exists; a fired alarm still counts until
        // Receiver cancels its intent.
        return getIntent(action, id, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Runs the alarms' actions, and after a boot records it and schedules the alarms again.
     */
    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The broadcast may arrive in a fresh process, so the components are built before any
            // of them is used.
            AppComponents.initialize(context.getApplicationContext());
            AppComponents components = AppComponents.getInstance();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                LifecycleManager.getInstance().recordBoot();
                // Boot is recorded in every case, but the alarms and sends are rebuilt only when
                // an app code is stored.
                if (components.getAppCode() != null) {
                    components.messageManager.scheduleAlarms();
                    components.messageManager.scheduleActivityAlarm();
                    components.pollLogsManager.scheduleNextSend();
                    components.loadRequest.refresh(context);
                    components.scheduleGoalsSend();
                }
                // A reboot removed the notifications and cleared the alarms of the delayed messages.
                components.stateTracker.restoreAfterBoot();
            } else {
                // A fired alarm is no longer pending: dropping its intent lets the action
                // schedule the next one.
                components.actionScheduler.cancel(action, 0);
                // AlarmScheduler's repeating check uses request code 1, so cancelling id 0 here
                // leaves that alarm running.
                components.runAction(action);
            }
        }
    }
}
