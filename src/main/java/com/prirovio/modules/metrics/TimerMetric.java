/*
 * Holds the counter and histogram snapshots that Timer takes under one lock, so the count and
 * durations describe the same calls.
 */
package com.prirovio.modules.metrics;

/**
 * 计时器某次报告时的快照：执行次数与以毫秒计的耗时分布
 */
public class TimerMetric {
    public final CounterMetric counterMetric;
    public final HistogramMetric histogramMetric;

    TimerMetric(CounterMetric counterMetric, HistogramMetric histogramMetric) {
        this.counterMetric = counterMetric;
        this.histogramMetric = histogramMetric;
    }
}
