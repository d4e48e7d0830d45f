package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.CounterMetric;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.HistogramMetric;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.TimerMetric;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jReporter implements Reporter {

    private Logger logger;

    private static final String[] TEXTS;

    static {
        String[] texts = new String[7];
        texts[0] = decode("b");
        texts[1] = decode("\u007f");
        texts[2] = decode("2");
        texts[3] = decode("6P\u0006L\"\u0016`;lMbG\u0017Dz\u007fR\u000b\u0009|-\\\u0018]\"9TVE~1])[~6LKRbbD\u0013Hq\u001d[\u0017]z\u007fR\u000b\u0009r+G)Dl\u007fR\u000b\u0009r#Q)Dl\u007fR\u000b\u0009r'H\u0018vr1\u0014\rT?9T");
        texts[4] = decode("6P\u0006L\"\u0001f#gK\u0007{VG~/LKRbbJ\u0019\\q6\u0014\rT?.H\u0005]@0H\u0002L\"9TVDz#G)[~6LKRb");
        texts[5] = decode("/L\u0002[v!Z");
        texts[6] = decode("6P\u0006L\"\n`%}P\u0005{7d?,H\u001bL\"9TVDv,\u0014\rT?/H\u000e\u0014d?\u0009\u001bL~,\u0014\rT?9T");
        TEXTS = texts;
    }

    // XOR-decodes an obfuscated string literal with a five-step key
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Slf4jReporter() {
        this(TEXTS[5]);
    }

    public Slf4jReporter(final String logName) {
        logger = LoggerFactory.getLogger(logName);
    }

    @Override
    public void report(final Map<String, Counter> counters, final Map<String, Histogram> histograms,
            final Map<String, Timer> timers) {
        int flag = ReportScheduler.controlFlag;
        // the iterator only moves on to the next map when a loop is not cut short
        Iterator iterator = counters.entrySet().iterator();
        counterLoop:
        {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                logCounter((String) entry.getKey(), ((Counter) entry.getValue()).snapshot);
                if (flag != 0) {
                    break counterLoop;
                }
            }
            iterator = histograms.entrySet().iterator();
        }

        histogramLoop:
        {
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                logHistogram((String) entry.getKey(), ((Histogram) entry.getValue()).snapshot);
                if (flag != 0) {
                    break histogramLoop;
                }
            }
            iterator = timers.entrySet().iterator();
        }

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            logTimer((String) entry.getKey(), ((Timer) entry.getValue()).snapshot);
            if (flag != 0) {
                break;
            }
        }
    }

    private void logCounter(final String key, final CounterMetric metric) {
        logger.info(TEXTS[4], key, metric.totalCount, metric.lastRate, metric.meanRate);
    }

    private void logHistogram(final String key, final HistogramMetric metric) {
        logger.info(TEXTS[6], key, metric.min, metric.max, metric.mean,
                formatPercentiles(metric.pcts));
    }

    private void logTimer(final String key, final TimerMetric metric) {
        logger.info(TEXTS[3], key, metric.counterMetric.totalCount,
                metric.counterMetric.lastRate, metric.counterMetric.meanRate,
                metric.histogramMetric.min, metric.histogramMetric.max, metric.histogramMetric.mean,
                formatPercentiles(metric.histogramMetric.pcts));
    }

    private String formatPercentiles(final Map<Double, Long> pcts) {
        int flag = ReportScheduler.controlFlag;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Double, Long> entry : pcts.entrySet()) {
            sb.append(TEXTS[2]).append(entry.getKey()).append(TEXTS[1]).append(entry.getValue()).append(TEXTS[0]);
            if (flag != 0) {
                break;
            }
        }
        return sb.toString();
    }
}
