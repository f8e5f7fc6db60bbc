package com.garridex.synchroflow.synchromq.naming;

import config.Config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Bridge to an outside JNDI naming service, used when jndi#thirdparty#enabled is true: the names
 * the naming subsystem binds are mirrored into the InitialContext. Every other child of
 * jndi#thirdparty is an InitialContext environment entry, e.g.
 * &lt;java.naming.factory.initial&gt; and &lt;java.naming.provider.url&gt;; without them the
 * InitialContext reads jndi.properties and the system properties.
 */
public class NamingService {
	Context context = null;

	public NamingService(Config config) throws Exception {
		Hashtable env = new Hashtable();
		// Each child of jndi#thirdparty names one environment entry.
		String[] keys = config.getKeys("jndi#thirdparty");
		if (keys != null) {
			for (int n=0; n<keys.length; n++) {
				// "enabled" is the switch for the bridge, not an environment entry.
				if (keys[n].equals("enabled"))
					continue;
				// The child's name is the key and its text the value, e.g.
				// <java.naming.provider.url>x</java.naming.provider.url> gives
				// java.naming.provider.url=x.
				String value = config.getString("jndi#thirdparty#"+ keys[n], null);
				if (value != null)
					env.put(keys[n], value);
			}
		}
		// The context is created here, so a bad environment fails the constructor.
		context = new InitialContext(env);
	}

	public void bind(String name, Object object) throws Exception {
		// rebind replaces an existing binding, so binding the same name twice does not fail.
		context.rebind(name, object);
	}

	public void unbind(String name) throws Exception {
		context.unbind(name);
	}

	public void shutdown() throws Exception {
		context.close();
	}
}
