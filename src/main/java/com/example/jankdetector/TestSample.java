/*
 * Holds one row of test_sample as read back by TestReportStore.listSamples, newest first. Every
 * field is final and set once by the constructor, whose parameters follow the table's column
 * order. The string fields come from NOT NULL columns, so they carry empty strings rather than
 * null for readings the caller left out.
 */
package com.example.jankdetector;

final class TestSample {
    final long sampledAt;
    final boolean jank;
    final double confidence;
    final double metric;
    final String method;
    final String foreground;
    final String wifiQoe;
    final String cellQoe;
    final String txQos;
    final String rxQos;
    final String qoe;
    final String bytedanceAppQoe;
    final String osMediaQoe;
    final String aiQoe;
    final String l4NetQos;
    final String note;

    TestSample(long sampledAt, boolean jank, double confidence, double metric, String method,
            String foreground, String wifiQoe, String cellQoe, String txQos, String rxQos,
            String qoe, String bytedanceAppQoe, String osMediaQoe, String aiQoe,
            String l4NetQos, String note) {
        this.sampledAt = sampledAt;
        this.jank = jank;
        this.confidence = confidence;
        this.metric = metric;
        this.method = method;
        this.foreground = foreground;
        this.wifiQoe = wifiQoe;
        this.cellQoe = cellQoe;
        this.txQos = txQos;
        this.rxQos = rxQos;
        this.qoe = qoe;
        this.bytedanceAppQoe = bytedanceAppQoe;
        this.osMediaQoe = osMediaQoe;
        this.aiQoe = aiQoe;
        this.l4NetQos = l4NetQos;
        this.note = note;
    }
}
