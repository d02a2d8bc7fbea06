package com.example.jankdetector;

import java.util.Locale;

final class ForegroundFilters {
    private ForegroundFilters() {
    }

    /**
     * Empty packages, system UI or "android", and input method windows are never taken as the
     * foreground app.
     */
    static boolean shouldIgnoreForegroundSource(String packageName, String activity) {
        String normalizedPackage = clean(packageName);
        String normalizedActivity = clean(activity);
        return normalizedPackage.isEmpty()
                || isSystemUiPackage(normalizedPackage)
                || isInputMethodWindow(normalizedActivity);
    }

    static boolean isUsableForeground(ForegroundInfo info) {
        return info != null
                && !info.isEmpty()
                && !shouldIgnoreForegroundSource(info.packageName, info.activity);
    }

    private static boolean isSystemUiPackage(String packageName) {
        // Case-insensitive. Any package containing "systemui" matches.
        String normalized = clean(packageName).toLowerCase(Locale.US);
        return "android".equals(normalized)
                || "com.android.systemui".equals(normalized)
                || normalized.contains("systemui");
    }

    private static boolean isInputMethodWindow(String activity) {
        // Matched by substring of the activity class name, ignoring case.
        String normalized = clean(activity).toLowerCase(Locale.US);
        return normalized.contains("inputmethodservice")
                || normalized.contains("softinputwindow");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
