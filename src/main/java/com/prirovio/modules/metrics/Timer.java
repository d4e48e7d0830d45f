/*
 * Times calls: start() stamps the clock into a Context, and Context.stop() adds one count to an
 * inner Counter and the elapsed milliseconds to an inner Histogram. calculateMetric recomputes
 * both and publishes them together as one TimerMetric.
 */
package com.prirovio.modules.metrics;

import com.prirovio.modules.metrics.utils.Clock;

public class Timer {
    public volatile TimerMetric snapshot;

    private final Clock clock;
    private final Counter counter;
    private final Histogram histogram;

    Timer(Clock clock, Double... pcts) {
        this.clock = clock;
        this.counter = new Counter(clock);
        this.histogram = new Histogram(pcts);
        this.snapshot = new TimerMetric(this.counter.snapshot, this.histogram.snapshot);
    }

    public Context start() {
        return new Context(this.clock.getCurrentTime());
    }

    /**
     * Holds the same lock as record, so the counter and histogram snapshots cover exactly the same
     * set of stopped calls.
     */
    public synchronized void calculateMetric() {
        this.counter.calculateMetric();
        this.histogram.calculateMetric();
        this.snapshot = new TimerMetric(this.counter.snapshot, this.histogram.snapshot);
    }

    /**
     * Without the shared lock, a report could fall between the two calls and count a call whose
     * duration lands in the next interval.
     */
    private synchronized void record(long millis) {
        this.counter.inc();
        this.histogram.update(millis);
    }

    public class Context {
        private final long startTime;

        private Context(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Each call records another duration measured from the same start time.
         */
        public void stop() {
            record(Timer.this.clock.getCurrentTime() - this.startTime);
        }
    }
}
