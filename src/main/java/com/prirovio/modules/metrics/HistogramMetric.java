/*
 * Holds immutable figures from Histogram.metricOf. pcts is the TreeMap built there, and every
 * value is 0 for an interval with no updates.
 */
package com.prirovio.modules.metrics;

import java.util.Map;

/**
 * 直方图某次报告时的快照，pcts 按百分位升序
 */
public class HistogramMetric {
    public final long min;
    public final long max;
    public final long mean;
    public final Map<Double, Long> pcts;

    HistogramMetric(long min, long max, long mean, Map<Double, Long> pcts) {
        this.min = min;
        this.max = max;
        this.mean = mean;
        this.pcts = pcts;
    }
}
