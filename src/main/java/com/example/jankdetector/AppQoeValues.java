package com.example.jankdetector;

/**
 * Immutable snapshot. Each field is "1", "0", or "" when nothing was reported, and every change
 * returns a new instance.
 */
final class AppQoeValues {
    static final AppQoeValues EMPTY = new AppQoeValues("", "", "", "", "");

    final String qoe;
    final String bytedanceAppQoe;
    final String osMediaQoe;
    final String aiQoe;
    final String l4NetQos;

    AppQoeValues(String qoe, String bytedanceAppQoe, String osMediaQoe, String aiQoe, String l4NetQos) {
        this.qoe = qoe;
        this.bytedanceAppQoe = bytedanceAppQoe;
        this.osMediaQoe = osMediaQoe;
        this.aiQoe = aiQoe;
        this.l4NetQos = l4NetQos;
    }

    /**
     * Source 0 sets only the total. Otherwise each set bit is updated: source 5 (1|4) with true
     * sets bytedanceAppQoe and aiQoe to "1" and leaves qoe unchanged.
     */
    AppQoeValues withResult(int source, boolean result) {
        String value = result ? "1" : "0";
        if (source == 0) return new AppQoeValues(value, bytedanceAppQoe, osMediaQoe, aiQoe, l4NetQos);
        return new AppQoeValues(
                qoe,
                hasSource(source, 1) ? value : bytedanceAppQoe,
                hasSource(source, 2) ? value : osMediaQoe,
                hasSource(source, 4) ? value : aiQoe,
                hasSource(source, 8) ? value : l4NetQos
        );
    }

    /**
     * Fills the total only when no callback supplied one and the fallback is non-empty.
     */
    AppQoeValues withTotalFallback(String totalQoe) {
        if (!qoe.isEmpty() || totalQoe == null || totalQoe.isEmpty()) return this;
        return new AppQoeValues(totalQoe, bytedanceAppQoe, osMediaQoe, aiQoe, l4NetQos);
    }

    /**
     * Unless the total is "1", every reported source becomes "0". Unreported sources stay "".
     */
    AppQoeValues gateSourceJankByTotalQoe() {
        if ("1".equals(qoe)) return this;
        return new AppQoeValues(
                qoe,
                forceNormal(bytedanceAppQoe),
                forceNormal(osMediaQoe),
                forceNormal(aiQoe),
                forceNormal(l4NetQos)
        );
    }

    private static String forceNormal(String value) {
        return value == null || value.isEmpty() ? "" : "0";
    }

    private static boolean hasSource(int source, int mask) {
        return (source & mask) == mask;
    }
}
