/*
 * Listener with one callback, sizeChanged, receiving a SizeEvent.
 */
package app.events;

import java.util.EventListener;

public interface SizeListener extends EventListener
{
	 public void sizeChanged(SizeEvent event);
}
