/*
 * Appends one pipe-separated line per analyzed frame pair to a fixed log file. Each line holds the
 * scene, the package and class name, the jank result, the audio state and the QoE/QoS fields. The
 * directory is checked when the logger is built and again before each write. If the directory or
 * the file cannot be used, the line is dropped with a warning instead of an exception.
 */
package com.example.jankdetector;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class JankLogger {
    private static final String LOG_DIR = "/sdcard/com.example.jankdetector";
    private static final String LOG_FILE = "jank.log";
    private static final String TAG = "JankLogger";
    private final File dir;
    private final SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    JankLogger(Context context) {
        this.dir = new File(LOG_DIR);
        ensureLogDir();
    }

    /**
     * Returns true only when the path ends up as a directory; a false mkdirs is tolerated if the
     * directory exists by the recheck.
     */
    private boolean ensureLogDir() {
        if (!this.dir.exists()) {
            boolean created = this.dir.mkdirs();
            if (!created && !this.dir.exists()) {
                Log.w(TAG, "Failed to create log dir: " + this.dir.getAbsolutePath());
                return false;
            }
        }
        return this.dir.isDirectory();
    }

    /**
     * Synchronized so lines from different callers do not interleave and the SimpleDateFormat,
     * which is not thread-safe, is used by one thread at a time.
     */
    synchronized void log(SceneConfig scene, String packageName, String className, JankResult result, QoeQosInfo qoeQos, boolean audioPlaybackActive) {
        Date now = new Date();
        File file = new File(this.dir, LOG_FILE);
        String jankLabel = result.jank ? "1" : "0";
        // A null QoE/QoS argument becomes the EMPTY instance so the line can still be built.
        QoeQosInfo qos = qoeQos == null ? QoeQosInfo.EMPTY : qoeQos;
        // Confidence is written as a percentage with one decimal, so 0.5 becomes "50.0%", and the
        // note field is added only when it is non-empty.
        String line = tsFormat.format(now)
                + "|"
                + scene.sceneName()
                + "|"
                + packageName
                + "/"
                + className
                + "|isJank="
                + jankLabel
                + "|jankProbability="
                + String.format(Locale.US, "%.1f%%", result.confidence * 100.0)
                + "|metric="
                + String.format(Locale.US, "%.6f", result.metric)
                + "|method="
                + result.method
                + "|audioPlaybackActive="
                + audioPlaybackActive
                + qos.logFields()
                + qos.accuracyFields(result.jank)
                + ((result.note == null || result.note.isEmpty()) ? "" : "|note=" + result.note)
                + "\n";
        if (!ensureLogDir()) {
            return;
        }
        // The file is opened for appending and closed after each line by try-with-resources.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w(TAG, "Failed to write log: " + file.getAbsolutePath(), e);
        }
    }
}
