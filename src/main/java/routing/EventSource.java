package routing;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;

import listener.MessageEvent;
import listener.MessageListener2;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the routing subsystem: the route entries, one for each server a route reaches, and the
 * MessageListener2s told of them. A new entry is told with onMessage (its name, to look up with
 * getRouteEntry) and onStop (the server is reachable); a removed one with onStart and onError (the
 * server is unreachable). Each event's message is the server name.
 */
public abstract class EventSource extends AbstractSubscriber
{
	/**
	 * Notification iterates a toArray copy, so a listener may add or remove listeners while being
	 * told.
	 */
	Vector listeners = new Vector();
	HashMap routeEntries = new HashMap();

	public void addListener(MessageListener2 listener)
	{
		listeners.add(listener);
	}

	public void removeListener(MessageListener2 listener)
	{
		listeners.remove(listener);
	}

	public void addRouteEntry(RouteTarget entry)
	{
		// Listeners are called after the lock is released, so a slow listener never blocks
		// lookups.
		synchronized(routeEntries)
		{
			// An entry under the same name is replaced without being closed and without a removal
			// event.
			routeEntries.put(entry.getName(),entry);
		}
		MessageEvent event=new MessageEvent(this,entry.getName());
		Object[]a=listeners.toArray();
		for(int i=0;i<a.length;i++)
		{
			((MessageListener2)a[i]).onMessage(event);
			((MessageListener2)a[i]).onStop(event);
		}
	}

	/**
	 * Drops the entry, ends its forwarding and tells the listeners.
	 */
	public void removeRouteEntry(RouteTarget entry)
	{
		synchronized(routeEntries)
		{
			// Only the entry mapped under the name now is removed; a replaced, stale entry is left
			// as it is and no event is sent.
			if(routeEntries.get(entry.getName())!=entry) return;
			routeEntries.remove(entry.getName());
		}
		if(entry instanceof RouteEntry) ((RouteEntry)entry).close();
		MessageEvent event=new MessageEvent(this,entry.getName());
		Object[]a=listeners.toArray();
		for(int i=0;i<a.length;i++)
		{
			((MessageListener2)a[i]).onStart(event);
			((MessageListener2)a[i]).onError(event);
		}
	}

	public RouteTarget getRouteEntry(String name)
	{
		synchronized(routeEntries)
		{
			return (RouteTarget)routeEntries.get(name);
		}
	}

	/**
	 * @return the route entries, or null if there are none
	 */
	public RouteTarget[] getRouteEntries()
	{
		synchronized(routeEntries)
		{
			// Callers must check for null; an empty array is never returned.
			if(routeEntries.size()==0) return null;
			return (RouteTarget[])routeEntries.values().toArray(new RouteTarget[routeEntries.size()]);
		}
	}

	public void closeRoutes()
	{
		RouteTarget[] routes=getRouteEntries();
		if(routes!=null)
		{
			for(int i=0;i<routes.length;i++)
				removeRouteEntry(routes[i]);
		}
	}

	public void closeConnections()
	{
		RouteManager routeManager=RoutingSubsystem.getRouteManager();
		if(routeManager==null) return;
		// removeConnection closes each connection and tells the RouteManager listeners of every
		// registered one.
		RoutingConnection[] connections=routeManager.getConnections();
		for(int i=0;i<connections.length;i++)
			routeManager.removeConnection(connections[i]);
	}
}
