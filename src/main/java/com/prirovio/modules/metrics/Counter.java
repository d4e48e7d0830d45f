/*
 * Counts events through a lock-free AtomicLong, and each calculateMetric call turns the count
 * since the previous call into an immutable CounterMetric. That CounterMetric is published through
 * the volatile snapshot field, so readers never take a lock.
 */
package com.prirovio.modules.metrics;

import com.prirovio.modules.metrics.utils.Clock;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
    /**
     * Readers see zeros until the first calculateMetric call.
     */
    public volatile CounterMetric snapshot = new CounterMetric(0L, 0L, 0.0, 0.0);

    private final Clock clock;
    private final AtomicLong count = new AtomicLong();
    private final long startTime;
    private long lastTime;
    private long totalCount;

    Counter(Clock clock) {
        this.clock = clock;
        this.startTime = clock.getCurrentTime();
        this.lastTime = this.startTime;
    }

    public void inc() {
        inc(1L);
    }

    public void inc(long n) {
        this.count.addAndGet(n);
    }

    /**
     * Synchronized so that totalCount and lastTime, which only this method changes, always move
     * together. getAndSet(0) takes the interval's increments, and any increment that races in
     * lands in the next interval.
     */
    public synchronized void calculateMetric() {
        long now = this.clock.getCurrentTime();
        long lastCount = this.count.getAndSet(0L);
        this.totalCount += lastCount;
        this.snapshot = new CounterMetric(lastCount, this.totalCount,
                rate(lastCount, now - this.lastTime), rate(this.totalCount, now - this.startTime));
        this.lastTime = now;
    }

    private static double rate(long count, long millis) {
        // Gives events per second from a millisecond span: 3 events over 1000 ms give 3.0. A zero
        // span, as at a report made at the creation time, gives 0.0 instead of dividing by zero.
        return millis > 0 ? count * 1000.0 / millis : 0.0;
    }
}
