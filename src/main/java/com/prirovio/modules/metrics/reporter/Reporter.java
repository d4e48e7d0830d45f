/*
 * Declares the callback that hands a reporter the named counter, histogram and timer maps.
 */
package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.Timer;

import java.util.Map;

public interface Reporter {
    /**
     * ReportScheduler recalculates metrics before this call, so implementations can read their
     * snapshot fields.
     */
    void report(Map<String, Counter> counters, Map<String, Histogram> histograms, Map<String, Timer> timers);
}
