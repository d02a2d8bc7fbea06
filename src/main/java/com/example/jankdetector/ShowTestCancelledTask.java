package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and three ints, fixed at construction, and forwards them
 * unchanged to the service's showTestCancelled when run.
 */
final class ShowTestCancelledTask implements Runnable {
    private final JankAccessibilityService service;
    private final String sceneName;
    private final int sampleCount;
    private final int jankCount;
    private final int jankEventCount;

    ShowTestCancelledTask(JankAccessibilityService service, String sceneName, int sampleCount,
            int jankCount, int jankEventCount) {
        this.service = service;
        this.sceneName = sceneName;
        this.sampleCount = sampleCount;
        this.jankCount = jankCount;
        this.jankEventCount = jankEventCount;
    }

    @Override
    public void run() {
        // The three ints share one type, so their order here must match the target signature or
        // values are silently swapped.
        service.showTestCancelled(sceneName, sampleCount, jankCount, jankEventCount);
    }
}
