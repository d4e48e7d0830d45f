/*
 * Runs ReportScheduler with each reporter against one fixture: a counter of 3, histogram values 4
 * and 8, and one 25 ms timed call, with the mock clock moved 1000 ms past creation. Console and
 * logging output is captured as text from System.out and System.err. Graphite lines are read from
 * a loopback ServerSocket, one connection per report. Other tests cover the scheduler thread, stop
 * and removeReporter, and a Graphite endpoint that refuses connections and later comes back.
 */
package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.MetricRegistry;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.utils.Clock$MockClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportSchedulerTest {
    private final Clock$MockClock clock = new Clock$MockClock();
    private final MetricRegistry registry = new MetricRegistry(this.clock);

    @Before
    public void feedMetrics() {
        this.registry.counter("requests").inc(3);
        Histogram sizes = this.registry.histogram("sizes", 50.0, 99.0);
        sizes.update(4);
        sizes.update(8);
        Timer.Context context = this.registry.timer("calls", 50.0).start();
        this.clock.increaseTime(25);
        context.stop();
        // The clock now stands 1000 ms after the metrics were made, so 3 requests give 3.00 per
        // second and the one call gives 1.00.
        this.clock.increaseTime(975);
    }

    @Test
    public void consoleReporterPrintsEachValueUnderItsLabel() {
        // ConsoleReporter takes System.out when made, so it is made inside the capture
        String out = captured(() -> new ReportScheduler(this.registry, new ConsoleReporter()).report());
        assertTrue(out, out.contains("\n-- Counters ----"));
        assertTrue(out, out.contains("\nrequests\n    last count = 3\n   total count = 3\n"
                + "     last rate = 3.00 events/second\n     mean rate = 3.00 events/second\n\n-- Histograms ----"));
        // Mean is (4 + 8) / 2 = 6. The 50th percentile has rank ceil(1) = 1, giving 4, and the
        // 99th has rank ceil(1.98) = 2, giving 8.
        assertTrue(out, out.contains("\nsizes\n           min = 4\n           max = 8\n          mean = 6\n"
                + "        50.00% = 4\n        99.00% = 8\n\n-- Timers ----"));
        assertTrue(out, out.contains("\ncalls\n   total count = 1\n     last rate = 1.00 calls/second\n"
                + "     mean rate = 1.00 calls/second\n           min = 25 ms\n           max = 25 ms\n"
                + "          mean = 25 ms\n        50.00% = 25 ms\n"));
    }

    @Test
    public void slf4jReporterLogsOneLinePerMetric() {
        String err = captured(new ReportScheduler(this.registry, new Slf4jReporter())::report);
        assertTrue(err, err.contains(" metrics - type=COUNTER name=requests count=3 last_rate=3.0 mean_rate=3.0"));
        assertTrue(err, err.contains(" metrics - type=HISTOGRAM name=sizes min=4 max=8 mean=6 p50.0=4 p99.0=8 "));
        assertTrue(err, err.contains(" metrics - type=TIMER name=calls count=1 last_rate=1.0 mean_rate=1.0"
                + " min_ms=25 max_ms=25 mean_ms=25 p50.0=25 "));
    }

    @Test
    public void startReportsOnItsThreadUntilStopAndRemovedReporterIsNotCalled() throws Exception {
        List<String> threads = new CopyOnWriteArrayList<String>();
        // Records the thread each report runs on, so the test can tell scheduled reports from
        // direct calls.
        Reporter reporter = (counters, histograms, timers) -> threads.add(Thread.currentThread().getName());
        ReportScheduler scheduler = new ReportScheduler(this.registry, reporter);
        String err = captured(() -> {
            scheduler.start(10, TimeUnit.MILLISECONDS);
            // Polls every 10 ms for up to about 5 s until three reports have arrived.
            for (int i = 0; i < 500 && threads.size() < 3; i++) {
                sleep(10);
            }
            scheduler.stop();
        });
        assertTrue(threads.toString(), threads.size() >= 3);
        assertTrue(threads.get(0), threads.get(0).startsWith("metrics-reporter-"));
        assertTrue(err, err.contains("Metrics reporting started") && err.contains("Metrics reporting stopped"));
        // reports is taken before the 50 ms wait, so a scheduled report still running after stop
        // would change the count and fail the check.
        int reports = threads.size();
        sleep(50);
        scheduler.removeReporter(reporter);
        // After removal, a direct report must not reach the reporter.
        scheduler.report();
        assertEquals(reports, threads.size());
    }

    @Test
    public void graphiteReporterSendsOneLinePerFigure() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ReportScheduler scheduler = new ReportScheduler(this.registry,
                    new GraphiteReporter(new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            // Taken before the report; each line's third field is a timestamp in epoch seconds and
            // must be within 5 s of it.
            long now = System.currentTimeMillis() / 1000;
            scheduler.report();
            List<String> figures = new ArrayList<String>();
            for (String line : readLines(server)) {
                String[] parts = line.split(" ");
                assertEquals(line, 3, parts.length);
                assertTrue(line, Math.abs(Long.parseLong(parts[2]) - now) <= 5);
                figures.add(parts[0] + " " + parts[1]);
            }
            // Only counts, min, max, mean and percentiles are sent, with no rates. A percentile
            // key of 50.0 appears as p50_00.
            assertEquals(Arrays.asList("metrics.requests.count 3", "metrics.sizes.min 4", "metrics.sizes.max 8",
                    "metrics.sizes.mean 6", "metrics.sizes.p50_00 4", "metrics.sizes.p99_00 8", "metrics.calls.count 1",
                    "metrics.calls.min 25", "metrics.calls.max 25", "metrics.calls.mean 25", "metrics.calls.p50_00 25"),
                    figures);
        }
    }

    @Test
    public void graphiteReportToNoListenerWarnsOnceAndNextReportArrives() throws Exception {
        // Opening and closing a socket yields a free port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        ReportScheduler scheduler = new ReportScheduler(this.registry,
                new GraphiteReporter(new InetSocketAddress("127.0.0.1", port), "app"));
        String err = captured(() -> {
            scheduler.report();
            scheduler.report();
        });
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
        // warnings: one across two failed reports.
        assertEquals(err, 1, err.split("Failed to report to Graphite", -1).length - 1);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            err = captured(scheduler::report);
            assertTrue(err, err.contains("Reporting to Graphite works again"));
            // The 3 requests were counted in an earlier report, so this interval's count is 0.
            // This shows that Graphite receives the interval count, not the total.
            assertTrue(readLines(server).get(0).startsWith("app.requests.count 0 "));
        }
    }

    private static List<String> readLines(ServerSocket server) throws Exception {
        // Reads until end of stream, so it returns only after the reporter closes its connection.
        try (Socket socket = server.accept()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<String>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            return lines;
        }
    }

    // stdout and stderr (where slf4j-simple logs) of the action, with '\n' line ends
    private static String captured(Runnable action) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        System.setOut(new PrintStream(captured, true));
        // Both streams go to one buffer, so stdout and stderr lines keep their relative order.
        System.setErr(System.out);
        try {
            action.run();
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return captured.toString().replace(System.lineSeparator(), "\n");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
