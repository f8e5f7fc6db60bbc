package request;

import java.io.Serializable;

/**
 * A naming request, sent as the body of an ObjectMessage published on topic internal.naming.
 * The naming subsystem hands it its listener, which is called back by the request's kind.
 */
public interface ObjectRequest extends Serializable {
	/**
	 * Calls the one adapter method matching the request's kind.
	 */
	public void accept(NamingAdapter adapter);
}
