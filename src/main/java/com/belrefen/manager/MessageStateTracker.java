/*
 * Tracks messages in two maps keyed by message id: active for posted notifications and scheduled
 * for pending alarms, each persisted in full after every change. Every notification and alarm
 * carries a broadcast PendingIntent whose action names the event and whose extra holds the id.
 * Receiver hands the broadcast to onAction on the SDK executor, which moves the record between the
 * maps and then asks MessageManager to notify, log or execute the message. The system matches a
 * PendingIntent by its action and request code, so cancel must rebuild the exact intent that set
 * an alarm.
 */
package com.belrefen.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrefen.model.AppMessage;
import com.belrefen.model.MessageRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the messages that are shown as notifications (active) or wait for their alarm
 * (scheduled), both stored by message id. A notification's tap, its dismissal, its expiry and a
 * scheduled alarm reach {@link Receiver}.
 */
public final class MessageStateTracker {

    private static final String ACTION_SHOW = "com.belrefen.action.NOTIFICATION_SHOW";
    private static final String ACTION_CLICK = "com.belrefen.action.NOTIFICATION_CLICK";
    private static final String ACTION_DISMISS = "com.belrefen.action.NOTIFICATION_DISMISS";
    private static final String ACTION_EXPIRE = "com.belrefen.action.NOTIFICATION_EXPIRE";
    private static final String EXTRA_ID = "com.belrefen.extra.MESSAGE_ID_EXTRA";
    /**
     * Gson writes the Long keys as JSON strings and turns them back into Long through this type.
     */
    private static final Type RECORDS_TYPE = new TypeToken<HashMap<Long, MessageRecord>>() {
    }.getType();

    private final AppComponents sdk;
    private final HashMap<Long, MessageRecord> active;
    private final HashMap<Long, MessageRecord> scheduled;

    MessageStateTracker(@NonNull AppComponents sdk) {
        this.sdk = sdk;
        this.active = load("state_active");
        this.scheduled = load("state_scheduled");
    }

    private HashMap<Long, MessageRecord> load(String key) {
        HashMap<Long, MessageRecord> records = new Gson().fromJson(sdk.preferences.getString(key, "{}"), RECORDS_TYPE);
        // Gson can return null instead of a map; an empty map is used then, so neither field is
        // ever null.
        return records != null ? records : new HashMap<Long, MessageRecord>();
    }

    private void save() {
        sdk.preferences.putString("state_active", new Gson().toJson(active, RECORDS_TYPE));
        sdk.preferences.putString("state_scheduled", new Gson().toJson(scheduled, RECORDS_TYPE));
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) sdk.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent getIntent(String action, long id, int requestCode) {
        Intent intent = new Intent(sdk.context, Receiver.class).setAction(action).putExtra(EXTRA_ID, id);
        // FLAG_UPDATE_CURRENT replaces the id extra of a matching existing intent rather than
        // creating a second one. FLAG_IMMUTABLE keeps the intent from being filled in by whoever
        // sends it.
        return PendingIntent.getBroadcast(sdk.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    boolean areNotificationsEnabled() {
        // The system check exists only from API 24; older versions count notifications as enabled.
        return Build.VERSION.SDK_INT < 24 || getNotificationManager().areNotificationsEnabled();
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) sdk.context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Posts the record as a notification on its channel ("OpenBack" when it names none), with an
     * alarm that removes it at its expiration time; a record already past that time is not posted.
     * A refreshed record keeps the notification id of the one it replaces.
     */
    synchronized boolean showNotification(@NonNull MessageRecord record) {
        // Here expiry is in epoch milliseconds, not the seconds that the inbox uses.
        if (record.expirationTime > 0 && record.expirationTime <= System.currentTimeMillis()) {
            return false;
        }
        Context context = sdk.context;
        NotificationManager notificationManager = getNotificationManager();
        String channel = TextUtils.isEmpty(record.channel) ? "OpenBack" : record.channel;
        if (record.notificationId == 0) {
            // A record without a notification id takes its message id cast to int; for example,
            // message id 42 gives notification 42.
            record.notificationId = (int) record.id;
        }
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                if (notificationManager.getNotificationChannel(channel) == null) {
                    notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
                }
                builder = new Notification.Builder(context, channel);
            } else {
                builder = new Notification.Builder(context);
            }
            int icon = context.getApplicationInfo().icon;
            builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                    .setContentTitle(record.title)
                    .setContentText(record.content)
                    .setAutoCancel(true)
                    .setContentIntent(getIntent(ACTION_CLICK, record.id, record.notificationId))
                    .setDeleteIntent(getIntent(ACTION_DISMISS, record.id, record.notificationId));
            if (record.thumbnail != null) {
                builder.setLargeIcon(BitmapFactory.decodeFile(record.thumbnail));
            }
            notificationManager.notify(record.notificationId, builder.build());
        } catch (Exception e) {
            // Any failure while building or posting leaves the record untracked and sets no alarm.
            return false;
        }
        // The record is kept only after notify succeeded, and it replaces any earlier record with
        // the same id.
        active.put(record.id, record);
        save();
        if (record.expirationTime > 0) {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, record.expirationTime, getIntent(ACTION_EXPIRE, record.id, record.notificationId));
        }
        return true;
    }

    /**
     * Sets an alarm at the record's triggerTime that shows it then.
     */
    synchronized void schedule(@NonNull MessageRecord record) {
        scheduled.put(record.id, record);
        save();
        // Using the id as the request code with ACTION_SHOW lets cancel rebuild this exact intent.
        // A second schedule for the same id replaces the earlier alarm instead of adding another.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, record.triggerTime, getIntent(ACTION_SHOW, record.id, (int) record.id));
    }

    /**
     * Drops the active records, whose notifications a reboot removed, and sets the alarms of the
     * scheduled records again, as a reboot clears them; a time already past fires at once.
     */
    synchronized void restoreAfterBoot() {
        active.clear();
        save();
        // Walks a copy of the records because schedule writes into the same map.
        for (MessageRecord record : new ArrayList<>(scheduled.values())) {
            schedule(record);
        }
    }

    /**
     * A notification past its expiration time is removed here and counts as expired.
     */
    synchronized boolean isActive(long id) {
        MessageRecord record = active.get(id);
        if (record != null && record.expirationTime > 0 && record.expirationTime <= System.currentTimeMillis()) {
            cancel(id);
            // The expiry is counted only when a stored record is found past its time. Once
            // removed, a later check finds no record and counts nothing.
            LifecycleManager.getInstance().recordNotificationExpired();
            return false;
        }
        return record != null;
    }

    synchronized boolean isScheduled(long id) {
        return scheduled.containsKey(id);
    }

    @Nullable
    synchronized MessageRecord getActive(long id) {
        return active.get(id);
    }

    synchronized void cancel(long id) {
        MessageRecord record = scheduled.remove(id);
        if (record != null) {
            PendingIntent intent = getIntent(ACTION_SHOW, id, (int) id);
            // The alarm is cancelled through a rebuilt matching intent, and then the intent itself
            // is cancelled.
            getAlarmManager().cancel(intent);
            intent.cancel();
        }
        record = active.remove(id);
        if (record != null) {
            // The notification is removed by the id it was posted with, which may differ from the
            // message id.
            getNotificationManager().cancel(record.notificationId);
        }
        save();
    }

    synchronized void cancelAll() {
        // Ids are copied first because cancel removes entries from both maps.
        ArrayList<Long> ids = new ArrayList<>(active.keySet());
        ids.addAll(scheduled.keySet());
        for (Long id : ids) {
            cancel(id);
        }
    }

    @Nullable
    private AppMessage getMessage(@NonNull MessageRecord record) {
        MessageManager messageManager = sdk.messageManager;
        // Command data carried in the record is parsed in preference to the stored message for
        // that id. Either path may give null, which the callers check.
        return record.commandData != null ? messageManager.parseMessage(record.commandData) : messageManager.getMessage(record.id);
    }

    private void onAction(String action, long id) {
        if (ACTION_EXPIRE.equals(action)) {
            // Removes the notification and counts it, once its expiration time has passed.
            isActive(id);
            return;
        }
        MessageRecord record;
        synchronized (this) {
            // A show alarm takes its record out of scheduled. A tap only reads the active record,
            // while a dismissal also drops it because that notification is gone. The maps are
            // saved under the lock, and the message work runs after the lock is released.
            record = ACTION_SHOW.equals(action) ? scheduled.remove(id) : active.get(id);
            if (ACTION_DISMISS.equals(action)) {
                active.remove(id);
            }
            save();
        }
        if (record == null) {
            // With no record, the message was cancelled or already shown, so nothing is logged or
            // run.
            return;
        }
        AppMessage message = getMessage(record);
        if (ACTION_SHOW.equals(action)) {
            if (message != null) {
                sdk.messageManager.notifyMessage(message, record);
            }
        } else if (ACTION_CLICK.equals(action)) {
            LifecycleManager.getInstance().recordNotificationClicked();
            if (message != null) {
                // The tap's log and execution carry the tracking id stored with the notification.
                message.TrackingId = record.trackingId;
                sdk.pollLogsManager.logMessage(message, "NOTIFICATION_CLICKED", 10);
                sdk.messageManager.recordClick(message.SdkTrigId);
                sdk.messageManager.executeMessage(message, record);
            }
        } else {
            // Any other action ends here and is counted as a dismissal.
            LifecycleManager.getInstance().recordNotificationDismissed();
        }
    }

    /**
     * Runs a scheduled message's alarm, a notification's tap, its dismissal and its expiry on the
     * SDK's worker thread.
     */
    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // A broadcast may start a new process, so the components are set up before use.
            AppComponents.initialize(context.getApplicationContext());
            final AppComponents sdk = AppComponents.getInstance();
            sdk.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A missing id extra reads as 0.
                    sdk.stateTracker.onAction(intent.getAction(), intent.getLongExtra(EXTRA_ID, 0L));
                }
            });
        }
    }
}
