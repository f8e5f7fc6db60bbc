package routing;

import app.queue.DeliveryException;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.topic.TopicManager;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.TestServer;

import net.config.TcpListenerConfig;

import transaction.ProducerTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Broker B of the routing tests, run in its own JVM: java routing.RoutingPeer config.xml
 * demon. It starts the server from the config, takes the routing demon's port over from the
 * listener (whose connections the licence check refuses) and hands each accepted socket to
 * RoutingHandover with the demon's config. Commands on stdin, answers on stdout as "PEER ...":
 * "receive queue ms" answers "PEER GOT text" or "PEER NONE"; "subscribe topic" answers
 * "PEER SUBSCRIBED queue" (the subscriber's queue); "routes" answers "PEER ROUTES n..".
 */
public class RoutingPeer
{
	public static void main(String[] args) throws Exception
	{
		try {
			serve(args);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			System.out.println("PEER FAILED "+ex);
		}
		System.exit(0);
	}

	static void serve(String[] args) throws Exception
	{
		TestServer.start(args[0]);
		RoutingSubsystem routing=RoutingHandover.routing();
		final TcpListenerConfig demon=(TcpListenerConfig)routing.listenerMap.get(args[1]);
		routing.network.removeListener(demon);
		ServerSocket server=null;
		for(int i=0;server==null;i++)
		{
			try {
				server=new ServerSocket(demon.getPort(),50,demon.getBindAddress());
			}
			catch(Exception ex) {
				if(i>50) throw ex;
				Thread.sleep(100);
			}
		}
		final ServerSocket listening=server;
		Thread acceptor=new Thread()
		{
			public void run()
			{
				while(true)
				{
					try {
						Socket socket=listening.accept();
						RoutingHandover.handOver(socket,demon);
					}
					catch(Exception ex) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("PEER READY");
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=in.readLine())!=null)
		{
			String[] command=line.trim().split(" ");
			if(command[0].equals("receive"))
				System.out.println("PEER "+receive(command[1],Long.parseLong(command[2])));
			else if(command[0].equals("subscribe"))
				System.out.println("PEER SUBSCRIBED "+subscribe(command[1]));
			else if(command[0].equals("routes"))
			{
				StringBuffer buf=new StringBuffer("PEER ROUTES");
				RouteTarget[] routes=routing.getRouteEntries();
				for(int i=0;routes!=null && i<routes.length;i++) buf.append(' ').append(routes[i].getName());
				System.out.println(buf);
			}
		}
	}

	/**
	 * Subscribes a temporary queue to the topic, as a client's topic consumer does.
	 */
	static String subscribe(String topicName) throws Exception
	{
		QueueSubsystem queue=(QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		TopicManager topic=(TopicManager)SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");
		if(!topic.topicExists(topicName)) topic.defineTopic(topicName);
		String queueName=queue.createTemporaryQueue();
		topic.subscribeSimple(topicName,null,false,queueName);
		return queueName;
	}

	static String receive(String queueName, long timeout) throws Exception
	{
		QueueSubsystem queue=(QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
		ConsumerSession receiver=queue.openReceiver(queueName,null,null);
		ProducerTransaction consumer=receiver.createConsumer(false);
		Message message=null;
		try {
			message=consumer.receiveTimeout(timeout);
		}
		catch(DeliveryException timedOut) {
		}
		consumer.commit();
		receiver.close();
		if(message==null) return "NONE";
		return "GOT "+((TextMessage)message).getText();
	}
}
