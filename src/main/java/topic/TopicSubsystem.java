/*
 * Keeps durable topic subscriptions in the store that the queue subsystem kernel$queue swaps to.
 * init picks the mode once. When that subsystem is a SwapQueue whose store is a JdbcSwap2, every
 * load, save and delete goes to that store; otherwise each subscription is a serialized object in
 * its own file. Storage is chosen before the base class's init runs, so the three persistence
 * methods already find their mode set. Store errors reach callers as IOException.
 */
package topic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import app.queue.QueueSubsystem;
import app.queue.SwapQueue;
import app.topic.TopicManager;
import com.garridex.synchroflow.synchromq.SubsystemException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import config.Config;
import flow.store.JdbcSwap2;
import flow.store.MessageSwap;
import macaddress.FileUtil;

/**
 * Topic subsystem whose durable subscriptions are kept in the swap store the queue subsystem
 * uses: the subscriptions table of the JDBC store, or with the file store one file per
 * subscription in the "dursub" directory under "queues#file#swapdir".
 */
public class TopicSubsystem extends TopicManager
{
	/**
	 * directory of durable subscriptions, under the swap directory.
	 */
	static final String SUBSCRIPTION_DIR = "dursub";
	
	/**
	 * Suffix of every subscription file; loading skips any file in the directory without it.
	 */
	static final String SUBSCRIPTION_EXT = ".sub";
	
	/**
	 * Set only in JDBC mode; after init exactly one of jdbcStore and subscriptionDir is non-null,
	 * and each method tests jdbcStore to pick its mode.
	 */
	JdbcSwap2 jdbcStore = null;
	String subscriptionDir = null;
	
	protected void init(Config conf) throws SubsystemException
	{
		QueueSubsystem queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		// A queue subsystem that is not a SwapQueue, or a store of another kind, falls back to
		// files.
		MessageSwap store = (queue instanceof SwapQueue) ? ((SwapQueue)queue).getStore() : null;
		if( store instanceof JdbcSwap2 )
		{
			jdbcStore = (JdbcSwap2)store;
		}
		else
		{
			// For example, a swap directory of "/data/swap" on a Unix host gives
			// "/data/swap/dursub"; without the key the path is relative, "./dursub".
			subscriptionDir = new StringBuffer().append(
				Config.getString("queues#file#swapdir",".")).append(
					File.separatorChar).append(SUBSCRIPTION_DIR).toString();
			try
			{
				FileUtil.createDirectory(subscriptionDir);
			}
			catch(Exception e)
			{
				throw new SubsystemException(e.getMessage());
			}
		}
		super.init(conf);
	}
	
	private File subscriptionFile(String subname)
	{
		return new File(subscriptionDir,subname+SUBSCRIPTION_EXT);
	}
	
	protected HashMap loadDurableSubscriptions() throws IOException
	{
		HashMap result = new HashMap();
		if( jdbcStore != null )
		{
			try
			{
				jdbcStore.loadSubscriptions(result);
			}
			catch(Exception e)
			{
				throw new IOException(e.toString());
			}
			return result;
		}
		
		// File.list gives null when the directory is missing or unreadable; the loop condition
		// then leaves the map empty.
		String[] names = new File(subscriptionDir).list();
		for(int i=0;names != null && i<names.length;i++)
		{
			if( !names[i].endsWith(SUBSCRIPTION_EXT) )continue;
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
				new FileInputStream(new File(subscriptionDir,names[i]))));
			try
			{
				// The map key is the file name without its suffix, so "orders.sub" loads under
				// "orders"; any file that cannot be read aborts the whole load.
				result.put(names[i].substring(0,names[i].length()-SUBSCRIPTION_EXT.length()),
					(Serializable)in.readObject());
			}
			catch(ClassNotFoundException e)
			{
				throw new IOException(e.toString());
			}
			finally
			{
				in.close();
			}
		}
		return result;
	}
	
	protected void saveDurableSubscription(String subname, Serializable subscription) throws IOException
	{
		if( jdbcStore != null )
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(subscription);
			// Closing flushes the object stream into the byte buffer before its bytes are taken.
			out.close();
			try
			{
				jdbcStore.saveSubscription(subname,bytes.toByteArray());
			}
			catch(Exception e)
			{
				throw new IOException(e.toString());
			}
			return;
		}
		
		// Opening the file truncates an earlier one of the same name, so a save replaces the
		// subscription.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
			new FileOutputStream(subscriptionFile(subname))));
		try
		{
			out.writeObject(subscription);
		}
		finally
		{
			out.close();
		}
	}
	
	protected void deleteDurableSubscription(String subname) throws IOException
	{
		if( jdbcStore != null )
		{
			try
			{
				jdbcStore.deleteSubscription(subname);
			}
			catch(Exception e)
			{
				throw new IOException(e.toString());
			}
			return;
		}
		
		File f = subscriptionFile(subname);
		// A subscription with no file counts as deleted; only a file that exists and will not go
		// raises an error.
		if( f.exists() && !f.delete() )
			throw new IOException("unable to delete "+f);
	}
}
