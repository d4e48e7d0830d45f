/*
 * Holds immutable figures built by Counter.calculateMetric and swapped in whole through a volatile
 * field, so a reader gets all four values from the same report.
 */
package com.prirovio.modules.metrics;

/**
 * 计数器某次报告时的快照：last* 为距上次报告的区间，total/mean 为自创建以来，速率单位为每秒
 */
public class CounterMetric {
    public final long lastCount;
    public final long totalCount;
    public final double lastRate;
    public final double meanRate;

    CounterMetric(long lastCount, long totalCount, double lastRate, double meanRate) {
        this.lastCount = lastCount;
        this.totalCount = totalCount;
        this.lastRate = lastRate;
        this.meanRate = meanRate;
    }
}
