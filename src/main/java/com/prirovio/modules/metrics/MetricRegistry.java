/*
 * Hands out named counters, histograms and timers, creating each on first request and returning
 * the same instance afterwards. It tells every listener registered at that moment about each
 * creation. The three kinds live in separate sorted concurrent maps, so names iterate
 * alphabetically and one name may exist once per kind. All creation goes through getOrAdd,
 * synchronized on the registry, so the lookup, insert and listener calls for one name happen as
 * one step.
 */
package com.prirovio.modules.metrics;

import com.prirovio.modules.metrics.exporter.MetricRegistryListener;
import com.prirovio.modules.metrics.utils.Clock;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class MetricRegistry {
    private final Clock clock;
    private final SortedMap<String, Counter> counters = new ConcurrentSkipListMap<String, Counter>();
    private final SortedMap<String, Histogram> histograms = new ConcurrentSkipListMap<String, Histogram>();
    private final SortedMap<String, Timer> timers = new ConcurrentSkipListMap<String, Timer>();
    private final List<MetricRegistryListener> listeners = new CopyOnWriteArrayList<MetricRegistryListener>();

    public MetricRegistry() {
        // Clock.DEFAULT supplies the time for rates and timer durations. The tests pass a mock
        // clock instead.
        this(Clock.DEFAULT);
    }

    public MetricRegistry(Clock clock) {
        this.clock = clock;
    }

    /**
     * 以 '.' 连接非空的各段名称
     */
    public static String name(String name, String... names) {
        // name("", "name") gives "name", and name("prefix", "name", "", null, "count") gives
        // "prefix.name.count". Neither a leading dot nor a doubled dot is produced.
        StringBuilder sb = new StringBuilder();
        append(sb, name);
        for (String part : names) {
            append(sb, part);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part != null && !part.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
    }

    /**
     * Only metrics created after this call are announced to the listener. Metrics that already
     * exist are not replayed.
     */
    public void addListener(MetricRegistryListener listener) {
        this.listeners.add(listener);
    }

    public Counter counter(final String name) {
        return getOrAdd(this.counters, name, () -> new Counter(this.clock),
                (listener, counter) -> listener.onCounterAdded(name, counter));
    }

    /**
     * pcts apply only when the name is new. A later call with other percentiles returns the first
     * histogram unchanged.
     */
    public Histogram histogram(final String name, final Double... pcts) {
        return getOrAdd(this.histograms, name, () -> new Histogram(pcts),
                (listener, histogram) -> listener.onHistogramAdded(name, histogram));
    }

    public Timer timer(final String name, final Double... pcts) {
        return getOrAdd(this.timers, name, () -> new Timer(this.clock, pcts),
                (listener, timer) -> listener.onTimerAdded(name, timer));
    }

    /**
     * Returns a read-only live view, so later additions appear in it, ordered by name.
     */
    public SortedMap<String, Counter> getCounters() {
        return Collections.unmodifiableSortedMap(this.counters);
    }

    public SortedMap<String, Histogram> getHistograms() {
        return Collections.unmodifiableSortedMap(this.histograms);
    }

    public SortedMap<String, Timer> getTimers() {
        return Collections.unmodifiableSortedMap(this.timers);
    }

    /**
     * The metric is in the map before any listener runs. Listeners run on the caller's thread
     * while the registry lock is held, so a listener that throws leaves the metric registered and
     * passes the exception to the caller.
     */
    private synchronized <T> T getOrAdd(SortedMap<String, T> metrics, String name, Supplier<T> maker,
                                        BiConsumer<MetricRegistryListener, T> added) {
        T metric = metrics.get(name);
        if (metric == null) {
            metric = maker.get();
            metrics.put(name, metric);
            for (MetricRegistryListener listener : this.listeners) {
                added.accept(listener, metric);
            }
        }
        return metric;
    }
}
