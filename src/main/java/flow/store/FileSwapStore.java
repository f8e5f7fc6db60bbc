package flow.store;

import macaddress.ByteBufferOutputStream;

import com.garridex.synchroflow.synchromq.SubsystemManager;

import jms.message.JmsMessage;

import config.Config;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Message;

/**
 * the message store using the file system
 * 
 */
public class FileSwapStore extends AbstractMessageStore
    implements FilenameFilter {

    /**
     * When true, each write is forced to disk before the stream is closed.
     */
    boolean swapSync =
        Boolean.valueOf(Config.getString("queues#file#swapsync", "false")).booleanValue();
    String  primaryDirectory;
    String  secondaryDirectory;
    String  filterPrefix;
    /**
     * Queue names accepted while the subsystem manager is initializing.
     */
    HashSet allowedIds;

    /**
     * Create a new instance
     * @param primaryDirectory the root of durable data
     * @param secondaryDirectory the root of temporary data
     * @param queueids the list of queue names
     */
    public FileSwapStore(String primaryDirectory, String secondaryDirectory,
                         HashSet queueids) {
        this.primaryDirectory = primaryDirectory;
        this.secondaryDirectory = secondaryDirectory;
        this.allowedIds = queueids;
        this.filterPrefix = null;
    }

    /**
     * @see AbstractMessageStore#hasQueue
     */
    public boolean hasQueue(String queuename) {
        // Outside initialization every queue counts as present; only during startup is the allowed
        // set consulted.
        return (SubsystemManager.getInstance().isInitializing()) == false ? true :
            allowedIds.contains(queuename);
    }

    /**
     * Gets the absolute path name according to the key
     */
    public String getFileName(SwapKey key) {
        StringBuffer buffer = new StringBuffer();
        // Persistent keys go to the primary directory and the others to the secondary, both as key
        // + ".swp".
        if (key.isPersistent()) {
            buffer.append(primaryDirectory);
            buffer.append(File.separatorChar);
            buffer.append(key.toString());
            buffer.append(".swp");
        } else {
            buffer.append(secondaryDirectory);
            buffer.append(File.separatorChar);
            buffer.append(key.toString());
            buffer.append(".swp");
        }
        return buffer.toString();
    }

    /**
     * get the filename for an ID
     */
    public String getFileNameForId(String swapid) {
        StringBuffer buffer = new StringBuffer();
        // An id ending in "P" is taken as persistent, matching the directory choice in
        // getFileName.
        if (swapid.endsWith("P")) {
            buffer.append(primaryDirectory);
            buffer.append(File.separatorChar);
            buffer.append(swapid);
            buffer.append(".swp");
        } else {
            buffer.append(secondaryDirectory);
            buffer.append(File.separatorChar);
            buffer.append(swapid);
            buffer.append(".swp");
        }
        return buffer.toString();
    }

    /**
     * Update a message
     */
    public void updateMessage(SwapKey key, Message message) throws Exception {
        File fileName = new File(getFileName(key));
        FileOutputStream fos;
        DataOutputStream dos;
        // second store, check if Id has changed
        if (message.propertyExists("JMS_ILINK_SWAPID") && key.isPersistent()) {
            String origid = message.getStringProperty("JMS_ILINK_SWAPID");
            if (!origid.equals(key.toString())) {
                // Only a bare file name is accepted, so a stored id cannot point the rename
                // outside the store directories.
                if (!isPlainName(origid)) {
                    throw new Exception("cannot rename " + origid + " to " +
                        fileName.getName());
                }
                String origfile = getFileNameForId(origid);
                File ofile = new File(origfile);
                if (ofile.renameTo(fileName)) {
                    // The id is updated only after a successful rename, so a failed rename leaves
                    // the old id in place.
                    message.setStringProperty("JMS_ILINK_SWAPID", key.toString());
                } else {
                    throw new Exception("cannot rename " + ofile.getName() + " to " +
                        fileName.getName());
                }
            } else {
                fos = new FileOutputStream(fileName);
                // Buffers writes through a 512-byte stream around the file stream.
                dos = new DataOutputStream(new ByteBufferOutputStream(fos, 512));
                ((JmsMessage) message).writeTo(dos);
                dos.flush();
                // force sync to disk
                if (swapSync) {
                    fos.getFD().sync();
                }
                dos.close();
            }
        } else {
            // primary store, set the ID
            if (key.isPersistent()) {
                // Only persistent messages get a swap id; non-persistent ones are written without
                // one.
                message.setStringProperty("JMS_ILINK_SWAPID", key.toString());
            }
            fos = new FileOutputStream(fileName);
            dos = new DataOutputStream(new ByteBufferOutputStream(fos, 512));
            ((JmsMessage) message).writeTo(dos);
            dos.flush();
            // force sync to disk
            if (swapSync) {
                fos.getFD().sync();
            }
            dos.close();
        }
    }

    /**
     * Tests that a swap id names a file directly inside a store directory
     */
    private static boolean isPlainName(String swapid) {
        // An empty id or one containing a path separator is rejected, for example "a/b" has name
        // "b" and fails.
        return swapid.length() > 0 && new File(swapid).getName().equals(swapid);
    }

    /**
     * removes a message by key
     */
    public void removeMessage(SwapKey key) throws Exception {
        File file = new File(getFileName(key));
        file.delete();
    }

    /**
     * removes all files for a queue
     */
    public void removeQueue(String queueName) throws Exception {
        // The prefix is kept in a field read by accept, so concurrent calls to removeQueue or
        // listQueueKeys interfere.
        filterPrefix = queueName;
        // Every file whose name starts with the queue name and the '$' that ends it in a swap key
        // is deleted.
        String list[] = new File(primaryDirectory).list(this);
        File todelete;
        String name;
        // delete primary files
        for (int ii = 0; ii < list.length; ii++) {
            name = primaryDirectory + File.separatorChar + list[ii];
            todelete = new File(name);
            todelete.delete();
        }
        // delete secondary files
        list = new File(secondaryDirectory).list(this);
        for (int ii = 0; ii < list.length; ii++) {
            name = secondaryDirectory + File.separatorChar + list[ii];
            todelete = new File(name);
            todelete.delete();
        }
    }

    /**
     * Load message.
     * @param key  the key to load
     * @return the message
     */
    public Message loadMessage(SwapKey key) throws Exception {
        File fileName = new File(getFileName(key));
        // The read buffer is the file size capped at 2048 bytes; a 500-byte file gets a 500-byte
        // buffer.
        int fileSize = (fileName.length() > 2048) ? 2048 : (int)fileName.length();

        DataInputStream in =
            new DataInputStream(new BufferedInputStream
                                (new FileInputStream(fileName),
                                 fileSize));
        // The leading int selects the message type before the body is read.
        JmsMessage msg = JmsMessage.createMessage(in.readInt());
        msg.readFrom(in);
        in.close();
        return msg;
    }

    /**
     * lists all the keys
     */
    public SortedSet listQueueKeys(String queueName) throws Exception {
        filterPrefix = queueName;
        String[] list = new File(primaryDirectory).list(this);
        TreeSet results = new TreeSet();
        for (int ii = 0; ii < list.length; ii++) {
            // Only the primary directory is listed, so keys of non-persistent messages are never
            // returned.
            results.add(new SwapKey(list[ii].substring(0, list[ii].indexOf(".swp"))));
        }
        return results;
    }

    /**
     * Set the filesystem path to durable data
     * @param root
     */
    public void setPrimaryDirectory(String root) {
        primaryDirectory = root;
    }

    /**
     * Gets the path to durable data
     * @return the value
     */
    public String getPrimaryDirectory() {
        return primaryDirectory;
    }

    /**
     * sets the secondary directory
     */
    public void setSecondaryDirectory(String root) {
        secondaryDirectory = root;
    }

    /**
     * gets the secondary directory
     */
    public String getSecondaryDirectory() {
        return secondaryDirectory;
    }

    /**
     * Tests a file for inclusion
     */
    public boolean accept(File file, String name) {
        // Accepts names beginning with the queue name set by the last removeQueue or listQueueKeys
        // call and the '$' that follows it in a swap key, so "orders@mq2" is not taken for
        // "orders@mq".
        return name.startsWith(filterPrefix + '$');
    }

}
