/*
 * Tests the order in which ForegroundResolver picks a foreground app. It prefers fresh
 * accessibility state, then usage events, then daily usage stats, then stale state, and otherwise
 * returns an empty result. Each case adds a higher-ranked source than the last and checks the
 * package, activity and source label together. Every lookup waits more than a second of real time
 * so that a cached answer cannot mask the newly added source.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class ForegroundResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Waits out the resolver's one-second cache, then resolves.
     */
    private ForegroundInfo resolve() throws InterruptedException {
        // The 1100 ms sleep clears the one-second cache with 100 ms to spare; Thread.sleep passes
        // real time, not looper time.
        Thread.sleep(1100);
        return ForegroundResolver.current(context);
    }

    private static void assertInfo(String expected, ForegroundInfo info) {
        // Formats the result as package/activity|source, so an empty result reads "/|empty".
        assertEquals(expected, info.packageName + "/" + info.activity + "|" + info.source);
    }

    @Test
    public void takesFreshStateThenUsageEventsThenDailyStatsThenStaleStateThenEmpty()
            throws Exception {
        long now = System.currentTimeMillis();
        assertInfo("/|empty", resolve());

        // State 60 seconds old gets the "+stale" label but still wins when it is the only source.
        ForegroundState.update(context, "com.state", "com.state.Main", now - 60_000, "accessibility");
        assertInfo("com.state/com.state.Main|accessibility+stale", resolve());

        // Daily stats give no activity; a saved one of the same package fills it in.
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        // Daily stats for the same package outrank the stale state, and the timestamp assertion
        // shows it comes from the saved state, not the stats' last-used time.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder
                .newBuilder().setPackageName("com.state").setFirstTimeStamp(now - 200_000)
                .setLastTimeStamp(now - 100_000).setLastTimeUsed(now - 100_000).build());
        ForegroundInfo daily = resolve();
        assertInfo("com.state/com.state.Main|usage_stats+accessibility", daily);
        assertEquals(now - 60_000, daily.timestampMillis);

        // Two resumed events are added, and the newer one from the system UI package, 10 seconds
        // ago, is passed over in favour of the one 20 seconds ago.
        shadowOf(usage).addEvent(EventBuilder.buildEvent().setPackage("com.usage")
                .setClass("com.usage.Main").setTimeStamp(now - 20_000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        shadowOf(usage).addEvent(EventBuilder.buildEvent().setPackage("com.android.systemui")
                .setClass("Shade").setTimeStamp(now - 10_000)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        assertInfo("com.usage/com.usage.Main|usage", resolve());
        // The usage result is saved as the state.
        assertInfo("com.usage/com.usage.Main|usage", ForegroundState.current(context));

        // Updating without a timestamp gives fresh state, which outranks the usage events just
        // resolved.
        ForegroundState.update(context, "com.fresh", "com.fresh.Main");
        assertInfo("com.fresh/com.fresh.Main|accessibility", resolve());
    }
}
