/*
 * Sends an id, name, email, token, width and height after the base header, and reads nothing past
 * the base response. onFinished passes the resulting response code to the ResultHandler given at
 * construction.
 */
package app.request;

import app.io.DataStream;
import app.network.PendingRequest;

import java.io.IOException;

public class ResultRequest extends PendingRequest
{
	private long id;	
	private int width, height;	
	private String name;	
	private String token;
	private String email;
	private ResultHandler handler;	
	
	public ResultRequest(long id, String name, String email, String token, int width, int height, ResultHandler callback)
	{
		type = 121;
		this.id = id;
		this.name = name;
		this.email = email;
		this.token = token;
		this.width = width;
		this.height = height;
		handler = callback;
	}

	@Override
	public void onFinished()
	{		
		// handler is called without a null check, so a callback must be supplied to the
		// constructor.
		handler.handle(responseCode);
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);		
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		
		stream.writeLong(id);
		stream.writeString(name);
		stream.writeString(email);
		stream.writeString(token);
		stream.writeInt(width);
		stream.writeInt(height);
	}
	
	/**
	 * Callback that receives the raw response code; it is invoked from onFinished.
	 */
	public interface ResultHandler
	{
		public abstract void handle(int status);
	}
	
}
