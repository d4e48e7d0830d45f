/*
 * Runs one scheduler report per call and logs any Throwable through the scheduler's logger, so a
 * failure never escapes run.
 */
package com.prirovio.modules.metrics.reporter;

class ReportTask implements Runnable {

    final ReportScheduler scheduler;

    ReportTask(final ReportScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            scheduler.report();
        } catch (Throwable t) {
            ReportScheduler.getLogger().error(t.getMessage(), t);
        }
    }
}
