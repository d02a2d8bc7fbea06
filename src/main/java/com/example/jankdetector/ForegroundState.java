package com.example.jankdetector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last known foreground app kept in private preferences. Written by the accessibility path and by
 * ForegroundResolver.
 */
final class ForegroundState {
    private static final String PREFS = "foreground_state";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_ACTIVITY = "activity";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_SOURCE = "source";

    static void update(Context context, String packageName, String activity) {
        // Stamps the current time with source "accessibility".
        update(context, packageName, activity, System.currentTimeMillis(), "accessibility");
    }

    static void update(Context context, String packageName, String activity, long timestampMillis, String source) {
        // apply() writes to disk asynchronously, but current() in the same process sees the new
        // values at once.
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PACKAGE, packageName == null ? "" : packageName)
                .putString(KEY_ACTIVITY, activity == null ? "" : activity)
                .putLong(KEY_TIMESTAMP, timestampMillis)
                .putString(KEY_SOURCE, source == null ? "" : source)
                .apply();
    }

    /**
     * Missing keys yield an empty package and timestamp 0, which the resolver rejects.
     */
    static ForegroundInfo current(Context context) {
        SharedPreferences prefs = prefs(context);
        return new ForegroundInfo(
                prefs.getString(KEY_PACKAGE, ""),
                prefs.getString(KEY_ACTIVITY, ""),
                prefs.getLong(KEY_TIMESTAMP, 0L),
                prefs.getString(KEY_SOURCE, "")
        );
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
