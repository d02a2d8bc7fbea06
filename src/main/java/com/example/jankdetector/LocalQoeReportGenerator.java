/*
 * Builds per-session HTML reports that judge how well each network or app quality score predicts
 * recorded jank. generateAll loads a session's TestReport and samples from TestReportStore, clears
 * that session's report directory, writes a summary page, then writes one page per applicable
 * metric. Each sample is wrapped in a MetricRow holding the parsed score for one metric, and every
 * statistic is computed over those rows: confusion counts, event windows, quantiles, time bins,
 * score buckets, threshold sweeps and foreground groups. The JSON result replaces a token in an
 * asset HTML template, and the page is written to qoe_reports/<sessionId>/<metric>.html under the
 * app's files directory.
 */
package com.example.jankdetector;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalQoeReportGenerator {
    /**
     * Every occurrence of this token in the template is replaced with the report JSON.
     */
    private static final String TEMPLATE_TOKEN = "__REPORT_DATA_JSON__";
    static final String WIFI_QOE = "wifi_qoe";
    static final String CELL_QOE = "cell_qoe";
    static final String QOS = "qos";
    static final String QOE = "qoe";
    static final String BYTEDANCE_APP_QOE = "bytedance_app_qoe";
    static final String OS_MEDIA_QOE = "os_media_qoe";
    static final String AI_QOE = "ai_qoe";
    static final String L4NET_QOS = "l4net_qos";
    static final String SUMMARY = "summary";
    /**
     * The metrics considered for reports, in output order; SUMMARY is not in this list because it
     * is written separately.
     */
    private static final String[] REPORT_METRICS = {
            WIFI_QOE, CELL_QOE, QOS, QOE, BYTEDANCE_APP_QOE, OS_MEDIA_QOE, AI_QOE, L4NET_QOS
    };
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used through the
     * synchronized format method.
     */
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Length of each event window, measured from the first sample's timestamp.
     */
    private static final long EVENT_WINDOW_MS = 5_000L;
    /**
     * A direct prediction in the first 2 seconds of a window also marks the previous window as
     * predicted.
     */
    private static final long EVENT_PREDICTION_FORWARD_TOLERANCE_MS = 2_000L;

    private final Context context;
    private final TestReportStore store;

    LocalQoeReportGenerator(Context context, TestReportStore store) {
        // The application context is kept rather than the caller's context, and it supplies both
        // the files directory and the assets.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * If the session has no report, nothing is written and existing files are left alone.
     */
    void generateAll(long sessionId) throws Exception {
        TestReport report = store.getReport(sessionId);
        if (report == null) {
            return;
        }
        List<TestSample> samples = store.listSamples(sessionId, 0);
        File directory = new File(context.getFilesDir(), "qoe_reports/" + sessionId);
        // The whole session directory is wiped first, so a metric that is no longer applicable
        // leaves no stale page behind.
        deleteRecursively(directory);
        generateSummary(report, samples);
        for (String metric : REPORT_METRICS) {
            if (!isMetricApplicable(report, metric)) {
                continue;
            }
            generate(report, samples, metric);
        }
    }

    /**
     * Gives the same qoe_reports/<sessionId> directory that generateAll clears and deleteReports
     * removes.
     */
    File reportFile(long sessionId, String metric) {
        File directory = new File(context.getFilesDir(), "qoe_reports/" + sessionId);
        return new File(directory, metric + ".html");
    }

    void deleteReports(long sessionId) {
        deleteRecursively(new File(context.getFilesDir(), "qoe_reports/" + sessionId));
    }

    private void generateSummary(TestReport report, List<TestSample> samples) throws Exception {
        JSONArray metrics = new JSONArray();
        for (String metric : REPORT_METRICS) {
            if (!isMetricApplicable(report, metric)) {
                continue;
            }
            List<MetricRow> rows = new ArrayList<>();
            for (TestSample sample : samples) {
                rows.add(new MetricRow(sample, metric));
            }
            // Per-sample confusion at the metric's fixed report threshold; the event-window
            // version below counts 5-second windows instead of samples.
            Confusion confusion = confusion(rows, threshold(metric), metric);
            JSONObject item = new JSONObject();
            item.put("metric", label(metric));
            item.put("total", rows.size());
            item.put("available", availableCount(rows));
            item.put("available_rate", percentage(availableCount(rows), rows.size()));
            item.put("threshold", threshold(metric));
            confusion.writeTo(item);
            JSONObject event = new JSONObject();
            Confusion eventConfusion = eventWindowConfusion(rows, threshold(metric), metric);
            eventConfusion.writeTo(event);
            event.put("window_ms", EVENT_WINDOW_MS);
            event.put("prediction_forward_tolerance_ms", EVENT_PREDICTION_FORWARD_TOLERANCE_MS);
            item.put("event", event);
            metrics.put(item);
        }
        JSONObject data = new JSONObject();
        data.put("scene", report.sceneName);
        data.put("session_id", report.id);
        data.put("sample_count", report.sampleCount);
        data.put("jank_count", report.jankCount);
        data.put("jank_events", report.jankEventCount);
        data.put("jank_duration_ms", report.jankDurationMs);
        data.put("started_at", format(report.startedAt));
        // An endedAt of zero or less is written as JSON null rather than being formatted.
        data.put("ended_at", report.endedAt > 0L ? format(report.endedAt) : JSONObject.NULL);
        data.put("metrics", metrics);
        String template;
        try (InputStream input = context.getAssets().open("summary_report_template.html")) {
            // readAllBytes reads the whole asset, so the template is decoded as UTF-8 in a single
            // pass.
            template = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        writeHtml(reportFile(report.id, SUMMARY), template, data);
    }

    private void generate(TestReport report, List<TestSample> samples, String metric)
            throws Exception {
        JSONObject data = buildData(report, samples, metric);
        String template;
        try (InputStream input = context.getAssets().open("report_template.html")) {
            template = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        writeHtml(reportFile(report.id, metric), template, data);
    }

    private static void writeHtml(File output, String template, JSONObject data) throws Exception {
        // The JSON remains data; the script-close sequence must also remain data.
        String json = data.toString().replace("</", "<\\/");
        // The template is used as text; if it lacks the token, the page is written with no data.
        String html = template.replace(TEMPLATE_TOKEN, json);
        File parent = output.getParentFile();
        // The exception is thrown only if the parent is missing and mkdirs fails; an existing
        // directory is reused.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create report directory");
        }
        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject buildData(TestReport report, List<TestSample> samples, String metric)
            throws Exception {
        List<MetricRow> rows = new ArrayList<>();
        for (TestSample sample : samples) {
            rows.add(new MetricRow(sample, metric));
        }
        // Rows are sorted by sample time so that "first" and "last" are the earliest and latest
        // samples, and so time bins appear in chronological order.
        rows.sort(Comparator.comparingLong(row -> row.sample.sampledAt));
        double threshold = threshold(metric);
        Confusion confusion = confusion(rows, threshold, metric);
        JSONObject summary = new JSONObject();
        summary.put("scene", report.sceneName);
        summary.put("metric", label(metric));
        summary.put("metric_key", metric);
        summary.put("log", "APK 本地数据库 · 会话 #" + report.id);
        summary.put("start", "");
        summary.put("end", "");
        summary.put("first", rows.isEmpty() ? JSONObject.NULL : format(rows.get(0).sample.sampledAt));
        summary.put("last", rows.isEmpty() ? JSONObject.NULL : format(rows.get(rows.size() - 1).sample.sampledAt));
        summary.put("total", rows.size());
        summary.put("available", availableCount(rows));
        summary.put("available_rate", percentage(availableCount(rows), rows.size()));
        summary.put("jank", report.jankCount);
        // Uses the report's own counters rather than the rows, clamped at zero in case jankCount
        // exceeds sampleCount.
        summary.put("non_jank", Math.max(0, report.sampleCount - report.jankCount));
        summary.put("jank_events", report.jankEventCount);
        summary.put("jank_duration_ms", report.jankDurationMs);
        summary.put("jank_duration_seconds", report.jankDurationMs / 1000.0);
        summary.put("threshold", threshold);
        confusion.writeTo(summary);
        summary.put("score", scoreSummary(rows));

        JSONObject output = new JSONObject();
        output.put("summary", summary);
        output.put("scene_counts", new JSONObject().put(report.sceneName, rows.size()));
        output.put("time_bins", timeBins(rows, threshold, metric));
        output.put("distribution", distribution(rows, metric));
        output.put("threshold_sensitivity", sensitivity(rows, metric, threshold));
        output.put("foreground", foreground(rows, threshold, metric));
        return output;
    }

    /**
     * Quantiles of available scores for all rows, for jank rows only, and for non-jank rows only.
     */
    private static JSONObject scoreSummary(List<MetricRow> rows) throws Exception {
        List<Double> all = scores(rows, null);
        List<Double> jank = scores(rows, true);
        List<Double> normal = scores(rows, false);
        return new JSONObject()
                .put("all", quantiles(all))
                .put("jank", quantiles(jank))
                .put("non_jank", quantiles(normal));
    }

    private static JSONArray timeBins(List<MetricRow> rows, double threshold, String metric)
            throws Exception {
        Map<String, List<MetricRow>> bins = new LinkedHashMap<>();
        for (MetricRow row : rows) {
            String text = format(row.sample.sampledAt);
            // The formatted time is "yyyy-MM-dd HH:mm:ss.SSS", so characters 14 to 16 are the
            // minutes and characters 11 to 14 are the hour plus colon.
            int minute = Integer.parseInt(text.substring(14, 16));
            // Minutes are floored to a multiple of five, so 13:37 falls into bin "13:35" and 13:40
            // into bin "13:40".
            String key = text.substring(11, 14) + String.format(Locale.US, "%02d", (minute / 5) * 5);
            bins.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row);
        }
        JSONArray output = new JSONArray();
        for (Map.Entry<String, List<MetricRow>> entry : bins.entrySet()) {
            List<MetricRow> group = entry.getValue();
            JSONObject item = new JSONObject();
            item.put("bin", entry.getKey());
            item.put("n", group.size());
            item.put("jank", jankCount(group));
            item.put("avg_score", nullableAverage(group));
            confusion(group, threshold, metric).writeTo(item);
            output.put(item);
        }
        return output;
    }

    private static JSONArray distribution(List<MetricRow> rows, String metric) throws Exception {
        double[][] buckets;
        // App QoE scores are treated as 0 or 1, so each falls into its own bucket: 0 counts where
        // 0 <= score < 1, and 1 where 1 <= score < 2.
        if (isAppQoeMetric(metric)) {
            buckets = new double[][]{{0, 0}, {1, 1}};
        } else if (QOS.equals(metric)) {
            buckets = new double[][]{
                    {0, 4999}, {5000, 9999}, {10000, 49999}, {50000, 99999},
                    {100000, 199999}, {200000, 499999}, {500000, Double.MAX_VALUE}
            };
        } else {
            buckets = new double[][]{
                    {0, 49}, {50, 99}, {100, 149}, {150, 199}, {200, 299},
                    {300, 499}, {500, Double.MAX_VALUE}
            };
        }
        JSONArray output = new JSONArray();
        for (double[] bucket : buckets) {
            int total = 0;
            int jank = 0;
            for (MetricRow row : rows) {
                // Unavailable rows are skipped, so the totals across buckets can be smaller than
                // the row count.
                if (row.available && row.score >= bucket[0] && row.score < bucket[1] + 1) {
                    total++;
                    if (row.sample.jank) {
                        jank++;
                    }
                }
            }
            // A bucket runs up to the next one's lower bound, so a fractional score between two
            // labelled bounds still counts. The open top bucket is labelled with its lower bound
            // followed by "+".
            String label = bucket[1] == Double.MAX_VALUE
                    ? Math.round(bucket[0]) + "+ "
                    : Math.round(bucket[0]) + "-" + Math.round(bucket[1]);
            // non_jank is derived as total minus jank, so both always add up to the bucket total.
            output.put(new JSONObject()
                    .put("range", label)
                    .put("total", total)
                    .put("jank", jank)
                    .put("non_jank", total - jank));
        }
        return output;
    }

    /**
     * Sweeps a fixed list of thresholds for the metric and appends the current threshold only if
     * the list does not already hold it.
     */
    private static JSONArray sensitivity(List<MetricRow> rows, String metric, double current)
            throws Exception {
        double[] thresholds;
        if (isAppQoeMetric(metric)) {
            thresholds = new double[]{0, 0.5, 1};
        } else if (QOS.equals(metric)) {
            thresholds = new double[]{0, 1000, 3000, 5000, 10000, 50000, 100000, 200000, 500000};
        } else {
            thresholds = new double[]{0, 50, 100, 150, 200, 250, 300, 400, 500, 600, 700};
        }
        JSONArray output = new JSONArray();
        boolean currentIncluded = false;
        for (double value : thresholds) {
            output.put(confusion(rows, value, metric).toJson(value));
            // An exact double comparison; it works because threshold() returns 5000, 0.5 or 200,
            // each of which appears literally in the matching list.
            currentIncluded |= value == current;
        }
        if (!currentIncluded) {
            output.put(confusion(rows, current, metric).toJson(current));
        }
        return output;
    }

    private static JSONArray foreground(List<MetricRow> rows, double threshold, String metric)
            throws Exception {
        Map<String, List<MetricRow>> grouped = new LinkedHashMap<>();
        for (MetricRow row : rows) {
            grouped.computeIfAbsent(row.sample.foreground, ignored -> new ArrayList<>()).add(row);
        }
        List<Map.Entry<String, List<MetricRow>>> entries = new ArrayList<>(grouped.entrySet());
        // Groups are ordered by size, largest first; List.sort is stable, so groups of equal size
        // keep the order in which they first appeared.
        entries.sort((first, second) -> Integer.compare(second.getValue().size(), first.getValue().size()));
        JSONArray output = new JSONArray();
        for (Map.Entry<String, List<MetricRow>> entry : entries) {
            List<MetricRow> group = entry.getValue();
            JSONObject item = new JSONObject();
            item.put("foreground", entry.getKey());
            item.put("n", group.size());
            item.put("jank", jankCount(group));
            item.put("avg_score", nullableAverage(group));
            confusion(group, threshold, metric).writeTo(item);
            output.put(item);
        }
        return output;
    }

    /**
     * Counts only available rows, so tp + fp + tn + fn equals availableCount(rows).
     */
    private static Confusion confusion(List<MetricRow> rows, double threshold, String metric) {
        Confusion output = new Confusion();
        for (MetricRow row : rows) {
            if (!row.available) {
                continue;
            }
            // A row is a true positive when the score predicts jank and the sample really was
            // jank; the other three outcomes follow from the same two flags.
            boolean predicted = predictsJank(metric, row.score, threshold);
            if (predicted && row.sample.jank) {
                output.tp++;
            } else if (predicted) {
                output.fp++;
            } else if (row.sample.jank) {
                output.fn++;
            } else {
                output.tn++;
            }
        }
        return output;
    }

    private static Confusion eventWindowConfusion(List<MetricRow> source, double threshold,
                                                  String metric) {
        // Works on a sorted copy so the caller's list order is untouched; the summary path passes
        // unsorted rows.
        List<MetricRow> rows = new ArrayList<>(source);
        rows.sort(Comparator.comparingLong(row -> row.sample.sampledAt));
        Confusion output = new Confusion();
        if (rows.isEmpty()) {
            return output;
        }
        long first = rows.get(0).sample.sampledAt;
        long last = rows.get(rows.size() - 1).sample.sampledAt;
        // Window count covers the span from the first to the last sample; for example, samples at
        // 0 ms and 12000 ms give 12000 / 5000 + 1 = 3 windows.
        int count = (int) ((last - first) / EVENT_WINDOW_MS) + 1;
        boolean[] actual = new boolean[count];
        boolean[] predicted = new boolean[count];
        for (MetricRow row : rows) {
            long offset = row.sample.sampledAt - first;
            int index = (int) (offset / EVENT_WINDOW_MS);
            if (index < 0 || index >= count) {
                continue;
            }
            // A window is actually jank if any sample in it is jank, whether or not that sample's
            // score is available.
            if (row.sample.jank) {
                actual[index] = true;
            }
            boolean directPrediction = row.available && predictsJank(metric, row.score, threshold);
            if (!directPrediction) {
                continue;
            }
            predicted[index] = true;
            // With a sample at offset 10500 ms: index is 2 and indexStart is 10000, and 10500 <
            // 12000, so window 1 is also marked as predicted.
            long indexStart = index * EVENT_WINDOW_MS;
            if (index > 0 && offset < indexStart + EVENT_PREDICTION_FORWARD_TOLERANCE_MS) {
                predicted[index - 1] = true;
            }
        }
        // Each window is classified once, so the four counts add up to the window count and not to
        // the sample count.
        for (int index = 0; index < count; index++) {
            if (actual[index] && predicted[index]) {
                output.tp++;
            } else if (predicted[index]) {
                output.fp++;
            } else if (actual[index]) {
                output.fn++;
            } else {
                output.tn++;
            }
        }
        return output;
    }

    /**
     * A null jank argument selects every available row; true or false keeps only rows whose jank
     * flag matches.
     */
    private static List<Double> scores(List<MetricRow> rows, Boolean jank) {
        List<Double> output = new ArrayList<>();
        for (MetricRow row : rows) {
            if (row.available && (jank == null || row.sample.jank == jank)) {
                output.add(row.score);
            }
        }
        return output;
    }

    private static JSONObject quantiles(List<Double> values) throws Exception {
        JSONObject output = new JSONObject();
        if (values.isEmpty()) {
            return output;
        }
        // Sorting in place is fine here because scores() always returns a fresh list.
        Collections.sort(values);
        output.put("min", values.get(0));
        output.put("p25", percentile(values, 0.25));
        output.put("median", percentile(values, 0.50));
        // orElse is never reached, because an empty list has already returned an empty object.
        output.put("avg", values.stream().mapToDouble(value -> value).average().orElse(0));
        output.put("p75", percentile(values, 0.75));
        output.put("max", values.get(values.size() - 1));
        return output;
    }

    /**
     * Linear interpolation between closest ranks; for [1, 2, 3, 4] at 0.25 the position is 0.75,
     * giving 1 + (2 - 1) * 0.75 = 1.75.
     */
    private static double percentile(List<Double> values, double percentile) {
        if (values.size() == 1) {
            return values.get(0);
        }
        double position = (values.size() - 1) * percentile;
        int lower = (int) Math.floor(position);
        int upper = (int) Math.ceil(position);
        if (lower == upper) {
            return values.get(lower);
        }
        return values.get(lower)
                + (values.get(upper) - values.get(lower)) * (position - lower);
    }

    private static Object nullableAverage(List<MetricRow> rows) {
        double total = 0;
        int count = 0;
        for (MetricRow row : rows) {
            if (row.available) {
                total += row.score;
                count++;
            }
        }
        // The mean is rounded to two decimals; for example, 123.456 becomes 123.46, and a group
        // with no available score gives JSON null.
        return count == 0 ? JSONObject.NULL : Math.round(total / count * 100.0) / 100.0;
    }

    private static int availableCount(List<MetricRow> rows) {
        int count = 0;
        for (MetricRow row : rows) {
            if (row.available) {
                count++;
            }
        }
        return count;
    }

    private static int jankCount(List<MetricRow> rows) {
        int count = 0;
        for (MetricRow row : rows) {
            if (row.sample.jank) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gives a percentage rounded to two decimals, so 1 of 3 gives round(3333.33) / 100 = 33.33; a
     * zero denominator gives JSON null.
     */
    private static Object percentage(int numerator, int denominator) {
        return denominator == 0
                ? JSONObject.NULL
                : Math.round(numerator * 10_000.0 / denominator) / 100.0;
    }

    private static String label(String metric) {
        if (WIFI_QOE.equals(metric)) {
            return "WIFI QoE";
        }
        if (CELL_QOE.equals(metric)) {
            return "Cell QoE";
        }
        if (QOE.equals(metric)) {
            return "QOE";
        }
        if (BYTEDANCE_APP_QOE.equals(metric)) {
            return "BYTEDANCE_APP_QOE";
        }
        if (OS_MEDIA_QOE.equals(metric)) {
            return "OS_MEDIA_QOE";
        }
        if (AI_QOE.equals(metric)) {
            return "AI_QOE";
        }
        if (L4NET_QOS.equals(metric)) {
            return "L4Net_QOS";
        }
        // QOS and any unrecognised key both fall through to this label.
        return "QoS";
    }

    private static double threshold(String metric) {
        // QOS uses 5000, the app QoE metrics use 0.5, and WIFI_QOE and CELL_QOE use 200.
        return QOS.equals(metric) ? 5000 : (isAppQoeMetric(metric) ? 0.5 : 200);
    }

    /**
     * The metric's own rule at its report threshold, as the jank log's accuracy fields apply it.
     */
    static boolean predictsJank(String metric, double score) {
        return predictsJank(metric, score, threshold(metric));
    }

    private static boolean predictsJank(String metric, double score, double threshold) {
        // For QOS a low score predicts jank (4000 <= 5000 is jank); for every other metric a high
        // score does (250 >= 200 is jank).
        return QOS.equals(metric) ? score <= threshold : score >= threshold;
    }

    private static boolean isAppQoeMetric(String metric) {
        return QOE.equals(metric)
                || BYTEDANCE_APP_QOE.equals(metric)
                || OS_MEDIA_QOE.equals(metric)
                || AI_QOE.equals(metric)
                || L4NET_QOS.equals(metric);
    }

    /**
     * Only the two app-source metrics depend on the report: both require business type "live", and
     * BYTEDANCE_APP_QOE also requires one specific package name; every other metric always
     * applies.
     */
    static boolean isMetricApplicable(TestReport report, String metric) {
        if (report == null) {
            return false;
        }
        boolean live = "live".equals(report.businessType);
        if (BYTEDANCE_APP_QOE.equals(metric)) {
            return live && "com.ss.android.ugc.aweme".equals(report.packageName);
        }
        if (OS_MEDIA_QOE.equals(metric)) {
            return live;
        }
        return true;
    }

    /**
     * Synchronized because TIME_FORMAT is shared across calls.
     */
    private static synchronized String format(long time) {
        return TIME_FORMAT.format(time);
    }

    /**
     * Removes every "%" before parsing, so "85%" gives 85.0; blank or unparseable text gives null,
     * which MetricRow treats as unavailable.
     */
    static Double number(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value.replace("%", "").trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Maps missing or unparseable text to 0.0 rather than null.
     */
    private static double sourceNumber(String value) {
        Double number = number(value);
        return number == null ? 0.0 : number;
    }

    /**
     * Children are deleted first, because File.delete fails on a directory that is not empty;
     * failures to delete are ignored.
     */
    private static void deleteRecursively(File target) {
        if (!target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        target.delete();
    }

    /**
     * Pairs a sample with its parsed score for a single metric; available records whether that
     * score could be parsed.
     */
    private static final class MetricRow {
        final TestSample sample;
        final boolean available;
        final double score;

        MetricRow(TestSample sample, String metric) {
            this.sample = sample;
            Double value;
            if (WIFI_QOE.equals(metric)) {
                value = number(sample.wifiQoe);
            } else if (CELL_QOE.equals(metric)) {
                value = number(sample.cellQoe);
            } else if (QOS.equals(metric)) {
                Double tx = number(sample.txQos);
                Double rx = number(sample.rxQos);
                // QOS uses the lower of the tx and rx values, so tx 8000 and rx 3000 give 3000; if
                // either value is missing, the row is unavailable.
                value = tx == null || rx == null ? null : Math.min(tx, rx);
            } else if (QOE.equals(metric)) {
                value = number(sample.qoe);
            } else if (BYTEDANCE_APP_QOE.equals(metric)) {
                // Because sourceNumber never returns null, rows for the four source-backed metrics
                // are always available, with missing values scored as 0.
                value = sourceNumber(sample.bytedanceAppQoe);
            } else if (OS_MEDIA_QOE.equals(metric)) {
                value = sourceNumber(sample.osMediaQoe);
            } else if (AI_QOE.equals(metric)) {
                value = sourceNumber(sample.aiQoe);
            } else {
                value = sourceNumber(sample.l4NetQos);
            }
            available = value != null;
            // An unavailable row still stores a score of 0.0, but every consumer checks available
            // before using it.
            score = value == null ? 0.0 : value;
        }
    }

    /**
     * Confusion counts, where a positive means jank is predicted or actually occurred.
     */
    private static final class Confusion {
        int tp;
        int fp;
        int tn;
        int fn;

        void writeTo(JSONObject output) throws Exception {
            output.put("tp", tp);
            output.put("fp", fp);
            output.put("tn", tn);
            output.put("fn", fn);
            // Every rate goes through percentage, so a rate whose denominator is zero is written
            // as JSON null instead of dividing by zero.
            output.put("accuracy", percentage(tp + tn, tp + fp + tn + fn));
            output.put("precision", percentage(tp, tp + fp));
            output.put("recall", percentage(tp, tp + fn));
            output.put("specificity", percentage(tn, tn + fp));
            // F1 is computed as 2tp / (2tp + fp + fn), which equals the harmonic mean of precision
            // and recall.
            output.put("f1", percentage(tp * 2, tp * 2 + fp + fn));
        }

        /**
         * Builds one row of the threshold sweep: the threshold tried, followed by the same fields
         * that writeTo adds.
         */
        JSONObject toJson(double threshold) throws Exception {
            JSONObject output = new JSONObject().put("threshold", threshold);
            writeTo(output);
            return output;
        }
    }
}
