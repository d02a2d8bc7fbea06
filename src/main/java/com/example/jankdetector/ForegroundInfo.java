package com.example.jankdetector;

/**
 * Null arguments become "", so fields are never null. The two-argument constructor's timestamp 0
 * fails every age check in ForegroundResolver.
 */
final class ForegroundInfo {
    final String packageName;
    final String activity;
    final long timestampMillis;
    final String source;

    ForegroundInfo(String packageName, String activity) {
        this(packageName, activity, 0L, "");
    }

    ForegroundInfo(String packageName, String activity, long timestampMillis, String source) {
        this.packageName = packageName == null ? "" : packageName;
        this.activity = activity == null ? "" : activity;
        this.timestampMillis = timestampMillis;
        this.source = source == null ? "" : source;
    }

    boolean isEmpty() {
        return packageName.isEmpty();
    }
}
