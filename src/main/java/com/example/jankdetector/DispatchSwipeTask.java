package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and five ints, fixed at construction, and forwards them
 * in the same order when run.
 */
final class DispatchSwipeTask implements Runnable {
    private final JankAccessibilityService service;
    private final String label;
    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;
    private final int durationMs;

    DispatchSwipeTask(JankAccessibilityService service, String label, int x1, int y1, int x2,
            int y2, int durationMs) {
        this.service = service;
        this.label = label;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        // The five ints share one type, so a change in order here compiles but passes values to
        // the wrong parameters without any error.
        service.dispatchSwipe(label, x1, y1, x2, y2, durationMs);
    }
}
