/*
 * Tests LocalQoeReportGenerator, which turns a stored session's samples into HTML pages in one
 * folder per session. Each page embeds its figures as JSON in a script tag with id "report-data",
 * and data pulls that JSON back out for the asserts. The test checks which pages a live and a
 * browse session get, and that an unknown session id leaves no folder. It also checks the
 * confusion counts for QoS and one app QoE source, that text breaking out of the script tag
 * survives, and that deleting one session's reports leaves the others.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalQoeReportGeneratorTest {
    private static final String DATA_START = "<script type=\"application/json\" id=\"report-data\">";

    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject data(File page) throws Exception {
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        // The JSON is taken up to the first "</script>" after the opening tag. A sample foreground
        // containing that text, as at 221, would cut it short unless the page escapes it, and the
        // assert at 263 checks exactly that.
        int start = html.indexOf(DATA_START) + DATA_START.length();
        return new JSONObject(html.substring(start, html.indexOf("</script>", start)));
    }

    @Test
    public void writesSummaryAndApplicablePagesFromStoredSamples() throws Exception {
        Map<String, SceneConfig> scenes = SceneConfig.load(context);
        // The store is closed by try-with-resources after the generator has used it.
        try (TestReportStore store = new TestReportStore(context)) {
            LocalQoeReportGenerator generator = new LocalQoeReportGenerator(context, store);
            long live = store.createSession(scenes.get("aweme_live"), 1, 0, "room", false);
            long browse = store.createSession(scenes.get("aweme_feed"), 1, 5, "", false);
            // The first two values of AppQoeValues are qoe and bytedanceAppQoe, matching the field
            // order in the jank log, so this sample has both set to "1".
            AppQoeValues jankQoe = new AppQoeValues("1", "1", "", "", "");
            store.addSample(live, "a/</script>", TestReportStoreTest.result(true),
                    new QoeQosInfo("", "", "3000", "9000", jankQoe), 500);
            store.addSample(live, "a/B", TestReportStoreTest.result(false),
                    new QoeQosInfo("", "", "8000", "9000", AppQoeValues.EMPTY), 500);
            // The third sample is jank with no QoE or QoS values at all.
            store.addSample(live, "a/B", TestReportStoreTest.result(true), QoeQosInfo.EMPTY, 500);
            store.finishSession(live, TestReportStore.STATUS_COMPLETED, "");

            generator.generateAll(live);
            generator.generateAll(browse);
            // Session 99 was never created, and the assert at 243 shows no folder is written for
            // it.
            generator.generateAll(99);

            File liveDir = generator.reportFile(live, LocalQoeReportGenerator.SUMMARY)
                    .getParentFile();
            String[] livePages = liveDir.list();
            Arrays.sort(livePages);
            assertEquals(Arrays.asList("ai_qoe.html", "bytedance_app_qoe.html", "cell_qoe.html",
                    "l4net_qos.html", "os_media_qoe.html", "qoe.html", "qos.html", "summary.html",
                    "wifi_qoe.html"), Arrays.asList(livePages));
            // The two live-only metrics are left out of a browse session.
            assertEquals(7, generator.reportFile(browse, LocalQoeReportGenerator.SUMMARY)
                    .getParentFile().list().length);
            assertFalse(generator.reportFile(browse, LocalQoeReportGenerator.OS_MEDIA_QOE).exists());
            assertFalse(generator.reportFile(99, LocalQoeReportGenerator.SUMMARY).exists());

            JSONObject summary = data(generator.reportFile(live, LocalQoeReportGenerator.SUMMARY));
            assertEquals(3, summary.getInt("sample_count"));
            assertEquals(2, summary.getInt("jank_events"));
            // Nine pages minus the summary leave the 8 metric entries.
            assertEquals(8, summary.getJSONArray("metrics").length());

            // QoS: the worse direction at or below 5000 kbps predicts jank; no value, no row.
            JSONObject qos = data(generator.reportFile(live, LocalQoeReportGenerator.QOS))
                    .getJSONObject("summary");
            // Sample 1 has min(3000, 9000) = 3000 <= 5000, so it predicts jank and is jank: tp.
            // Sample 2 has 8000, so no jank is predicted and none happens: tn. Sample 3 has no
            // values and is skipped, giving 2 rows.
            assertEquals(2, qos.getInt("available"));
            assertEquals(1, qos.getInt("tp"));
            assertEquals(1, qos.getInt("tn"));
            assertEquals(0, qos.getInt("fp") + qos.getInt("fn"));
            // App QoE: a missing source value counts as 0, so every row is available.
            JSONObject bytedance = data(generator.reportFile(live,
                    LocalQoeReportGenerator.BYTEDANCE_APP_QOE)).getJSONObject("summary");
            // Sample 1 gives "1" with jank (tp) and sample 2 counts as 0 without jank (tn). Sample
            // 3 counts as 0 although it is jank, giving the single fn.
            assertEquals(3, bytedance.getInt("available"));
            assertEquals(1, bytedance.getInt("fn"));
            JSONObject qosPage = data(generator.reportFile(live, LocalQoeReportGenerator.QOS));
            assertEquals("a/</script>", qosPage.getJSONArray("foreground").getJSONObject(1)
                    .getString("foreground"));

            // The whole live folder is removed, while the browse session's pages are left in
            // place.
            generator.deleteReports(live);
            assertFalse(liveDir.exists());
            assertTrue(generator.reportFile(browse, LocalQoeReportGenerator.SUMMARY).exists());
        }
    }
}
