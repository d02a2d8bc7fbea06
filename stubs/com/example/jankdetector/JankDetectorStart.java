/*
 * Every setting has a default when its -D property is absent: an empty scene, one minute, no
 * refresh interval, live room, video or QoE file, and no early stop. With stop_after_sec the stop
 * broadcast is posted and the run shortened to that time. The looper loop runs one 500 ms step
 * past the test length so that work posted at the end still runs, and sleeps whenever it gets
 * ahead of the wall clock. Only the first session that listReports returns is printed.
 */
package com.example.jankdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start without a phone: Robolectric hosts the real service, and this class does
 * Android's part and no more. It enables the service in settings, creates the keep-alive and the
 * accessibility service, brings the scene's app to the front with a window event, sends START
 * with the values given as -D properties, sends the QoE results of a file at their times and runs
 * the main looper through the test, paced to the wall clock that the store stamps samples with.
 * Then it prints the session, the last status text, the new jank log lines and the report files,
 * copied with the video to target/jank-start/<scene>-<start time>/. The default test run leaves it out: it is run by
 * name, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenFramesShadow.class, QoeServiceManagerShadow.class})
public class JankDetectorStart {
    private static final File JANK_LOG = new File("/sdcard/com.example.jankdetector/jank.log");
    private static final long STEP_MS = 500L;

    @Test
    public void run() throws Exception {
        String sceneName = System.getProperty("scene", "");
        int durationMinutes = Integer.getInteger("duration_minutes", 1);
        int refreshIntervalSec = Integer.getInteger("refresh_interval_sec", 0);
        String liveRoom = System.getProperty("live_room", "");
        boolean recordVideo = Boolean.getBoolean("record_video");
        String qoeFile = System.getProperty("qoe", "");
        int stopAfterSec = Integer.getInteger("stop_after_sec", 0);
        Application app = RuntimeEnvironment.getApplication();

        ScreenFramesShadow.useFolder(new File(System.getProperty("frames", "")));
        AvcEncoderStandIn.install();
        QoeReportServiceStandIn qoeService = QoeReportServiceStandIn.publish(app.getPackageName());
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, JankAccessibilityService.class).flattenToString());

        JankAccessibilityService service = Robolectric.setupService(JankAccessibilityService.class);
        service.onServiceConnected();
        Robolectric.buildService(AccessibilityKeepAliveService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        SceneConfig scene = SceneConfig.load(app).get(sceneName);
        if (scene != null) {
            AccessibilityEvent event =
                    new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(scene.packageName);
            event.setClassName(System.getProperty("activity", scene.packageName + ".MainActivity"));
            service.onAccessibilityEvent(event);
        }
        long logLinesBefore = JANK_LOG.exists() ? Files.readAllLines(JANK_LOG.toPath()).size() : 0;

        app.sendBroadcast(new Intent(JankAccessibilityService.ACTION_START_TEST)
                .putExtra(JankAccessibilityService.EXTRA_SCENE, sceneName)
                .putExtra(JankAccessibilityService.EXTRA_DURATION_MINUTES, durationMinutes)
                .putExtra(JankAccessibilityService.EXTRA_REFRESH_INTERVAL_SEC, refreshIntervalSec)
                .putExtra(JankAccessibilityService.EXTRA_LIVE_ROOM, liveRoom)
                .putExtra(JankAccessibilityService.EXTRA_RECORD_VIDEO, recordVideo));
        Handler main = new Handler(Looper.getMainLooper());
        if (!qoeFile.isEmpty()) {
            // One result a line: offset in ms from START, package, result (1 or 0), source bits.
            for (String line : Files.readAllLines(new File(qoeFile).toPath())) {
                String[] fields = line.trim().split("[,\\s]+");
                if (fields.length < 4 || fields[0].startsWith("#")) continue;
                boolean result = "1".equals(fields[2]) || "true".equalsIgnoreCase(fields[2]);
                int source = Integer.parseInt(fields[3]);
                main.postDelayed(() -> {
                    try {
                        qoeService.report(fields[1], result, source);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }, Long.parseLong(fields[0]));
            }
        }
        long testMs = durationMinutes * 60_000L;
        if (stopAfterSec > 0) {
            main.postDelayed(() -> app.sendBroadcast(
                    new Intent(JankAccessibilityService.ACTION_STOP_TEST)), stopAfterSec * 1000L);
            testMs = Math.min(testMs, stopAfterSec * 1000L);
        }
        long realStart = System.currentTimeMillis();
        for (long elapsed = STEP_MS; elapsed <= testMs + STEP_MS; elapsed += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            long ahead = realStart + elapsed - System.currentTimeMillis();
            if (ahead > 0) Thread.sleep(ahead);
        }
        shadowOf(Looper.getMainLooper()).idle();

        try (TestReportStore store = new TestReportStore(app)) {
            List<TestReport> reports = store.listReports();
            if (reports.isEmpty()) {
                System.out.println("no session was started");
            } else {
                printSession(app, store, reports.get(0));
            }
        }
        Notification status = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(JankAccessibilityService.STATUS_NOTIFICATION_ID);
        System.out.println("status: " + (status == null ? ""
                : status.extras.getCharSequence(Notification.EXTRA_TEXT)));
        System.out.println("jank log " + JANK_LOG + ", new lines:");
        List<String> lines = JANK_LOG.exists() ? Files.readAllLines(JANK_LOG.toPath(),
                StandardCharsets.UTF_8) : List.of();
        lines.stream().skip(logLinesBefore).forEach(System.out::println);
    }

    private static void printSession(Application app, TestReportStore store, TestReport report)
            throws Exception {
        String videoPath = "";
        long videoSize = 0L;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT video_path, video_size_bytes FROM test_session WHERE id = ?",
                new String[]{String.valueOf(report.id)})) {
            if (cursor.moveToFirst()) {
                videoPath = cursor.getString(0);
                videoSize = cursor.getLong(1);
            }
        }
        File out = new File("target/jank-start/" + report.sceneName + "-" + report.startedAt);
        out.mkdirs();
        System.out.println("session " + report.id + " scene=" + report.sceneName
                + " status=" + report.status + " samples=" + report.sampleCount
                + " jank=" + report.jankCount + " events=" + report.jankEventCount
                + " jank_duration_ms=" + report.jankDurationMs + " message=" + report.message);
        if (!videoPath.isEmpty()) {
            File copy = copy(new File(videoPath), out);
            System.out.println("video " + videoPath + " (" + videoSize + " bytes), copied to "
                    + copy.getAbsolutePath());
        }
        File[] reportFiles = new LocalQoeReportGenerator(app, store)
                .reportFile(report.id, LocalQoeReportGenerator.SUMMARY).getParentFile().listFiles();
        if (reportFiles == null) return;
        Arrays.sort(reportFiles);
        for (File file : reportFiles) {
            System.out.println("report " + copy(file, out).getAbsolutePath());
        }
    }

    private static File copy(File file, File folder) throws Exception {
        File copy = new File(folder, file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }
}
