/*
 * Keeps inbox entries in a list that is loaded once from the preferences and rewritten in full as
 * JSON after every change. Every read goes through list, which first drops expired entries, so
 * counts and lists never include a message past its expiry. Ids come from a persisted counter, and
 * lookups by id scan the list. executeMessage replays the original message through MessageManager
 * and then marks the entry read.
 */
package com.belrefen.manager;

import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrefen.OpenBack;
import com.belrefen.model.AppInboxMessage;
import com.belrefen.model.AppMessage;
import com.belrefen.model.MessageRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The app inbox: each entry keeps the inbox message and the message it came from, stored as JSON
 * under "inbox". A message past its expirationTime (epoch seconds) leaves the inbox when the
 * inbox is next read. Adds, reads and expiries are broadcast locally as
 * OpenBack.APP_INBOX_ACTION with the event and the unread count.
 */
public final class InboxManager {

    /**
     * Gson needs the full generic type to rebuild Entry objects rather than plain maps.
     */
    private static final Type ENTRIES_TYPE = new TypeToken<ArrayList<Entry>>() {
    }.getType();

    @Keep
    private static final class Entry {
        AppInboxMessage inboxMessage;
        AppMessage message;
    }

    private final AppComponents sdk;
    private ArrayList<Entry> entries;

    InboxManager(@NonNull AppComponents sdk) {
        this.sdk = sdk;
        entries = new Gson().fromJson(sdk.preferences.getString("inbox", "[]"), ENTRIES_TYPE);
    }

    private void save() {
        sdk.preferences.putString("inbox", new Gson().toJson(entries, ENTRIES_TYPE));
    }

    /**
     * The unread count is computed here, so it already reflects the change just made. Computing it
     * re-enters list and removeExpired under the same lock, which Java's reentrant locks allow.
     */
    private void broadcast(String event) {
        Intent intent = new Intent(OpenBack.APP_INBOX_ACTION);
        intent.putExtra(OpenBack.APP_INBOX_EVENT_EXTRA, event);
        intent.putExtra(OpenBack.APP_INBOX_UNREAD_EXTRA, getUnreadMessageCount());
        LocalBroadcastManager.getInstance(sdk.context).sendBroadcast(intent);
    }

    private synchronized void removeExpired() {
        // Expiry is compared in epoch seconds, and 0 or less means the message never expires. At
        // now 1,000,000, a message expiring at 999,999 is removed and one expiring at 1,000,000
        // stays.
        long now = System.currentTimeMillis() / 1000L;
        boolean expired = false;
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            AppInboxMessage inboxMessage = it.next().inboxMessage;
            if (inboxMessage.expirationTime > 0 && inboxMessage.expirationTime < now) {
                it.remove();
                expired = true;
            }
        }
        // Only an actual removal saves and broadcasts, so an ordinary read writes nothing.
        if (expired) {
            save();
            broadcast(OpenBack.APP_INBOX_MESSAGE_EXPIRED);
        }
    }

    /**
     * Read messages, unread messages or both; an entry stands in the list as its inbox message.
     */
    private synchronized List<AppInboxMessage> list(boolean read, boolean unread) {
        removeExpired();
        List<AppInboxMessage> result = new ArrayList<>();
        for (Entry entry : entries) {
            // Picks the flag that matches the entry's state: list(false, true) keeps only unread
            // entries, and list(true, true) keeps all of them.
            if (entry.inboxMessage.read ? read : unread) {
                result.add(entry.inboxMessage);
            }
        }
        return result;
    }

    synchronized long addMessage(@NonNull AppInboxMessage inboxMessage, @NonNull AppMessage message) {
        // Ids start at 1 and grow by one per added message, even after removals, so no two entries
        // share an id and 0 is never given out. The counter is saved before the entry.
        inboxMessage.inboxId = sdk.preferences.getLong("inbox_last_id", 0L) + 1;
        sdk.preferences.putLong("inbox_last_id", inboxMessage.inboxId);
        Entry entry = new Entry();
        entry.inboxMessage = inboxMessage;
        entry.message = message;
        entries.add(entry);
        save();
        broadcast(OpenBack.APP_INBOX_MESSAGE_ADDED);
        return inboxMessage.inboxId;
    }

    /**
     * Marks the entry with this inbox id as read; an unknown id, or 0, changes nothing.
     */
    synchronized boolean markAsRead(long inboxId) {
        for (Entry entry : entries) {
            if (entry.inboxMessage.inboxId == inboxId) {
                if (!entry.inboxMessage.read) {
                    entry.inboxMessage.read = true;
                    save();
                    broadcast(OpenBack.APP_INBOX_MESSAGE_READ);
                }
                // An entry that was already read still returns true, but it is neither saved nor
                // broadcast.
                return true;
            }
        }
        return false;
    }

    public long getMessageCount() {
        return list(true, true).size();
    }

    public long getUnreadMessageCount() {
        return list(false, true).size();
    }

    public List<AppInboxMessage> getMessages() {
        return list(true, true);
    }

    public List<AppInboxMessage> getUnreadMessages() {
        return list(false, true);
    }

    public List<AppInboxMessage> getReadMessages() {
        return list(true, false);
    }

    public synchronized boolean removeMessage(@NonNull AppInboxMessage message) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (it.next().inboxMessage.inboxId == message.inboxId) {
                it.remove();
                save();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean removeMessages(@NonNull List<AppInboxMessage> messages) {
        boolean removed = true;
        for (AppInboxMessage message : messages) {
            // &= is used rather than && so that every message is still tried after one fails. The
            // result is true only if each message was found, and it is true for an empty list.
            removed &= removeMessage(message);
        }
        return removed;
    }

    public synchronized boolean removeAllMessages() {
        entries.clear();
        save();
        return true;
    }

    public synchronized boolean markMessageAsRead(@NonNull AppInboxMessage message) {
        // The stored entry first: the lists hand out the entries' own objects.
        boolean marked = markAsRead(message.inboxId);
        if (marked) {
            message.read = true;
        }
        return marked;
    }

    public synchronized boolean markMessagesAsRead(@NonNull List<AppInboxMessage> messages) {
        boolean marked = true;
        for (AppInboxMessage message : messages) {
            marked &= markMessageAsRead(message);
        }
        return marked;
    }

    public synchronized boolean markAllMessagesAsRead() {
        // Iterates over a copy because each markAsRead broadcasts, and the broadcast's unread
        // count runs removeExpired, which may remove entries from the list mid-loop.
        for (Entry entry : new ArrayList<>(entries)) {
            markAsRead(entry.inboxMessage.inboxId);
        }
        return true;
    }

    /**
     * Runs the message the entry came from as a notification tap would, then marks it read.
     */
    public boolean executeMessage(@NonNull AppInboxMessage inboxMessage) {
        Entry found = null;
        // Only the lookup holds the lock; the message runs outside it. The loop does not stop at
        // the first match, so the last entry with the id wins.
        synchronized (this) {
            for (Entry entry : entries) {
                if (entry.inboxMessage.inboxId == inboxMessage.inboxId) {
                    found = entry;
                }
            }
        }
        if (found == null) {
            return false;
        }
        MessageRecord record = new MessageRecord();
        record.id = found.message.SdkTrigId;
        record.inboxId = inboxMessage.inboxId;
        // Each run gets a fresh tracking id, whereas a notification tap uses the tracking id
        // stored in its record.
        record.trackingId = UUID.randomUUID().toString();
        record.title = inboxMessage.title;
        record.content = inboxMessage.content;
        record.payload = inboxMessage.payload;
        sdk.messageManager.recordClick(found.message.SdkTrigId);
        sdk.messageManager.executeMessage(found.message, record);
        // Besides marking the stored entry, this sets read on the caller's object. It returns
        // false if the entry was removed while the message ran.
        return markMessageAsRead(inboxMessage);
    }
}
