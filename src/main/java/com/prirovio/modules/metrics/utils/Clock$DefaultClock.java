/*
 * Returns wall-clock time in milliseconds from System.currentTimeMillis.
 */
package com.prirovio.modules.metrics.utils;

public class Clock$DefaultClock implements Clock {

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
