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
            /* 0 */"\u0001\u0016^'K\u0001\u0016^'K\u0001[\u001f\u007fK\u001c\u0016[cKLE[i",
            /* 1 */"\u0001\u0016^'KLS\u001fiKSW\nbK\u001c\u0016[)YG\u0016\u001df\u0007MEQt\u000eBY\u0010cNO",
            /* 2 */"\u0001\u0016^'KMW\rsKSW\nbK\u001c\u0016[)YG\u0016\u001df\u0007MEQt\u000eBY\u0010cNO",
            /* 3 */"\u0001\u0016^'K\u0001\u0016^'K\u0001[\u0017iK\u001c\u0016[cKLE[i",
            /* 4 */"\u0001\u0016^'K\u0001\u0016^'KLS\u001fiK\u001c\u0016[cKLE[i",
            /* 5 */"\u0001\u0016^s\u0004UW\u0012'\u0008NC\u0010sK\u001c\u0016[cNO",
            /* 6 */"\u0004\u0007M)YG\u0013['V\u0001\u0013\u001a'\u0006R\u0013\u0010",
            /* 7 */"\u000c\u001b^D\u0004TX\nb\u0019R",
            /* 8 */"\u000c\u001b^S\u0002LS\u000ct",
            /* 9 */"\u000c\u001b^O\u0002RB\u0011`\u0019@[\r",
            /* 10 */"\u0004\u0007M)YG\u0013['V\u0001\u0013\u001a\"\u0005",
            /* 11 */"\u0001\u0016^'K\u0001\u0016^'K\u0001[\u001f\u007fK\u001c\u0016[cNO",
            /* 12 */"\u0001\u0016^'K\u0001\u0016^'K\u0001[\u0017iK\u001c\u0016[cNO",
            /* 13 */"\u0001\u0016^'K\u0001\u0016^'KLS\u001fiK\u001c\u0016[cNO",
            /* 14 */"\u0001\u0016^'KLS\u001fiKSW\nbK\u001c\u0016[)YG\u0016\u001bq\u000eOB\r(\u0018DU\u0011i\u000f\u0004X",
            /* 15 */"\u0001\u0016^'KMW\rsKSW\nbK\u001c\u0016[)YG\u0016\u001bq\u000eOB\r(\u0018DU\u0011i\u000f\u0004X",
            /* 16 */"\u0001\u0016^s\u0004UW\u0012'\u0008NC\u0010sK\u001c\u0016[cNO",
            /* 17 */"\u0001\u0016^'\u0007@E\n'\u0008NC\u0010sK\u001c\u0016[cNO"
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
        for (Map.Entry<Double, Long> entry : metric.pcts.entrySet()) {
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
        for (Map.Entry<Double, Long> entry : metric.histogramMetric.pcts.entrySet()) {
            out.printf(messages[6], entry.getKey(), entry.getValue());
            if (state != 0) {
                break;
            }
        }
    }
}
