package app.queue;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.ServiceException;
import config.Config;
import entity.Entity;
import entity.RootEntityHolder;
import flow.store.FileSwapStore;
import flow.store.JdbcSwap2;
import flow.store.MessageSwap;
import flow.store.SwapException;
import macaddress.FileUtil;
import queue.core.QueueFactory;
import queue.core.QueueManager;

import java.io.File;
import java.util.HashSet;

/**
 * Queue subsystem whose messages are kept in a swap store, either JDBC or a file store with
 * pending and non-pending directories, chosen by "queues#swaptype".
 */
public class SwapQueue extends QueueSubsystem
{
	
	/**
	 * message swap object.
	 */
	MessageSwap store = null;
	
	//------------------- directory for pending and non-pending messages.
	
	/**
	 * pending messages.
	 */
	static final String PENDING_DIR="pstmes";
	
	/**
	 *  non-pending messages.
	 */
	static final String NON_PENDING_DIR="npstmes";
	
	
	/**
	 * Prefix of generated temporary queue names; temporary queue files with this prefix are
	 * removed from the pending dir at startup.
	 */
	public static final String TEMP_PREFIX = "temporaryq$";
	
	/**
	 * a queue name containing this character is a local queue.
	 */
	static final char DELIMITER = '$';
	
	/**
	 * Guarded by counterLock so that concurrent callers never get the same temporary name.
	 */
	long tempCounter = 0;
	
	Object counterLock =  new Object();
	
	/**
	 * return the queue factory.
	 */
	protected QueueFactory createQueueFactory()
	{
		return queueFactory;
	}
	

	
	/**
	 * "temporaryq$0", "temporaryq$1", ...
	 */
	protected String generateTempName()
	{
		String res ;
		// The increment is not atomic on a long field, so the read and the bump must stay inside
		// the lock.
		synchronized(counterLock)
		{
			res = new StringBuffer().append(TEMP_PREFIX).append(tempCounter++).toString()	;
		}
		return res;
	}	
	
	/**
	 * return true if the name begins with temporaryq$.
	 * @param name name.
	 * @return boolean.
	 */
	public boolean isRemoteQueue(String name)
	{
		// Every temporary name also contains '$', so a name for which this is true is also true
		// for isLocalQueue.
		return name.startsWith(TEMP_PREFIX);
	}
	
	/**
	 * is a local queue, i.e. the name contains the '$' delimiter.
	 */
	public boolean isLocalQueue(String name)
	{
		return name.indexOf(DELIMITER) != -1;
	}
	
	/**
	 * clean files in the non-pending dir and temporary queue
	 * files from the pending dir.
	 */
	private void cleanDirectories(String pending , String nonpending)
	{
		if( log.isDebugEnabled() )
		{
			log.debug(I18NTools.getString(
						"com.garridex.synchroflow.synchromq"
							,"LOG.54"));
		}
		
		String[] names = null;
		File file = new File( nonpending );
		if( file.exists() )
		{
			names = file.list();
			// File.list() returns null if the path is not a directory or cannot be read, which
			// would throw here.
			for(int i=0;i<names.length;i++)
			{
				String deletePath = new StringBuffer().append(
						nonpending).append(File.separatorChar).append(
								names[i]).toString();
				File deleteFile = new File(deletePath);
				deleteFile.delete();
			}
		}
		
		file = new File( pending );
		if( file.exists() )
		{
			names = file.list();
			for(int i=0;i<names.length;i++)
			{
				// Only temporary queue files are removed from the pending dir; other pending files
				// are kept so their messages survive a restart.
				if( names[i].startsWith(TEMP_PREFIX) )
				{
					//get the path of the file of deletion.
					String deletePath = new StringBuffer().append(
							pending).append(File.separatorChar).append(
									names[i]).toString();
					File deleteFile = new File(deletePath);
					deleteFile.delete();
				}				
			}
		}
	}
	
	/**
	 * this function lists all swap extension files in the 
	 * passed directory and returns part of filename before
	 * the $ sign.<br>
	 * e.g input es[0]=redfile$xxx.swp es[1]=greenfile$yyy.swp
	 * will return redfile, greenfile
	 * @param dir directory.
	 * @return HashSet of Strings.
	 */
	private HashSet listSwapNames(String dir)
	{
		HashSet ret = new HashSet();
		File f = new File(dir);
		String[] files = f.list();
		String swapName = null;
		// files is null if dir cannot be listed.
		for(int i=0;i<files.length;i++)
		{
			if( files[i].endsWith(".swp") )
			{
				swapName = null;
				try
				{
					// A .swp name without '$' gives indexOf -1 and substring throws; the catch
					// leaves swapName null so the file is skipped.
					swapName = files[i].substring(0,files[i].indexOf('$'));
				}catch(Exception e){};
				if( swapName != null )
					ret.add(swapName);
			}
		}
		return ret;
	}
	
	/**
	 * return the associated message swap.
	 * @return message swap.
	 */
	public MessageSwap getStore()
	{
		return store;
	}
	
	//------------------- subsystem interface.
	
	public void init(Config conf) throws ServiceException
	{
		if( log.isDebugEnabled() )
		{
			log.debug(I18NTools.getString(
							"com.garridex.synchroflow."
								+"synchromq","LOG.55"));
		}
		//create message storage object.
		String st = Config.getString( "queues#swaptype" , "jdbc"  );
		if( st.equalsIgnoreCase("jdbc") )
		{
			try
			{
				JdbcSwap2 j = new JdbcSwap2();
				// The JDBC store is cleared at every start, so stored messages do not outlive a
				// restart in this mode.
				j.clearMessages();
				store = j;
			}catch(SwapException se)
			{
				throw new ServiceException(se.toString());
			}
		}
		else
		{
			// Defaults to the working directory, giving "./pstmes" and "./npstmes".
			String swapdir = Config.getString("queues#file#swapdir",".");
			String pending = new StringBuffer().append( swapdir ).append(
							File.separatorChar).append(
								PENDING_DIR).toString();
			
			
			try{
				FileUtil.createDirectory(pending);
			}catch(Exception e)
			{
				throw new ServiceException(e.getMessage());
			}
			
			File f = new File( swapdir );
			if( !f.isDirectory() )
			{
				throw new ServiceException(swapdir+" is not a directory!");
			}
			f = new File(pending);
			if(f.exists())
			{
				if(!f.isDirectory())
					throw new ServiceException(pending+" is not a directory!");
			}
			else
			{
				if(!f.mkdir())
				{
					throw new ServiceException(
							"unable to create directory : "+pending);
				}
			}
			
			String nonPending = new StringBuffer().append(
						swapdir).append(File.separatorChar).append(
							NON_PENDING_DIR).toString();
			try{
				FileUtil.createDirectory(nonPending);
			}catch(Exception e)
			{
				throw new ServiceException(e.getMessage());
			}
			f = new File(nonPending);
			if( f.exists() )
			{
				if( !f.isDirectory() )
					throw new ServiceException(nonPending+" is not a directory!");
			}
			else
			{
				if( !f.mkdir() )
				{
					throw new ServiceException(
							"unable to create directory : "+nonPending);
				}
			}
			// Must run before the store is built, so listSwapNames sees only the pending files
			// left after temporary ones are deleted.
			this.cleanDirectories(pending,nonPending);
			store = new FileSwapStore(pending,nonPending, this.listSwapNames(pending));
		}
				
		//create repository.
		queueRegistry = new Entity(
				"queue_entity"
				,"\u961f\u5217");
		RootEntityHolder.getRoot().addChild( queueRegistry );

		//create the registered queue factory.
		queueFactory = new QueueManager(store,queueRegistry);
		
		// Runs after queueRegistry and queueFactory are set, as createQueueFactory returns that
		// field.
		super.init(conf);
	}
	
	public void shutdown() throws ServiceException
	{
		super.shutdown();
		// Rereads the swap type through the config field, not the static Config used in
		// initialize; the cast fails if store is a FileSwapStore.
		if(config.getString("queues#swaptype"
						,"jdbc")
				.equalsIgnoreCase("jdbc"))
		{
			((JdbcSwap2)store).shutdown();
		}
	}
}
