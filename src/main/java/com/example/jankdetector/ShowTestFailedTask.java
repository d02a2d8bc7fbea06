package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and three ints, fixed at construction, and forwards them
 * unchanged to the service's showTestFailed when run.
 */
final class ShowTestFailedTask implements Runnable {
    private final JankAccessibilityService service;
    private final String message;
    private final int sampleCount;
    private final int jankCount;
    private final int jankEventCount;

    ShowTestFailedTask(JankAccessibilityService service, String message, int sampleCount,
            int jankCount, int jankEventCount) {
        this.service = service;
        this.message = message;
        this.sampleCount = sampleCount;
        this.jankCount = jankCount;
        this.jankEventCount = jankEventCount;
    }

    @Override
    public void run() {
        // The three ints share one type, so their order here must match the target signature or
        // values are silently swapped.
        service.showTestFailed(message, sampleCount, jankCount, jankEventCount);
    }
}
