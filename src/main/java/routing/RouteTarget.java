/*
 * Declares a route destination's name, host and whether it is direct.
 */
package routing;

abstract public class RouteTarget
{
   abstract public String getName();
   abstract public String getHost();
   abstract public boolean isDirect();
}
