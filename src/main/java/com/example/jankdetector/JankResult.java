/*
 * Immutable outcome of analyzing one frame pair. An inactive result means a detector gave no
 * verdict, and the analyzer then falls back to SSIM while keeping its note.
 */
package com.example.jankdetector;

final class JankResult {
    final boolean active;
    final boolean jank;
    final double confidence;
    final double metric;
    final String method;
    final String note;

    JankResult(boolean active, boolean jank, double confidence, double metric, String method, String note) {
        this.active = active;
        this.jank = jank;
        this.confidence = confidence;
        this.metric = metric;
        this.method = method;
        this.note = note;
    }

    static JankResult inactive(String method, String note) {
        return new JankResult(false, false, 0.0, 0.0, method, note);
    }
}
