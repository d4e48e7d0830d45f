package com.prirovio.modules.metrics.reporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.CounterMetric;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.HistogramMetric;
import com.prirovio.modules.metrics.MetricRegistry;
import com.prirovio.modules.metrics.Timer;
import com.prirovio.modules.metrics.TimerMetric;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphiteReporter implements Reporter {

    private final static Pattern sanitizePattern;
    private final static Charset charset;
    private static Logger logger;

    private String prefix;

    private InetSocketAddress address;
    private SocketFactory socketFactory;
    private Socket socket;
    private Writer writer;

    private ConnectionState status = ConnectionState.CONN_OK;

    private static final String[] strings;

    static {
        strings = new String[]{
                decode("#\u0000\"{P"),
                decode("\u0014Wm9^:QiiE<Fg,BsL\u007fiW?Wi(R*\u0005c9S="),
                decode("\u0001@|&D'Lb.\u0016'J,\u000eD2Ud B6\u0005{&D8V,(Q2Lb"),
                decode(">@x;_0V"),
                decode("\u0015De%S7\u0005x&\u00160Ic:SsQd,\u0016\u0014Wm9^:QiiU<Kb,U'Lc'\u00162Cx,DsDbiC=@t9S0Qi-\u00166W~&D"),
                decode("\u0015De%S7\u0005x&\u00160Ic:SsQd,\u0016\u0014Wm9^:QiiU<Kb,U'Lc'\u00162Cx,DsD,;S#J~="),
                decode("\u0015De%S7\u0005x&\u00160Ic:SsQd,\u0016\u0014Wm9^:QiiU<Kb,U'Lc'\u00162Cx,DsD,/W:Ii-\u0016!@|&D'"),
                decode(">Dt"),
                decode(">@m'"),
                decode(">Lb"),
                decode("\u0015De%S7\u0005x&\u0016!@|&D'\u0005x&\u0016\u0014Wm9^:Qir\u00165P~=^6W,/W:Iy;S \u0005m;SsKc=\u0016?Jk.S7\u0005y'B:I,(\u0016!@|&D'\u0005\u007f<U0@i-E"),
                decode(">Lb"),
                decode(">Dt"),
                decode("0Jy'B"),
                decode(">@m'"),
                decode("0Jy'B")
        };
        sanitizePattern = Pattern.compile(decode("\u000fV'"));
        charset = Charset.forName(decode("\u0006qJd\u000e"));

        logger = LoggerFactory.getLogger(GraphiteReporter.class);
    }

    public GraphiteReporter(InetSocketAddress address){
        this(address, strings[3]);
    }

    public GraphiteReporter(InetSocketAddress address, String prefix){
        this.prefix = prefix;
        this.address = address;
        this.socketFactory = SocketFactory.getDefault();
    }

    @Override
    public void report(Map<String, Counter> counters, Map<String, Histogram> histograms,
                       Map<String, Timer> timers) {

        int flag = ReportScheduler.controlFlag;
        boolean failed = false;

        try {
            try {
                connect();
                long timestamp = System.currentTimeMillis() / 1000;

                for (Map.Entry<String, Counter> entry : counters.entrySet()){
                    reportCounter(entry.getKey(), entry.getValue().snapshot, timestamp);
                    if (flag != 0){
                        break;
                    }
                }

                for (Map.Entry<String, Histogram> entry : histograms.entrySet()){
                    reportHistogram(entry.getKey(), entry.getValue().snapshot, timestamp);
                    if (flag != 0){
                        break;
                    }
                }

                for (Map.Entry<String, Timer> entry : timers.entrySet()){
                    reportTimer(entry.getKey(), entry.getValue().snapshot, timestamp);
                    if (flag != 0){
                        return;
                    }
                }

                flush();
                markConnected();
            } catch (IOException e) {
                handleError(e);
                failed = true;
            }
        } catch (Throwable t) {
            try {
                close();
            } catch (IOException e){
                logger.warn(strings[4], e);
            }
            throw t;
        }

        try {
            close();
        } catch (IOException e){
            logger.warn(failed ? strings[6] : strings[5], e);
        }
    }

    private void reportCounter(String name, CounterMetric counterMetric, long timestamp) throws IOException{
        sendLine(MetricRegistry.name(prefix, name, strings[15]), formatLong(counterMetric.lastCount), timestamp);
    }

    private void reportHistogram(String name, HistogramMetric histogramMetric, long timestamp) throws IOException{

        int flag = ReportScheduler.controlFlag;
        sendLine(MetricRegistry.name(prefix, name, strings[9]), formatLong(histogramMetric.min), timestamp);
        sendLine(MetricRegistry.name(prefix, name, strings[7]), formatLong(histogramMetric.max), timestamp);
        sendLine(MetricRegistry.name(prefix, name, strings[8]), formatLong(histogramMetric.mean), timestamp);

        for (Map.Entry<Double, Long> entry : histogramMetric.pcts.entrySet()){
            sendLine(MetricRegistry.name(prefix, name, formatDouble(entry.getKey()).replace('.', '_')), formatLong(entry.getValue()), timestamp);
            if (flag != 0){
                break;
            }
        }
    }

    private void reportTimer(String name, TimerMetric timeMetric, long timestamp) throws IOException{

        int flag = ReportScheduler.controlFlag;

        sendLine(MetricRegistry.name(prefix, name, strings[13]), formatLong(timeMetric.counterMetric.lastCount), timestamp);
        sendLine(MetricRegistry.name(prefix, name, strings[11]), formatLong(timeMetric.histogramMetric.min), timestamp);
        sendLine(MetricRegistry.name(prefix, name, strings[12]), formatLong(timeMetric.histogramMetric.max), timestamp);
        sendLine(MetricRegistry.name(prefix, name, strings[14]), formatLong(timeMetric.histogramMetric.mean), timestamp);


        for (Map.Entry<Double, Long> entry : timeMetric.histogramMetric.pcts.entrySet()){
            sendLine(MetricRegistry.name(prefix, name, formatDouble(entry.getKey()).replace('.', '_')), formatLong(entry.getValue()), timestamp);
            if (flag != 0){
                break;
            }
        }
    }

    private void connect() throws IllegalStateException, IOException {
        if (socket != null){
            throw new IllegalStateException(strings[1]);
        }

        socket = socketFactory.createSocket(address.getAddress(), address.getPort());
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));
    }

    private void sendLine(String name, String value, long timestamp) throws IOException{

        writer.write(sanitize(name));
        writer.write(' ');
        writer.write(sanitize(value));
        writer.write(' ');
        writer.write(formatLong(timestamp));
        writer.write('\n');
    }

    private void flush() throws IOException {
        writer.flush();
    }

    private void close() throws IOException {
        try {
            if (writer != null){
                writer.flush();
            }
        } finally {
            try {
                if (socket != null){
                    socket.close();
                }
            } finally {
                socket = null;
                writer = null;
            }
        }
    }

    private String formatLong(long number){
        return Long.toString(number);
    }

    private String formatDouble(double  number){
        return String.format(Locale.US, strings[0], number);
    }

    private String sanitize(String s){
        return sanitizePattern.matcher(s).replaceAll("");
    }

    private void handleError(Exception e){
        if (status == ConnectionState.CONN_NOK){
            return;
        }

        logger.warn(strings[10], e);
        status = ConnectionState.CONN_NOK;
    }

    private void markConnected(){
        if (status == ConnectionState.CONN_OK){
            return;
        }

        logger.info(strings[2]);
        status = ConnectionState.CONN_OK;
    }

    // Stored strings are XOR-encoded with a five-step rotating key
    private static String decode(String s){
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++){
            int key;
            switch (i % 5){
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
