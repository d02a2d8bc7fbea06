/*
 * Persists jank-test sessions and their per-sample results in a local SQLite database with a
 * session table and a sample table. A caller creates a session to get its row id, feeds samples
 * through addSample, and closes the row with finishSession, or with cancelInterruptedSessions for
 * rows left running. addSample inserts each sample and updates the session's running counters in
 * one transaction. It uses the last-sample time and jank flag kept on the session row to decide
 * whether the sample extends an existing jank event. Reports and samples are read back as
 * TestReport and TestSample objects, newest first.
 */
package com.example.jankdetector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TestReportStore extends SQLiteOpenHelper {
    /**
     * Status values written to test_session.status; a session starts as running, callers move it
     * on through finishSession, and cancelInterruptedSessions sets cancelled.
     */
    static final String STATUS_RUNNING = "running";
    static final String STATUS_COMPLETED = "completed";
    static final String STATUS_FAILED = "failed";
    static final String STATUS_CANCELLED = "cancelled";

    private static final String DATABASE_NAME = "test_reports.db";
    /**
     * Raising this needs a matching oldVersion step in onUpgrade and the same columns in onCreate,
     * since fresh installs only run onCreate.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Duration credited to the first sample of each jank event during the v3 backfill, where the
     * caller's sample interval was never stored.
     */
    private static final long DEFAULT_SAMPLE_INTERVAL_MS = 500L;
    /**
     * Two jank samples belong to the same event only when they are at most this far apart, e.g.
     * samples at 1000 and 3000 ms join, while 1000 and 3001 ms do not.
     */
    private static final long MAX_CONTINUITY_GAP_MS = 2000L;

    TestReportStore(Context context) {
        // The application context is passed so the helper does not keep a shorter-lived context
        // alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full version-7 schema here and skip onUpgrade, so every column
        // added by an upgrade step must also appear in these statements.
        db.execSQL("CREATE TABLE test_session ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "scene_name TEXT NOT NULL,"
                + "package_name TEXT NOT NULL,"
                + "business_type TEXT NOT NULL DEFAULT 'other',"
                + "refresh_interval_sec INTEGER NOT NULL DEFAULT 0,"
                + "live_room TEXT NOT NULL DEFAULT '',"
                + "duration_minutes INTEGER NOT NULL,"
                + "started_at INTEGER NOT NULL,"
                + "ended_at INTEGER NOT NULL DEFAULT 0,"
                + "status TEXT NOT NULL,"
                + "sample_count INTEGER NOT NULL DEFAULT 0,"
                + "jank_count INTEGER NOT NULL DEFAULT 0,"
                + "jank_event_count INTEGER NOT NULL DEFAULT 0,"
                + "jank_duration_ms INTEGER NOT NULL DEFAULT 0,"
                + "last_sampled_at INTEGER NOT NULL DEFAULT 0,"
                + "last_sample_jank INTEGER NOT NULL DEFAULT 0,"
                + "record_video INTEGER NOT NULL DEFAULT 0,"
                + "video_path TEXT NOT NULL DEFAULT '',"
                + "video_size_bytes INTEGER NOT NULL DEFAULT 0,"
                + "message TEXT NOT NULL DEFAULT ''"
                + ")");
        // Network readings are stored as text exactly as the caller supplied them, with null
        // replaced by an empty string.
        db.execSQL("CREATE TABLE test_sample ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "session_id INTEGER NOT NULL,"
                + "sampled_at INTEGER NOT NULL,"
                + "is_jank INTEGER NOT NULL,"
                + "confidence REAL NOT NULL,"
                + "metric REAL NOT NULL,"
                + "method TEXT NOT NULL,"
                + "foreground TEXT NOT NULL,"
                + "wifi_qoe TEXT NOT NULL,"
                + "cell_qoe TEXT NOT NULL,"
                + "tx_qos TEXT NOT NULL,"
                + "rx_qos TEXT NOT NULL,"
                + "qoe TEXT NOT NULL DEFAULT '',"
                + "bytedance_app_qoe TEXT NOT NULL DEFAULT '',"
                + "os_media_qoe TEXT NOT NULL DEFAULT '',"
                + "ai_qoe TEXT NOT NULL DEFAULT '',"
                + "l4net_qos TEXT NOT NULL DEFAULT '',"
                + "note TEXT NOT NULL,"
                + "FOREIGN KEY(session_id) REFERENCES test_session(id) ON DELETE CASCADE"
                + ")");
        // listSamples, deleteReport and the backfill all filter test_sample by session_id, which
        // this index serves.
        db.execSQL("CREATE INDEX idx_sample_session ON test_sample(session_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in version order, so a version-1 database passes through
        // every block below.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE test_session ADD COLUMN business_type TEXT NOT NULL DEFAULT 'other'");
            db.execSQL("ALTER TABLE test_session ADD COLUMN refresh_interval_sec INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE test_session ADD COLUMN live_room TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE test_session ADD COLUMN jank_event_count INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE test_session ADD COLUMN jank_duration_ms INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE test_session ADD COLUMN last_sampled_at INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE test_session ADD COLUMN last_sample_jank INTEGER NOT NULL DEFAULT 0");
            // Runs only after the four columns above exist, because it writes them; it recomputes
            // event counts and durations from samples already stored.
            backfillJankMetrics(db);
        }
        if (oldVersion < 4) {
            // Existing sample rows receive empty strings for these readings.
            db.execSQL("ALTER TABLE test_sample ADD COLUMN qoe TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE test_sample ADD COLUMN bytedance_app_qoe TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE test_sample ADD COLUMN os_media_qoe TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE test_sample ADD COLUMN ai_qoe TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE test_sample ADD COLUMN l4net_qos TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 6) {
            // game_latency_sample 在 v6 移除；DROP IF EXISTS 对不存在该表的库也安全。
            db.execSQL("DROP TABLE IF EXISTS game_latency_sample");
        }
        if (oldVersion < 7) {
            // v7：测试会话记录录屏开关及视频路径和大小元数据。
            db.execSQL("ALTER TABLE test_session ADD COLUMN record_video INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE test_session ADD COLUMN video_path TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE test_session ADD COLUMN video_size_bytes INTEGER NOT NULL DEFAULT 0");
        }
    }

    long createSession(SceneConfig scene, int durationMinutes, int refreshIntervalSec, String liveRoom,
            boolean recordVideo) {
        ContentValues values = new ContentValues();
        values.put("scene_name", scene.sceneName());
        values.put("package_name", scene.packageName);
        values.put("business_type", scene.businessType);
        // Only browse scenes keep the refresh interval and only live scenes keep the room, so
        // other business types store 0 and an empty string.
        values.put("refresh_interval_sec", scene.isBrowseBusiness() ? refreshIntervalSec : 0);
        values.put("live_room", scene.isLiveBusiness() ? value(liveRoom) : "");
        values.put("duration_minutes", durationMinutes);
        values.put("record_video", recordVideo ? 1 : 0);
        values.put("started_at", System.currentTimeMillis());
        values.put("status", STATUS_RUNNING);
        // ended_at stays 0 until the session is closed; insertOrThrow raises an SQLException
        // instead of returning -1 when the insert fails.
        return getWritableDatabase().insertOrThrow("test_session", null, values);
    }

    /**
     * Folds one detection result into the session counters: jank_count counts jank samples,
     * jank_event_count counts runs of consecutive jank samples, and jank_duration_ms sums time
     * spent in jank. result must be non-null; a null info is stored as the values of
     * QoeQosInfo.EMPTY.
     */
    void addSample(long sessionId, String foreground, JankResult result, QoeQosInfo info, long sampleIntervalMs) {
        long now = System.currentTimeMillis();
        QoeQosInfo safe = info == null ? QoeQosInfo.EMPTY : info;
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("sampled_at", now);
        values.put("is_jank", result.jank ? 1 : 0);
        values.put("confidence", result.confidence);
        values.put("metric", result.metric);
        values.put("method", value(result.method));
        values.put("foreground", value(foreground));
        values.put("wifi_qoe", value(safe.wifiQoeScore));
        values.put("cell_qoe", value(safe.cellQoeScore));
        values.put("tx_qos", value(safe.txQosKbps));
        values.put("rx_qos", value(safe.rxQosKbps));
        values.put("qoe", value(safe.qoe));
        values.put("bytedance_app_qoe", value(safe.bytedanceAppQoe));
        values.put("os_media_qoe", value(safe.osMediaQoe));
        values.put("ai_qoe", value(safe.aiQoe));
        values.put("l4net_qos", value(safe.l4NetQos));
        values.put("note", value(result.note));

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.insertOrThrow("test_sample", null, values);
            // The tail still describes the previous sample because the insert above does not touch
            // test_session; a missing session gives (0, false), so no continuation is found and
            // the UPDATE matches no row.
            SessionTail tail = readSessionTail(db, sessionId);
            // Example: a jank sample at 10000 after a jank sample at 8500 continues the event,
            // while one at 11000 after 8500 (gap 2500) starts a new one.
            boolean continuesJank = result.jank
                    && tail.lastSampleJank
                    && now - tail.lastSampledAt <= MAX_CONTINUITY_GAP_MS;
            long durationDelta = 0L;
            if (result.jank) {
                // A continuing sample adds the real gap since the previous one; a new event adds
                // the nominal interval. Both are floored at 1 ms, so equal timestamps, a clock
                // step back or a non-positive interval still count. E.g. interval 500 and jank at
                // 0, 400, 3000 add 500, 400, 500 for 1400 ms over two events.
                durationDelta = continuesJank
                        ? Math.max(1L, now - tail.lastSampledAt)
                        : Math.max(1L, sampleIntervalMs);
            }
            // last_sampled_at and last_sample_jank are rewritten for every sample, jank or not, so
            // a clean sample breaks the run for the next call.
            db.execSQL("UPDATE test_session SET sample_count = sample_count + 1,"
                            + " jank_count = jank_count + ?,"
                            + " jank_event_count = jank_event_count + ?,"
                            + " jank_duration_ms = jank_duration_ms + ?,"
                            + " last_sampled_at = ?,"
                            + " last_sample_jank = ? WHERE id = ?",
                    new Object[]{result.jank ? 1 : 0, result.jank && !continuesJank ? 1 : 0,
                            durationDelta, now, result.jank ? 1 : 0, sessionId});
            // Insert and counter update commit together or not at all; an exception skips this
            // line and endTransaction rolls both back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stamps the end time and final status; status is stored as given, so callers should pass one
     * of the STATUS constants.
     */
    void finishSession(long sessionId, String status, String message) {
        ContentValues values = new ContentValues();
        values.put("ended_at", System.currentTimeMillis());
        values.put("status", status);
        values.put("message", value(message));
        getWritableDatabase().update("test_session", values, "id = ?",
                new String[]{String.valueOf(sessionId)});
    }

    void updateSessionVideo(long sessionId, String videoPath, long videoSizeBytes) {
        ContentValues values = new ContentValues();
        values.put("video_path", value(videoPath));
        // Negative sizes are stored as 0.
        values.put("video_size_bytes", Math.max(0L, videoSizeBytes));
        getWritableDatabase().update("test_session", values, "id = ?",
                new String[]{String.valueOf(sessionId)});
    }

    /**
     * Marks every session still in the running state as cancelled with a fixed message. The
     * session with activeSessionId is excluded when that id is positive; passing 0 or less cancels
     * all running sessions.
     */
    void cancelInterruptedSessions(long activeSessionId) {
        ContentValues values = new ContentValues();
        values.put("ended_at", System.currentTimeMillis());
        values.put("status", STATUS_CANCELLED);
        values.put("message", "测试进程已中断");
        String where = activeSessionId > 0L ? "status = ? AND id != ?" : "status = ?";
        String[] args = activeSessionId > 0L
                ? new String[]{STATUS_RUNNING, String.valueOf(activeSessionId)}
                : new String[]{STATUS_RUNNING};
        getWritableDatabase().update("test_session", values, where, args);
    }

    /**
     * Returns every session, most recently started first, or an empty list when there are none.
     */
    List<TestReport> listReports() {
        List<TestReport> reports = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("test_session", null, null, null, null,
                null, "started_at DESC")) {
            while (cursor.moveToNext()) {
                reports.add(readReport(cursor));
            }
        }
        return reports;
    }

    /**
     * Returns null when no session has this id.
     */
    TestReport getReport(long id) {
        try (Cursor cursor = getReadableDatabase().query("test_session", null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null, "1")) {
            return cursor.moveToFirst() ? readReport(cursor) : null;
        }
    }

    List<TestSample> listSamples(long sessionId, int limit) {
        List<TestSample> samples = new ArrayList<>();
        // A non-positive limit passes null, which returns all samples; otherwise only the newest
        // limit samples are read.
        String orderLimit = limit > 0 ? String.valueOf(limit) : null;
        try (Cursor cursor = getReadableDatabase().query("test_sample", null,
                "session_id = ?", new String[]{String.valueOf(sessionId)}, null, null,
                "sampled_at DESC", orderLimit)) {
            while (cursor.moveToNext()) {
                samples.add(new TestSample(cursor.getLong(cursor.getColumnIndexOrThrow("sampled_at")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("is_jank")) == 1,
                        cursor.getDouble(cursor.getColumnIndexOrThrow("confidence")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("metric")),
                        cursor.getString(cursor.getColumnIndexOrThrow("method")),
                        cursor.getString(cursor.getColumnIndexOrThrow("foreground")),
                        cursor.getString(cursor.getColumnIndexOrThrow("wifi_qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("cell_qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("tx_qos")),
                        cursor.getString(cursor.getColumnIndexOrThrow("rx_qos")),
                        cursor.getString(cursor.getColumnIndexOrThrow("qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("bytedance_app_qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("os_media_qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ai_qoe")),
                        cursor.getString(cursor.getColumnIndexOrThrow("l4net_qos")),
                        cursor.getString(cursor.getColumnIndexOrThrow("note"))));
            }
        }
        return samples;
    }

    /**
     * Removes the samples explicitly before their session inside one transaction, so the result
     * does not depend on the ON DELETE CASCADE clause being enforced.
     */
    void deleteReport(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("test_sample", "session_id = ?", new String[]{String.valueOf(id)});
            db.delete("test_session", "id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps the row the cursor is on; the caller positions and closes the cursor. Columns are
     * looked up by name, so the query must select all of them.
     */
    private static TestReport readReport(Cursor cursor) {
        return new TestReport(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("scene_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("package_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("business_type")),
                cursor.getInt(cursor.getColumnIndexOrThrow("refresh_interval_sec")),
                cursor.getString(cursor.getColumnIndexOrThrow("live_room")),
                cursor.getInt(cursor.getColumnIndexOrThrow("duration_minutes")),
                cursor.getLong(cursor.getColumnIndexOrThrow("started_at")),
                cursor.getLong(cursor.getColumnIndexOrThrow("ended_at")),
                cursor.getString(cursor.getColumnIndexOrThrow("status")),
                cursor.getInt(cursor.getColumnIndexOrThrow("sample_count")),
                cursor.getInt(cursor.getColumnIndexOrThrow("jank_count")),
                cursor.getInt(cursor.getColumnIndexOrThrow("jank_event_count")),
                cursor.getLong(cursor.getColumnIndexOrThrow("jank_duration_ms")),
                cursor.getString(cursor.getColumnIndexOrThrow("message")));
    }

    /**
     * Columns 0 and 1 follow the projection order given here.
     */
    private static SessionTail readSessionTail(SQLiteDatabase db, long sessionId) {
        try (Cursor cursor = db.query("test_session",
                new String[]{"last_sampled_at", "last_sample_jank"}, "id = ?",
                new String[]{String.valueOf(sessionId)}, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return new SessionTail(0L, false);
            }
            return new SessionTail(cursor.getLong(0), cursor.getInt(1) == 1);
        }
    }

    /**
     * Replays addSample's event rule over each session's samples in ascending time, except that
     * each event's first sample is credited DEFAULT_SAMPLE_INTERVAL_MS instead of the unknown
     * caller interval. E.g. jank at 0, clean at 500, jank at 1000 and jank at 1600 give two events
     * and 500 + 500 + 600 = 1600 ms.
     */
    private static void backfillJankMetrics(SQLiteDatabase db) {
        try (Cursor sessions = db.query("test_session", new String[]{"id"}, null, null, null, null, null)) {
            while (sessions.moveToNext()) {
                long sessionId = sessions.getLong(0);
                int jankEvents = 0;
                long jankDuration = 0L;
                long lastSampledAt = 0L;
                boolean lastJank = false;
                try (Cursor samples = db.query("test_sample",
                        new String[]{"sampled_at", "is_jank"}, "session_id = ?",
                        new String[]{String.valueOf(sessionId)}, null, null, "sampled_at ASC")) {
                    while (samples.moveToNext()) {
                        long sampledAt = samples.getLong(0);
                        boolean jank = samples.getInt(1) == 1;
                        boolean continuesJank = jank && lastJank
                                && sampledAt - lastSampledAt <= MAX_CONTINUITY_GAP_MS;
                        // A clean sample ends any run but still advances lastSampledAt, matching
                        // how addSample writes the tail for every sample.
                        if (!jank) {
                            lastSampledAt = sampledAt;
                            lastJank = false;
                            continue;
                        }
                        if (!continuesJank) {
                            jankEvents++;
                            jankDuration += DEFAULT_SAMPLE_INTERVAL_MS;
                        } else {
                            jankDuration += Math.max(1L, sampledAt - lastSampledAt);
                        }
                        lastSampledAt = sampledAt;
                        lastJank = true;
                    }
                }
                // Sessions without samples are written with zero counters, a zero timestamp and a
                // false jank flag.
                db.execSQL("UPDATE test_session SET jank_event_count = ?, jank_duration_ms = ?,"
                                + " last_sampled_at = ?, last_sample_jank = ? WHERE id = ?",
                        new Object[]{jankEvents, jankDuration, lastSampledAt, lastJank ? 1 : 0, sessionId});
            }
        }
    }

    /**
     * Maps null to the empty string because every text column written through it is NOT NULL.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }

    /**
     * The last sample of a session as stored in test_session, for the jank-event continuity rule.
     */
    private static final class SessionTail {
        final long lastSampledAt;
        final boolean lastSampleJank;

        SessionTail(long lastSampledAt, boolean lastSampleJank) {
            this.lastSampledAt = lastSampledAt;
            this.lastSampleJank = lastSampleJank;
        }
    }
}
