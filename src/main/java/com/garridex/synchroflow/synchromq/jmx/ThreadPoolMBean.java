/*
 * Exposes a thread pool's name and its minimum and maximum thread counts as a read-only dynamic
 * MBean. The constructor stores the three values and registers the bean with the kernel$jmx
 * subsystem under threadpool_ plus the pool name. If that subsystem is not active, the bean is
 * built but not registered.
 */
package com.garridex.synchroflow.synchromq.jmx;

import mx4j.AbstractDynamicMBean;

import javax.management.MBeanAttributeInfo;

import com.garridex.synchroflow.synchromq.SubsystemManager;

/**
 * <b>ThreadPoolMBean</b> is a MBean that show the information of a thread pool.
 * It adds itself to the "kernel$jmx" service when that service is running.
 */
public class ThreadPoolMBean extends AbstractDynamicMBean
{
    private String name;
    private int minThreads;
    private int maxThreads;

    public ThreadPoolMBean(String name, int minThreads, int maxThreads)
    {
        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;

        // The fields are assigned first because registration hands this out before the constructor
        // returns.
        JMXService jmxService = (JMXService) SubsystemManager.getInstance().
            getActiveSubsystem("kernel$jmx");
        if (jmxService != null)
        {
            jmxService.addMBean("threadpool_" + name, this, MBeanKindEnum.KIND_1);
        }
    }

    public String getName()
    {
        return name;
    }

    public int getMinThreads()
    {
        return minThreads;
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    protected String getMBeanDescription()
    {
        return "Thread pool " + name;
    }

    protected MBeanAttributeInfo[] createMBeanAttributeInfo()
    {
        // The three attributes are readable, not writable, and not boolean is-getters, and their
        // names match getName, getMinThreads and getMaxThreads.
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[3];

        attrs[0] = new MBeanAttributeInfo("Name", "java.lang.String",
                                          "pool name", true, false,
                                          false);
        attrs[1] = new MBeanAttributeInfo("MinThreads", "int",
                                          "minimum threads", true, false,
                                          false);
        attrs[2] = new MBeanAttributeInfo("MaxThreads", "int",
                                          "maximum threads", true, false,
                                          false);

        return attrs;
    }
}
