package com.garridex.synchroflow.synchromq.jmx;

import mx4j.AbstractDynamicMBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanManager
{

  /**
   * Path of the XML tree file.
   */
  private static final String treeXmlPath = "xsl/tree/xmltree.xml";

  /**
   * Path of the template for the generation of XML file.
   */
  private static final String treeTemplatePath = "xsl/tree/xmltree_template.xml";
  
  /**
   * Holds every added bean whether or not it is registered yet; guarded by this object's lock.
   */
  HashMap beans = new HashMap();
  private MBeanServer server = null;

  public MBeanManager()
  {
  }

  public MBeanServer getServer()
  {
    return server;
  }

  /**
   * A server set later still gets every bean added before it, in map iteration order.
   */
  public synchronized void setServer(MBeanServer server)
  {
    this.server = server;
    for (Iterator it = beans.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      registerBean((String) entry.getKey(), (AbstractDynamicMBean) entry.getValue());
    }
  }

  /**
   * @param beanName:     bean's name the string
   * @param bean:         it's dynamic bean
   * @param criticalKind: bean kind, not used
   *
   * Stores the bean and registers it if the server is set.
   */
  public synchronized void addBean(String beanName, AbstractDynamicMBean bean,
      int criticalKind)
  {
    // A duplicate name keeps the first bean; the second is dropped without error.
    if (beans.containsKey(beanName))
    {
      return;
    }

    beans.put(beanName, bean);

    if (server != null)
    {
      registerBean(beanName, bean);
    }
  }

  /**
   * @param beanName: bean's name the string
   * @param bean: DynamicMBean to register
   */
  private void registerBean(String beanName, AbstractDynamicMBean bean)
  {
    // Registers the bean on the MBean server.
    ObjectName name = null;
    // Failures are only printed, so a bean can stay in the map while absent from the server.
    try
    {
      name = new ObjectName("ServerMonitor:name=" + beanName);
      server.registerMBean(bean, name);
    }
    catch (MalformedObjectNameException e)
    {
      e.printStackTrace();
    }
    catch (NotCompliantMBeanException e)
    {
      e.printStackTrace();
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
    }
    catch (InstanceAlreadyExistsException e)
    {
      e.printStackTrace();
    }
  }

  public synchronized void removeBean(String beanName)
  {
    unregisterBean(beanName);
  }

  private void unregisterBean(String beanName)
  {
    if (!beans.containsKey(beanName))
    {
      return;
    }

    // Not registered anywhere yet, only drop it from the map.
    if (server == null)
    {
      // With no server the bean was never registered, so only the map entry is dropped.
      beans.remove(beanName);
      return;
    }

    ObjectName name = null;
    try
    {
      // Removes the bean from the MBean server.
      name = new ObjectName("ServerMonitor:name=" + beanName);
      // The map entry is removed only after a successful unregister; on any exception it stays, so
      // a retry is possible.
      server.unregisterMBean(name);
      // Removes the bean from the map.
      beans.remove(beanName);
    }
    catch (MalformedObjectNameException e)
    {
      e.printStackTrace();
    }
    catch (InstanceNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
    }
  }

  public void setAttribute(String beanName, String attribute, Object vaule)
  {
    // Only the membership check holds the lock; the server call runs unlocked, so a concurrent
    // remove can cause InstanceNotFoundException, which is printed.
    synchronized (this)
    {
      if (!beans.containsKey(beanName))
      {
        return;
      }
    }

    // Before a server exists attribute changes are discarded, not queued for later.
    if (server == null)
    {
      return;
    }
    try
    {
      // Sets the attribute on the registered bean.
      ObjectName name = new ObjectName("ServerMonitor:name=" + beanName);
      Attribute attr = new Attribute(attribute, vaule);
      server.setAttribute(name, attr);
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
    }
    catch (MalformedObjectNameException e)
    {
      e.printStackTrace();
    }
    catch (ReflectionException e)
    {
      e.printStackTrace();
    }
    catch (InstanceNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (MBeanException e)
    {
      e.printStackTrace();
    }
    catch (AttributeNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (InvalidAttributeValueException e)
    {
      e.printStackTrace();
    }
  }


  public synchronized Object[] getBeanNames()
  {
    // Returns a snapshot copy, so callers can iterate while beans are added or removed.
    return beans.keySet().toArray();
  }
}
