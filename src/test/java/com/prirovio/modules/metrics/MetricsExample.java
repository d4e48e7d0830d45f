/*
 * Builds a registry with a JMX exporter, a counter, a histogram and a timer. It reports every
 * second to the console, logging and Graphite while simulated requests feed all three metrics.
 * After stopping the scheduler, it reads the requests counter back as the TotalCount MBean
 * attribute.
 */
package com.prirovio.modules.metrics;

import com.prirovio.modules.metrics.exporter.JmxExporter;
import com.prirovio.modules.metrics.reporter.ConsoleReporter;
import com.prirovio.modules.metrics.reporter.GraphiteReporter;
import com.prirovio.modules.metrics.reporter.ReportScheduler;
import com.prirovio.modules.metrics.reporter.Slf4jReporter;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

/**
 * 示例：一个调用方如何组合注册表、度量、报告调度器与 JMX 导出。
 * Graphite 的地址取自系统属性 graphite.host / graphite.port（默认 localhost:2003）。
 */
public class MetricsExample {

    public static void main(String[] args) throws Exception {
        MetricRegistry registry = new MetricRegistry();
        // Attached before any metric exists, so all three metrics become MBeans.
        new JmxExporter("metrics.example", registry);
        Counter requests = registry.counter("requests");
        Histogram sizes = registry.histogram("sizes", 50.0, 90.0, 99.0);
        Timer calls = registry.timer("calls", 50.0, 99.0);

        InetSocketAddress graphite = new InetSocketAddress(System.getProperty("graphite.host", "localhost"),
                Integer.getInteger("graphite.port", 2003));
        ReportScheduler scheduler = new ReportScheduler(registry,
                new ConsoleReporter(), new Slf4jReporter(), new GraphiteReporter(graphite));
        scheduler.start(1, TimeUnit.SECONDS);

        // 约三个报告周期的请求
        Random random = new Random(7);
        for (int i = 0; i < 35; i++) {
            requests.inc();
            sizes.update(random.nextInt(1000));
            Timer.Context context = calls.start();
            // nextInt(40) adds 0 to 39, so each call sleeps 80 to 119 ms.
            Thread.sleep(80 + random.nextInt(40));
            context.stop();
        }
        scheduler.stop();

        // The attribute name comes from getTotalCount on the counter's MBean interface.
        Object total = ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("metrics.example:name=requests"), "TotalCount");
        System.out.println("JMX metrics.example:name=requests TotalCount = " + total);
    }
}
