/*
 * Exposes a Counter to JMX; each getter reads one field of the counter's snapshot when it is
 * called.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.Counter;

import javax.management.ObjectName;

class CounterMetricMBean extends AbstractMetricMBean implements JmxExporter.JmxCounterMBean {
    private final Counter counter;

    private CounterMetricMBean(Counter counter, ObjectName objectName) {
        super(objectName);
        this.counter = counter;
    }

    @Override
    public long getLastCount() {
        return this.counter.snapshot.lastCount;
    }

    @Override
    public double getLastRate() {
        return this.counter.snapshot.lastRate;
    }

    @Override
    public long getTotalCount() {
        return this.counter.snapshot.totalCount;
    }

    /**
     * The total rate attribute is taken from the snapshot's meanRate.
     */
    @Override
    public double getTotalRate() {
        return this.counter.snapshot.meanRate;
    }

    /**
     * The marker is never read; this package-level constructor only forwards to the private one.
     */
    CounterMetricMBean(Counter counter, ObjectName objectName, AccessMarker marker) {
        this(counter, objectName);
    }
}
