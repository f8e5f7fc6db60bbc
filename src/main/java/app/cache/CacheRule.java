/*
 * Ties a region and a limit policy to a list of key filters, and matches reports whether a key
 * fits any filter. Every method but getName locks the rule, so filters can change while other
 * threads test keys.
 */
package app.cache;

import java.util.ArrayList;

import macaddress.WildcardMatcher;

public class CacheRule
{
	String name, description;
	CacheRegion region;
	ResourceLimitGroup policy;
	/**
	 * Filter patterns as strings; duplicates are kept, and removeFilter drops only the first equal
	 * one.
	 */
	ArrayList filters = new ArrayList();
	
	protected CacheRule(String name, String description, CacheRegion region, ResourceLimitGroup policy)
	{
		this.name = name;
		this.description = description;
		this.region = region;
		this.policy = policy;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public synchronized String getDescription()
	{
		return this.description;
	}
	
	public synchronized void setDescription(String description)
	{
		this.description = description;
	}
	
	public synchronized CacheRegion getRegion()
	{
		return this.region;
	}
	
	public synchronized void setRegion(CacheRegion region)
	{
		this.region = region;
	}
	
	public synchronized ResourceLimitGroup getPolicy()
	{
		return this.policy;
	}
	
	public synchronized void setPolicy(ResourceLimitGroup policy)
	{
		this.policy = policy;
	}
	
	public synchronized void addFilter(String filter)
	{
		this.filters.add(filter);
	}
	
	public synchronized void removeFilter(String filter)
	{
		this.filters.remove(filter);
	}
	
	public synchronized boolean matches(String key)
	{
		// A rule with no filters matches every key.
		if(this.filters.size() == 0)
			return true;
		WildcardMatcher matcher = new WildcardMatcher();
		// Filters are tried in insertion order, and the first hit ends the search with true.
		for(int i = 0; i < filters.size(); i++)
		{
			if(matcher.matches(key, (String)filters.get(i)))
				return true;
		}
		return false;
	}
};
