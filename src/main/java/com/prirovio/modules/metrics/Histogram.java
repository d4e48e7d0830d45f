/*
 * Collects raw values under the histogram's lock and, on each calculateMetric, swaps in a fresh
 * list. It then sorts the taken list outside the lock to compute min, max, integer mean and
 * nearest-rank percentiles. For 1..10, 50 gives 5, 90 gives 9 and 100 gives 10.
 */
package com.prirovio.modules.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Histogram {
    public volatile HistogramMetric snapshot;

    private final Double[] pcts;
    private List<Long> values = new ArrayList<Long>();

    Histogram(Double... pcts) {
        this.pcts = pcts;
        // Computes the snapshot from the empty list, so every figure starts at 0.
        this.snapshot = metricOf(this.values);
    }

    public synchronized void update(long value) {
        this.values.add(value);
    }

    public void calculateMetric() {
        List<Long> recorded;
        // Only the list swap is locked, so update can keep adding to the new list while the old
        // one is sorted.
        synchronized (this) {
            recorded = this.values;
            this.values = new ArrayList<Long>();
        }
        this.snapshot = metricOf(recorded);
    }

    private HistogramMetric metricOf(List<Long> recorded) {
        Collections.sort(recorded);
        int n = recorded.size();
        long sum = 0L;
        for (long value : recorded) {
            sum += value;
        }
        SortedMap<Double, Long> percentiles = new TreeMap<Double, Long>();
        for (Double pct : this.pcts) {
            // 最近秩：至少 pct% 的值不大于它的最小记录值
            int rank = (int) Math.ceil(pct * n / 100.0);
            percentiles.put(pct, n == 0 ? 0L : recorded.get(Math.max(rank, 1) - 1));
        }
        if (n == 0) {
            return new HistogramMetric(0L, 0L, 0L, percentiles);
        }
        // The mean uses integer division: 55 / 10 gives 5.
        return new HistogramMetric(recorded.get(0), recorded.get(n - 1), sum / n, percentiles);
    }
}
