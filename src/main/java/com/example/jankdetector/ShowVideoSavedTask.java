package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and four ints, fixed at construction, and forwards them
 * unchanged when run.
 */
final class ShowVideoSavedTask implements Runnable {
    private final JankAccessibilityService service;
    private final String fileName;
    private final int sizeKb;
    private final int width;
    private final int height;
    private final int elapsedSec;

    ShowVideoSavedTask(JankAccessibilityService service, String fileName, int sizeKb, int width,
            int height, int elapsedSec) {
        this.service = service;
        this.fileName = fileName;
        this.sizeKb = sizeKb;
        this.width = width;
        this.height = height;
        this.elapsedSec = elapsedSec;
    }

    @Override
    public void run() {
        // The order must match the target parameters exactly. Swapping two of the int arguments
        // would compile and silently pass wrong values.
        service.showVideoSaved(fileName, sizeKb, width, height, elapsedSec);
    }
}
