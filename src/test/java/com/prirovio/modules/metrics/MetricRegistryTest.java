/*
 * Checks counter, histogram and timer figures across successive scheduler reports while a mock
 * clock supplies every timestamp, so elapsed times and rates are exact. It also checks that the
 * registry returns one instance per name, keeps names sorted, and notifies listeners once per
 * creation in creation order. It checks that name() joins only non-empty parts.
 */
package com.prirovio.modules.metrics;

import com.prirovio.modules.metrics.exporter.MetricRegistryListener;
import com.prirovio.modules.metrics.reporter.ReportScheduler;
import com.prirovio.modules.metrics.utils.Clock$MockClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MetricRegistryTest {
    private final Clock$MockClock clock = new Clock$MockClock();
    private final MetricRegistry registry = new MetricRegistry(this.clock);
    /**
     * Built with no reporters; the tests read each metric's snapshot after scheduler.report().
     */
    private final ReportScheduler scheduler = new ReportScheduler(this.registry);

    @Test
    public void counterCountsAndRatesOverReports() {
        Counter counter = this.registry.counter("requests");
        counter.inc(2);
        this.scheduler.report();
        // The clock has not moved since creation, so both spans are 0 and both rates are 0.0.
        assertCounter(counter.snapshot, 2, 2, 0.0, 0.0);

        counter.inc();
        this.clock.increaseTime(1000);
        this.scheduler.report();
        // 1 event in the last 1000 ms gives 1.0, and 3 events in 1000 ms since creation give 3.0.
        assertCounter(counter.snapshot, 1, 3, 1.0, 3.0);

        counter.inc(5);
        this.clock.increaseTime(1000);
        this.scheduler.report();
        // 5 over the last 1000 ms gives 5.0, and 8 over 2000 ms gives 4.0.
        assertCounter(counter.snapshot, 5, 8, 5.0, 4.0);
    }

    @Test
    public void histogramFiguresAndEmptyReport() {
        Histogram histogram = this.registry.histogram("sizes", 90.0, 50.0, 100.0);
        for (long value : new long[]{7, 3, 10, 1, 9, 2, 8, 4, 6, 5}) {
            histogram.update(value);
        }
        this.scheduler.report();
        // Values 1..10 give mean 55 / 10 = 5. The percentiles are ranks ceil(5) = 5, ceil(9) = 9
        // and ceil(10) = 10.
        assertHistogram(histogram.snapshot, 1, 10, 5, 5L, 9L, 10L);
        // Percentiles were passed as 90, 50, 100, but the TreeMap orders keys ascending.
        assertEquals(Arrays.asList(50.0, 90.0, 100.0), new ArrayList<Double>(histogram.snapshot.pcts.keySet()));

        this.scheduler.report();
        // The first report emptied the list, so the next report shows all zeros.
        assertHistogram(histogram.snapshot, 0, 0, 0, 0L, 0L, 0L);
    }

    @Test
    public void timerRecordsDurationsInMillis() {
        Timer timer = this.registry.timer("calls", 50.0);
        Timer.Context first = timer.start();
        this.clock.increaseTime(30);
        first.stop();
        Timer.Context second = timer.start();
        this.clock.increaseTime(10);
        second.stop();
        this.clock.increaseTime(960);
        this.scheduler.report();
        // Two calls over the 30 + 10 + 960 = 1000 ms since creation give 2.0 per second.
        assertCounter(timer.snapshot.counterMetric, 2, 2, 2.0, 2.0);
        // The durations are 30 and 10 ms, so the mean is 20. For the 50th percentile, the rank is
        // ceil(0.5 * 2) = 1, giving the smaller value, 10.
        assertHistogram(timer.snapshot.histogramMetric, 10, 30, 20, 10L);
    }

    @Test
    public void registryKeepsMetricsByNameAndTellsListeners() {
        final List<String> added = new ArrayList<String>();
        this.registry.addListener(new MetricRegistryListener() {
            public void onCounterAdded(String path, Counter counter) {
                added.add("counter " + path);
            }

            public void onHistogramAdded(String path, Histogram histogram) {
                added.add("histogram " + path);
            }

            public void onTimerAdded(String path, Timer timer) {
                added.add("timer " + path);
            }
        });
        Counter b = this.registry.counter("b");
        assertSame(b, this.registry.counter("b"));
        this.registry.counter("a");
        this.registry.histogram("h");
        this.registry.timer("t");
        assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(this.registry.getCounters().keySet()));
        // "b" is announced once despite two requests, and the announcements follow creation order
        // rather than the sorted key order checked above.
        assertEquals(Arrays.asList("counter b", "counter a", "histogram h", "timer t"), added);
        assertEquals("prefix.name.count", MetricRegistry.name("prefix", "name", "", null, "count"));
        assertEquals("name", MetricRegistry.name("", "name"));
    }

    private static void assertCounter(CounterMetric metric, long last, long total, double lastRate, double meanRate) {
        assertEquals(last, metric.lastCount);
        assertEquals(total, metric.totalCount);
        assertEquals(lastRate, metric.lastRate, 1e-9);
        assertEquals(meanRate, metric.meanRate, 1e-9);
    }

    private static void assertHistogram(HistogramMetric metric, long min, long max, long mean, Long... pcts) {
        assertEquals(min, metric.min);
        assertEquals(max, metric.max);
        assertEquals(mean, metric.mean);
        assertEquals(Arrays.asList(pcts), new ArrayList<Long>(metric.pcts.values()));
    }
}
