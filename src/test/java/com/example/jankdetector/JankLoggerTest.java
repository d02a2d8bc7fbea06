/*
 * Checks that JankLogger appends one pipe-separated line per log call to a log file on external
 * storage, and that the file outlives each test run. A line holds a timestamp, the scene,
 * package/activity, verdict, probability, metric, method and audio flag. It also holds the raw QoE
 * and QoS strings and, when a QoE info is given, accuracy flags for its non-empty values. Only
 * lines appended after the count taken before logging are checked.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JankLoggerTest {
    static final File LOG = new File("/sdcard/com.example.jankdetector/jank.log");

    /**
     * The log is shared between runs: only lines after the first skip count.
     */
    static List<String> lines(int skip) throws Exception {
        // A missing file counts as empty, so the first run on a clean device still works.
        List<String> lines = LOG.exists() ? Files.readAllLines(LOG.toPath()) : List.of();
        // Math.min keeps subList in range if the file has fewer lines than skip, for example after
        // it was cleared; the result is then empty.
        return lines.subList(Math.min(skip, lines.size()), lines.size());
    }

    @Test
    public void writesOneLinePerSampleWithItsQoeFieldsAndTheirAccuracy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Lines from earlier runs are counted first so that only this test's two lines are
        // compared.
        int before = lines(0).size();
        SceneConfig scene = SceneConfig.load(context).get("aweme_live");
        JankLogger logger = new JankLogger(context);
        // Wi-Fi QoE 250 >= 200 and tx 3000 <= 5000 predict jank, rx 8000 does not; the app
        // QoE total "1" predicts it and the OS media "0" does not; "" has no accuracy field.
        QoeQosInfo qoe = new QoeQosInfo("250", "", "3000", "8000",
                new AppQoeValues("1", "", "0", "", ""));
        logger.log(scene, "com.ss.android.ugc.aweme", "Live",
                new JankResult(true, true, 0.5, 0.99, "ssim", "n"), qoe, true);
        logger.log(scene, "a", "B", new JankResult(true, false, 0, 0.5, "ssim", ""), null, false);

        List<String> added = lines(before);
        assertEquals(2, added.size());
        // "yyyy-MM-dd HH:mm:ss.SSS" is 10 + 1 + 12 = 23 characters, which is why both expected
        // strings start at substring(23).
        assertTrue(added.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|.*"));
        // Confidence 0.5 prints as 50.0% and metric 0.99 as 0.990000. The note field comes last.
        assertEquals("|aweme_live|com.ss.android.ugc.aweme/Live|isJank=1|jankProbability=50.0%"
                + "|metric=0.990000|method=ssim|audioPlaybackActive=true|wifiQoe=250|cellQoe="
                + "|txQosKbps=3000|rxQosKbps=8000|qoe=1|bytedanceAppQoe=|osMediaQoe=0|aiQoe="
                + "|l4NetQos=|wifiQoeAccurate=1|txQosKbpsAccurate=1|rxQosKbpsAccurate=0"
                + "|qoeAccurate=1|osMediaQoeAccurate=0|note=n", added.get(0).substring(23));
        // With null QoE every value field is empty and no accuracy field appears. An empty note
        // leaves the note field out entirely.
        assertEquals("|aweme_live|a/B|isJank=0|jankProbability=0.0%|metric=0.500000|method=ssim"
                + "|audioPlaybackActive=false|wifiQoe=|cellQoe=|txQosKbps=|rxQosKbps=|qoe="
                + "|bytedanceAppQoe=|osMediaQoe=|aiQoe=|l4NetQos=", added.get(1).substring(23));
    }
}
