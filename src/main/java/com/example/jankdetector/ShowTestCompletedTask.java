package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and three ints, fixed at construction, and forwards them
 * unchanged to the service's showTestCompleted when run.
 */
final class ShowTestCompletedTask implements Runnable {
    private final JankAccessibilityService service;
    private final String sceneName;
    private final int sampleCount;
    private final int jankCount;
    private final int jankEventCount;

    ShowTestCompletedTask(JankAccessibilityService service, String sceneName, int sampleCount,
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
        service.showTestCompleted(sceneName, sampleCount, jankCount, jankEventCount);
    }
}
