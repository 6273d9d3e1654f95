package lorvotro;

import static org.junit.Assert.assertTrue;

import java.io.*;

import org.junit.Test;

public class AppTest
{
	static String run(String host) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			App.main(new String[] { "Endpoint=sb://" + host + "/;SharedAccessKeyName=all;SharedAccessKey=key;EntityPath=cits" });
		}
		finally
		{
			// This is restored in finally, so a throwing main still leaves System.out intact for
			// later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void eachFailedAttemptIsPrintedAndPassedOver() throws Exception
	{
		assertTrue(run("nowhere.invalid").matches("(?s).*SOCKETS.*moving on.*AMQP\\..*moving on.*"));
	}

	@Test
	public void bothTransportsSendTheEvent() throws Exception
	{
		// main binds both server sockets before it returns and serves them on its own threads, so
		// App can connect straight away.
		eventhubs.EventHubService.main(null);
		assertTrue(run("localhost").matches("(?s).*SOCKETS.*cits: send data.*sent.*AMQP\\..*cits: send data.*sent.*"));
	}
}
