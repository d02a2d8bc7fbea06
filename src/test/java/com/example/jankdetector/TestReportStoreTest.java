/*
 * Tests TestReportStore, the SQLite store of test sessions and their samples. The first test fills
 * two sessions and checks the stored fields and sample counts. It also checks the jank event and
 * duration rule, that cancelInterruptedSessions spares only the active session, and that deletion
 * takes samples along. The second test writes a version-one database by hand and opens it with the
 * store, which must upgrade it and backfill the new columns. result builds the verdicts used here
 * and by LocalQoeReportGeneratorTest.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestReportStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static JankResult result(boolean jank) {
        // Confidence is 1 for jank and 0 otherwise. Metric is always 0.5 and the note empty, so
        // only the jank flag varies between samples.
        return new JankResult(true, jank, jank ? 1.0 : 0.0, 0.5, "ssim", "");
    }

    @Test
    public void storesSessionsAndSamplesUnderTheJankEventRule() throws Exception {
        Map<String, SceneConfig> scenes = SceneConfig.load(context);
        try (TestReportStore store = new TestReportStore(context)) {
            // Both sessions get refresh interval 5 and room "room". The asserts at 317, 318, 326
            // and 327 show the browse session keeps only the interval and the live one only the
            // room.
            long browse = store.createSession(scenes.get("aweme_feed"), 3, 5, "room", true);
            long live = store.createSession(scenes.get("aweme_live"), 2, 5, "room", false);
            // Only the first browse sample gets these values; the other three pass null QoE.
            QoeQosInfo qoe = new QoeQosInfo("", "", "3000", "9000",
                    new AppQoeValues("1", "", "", "0", ""));
            // Two jank samples in a row are one event; a normal sample ends it.
            store.addSample(browse, "a/B", result(true), qoe, 500);
            store.addSample(browse, "a/B", result(true), null, 500);
            store.addSample(browse, "a/B", result(false), null, 500);
            store.addSample(browse, "a/B", result(true), null, 500);
            // A null message is stored as an empty string, as the assert at 315 shows.
            store.finishSession(browse, TestReportStore.STATUS_COMPLETED, null);

            TestReport report = store.getReport(browse);
            assertEquals(TestReportStore.STATUS_COMPLETED, report.status);
            assertEquals("", report.message);
            assertTrue(report.endedAt > 0);
            assertEquals(5, report.refreshIntervalSec);
            assertEquals("", report.liveRoom);
            assertEquals(4, report.sampleCount);
            // Samples jank, jank, normal, jank give three jank samples. They form two events: the
            // first pair and the last one.
            assertEquals(3, report.jankCount);
            assertEquals(2, report.jankEventCount);
            // 500 for each event start, the real gap (at least 1 ms) for the continued sample.
            assertTrue(report.jankDurationMs >= 1001 && report.jankDurationMs < 1500);

            TestReport liveReport = store.getReport(live);
            assertEquals(0, liveReport.refreshIntervalSec);
            assertEquals("room", liveReport.liveRoom);
            assertEquals(TestReportStore.STATUS_RUNNING, liveReport.status);
            assertEquals(2, store.listReports().size());

            List<TestSample> samples = store.listSamples(browse, 0);
            assertEquals(4, samples.size());
            // A second argument of 0 returns all four samples and 1 returns a single one.
            assertEquals(1, store.listSamples(browse, 1).size());
            boolean stored = false;
            for (TestSample sample : samples) {
                // Only one sample carries the QoE values, so the loop looks for any match. The "0"
                // checked as aiQoe is the fourth AppQoeValues value, and wifiQoe is the empty
                // first QoeQosInfo value.
                stored |= "3000".equals(sample.txQos) && "9000".equals(sample.rxQos)
                        && "1".equals(sample.qoe) && "0".equals(sample.aiQoe)
                        && "".equals(sample.wifiQoe) && "a/B".equals(sample.foreground);
            }
            assertTrue(stored);

            // Interrupted sessions: all running ones but the active one end as cancelled.
            long stale = store.createSession(scenes.get("bilibili_video"), 1, 0, "", false);
            // Passing live as the active id cancels the stale running session. The completed
            // browse session and live itself stay as they were.
            store.cancelInterruptedSessions(live);
            assertEquals(TestReportStore.STATUS_CANCELLED, store.getReport(stale).status);
            assertEquals("测试进程已中断", store.getReport(stale).message);
            assertEquals(TestReportStore.STATUS_RUNNING, store.getReport(live).status);
            assertEquals(TestReportStore.STATUS_COMPLETED, store.getReport(browse).status);
            // With 0 as the active id no session is spared, so live is cancelled as well.
            store.cancelInterruptedSessions(0L);
            assertEquals(TestReportStore.STATUS_CANCELLED, store.getReport(live).status);

            store.deleteReport(browse);
            assertNull(store.getReport(browse));
            assertEquals(0, store.listSamples(browse, 0).size());
            // Of the three sessions created, live and stale remain after browse is deleted.
            assertEquals(2, store.listReports().size());
        }
    }

    @Test
    public void upgradesVersionOneDatabaseAndBackfillsJankEvents() throws Exception {
        // The file is created at the path the store opens, so the store finds this old database
        // instead of a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("test_reports.db"), null);
        // This version-one schema lacks the event count, event duration, business type and sample
        // QoE columns that the asserts below read.
        old.execSQL("CREATE TABLE test_session (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " scene_name TEXT NOT NULL, package_name TEXT NOT NULL,"
                + " duration_minutes INTEGER NOT NULL, started_at INTEGER NOT NULL,"
                + " ended_at INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL,"
                + " sample_count INTEGER NOT NULL DEFAULT 0, jank_count INTEGER NOT NULL DEFAULT 0,"
                + " message TEXT NOT NULL DEFAULT '')");
        old.execSQL("CREATE TABLE test_sample (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " session_id INTEGER NOT NULL, sampled_at INTEGER NOT NULL,"
                + " is_jank INTEGER NOT NULL, confidence REAL NOT NULL, metric REAL NOT NULL,"
                + " method TEXT NOT NULL, foreground TEXT NOT NULL, wifi_qoe TEXT NOT NULL,"
                + " cell_qoe TEXT NOT NULL, tx_qos TEXT NOT NULL, rx_qos TEXT NOT NULL,"
                + " note TEXT NOT NULL)");
        old.execSQL("INSERT INTO test_session (scene_name, package_name, duration_minutes,"
                + " started_at, status, sample_count, jank_count)"
                + " VALUES ('old', 'a', 1, 1000, 'completed', 5, 4)");
        // Jank at 1000 and 1500 is one event; 4000 comes after a 2500 ms gap; 5000 after a
        // normal sample.
        long[][] samples = {{1000, 1}, {1500, 1}, {4000, 1}, {4500, 0}, {5000, 1}};
        for (long[] sample : samples) {
            old.execSQL("INSERT INTO test_sample (session_id, sampled_at, is_jank, confidence,"
                    + " metric, method, foreground, wifi_qoe, cell_qoe, tx_qos, rx_qos, note)"
                    + " VALUES (1, ?, ?, 1, 1, 'ssim', 'a/B', '', '', '', '', '')",
                    new Object[]{sample[0], sample[1]});
        }
        // Version 1 makes the store's open run its upgrade from that version.
        old.setVersion(1);
        old.close();

        try (TestReportStore store = new TestReportStore(context)) {
            TestReport report = store.getReport(1);
            assertEquals(3, report.jankEventCount);
            // The expected 2000 matches 500 ms for each of the three event starts (1000, 4000,
            // 5000) plus the 500 ms from 1000 to 1500.
            assertEquals(2000, report.jankDurationMs);
            // The upgraded session, whose scene is named 'old', gets "other" as its business type.
            assertEquals("other", report.businessType);
            // Old samples get an empty string in the new qoe column.
            assertEquals("", store.listSamples(1, 1).get(0).qoe);
        }
    }
}
