/*
 * Exports a registry driven by a mock clock to JMX, reports once, and reads the figures back as
 * attributes of the platform MBeanServer. All three metrics were created, and the mock clock
 * advanced 2000 ms, before the single report.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.MetricRegistry;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.reporter.ReportScheduler;
import com.prirovio.modules.metrics.utils.Clock$MockClock;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JmxExporterTest {

    @Test
    public void metricsShowAsMBeanAttributes() throws Exception {
        Clock$MockClock clock = new Clock$MockClock();
        MetricRegistry registry = new MetricRegistry(clock);
        // Attached before any metric is made, so all three are registered under the jmxtest
        // domain.
        new JmxExporter("jmxtest", registry);
        registry.counter("requests").inc(4);
        registry.histogram("sizes").update(6);
        registry.histogram("sizes").update(2);
        Timer.Context context = registry.timer("calls").start();
        clock.increaseTime(2000);
        context.stop();
        new ReportScheduler(registry).report();

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName requests = new ObjectName("jmxtest:name=requests");
        assertEquals(4L, server.getAttribute(requests, "LastCount"));
        assertEquals(4L, server.getAttribute(requests, "TotalCount"));
        // 4 events over the 2000 ms since creation give 2.0 per second.
        assertEquals(2.0, server.getAttribute(requests, "TotalRate"));
        ObjectName sizes = new ObjectName("jmxtest:name=sizes");
        assertEquals(2L, server.getAttribute(sizes, "Min"));
        assertEquals(6L, server.getAttribute(sizes, "Max"));
        // Mean is an integer, (6 + 2) / 2 = 4, but the MBean getter returns it as a double.
        assertEquals(4.0, server.getAttribute(sizes, "Mean"));
        ObjectName calls = new ObjectName("jmxtest:name=calls");
        assertEquals(1L, server.getAttribute(calls, "TotalCount"));
        // 1 call over the 2000 ms interval gives 0.5 per second.
        assertEquals(0.5, server.getAttribute(calls, "LastRate"));
        // The single timed call lasted the full 2000 ms of mock time.
        assertEquals(2000L, server.getAttribute(calls, "Max"));
    }
}
