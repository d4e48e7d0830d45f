/*
 * Listens to a MetricRegistry, and for each metric the registry creates, builds an ObjectName and
 * registers a wrapper with the platform MBeanServer. The wrapper exposes the getters of one of the
 * nested interfaces as JMX attributes. The constructor subscribes the exporter, so only metrics
 * created afterwards are exported. Registration runs inside the registry's creation call, so a JMX
 * failure reaches the code asking for the metric as an unchecked exception.
 */
package com.prirovio.modules.metrics.exporter;

import com.prirovio.modules.metrics.Counter;
import com.prirovio.modules.metrics.Histogram;
import com.prirovio.modules.metrics.MetricRegistry;
import com.prirovio.modules.metrics.Timer;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * 把注册表中新建的每个度量以 MBean 形式注册到平台 MBeanServer，名称为 domain:name=度量名
 */
public class JmxExporter implements MetricRegistryListener {
    public static int state;
    public static int controlFlag;
    public static int exportFlag;

    private final String domain;
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final AccessMarker marker = new AccessMarker();

    public JmxExporter(String domain, MetricRegistry registry) {
        this.domain = domain;
        // Subscribing is the only link to the registry; the exporter keeps no reference to it.
        registry.addListener(this);
    }

    @Override
    public void onCounterAdded(String path, Counter counter) {
        ObjectName name = objectName(path);
        register(new CounterMetricMBean(counter, name, this.marker), JmxCounterMBean.class, name);
    }

    @Override
    public void onHistogramAdded(String path, Histogram histogram) {
        ObjectName name = objectName(path);
        register(new HistogramMetricMBean(histogram, name, this.marker), JmxHistogramMBean.class, name);
    }

    @Override
    public void onTimerAdded(String path, Timer timer) {
        ObjectName name = objectName(path);
        register(new TimerMetricMBean(timer, name, this.marker), JmxTimerMBean.class, name);
    }

    private ObjectName objectName(String path) {
        try {
            // The path goes in unquoted, so a path with characters ObjectName parses specially,
            // such as ':' or ',', fails here as an IllegalArgumentException.
            return new ObjectName(this.domain + ":name=" + path);
        } catch (JMException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // 这些类名不符合 <类名>MBean 的约定，故以 StandardMBean 按接口包装后注册
    private <T> void register(T bean, Class<T> type, ObjectName name) {
        try {
            // A name that is already registered raises InstanceAlreadyExistsException, a
            // JMException, which surfaces as IllegalStateException. This happens for a second
            // exporter on the same domain, or a counter and a timer sharing a name.
            this.server.registerMBean(new StandardMBean(bean, type), name);
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface MetricMBean {
        ObjectName objectName();
    }

    /**
     * Getter names become attribute names: getLastCount is read as "LastCount".
     */
    public interface JmxCounterMBean {
        long getLastCount();

        double getLastRate();

        long getTotalCount();

        double getTotalRate();
    }

    public interface JmxHistogramMBean {
        long getMin();

        long getMax();

        double getMean();
    }

    /**
     * A timer bean shows counter and histogram attributes under one name, such as TotalCount and
     * Max on name=calls.
     */
    public interface JmxTimerMBean extends JmxCounterMBean, JmxHistogramMBean {
    }
}
