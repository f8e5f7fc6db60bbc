/*
 * Loads user groups, resource limit groups and users from configuration, then answers login and
 * access questions for queues and topics. init must run first: it stores the config and builds
 * user groups, resource groups and users in that order, because each user is linked to one of
 * each, and only then reads auth#enabled. An access check finds the caller's rule in users and
 * tests a flag on the entry in the rule's own group. If that fails, it tries the public group's
 * entry. The access checks and checkLoginHost return at once while authEnabled is false, and every
 * ResourceLimitGroup built here reads that same field through its owner.
 */
package app.cache;

import I18N.I18NTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;

import config.Config;
import app.queue.QueueSubsystem;
import macaddress.FileUtil;

import org.apache.log4j.Logger;

public class SecuritySubsystem extends AbstractSubscriber
{
	static Logger logger = Logger.getLogger("sec.Subsystem");
	/**
	 * Used in place of a null user name, and given the fallback rule that loadUsers may add.
	 */
	static final String ANONYMOUS_USER = "anonymous";
	/**
	 * Name that createUserGroup and createResourceGroup treat as the default group, used as the
	 * second lookup in access checks and for users with no group setting.
	 */
	static final String PUBLIC_GROUP = "public";
	
	//helper objects
	Config config = null;
	/**
	 * Looked up lazily by createPrincipal and kept once found; until then principal ids carry no
	 * server-name prefix.
	 */
	QueueSubsystem kernelQueue = null;						
	
	//dynamic data
	long messageCounter = 0;
	/**
	 * Set when a resource group named public is created, or by loadResourceGroups as a fallback
	 * with all four maxima at 10.
	 */
	ResourceLimitGroup defaultResourceGroup = null;
	/**
	 * Second lookup for every access check; set by createUserGroup for the public group, or by
	 * loadUserGroups as an empty fallback.
	 */
	CacheRegion defaultUserGroup = null;
	Map resourceGroups = Collections.synchronizedMap(new HashMap());
	Map userGroups = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a user name to its CacheRule, which links the user's group, resource group and
	 * allowed-host filters.
	 */
	Map users = Collections.synchronizedMap(new HashMap());
	/**
	 * ResourceLimitGroup reads this through its owner on each check, so changing it changes limit
	 * enforcement at once.
	 */
	boolean authEnabled = false;

	public SecuritySubsystem()
	{
	}
	
	public boolean hasUserGroup(String name)
	{
		return userGroups.containsKey(name);
	}
	
	public boolean hasResourceGroup(String name)
	{
		return resourceGroups.containsKey(name);
	}
	
	/**
	 * Unlike the access checks, this lookup runs even when auth is disabled, so an unknown user
	 * always throws; a null user is looked up as anonymous, which exists only if loadUsers added
	 * it.
	 */
	public String getPassword(String user) throws CacheException
	{
		if(user == null)
			user = ANONYMOUS_USER;
		CacheRule rule = (CacheRule)users.get(user);
		if(rule == null) {
			throw new CacheException("unknown user: "+user);
		}
		return rule.getDescription();
	}
	
	public void checkLoginHost(String user, String host) throws CacheException
	{
		if(!authEnabled) 
			return;
		
		if(user == null)
			user = ANONYMOUS_USER;
		CacheRule rule = (CacheRule)users.get(user);
		if(rule == null) 
			throw new CacheException("unknown user: " + user);

		// Matching is left to the rule's filters, which createUser adds from the user's
		// comma-separated allowedhosts value.
		if(!rule.matches(host)) 
			throw new CacheException(user+" cannot login from host '"+host+"'!");
	}
	
	public void ensureUser(Object principal) throws CacheException
	{
	}

	public void grantQueueCreation(Object principal) throws CacheException
	{
	}

	public void grantSenderAccess(String queueName, Object principal) throws CacheException 
	{
		// The cast runs before the enabled check, so an argument that is not a Principal throws
		// ClassCastException even when auth is off.
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
				
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: " + p.getUser());
		// Queue entries are built with the qualified name@server form, and queueName is looked up
		// exactly as given. An entry counts only if its expiring flag is set; otherwise the public
		// group is tried, so a grant in either group is enough.
		PersistentEntry entry = rule.getRegion().getEntry(queueName);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isExpiring()) { //test default group
			// This dereferences defaultUserGroup, which init sets only when auth#groups lists at
			// least one group.
			entry = defaultUserGroup.getEntry(queueName); 
			if(entry == null || !entry.isExpiring()){
				throw new CacheException("queue: '"+queueName+"' is not granted for user: "+p.getUser()+" to send !");
			}
		}
	}

	/**
	 * Same two-step lookup as grantSenderAccess, using the entry's persistent flag for receive rights.
	 */
	public void grantReceiverAccess(String queueName, Object principal) throws CacheException 
	{
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
				
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: " + p.getUser());
		PersistentEntry entry = rule.getRegion().getEntry(queueName);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isPersistent()) { //test default group
			entry = defaultUserGroup.getEntry(queueName); 
			if(entry == null || !entry.isPersistent()) {
				throw new CacheException("queue: '"+queueName+"' is not granted for user: "+p.getUser()+" to receive !");
			}
		}
	}

	/**
	 * Same two-step lookup as grantSenderAccess, using the entry's shared flag for browse rights.
	 */
	public void grantBrowserAccess(String queueName, Object principal) throws CacheException 
	{
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
				
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: " + p.getUser());
		PersistentEntry entry = rule.getRegion().getEntry(queueName);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isShared()) { //test default group
			entry = defaultUserGroup.getEntry(queueName); 
			if(entry == null || !entry.isShared()) {
				throw new CacheException("queue: '"+queueName+"' is not granted for user: "+p.getUser()+" to browse !");
			}
		}
	}
	
	public void authorizePublish(String topic, Object principal) throws CacheException 
	{
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
				
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: " + p.getUser());
		// Publishing needs the writable flag, first in the user's own group and then in the public
		// group.
		AccessEntry entry = rule.getRegion().getAccess(topic);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isWritable()) { //test default group
			entry = defaultUserGroup.getAccess(topic); 
			if(entry == null || !entry.isWritable()){
				throw new CacheException("topic: '"+topic+"' is not granted for user: "+p.getUser()+" to publish !");
			}
		}
	}
	
	public void grantAccess(String topic, Object principal) throws CacheException 
	{
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
				
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: " + p.getUser());
		// Subscribing needs the readable flag, checked in the same two places.
		AccessEntry entry = rule.getRegion().getAccess(topic);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isReadable()) { //test default group
			entry = defaultUserGroup.getAccess(topic); 
			if(entry == null || !entry.isReadable()){
				throw new CacheException("topic: '"+topic+"' is not granted for user: "+p.getUser()+" to subscribe !");
			}
		}
	}		
	
	public void checkAccess(String topic, Object principal) throws CacheException 
	{
		Principal p = (Principal)principal;
		if(!authEnabled) 
			return;
		CacheRule rule = (CacheRule)users.get(p.getUser());
		if(rule == null) 
			throw new CacheException("unknown user: "+p.getUser());
		// Durable subscribing needs the visible flag; topic names are matched as given and never
		// qualified with a server name.
		AccessEntry entry = rule.getRegion().getAccess(topic);
		//if entry was not granted then is it granted by whole group?
		if(entry == null || !entry.isVisible()) { //test default group
			entry = defaultUserGroup.getAccess(topic); 
			if(entry == null || !entry.isVisible()){
				throw new CacheException("topic: '"+topic+"' is not granted for user: "+p.getUser()+" to durable subscribe !");
			}
		}
	}		
				
	/**
	 * Each call uses the next counter value as the id. Once the kernel queue subsystem is found,
	 * the server name goes in front, so counter 7 on server s1 gives s17, and 7 alone otherwise. A
	 * null user becomes anonymous.
	 */
	protected Object createPrincipal(String user)
	{
		//do we have kernel queue up and running?
		if(kernelQueue == null) //at least trying to take it
			kernelQueue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		String messageId;
		if(kernelQueue == null)
			messageId = String.valueOf(messageCounter++);
		else 
			messageId = SubsystemManager.getInstance().getServerName()+(messageCounter++);
		return new Principal(messageId, user!=null?user:ANONYMOUS_USER);
	}
	
	/**
	 * Returns a new group with the user's configured maxima and zero counts, so each subject is
	 * limited on its own and does not share counters with the user's other subjects. Later changes
	 * to the configured maxima do not reach existing copies. Returns null when the user or its
	 * policy is unknown.
	 */
	protected ResourceLimitGroup copyResourceLimitGroup(String user)
	{
		CacheRule rule = (CacheRule)users.get(user);
		if(rule == null)
			return null;
		ResourceLimitGroup policy = rule.getPolicy();
		if(policy == null)
			return null;
		return new ResourceLimitGroup(
			policy.getName(), 
			policy.getMaxSessions(), 
			policy.getMaxTempQueues(), 
			policy.getMaxProducers(), 
			policy.getMaxConsumers(), 
			this);
	}
					
	//public API
	
	public void addQueueAccess(String groupName, String name) throws ServiceException
	{
		CacheRegion userGroup = (CacheRegion)userGroups.get(groupName);
		if(userGroup == null)
			throw new ServiceException(groupName + " is not defined!");
		// Rights are read from config under the group's accessedqueues keys, so a queue added here
		// that has no such keys gets all three rights.
		userGroup.putEntry(createQueueAccess(userGroup, name));
	}

	/**
	 * A name without '@' is qualified with the local server name. For example, "orders" on server
	 * "s1" becomes "orders@s1". The per-queue flag keys use the name as configured, and each right
	 * defaults to true.
	 */
	private PersistentEntry createQueueAccess(CacheRegion userGroup, String name) throws ServiceException
	{
		String queue = name;
		try  {
			// Any validation failure is rethrown as a ServiceException that keeps only the
			// message.
			FileUtil.validateName(queue);
	        if(queue.indexOf('@') ==  -1){ //append default server name
	        	queue += '@'+SubsystemManager.getInstance().getServerName();
	        }
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		// For example, group admins and queue orders read the send right from
		// auth#groups#admins#accessedqueues#orders#send.
		String prop  = "auth#groups#"+userGroup.getName()+"#accessedqueues#"+name;
		boolean send = config.getBoolean(prop+"#send", true);
		boolean receive = config.getBoolean(prop+"#receive", true);
		boolean browse = config.getBoolean(prop+"#browse", true);
		// The values are passed in receive, send, browse order, not the order in which they are
		// read.
		return new PersistentEntry(queue, receive, send, browse);
	}
	
	private void loadQueueAccess(CacheRegion userGroup) throws ServiceException
	{
		// A missing or empty list leaves the group with no queue entries.
		String[] queues = config.getStringArray(
			"auth#groups#"+userGroup.getName()+"#accessedqueues");
		if(queues != null && queues.length > 0) {
			for(int i=0; i<queues.length; i++) 
				userGroup.putEntry(createQueueAccess(userGroup, queues[i]));
		}
	}
	
	public void addTopicAccess(String groupName, String name) throws ServiceException
	{
		CacheRegion userGroup = (CacheRegion)userGroups.get(groupName);
		if(userGroup == null)
			throw new ServiceException(groupName + " is not defined!");
		userGroup.putAccess(createTopicAccess(userGroup, name));
	}

	private AccessEntry createTopicAccess(CacheRegion userGroup, String topic) throws ServiceException
	{
		String prop  = "auth#groups#"+userGroup.getName()+"#accessedtopics#"+topic;
		boolean publish = config.getBoolean(prop+"#publish", true);
		boolean subscribe = config.getBoolean(prop+"#subscribe", true);
		boolean durable = config.getBoolean(prop+"#durable", true);
		// The topic name is kept as given, and the values are passed in subscribe, publish,
		// durable order.
		return new AccessEntry(topic, subscribe, publish, durable);
	}

	private void loadTopicAccess(CacheRegion userGroup) throws ServiceException
	{
		String[] topics = config.getStringArray(
			"auth#groups#"+userGroup.getName()+"#accessedtopics");
		if(topics != null && topics.length > 0) {
			for(int i=0; i<topics.length; i++) 
				userGroup.putAccess(createTopicAccess(userGroup, topics[i]));
		}
	}
		
	public CacheRegion createUserGroup(String name) throws ServiceException
	{
		if(userGroups.get(name) != null)
			throw new ServiceException("UserGroup '"+name+"' is already defined!");
		CacheRegion userGroup = new CacheRegion(name);
		// Access lists are loaded before the group is put in the map, so a bad queue name throws
		// without leaving a half-built group registered.
		loadQueueAccess(userGroup);
		loadTopicAccess(userGroup);
		userGroups.put(userGroup.getName(), userGroup);
		// A group named public becomes the fallback for every access check and replaces the
		// previous default.
		if(userGroup.getName().equals(PUBLIC_GROUP)) //public group
			defaultUserGroup = userGroup;
		return userGroup;
	}
	
	/**
	 * Matches rules by reference to the region and returns null, not an empty list, when no user
	 * belongs to it; removeUserGroup relies on the null.
	 */
	private ArrayList findUsersInGroup(CacheRegion userGroup)
	{
		ArrayList usersInGroup = null;
		for(Iterator iter = users.entrySet().iterator(); iter.hasNext();){
			Map.Entry entry = (Map.Entry)iter.next();
			CacheRule rule = (CacheRule)entry.getValue();
			if(rule.getRegion() == userGroup) {
				if(usersInGroup == null){
					usersInGroup = new ArrayList();
				}
				usersInGroup.add(rule);
			}
		}
		return usersInGroup;
	}
	
	/**
	 * Same reference match and null result as findUsersInGroup, for resource groups.
	 */
	private ArrayList findUsersInResourceGroup(ResourceLimitGroup resourceGroup)
	{
		ArrayList usersInGroup = null;
		for(Iterator iter = users.entrySet().iterator(); iter.hasNext();){
			Map.Entry entry = (Map.Entry)iter.next();
			CacheRule rule = (CacheRule)entry.getValue();
			if(rule.getPolicy() == resourceGroup) {
				if(usersInGroup == null){
					usersInGroup = new ArrayList();
				}
				usersInGroup.add(rule);
			}
		}
		return usersInGroup;
	}
	
	private void loadUserGroups() throws ServiceException
	{
		String[] groups = config.getStringArray("auth#groups");
		if(groups != null && groups.length > 0){
			for(int i=0; i<groups.length; i++){
				createUserGroup(groups[i]);
			}
			// The empty public fallback is made only when auth#groups is non-empty but names no
			// public group; with no groups configured, defaultUserGroup stays null.
			if(defaultUserGroup == null){
				// No queue or topic access is loaded from config for this fallback.
				defaultUserGroup = new CacheRegion(PUBLIC_GROUP);
				userGroups.put(PUBLIC_GROUP, defaultUserGroup);
			}
		}
	}
	
	public ResourceLimitGroup createResourceGroup(String name) throws ServiceException
	{
		if(resourceGroups.get(name) != null)
			throw new ServiceException("Resource Limit Group '"+name+"' is already defined!");
		String prefix = "auth#resourcegroups#"+name;
		// Each maximum defaults to 10, so a missing auth#resourcegroups#gold#maxsessions gives
		// group gold 10 sessions.
		int maxsessions = config.getInt(prefix+"#maxsessions", 10);
		int maxtempqueues = config.getInt(prefix+"#maxtempqueues", 10);
		int maxproducers = config.getInt(prefix+"#maxproducers", 10);
		int maxconsumers = config.getInt(prefix+"#maxconsumers", 10);
		ResourceLimitGroup group = new ResourceLimitGroup(
			name, maxsessions, maxtempqueues, maxproducers, maxconsumers, this);
		resourceGroups.put(group.getName(), group);
		// A resource group named public becomes the default given to users with no resourcegroup
		// setting and to the anonymous fallback.
		if(group.getName().equals(PUBLIC_GROUP)) //public group
			defaultResourceGroup = group;
		return group;
	}
	
	private void loadResourceGroups() throws ServiceException
	{
		String[] groups = config.getStringArray("auth#resourcegroups");
		if(groups != null && groups.length > 0){
			for(int i=0; i<groups.length; i++){
				createResourceGroup(groups[i]);
			}
			// With groups configured but none named public, a fallback with all four maxima at 10
			// is registered under public.
			if(defaultResourceGroup == null){
				defaultResourceGroup = new ResourceLimitGroup(
					PUBLIC_GROUP,10,10,10,10, this);
				resourceGroups.put(PUBLIC_GROUP, defaultResourceGroup);
			}
		}
	}
	
	private void addAllowedHosts(CacheRule rule, String[] hosts)
	{
		// A null or empty host array adds no filters.
		if(hosts != null && hosts.length > 0){
			for(int i=0; i<hosts.length; i++){
				rule.addFilter(hosts[i]);
			}
		}
	}
	
	public CacheRule createUser(String name) throws ServiceException
	{
		if(users.get(name) != null)
			throw new ServiceException("User '"+name+"' is already defined!");
		String prefix  = "auth#users#"+name;
		// The password may be null when the key is missing.
		String pswd = config.getString(prefix+"#password", null);
		String userGroupName = config.getString(prefix+"#group", PUBLIC_GROUP);
		// Both groups must already exist, which is why init loads users last; a user with no group
		// settings joins the public user and resource groups.
		CacheRegion userGroup = (CacheRegion)userGroups.get(userGroupName);
		if(userGroup == null)
			throw new ServiceException("User : '"+name+"' or group : '"+userGroupName+"' is unknown!");
		String resourceGroupName = config.getString(prefix+"#resourcegroup", PUBLIC_GROUP);
		ResourceLimitGroup resourceGroup = (ResourceLimitGroup)resourceGroups.get(resourceGroupName);
		if(resourceGroup == null)
			throw new ServiceException("User : '"+name+"' or resource limit group: '"+resourceGroupName+"' is unknown!");
		// Allowed hosts come as one comma-separated value.
		String[] allowedhosts = config.getStringArray(prefix+"#allowedhosts", null, ",");
		CacheRule rule = new CacheRule(name, pswd, userGroup, resourceGroup);
		addAllowedHosts(rule, allowedhosts);
		users.put(rule.getName(), rule);
		return rule;
	}
	
	private void loadUsers() throws ServiceException
	{
		String[] userArray = config.getStringArray("auth#users");
		if(userArray != null && userArray.length > 0){
			for(int i=0; i<userArray.length; i++){
				createUser(userArray[i]);
			}
			// The anonymous fallback is added only when auth#users lists at least one user and
			// none is named anonymous. It has no password and uses the default groups, which are
			// null if no groups were configured.
			if(users.get(ANONYMOUS_USER) == null){
				users.put(ANONYMOUS_USER, 
					new CacheRule(ANONYMOUS_USER, null, 
						defaultUserGroup, defaultResourceGroup));
			}
		}
	}
	
	/**
	 * The principal and the resource copy use anonymous for a null user, but the item gets the
	 * user argument as passed, possibly null.
	 */
	public CacheItem createSubject(String user, String type, String info)
	{
		CacheItem item = new CacheItem(
			createPrincipal(user), 
			user, 
			System.currentTimeMillis(), 
			type, 
			info,
			copyResourceLimitGroup(user!=null?user:ANONYMOUS_USER));
		return item;
	}
	
	public CacheItem createItem(String user, String type)
	{
		return createSubject(user, type, null);
	}
	
	public void releaseItem(CacheItem item)
	{
	}
	
	
	public void removeUserGroup(String name) throws CacheException
	{
		CacheRegion userGroup = (CacheRegion)userGroups.get(name);
		if(userGroup != null){
			// Any user whose rule still points to this group blocks removal.
			ArrayList usersInGroup = findUsersInGroup(userGroup);
			if(usersInGroup != null)
				throw new CacheException("The group still has users.Can not delete it!");
			userGroups.remove(name);
		} else {
			throw new CacheException("The group does not exist!");
		}
	}
		
	/**
	 * This method removes a queue entry.
	 */
	public void removeGroupEntry(String groupName, String qname) throws CacheException
	{
		CacheRegion userGroup = (CacheRegion)userGroups.get(groupName);
		if(userGroup != null){
			// The name is qualified as in createQueueAccess, so orders on server s1 removes
			// orders@s1.
			userGroup.removeEntry(qname.indexOf('@') == -1 ? qname+'@'+SubsystemManager.getInstance().getServerName() : qname); 
		} else {
			throw new CacheException("The group does not exist!");
		}
	}	
		
	public void removeTopicAccess(String groupName, String qname) throws CacheException
	{
		CacheRegion userGroup = (CacheRegion)userGroups.get(groupName);
		if(userGroup != null){
			// Topic names are removed as given, with no server qualification.
			userGroup.removeAccess(qname); 
		} else {
				throw new CacheException("The group does not exist!");
		}
	}
	
	public void removeResourceGroup(String name) throws CacheException
	{
		ResourceLimitGroup resourceGroup = (ResourceLimitGroup)resourceGroups.get(name);
		if(resourceGroup != null){
			// Only configured rules count as users; per-subject copies from copyResourceLimitGroup
			// are separate objects and never block removal.
			ArrayList usersInGroup = findUsersInResourceGroup(resourceGroup);
			if(usersInGroup != null)
				throw new CacheException("The resource group still has users.Can not delete it!");
			resourceGroups.remove(name);
		} else {
			throw new CacheException("The resource group does not exist!");
		}
	}
	
	public void removeUser(String name) throws CacheException
	{
		if(users.containsKey(name)){
			// Principals already issued keep this user name, so their next access check throws
			// unknown user while auth is enabled.
			users.remove(name);
		} else { 
			throw new CacheException("The user does not exist!");
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		// Takes effect at once for access and limit checks, since both read the field on every
		// call.
		if(authEnabled != enabled)
			authEnabled = enabled;
	}
	
	//service management
	
	protected void init(Config cfg) throws ServiceException
	{
		if(logger.isDebugEnabled())
			logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.7"));
		//Configure
		config = cfg;
		// User groups and resource groups must load before users, because createUser looks up both
		// maps and the anonymous fallback uses both defaults; authEnabled is read only after all
		// maps are filled.
		loadUserGroups();
		loadResourceGroups();
		loadUsers();
		authEnabled = config.getBoolean("auth#enabled", false);
	}
	
	protected void shutdown() throws ServiceException
	{
		if(logger.isDebugEnabled())
			logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq","LOG.71"));
		//Shutdown
		resourceGroups.clear();
		userGroups.clear();
		users.clear();
		defaultResourceGroup = null;
		defaultUserGroup = null;
		// With authEnabled false, every access check passes until init reads auth#enabled again;
		// config, messageCounter and kernelQueue are kept, so principal ids keep counting after a
		// restart.
		authEnabled = false;
	}
}
