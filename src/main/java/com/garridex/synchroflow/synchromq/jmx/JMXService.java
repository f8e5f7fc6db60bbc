/*
 * Runs MBean management as a subscriber subsystem by passing work to an MBeanManager. Beans added
 * before start are kept by the manager, and they are registered once start supplies the server.
 * Start then tells the listeners of the "kernel$mgr" subsystem. Bean names are reported with the
 * same "ServerMonitor:name=" prefix that the manager uses as the ObjectName at registration.
 */
package com.garridex.synchroflow.synchromq.jmx;

import entity.AbstractListenerSupport;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import mx4j.AbstractDynamicMBean;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;

import config.Config;

public class JMXService extends AbstractSubscriber{
  private MBeanServer mbeanServer;
  private GlobalConfigParser configParser = GlobalConfigParser.getInstance(
      SubsystemManager.getInstance().configPath);
  MBeanManager mbeanManager = new MBeanManager();
    
  public void start(MBeanServer server){
    mbeanManager.setServer(server);
    // The cast throws ClassCastException if the subsystem under this key is not an
    // AbstractListenerSupport.
    AbstractListenerSupport mgr = (AbstractListenerSupport)SubsystemManager.getInstance().getActiveSubsystem("kernel$mgr");
    mgr.notifyListeners(true);
  }  

  public MBeanServer getServer(){
    return mbeanManager.getServer();
  }
  
  /**
   * @param bean:     bean's name the string
   * @param dmb:      it's dynamic bean
   * @param kind:     bean kind, not used by the manager
   */
  public void addMBean(String bean,AbstractDynamicMBean dmb,int kind)
  {
    mbeanManager.addBean(bean, dmb,kind);
  }
  public void setAttribute(String beanName, String attribute, Object vaule)
  {
    mbeanManager.setAttribute(beanName, attribute, vaule);
  }
  public void removeMBean(String bean)
  {
    mbeanManager.removeBean(bean);
  }
    
  public List getMBeanNames(){
     Object[] objBuf = mbeanManager.getBeanNames();
     List buf = new ArrayList();
     for(int j=0;j<objBuf.length;j++){
       // For example, a bean added as "cpu" is listed as "ServerMonitor:name=cpu".
       buf.add("ServerMonitor:name="+ (String)objBuf[j]);
     }    
     return buf;
  }
  
  @Override
  protected void init(Config config) throws ServiceException {}

  @Override
  protected void shutdown() throws ServiceException {
    // Taking the names as an array first lets removeBean change the map while this loop walks the
    // array.
    Object[] names = mbeanManager.getBeanNames();
    for(int j=0;j<names.length;j++){
      mbeanManager.removeBean((String)names[j]);
    }
  }
}
