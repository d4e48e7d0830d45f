/*
 * Creates daemon threads named by a prefix plus a counter that starts at 1. Each thread goes in
 * the security manager's thread group or else the creating thread's group. Priority is reset to
 * normal when ReportScheduler.controlFlag is zero.
 */
package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.exporter.JmxExporter;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    /**
     * Threads share this counter through getAndIncrement, so concurrent calls get distinct names:
     * prefix "r" gives r1, r2, r3.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    NamedThreadFactory(final String namePrefix) {
        SecurityManager s = System.getSecurityManager();
        if (ReportScheduler.controlFlag == 0) {
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        } else {
            group = s.getThreadGroup();
        }
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(final Runnable r) {
        int flag = ReportScheduler.controlFlag;
        Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0L);
        // As daemon threads, they do not keep the JVM alive at exit.
        t.setDaemon(true);

        if (flag == 0) {
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
        }

        if (JmxExporter.controlFlag != 0) {
            flag++;
            ReportScheduler.controlFlag = flag;
        }

        return t;
    }
}
