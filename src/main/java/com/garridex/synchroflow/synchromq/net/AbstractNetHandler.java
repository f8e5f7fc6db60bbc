package com.garridex.synchroflow.synchromq.net;

import com.garridex.synchroflow.synchromq.SubsystemManager;

import net.melroro.Connection2;

import event.TimeoutEvent;
import event.TimeoutListener;

import messaging.Reply;
import messaging.ReplyHandler;
import messaging.Request;
import messaging.Transport;

import app.wire.OneWayMessage;

import javax.jms.JMSException;

/**
 * <p>Title: 网络句柄</p>
 * <p>Description:
 * 网络句柄把应用回复、请求和定时器超时事件统一交给 <code>dispatch</code> 处理。
 * </p>
 */
public abstract class AbstractNetHandler implements ReplyHandler, Transport, TimeoutListener {

  /**
   * <code>sharedEvent</code> - 共享超时消息
   */
  protected static OneWayMessage sharedEvent = new OneWayMessage();

  /**
   * <code>network</code> - 网络子系统
   */
  protected NetSubsystemBase network;
  /**
   * <code>entity</code> - 网络实体
   */
  protected Connection2 entity;
  /**
   * <code>active</code> - 句柄活动状态
   */
  protected boolean active = false;

  /**
   * 用这个网络实体创建新的网络句柄
   * @param connection 网络实体
   */
  public AbstractNetHandler(Connection2 connection) {
    // The network subsystem is looked up once, when the handler is built, so it must already be
    // registered as active at that point or this field stays unset.
    this.entity = connection;
    network = (NetSubsystemBase) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
  }

  /**
   * 分派应用消息或请求，响应超时事件
   * @param message Object
   */
  public abstract void dispatch(Object message);

  /**
   * 在分派方法中处理回应
   * @param reply Reply
   */
  public void handle(Reply reply){
    // Replies, requests and timeouts all go through dispatch, so a subclass only has one entry
    // point to implement.
    dispatch(reply);
  }

  /**
   * 在分派方法中调度请求
   * @param request Request
   * @throws JMSException 消息子系统异常
   */
  public void send(Request request) throws JMSException {
    // Sending does no network I/O here; the request is handed to dispatch like any other message.
    dispatch(request);
  }

  /**
   * 处理超时消息
   * @param evt TimeoutEvent
   */
  public void handle(TimeoutEvent evt){
    // Every timeout dispatches the same static message shared by all handlers, so dispatch must
    // not change it or keep state in it.
    dispatch(sharedEvent);
  }

}
