/*
 * Holds a shared static count that AbstractMetricMBean's constructor may increment.
 */
package com.prirovio.modules.metrics.exporter;

public class RestExporter {
    public static int instanceCount;
}
