/*
 * Tracks when the app moves between foreground and background and keeps per-day session and
 * notification counters, saved as JSON under "lifecycle". initialize builds the single instance
 * and registers it for activity callbacks. Resume and pause events drive recordForeground and
 * recordBackground, with a 700 ms delayed check on the main thread that decides whether the app
 * really left the foreground. Each recorder first calls rollOverDay, so today's slot drops old
 * values before it is counted. Nothing is written until loadStats supplies the store and merges
 * saved values with those counted since process start.
 */
package com.belrefen.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrefen.util.DateUtils;
import com.belrefen.util.JsonUtils;
import com.belrefen.util.PreferenceStore;

import java.util.Arrays;

final class LifecycleManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so the double-checked lock in initialize hands other threads a fully built
     * instance.
     */
    private static volatile LifecycleManager instance;

    /**
     * Serialized whole with Gson by saveStats and read back by loadStats. The six daily arrays are
     * indexed by sessionDayOfYear and hold 367 slots, so an index of 366 fits; rollOverDay never
     * clears slot 0.
     */
    @Keep
    private static class Stats {
        /**
         * Time the app last went to the background, or 0 while it is in the foreground;
         * getBackgroundTime measures from it.
         */
        long backgroundTime_ms = 0L;
        long backgroundCount = 0L;
        long foregroundTime_ms = 0L;
        long foregroundCount = 0L;
        long coldLaunchCount = 0L;
        long bootCount = 0L;

        long sessionYear;
        int sessionDayOfYear;
        /**
         * Start of the open foreground session, or 0 when none is open; rollOverDay zeroes it on a
         * day change, so a session across midnight is never added to any day.
         */
        long currentSessionStart;
        long[] dailySessionCount;
        long[] dailySessionLength;
        long[] dailyNotificationDisplayed;
        long[] dailyNotificationClicked;
        long[] dailyNotificationDismissed;
        long[] dailyNotificationExpired;

        Stats() {
            long now = System.currentTimeMillis();
            sessionYear = DateUtils.getYear(now);
            sessionDayOfYear = DateUtils.getDayOfYear(now);
            currentSessionStart = 0L;
            dailySessionCount = new long[367];
            dailySessionLength = new long[367];
            dailyNotificationDisplayed = new long[367];
            dailyNotificationClicked = new long[367];
            dailyNotificationDismissed = new long[367];
            dailyNotificationExpired = new long[367];
        }
    }

    /**
     * Only the first call builds the instance; later calls are ignored, whatever context they
     * pass. The context must be the Application, as the constructor casts it. getInstance returns
     * null until this has run.
     */
    public static void initialize(@NonNull Context context) {
        if (instance == null) {
            synchronized (AppComponents.class) {
                if (instance == null) {
                    instance = new LifecycleManager(context);
                }
            }
        }
    }

    public static LifecycleManager getInstance() {
        return instance;
    }

    private transient boolean foreground;
    private transient String currentActivityName;
    private PreferenceStore storage;
    private Stats stats = new Stats();

    /**
     * The launch is counted in memory only: storage is still null, so the save inside rollOverDay
     * does nothing, and the count reaches the store once loadStats merges it.
     */
    private LifecycleManager(@NonNull Context context) {
        stats.coldLaunchCount++;
        rollOverDay();
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    private void recordBackground() {
        rollOverDay();
        stats.foregroundTime_ms = 0L;
        stats.backgroundCount++;
        stats.backgroundTime_ms = System.currentTimeMillis();

        // Example: a session opened at 10:00:00 and closed at 10:05:00 adds 1 to today's count and
        // 300000 ms to today's length. The try keeps a day index outside the arrays from stopping
        // the save.
        if (stats.currentSessionStart > 0) {
            long now = System.currentTimeMillis();
            long length = now - stats.currentSessionStart;
            try {
                stats.dailySessionCount[stats.sessionDayOfYear]++;
                stats.dailySessionLength[stats.sessionDayOfYear] += length;
            } catch (Exception ignored) {
            }
            stats.currentSessionStart = 0L;
        }

        saveStats();
    }

    private void recordForeground() {
        rollOverDay();
        stats.backgroundTime_ms = 0L;
        stats.foregroundCount++;
        stats.foregroundTime_ms = System.currentTimeMillis();
        // Opens the session that recordBackground closes and measures.
        stats.currentSessionStart = System.currentTimeMillis();
        saveStats();
    }

    /**
     * Does nothing until loadStats has set storage; a failed write is swallowed and loses only
     * this snapshot.
     */
    private void saveStats() {
        if (storage == null) {
            return;
        }
        try {
            storage.putString("lifecycle", new Gson().toJson(stats, Stats.class));
        } catch (Exception ignored) {
        }
    }

    // Clears the daily counters of the days that passed since the last recorded day.
    private void rollOverDay() {
        long now = System.currentTimeMillis();
        int currentYear = DateUtils.getYear(now);
        int currentDay = DateUtils.getDayOfYear(now);

        int start = 0;
        int finish;

        // Years more than one apart, or a clock set back into an earlier year, take the outer else
        // and clear slots 1 to 366. The same day, or an earlier day of the same year, clears
        // nothing but still moves the recorded day to today.
        if (currentYear <= stats.sessionYear + 1 && currentYear >= stats.sessionYear) {
            if (currentYear > stats.sessionYear) {
                stats.currentSessionStart = 0L;
                // In the new year, the slots after the last recorded day to the year's end are
                // cleared, then slots 1 to currentDay, as days past 366 wrap round to slot 1.
                start = stats.sessionDayOfYear;
                finish = currentDay + 366;
            } else if (currentDay > stats.sessionDayOfYear) {
                stats.currentSessionStart = 0L;
                start = stats.sessionDayOfYear;
                finish = currentDay;
            } else {
                finish = 0;
            }
        } else {
            finish = 366;
            stats.currentSessionStart = 0L;
        }

        // The pre-increment skips slot start, so the last recorded day keeps its values unless a
        // year has passed, and slot 0 is never cleared here.
        while (++start <= finish) {
            // Example for the next-year branch: last day 365 and today 2 give start 365 and finish
            // 368, so the loop visits 366, 367 and 368, which map to slots 366, 1 and 2.
            int slot = (start - 1) % 366 + 1;
            stats.dailySessionCount[slot] = 0L;
            stats.dailySessionLength[slot] = 0L;
            stats.dailyNotificationDisplayed[slot] = 0L;
            stats.dailyNotificationClicked[slot] = 0L;
            stats.dailyNotificationDismissed[slot] = 0L;
            stats.dailyNotificationExpired[slot] = 0L;
        }

        stats.sessionYear = currentYear;
        stats.sessionDayOfYear = currentDay;
        saveStats();
    }

    String getCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * Merges only on the first call, while storage is null; later calls just save. Stored totals
     * are added to those counted since launch, while stored time stamps and the stored session
     * start are not taken.
     */
    void loadStats(PreferenceStore preferenceStore) {
        if (storage == null) {
            storage = preferenceStore;
            String json = storage.getString("lifecycle", null);
            if (json != null) {
                Stats stored = JsonUtils.fromJson(json, Stats.class);
                if (stored != null) {
                    stats.backgroundCount += stored.backgroundCount;
                    stats.foregroundCount += stored.foregroundCount;
                    stats.coldLaunchCount += stored.coldLaunchCount;
                    stats.bootCount += stored.bootCount;
                    try {
                        // Stored arrays shorter than 367 are padded with zeros so today's index
                        // fits; here only the two session arrays are padded.
                        if (stored.dailySessionCount.length < 367) {
                            stored.dailySessionCount = Arrays.copyOf(stored.dailySessionCount, 367);
                        }
                        if (stored.dailySessionLength.length < 367) {
                            stored.dailySessionLength = Arrays.copyOf(stored.dailySessionLength, 367);
                        }
                        // The stored arrays are rolled over from their own last day to today
                        // first, so the days between keep no old counts.
                        Stats counted = stats;
                        // rollOverDay works on the stats field, so stored is swapped in for the
                        // call; its own save writes stored, and the saveStats at the end replaces
                        // that with the merged state. The finally puts the in-memory stats back
                        // even if the roll-over throws.
                        stats = stored;
                        try {
                            rollOverDay();
                        } finally {
                            stats = counted;
                        }
                        // Today's counts from this run are added to the stored arrays' today slot,
                        // then the stored arrays replace the in-memory ones, keeping earlier days.
                        // Example: 3 stored sessions today plus 1 counted since launch gives 4.
                        stored.dailySessionCount[stats.sessionDayOfYear] += stats.dailySessionCount[stats.sessionDayOfYear];
                        stats.dailySessionCount = stored.dailySessionCount;
                        stored.dailySessionLength[stats.sessionDayOfYear] += stats.dailySessionLength[stats.sessionDayOfYear];
                        stats.dailySessionLength = stored.dailySessionLength;
                        stored.dailyNotificationDisplayed[stats.sessionDayOfYear] += stats.dailyNotificationDisplayed[stats.sessionDayOfYear];
                        stats.dailyNotificationDisplayed = stored.dailyNotificationDisplayed;
                        stored.dailyNotificationClicked[stats.sessionDayOfYear] += stats.dailyNotificationClicked[stats.sessionDayOfYear];
                        stats.dailyNotificationClicked = stored.dailyNotificationClicked;
                        stored.dailyNotificationDismissed[stats.sessionDayOfYear] += stats.dailyNotificationDismissed[stats.sessionDayOfYear];
                        stats.dailyNotificationDismissed = stored.dailyNotificationDismissed;
                        stored.dailyNotificationExpired[stats.sessionDayOfYear] += stats.dailyNotificationExpired[stats.sessionDayOfYear];
                        stats.dailyNotificationExpired = stored.dailyNotificationExpired;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        saveStats();
    }

    /**
     * Each array is sent whole, all 367 slots; sessionYear and sessionDay tell the reader which
     * slot is today.
     */
    String getAnalyticsJson() {
        JsonObject json = new JsonObject();
        json.add("sessionCount", JsonUtils.toJsonArray(stats.dailySessionCount));
        json.add("sessionDuration", JsonUtils.toJsonArray(stats.dailySessionLength));
        json.addProperty("sessionYear", stats.sessionYear);
        json.addProperty("sessionDay", stats.sessionDayOfYear);
        json.addProperty("coldLaunchCount", stats.coldLaunchCount);
        json.addProperty("foregroundCount", stats.foregroundCount);
        json.addProperty("bootCount", stats.bootCount);
        json.add("notificationDisplayed", JsonUtils.toJsonArray(stats.dailyNotificationDisplayed));
        json.add("notificationClicked", JsonUtils.toJsonArray(stats.dailyNotificationClicked));
        json.add("notificationDismissed", JsonUtils.toJsonArray(stats.dailyNotificationDismissed));
        json.add("notificationExpired", JsonUtils.toJsonArray(stats.dailyNotificationExpired));
        return json.toString();
    }

    long getColdLaunchCount() {
        return stats.coldLaunchCount;
    }

    long getForegroundCount() {
        return stats.foregroundCount;
    }

    long getBackgroundTime() {
        // Example: backgrounded at 12:00:00.000 and called at 12:00:02.500, this returns 2500; it
        // returns 0 in the foreground and before the first background.
        return stats.backgroundTime_ms > 0 ? System.currentTimeMillis() - stats.backgroundTime_ms : 0L;
    }

    void recordBoot() {
        // Each recorder rolls the day over before counting, so the first event of a new day starts
        // from a cleared slot.
        rollOverDay();
        stats.bootCount++;
        saveStats();
    }

    void recordNotificationClicked() {
        rollOverDay();
        stats.dailyNotificationClicked[stats.sessionDayOfYear]++;
        saveStats();
    }

    void recordNotificationDismissed() {
        rollOverDay();
        stats.dailyNotificationDismissed[stats.sessionDayOfYear]++;
        saveStats();
    }

    void recordNotificationDisplayed() {
        rollOverDay();
        stats.dailyNotificationDisplayed[stats.sessionDayOfYear]++;
        saveStats();
    }

    void recordNotificationExpired() {
        rollOverDay();
        stats.dailyNotificationExpired[stats.sessionDayOfYear]++;
        saveStats();
    }

    boolean isInBackground() {
        return !foreground;
    }

    /**
     * Bound to the main looper so the delayed check runs on the thread that delivers the lifecycle
     * callbacks, which change foreground and changingConfig without locking.
     */
    private transient final Handler mainHandler = new Handler(Looper.getMainLooper());
    private transient final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            checkBackground();
        }
    };
    /**
     * Resumed activities not yet paused; never lowered below zero.
     */
    private transient int activeActivityCount = 0;
    /**
     * True when the last paused or destroyed activity was being recreated for a configuration
     * change.
     */
    private transient boolean changingConfig = false;

    /**
     * Runs 700 ms after the last activity paused unless a resume cancelled it. After a
     * configuration-change pause it clears foreground without recording a background, and the next
     * resume sees changingConfig and skips recordForeground, so the session goes on.
     */
    private void checkBackground() {
        if (foreground && !changingConfig) {
            recordBackground();
        }
        foreground = false;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        activeActivityCount++;
        // Cancelling the pending check lets a pause followed by a resume within 700 ms, such as
        // moving to another activity, keep one session.
        mainHandler.removeCallbacks(backgroundCheck);
        if (!foreground && !changingConfig) {
            recordForeground();
        }
        foreground = true;
        changingConfig = false;
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        activeActivityCount = (activeActivityCount > 0 ? activeActivityCount - 1 : 0);
        // Read at pause, so the check and the next resume know the pause came from a recreation.
        changingConfig = activity.isChangingConfigurations();
        if (activeActivityCount == 0) {
            // Delayed so that switching between activities is not counted as going to the background.
            mainHandler.postDelayed(backgroundCheck, 700L);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        changingConfig = activity.isChangingConfigurations();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    /**
     * Clears only the daily arrays and the open session; the total counters, year and day stay.
     */
    void resetStats() {
        stats.currentSessionStart = 0L;
        stats.dailySessionCount = new long[367];
        stats.dailySessionLength = new long[367];
        stats.dailyNotificationDisplayed = new long[367];
        stats.dailyNotificationClicked = new long[367];
        stats.dailyNotificationDismissed = new long[367];
        stats.dailyNotificationExpired = new long[367];
        saveStats();
    }
}
