package com.garridex.synchroflow.synchromq.net;

import codec.PacketFactory;

import net.melroro.Connection2;
import net.melroro.Pump;

import event.TimeoutEvent;
import event.TimeoutListener;

import messaging.RequestManager;
import messaging.RequestRouter;

import app.wire.NodeFactory;

import java.io.IOException;

/**
 * <p>Title: 网络消息调度</p>
 * <p>Description: 网络实体基类，持有网络句柄和连接，
 * 由 <code>step</code> 执行一次调度步骤。
 * </p>
 */
public abstract class AbstractNetEntity extends RequestRouter implements Pump, TimeoutListener {

  /**
   * 默认节点包编码
   */
  public static PacketFactory defaultCodec = new NodeFactory();

  /** 网络利用句柄 */
  protected RequestManager handler;
  /** 这个网络利用实体 */
  protected Connection2 entity;

  /**
   * 建立新的网络调度
   * @param handler 句柄
   * @param entity 连接
   */
  public AbstractNetEntity(RequestManager handler, Connection2 entity){
    // Both references are stored as given; subclasses use them in step.
    this.handler = handler;
    this.entity = entity;
  }

  /**
   * 做一个工作调度步骤
   * @throws IOException 网络读写错误
   */
  public abstract void step()
    throws IOException;

  /**
   * 定时器通知：不做处理
   * @param evt 事件
   */
  public void handle(TimeoutEvent evt){
  }

}
