package com.example.jankdetector;

/**
 * Runnable that holds a service, a string and three ints, fixed at construction, and forwards them
 * unchanged to the service's showUnknownScene when run.
 */
final class ShowUnknownSceneTask implements Runnable {
    private final JankAccessibilityService service;
    private final String sceneName;
    private final int durationMinutes;
    private final int refreshIntervalSec;
    private final int knownScenes;

    ShowUnknownSceneTask(JankAccessibilityService service, String sceneName, int durationMinutes,
            int refreshIntervalSec, int knownScenes) {
        this.service = service;
        this.sceneName = sceneName;
        this.durationMinutes = durationMinutes;
        this.refreshIntervalSec = refreshIntervalSec;
        this.knownScenes = knownScenes;
    }

    @Override
    public void run() {
        // The three ints share one type, so their order here must match the target signature or
        // values are silently swapped.
        service.showUnknownScene(sceneName, durationMinutes, refreshIntervalSec, knownScenes);
    }
}
