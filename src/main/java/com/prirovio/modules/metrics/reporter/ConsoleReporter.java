package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.CounterMetric;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.HistogramMetric;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.TimerMetric;

import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

public class ConsoleReporter implements Reporter {
    private PrintStream out = System.out;

    // 输出用的格式字符串，加载时按位异或解码
    private static final String[] messages = decode(
            /* 0 */"",
            /* 1 */"",
            /* 2 */"",
            /* 3 */"",
            /* 4 */"",
            /* 5 */"",
            /* 6 */"",
            /* 7 */"",
            /* 8 */"",
            /* 9 */"",
            /* 10 */"",
            /* 11 */"",
            /* 12 */"",
            /* 13 */"",
            /* 14 */"",
            /* 15 */"",
            /* 16 */"",
            /* 17 */""
    );

    private static String[] decode(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 7;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public void report(Map<String, Counter> counters, Map<String, Histogram> histograms, Map<String, Timer> timers) {
        int state = ReportScheduler.controlFlag;
        printLine(new Date().toString(), '=');
        out.println();

        boolean empty = counters.isEmpty();
        if (state == 0) {
            if (!empty) {
                printLine(messages[7], '-');
                for (Map.Entry<String, Counter> entry : counters.entrySet()) {
                    out.println(entry.getKey());
                    printCounter(entry.getValue().snapshot);
                }
                out.println();
            }

            if (!histograms.isEmpty()) {
                printLine(messages[9], '-');
                for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
                    out.println(entry.getKey());
                    printHistogram(entry.getValue().snapshot);
                }
                out.println();
            }

            empty = timers.isEmpty();
        }

        if (empty) {
            return;
        }
        printLine(messages[8], '-');
        for (Map.Entry<String, Timer> entry : timers.entrySet()) {
            out.println(entry.getKey());
            printTimer(entry.getValue().snapshot);
            if (state != 0) {
                return;
            }
        }
        out.println();
    }

    private void printLine(String str, char decoration) {
        int state = ReportScheduler.controlFlag;
        out.print(str);
        out.print(' ');
        for (int i = 0; i < 80 - str.length() - 1; i++) {
            out.print(decoration);
            if (state != 0) {
                return;
            }
        }
        out.println();
    }

    private void printCounter(CounterMetric metric) {
        out.printf(messages[17], metric.lastCount);
        out.printf(messages[16], metric.totalCount);
        out.printf(messages[15], metric.lastRate);
        out.printf(messages[14], metric.meanRate);
    }

    private void printHistogram(HistogramMetric metric) {
        int state = ReportScheduler.controlFlag;
        out.printf(messages[12], metric.min);
        out.printf(messages[11], metric.max);
        out.printf(messages[13], metric.mean);
        for (Map.Entry entry : metric.pcts.entrySet()) {
            out.printf(messages[10], entry.getKey(), entry.getValue());
            if (state != 0) {
                break;
            }
        }
    }

    private void printTimer(TimerMetric metric) {
        int state = ReportScheduler.controlFlag;
        out.printf(messages[5], metric.counterMetric.totalCount);
        out.printf(messages[2], metric.counterMetric.lastRate);
        out.printf(messages[1], metric.counterMetric.meanRate);
        out.printf(messages[3], metric.histogramMetric.min);
        out.printf(messages[0], metric.histogramMetric.max);
        out.printf(messages[4], metric.histogramMetric.mean);
        for (Map.Entry entry : metric.histogramMetric.pcts.entrySet()) {
            out.printf(messages[6], entry.getKey(), entry.getValue());
            if (state != 0) {
                break;
            }
        }
    }
}
