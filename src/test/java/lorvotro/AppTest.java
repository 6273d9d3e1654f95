package lorvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest
{
	// Runs App.main with the given connection string and returns what it printed.
	static String run(String connectionString) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			App.main(new String[] { connectionString });
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void eachFailedAttemptIsPrintedAndPassedOver() throws Exception
	{
		String[] attempts = run("Endpoint=sb://nowhere.invalid/;SharedAccessKeyName=all;SharedAccessKey=key;EntityPath=cits").split("TransportType=AMQP\\.");
		assertEquals(2, attempts.length);
		for (String attempt : attempts)
		{
			assertTrue(attempt, attempt.contains("******Caught Exception: ") && attempt.contains("Ignored and moving on."));
		}
	}
}
