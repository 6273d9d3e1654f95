// A stand-in for the Azure Event Hubs service: AMQP over TLS on port 5671, and over web sockets on 443.
// It accepts every token, prints each event it gets, and serves one connection at a time on each port.
package eventhubs;

import java.io.*;
import java.net.*;
import java.util.*;
import javax.net.ssl.*;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.*;
import org.apache.qpid.proton.engine.*;
import org.apache.qpid.proton.message.*;
import org.apache.qpid.proton.reactor.*;

public class EventHubService extends BaseHandler
{
	private Sender replies;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("javax.net.ssl.keyStore", "stubs/eventhubs/localhost.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "stand-in");
		for (int port : new int[] { 443, 5671 })
		{
			ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(port);
			new Thread(() ->
			{
				while (true)
				{
					new EventHubService().serve(server, port == 443);
				}
			}).start();
		}
	}

	private void serve(ServerSocket server, boolean webSocket)
	{
		add(new Handshaker());
		add(new FlowController());
		try (Socket socket = server.accept())
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 1 << 17);
			if (webSocket)
			{
				String key = null;
				for (String line; !(line = in.readLine()).isEmpty(); )
				{
					key = line.toLowerCase().startsWith("sec-websocket-key:") ? line.substring(18).trim() : key;
				}
				byte[] accept = java.security.MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
				out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Protocol: AMQPWSB10\r\nSec-WebSocket-Accept: "
						+ Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes());
				out.flush();
			}
			Transport transport = Proton.transport();
			Sasl sasl = transport.sasl();
			sasl.server();
			sasl.setMechanisms("ANONYMOUS");
			sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
			Connection connection = Proton.connection();
			Collector collector = Proton.collector();
			connection.collect(collector);
			transport.bind(connection);
			byte[] buffer = new byte[65535];
			for (int n = 0; n >= 0; n = webSocket ? readFrame(in, buffer) : in.read(buffer))
			{
				for (int taken = 0; taken < n; )
				{
					taken += transport.input(buffer, taken, n - taken);
				}
				for (Event event; (event = collector.peek()) != null; collector.pop())
				{
					event.dispatch(this);
				}
				// Each web socket frame goes out in one write.
				for (int length; (length = transport.output(buffer, 0, buffer.length)) > 0; out.flush())
				{
					if (webSocket)
					{
						out.write(0x82);
						out.write(length < 126 ? new byte[] { (byte) length } : new byte[] { 126, (byte) (length >> 8), (byte) length });
					}
					out.write(buffer, 0, length);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Unmasks a frame into the buffer; returns its length, or -1 at the end.
	private static int readFrame(DataInputStream in, byte[] buffer) throws IOException
	{
		if (in.read() < 0)
		{
			return -1;
		}
		int length = in.readUnsignedByte() & 127;
		length = length == 126 ? in.readUnsignedShort() : length;
		int mask = in.readInt();
		in.readFully(buffer, 0, length);
		for (int i = 0; i < length; i++)
		{
			buffer[i] ^= mask >> 24 - i % 4 * 8;
		}
		return length;
	}

	@Override
	public void onLinkRemoteOpen(Event event)
	{
		replies = event.getSender() != null ? event.getSender() : replies;
	}

	@Override
	public void onDelivery(Event event)
	{
		Delivery delivery = event.getDelivery();
		Receiver receiver = event.getReceiver();
		if (receiver == null || delivery.isPartial())
		{
			return;
		}
		byte[] bytes = new byte[delivery.pending()];
		receiver.recv(bytes, 0, bytes.length);
		receiver.advance();
		Message message = Proton.message();
		message.decode(bytes, 0, bytes.length);
		String address = receiver.getRemoteTarget().getAddress();
		// Any target other than $cbs is taken as an event hub, whereas the real service refuses a
		// link to an entity that does not exist.
		if (address.equals("$cbs"))
		{
			Message reply = Proton.message();
			reply.setCorrelationId(message.getMessageId());
			reply.setApplicationProperties(new ApplicationProperties(Collections.singletonMap("status-code", 200)));
			int length = reply.encode(bytes = new byte[1024], 0, 1024);
			replies.delivery(new byte[1]);
			replies.send(bytes, 0, length);
			replies.advance();
		}
		else
		{
			System.out.println(address + ": " + ((Data) message.getBody()).getValue());
		}
		delivery.disposition(Accepted.getInstance());
		delivery.settle();
	}
}
