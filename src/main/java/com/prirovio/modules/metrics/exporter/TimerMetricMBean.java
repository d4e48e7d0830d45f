/*
 * Exposes a Timer to JMX by combining a counter view and a histogram view: the count and rate
 * getters read the snapshot's counterMetric, and min, max and mean read its histogramMetric.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.Timer;

import javax.management.ObjectName;

class TimerMetricMBean extends AbstractMetricMBean implements JmxExporter.JmxTimerMBean {
    private final Timer timer;

    private TimerMetricMBean(Timer timer, ObjectName objectName) {
        super(objectName);
        this.timer = timer;
    }

    @Override
    public long getLastCount() {
        return this.timer.snapshot.counterMetric.lastCount;
    }

    @Override
    public double getLastRate() {
        return this.timer.snapshot.counterMetric.lastRate;
    }

    @Override
    public long getTotalCount() {
        return this.timer.snapshot.counterMetric.totalCount;
    }

    /**
     * Reported as the total rate but taken from the counter part's meanRate.
     */
    @Override
    public double getTotalRate() {
        return this.timer.snapshot.counterMetric.meanRate;
    }

    @Override
    public long getMin() {
        return this.timer.snapshot.histogramMetric.min;
    }

    @Override
    public long getMax() {
        return this.timer.snapshot.histogramMetric.max;
    }

    @Override
    public double getMean() {
        return this.timer.snapshot.histogramMetric.mean;
    }

    /**
     * The marker is unused; this package-level constructor only forwards to the private one.
     */
    TimerMetricMBean(Timer timer, ObjectName objectName, AccessMarker marker) {
        this(timer, objectName);
    }
}
