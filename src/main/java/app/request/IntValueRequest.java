/*
 * Sends a single int as request type 137 with a timeout of 20, leaving both the response parsing
 * and the result handling to the base class.
 */
package app.request;

import app.io.DataStream;
import app.network.PendingRequest;

import java.io.IOException;

public class IntValueRequest extends PendingRequest
{
	private int value;

	public IntValueRequest(int value)
	{
		type = 137;

		this.value = value;
		this.timeout = 20;
	}

	public void writeRequest(DataStream s) throws IOException
	{
		super.writeRequest(s);

		s.writeInt(value);
	}

	public void readResponse(DataStream s) throws IOException
	{
		super.readResponse(s);
	}

	public void handleResult()
	{
		super.handleResult();
	}
}
