/*
 * Stores JMS messages and durable subscriptions in three database tables through pooled JDBC
 * connections. The constructor picks column types and table names from the URL prefix, loads the
 * driver, builds the ConnectionPool and creates the tables when a probe finds none. Each data
 * method acquires a pooled connection, runs its statements and releases the connection in a
 * finally block; updates go through executeSql and binary inserts through writeBinary. Messages
 * are stored as the byte image that JmsMessage.writeTo produces and are rebuilt with createMessage
 * and readFrom. Subscriptions are read back with Java deserialization, and shutdown ends use of
 * the store by closing the pool.
 */
package flow.store;

import I18N.I18NTools;

import app.codec.ByteDecoder;
import config.Config;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import jms.message.JmsMessage;
import macaddress.ByteBufferOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * JDBC message store for persistent messages, non-persistent messages and durable subscriptions.
 * @see AbstractMessageStore
 */
public class JdbcSwap2 extends AbstractMessageStore {

    /**
     * Logger shared by all instances; debug output uses message keys resolved through I18NTools.
     */
    static Logger logger = Logger.getLogger("queue.JDBCSwap");

    //define config field
    String driverClass;
    /**
     * Connection settings are filled once by the constructor, from XmlConfig or from Config, and
     * handed to the ConnectionPool; url also drives every dialect choice in the constructor,
     * createTables and shutdown.
     */
    String url;
    String user;
    String password;


    /**
     * Table names are static, so every instance shares them and the most recent constructor's URL
     * decides their prefix, for example ILINK_pmessages.
     */
    static String tablePrefix;
    static String pmessagesTable;
    static String npmessagesTable;
    static String subscriptionsTable;

    //column types of the database
    String blobType;
    /**
     * Column types are chosen in the constructor from the URL prefix; createTables builds its DDL
     * from varcharType and blobType.
     */
    String numberType;
    String varcharType;
    //ConnectionPool field
    ConnectionPool pool;

    /**
     * True for jdbc:oracle URLs; the readers then take binary columns with getBytes instead of
     * getBinaryStream, matching the LONG RAW type used there.
     */
    boolean isOracle = false;

    /**
     * Reads the JDBC settings, opens the connection pool and creates the tables if they are missing.
     */
    public JdbcSwap2() throws SwapException {
        super();
        if (logger.isDebugEnabled())
            logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.58"));

        // The flowdriver switch defaults to true, so without that key the settings come from
        // XmlConfig rather than from the queues#jdbc# keys.
        if (Config.getBoolean("queues#jdbc#flowdriver", true)) {

            System.out.println(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.111"));
            XmlConfig xmlConfig = XmlConfig.getInstance(SubsystemManager.getInstance().getRmiConfig());
            this.user = xmlConfig.getUserName();
            this.password = xmlConfig.getPassword();
            this.url = xmlConfig.getUrl();
            this.driverClass = xmlConfig.getDriver();
            // The password goes through ByteDecoder only when the decrypt flag is not "0" and the
            // password is non-empty; if decoding throws an IOException the password stays as read.
            if (!xmlConfig.getDecrypt().equals("0")
                    && !this.password.equals("")) {
                ByteDecoder bd = new ByteDecoder();
                try {
                    this.password = new String(bd.decode(this.password));
                } catch (IOException e) {
                }
            }
        } else {

        // Fallbacks on this path: user defaults to sa and password to an empty string, while
        // driver and URL default to null.
        this.driverClass = Config.getString("queues#jdbc#driver", null);
        this.url = Config.getString("queues#jdbc#connectionurl", null);
        this.user = Config.getString("queues#jdbc#user", "sa");
        this.password = Config.getString("queues#jdbc#password", "");
        }

        // Each chained ternary tests URL prefixes in order and takes its last branch when none
        // match. For a jdbc:mysql URL numberType becomes bigint and blobType longblob; for
        // jdbc:db2 they become BIGINT and BLOB.
        numberType = url.startsWith("jdbc:oracle") ? new String("NUMBER") : url.startsWith("jdbc:sybase") ? new String("numeric") : url.startsWith("jdbc:weblogic") ? new String("numeric") : (url.startsWith("jdbc:db2") ? new String("BIGINT") : (url.startsWith("jdbc:hsqldb") ? new String("numeric") : new String("bigint")));
        blobType = url.startsWith("jdbc:oracle") ? new String("LONG RAW") : url.startsWith("jdbc:sybase") ? new String("IMAGE") : url.startsWith("jdbc:weblogic") ? new String("image") : (url.startsWith("jdbc:db2") ? new String("BLOB") : (url.startsWith("jdbc:hsqldb") ? new String("binary") : (url.startsWith("jdbc:mysql") ? new String("longblob") : (url.startsWith("jdbc:postgresql") ? new String("bytea") : (url.startsWith("jdbc:gbase") ? new String("MEDIUMBLOB") : new String("image"))))));
        varcharType = url.startsWith("jdbc:oracle") ? new String("varchar2") : new String("varchar");
        if (url.startsWith("jdbc:oracle")) {
            this.isOracle = true;
        } else {
            this.isOracle = false;
        }
        // Only Sybase gets the lower-case prefix; the three table names below are built from it,
        // giving ilink_pmessages for jdbc:sybase and ILINK_pmessages otherwise.
        tablePrefix = url.startsWith("jdbc:sybase") ? new String("ilink") : new String("ILINK");

        pmessagesTable = new StringBuffer().append(tablePrefix).append("_pmessages").toString();
        npmessagesTable = new StringBuffer().append(tablePrefix).append("_npmessages").toString();
        subscriptionsTable = new StringBuffer().append(tablePrefix).append("_dursub").toString();


        //load JDBC Driver
        try {
            // Loads the configured driver class before the pool is built; any failure, including a
            // null or unknown class name, ends the constructor with a SwapException.
            Class.forName(driverClass);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());
            throw new SwapException(e.toString());
        }

        //Construct Pool object
        this.pool = new ConnectionPool(this.url, this.user, this.password);

        //Create tables if they are not existing.
        ConnectionPool.PooledConnection conn = pool.acquire();
        // Only the persistent messages table is probed on Oracle, PostgreSQL and GBase, and a
        // prefix match on other databases; the single result decides whether createTables runs for
        // all three tables.
        boolean tableExists = false;
        Statement statement = null;

        try {
            if (logger.isDebugEnabled())
                logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.59"));
            if (this.url.startsWith("jdbc:oracle")) {
                // On Oracle the probe selects at most one row; a SQLException, such as one for a
                // missing table, is read as the table not existing.
                String queryString = new StringBuffer().append("select *  from  ").append(pmessagesTable).append(" where rownum = 1").toString();
                try {
                    statement = conn.getConnection().createStatement();

                    ResultSet rs = statement.executeQuery(queryString);
                    rs.close();

                    tableExists = true;
                } catch (SQLException e) {
                    tableExists = false;
                } finally {
                    if (statement != null) statement.close();
                }
            } else if (url.startsWith("jdbc:postgresql") || url.startsWith("jdbc:gbase")) {
                // PostgreSQL and GBase use LIMIT/OFFSET for the same one-row probe.
                String queryString = new StringBuffer().append("select *  from  ").append(pmessagesTable).append(" LIMIT 1 OFFSET 0").toString();
                try {
                    statement = conn.getConnection().createStatement();

                    ResultSet rs = statement.executeQuery(queryString);
                    rs.close();

                    tableExists = true;
                } catch (SQLException e) {
                    tableExists = false;
                } finally {
                    if (statement != null) statement.close();
                }
            } else {
                // Other databases are checked through metadata: any TABLE whose name matches the
                // prefix followed by the % wildcard counts, so one existing table with that prefix
                // is enough to skip creation.
                DatabaseMetaData meta = conn.getConnection().getMetaData();
                String tableTypes[] = {"TABLE"};

                ResultSet rs = meta.getTables(null, null, new StringBuffer().append(tablePrefix).append("%").toString(), tableTypes);

                int count = 0;

                while (rs.next()) count++;

                rs.close();

                tableExists = count != 0;
            }
            if (!tableExists) {
                if (logger.isDebugEnabled()) logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.591"));
                // Tables are created on the same pooled connection used for the probe, which is
                // released in the finally below whether creation succeeds or not.
                createTables(conn.getConnection());
            } else {
                if (logger.isDebugEnabled()) logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.592"));
            }
        }
        catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());
            throw new SwapException(e.toString());
        } finally {
            conn.release();
        }
    }

    /**
     * execute an update statement, binding the given string parameters in order
     * @param sql
     * @param params
     * @throws SwapException
     */
    private void executeSql(String sql, String... params) throws SwapException {
        // Each call takes its own pooled connection and returns it in the finally block, even when
        // the update fails.
        ConnectionPool.PooledConnection conn = this.pool.acquire();

        Connection connection = conn.getConnection();

        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(sql);

            // JDBC parameters are 1-based, so params[0] binds the first placeholder; the count
            // must match the placeholders in sql.
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }

            statement.executeUpdate();
        } catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR)) {

                logger.error(new StringBuffer().append("Exec SQL <").append(sql).append(">error:").append(e.getMessage()).toString());
                logger.error(e.getStackTrace());
            }

            throw new SwapException(e.toString());
        } finally {
            // A failure to close is only printed, so the connection below is still released.
            if (statement != null) try {
                statement.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            conn.release();
        }
    }


    /**
     * write binary data to database; the string parameters are bound first, the data last
     * @param sql
     * @param data
     * @param params
     * @throws SwapException
     */
    private void writeBinary(String sql, byte[] data, String... params) throws SwapException {

        // data must not be null: a null array fails here, before any connection is acquired.
        InputStream ins = new ByteArrayInputStream(data);

        ConnectionPool.PooledConnection conn = pool.acquire();

        Connection connection = conn.getConnection();

        PreparedStatement ps = null;
        try {

            ps = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }

            // The binary value always takes the slot after the string parameters, so sql must put
            // its last placeholder on the binary column; with two strings the data binds at
            // position 3.
            ps.setBinaryStream(params.length + 1, ins, data.length);

            ps.executeUpdate();

        } catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error(new StringBuffer().append("write binary SQL <").append(sql).append(">error:").append(e.getMessage()).toString());

                logger.error(e.getStackTrace());
            }

            throw new SwapException(e.toString());
        } finally {
            if (ps != null) try {
                ps.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            conn.release();

            try {
                if (ins != null) ins.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * save subscription to database
     * @param queueName
     * @param data
     * @throws SwapException
     */
    public void saveSubscription(String queueName, byte[] data) throws SwapException {
        // Positional insert: the first column gets queueName and the second the subscription
        // bytes, relying on the column order createTables defines (DURABLEQUEUENAME,
        // SUBSCRIPTION).
        String subscriptionString = new StringBuffer().append("insert into  ").append(subscriptionsTable).append(" values (?,").append(" ? )").toString();

        writeBinary(subscriptionString, data, queueName);
    }

    /**
     * delete subscription by queueName
     * @param queueName
     * @throws SwapException
     */
    public void deleteSubscription(String queueName) throws SwapException {
        // Removes every row with that name, so duplicates left by repeated saveSubscription calls
        // are deleted together.
        String deleteSubscriptionString = new StringBuffer().append("delete from  ").append(subscriptionsTable).append(" where DURABLEQUEUENAME =  ?").toString();

        executeSql(deleteSubscriptionString, queueName);
    }

    /**
     * load all subscriptions into the map
     * @param map
     */
    public void loadSubscriptions(HashMap map) throws SwapException {
        // Columns are read by position, 1 for the name and 2 for the bytes, which ties this select
        // * to the table layout from createTables.
        String sql = new StringBuffer().append("select * from  ").append(subscriptionsTable).toString();
        ConnectionPool.PooledConnection conn = pool.acquire();

        Connection connection = conn.getConnection();

        ResultSet rs = null;

        InputStream ins=null;
        ObjectInputStream objIn=null;

        Statement statement = null;

        try {
            statement = connection.createStatement();

            rs = statement.executeQuery(sql);
            byte[] lob = null;
            while (rs.next()) {
                String name = rs.getString(1);
                Object obj = null;
                // Oracle reads the whole column as a byte array; other drivers stream it.
                if (this.isOracle) {
                    lob = rs.getBytes(2);

                    ins = new ByteArrayInputStream(lob);
                } else {
                    ins = new BufferedInputStream(rs.getBinaryStream(2));
                }
                // The stored bytes must form a Java serialization stream; saveSubscription does
                // not check this, so bad data ends in an IOException that becomes a SwapException.
                objIn = new ObjectInputStream(ins);
                Serializable subStore = null;
                try {
                    // An unknown class leaves subStore null, and null is still put into the map
                    // under the name; a later row with the same name replaces an earlier one.
                    subStore = (Serializable) objIn.readObject();
                } catch (ClassNotFoundException e) {
                }
                objIn.close();
                map.put(name, subStore);

            }

            rs.close();
        } catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR))

                logger.error(e.getStackTrace());

            throw new SwapException(e.toString());
        }
        catch (IOException e) {
            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());

            throw new SwapException(e.toString());
        }
        finally {
            if (statement != null) try {
                statement.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }

            conn.release();
            // ins and objIn refer only to the last row's streams here; earlier rows' streams were
            // closed through objIn.close inside the loop.
            try {
                if (ins != null)
                    ins.close();
                if (objIn != null)
                    objIn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * insert the message into the persistent or non-persistent table
     * @param key
     * @param message
     * @throws SwapException
     */
    public void updateMessage(SwapKey key, Message message) throws SwapException {
        String queueName = key.getQueueName();

        // The key alone chooses the table, so removeMessage and loadMessage find the row only when
        // given a key with the same persistence flag.
        String tableName = key.isPersistent() ? pmessagesTable : npmessagesTable;

        StringBuffer sqlString = new StringBuffer(150);

        // Values go in column order QUEUENAME, ID, MESSAGE; writeBinary binds queueName and the
        // key string to the first two and the image to the third.
        sqlString.append("insert into  ").append(tableName).append(" values (?,?,").append(" ? )");


        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        try {
            bout = new ByteArrayOutputStream();
            // The message must be a JmsMessage; any other type fails the cast and, like every
            // other error here, is wrapped in a SwapException.
            dout = new DataOutputStream(new ByteBufferOutputStream(bout));

            ((JmsMessage) message).writeTo(dout);
            // Flushing before toByteArray pushes any bytes still held by the wrapping streams into
            // bout, so the stored image is complete.
            dout.flush();
            byte[] imageByte = bout.toByteArray();
            // The key's string form is stored as ID and is what removeMessage, loadMessage and
            // listQueueKeys match on.
            this.writeBinary(sqlString.toString(), imageByte, queueName, key.toString());

        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR))

                logger.error(e.getStackTrace());

            throw new SwapException(e.toString());
        }
        finally {
            try {
                if (dout != null) dout.close();

                if (bout != null) bout.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * remove the message of the key from the persistent or non-persistent table
     * @param key
     * @throws Exception
     */
    public void removeMessage(SwapKey key) throws Exception {
        String tableName = key.isPersistent() ? pmessagesTable : npmessagesTable;

        StringBuffer sb = new StringBuffer(150);

        // Deletes by ID only, in the table picked by the key's persistence flag; deleting no rows
        // is not treated as an error.
        sb.append("delete from  ").append(tableName).append(" where ID =  ?");

        executeSql(sb.toString(), key.toString());
    }

    /**
     *  remove all messages of the queue
     * @param queueName
     * @throws Exception
     */
    public void removeQueue(String queueName) throws Exception {
        // Both tables are cleared for the queue by two separate executeSql calls, each on its own
        // pooled connection, so no single transaction covers both deletes.
        String deleteSql = new StringBuffer().append("delete from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();

        String deleteTempSql = new StringBuffer().append("delete from  ").append(npmessagesTable).append(" where QUEUENAME =  ?").toString();

        executeSql(deleteSql, queueName);

        executeSql(deleteTempSql, queueName);
    }

    /**
     * list persistent message keys by queue
     * @param queueName
     * @return the keys of the queue's persistent messages
     * @throws Exception
     */
    public SortedSet listQueueKeys(String queueName) throws Exception {
        // Only persistent messages are listed; non-persistent rows for the queue are not included.
        String queryString = new StringBuffer().append("select  ID  from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();
        ConnectionPool.PooledConnection conn = this.pool.acquire();
        Connection connection = conn.getConnection();
        // A TreeSet keeps the keys sorted by SwapKey's ordering and drops any that compare equal.
        TreeSet keys = new TreeSet();

        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = connection.prepareStatement(queryString);

            statement.setString(1, queueName);

            rs = statement.executeQuery();

            while (rs.next()) {
                String id = (String) rs.getString(1);

                // Each key is rebuilt from its stored ID string, the form updateMessage wrote with
                // key.toString().
                keys.add(new SwapKey(id));
            }

            rs.close();
        } catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());

            throw new SwapException(e.toString());
        } finally {
            if (statement != null) statement.close();
            conn.release();
        }

        return keys;
    }

    /**
     * load message from database
     * @param key
     * @return the stored message
     * @throws Exception
     */
    public Message loadMessage(SwapKey key) throws Exception {
        String id = key.toString();

        // As in updateMessage, the key's persistence flag picks the table.
        String tableName = key.isPersistent() ? pmessagesTable : npmessagesTable;
        StringBuffer sb = new StringBuffer(150);
        sb.append("select MESSAGE   from  ").append(tableName).append("  where  ID =  ?");

        ConnectionPool.PooledConnection conn = pool.acquire();

        Connection connection = conn.getConnection();

        JmsMessage msg = null;

        ResultSet rs = null;

        byte[] lob = null;

        InputStream in = null;
        DataInputStream din=null;
        PreparedStatement ps = null;

        try {
            ps = connection.prepareStatement(sb.toString());

            ps.setString(1, id);

            rs = ps.executeQuery();

            // Only the first matching row is read; when none matches, a SwapException names the
            // missing id.
            if (rs.next()) {
                // Same split as in loadSubscriptions: Oracle's LONG RAW column is read as bytes,
                // other drivers' columns as a stream.
                if (this.isOracle) {
                    lob = rs.getBytes(1);
                    in = new ByteArrayInputStream(lob);
                } else {
                    in = new BufferedInputStream(rs.getBinaryStream(1));
                }

                din = new DataInputStream(in);
                // The stored image begins with an int that selects the message type, followed by
                // the headers and the body that readFrom reads back, as writeTo produced them in
                // updateMessage.
                msg = JmsMessage.createMessage(din.readInt());
                msg.readFrom(din);
            } else {
                rs.close();
                throw new SwapException(new StringBuffer().append("System error!cannot find message<").append(id).append(">from DB!").toString());
            }

            rs.close();

        } catch (SQLException e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error(new StringBuffer().append("read binary SQL <").append(sb).append(">error:").append(e.getMessage()).toString());

                logger.error(e.getStackTrace());
            }

            throw new SwapException(e.toString());
        }
        catch (IOException e) {
            if (logger.isEnabledFor(Priority.ERROR)) {

                logger.error(new StringBuffer().append("read binary SQL <").append(sb).append(">error:").append(e.getMessage()).toString());
                logger.error(e.getStackTrace());
            }

            throw new SwapException(e.toString());
        }
        finally {
            if (ps != null) ps.close();

            conn.release();
            try {
                if (in != null)
                    in.close();
                if (din != null)
                    din.close();
            } catch (IOException e) {
            }

        }

        return msg;
    }

    /**
     * check queue exists or not
     * @param queueName
     * @return true if the queue has persistent messages
     */
    public boolean hasQueue(String queueName) {
        // Same query as listQueueKeys, but one row is enough to return true.
        String queryString = new StringBuffer().append("select ID  from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();

        boolean ret = false;
        ConnectionPool.PooledConnection conn = null;

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        // The connection is acquired inside the try, so any failure, including in acquire, is
        // logged and yields false; release runs only when a connection was obtained.
        try {
            conn = this.pool.acquire();
            connection = conn.getConnection();
            statement = connection.prepareStatement(queryString);
            statement.setString(1, queueName);
            rs = statement.executeQuery();
            if (rs.next())
                ret = true;
            rs.close();
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());
            e.printStackTrace();
        }
        finally {
            if (statement != null) try {
                statement.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (conn != null) conn.release();
        }

        return ret;
    }

    /**
     * create tables for persistent message ,none-persistent message and durable subscribers
     * @param connection the connection to create the tables with
     */
    protected void createTables(Connection connection) throws SwapException {
        // On DB2 the message column is sized as BLOB(300K); other databases get the bare blobType.
        // For jdbc:mysql this builds QUEUENAME varchar(255), ID varchar(100) and MESSAGE longblob,
        // all not null.
        String pmessagesstr = new StringBuffer().append("create table ").append(pmessagesTable).append(" (QUEUENAME  ").append(varcharType).append("(255) not null,").append("ID  ").append(varcharType).append("(100) not null, MESSAGE   ").append(this.url.startsWith("jdbc:db2") ? new StringBuffer().append(this.blobType).append("(300K)").toString() : this.blobType).append("  not null )").toString();

        String npmessages = new StringBuffer().append("create table ").append(npmessagesTable).append(" (QUEUENAME  ").append(varcharType).append("(255) not null,").append("ID  ").append(varcharType).append("(100) not null, MESSAGE   ").append(this.url.startsWith("jdbc:db2") ? new StringBuffer().append(this.blobType).append("(300K)").toString() : this.blobType).append("  not null )").toString();

        // Non-unique indexes on ID back the lookups by key in loadMessage and removeMessage.
        String pmesindex = new StringBuffer().append("create index pmessages_pk on  ").append(pmessagesTable).append("(ID)").toString();

        String npmesindex = new StringBuffer().append("create index npmessages_pk on  ").append(npmessagesTable).append("(ID)").toString();

        // The subscriptions table has two columns, name then bytes, with a 100K size on DB2.
        String dursubstr = new StringBuffer().append("create table ").append(subscriptionsTable).append(" (DURABLEQUEUENAME  ").append(varcharType).append("(255) not null,").append(" SUBSCRIPTION  ").append(this.url.startsWith("jdbc:db2") ? new StringBuffer().append(this.blobType).append("(100K)").toString() : this.blobType).append("  not null )").toString();

        Statement statement = null;
        // Microsoft URLs run the five statements without the explicit transaction used in the
        // other branch, so statements that succeeded before a failure are not rolled back here.
        if (this.url.startsWith("jdbc:microsoft")) {
            try {
                statement = connection.createStatement();

                statement.executeUpdate(pmessagesstr);

                statement.executeUpdate(npmessages);

                statement.executeUpdate(pmesindex);

                statement.executeUpdate(npmesindex);

                statement.executeUpdate(dursubstr);
            } catch (SQLException e) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error(e.getStackTrace());
                }

                throw new SwapException(e.toString());
            } finally {
                if (statement != null) try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {
                // Elsewhere the five statements run with auto-commit off and are committed
                // together, with a rollback on failure; whether DDL is actually undone depends on
                // the database.
                connection.setAutoCommit(false);

                statement = connection.createStatement();

                statement.executeUpdate(pmessagesstr);

                statement.executeUpdate(npmessages);

                statement.executeUpdate(pmesindex);

                statement.executeUpdate(npmesindex);

                statement.executeUpdate(dursubstr);

                connection.commit();
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException ee) {
                }

                if (logger.isEnabledFor(Priority.ERROR))
                    logger.error(e.getStackTrace());

                throw new SwapException(e.toString());
            } finally {
                try {
                    if (statement != null) statement.close();

                    // Auto-commit is switched back on because the connection returns to the pool
                    // and is reused by later callers.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * clear non-persistent messages and the persistent messages of temporary queues
     */
    public void clearMessages() throws SwapException {
        if (logger.isDebugEnabled())
            logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.54"));

        ConnectionPool.PooledConnection conn = this.pool.acquire();

        Connection connection = conn.getConnection();

        Statement statement = null;

        try {
            connection.setAutoCommit(false);

            statement = connection.createStatement();

            // Persistent rows are kept except those whose ID starts with temporaryq$; the LIKE
            // pattern is a literal whose only wildcard is the trailing %.
            statement.executeUpdate(new StringBuffer().append("delete from  ").append(pmessagesTable).append(" where ID like  '").append("temporaryq$").append("%").append("'").toString());

            // Every non-persistent row is removed, whatever its queue.
            statement.executeUpdate(new StringBuffer().append("delete from  ").append(npmessagesTable).toString());

            // Both deletes commit together, or are rolled back together on a SQLException.
            connection.commit();
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ee) {
            }

            if (logger.isEnabledFor(Priority.ERROR))
                logger.error(e.getStackTrace());

            throw new SwapException(e.toString());
        } finally {
            try {
                if (statement != null) statement.close();

                connection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            conn.release();
        }
    }

    /**
     * Closes the pool in every case; an HSQLDB file database is first sent SHUTDOWN COMPACT on a
     * pooled connection, and any error from that step is ignored.
     */
    public void shutdown() {
        if (this.url.startsWith("jdbc:hsqldb:file")) {
            try {
                ConnectionPool.PooledConnection conn = pool.acquire();

                Statement statement = conn.getConnection().createStatement();

                statement.execute("SHUTDOWN COMPACT");

                statement.close();

                conn.release();
            } catch (Exception e) {
            }

        }
        this.pool.close();

    }
}
