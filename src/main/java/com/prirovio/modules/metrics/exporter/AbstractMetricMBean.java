package com.prirovio.modules.metrics.exporter;

import javax.management.ObjectName;

abstract class AbstractMetricMBean implements JmxExporter.MetricMBean {
    private final ObjectName objectName;
    AbstractMetricMBean(ObjectName objectName) {
        int count = RestExporter.instanceCount;
        this.objectName = objectName;
        if (JmxExporter.state != 0) {
            count++;
            RestExporter.instanceCount = count;
        }
    }

    @Override
    public ObjectName objectName() {
        return this.objectName;
    }
}
