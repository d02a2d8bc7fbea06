package com.example.jankdetector;

/**
 * Runnable that holds a service, a string, an int, a boolean, then three more ints. The boolean
 * sits second among the values, not last.
 */
final class ShowSampleStatusTask implements Runnable {
    private final JankAccessibilityService service;
    private final String foreground;
    private final int sampleCount;
    private final boolean jank;
    private final int jankCount;
    private final int jankEventCount;
    private final int elapsedSec;

    ShowSampleStatusTask(JankAccessibilityService service, String foreground, int sampleCount,
            boolean jank, int jankCount, int jankEventCount, int elapsedSec) {
        this.service = service;
        this.foreground = foreground;
        this.sampleCount = sampleCount;
        this.jank = jank;
        this.jankCount = jankCount;
        this.jankEventCount = jankEventCount;
        this.elapsedSec = elapsedSec;
    }

    @Override
    public void run() {
        // The forwarding order must match the constructor order. The three trailing ints share one
        // type, so swapping them compiles silently.
        service.showSampleStatus(foreground, sampleCount, jank, jankCount, jankEventCount,
                elapsedSec);
    }
}
