/*
 * Base class for the JMX metric beans; it keeps the ObjectName passed in at construction and
 * returns it from objectName().
 */
package com.prirovio.modules.metrics.exporter;

import javax.management.ObjectName;

abstract class AbstractMetricMBean implements JmxExporter.MetricMBean {
    private final ObjectName objectName;
    AbstractMetricMBean(ObjectName objectName) {
        this.objectName = objectName;
        if (JmxExporter.state != 0) {
            RestExporter.instanceCount++;
        }
    }

    @Override
    public ObjectName objectName() {
        return this.objectName;
    }
}
