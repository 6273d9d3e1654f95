/*
 * Sends one test event to an Event Hub twice, first with AMQP over WebSockets and then with plain
 * AMQP. Both attempts reuse one connection-string builder, whose transport type is switched
 * between them. Each attempt creates a client on a shared cached thread pool, sends, and closes
 * the client. Failures are printed and swallowed, so the second attempt still runs.
 */
package lorvotro;

import com.microsoft.azure.eventhubs.ConnectionStringBuilder;
import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventhubs.EventHubClient;
import com.microsoft.azure.eventhubs.TransportType;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App
{
    public static void main( String[] args ) throws Exception
    {
		String connectionString;
		// With no argument, a built-in connection string is used; otherwise only the first
		// argument is read.
		if (args == null || args.length == 0)
		{
			connectionString = "Endpoint=sb://eventhub-namespace.servicebus.example/;SharedAccessKeyName=all;SharedAccessKey=<shared-access-key>;EntityPath=cits";
		}
		else
		{
			connectionString = args[0];
		}
        
        ExecutorService threadPool = Executors.newCachedThreadPool();
		ConnectionStringBuilder connectionStringBuilder = new ConnectionStringBuilder(connectionString);

		try
		{
			System.out.println("******ConnectionStringBuilder.TransportType=AMQP_WEB_SOCKETS.");
			connectionStringBuilder.setTransportType(TransportType.AMQP_WEB_SOCKETS);

			// trySendMesage catches its own exceptions, so a failed WebSocket attempt does not
			// stop the AMQP attempt.
			trySendMesage(connectionStringBuilder, threadPool);

			System.out.println();
			System.out.println("******ConnectionStringBuilder.TransportType=AMQP.");
			connectionStringBuilder.setTransportType(TransportType.AMQP);
			
			trySendMesage(connectionStringBuilder, threadPool);
		}
		finally
		{
			// shutdown accepts no new tasks but lets submitted ones finish, and it runs even if an
			// error escapes the attempts.
			threadPool.shutdown();
		}		
    }

    private static void trySendMesage(ConnectionStringBuilder connectionStringBuilder, Executor threadPool) throws Exception
	{
		try
		{
			// toString rebuilds the string with the transport type set just before, so each call
			// connects with the current setting.
			EventHubClient client = EventHubClient.createSync(connectionStringBuilder.toString(), threadPool);

			try
			{
				System.out.println("******EventHub client creation succeeded");
				client.sendSync(EventData.create("send data".getBytes()));
				System.out.println("******test message sent.");
			}
			finally
			{
				// Closing in finally releases the client even when sendSync throws, and a failure
				// here is caught below.
				client.closeSync();
			}		
		}
		catch (Exception ignore)
		{			
			System.out.println(String.format("******Caught Exception: %s. Ignored and moving on.", ignore.toString()));
			ignore.printStackTrace();
			if (ignore.getCause() != null)
			{
				ignore.getCause().printStackTrace();
			}
		}
    }

    
    // Writes into the JVM's cached environment map via reflection, since System.getenv() is read-only.
    @SuppressWarnings("unchecked")
    static void setEnv(String key, String value)
    {
        try
        {
            Map<String, String> env = System.getenv();
            Class<?> cl = env.getClass();
            // If the runtime's map class has no field of this name, the exception is printed and
            // the variable is not set.
            Field field = cl.getDeclaredField("m");
            field.setAccessible(true);
            Map<String, String> writableEnv = (Map<String, String>) field.get(env);
            writableEnv.put(key, value);
        }
        catch (Exception e)
        {
            System.out.println(String.format("******Caught Exception: %s, while setting environment variable. Ignored and moving on.", e.toString()));
        }
    }    
}
