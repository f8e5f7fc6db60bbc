/*
 * Record of one cached value with its key, timestamp, namespace, region and limit policy, all set
 * once by a package-private constructor; only the label has a public setter.
 */
package app.cache;

public class CacheItem
{
	Object value;
	String key, namespace, region;
	String label = null;
	long timestamp;
	ResourceLimitGroup policy;
	
	CacheItem(Object value, String key, long timestamp, String namespace, String region, ResourceLimitGroup policy)
	{
		this.value = value;
		this.key = key;
		this.timestamp = timestamp;
		this.namespace = namespace;
		this.region = region;
		this.policy = policy;
	}

	public Object getValue()
	{
		return value;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getLabel()
	{
		// With no label set, the value's own text is used, so a null value and a null label throw
		// NullPointerException.
		return label == null ? value.toString() : label;
	}
	
	public String getKey()
	{
		return key;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getRegion()
	{
		return region;
	}

	public ResourceLimitGroup getPolicy()
	{
		return policy;
	}
	
	public String toString()
	{
		return value.toString();
	}
};
