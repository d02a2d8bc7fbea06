package com.example.jankdetector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Foreground service that keeps the process running while JankAccessibilityService is listed as
 * enabled in system settings. It stops itself once it is no longer listed.
 */
public class AccessibilityKeepAliveService extends Service {
    private static final String TAG = "AccessibilityKeepAlive";
    static final String CHANNEL_ID = "jank_accessibility";
    private static final int NOTIFICATION_ID = 1002;
    /**
     * Interval between settings checks: 30000 ms, i.e. 30 s.
     */
    private static final long CHECK_INTERVAL_MS = 30000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable enabledCheck = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper and reposts itself. The chain ends here or when onDestroy
            // removes pending callbacks.
            if (!isAccessibilityEnabled()) {
                Log.i(TAG, "accessibility disabled; stopping keep-alive service");
                stopSelf();
                return;
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };
    private PowerManager.WakeLock wakeLock;

    static void start(Context context) {
        Intent intent = new Intent(context, AccessibilityKeepAliveService.class);
        // A service started this way must call startForeground soon after it starts, which
        // onCreate does before any other work.
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        startForeground(NOTIFICATION_ID, notification());
        acquireWakeLock();
        handler.post(enabledCheck);
        Log.i(TAG, "accessibility keep-alive service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, and onCreate repeats the channel,
        // wake lock and check setup.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the pending enabledCheck so it cannot repost itself after destruction.
        handler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true);
        Log.i(TAG, "accessibility keep-alive service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isAccessibilityEnabled() {
        String enabled = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A missing or empty setting means no accessibility service is enabled.
        if (enabled == null || enabled.isEmpty()) return false;

        ComponentName component = new ComponentName(this, JankAccessibilityService.class);
        // The setting is a colon-separated list of component names. Both the full and short forms
        // are matched, ignoring case.
        String[] services = enabled.split(":");
        for (String value : services) {
            if (component.flattenToString().equalsIgnoreCase(value)
                    || component.flattenToShortString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "卡顿检测自动操作",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = manager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":accessibility");
        // Not reference-counted, so the single release in onDestroy frees it whatever the number
        // of acquire calls.
        wakeLock.setReferenceCounted(false);
        // No timeout: the CPU stays awake until onDestroy releases the lock.
        wakeLock.acquire();
    }

    private Notification notification() {
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("卡顿检测自动操作")
                .setContentText("无障碍服务保持连接中")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true)
                .build();
    }
}
