package com.example.jankdetector;

/**
 * Runnable that holds a service, a string, five ints and a trailing boolean, all fixed at
 * construction and forwarded when run.
 */
final class ShowTestStartedTask implements Runnable {
    private final JankAccessibilityService service;
    private final String sceneName;
    private final int durationMinutes;
    private final int refreshIntervalSec;
    private final int sampleIntervalMs;
    private final int videoWidth;
    private final int videoHeight;
    private final boolean recordVideo;

    ShowTestStartedTask(JankAccessibilityService service, String sceneName, int durationMinutes,
            int refreshIntervalSec, int sampleIntervalMs, int videoWidth, int videoHeight,
            boolean recordVideo) {
        this.service = service;
        this.sceneName = sceneName;
        this.durationMinutes = durationMinutes;
        this.refreshIntervalSec = refreshIntervalSec;
        this.sampleIntervalMs = sampleIntervalMs;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.recordVideo = recordVideo;
    }

    @Override
    public void run() {
        // The boolean stays last, matching the constructor. The five same-typed ints must keep
        // their order, because a swap would compile without error.
        service.showTestStarted(sceneName, durationMinutes, refreshIntervalSec, sampleIntervalMs,
                videoWidth, videoHeight, recordVideo);
    }
}
