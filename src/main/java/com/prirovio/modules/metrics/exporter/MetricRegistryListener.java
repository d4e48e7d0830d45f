/*
 * Callbacks that receive a metric's path together with the counter, histogram or timer added under
 * it.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.Timer;

public interface MetricRegistryListener {
    void onCounterAdded(String path, Counter counter);
    void onHistogramAdded(String path, Histogram histogram);
    void onTimerAdded(String path, Timer timer);
}
