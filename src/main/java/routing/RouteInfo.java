/*
 * Records a route as the ordered list of server names it has passed through, starting with its
 * origin, together with an operation code and a semicolon-joined path string kept in step with
 * that list. The path string also serves as the key when RoutingConnection stores routes.
 */
package routing;

import java.io.Serializable;
import java.util.ArrayList;

final class RouteInfo implements Serializable
{
    public static final int OP_FORWARD = 0;
    public static final int OP_REPLY   = 1;
    int operation;
    String name;
    ArrayList hops = new ArrayList();
    StringBuffer path = new StringBuffer();

    RouteInfo(String name,int operation)
    {
        this.name = name;
        this.operation = operation;
        hops.add(name);
        path.append(name);
    }

    int getOperation()
    {
        return operation;
    }

    void setOperation(int operation)
    {
        this.operation = operation;
    }

    String getName()
    {
        return name;
    }

    /**
     * With hops [A, B, C] this returns B; with only the origin, index -1 throws
     * IndexOutOfBoundsException.
     */
    String getPreviousHop()
    {
        return (String)hops.get(hops.size()-2);
    }

    synchronized int getHopCount()
    {
        // The origin is not counted, so [A, B, C] gives 2.
        return hops.size()-1;
    }

    synchronized void appendHop(String hop)
    {
        hops.add(hop);
        path.append(";");
        path.append(hop);
    }

    synchronized boolean containsHop(String name)
    {
        boolean exist = false;
        for (int i=0; i<hops.size(); i++)
        {
           if (((String)hops.get(i)).equals(name)) {
              exist = true;
              break;
           }
        }
        return exist;
    }

    String getPath()
    {
        return path.toString();
    }

    public String toString()
    {
        return new StringBuffer().
               append("routing infomation:op->").append(operation).
               append(",serverlist->").append(getPath()).
               toString();
    }
}
