/*
 * Persists messages and their side data in one SQLite database of three tables, with every public
 * method synchronized on the instance. Message reads all go through queryMessages, which reads
 * only the JSON column and rebuilds AppMessage objects with Gson; asset reads go through
 * queryAssets. Removing side data is two-step: deleteAssetFiles first deletes the files the
 * selected asset rows point to, and only then are those rows deleted, since a file path is lost
 * with its row. Display and click counts change only through incrementStats, which creates a
 * message's stats row on first use.
 */
package com.belrefen.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrefen.model.AppMessage;
import com.belrefen.util.CursorUtils;
import com.belrefen.util.IoUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stored messages, their downloaded assets and their display statistics.
 *
 * A message row holds the message as Gson JSON next to the columns it is looked up by: the app
 * code (lower case) or topic it was loaded for, its source, its sensor flags and, for an event
 * trigger, its event name. Asset and stats rows are keyed by message id but are not removed with
 * the message row: purgeMessageData, cleanUpAppCode and clearAll remove them, with the asset files.
 */
public class MessageStore {

    /**
     * An image a message needs, by type ("idm" or "thumb"). filePath is null or empty until the
     * file is downloaded; metadata comes with the download.
     */
    public static class AssetRecord {
        public long messageId;
        public String type;
        public String url;
        public String filePath;
        public String metadata;

        public AssetRecord(long messageId, String type, String url) {
            this.messageId = messageId;
            this.type = type;
            this.url = url;
        }
    }

    /**
     * How often and when a message was last displayed and clicked; times in epoch ms, 0 for never.
     */
    public static class DisplayStats {
        public long displayCount;
        public long clickCount;
        public long lastDisplayTime;
        public long lastClickTime;
    }

    private static final String DATABASE_NAME = "openback_messages.db";
    /**
     * Raising this number makes the helper run onUpgrade, which drops all three tables and their
     * data.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_ASSETS = "assets";
    private static final String TABLE_STATS = "stats";

    private static final String COLUMN_ID = "id";
    /**
     * Stored lower-cased with Locale.US by saveMessage, and lookups lower-case their argument the
     * same way.
     */
    private static final String COLUMN_APP_CODE = "appCode";
    private static final String COLUMN_SOURCE = "source";
    private static final String COLUMN_SENSOR_FLAGS = "sensorFlags";
    private static final String COLUMN_IS_TOPIC = "isTopic";
    /**
     * NULL unless the message's event trigger is enabled, so a message without one never matches
     * getMessagesForEvent.
     */
    private static final String COLUMN_EVENT_NAME = "eventName";
    private static final String COLUMN_JSON = "json";

    private static final String COLUMN_MESSAGE_ID = "messageId";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_METADATA = "metadata";

    private static final String COLUMN_DISPLAY_COUNT = "displayCount";
    private static final String COLUMN_CLICK_COUNT = "clickCount";
    private static final String COLUMN_LAST_DISPLAY_TIME = "lastDisplayTime";
    private static final String COLUMN_LAST_CLICK_TIME = "lastClickTime";

    // Asset and stats rows whose message row is gone.
    private static final String ORPHAN_SELECTION = COLUMN_MESSAGE_ID + " NOT IN (SELECT "
            + COLUMN_ID + " FROM " + TABLE_MESSAGES + ")";

    /**
     * SQLiteOpenHelper opens the database file lazily: it is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call, not in the constructor.
     */
    private final SQLiteOpenHelper helper;
    private final Gson gson = new Gson();

    public MessageStore(@NonNull Context context) {
        helper = new Helper(context);
    }

    // Messages ================================================================================

    /**
     * Every stored message, by id. Rows whose JSON does not parse are skipped.
     */
    @NonNull
    public synchronized ArrayList<AppMessage> getAllMessages() {
        // A null selection picks every row; queryMessages orders them by id.
        return queryMessages(null, null);
    }

    /**
     * The messages loaded for appCode (an app code or a topic), compared ignoring case.
     */
    @NonNull
    public synchronized ArrayList<AppMessage> getMessagesForAppCode(@Nullable String appCode) {
        // A null code matches nothing, so an empty list is returned without a query.
        if (appCode == null) {
            return new ArrayList<>();
        }
        // Example: "AbC" and "abc" both look up the stored "abc".
        return queryMessages(COLUMN_APP_CODE + " = ?", new String[]{normalize(appCode)});
    }

    /**
     * The stored messages among ids, in the order of ids; ids with no message are left out.
     */
    @NonNull
    public synchronized ArrayList<AppMessage> getMessagesByIds(@Nullable List<Long> ids) {
        ArrayList<AppMessage> messages = new ArrayList<>();
        if (ids == null) {
            return messages;
        }
        // One query per id, so the result follows the caller's order rather than the table's, and
        // a repeated id appears twice.
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            AppMessage message = getMessage(id);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * The messages whose event trigger is enabled with exactly this event name (case matters).
     */
    @NonNull
    public synchronized List<AppMessage> getMessagesForEvent(@Nullable String eventName) {
        if (eventName == null) {
            return new ArrayList<>();
        }
        // A message stored with its event trigger enabled but an empty name holds "", so an
        // eventName of "" matches it.
        return queryMessages(COLUMN_EVENT_NAME + " = ?", new String[]{eventName});
    }

    @Nullable
    public synchronized AppMessage getMessage(long id) {
        // The id is the primary key, so at most one row matches; a row whose JSON fails to parse
        // reads as no message.
        ArrayList<AppMessage> messages = queryMessages(COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        return messages.isEmpty() ? null : messages.get(0);
    }

    public synchronized long getMessageCount() {
        // Counts rows, including any whose JSON would not parse.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE_MESSAGES);
    }

    /**
     * Inserts the message, or replaces the stored one with the same SdkTrigId. Its assets and
     * stats are kept.
     */
    public synchronized void saveMessage(@NonNull AppMessage message, @NonNull String appCode, @NonNull String source,
                                         long sensorFlags, boolean isTopic) {
        ContentValues values = new ContentValues();
        // SdkTrigId is the primary key, so CONFLICT_REPLACE below overwrites an earlier save of
        // the same message.
        values.put(COLUMN_ID, message.SdkTrigId);
        values.put(COLUMN_APP_CODE, normalize(appCode));
        values.put(COLUMN_SOURCE, source);
        values.put(COLUMN_SENSOR_FLAGS, sensorFlags);
        values.put(COLUMN_IS_TOPIC, isTopic ? 1 : 0);
        // Saving again after the event trigger is disabled stores NULL and removes the message
        // from event lookups.
        if (message.TrigEventTypeEnabled) {
            values.put(COLUMN_EVENT_NAME, message.TrigEventTypeName);
        } else {
            values.putNull(COLUMN_EVENT_NAME);
        }
        values.put(COLUMN_JSON, gson.toJson(message));
        // REPLACE deletes the old row and inserts the new one; the assets and stats tables have no
        // foreign key to it, so their rows survive.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the message row only; see purgeMessageData for its assets and stats.
     */
    public synchronized void deleteMessage(long id) {
        // Its asset and stats rows remain as orphans until purgeMessageData, cleanUpAppCode or
        // clearAll removes them.
        helper.getWritableDatabase().delete(TABLE_MESSAGES, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the message's asset rows and their files, and its stats row. The message row stays.
     */
    public synchronized void purgeMessageData(long id) {
        String[] args = {String.valueOf(id)};
        SQLiteDatabase db = helper.getWritableDatabase();
        // Files go first, while the asset rows still hold their paths.
        deleteAssetFiles(COLUMN_MESSAGE_ID + " = ?", args);
        db.delete(TABLE_ASSETS, COLUMN_MESSAGE_ID + " = ?", args);
        db.delete(TABLE_STATS, COLUMN_MESSAGE_ID + " = ?", args);
    }

    /**
     * Deletes the asset rows (with their files) and stats rows left without a message. An orphan
     * has no app code any more, so this cleans up after every app code and topic, not appCode
     * alone.
     */
    public synchronized void cleanUpAppCode(@Nullable String appCode) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs before the asset rows are deleted, because it reads the file paths from those rows.
        deleteAssetFiles(ORPHAN_SELECTION, null);
        db.delete(TABLE_ASSETS, ORPHAN_SELECTION, null);
        db.delete(TABLE_STATS, ORPHAN_SELECTION, null);
    }

    /**
     * Deletes every message row; assets and stats stay until cleaned up.
     */
    public synchronized void clearMessages() {
        helper.getWritableDatabase().delete(TABLE_MESSAGES, null, null);
    }

    /**
     * Deletes every row of every table and the downloaded asset files.
     */
    public synchronized void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null selection picks every asset row, so all downloaded files are deleted before their
        // rows.
        deleteAssetFiles(null, null);
        db.delete(TABLE_ASSETS, null, null);
        db.delete(TABLE_STATS, null, null);
        db.delete(TABLE_MESSAGES, null, null);
    }

    /**
     * The OR of the sensor flags of every stored message: the sensors some message needs.
     */
    public synchronized long getSensorFlags() {
        // Starts at 0, so an empty table needs no sensors; example: rows with flags 1 and 4 give
        // 5.
        long flags = 0L;
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_MESSAGES, new String[]{COLUMN_SENSOR_FLAGS},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                flags |= cursor.getLong(0);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return flags;
    }

    // Assets ==================================================================================

    @NonNull
    public synchronized List<AssetRecord> getAssets(long messageId) {
        return queryAssets(COLUMN_MESSAGE_ID + " = ?", new String[]{String.valueOf(messageId)});
    }

    @Nullable
    public synchronized AssetRecord getAsset(long messageId, @Nullable String type) {
        // A null type matches no row, so null is returned before any query.
        if (type == null) {
            return null;
        }
        List<AssetRecord> assets = queryAssets(COLUMN_MESSAGE_ID + " = ? AND " + COLUMN_TYPE + " = ?",
                new String[]{String.valueOf(messageId), type});
        // (messageId, type) is the primary key, so the list has at most one row.
        return assets.isEmpty() ? null : assets.get(0);
    }

    /**
     * The assets not downloaded yet: filePath NULL or empty.
     */
    @NonNull
    public synchronized List<AssetRecord> getPendingAssets() {
        // Null args, since this selection has no placeholders; rows come ordered by message id,
        // then type.
        return queryAssets(COLUMN_FILE_PATH + " IS NULL OR " + COLUMN_FILE_PATH + " = ''", null);
    }

    /**
     * Inserts the asset, or replaces the row of the same message and type (its file is not
     * deleted, so resetAssets goes first when the file is stale).
     */
    public synchronized void saveAsset(@NonNull AssetRecord asset) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, asset.messageId);
        values.put(COLUMN_TYPE, asset.type);
        values.put(COLUMN_URL, asset.url);
        values.put(COLUMN_FILE_PATH, asset.filePath);
        values.put(COLUMN_METADATA, asset.metadata);
        // The key is (messageId, type), so a second save for the same pair replaces the first, and
        // a null filePath puts the asset back among the pending ones.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_ASSETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the asset row of this message and type, and its file.
     */
    public synchronized void removeAsset(long messageId, @Nullable String type) {
        if (type == null) {
            return;
        }
        String selection = COLUMN_MESSAGE_ID + " = ? AND " + COLUMN_TYPE + " = ?";
        String[] args = {String.valueOf(messageId), type};
        // Files before rows, as the rows hold the paths.
        deleteAssetFiles(selection, args);
        helper.getWritableDatabase().delete(TABLE_ASSETS, selection, args);
    }

    /**
     * Deletes every asset row of the message and its files, so the assets are indexed again and
     * downloadAssets fetches them anew.
     */
    public synchronized void resetAssets(long messageId) {
        String[] args = {String.valueOf(messageId)};
        deleteAssetFiles(COLUMN_MESSAGE_ID + " = ?", args);
        helper.getWritableDatabase().delete(TABLE_ASSETS, COLUMN_MESSAGE_ID + " = ?", args);
    }

    /**
     * Writes the downloaded file's path and metadata into the row of the asset's message and type.
     */
    public synchronized void updateAsset(@NonNull AssetRecord asset) {
        // A null type cannot match the key, so nothing is written.
        if (asset.type == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_PATH, asset.filePath);
        values.put(COLUMN_METADATA, asset.metadata);
        // An update only: when no row exists for the pair, no row is inserted and the path is not
        // stored.
        helper.getWritableDatabase().update(TABLE_ASSETS, values,
                COLUMN_MESSAGE_ID + " = ? AND " + COLUMN_TYPE + " = ?",
                new String[]{String.valueOf(asset.messageId), asset.type});
    }

    // Stats ===================================================================================

    /**
     * All zeros for a message never displayed or clicked.
     */
    @NonNull
    public synchronized DisplayStats getDisplayStats(long messageId) {
        // Fields start at 0, which is what is returned when no stats row exists.
        DisplayStats stats = new DisplayStats();
        Cursor cursor = null;
        try {
            // Null columns reads every column; CursorUtils then finds each one by name.
            cursor = helper.getReadableDatabase().query(TABLE_STATS, null, COLUMN_MESSAGE_ID + " = ?",
                    new String[]{String.valueOf(messageId)}, null, null, null);
            if (cursor.moveToFirst()) {
                stats.displayCount = CursorUtils.getLong(cursor, COLUMN_DISPLAY_COUNT);
                stats.clickCount = CursorUtils.getLong(cursor, COLUMN_CLICK_COUNT);
                stats.lastDisplayTime = CursorUtils.getLong(cursor, COLUMN_LAST_DISPLAY_TIME);
                stats.lastClickTime = CursorUtils.getLong(cursor, COLUMN_LAST_CLICK_TIME);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return stats;
    }

    /**
     * Counts one display at time (epoch ms).
     */
    public synchronized void markViewed(long messageId, long time) {
        incrementStats(messageId, COLUMN_DISPLAY_COUNT, COLUMN_LAST_DISPLAY_TIME, time);
    }

    /**
     * Counts one click at time (epoch ms).
     */
    public synchronized void markClicked(long messageId, long time) {
        incrementStats(messageId, COLUMN_CLICK_COUNT, COLUMN_LAST_CLICK_TIME, time);
    }

    // Helpers =================================================================================

    private static String normalize(@NonNull String appCode) {
        // Locale.US keeps lower-casing the same on every device; under a Turkish default locale,
        // for example, "I" would lower-case to a dotless i and miss stored codes.
        return appCode.toLowerCase(Locale.US);
    }

    private ArrayList<AppMessage> queryMessages(@Nullable String selection, @Nullable String[] args) {
        ArrayList<AppMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the JSON column is read; the other columns exist for selection.
            cursor = helper.getReadableDatabase().query(TABLE_MESSAGES, new String[]{COLUMN_JSON},
                    selection, args, null, null, COLUMN_ID + " ASC");
            while (cursor.moveToNext()) {
                // A try per row, so one unreadable row is skipped without losing the rest.
                try {
                    AppMessage message = gson.fromJson(cursor.getString(0), AppMessage.class);
                    // Gson returns null for empty text or a JSON null, and such rows are skipped
                    // as well.
                    if (message != null) {
                        messages.add(message);
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return messages;
    }

    private List<AssetRecord> queryAssets(@Nullable String selection, @Nullable String[] args) {
        List<AssetRecord> assets = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_ASSETS, null, selection, args,
                    null, null, COLUMN_MESSAGE_ID + " ASC, " + COLUMN_TYPE + " ASC");
            while (cursor.moveToNext()) {
                AssetRecord asset = new AssetRecord(
                        CursorUtils.getLong(cursor, COLUMN_MESSAGE_ID),
                        CursorUtils.getString(cursor, COLUMN_TYPE),
                        CursorUtils.getString(cursor, COLUMN_URL));
                asset.filePath = CursorUtils.getString(cursor, COLUMN_FILE_PATH);
                asset.metadata = CursorUtils.getString(cursor, COLUMN_METADATA);
                assets.add(asset);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return assets;
    }

    /**
     * Deletes the local files of the asset rows that selection picks; the rows are left to the
     * caller.
     */
    private void deleteAssetFiles(@Nullable String selection, @Nullable String[] args) {
        for (AssetRecord asset : queryAssets(selection, args)) {
            // A pending asset has no file yet, so null and empty paths are skipped.
            if (asset.filePath != null && asset.filePath.length() > 0) {
                IoUtils.deleteQuietly(new File(asset.filePath));
            }
        }
    }

    /**
     * Adds one to countColumn and sets timeColumn, creating the message's stats row if needed.
     * The column names are this class's constants; only the values are bound.
     */
    private void incrementStats(long messageId, String countColumn, String timeColumn, long time) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The insert and the update share one transaction, so either both are stored or neither.
        db.beginTransaction();
        try {
            ContentValues row = new ContentValues();
            row.put(COLUMN_MESSAGE_ID, messageId);
            // CONFLICT_IGNORE keeps an existing row, so counters are never reset; a new row starts
            // from the column defaults of 0.
            db.insertWithOnConflict(TABLE_STATS, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            // Incremented in SQL rather than read and written back; example: displayCount 2
            // becomes 3 and lastDisplayTime becomes time.
            db.execSQL("UPDATE " + TABLE_STATS + " SET " + countColumn + " = " + countColumn + " + 1, "
                            + timeColumn + " = ? WHERE " + COLUMN_MESSAGE_ID + " = ?",
                    new Object[]{time, messageId});
            // Without this mark, endTransaction rolls both statements back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void createTables(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, an alias of the rowid, and is set from SdkTrigId rather
        // than generated.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_APP_CODE + " TEXT, "
                + COLUMN_SOURCE + " TEXT, "
                + COLUMN_SENSOR_FLAGS + " INTEGER DEFAULT 0, "
                + COLUMN_IS_TOPIC + " INTEGER DEFAULT 0, "
                + COLUMN_EVENT_NAME + " TEXT, "
                + COLUMN_JSON + " TEXT)");
        // The composite key allows one asset of each type per message.
        db.execSQL("CREATE TABLE " + TABLE_ASSETS + " ("
                + COLUMN_MESSAGE_ID + " INTEGER, "
                + COLUMN_TYPE + " TEXT, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_FILE_PATH + " TEXT, "
                + COLUMN_METADATA + " TEXT, "
                + "PRIMARY KEY (" + COLUMN_MESSAGE_ID + ", " + COLUMN_TYPE + "))");
        // Counters and times default to 0, which getDisplayStats reads as never.
        db.execSQL("CREATE TABLE " + TABLE_STATS + " ("
                + COLUMN_MESSAGE_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_DISPLAY_COUNT + " INTEGER DEFAULT 0, "
                + COLUMN_CLICK_COUNT + " INTEGER DEFAULT 0, "
                + COLUMN_LAST_DISPLAY_TIME + " INTEGER DEFAULT 0, "
                + COLUMN_LAST_CLICK_TIME + " INTEGER DEFAULT 0)");
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // The version given here decides whether onCreate or onUpgrade runs when the file is
            // first opened.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Messages are reloaded from the server, so a schema change starts empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSETS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATS);
            createTables(db);
        }
    }
}
