/*
 * Checks the keep-alive service's lifecycle under Robolectric. Once created, the service must run
 * in the foreground with notification id 1002, hold a wake lock and ask to be restarted. It must
 * keep running while the jank service is listed in the secure accessibility setting, stop itself
 * once that entry is gone, and release the wake lock on destroy.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityKeepAliveServiceTest {
    @Test
    public void keepsRunningWhileEnabledAndStopsOnceDisabled() {
        Application app = RuntimeEnvironment.getApplication();
        // The setting is a colon-separated list. Putting another entry first means the service has
        // to find its own component inside the list rather than match the whole value.
        String enabled = "com.other/.Service:"
                + new ComponentName(app, JankAccessibilityService.class).flattenToShortString();
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        ServiceController<AccessibilityKeepAliveService> controller =
                Robolectric.buildService(AccessibilityKeepAliveService.class).create();
        AccessibilityKeepAliveService service = controller.get();
        assertEquals(1002, shadowOf(service).getLastForegroundNotificationId());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Calls onStartCommand directly with a null intent, as the system does when it restarts a
        // sticky service.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        // Thirty seconds of main-looper time pass while the service is still listed, so it must
        // not stop itself yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shadowOf(service).isStoppedBySelf());
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Service");
        // With only the other entry left, another 30 seconds must be enough for the service to
        // notice and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        // The wake lock was taken on create and must be released by destroy.
        assertFalse(wakeLock.isHeld());
    }
}
