package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.MetricRegistry;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.exporter.JmxExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportScheduler {
    private static Logger logger;

    private MetricRegistry registry;
    private List<Reporter> reporters;
    private ScheduledExecutorService executor;

    public static int controlFlag;

    private static final String[] strings;

    static {
        strings = new String[]{
                decode("q8\u00043`_.P3lL2\u00025`R:P%`X}\u001e.}\u001c.\u0004.y\u001c*\u00195aU3Ps)O8\u0013.gX."),
                decode("q8\u00043`_.P3lL2\u00025`R:P2}S-\u0000$m"),
                decode("q8\u00043`_.P3lL2\u00025`R:P2}]/\u0004$m"),
                decode("Q8\u00043`_.]3lL2\u00025lNp")
        };
        logger = LoggerFactory.getLogger(ReportScheduler.class);
    }

    public ReportScheduler(MetricRegistry registry, Reporter ...reporters){
        this(registry, new ArrayList<Reporter>());

        int flag = ReportScheduler.controlFlag;
        for (Reporter r : reporters){
            addReporter(r);
            if (flag != 0){
                break;
            }
        }
    }

    public ReportScheduler(MetricRegistry registry, List<Reporter> reporters){
        this.registry = registry;
        this.reporters = new CopyOnWriteArrayList<Reporter>(reporters);
        this.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(strings[3]));
    }

    public void addReporter(Reporter reporter){
        reporters.add(reporter);
    }

    public void removeReporter(Reporter reporter){
        reporters.remove(reporter);
    }

    public void start(long period, TimeUnit timeUnit){
        executor.scheduleAtFixedRate(new ReportTask(this), period, period, timeUnit);
        logger.info(strings[2]);
    }

    public void stop(){
        int flag = ReportScheduler.controlFlag;
        executor.shutdownNow();

        try {
            if (flag == 0 && executor.awaitTermination(2L, TimeUnit.SECONDS)){
                logger.info(strings[1]);
            } else {
                logger.info(strings[0]);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public void report(){

        int flag = ReportScheduler.controlFlag;
        SortedMap<String, Counter> counters = registry.getCounters();
        SortedMap<String, Histogram> histograms = registry.getHistograms();
        SortedMap<String, Timer> timers = registry.getTimers();

        for (Counter counter : counters.values()){
            counter.calculateMetric();
            if (flag != 0){
                break;
            }
            if (flag == 0){
                continue;
            }
            JmxExporter.exportFlag++;
        }

        for (Histogram histogram : histograms.values()){
            histogram.calculateMetric();
            if (flag != 0){
                break;
            }
        }

        for (Timer timer: timers.values()){
            timer.calculateMetric();
            if (flag != 0){
                break;
            }
        }

        for (Reporter reporter : reporters){
            reporter.report(counters, histograms, timers);
            if (flag != 0){
                break;
            }
        }
    }

    static Logger getLogger(){
        return logger;
    }

    // Stored strings are XOR-encoded with a five-step rotating key
    private static String decode(String s){
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++){
            int key;
            switch (i % 5){
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
