/*
 * Immutable holder for one saved test session: which scene and app were tested, the configured
 * duration and swipe interval, when the session started and ended, its status and message, and its
 * sample and jank totals. The constructor copies its fifteen arguments into final fields without
 * checking them.
 */
package com.example.jankdetector;

/**
 * One row of test_session as read by TestReportStore. Text fields are never null for sessions
 * written by the store; endedAt is 0 while the session runs.
 */
final class TestReport {
    final long id;
    final String sceneName;
    final String packageName;
    final String businessType;
    final int refreshIntervalSec;
    final String liveRoom;
    final int durationMinutes;
    final long startedAt;
    final long endedAt;
    final String status;
    final int sampleCount;
    /**
     * Counts janky samples. jankEventCount counts separate runs of them, so the browse test's 114
     * janky frames fall into 2 events.
     */
    final int jankCount;
    final int jankEventCount;
    final long jankDurationMs;
    final String message;

    /**
     * Arguments are positional, and many share the types int, long or String, so a swapped pair
     * compiles and stores wrong values.
     */
    TestReport(long id, String sceneName, String packageName, String businessType,
            int refreshIntervalSec, String liveRoom, int durationMinutes, long startedAt,
            long endedAt, String status, int sampleCount, int jankCount, int jankEventCount,
            long jankDurationMs, String message) {
        this.id = id;
        this.sceneName = sceneName;
        this.packageName = packageName;
        this.businessType = businessType;
        this.refreshIntervalSec = refreshIntervalSec;
        this.liveRoom = liveRoom;
        this.durationMinutes = durationMinutes;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.status = status;
        this.sampleCount = sampleCount;
        this.jankCount = jankCount;
        this.jankEventCount = jankEventCount;
        this.jankDurationMs = jankDurationMs;
        this.message = message;
    }
}
