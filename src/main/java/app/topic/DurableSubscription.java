package app.topic;

import java.io.Serializable;

import expr.Selector2;
import expr.SelectorImpl;

/**
 * A durable subscription as it is stored: the client id, the subscription name, the topic, the
 * selector text and the noLocal flag. Its name is the durable key (keyOf), which is also the
 * name of the queue holding the subscription's messages. The envelope that feeds the queue is
 * not stored.
 */
public class DurableSubscription implements Serializable
{
	String clientId;
	String subscriptionName;
	String name;
	String topicName;
	String selectorText;
	boolean noLocal;
	
	/**
	 * Transient: after restore both are null; getSelector parses the selector text again, and the
	 * consumer must be set again.
	 */
	transient Selector2 selector = null;
	transient Envelope consumer = null;
	
	/**
	 * Returns the durable key of a subscription: the subscription name and the client id, which
	 * is also the name of the subscription's queue.
	 */
	public static String keyOf(String clientId,String name)
	{
		// Example: subscription "orders" of client "c1" gives "orders#c1".
		return name+"#"+clientId;
	}
	
	public DurableSubscription(String clientId,String name,String topicName,Selector2 selector,boolean noLocal)
	{
		this.clientId = clientId;
		this.subscriptionName = name;
		this.name = keyOf(clientId,name);
		this.topicName = topicName;
		this.selector = selector;
		// Only the text is serialized; a null selector stores null text.
		this.selectorText = selector == null ? null : selector.getSelectorText();
		this.noLocal = noLocal;
	}
	
	public String getName(){return name;}
	public String getTopicName(){return topicName;}
	public String getClientId(){return clientId;}
	public boolean isNoLocal(){return noLocal;}
	
	/**
	 * Returns the selector, parsed again from its text after the subscription was restored.
	 */
	public synchronized Selector2 getSelector()
	{
		// Synchronized, so concurrent callers parse the text only once; without selector text this
		// always returns null.
		if( selector == null && selectorText != null )
		{
			try
			{
				SelectorImpl sel = new SelectorImpl();
				sel.parseSelector(selectorText);
				selector = sel;
			}
			catch(Exception e)
				{throw new IllegalStateException("stored selector cannot be parsed: "+selectorText);}
		}
		return selector;
	}
	
	/**
	 * True when topic, selector text and noLocal are those of this subscription.
	 */
	public boolean matches(String topic,Selector2 selector,boolean noLocal)
	{
		// Selectors are compared by text, so different objects with the same text match; the
		// client id is not compared.
		String text = selector == null ? null : selector.getSelectorText();
		return topicName.equals(topic) 
			&& (selectorText == null ? text == null : selectorText.equals(text))
			&& this.noLocal == noLocal;
	}
	
	public void setConsumer(Envelope consumer){this.consumer = consumer;}
	public Envelope getConsumer(){return consumer;}
}
