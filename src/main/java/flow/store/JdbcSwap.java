/*
 * Keeps JMS messages and durable subscriptions in database tables named by a queue prefix plus a
 * suffix, using pooled connections from RmiServer.db. The constructor reads connection settings
 * from the RMI configuration, picks column type names and the prefix from the JDBC URL, loads the
 * driver and creates the tables when none are found. The other methods build SQL on the
 * _pmessages, _npmessages and _dursub tables and run writes in a manual transaction that commits
 * or rolls back. Each borrowed connection goes back through releaseConnection, and binary columns
 * are read with getBytes on Oracle and as streams elsewhere.
 */
package flow.store;

import I18N.I18NTools;

import app.codec.ByteDecoder;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.util.dbrmi.JConnectToDB;
import com.garridex.synchroflow.util.dbrmi.RmiServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Message;

import jms.message.JmsMessage;

import org.apache.log4j.Logger;

public class JdbcSwap extends JdbcSwap2

{
	static Logger log = Logger.getLogger(JdbcSwap.class);

	String driverClass2, url2, userName, password2;
	/**
	 * Static, so all instances share the prefix last set by a constructor; every table name is
	 * this prefix plus a suffix such as _pmessages.
	 */
	static String queuePrefix;
	/**
	 * Column type names for binary, numeric and text columns, each chosen from the JDBC URL prefix
	 * by the constructor.
	 */
	String blobType;
	String numericType;
	String varcharType2;
	/**
	 * True only for jdbc:oracle URLs; the readers then fetch binary columns whole with getBytes
	 * instead of getBinaryStream.
	 */
	boolean isOracle2 = false;
	JConnectToDB dbPool;

	/**
	 * Creates a new instance of JDBCMessageSwap
	 */

	public JdbcSwap() throws SwapException {
		if (log.isDebugEnabled()) {
			log.debug(I18NTools.getString
			 ("com.garridex.synchroflow.synchromq", "LOG.58"));
		}

		XmlConfig rmiConfig = XmlConfig.getInstance( 
												(SubsystemManager.getInstance()).getRmiConfig() );
		userName = rmiConfig.getUserName();
		password2 = rmiConfig.getPassword();
		url2 = rmiConfig.getUrl();
		driverClass2 = rmiConfig.getDriver();

		// Only a non-empty password is run through ByteDecoder before use.
		if (!password2.equals("") ) {
				ByteDecoder dd = new ByteDecoder();
				try {
					 password2 = new String(dd.decode(password2));

				} catch (IOException e) { }
		}
		// Type names follow the URL prefix: jdbc:oracle gives NUMBER, LONG RAW and varchar2,
		// jdbc:mysql gives bigint, longblob and varchar, and an unlisted prefix falls back to
		// bigint and image.
		numericType =  url2.startsWith("jdbc:oracle") ? new String("NUMBER")
								: (url2.startsWith("jdbc:sybase") ? new String("numeric")
									: (url2.startsWith("jdbc:weblogic")? new String("numeric")
										: (url2.startsWith("jdbc:db2")? new String("BIGINT") 
											:(url2.startsWith("jdbc:hsqldb")?new String("numeric") :new String("bigint")))));
		blobType =  url2.startsWith("jdbc:oracle") ? new String("LONG RAW")
								: (url2.startsWith("jdbc:sybase") ? new String("IMAGE") 
									: (url2.startsWith("jdbc:weblogic")? new String("image")
										: (url2.startsWith("jdbc:db2")? new String("BLOB") 
											:(url2.startsWith("jdbc:hsqldb")?new String("binary") 
												:(url2.startsWith("jdbc:mysql")?new String("longblob") 
												:(url2.startsWith("jdbc:postgresql")?new String("bytea") 
												:(url2.startsWith("jdbc:gbase")?new String("MEDIUMBLOB") :new String("image"))))))));
		varcharType2 = url2.startsWith("jdbc:oracle") ? new String("varchar2") : new String("varchar");
		if (url2.startsWith("jdbc:oracle")) isOracle2 = true;
		else isOracle2=false;
		// Sybase gets the lower-case prefix ilink and every other database ILINK.
		queuePrefix = url2.startsWith("jdbc:sybase") ?
			new String("ilink") :
			new String("ILINK");
		try {
			// Loads the driver class so it can register with DriverManager; a missing class aborts
			// construction with SwapException.
			Class.forName(driverClass2);
		} catch (Exception ex) {
			throw new SwapException(ex.toString());
		}

		dbPool = RmiServer.db;


		Connection conn = null;
		try {
			conn = dbPool.getDBConnection();

			if (log.isDebugEnabled())
				log.debug(I18NTools.getString
				 ("com.garridex.synchroflow.synchromq", "LOG.59"));
			// check whether the swap tables already exist
     int res=0;

			// Oracle, PostgreSQL and GBase probe the messages table with a one-row select and read
			// any SQLException as absent; other databases count metadata tables matching the
			// prefix followed by %.
			if (url2.startsWith("jdbc:oracle")){
                                String tableName = new StringBuffer().append(queuePrefix).append("_pmessages").toString();
				String sql = new StringBuffer().append("select *  from  ").append(tableName).append(" where rownum = 1").toString();
			 try{
				Statement st = conn.createStatement();
                                ResultSet rs = st.executeQuery(sql);
                                rs.close();
				st.close();
                                res=1;
			  }catch (SQLException e) {
                                 res =0;
			  }
			} else if (url2.startsWith("jdbc:postgresql") || url2.startsWith("jdbc:gbase")){
				String tableName = new StringBuffer().append(queuePrefix).append("_pmessages").toString();
				String sql = new StringBuffer().append("select *  from  ").append(tableName).append(" LIMIT 1 OFFSET 0").toString();
			 try{
				Statement st = conn.createStatement();
                                ResultSet rs = st.executeQuery(sql);
                                rs.close();
				st.close();
                                res=1;
			  }catch (SQLException e) {
                                 res =0;
			  }
			}else{
				// Any table whose name starts with the prefix counts, so one existing table such
				// as ILINK_dursub is enough to skip creation.
				DatabaseMetaData meta = conn.getMetaData();
				String[] typeName = new String[] {"TABLE"};
                                ResultSet rs = meta.getTables(null, null,
                                              new StringBuffer().append(queuePrefix).append("%").toString(),typeName);

                                while (rs.next()) res++;
                                rs.close();

			}

			if (res== 0 ) {
				if (log.isDebugEnabled())
					log.debug(I18NTools.getString
					 ("com.garridex.synchroflow.synchromq", "LOG.591"));

				createTables(conn);
			} else {
				if (log.isDebugEnabled())
					log.debug(I18NTools.getString
					 ("com.garridex.synchroflow.synchromq", "LOG.592"));

			}
		} catch (SQLException se) {
			throw new SwapException(se.toString());
		} catch (Exception e) {
			throw new SwapException(e.toString());
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * Runs one SQL update as its own transaction: commit on success, rollback on SQLException,
	 * with a failing rollback dropped so the original error is the one rethrown as SwapException.
	 */
	protected void executeUpdate(String updateSql)
		throws SwapException {
		Connection conn = null;
		try {
			conn = dbPool.getDBConnection();
			conn.setAutoCommit(false);
			Statement st = conn.createStatement();
			st.executeUpdate(updateSql);
			conn.commit();
			st.close();
			conn.setAutoCommit(true);
		} catch (SQLException se) {
			try { 
			 conn.rollback();
			 conn.setAutoCommit(true);
		    }

		  catch(SQLException rere)
	        {
               }
			throw new SwapException(se.toString());
		} catch (Exception e) {
			throw new SwapException(e.toString());
		} finally {
			releaseConnection(conn);
		}
	}

	/**
	 * Runs sql inside one transaction with only parameter 1 bound, to bytes as a binary stream of
	 * bytes.length, so sql must carry its other values inline.
	 */
	protected void writeBinary2(String sql, byte[] bytes)
		throws SwapException {
			
			if(log.isDebugEnabled())
				log.debug("Enter writeBinaryToDatabase...");

			ByteArrayInputStream in = new ByteArrayInputStream(bytes);

			Connection conn = null;

			try {
				conn = dbPool.getDBConnection();
				conn.setAutoCommit(false);
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.setBinaryStream(1, in, bytes.length);
				pstmt.executeUpdate();
				conn.commit();
				pstmt.close();
				conn.setAutoCommit(true);
				
			} catch (SQLException se) {
			try {
			 conn.rollback();
			 conn.setAutoCommit(true);
		    }
		  catch(SQLException rere)
	        {
            }
				throw new SwapException(se.toString());
			} catch (Exception e) {
				throw new SwapException(e.toString());
			} finally {
				releaseConnection(conn);
				try {
					if (in != null)
						in.close();
				} catch (IOException ignore) {
				}
			}
			if(log.isDebugEnabled())
				log.debug("Quit writeBinaryToDatabase");


	}

	/**
	 * Fills map with every row of the _dursub table: column 1 is the consumer id used as the key
	 * and column 2 holds a Java-serialized object that becomes the value.
	 */
	public void loadSubscriptions(HashMap map)
		throws SwapException {
		ObjectInputStream objIn = null;
                Connection conn = null;
                Statement st = null;
                ResultSet rs = null;
                InputStream is = null;
                String tableName = new StringBuffer().append(queuePrefix).append("_dursub").toString();
		String sql = new StringBuffer().append("select * from  ").append(tableName).toString();
                
		try {
			conn =  dbPool.getDBConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);

			while (rs.next()) {
                         	String consumerId = rs.getString(1);

				Serializable consumer = null;
				// Oracle columns are read whole as a byte array; other databases through a
				// buffered binary stream.
				if (isOracle2) {
					byte[] bytes = rs.getBytes(2);
					is = new ByteArrayInputStream(bytes);
				} else {
					is = new BufferedInputStream(rs.getBinaryStream(2));
				}
				objIn = new ObjectInputStream(is);
				// If the stored class cannot be found the consumer stays null and the id is still
				// put into the map with a null value.
				try {
                                 consumer = (Serializable) objIn.readObject();
				} catch (ClassNotFoundException cfne) {}
				objIn.close();
				map.put(consumerId, consumer);
			}
			rs.close();
 			st.close();
		} catch (SQLException se) {
			throw new SwapException(se.toString());
		} catch (IOException io) {
			throw new SwapException(io.toString());
		} catch (Exception e) {
			throw new SwapException(e.toString());
		} finally {
			releaseConnection(conn);
			try {
			    
			  if (is != null) is.close();
			  if (objIn != null) objIn.close();
				}
			catch (IOException ignore) {
				}

		}
	}

	  /**
	   * Returns the persistent message IDs of one queue as SwapKey objects in a TreeSet, so
	   * iteration follows SwapKey string order; only _pmessages is read.
	   */
	  public SortedSet listQueueKeys(String queueName)
                throws Exception {
                String tableName = new StringBuffer().append(queuePrefix).append("_pmessages").toString();
		String sql = new StringBuffer().append("select  ID  from  ").append(tableName).append(" where QUEUENAME =  ?").toString();
		Connection conn = null;
                TreeSet keys = new TreeSet();
		ResultSet rs = null;
		PreparedStatement st = null;
		try {
			conn =  dbPool.getDBConnection();
                        conn.setAutoCommit(false);
			st = conn.prepareStatement(sql);
			st.setString(1, queueName);

			rs = st.executeQuery();
			while (rs.next()) {
				String key = rs.getString(1);

				// Each ID is parsed back into fields; an ID outside the key format can throw
				// NumberFormatException, which is not caught here and passes through unchanged.
				keys.add(new SwapKey(key));

			}
			rs.close();
			st.close();
		} catch (SQLException se) {
			throw new SwapException(se.toString());
		} finally {
                        conn.setAutoCommit(true);
			releaseConnection(conn);

		}
		return keys;
	}

	/**
	 * Reads one message body from _pmessages or _npmessages, chosen by the key's persistence flag,
	 * finding the row by the key's string form.
	 */
	public Message loadMessage(final SwapKey key)
		throws Exception {
                String keyname = key.toString();
		String tableName = key.isPersistent() ? new StringBuffer().append(queuePrefix).append("_pmessages").toString() : new StringBuffer().append(queuePrefix).append("_npmessages").toString();
		String sql = new StringBuffer().append("select MESSAGE   from  ").append(tableName).append("  where  ID =  ?").toString();
                JmsMessage msg = null;
 		Connection conn = dbPool.getDBConnection();
		InputStream is = null ;
                DataInputStream dis = null;
                ResultSet rs = null;
                try {

                conn.setAutoCommit(false);

                PreparedStatement st = conn.prepareStatement(sql);
                st.setString(1, keyname);
		rs = st.executeQuery();

		if (rs.next()) {

				if(isOracle2) {
                	                 byte[] bytes = rs.getBytes(1);
                                        is = new ByteArrayInputStream(bytes);


				} else {
                                    is = new BufferedInputStream(rs.getBinaryStream(1));
                                }
                dis = new DataInputStream(is);
				// The stored body starts with an int that createMessage uses to build the message
				// object; readBody then consumes the rest, so stored data must follow this layout.
				msg = JmsMessage.createMessage(dis.readInt());
				msg.readBody(dis);
			} else {
				// This SwapException is not caught by the handlers below, so no rollback runs, but
				// finally still releases the connection.
				throw new SwapException("System error!cannot find message from DB!");
			}
			conn.commit();
			rs.close();
			st.close();
			conn.setAutoCommit(true);
		} catch (SQLException se) {
								try {
								 conn.rollback();
								 conn.setAutoCommit(true);
							   }
							 catch(SQLException rere)
                                                       {
                                                      }
			throw new SwapException(se.toString());
		} catch (IOException io) {
			throw new SwapException(io.toString());
		} finally {
			releaseConnection(conn);
			try {
				if (is != null)
					is.close();
                                if (dis != null) dis.close();
			} catch (IOException ignore) {
			}
		}
		return msg;
	}

        /**
         * True when the persistent table has at least one row for the queue; a queue with only
         * non-persistent messages, or any failure, gives false, the failure's stack trace being
         * printed.
         */
        public boolean hasQueue(final String queueName) {
		String tableName = new StringBuffer().append(queuePrefix).append("_pmessages").toString();
		String sql = new StringBuffer().append("select ID  from  ").append(tableName).append(" where QUEUENAME =  ?").toString();
                boolean res=false;
		Connection conn = null;
	        ResultSet rs = null;
		PreparedStatement st = null;
		try {
			conn = dbPool.getDBConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, queueName);

			rs = st.executeQuery();

			if (rs.next()) {
				res=true;
			  }
			rs.close();
			st.close();

		} catch (Exception e) {
			e.printStackTrace();
                        return res;
		} finally {
			releaseConnection(conn);
		}
		return res;
         }


	/**
	 * In one transaction deletes persistent messages matched below and every non-persistent
	 * message; if either delete fails both are rolled back.
	 */
	public void clearMessages()
		throws SwapException {
			if (log.isDebugEnabled())
				log.debug(I18NTools.getString
				 ("com.garridex.synchroflow.synchromq", "LOG.54"));

                String tableName = new StringBuffer().append(queuePrefix).append("_pmessages").toString();
                String tableName1 = new StringBuffer().append(queuePrefix).append("_npmessages").toString();
        	Connection conn = null;
		Statement st = null;

		try {
			conn = dbPool.getDBConnection();
                        conn.setAutoCommit(false);
		st = conn.createStatement();

	      // IDs begin with the queue name and a $, so this matches the queue named temporaryq and
	      // any queue whose name starts with temporaryq$.
	      st.executeUpdate(new StringBuffer().append("delete from  ").append(tableName).append(" where ID like  '").append("temporaryq$").append("%").append("'").toString());
		st.executeUpdate(new StringBuffer().append("delete from  ").append(tableName1).toString());


		conn.commit();
		st.close();
                conn.setAutoCommit(true);
		} catch (SQLException se) {
						try {
						 conn.rollback();
						 conn.setAutoCommit(true);
					   }
					 catch(SQLException rere)
                                      {
                                       }
						throw new SwapException(se.toString());
		} catch (Exception e) {
			throw new SwapException(e.toString());
		} finally {
			releaseConnection(conn);
		}

	}

	/**
	 * Only for file-based HSQLDB URLs, issues SHUTDOWN COMPACT; other URLs do nothing and any
	 * error is ignored.
	 */
	public void shutdown() {
		if (url2.startsWith("jdbc:hsqldb:file")) {
                Connection conn = null;
		Statement st = null;
                try{
                conn = dbPool.getDBConnection();
		st = conn.createStatement();
		st.execute("SHUTDOWN COMPACT");
		st.close();
		}


		catch (Exception e) {
			return;
                } finally {
			releaseConnection(conn);
		}
	}
      }



/**
 * All borrowing paths end here: auto-commit is restored before the connection returns to the pool,
 * a null connection is skipped and errors only print to standard output.
 */
private void releaseConnection(Connection conn) {
	        if (conn != null) {
			try {
				conn.setAutoCommit(true);
				dbPool.putDBConnection(conn);
			} catch (Exception e) {
				System.out.println(": Error for closing the connection: "
					 + e.getMessage());
			}
		}

}


}
