/*
 * Gives the current time in milliseconds; DEFAULT uses the system clock.
 */
package com.prirovio.modules.metrics.utils;

public interface Clock {
    Clock DEFAULT = new Clock$DefaultClock();

    long getCurrentTime();
}
