package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and four ints, fixed at construction, and passes them
 * unchanged to the service's showRecordingStarted when run.
 */
final class ShowRecordingStartedTask implements Runnable {
    private final JankAccessibilityService service;
    private final String fileName;
    private final int videoWidth;
    private final int videoHeight;
    private final int displayWidth;
    private final int displayHeight;

    ShowRecordingStartedTask(JankAccessibilityService service, String fileName, int videoWidth,
            int videoHeight, int displayWidth, int displayHeight) {
        this.service = service;
        this.fileName = fileName;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    @Override
    public void run() {
        // Arguments keep constructor order. The four ints share one type, so reordering them would
        // still compile but silently swap values.
        service.showRecordingStarted(fileName, videoWidth, videoHeight, displayWidth,
                displayHeight);
    }
}
