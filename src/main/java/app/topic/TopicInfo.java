/*
 * Holds one topic event as a serializable value: the topic name, its destination, the dot-split
 * path, a level, a durable flag and the recipient group. These objects are queued on the advisory
 * and are read back from messages on the internal topic queue, so every field has to stay
 * serializable.
 */
package app.topic;

import java.io.Serializable;

/**
 * Stores components of topic event 
 */
public class TopicInfo implements Serializable
{
	String topic;	
	String destination;
	int level;
	boolean durable = false;
	String[] path;
	String group; 		// the recipient group 
						// (null means broadcast)
	
/** 
 * creates new info object
 */	
	TopicInfo(String topic,String destination,String[] path, int level)
	{
		this.topic = topic;
		this.destination = destination;
		this.path = path;
		this.level = level;
	}
/** 
 * creates new info object
 */	
	TopicInfo(String group,String topic,String destination,String[] path, int level)
	{
		this.group = group;
		this.topic = topic;
		this.destination = destination;
		this.path = path;
		this.level = level;
	}	
	
/** 
 * creates new info object
 */
	TopicInfo(String group,String topic,String destination,String[] path,boolean durable)
	{
		// This constructor is the only one that sets the durable flag, and it always uses level 0.
		this.topic = topic;
		this.group = group;
		this.destination = destination;
		this.path = path;
		this.level = 0;
		this.durable = durable;
	}	
	
	String getGroup(){return group;}
	String getTopic(){return topic;}	
	boolean isDurable(){return durable;}
	String getDestination(){return destination;}
	String[] getPath(){return path;}
	int getLevel(){return level;}
	
	public String toString()
	{
		// A null group is printed as "null", which here means the event is broadcast.
		return "Topic infomation: ("+group+","+topic+","+destination+","+level+")";
	}
}
