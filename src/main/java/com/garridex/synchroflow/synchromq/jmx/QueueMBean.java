/*
 * Reports one queue's settings and message counters to JMX as a dynamic MBean built on mx4j's
 * AbstractDynamicMBean. The constructor fixes the name, cache size, maximum message count and
 * mode. The two counters start at zero and change only through their setters.
 * createMBeanAttributeInfo describes the six attributes with localized texts, and the attribute
 * names match the getters on this class.
 */
package com.garridex.synchroflow.synchromq.jmx;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;

import javax.management.MBeanAttributeInfo;

/**
 * <b>QueueMBean</b> is a MBean that show the information of queue
 */
public class QueueMBean extends AbstractDynamicMBean
{
    private int cacheSize;
    private int maxMessageNum;
    private int leftMessage;
    private long totalMessage;
    private String mode;
    private String name;

    public QueueMBean(String name, int cacheSize, int maxMessageNum,
                      String mode)
    {
        this.name = name;
        this.cacheSize = cacheSize;
        this.maxMessageNum = maxMessageNum;
        this.mode = mode;
        // Both counters start at zero; only setLeftMessage and setTotalMessage change them later.
        this.leftMessage = 0;
        this.totalMessage = 0L;
    }

    public int getLeftMessage()
    {
        return leftMessage;
    }

    public void setLeftMessage(int leftMessage)
    {
        this.leftMessage = leftMessage;
    }

    public long getTotalMessage()
    {
        return totalMessage;
    }

    public void setTotalMessage(long totalMessage)
    {
        this.totalMessage = totalMessage;
    }

    public int getCacheSize()
    {
        return cacheSize;
    }

    public int getMaxMessageNum()
    {
        return maxMessageNum;
    }

    public String getMode()
    {
        return mode;
    }

    public String getName()
    {
        return name;
    }

    protected String getMBeanDescription()
    {
        return I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                   "QueueMBean.MBeanDescription");
    }

    protected MBeanAttributeInfo[] createMBeanAttributeInfo()
    {
        // Each entry is built as name, type, localized description, then the readable, writable
        // and is-getter flags, so every attribute is readable and none uses an is-getter.
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[6];

        attrs[0] = new MBeanAttributeInfo("Name", "java.lang.String",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.Name"), true, false,
                                          false);
        attrs[1] = new MBeanAttributeInfo("CacheSize", "int",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.CacheSize"), true, false,
                                          false);
        attrs[2] = new MBeanAttributeInfo("MaxMessageNum", "java.lang.Integer",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.MaxMessageNum"), true, false,
                                          false);
        attrs[3] = new MBeanAttributeInfo("Mode", "java.lang.String",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.Mode"), true, false,
                                          false);
        // LeftMessage and TotalMessage are the only attributes marked writable, which matches the
        // only two setters in the class.
        attrs[4] = new MBeanAttributeInfo("LeftMessage", "int",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.LeftMessage"), true, true,
                                          false);
        attrs[5] = new MBeanAttributeInfo("TotalMessage", "long",
                                          I18NTools.getString("com.garridex.synchroflow.synchromq.jmx",
                                                  "QueueMBean.TotalMessage"), true, true,
                                          false);

        return attrs;
    }
}
