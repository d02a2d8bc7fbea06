package com.example.jankdetector;

/**
 * QoE and QoS values at the moment of one sample, as text. "" means the value is unknown. Each
 * sample stores all nine, and the jank log writes them with whether each one predicted the
 * frame's verdict.
 */
final class QoeQosInfo {
    static final QoeQosInfo EMPTY = new QoeQosInfo("", "", "", "", AppQoeValues.EMPTY);

    final String wifiQoeScore;
    final String cellQoeScore;
    final String txQosKbps;
    final String rxQosKbps;
    final String qoe;
    final String bytedanceAppQoe;
    final String osMediaQoe;
    final String aiQoe;
    final String l4NetQos;

    QoeQosInfo(String wifiQoeScore, String cellQoeScore, String txQosKbps, String rxQosKbps,
            AppQoeValues appQoe) {
        this.wifiQoeScore = clean(wifiQoeScore);
        this.cellQoeScore = clean(cellQoeScore);
        this.txQosKbps = clean(txQosKbps);
        this.rxQosKbps = clean(rxQosKbps);
        this.qoe = clean(appQoe.qoe);
        this.bytedanceAppQoe = clean(appQoe.bytedanceAppQoe);
        this.osMediaQoe = clean(appQoe.osMediaQoe);
        this.aiQoe = clean(appQoe.aiQoe);
        this.l4NetQos = clean(appQoe.l4NetQos);
    }

    /**
     * Every field, unknown ones included, as "|key=value".
     */
    String logFields() {
        StringBuilder builder = new StringBuilder();
        for (String[] field : fields()) {
            builder.append('|').append(field[0]).append('=').append(field[1]);
        }
        return builder.toString();
    }

    /**
     * For each field with a numeric value, "|keyAccurate=1" when the report's rule for its metric
     * agrees with the frame's verdict and "|keyAccurate=0" when it does not.
     */
    String accuracyFields(boolean jank) {
        StringBuilder builder = new StringBuilder();
        for (String[] field : fields()) {
            Double score = LocalQoeReportGenerator.number(field[1]);
            if (score == null) {
                continue;
            }
            boolean agrees = LocalQoeReportGenerator.predictsJank(field[2], score) == jank;
            builder.append('|').append(field[0]).append("Accurate=").append(agrees ? "1" : "0");
        }
        return builder.toString();
    }

    /**
     * Log key, value and report metric of each field, in log order.
     */
    private String[][] fields() {
        return new String[][]{
                {"wifiQoe", wifiQoeScore, LocalQoeReportGenerator.WIFI_QOE},
                {"cellQoe", cellQoeScore, LocalQoeReportGenerator.CELL_QOE},
                {"txQosKbps", txQosKbps, LocalQoeReportGenerator.QOS},
                {"rxQosKbps", rxQosKbps, LocalQoeReportGenerator.QOS},
                {"qoe", qoe, LocalQoeReportGenerator.QOE},
                {"bytedanceAppQoe", bytedanceAppQoe, LocalQoeReportGenerator.BYTEDANCE_APP_QOE},
                {"osMediaQoe", osMediaQoe, LocalQoeReportGenerator.OS_MEDIA_QOE},
                {"aiQoe", aiQoe, LocalQoeReportGenerator.AI_QOE},
                {"l4NetQos", l4NetQos, LocalQoeReportGenerator.L4NET_QOS},
        };
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
