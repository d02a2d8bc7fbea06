package com.example.jankdetector;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The app's start: Android binds it once the user enables it in settings. It runs one test of a
 * scene at a time on the main thread, on START_TEST and STOP_TEST broadcasts.
 */
public class JankAccessibilityService extends AccessibilityService {
    static final String ACTION_START_TEST = "com.example.jankdetector.action.START_TEST";
    static final String ACTION_STOP_TEST = "com.example.jankdetector.action.STOP_TEST";
    static final String EXTRA_SCENE = "scene";
    static final String EXTRA_DURATION_MINUTES = "duration_minutes";
    static final String EXTRA_REFRESH_INTERVAL_SEC = "refresh_interval_sec";
    static final String EXTRA_LIVE_ROOM = "live_room";
    static final String EXTRA_RECORD_VIDEO = "record_video";
    static final int STATUS_NOTIFICATION_ID = 1003;
    private static final String TAG = "JankAccessibility";
    private static final long SAMPLE_INTERVAL_MS = 500L;
    private static final int DEFAULT_DURATION_MINUTES = 5;
    private static final int SWIPE_DURATION_MS = 300;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_START_TEST.equals(intent.getAction())) {
                startTest(intent);
            } else if (ACTION_STOP_TEST.equals(intent.getAction())) {
                endTest(TestReportStore.STATUS_CANCELLED, "测试已手动停止");
            }
        }
    };
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            captureFrame(sessionId);
            mainHandler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Swipes up, from the lower quarter to the upper quarter, to the next item.
            mainHandler.post(new DispatchSwipeTask(
                    JankAccessibilityService.this, "browse_refresh", displayWidth / 2,
                    displayHeight * 3 / 4, displayWidth / 2, displayHeight / 4,
                    SWIPE_DURATION_MS));
            mainHandler.postDelayed(this, refreshIntervalSec * 1000L);
        }
    };
    private final Runnable completer = () -> endTest(TestReportStore.STATUS_COMPLETED, "");

    private TestReportStore store;
    private JankAnalyzer analyzer;
    private JankLogger logger;
    private AppQoeResultMonitor qoeMonitor;
    private LocalQoeReportGenerator reportGenerator;
    private Map<String, SceneConfig> scenes = Collections.emptyMap();

    /**
     * The running test; activeScene is null while none runs.
     */
    private SceneConfig activeScene;
    private long sessionId;
    private int refreshIntervalSec;
    private long startedAtElapsed;
    private int displayWidth;
    private int displayHeight;
    private Bitmap previousFrame;
    private TestVideoRecorder recorder;
    private File videoFile;
    private String lastTotalQoe = "";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityKeepAliveService.start(this);
        store = new TestReportStore(this);
        analyzer = new JankAnalyzer(this);
        logger = new JankLogger(this);
        qoeMonitor = new AppQoeResultMonitor(this);
        reportGenerator = new LocalQoeReportGenerator(this, store);
        try {
            scenes = SceneConfig.load(this);
        } catch (Exception e) {
            Log.e(TAG, "cannot read the scenes file", e);
        }
        // A process that was killed mid-test left its session running.
        store.cancelInterruptedSessions(0L);
        IntentFilter filter = new IntentFilter(ACTION_START_TEST);
        filter.addAction(ACTION_STOP_TEST);
        // Exported so that `adb shell am broadcast` reaches it.
        registerReceiver(commandReceiver, filter, Context.RECEIVER_EXPORTED);
        Log.i(TAG, "connected; " + scenes.size() + " scenes");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String packageName = event.getPackageName() == null ? "" : event.getPackageName().toString();
        String className = event.getClassName() == null ? "" : event.getClassName().toString();
        if (ForegroundFilters.shouldIgnoreForegroundSource(packageName, className)) return;
        ForegroundState.update(this, packageName, className);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (store == null) return;
        endTest(TestReportStore.STATUS_CANCELLED, "无障碍服务已断开");
        unregisterReceiver(commandReceiver);
        store.close();
        store = null;
    }

    private void startTest(Intent intent) {
        String sceneName = clean(intent.getStringExtra(EXTRA_SCENE));
        int durationMinutes = intent.getIntExtra(EXTRA_DURATION_MINUTES, DEFAULT_DURATION_MINUTES);
        int requestedRefreshSec = intent.getIntExtra(EXTRA_REFRESH_INTERVAL_SEC, 0);
        String liveRoom = clean(intent.getStringExtra(EXTRA_LIVE_ROOM));
        boolean recordVideo = intent.getBooleanExtra(EXTRA_RECORD_VIDEO, false);
        if (activeScene != null) {
            Log.w(TAG, "a test is running; START for " + sceneName + " ignored");
            return;
        }
        SceneConfig scene = scenes.get(sceneName);
        if (scene == null) {
            mainHandler.post(new ShowUnknownSceneTask(this,
                    sceneName, durationMinutes, requestedRefreshSec, scenes.size()));
            return;
        }
        sessionId = store.createSession(scene, durationMinutes, requestedRefreshSec, liveRoom,
                recordVideo);
        activeScene = scene;
        // Only a browse scene swipes; the store keeps 0 for the others too.
        refreshIntervalSec = scene.isBrowseBusiness() ? requestedRefreshSec : 0;
        startedAtElapsed = SystemClock.elapsedRealtime();
        lastTotalQoe = "";
        qoeMonitor.start(scene.packageName);
        Intent launch = getPackageManager().getLaunchIntentForPackage(scene.packageName);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
        Rect display = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
        displayWidth = display.width();
        displayHeight = display.height();
        if (recordVideo) {
            videoFile = new File(getFilesDir(), "jank_test_" + sessionId + ".mp4");
            try {
                recorder = new TestVideoRecorder(videoFile, displayWidth, displayHeight);
            } catch (IOException | RuntimeException e) {
                // The test goes on without video.
                Log.w(TAG, "cannot start video recording", e);
            }
        }
        mainHandler.post(new ShowTestStartedTask(this,
                scene.sceneName(), durationMinutes, refreshIntervalSec, (int) SAMPLE_INTERVAL_MS,
                recorder == null ? 0 : recorder.width(), recorder == null ? 0 : recorder.height(),
                recordVideo));
        if (recorder != null) {
            mainHandler.post(new ShowRecordingStartedTask(this,
                    videoFile.getName(), recorder.width(), recorder.height(), displayWidth,
                    displayHeight));
        }
        mainHandler.post(sampler);
        mainHandler.postDelayed(completer, durationMinutes * 60_000L);
        if (refreshIntervalSec > 0) {
            mainHandler.postDelayed(refresher, refreshIntervalSec * 1000L);
        }
    }

    private void captureFrame(long id) {
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult screenshot) {
                HardwareBuffer buffer = screenshot.getHardwareBuffer();
                try {
                    // A frame that arrives after its test ended is dropped.
                    if (activeScene != null && sessionId == id) {
                        handleFrame(Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace()));
                    }
                } finally {
                    buffer.close();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (activeScene != null && sessionId == id) {
                    endTest(TestReportStore.STATUS_FAILED, "截图失败，错误码 " + errorCode);
                }
            }
        });
    }

    private void handleFrame(Bitmap hardwareFrame) {
        if (hardwareFrame == null) {
            Log.w(TAG, "screenshot buffer cannot be read; frame skipped");
            return;
        }
        Bitmap frame = hardwareFrame.copy(Bitmap.Config.ARGB_8888, false);
        hardwareFrame.recycle();
        if (recorder != null) {
            try {
                recorder.writeFrame(frame);
            } catch (RuntimeException e) {
                Log.w(TAG, "video encoding failed; recording stops", e);
                stopRecording();
            }
        }
        SceneConfig scene = activeScene;
        Bitmap prepared = analyzer.prepare(frame, scene);
        if (prepared != frame && !frame.isRecycled()) frame.recycle();
        Bitmap previous = previousFrame;
        previousFrame = prepared;
        if (previous == null) return;
        JankResult result = analyzer.analyze(scene, previous, prepared);
        previous.recycle();

        ForegroundInfo foreground = ForegroundResolver.current(this);
        AppQoeValues appQoe = qoeMonitor.latest().withTotalFallback(lastTotalQoe)
                .gateSourceJankByTotalQoe();
        lastTotalQoe = appQoe.qoe;
        String[] bandwidth = linkBandwidthKbps();
        // Wi-Fi and cell QoE scores have no source here and stay unknown.
        QoeQosInfo qoeQos = new QoeQosInfo("", "", bandwidth[0], bandwidth[1], appQoe);
        String foregroundName = foreground.packageName + "/" + foreground.activity;
        store.addSample(sessionId, foregroundName, result, qoeQos, SAMPLE_INTERVAL_MS);
        AudioManager audio = getSystemService(AudioManager.class);
        logger.log(scene, foreground.packageName, foreground.activity, result, qoeQos,
                audio != null && audio.isMusicActive());
        TestReport report = store.getReport(sessionId);
        mainHandler.post(new ShowSampleStatusTask(this,
                foregroundName, report.sampleCount, result.jank, report.jankCount,
                report.jankEventCount, elapsedSec()));
    }

    /**
     * Upstream and downstream bandwidth of the active network in kbps, "" when there is none.
     */
    private String[] linkBandwidthKbps() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : manager.getNetworkCapabilities(network);
        if (capabilities == null) return new String[]{"", ""};
        return new String[]{String.valueOf(capabilities.getLinkUpstreamBandwidthKbps()),
                String.valueOf(capabilities.getLinkDownstreamBandwidthKbps())};
    }

    /**
     * Ends the running test with any status; reports are built even for a failed or cancelled
     * test, from the samples it stored.
     */
    private void endTest(String status, String message) {
        SceneConfig scene = activeScene;
        if (scene == null) return;
        activeScene = null;
        mainHandler.removeCallbacks(sampler);
        mainHandler.removeCallbacks(refresher);
        mainHandler.removeCallbacks(completer);
        if (previousFrame != null) {
            previousFrame.recycle();
            previousFrame = null;
        }
        stopRecording();
        store.finishSession(sessionId, status, message);
        qoeMonitor.stop();
        try {
            reportGenerator.generateAll(sessionId);
        } catch (Exception e) {
            Log.e(TAG, "cannot build the reports of session " + sessionId, e);
        }
        TestReport report = store.getReport(sessionId);
        Runnable shown;
        if (TestReportStore.STATUS_COMPLETED.equals(status)) {
            shown = new ShowTestCompletedTask(this,
                    scene.sceneName(), report.sampleCount, report.jankCount, report.jankEventCount);
        } else if (TestReportStore.STATUS_CANCELLED.equals(status)) {
            shown = new ShowTestCancelledTask(this,
                    scene.sceneName(), report.sampleCount, report.jankCount, report.jankEventCount);
        } else {
            shown = new ShowTestFailedTask(this, message,
                    report.sampleCount, report.jankCount, report.jankEventCount);
        }
        mainHandler.post(shown);
    }

    private void stopRecording() {
        TestVideoRecorder active = recorder;
        if (active == null) return;
        recorder = null;
        if (!active.stop()) {
            Log.w(TAG, "no video was written for session " + sessionId);
            return;
        }
        store.updateSessionVideo(sessionId, videoFile.getAbsolutePath(), videoFile.length());
        mainHandler.post(new ShowVideoSavedTask(this,
                videoFile.getName(), (int) (videoFile.length() / 1024L), active.width(),
                active.height(), elapsedSec()));
    }

    private int elapsedSec() {
        return (int) ((SystemClock.elapsedRealtime() - startedAtElapsed) / 1000L);
    }

    void dispatchSwipe(String label, int x1, int y1, int x2, int y2, int durationMs) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0L, durationMs))
                .build();
        boolean dispatched = dispatchGesture(gesture, null, null);
        Log.i(TAG, label + " (" + x1 + "," + y1 + ")->(" + x2 + "," + y2 + ") dispatched="
                + dispatched);
    }

    void showTestStarted(String sceneName, int durationMinutes, int refreshIntervalSec,
            int sampleIntervalMs, int videoWidth, int videoHeight, boolean recordVideo) {
        String video = !recordVideo ? "不录屏"
                : videoWidth > 0 ? "录屏 " + videoWidth + "x" + videoHeight : "录屏启动失败";
        String refresh = refreshIntervalSec > 0 ? "每 " + refreshIntervalSec + " 秒滑动一次" : "不自动滑动";
        showStatus(String.format(Locale.US, "测试开始：%s，时长 %d 分钟，%s，采样间隔 %d 毫秒，%s，QoE %s",
                sceneName, durationMinutes, refresh, sampleIntervalMs, video, qoeMonitor.status()));
    }

    void showSampleStatus(String foreground, int sampleCount, boolean jank, int jankCount,
            int jankEventCount, int elapsedSec) {
        showStatus(String.format(Locale.US, "%s 样本 %d，本帧%s，卡顿 %d 帧 / %d 次，已运行 %d 秒",
                foreground, sampleCount, jank ? "卡顿" : "流畅", jankCount, jankEventCount,
                elapsedSec));
    }

    void showTestCompleted(String sceneName, int sampleCount, int jankCount,
            int jankEventCount) {
        showStatus(String.format(Locale.US, "测试完成：%s，样本 %d，卡顿 %d 帧 / %d 次，报告已生成",
                sceneName, sampleCount, jankCount, jankEventCount));
    }

    void showTestCancelled(String sceneName, int sampleCount, int jankCount,
            int jankEventCount) {
        showStatus(String.format(Locale.US, "测试已取消：%s，样本 %d，卡顿 %d 帧 / %d 次",
                sceneName, sampleCount, jankCount, jankEventCount));
    }

    void showTestFailed(String message, int sampleCount, int jankCount,
            int jankEventCount) {
        showStatus(String.format(Locale.US, "测试失败：%s，样本 %d，卡顿 %d 帧 / %d 次",
                message, sampleCount, jankCount, jankEventCount));
    }

    void showUnknownScene(String sceneName, int durationMinutes, int refreshIntervalSec,
            int knownScenes) {
        showStatus(String.format(Locale.US,
                "未找到场景“%s”（时长 %d 分钟，刷新间隔 %d 秒），共有 %d 个场景，测试未开始",
                sceneName, durationMinutes, refreshIntervalSec, knownScenes));
    }

    void showRecordingStarted(String fileName, int videoWidth, int videoHeight,
            int displayWidth, int displayHeight) {
        showStatus(String.format(Locale.US, "开始录屏：%s，%dx%d（屏幕 %dx%d）", fileName,
                videoWidth, videoHeight, displayWidth, displayHeight));
    }

    void showVideoSaved(String fileName, int sizeKb, int width, int height,
            int elapsedSec) {
        showStatus(String.format(Locale.US, "录屏已保存：%s，%d KB，%dx%d，时长 %d 秒", fileName,
                sizeKb, width, height, elapsedSec));
    }

    /**
     * One notification for every status step, on the keep-alive service's channel.
     */
    private void showStatus(String text) {
        Log.i(TAG, text);
        Notification notification = new Notification.Builder(this,
                AccessibilityKeepAliveService.CHANNEL_ID)
                .setContentTitle("卡顿检测")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.presence_video_online)
                .build();
        getSystemService(NotificationManager.class).notify(STATUS_NOTIFICATION_ID, notification);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
