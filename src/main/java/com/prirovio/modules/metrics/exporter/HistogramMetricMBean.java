/*
 * Exposes a Histogram to JMX as min, max and mean, each read from the histogram's snapshot when
 * the getter is called.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.Histogram;

import javax.management.ObjectName;

class HistogramMetricMBean extends AbstractMetricMBean implements JmxExporter.JmxHistogramMBean {
    private final Histogram histogram;

    private HistogramMetricMBean(Histogram histogram, ObjectName objectName) {
        super(objectName);
        this.histogram = histogram;
    }

    @Override
    public long getMin() {
        return this.histogram.snapshot.min;
    }

    @Override
    public long getMax() {
        return this.histogram.snapshot.max;
    }

    @Override
    public double getMean() {
        return this.histogram.snapshot.mean;
    }

    /**
     * Only package code can use this; the marker is ignored and the call forwards to the private
     * constructor.
     */
    HistogramMetricMBean(Histogram histogram, ObjectName objectName, AccessMarker marker) {
        this(histogram, objectName);
    }
}
