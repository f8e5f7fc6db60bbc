/*
 * A multicast connection built on an Lrmp session bound to the listener's address and port. Output
 * collects in a BufferingOutputStream and is sent on flush as packets whose first data byte marks
 * a whole message or a start, middle or end fragment. Incoming packets are joined per sender in
 * pendingFragments; each complete message is fed to the pump through a SwitchableInputStream. Lrmp
 * sequence-error and end-of-sequence events discard a sender's partial data. close stops Lrmp and
 * clears all pending fragments.
 */
package net.melroro;

import I18N.I18NTools;

import config.Config;
import app.topic.StreamReceiver;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystem;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEntity;
import inria.net.lrmp.LrmpErrorEvent;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmp.LrmpSender;
import net.config.BoundListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 多播连接。
 *
 */
public class MulticastConnection extends Connection2 implements LrmpEventHandler {
	static Logger logger;
	static {
		logger = Logger.getLogger("net.multicastcon");
	}

	/**
	 * Marker values written to the first data byte of each packet; reassemble switches on them.
	 */
	private static final byte FRAGMENT_START = 0;
	private static final byte FRAGMENT_MIDDLE = 1;
	private static final byte FRAGMENT_END = 2;
	private static final byte FRAGMENT_WHOLE = 3;

	NetSubsystem network;
	ConnectionPool connectionManager;

	LrmpProfile profile;
	Lrmp lrmp;
	LrmpEntity localEntity;
	/**
	 * Multicast time-to-live; it stays 1 until applySettings reads the configured value.
	 */
	int ttl;
	
	BufferingOutputStream outputStream;
	/**
	 * One stream is reused for every message: processData switches in each reassembled message
	 * before calling the pump.
	 */
	SwitchableInputStream inputStream;
	
	/**
	 * Pending fragmented data per sender.
	 * Key - Entity ID - an Integer, Value - collected data - a ByteArrayOutputStream
	 */
	Map pendingFragments;

	public MulticastConnection(BoundListenerConfig config) throws Exception {
		super();
		
		this.ttl = 1;
		// The synchronized wrapper keeps single get, put and remove calls from processData,
		// processEvent and close from interleaving.
		this.pendingFragments = Collections.synchronizedMap(new HashMap());

		this.network = (NetSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
		this.connectionManager = network.getWorkerPool();

		setHandler(config);

		this.profile = new LrmpProfile();
		// Fixed reliability, repair and ordering options, set before applySettings adds the
		// configurable ones.
		this.profile.reliability = 3; 
		this.profile.sendRepair = true;
		this.profile.ordered = true;
		this.profile.setEventHandler(this);
		// Runs while lrmp is still null, so it only fills the profile and ttl, which the Lrmp
		// constructor then receives.
		applySettings();

		this.lrmp = new Lrmp(config.getAddress(), config.getPort(), this.ttl, this.profile);

		// flush sends the whole buffer as one message and then empties it. A send failure becomes
		// an IOException and leaves the buffer as it was.
		this.outputStream = new BufferingOutputStream() {
			public void flush() throws IOException {
				try {
					sendData(buffer.toByteArray());
					buffer.reset();
				}
				catch (Exception e) {
					throw new IOException(e.toString());
				}
			}
		};
		
		this.inputStream = new SwitchableInputStream();

		// The handler and the connection pool both learn of this connection before lrmp.start is
		// called.
		setOwner(config.getHandler());
		config.getHandler().deliver(this);
		
		connectionManager.addConnection(this);

		lrmp.start();
		
		// May stay null here; processData repeats the lookup until it gets an entity.
		localEntity = lrmp.whoami();
	}

	private void sendData(byte[] buff) throws Exception {
		LrmpPacket packet = new LrmpPacket();
		int offset = packet.getOffset();
		byte data[] = packet.getDataBuffer();

		// Space per packet is the data buffer minus the header offset minus the marker byte. E.g.
		// with a 1000-byte buffer and offset 20, 979 bytes fit. A 2000-byte message then goes as
		// START 979, MIDDLE 979, END 42. An empty buffer still goes as a WHOLE packet holding only
		// the marker.
		if ((data.length - 1 - offset) >= buff.length) {
			data[offset] = FRAGMENT_WHOLE;
			System.arraycopy(buff, 0, data, offset + 1, buff.length);
			packet.setDataLength(buff.length + 1);
			lrmp.send(packet);
		}
		else {
			int sent = 0;
			int bytesToSend;
			while (sent < buff.length) {
				data[offset] = (sent == 0) ? FRAGMENT_START : FRAGMENT_MIDDLE;
				// Checked after START or MIDDLE is chosen, so the last chunk always carries END.
				if ((data.length - 1 - offset) >= (buff.length - sent))
					data[offset] = FRAGMENT_END;
				bytesToSend = Math.min(data.length - 1 - offset, buff.length - sent);
				System.arraycopy(buff, sent, data, offset + 1, bytesToSend);
				packet.setDataLength(bytesToSend + 1);
				lrmp.send(packet);
				sent += bytesToSend;
				if (sent < buff.length) {
					// Each further chunk gets a fresh packet instead of reusing the one just sent.
					packet = new LrmpPacket();
					offset = packet.getOffset();
					data = packet.getDataBuffer();
				}
			}
		}
	}
	
	/**
	 * Maps configuration strings to the profile's numeric codes and reads rates, window sizes and
	 * ttl, using the shown defaults. An unrecognised string leaves that profile field unchanged.
	 * Each step pushes the profile to lrmp only when lrmp exists, so the method works before and
	 * after the session is created.
	 */
	private void applySettings() throws Exception {
		String value = Config.getString("topics#multicast#flowcontrol", "adapted_throughput");
		if (value.equals("best_effort"))
			this.profile.throughput = 1;
		else if (value.equals("constant_throughput"))
			this.profile.throughput = 2;
		else if (value.equals("adapted_throughput"))
			this.profile.throughput = 3;
		if (lrmp != null)
			lrmp.setProfile(profile);

		value = Config.getString("topics#multicast#feedback", "no_receiver_report");
		if (value.equals("no_receiver_report"))
			this.profile.rcvReportSelection = 1;
		else if (value.equals("random_receiver_report"))
			this.profile.rcvReportSelection = 2;
		else if (value.equals("periodic_receiver_report"))
			this.profile.rcvReportSelection = 3;
		if (lrmp != null)
			lrmp.setProfile(profile);

		this.profile.minRate = Config.getInt("topics#multicast#minrate", 8);
		if (lrmp != null)
			lrmp.setProfile(profile);

		this.profile.maxRate = Config.getInt("topics#multicast#maxrate", 512);
		if (lrmp != null)
			lrmp.setProfile(profile);

		this.profile.sendWindowSize = Config.getInt("topics#multicast#sendwindow", 128);
		if (lrmp != null)
			lrmp.setProfile(profile);

		this.profile.rcvWindowSize = Config.getInt("topics#multicast#recvwindow", 128);
		if (lrmp != null)
			lrmp.setProfile(profile);

		// ttl reaches lrmp through setTTL rather than through the profile.
		this.ttl = Config.getInt("topics#multicast#ttl", 1);
		if (lrmp != null)
			lrmp.setTTL(this.ttl);
	}

	public String getHostName() {
		return null;
	}

	public String getHostAddress() {
		// Address and port come from the bound listener configuration, so toString, and with it
		// the statistics key, is the multicast address and port.
		return ((BoundListenerConfig) getHandler()).getAddress().getHostAddress();
	}

	public int getPort() {
		return ((BoundListenerConfig) getHandler()).getPort();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public ByteCounter getInputCounter() {
		// The input and output streams also serve as the byte counters that ConnectionManager
		// reads.
		return inputStream;
	}

	public ByteCounter getOutputCounter() {
		return outputStream;
	}

	public String getType() {
		return TYPE_MULTICAST;
	}

	/**
	 * Reassembles stream from fragmented data
	 * 
	 * @param packet    Packet containing data
	 * @return the complete data, or null while fragments are still pending
	 */
	private InputStream reassemble(LrmpPacket packet) throws IOException {
		InputStream result = null;
		ByteArrayOutputStream data = null;

		byte dataBuff[] = packet.getDataBuffer();
		int offset = packet.getOffset();
		int length = packet.getDataLength();
		// The first data byte is the fragment marker; the remaining length - 1 bytes are payload.
		byte type = dataBuff[offset];
		// Fragments are keyed by sender ID, so each sender has at most one message in progress,
		// and a new START replaces any unfinished one.
		Integer senderID = new Integer(packet.getSource().getID());

		switch (type) {
			case FRAGMENT_START:
				data = new ByteArrayOutputStream(length - 1);
				data.write(dataBuff, offset + 1, length - 1);
				pendingFragments.put(senderID, data);
				break;

			case FRAGMENT_MIDDLE:
				// A MIDDLE or END with no pending START, e.g. after processEvent discarded the
				// sender's data, is dropped.
				data = (ByteArrayOutputStream) pendingFragments.get(senderID);
				if (data != null)
					data.write(dataBuff, offset + 1, length - 1);
				break;

			case FRAGMENT_END:
				data = (ByteArrayOutputStream) pendingFragments.remove(senderID);
				if (data != null) {
					data.write(dataBuff, offset + 1, length - 1);
					result = new ByteArrayInputStream(data.toByteArray());
				}
				break;

			case FRAGMENT_WHOLE:
				// The stream reads straight from the packet's buffer; processData consumes and
				// closes it before returning.
				result = new ByteArrayInputStream(dataBuff, offset + 1, length - 1);
				break;
		}
		// Null means nothing to deliver yet: a START or MIDDLE, an orphaned fragment or an unknown
		// marker.
		return result;
	}

	/**
	 * Data arrived from net
	 *
	 * @param packet The data to be processed
	 */
	public void processData(LrmpPacket packet) {
		LrmpEntity source = packet.getSource();
		if (localEntity == null)
			localEntity = lrmp.whoami();
		// Packets this node sent itself are ignored.
		if ((localEntity != null) && source.equals(localEntity))
			return;

		// The pump is expected to be a StreamReceiver, because its input has to be set for each
		// message.
		StreamReceiver pump = (StreamReceiver) getPump();
		if (pump == null) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("connection reader cannot be NULL");
			return;
		}

		InputStream input = null;
		try {
			input = reassemble(packet);
			if (input != null) {
				// The shared stream now reads this message, and its bytes add to the same input
				// counter as earlier messages.
				inputStream.setStream(input);
				pump.setInput(inputStream);
				pump.step();
				// Closed only after step returns; on an IOException the catch below closes it
				// instead.
				input.close();
			}
		}
		catch (IOException e) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.47") + e.toString());
			if (input != null) {
				try {
					input.close();
				}
				catch (Exception e1) {}
			}
		}
	}

	/**
	 * Event handler
	 *
	 * @param type Event type
	 * @param data Event data
	 */
	public void processEvent(int type, Object data) {
		// Code 1 carries an LrmpErrorEvent and code 2 an LrmpEntity, as the casts and log messages
		// show. Both drop the sender's partial message, so later fragments cannot be joined to
		// stale data.
		switch (type) {
			case 1:
				LrmpSender o = ((LrmpErrorEvent) data).source;
				if (logger.isEnabledFor(Priority.ERROR))
					logger.error("UNRECOVERABLE_SEQUENCE_ERROR ocurred. Sender is " + o);
				// Remove pending data of the sender
				pendingFragments.remove(new Integer(o.getID()));
				break;

			case 2:
				LrmpEntity source = (LrmpEntity) data;
				if (logger.isEnabledFor(Priority.ERROR))
					logger.error("END_OF_SEQUENCE ocurred.Sender is " + source);
				// Remove pending data from the entity
				pendingFragments.remove(new Integer(source.getID()));
				break;

			default:
				break;
		}
	}

	/**
	 * Synchronized and guarded by isClosed, so a second call does nothing; super.close marks the
	 * connection closed and notifies the owner before lrmp stops.
	 */
	public synchronized void close() {
		if (isClosed())
			return;
		super.close();
		lrmp.stop();

		for (Iterator i = pendingFragments.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			ByteArrayOutputStream data = (ByteArrayOutputStream) entry.getValue();
			try {
				data.close();
			}
			catch (Exception e) {}
		}
		pendingFragments.clear();
	}
}
