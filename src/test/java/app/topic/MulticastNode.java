package app.topic;

import static app.topic.TopicFixture.*;

import java.io.File;

import javax.jms.Message;
import javax.jms.TextMessage;

import com.garridex.synchroflow.synchromq.TestServer;

import app.session.ConsumerSession;
import transaction.ProducerTransaction;

/**
 * The second server of TopicMulticastTest, run in its own JVM: starts from the given config,
 * subscribes to the given topics, prints READY, then prints "GOT text" for each message received
 * until one reads "end" or none comes for 20 s, then halts.
 */
public class MulticastNode {
	public static void main(String[] args) throws Exception {
		// args[0] is the config, args[1] the directory cleared first, and every later argument a
		// topic to subscribe.
		TestServer.deleteTree(new File(args[1]));
		TestServer.start(args[0]);
		// One temporary queue takes the messages of all the topics.
		String queue = queues().createTemporaryQueue();
		for (int i = 2; i < args.length; i++)
			topics().subscribeSimple(args[i], null, false, queue);
		ConsumerSession session = queues().openReceiver(queue, null, null);
		// Printed only after all subscriptions exist, so anything published after READY is
		// received.
		System.out.println("READY");
		// Flushed so each line reaches the reader at once.
		System.out.flush();
		for (;;) {
			ProducerTransaction rx = session.createConsumer(true);
			Message m = rx.receiveTimeout(20000);
			// Committed before any break so no receive is left open.
			rx.commit();
			if (m == null)
				break;
			String text = ((TextMessage) m).getText();
			System.out.println("GOT " + text);
			System.out.flush();
			if (text.equals("end"))
				break;
		}
		// nothing of this server is kept, so it is not shut down in order
		Runtime.getRuntime().halt(0);
	}
}
