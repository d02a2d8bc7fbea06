package com.example.jankdetector;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Resolves the foreground app in order: saved state up to 3 s old, usage events, saved state up to
 * 10 min old, then an empty result.
 */
final class ForegroundResolver {
    /**
     * Any result, including the empty one, is reused for 1 s.
     */
    private static final long CACHE_MS = 1000L;
    private static final long STATE_MAX_AGE_MS = 3_000L;
    private static final long STALE_STATE_MAX_AGE_MS = 600_000L;
    private static final long SAME_PACKAGE_ACTIVITY_MAX_AGE_MS = 600_000L;
    /**
     * Two hours: 7,200,000 ms.
     */
    private static final long QUERY_WINDOW_MS = 2 * 60 * 60 * 1000L;
    private static final String TAG = "ForegroundResolver";

    private static ForegroundInfo cached;
    private static long cachedAtMillis;
    private static String lastLogged = "";

    private ForegroundResolver() {
    }

    static ForegroundInfo current(Context context) {
        long now = System.currentTimeMillis();
        if (cached != null && now - cachedAtMillis <= CACHE_MS) return cached;

        ForegroundInfo fresh = ForegroundState.current(context);
        // Recent saved state takes priority over querying usage stats.
        if (isUsableState(fresh, now, STATE_MAX_AGE_MS)) {
            logIfChanged(fresh);
            cached = fresh;
            cachedAtMillis = now;
            return fresh;
        }

        ForegroundInfo fromUsage = fromUsageStats(context);
        if (fromUsage != null && !fromUsage.isEmpty()) {
            // Usage stats may give a package without an activity. The activity is borrowed from
            // saved state when possible.
            fromUsage = mergeSamePackageActivity(context, fromUsage, now);
            // Persisting the usage result lets calls in the next 3 s use saved state instead of
            // querying again.
            ForegroundState.update(
                    context,
                    fromUsage.packageName,
                    fromUsage.activity,
                    fromUsage.timestampMillis,
                    fromUsage.source
            );
            logIfChanged(fromUsage);
            cached = fromUsage;
            cachedAtMillis = now;
            return fromUsage;
        }

        // Saved state up to 10 min old is used only when usage stats returned nothing. Its source
        // gets "+stale".
        if (isUsableState(fresh, now, STALE_STATE_MAX_AGE_MS)) {
            ForegroundInfo stale = new ForegroundInfo(
                    fresh.packageName,
                    fresh.activity,
                    fresh.timestampMillis,
                    fresh.source + "+stale"
            );
            logIfChanged(stale);
            cached = stale;
            cachedAtMillis = now;
            return stale;
        }

        ForegroundInfo none = new ForegroundInfo("", "", System.currentTimeMillis(), "empty");
        logIfChanged(none);
        cached = none;
        cachedAtMillis = now;
        return none;
    }

    /**
     * Borrows the saved activity only when the usage result has none, the package matches, and the
     * saved entry is at most 10 min old. The newer timestamp is kept.
     */
    private static ForegroundInfo mergeSamePackageActivity(Context context, ForegroundInfo fromUsage, long now) {
        if (!fromUsage.activity.isEmpty()) return fromUsage;
        ForegroundInfo fresh = ForegroundState.current(context);
        if (fresh.isEmpty() || fresh.activity.isEmpty()) return fromUsage;
        if (!fromUsage.packageName.equals(fresh.packageName)) return fromUsage;
        if (now - fresh.timestampMillis > SAME_PACKAGE_ACTIVITY_MAX_AGE_MS) return fromUsage;
        return new ForegroundInfo(
                fromUsage.packageName,
                fresh.activity,
                Math.max(fromUsage.timestampMillis, fresh.timestampMillis),
                fromUsage.source + "+accessibility"
        );
    }

    private static ForegroundInfo fromUsageStats(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) return null;

        long now = System.currentTimeMillis();
        long start = now - QUERY_WINDOW_MS;
        UsageEvents events;
        try {
            events = usageStatsManager.queryEvents(start, now);
        } catch (Exception exception) {
            return null;
        }
        if (events == null) return null;

        UsageEvents.Event event = new UsageEvents.Event();
        ForegroundInfo latest = null;
        // Each accepted event overwrites the previous one, so the last accepted event wins.
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (!isForegroundEvent(event)) continue;
            String packageName = event.getPackageName();
            String activity = event.getClassName();
            if (ForegroundFilters.shouldIgnoreForegroundSource(packageName, activity)) continue;
            latest = new ForegroundInfo(
                    packageName,
                    activity,
                    event.getTimeStamp(),
                    "usage"
            );
        }
        if (latest != null) return latest;

        // With no usable event, falls back to daily stats, which give a package and no activity.
        return latestUsageStatsPackage(usageStatsManager, now);
    }

    private static boolean isForegroundEvent(UsageEvents.Event event) {
        int type = event.getEventType();
        // ACTIVITY_RESUMED is only checked on API 29 and later.
        return type == UsageEvents.Event.MOVE_TO_FOREGROUND
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && type == UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private static ForegroundInfo latestUsageStatsPackage(UsageStatsManager usageStatsManager, long now) {
        List<UsageStats> stats;
        try {
            stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    now - QUERY_WINDOW_MS,
                    now
            );
        } catch (Exception exception) {
            return null;
        }
        if (stats == null || stats.isEmpty()) return null;

        UsageStats latest = null;
        for (UsageStats item : stats) {
            if (item == null || item.getPackageName() == null || item.getPackageName().isEmpty()) continue;
            if (ForegroundFilters.shouldIgnoreForegroundSource(item.getPackageName(), "")) continue;
            if (latest == null || item.getLastTimeUsed() > latest.getLastTimeUsed()) {
                latest = item;
            }
        }
        if (latest == null) return null;
        return new ForegroundInfo(latest.getPackageName(), "", latest.getLastTimeUsed(), "usage_stats");
    }

    private static boolean isUsableState(ForegroundInfo info, long now, long maxAgeMillis) {
        return ForegroundFilters.isUsableForeground(info)
                && now - info.timestampMillis <= maxAgeMillis;
    }

    /**
     * Logs only when source, package or activity differ from the last logged line.
     */
    private static void logIfChanged(ForegroundInfo info) {
        String line = info.source + "|" + info.packageName + "|" + info.activity;
        if (line.equals(lastLogged)) return;
        lastLogged = line;
        Log.d(TAG, "foreground source=" + info.source
                + " package=" + info.packageName
                + " activity=" + info.activity);
    }
}
