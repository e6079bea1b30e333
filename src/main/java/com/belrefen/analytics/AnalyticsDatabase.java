/*
 * Room database whose one entity is AnalyticsEvent; buildDatabase opens the named database file
 * and getAnalyticsDao gives access to its rows.
 */
package com.belrefen.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {AnalyticsEvent.class}, version = 1)
public abstract class AnalyticsDatabase extends RoomDatabase {

    @NonNull
    public static AnalyticsDatabase buildDatabase(@NonNull Context context) {
        AnalyticsDatabase.Builder<AnalyticsDatabase> builder = Room.databaseBuilder(context, AnalyticsDatabase.class, "openback_analytics");
        // Lets instances in other processes that open the same file see table changes.
        builder.enableMultiInstanceInvalidation();
        // A schema version change without a migration drops and recreates the tables, so stored
        // events are lost.
        builder.fallbackToDestructiveMigration();
        return builder.build();
    }

    public abstract AnalyticsDao getAnalyticsDao();
}
