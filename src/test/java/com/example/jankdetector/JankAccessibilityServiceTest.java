/*
 * Drives JankAccessibilityService end to end under Robolectric. Screen frames come from PNG files
 * served by ScreenFramesShadow, and tests are started and stopped by broadcast while the main
 * looper is advanced by hand. Results are read back through TestReportStore, and user-facing texts
 * are read from the log tag "JankAccessibility". The cases cover cleanup on connect and window
 * tracking, a full run with swipes, video, QoE and reports, a manual stop with a duplicate start,
 * an unknown scene and unbinding, and a failing screenshot.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenFramesShadow.class, QoeServiceManagerShadow.class})
public class JankAccessibilityServiceTest {
    private static final String AWEME = "com.ss.android.ugc.aweme";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private JankAccessibilityService service;

    // Writes one 64x96 frame per shift. i + 100 is added before the string join, so frame 2
    // becomes "102.png".
    private void connect(int... frameShifts) throws Exception {
        File dir = folder.newFolder();
        for (int i = 0; i < frameShifts.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + 100 + ".png"))) {
                JankAnalyzerTest.blocks(64, 96, frameShifts[i])
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ScreenFramesShadow.useFolder(dir);
        // setupService creates the service; onServiceConnected is then called by hand.
        service = Robolectric.setupService(JankAccessibilityService.class);
        service.onServiceConnected();
    }

    // Every test runs for one minute in live room "room". idle(0) runs the work posted by the
    // broadcast without advancing the clock.
    private void start(String scene, int refreshIntervalSec, boolean recordVideo) {
        app.sendBroadcast(new Intent(JankAccessibilityService.ACTION_START_TEST)
                .putExtra(JankAccessibilityService.EXTRA_SCENE, scene)
                .putExtra(JankAccessibilityService.EXTRA_DURATION_MINUTES, 1)
                .putExtra(JankAccessibilityService.EXTRA_REFRESH_INTERVAL_SEC, refreshIntervalSec)
                .putExtra(JankAccessibilityService.EXTRA_LIVE_ROOM, "room")
                .putExtra(JankAccessibilityService.EXTRA_RECORD_VIDEO, recordVideo));
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> statusTexts() {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JankAccessibility")) {
            texts.add(item.msg);
        }
        return texts;
    }

    // Matches by prefix, so the assertions can skip the changing tail of a status text.
    private static boolean shown(String prefix) {
        return statusTexts().stream().anyMatch(text -> text.startsWith(prefix));
    }

    // Opens a new store for each read and closes it again.
    private List<TestReport> reports() {
        try (TestReportStore store = new TestReportStore(app)) {
            return store.listReports();
        }
    }

    private static AccessibilityEvent windowEvent(String packageName, String className) {
        AccessibilityEvent event =
                new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void connectStartsKeepAliveCancelsInterruptedSessionsAndFollowsWindows()
            throws Exception {
        try (TestReportStore store = new TestReportStore(app)) {
            // A session left open before the service connects stands for one that was interrupted;
            // connecting must mark it cancelled.
            store.createSession(SceneConfig.load(app).get("aweme_live"), 1, 0, "", false);
        }
        connect();
        // Connecting must start the keep-alive service.
        assertEquals(AccessibilityKeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TestReportStore.STATUS_CANCELLED, reports().get(0).status);

        service.onAccessibilityEvent(windowEvent(AWEME, "Live"));
        // A system UI window and a scroll event follow, but neither may replace the foreground app
        // recorded from the first event.
        service.onAccessibilityEvent(windowEvent("com.android.systemui", "Shade"));
        AccessibilityEvent scrolled = windowEvent("com.other", "Other");
        scrolled.setEventType(AccessibilityEvent.TYPE_VIEW_SCROLLED);
        service.onAccessibilityEvent(scrolled);
        ForegroundInfo state = ForegroundState.current(app);
        assertEquals(AWEME + "/Live|accessibility",
                state.packageName + "/" + state.activity + "|" + state.source);
    }

    @Test
    public void browseTestSamplesSwipesRecordsCompletesAndReports() throws Exception {
        AvcEncoderStandIn.install();
        QoeReportServiceStandIn qoe = QoeReportServiceStandIn.publish(app.getPackageName());
        // Moving, a still stretch of three samples, moving, then still to the end.
        connect(0, 8, 16, 24, 24, 24, 24, 32, 40);
        service.onAccessibilityEvent(windowEvent(AWEME, "Feed"));
        // Counts the log lines already present, so only lines written by this run are compared
        // later.
        int logLines = JankLoggerTest.lines(0).size();
        // Swipes every 5 seconds and records video.
        start("aweme_feed", 5, true);
        // The first report sets only the total; 2 seconds later one OS media result arrives.
        qoe.report(AWEME, true, AppQoeResultMonitor.SOURCE_NONE);
        idle(2_000);
        qoe.report(AWEME, true, AppQoeResultMonitor.SOURCE_OS_MEDIA);
        // Together with the 2 seconds above, this covers the one-minute run, enough for it to
        // complete.
        idle(59_000);

        TestReport report = reports().get(0);
        assertEquals(TestReportStore.STATUS_COMPLETED, report.status);
        // 119 samples, 114 of them janky, in 2 separate events.
        assertEquals(119, report.sampleCount);
        assertEquals(114, report.jankCount);
        assertEquals(2, report.jankEventCount);
        // One swipe per 5-second interval gives 11 gestures over the run.
        assertEquals(11, shadowOf(service).getGesturesDispatched().size());
        // Each sample appends one log line.
        assertEquals(119, JankLoggerTest.lines(logLines).size());
        try (TestReportStore store = new TestReportStore(app)) {
            List<TestSample> samples = store.listSamples(report.id, 0);
            // The total QoE carries over to later samples; a source result reaches one sample.
            assertEquals(119, samples.stream().filter(s -> "1".equals(s.qoe)).count());
            assertEquals(1, samples.stream().filter(s -> "1".equals(s.osMediaQoe)).count());
            assertEquals(AWEME + "/Feed", samples.get(0).foreground);
            // The video path and size are stored on the session row, and the stored size must
            // equal the file's length.
            try (Cursor video = store.getReadableDatabase().rawQuery(
                    "SELECT video_path, video_size_bytes FROM test_session WHERE id = ?",
                    new String[]{String.valueOf(report.id)})) {
                assertTrue(video.moveToFirst());
                assertTrue(new File(video.getString(0)).length() > 0);
                assertEquals(new File(video.getString(0)).length(), video.getLong(1));
            }
            LocalQoeReportGenerator reports = new LocalQoeReportGenerator(app, store);
            // Completing the run must write both the summary and the QoS report files.
            assertTrue(reports.reportFile(report.id, LocalQoeReportGenerator.SUMMARY).exists());
            assertTrue(reports.reportFile(report.id, LocalQoeReportGenerator.QOS).exists());
        }
        // The start text gives the recording size and the QoE status. The next text shows that the
        // recording size, 320x464, differs from the screen size, 320x470.
        assertTrue(shown("测试开始：aweme_feed，时长 1 分钟，每 5 秒滑动一次，采样间隔 500 毫秒，"
                + "录屏 320x464，QoE registered"));
        assertTrue(shown("开始录屏：jank_test_" + report.id + ".mp4，320x464（屏幕 320x470）"));
        assertTrue(shown(AWEME + "/Feed 样本 119，本帧卡顿，卡顿 114 帧 / 2 次，已运行 59 秒"));
        assertTrue(shown("录屏已保存：jank_test_" + report.id + ".mp4"));
        // The final status is posted as a notification on the keep-alive channel.
        Notification status = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(JankAccessibilityService.STATUS_NOTIFICATION_ID);
        assertEquals(AccessibilityKeepAliveService.CHANNEL_ID, status.getChannelId());
        assertEquals("测试完成：aweme_feed，样本 119，卡顿 114 帧 / 2 次，报告已生成",
                status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void stopCancelsTheRunningTestAndASecondStartIsIgnored() throws Exception {
        connect(0, 8, 16);
        start("aweme_live", 0, false);
        idle(1_500);
        // A second start while one test is running must be ignored, which the single report
        // confirms.
        start("aweme_feed", 0, false);
        app.sendBroadcast(new Intent(JankAccessibilityService.ACTION_STOP_TEST));
        idle(1_000);
        List<TestReport> reports = reports();
        assertEquals(1, reports.size());
        assertEquals(TestReportStore.STATUS_CANCELLED, reports.get(0).status);
        assertEquals("测试已手动停止", reports.get(0).message);
        // About 2.5 seconds of looper time produce 3 samples before the stop takes effect.
        assertEquals(3, reports.get(0).sampleCount);
        assertTrue(shown("测试已取消：aweme_live，样本 3"));
    }

    @Test
    public void unknownSceneStartsNothingAndUnbindCancels() throws Exception {
        connect(0, 8);
        // An unknown scene creates no session. The text reports the requested duration and
        // interval and the 3 known scenes.
        start("nope", 3, false);
        assertTrue(reports().isEmpty());
        assertTrue(shown("未找到场景“nope”（时长 1 分钟，刷新间隔 3 秒），共有 3 个场景，测试未开始"));

        start("bilibili_video", 0, false);
        // Unbinding cancels the running test with its own message; a start after that creates no
        // new session.
        service.onUnbind(new Intent());
        assertEquals("无障碍服务已断开", reports().get(0).message);
        start("aweme_live", 0, false);
        assertEquals(1, reports().size());
    }

    @Test
    public void failingScreenshotFailsTheTest() throws Exception {
        connect(0, 8);
        // Screenshot error code 1 makes the test fail at once with 0 samples, and no completion
        // text appears.
        shadowOf(service).setTakeScreenshotErrorCode(
                AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        start("aweme_live", 0, false);
        TestReport report = reports().get(0);
        assertEquals(TestReportStore.STATUS_FAILED, report.status);
        assertEquals("截图失败，错误码 1", report.message);
        assertFalse(shown("测试完成"));
        assertTrue(shown("测试失败：截图失败，错误码 1，样本 0"));
    }
}
