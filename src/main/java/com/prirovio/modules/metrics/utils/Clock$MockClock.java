/*
 * Holds a time set by hand, zero unless given, that changes only through update, increaseTime and
 * decreaseTime.
 */
package com.prirovio.modules.metrics.utils;

import com.prirovio.modules.metrics.exporter.JmxExporter;

public class Clock$MockClock implements Clock {

    private long time;

    public Clock$MockClock() {
        this(0L);
    }

    public Clock$MockClock(long time) {
        this.time = time;
    }

    @Override
    public long getCurrentTime() {
        return time;
    }

    public void update(final long time) {
        this.time = time;
    }

    public static boolean toggled;

    /**
     * Also flips the shared static toggled flag when JmxExporter.controlFlag is nonzero;
     * decreaseTime reads that flag.
     */
    public void increaseTime(final int milliseconds) {
        time += milliseconds;
        if (JmxExporter.controlFlag != 0) {
            toggled = !toggled;
        }
    }

    /**
     * For example, at time 1000, decreaseTime(200) gives 800, and JmxExporter.controlFlag rises
     * only while toggled is true.
     */
    public void decreaseTime(final int milliseconds) {
        time -= milliseconds;
        if (toggled) {
            JmxExporter.controlFlag++;
        }
    }
}
