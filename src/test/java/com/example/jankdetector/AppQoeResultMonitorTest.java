/*
 * Tests AppQoeResultMonitor against a QoE service published through QoeServiceManagerShadow. It
 * covers the status strings for a missing service, a refusal, a registered callback, binder death
 * and the idle state. It also checks that per-source results are kept only for the watched package
 * and are handed out once each, and that AppQoeValues fills in a missing total and gates the
 * source values by it.
 */
package com.example.jankdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QoeServiceManagerShadow.class)
public class AppQoeResultMonitorTest {
    private static final String APP = "com.ss.android.ugc.aweme";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Joins the five fields with '|', so an empty field shows as nothing between bars. For
     * example, "1||||" means only the total is set.
     */
    private static String values(AppQoeValues values) {
        return values.qoe + "|" + values.bytedanceAppQoe + "|" + values.osMediaQoe + "|"
                + values.aiQoe + "|" + values.l4NetQos;
    }

    @Test
    public void registersAndCollectsResultsPerSourceUntilStopped() throws Exception {
        // Robolectric runs no resetter of a shadow of the project's own.
        QoeServiceManagerShadow.reset();
        AppQoeResultMonitor monitor = new AppQoeResultMonitor(context);
        // Nothing is published yet, so start cannot reach a service.
        monitor.start(APP);
        assertEquals("service_unavailable", monitor.status());

        // Published under this app's own package, which the service accepts; the second test
        // publishes under another package and is refused.
        QoeReportServiceStandIn service = QoeReportServiceStandIn.publish(context.getPackageName());
        monitor.start(APP);
        assertEquals("registered", monitor.status());
        assertEquals(1, service.callbackCount());

        // Each report gives a package, a flag and a bit mask of sources; every source in the mask
        // takes "1" for true and "0" for false.
        service.report(APP, true,
                AppQoeResultMonitor.SOURCE_BYTEDANCE_APP | AppQoeResultMonitor.SOURCE_AI_QOE);
        service.report(APP, false, AppQoeResultMonitor.SOURCE_OS_MEDIA);
        // A report for another package is dropped, so the last field stays empty in "|1|0|1|".
        service.report("com.other", true, AppQoeResultMonitor.SOURCE_L4NET_QOS);
        AppQoeValues sources = monitor.latest();
        assertEquals("|1|0|1|", values(sources));
        // Each result is read once.
        assertSame(AppQoeValues.EMPTY, monitor.latest());
        // SOURCE_NONE sets only the total field.
        service.report(APP, true, AppQoeResultMonitor.SOURCE_NONE);
        assertEquals("1||||", values(monitor.latest()));

        // Without a total of its own a sample takes the last one; a total other than "1" turns
        // every reported source to "0".
        assertEquals("1|1|0|1|", values(sources.withTotalFallback("1").gateSourceJankByTotalQoe()));
        // With a total of "0", the two "1" sources become "0" and the empty fields stay empty.
        assertEquals("0|0|0|0|", values(sources.withTotalFallback("0").gateSourceJankByTotalQoe()));
        assertEquals("||||", values(AppQoeValues.EMPTY.withTotalFallback("").gateSourceJankByTotalQoe()));
        // The sample's own total "0" wins over the fallback "1", so its "1" source is gated to
        // "0".
        assertEquals("0|0|||", values(new AppQoeValues("0", "1", "", "", "")
                .withTotalFallback("1").gateSourceJankByTotalQoe()));

        // stop unregisters the callback, so later reports are lost.
        monitor.stop();
        assertEquals("idle", monitor.status());
        assertEquals(0, service.callbackCount());
        service.report(APP, true, AppQoeResultMonitor.SOURCE_NONE);
        assertSame(AppQoeValues.EMPTY, monitor.latest());
        // Reading after stop does not register again.
        assertEquals(0, service.callbackCount());
        assertEquals("idle", monitor.status());
    }

    @Test
    public void reportsRefusalAndBinderDeath() throws Exception {
        AppQoeResultMonitor monitor = new AppQoeResultMonitor(context);
        QoeReportServiceStandIn.publish("com.vendor.phone");
        monitor.start(APP);
        // The status carries the refusal text after the "permission_denied:" prefix.
        assertEquals("permission_denied:Only phone allowed", monitor.status());

        QoeReportServiceStandIn service = QoeReportServiceStandIn.publish(context.getPackageName());
        monitor.start(APP);
        assertEquals("registered", monitor.status());
        // Killing the service's binder alone moves the status to binder_died; stop still brings it
        // back to idle.
        service.kill();
        assertEquals("binder_died", monitor.status());
        monitor.stop();
        assertEquals("idle", monitor.status());
    }
}
