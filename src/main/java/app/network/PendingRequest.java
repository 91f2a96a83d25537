/*
 * Registers itself with MailApp.updater for timeout tracking after its request is written, and
 * cancels that entry by id after its response is read. Exceptions from either call are caught and
 * kept off the I/O path.
 */
package app.network;

import app.io.DataStream;

import at.meldalin.mobilemail.MailApp;

import app.net2.Request;

import java.io.IOException;

public class PendingRequest extends Request {

	protected NetworkChecker.TimeoutListener callback;
	
	@Override
	public void readResponse(DataStream ds) throws IOException
	{
		super.readResponse(ds);
		
		// the response arrived, so the request no longer needs a timeout
		try
		{
			MailApp.updater.cancelRequest(id);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void writeRequest(DataStream dis) throws IOException
	{
		super.writeRequest(dis);
		try
		{
			MailApp.updater.addRequest(this, this.callback);
			
		}catch(Exception ex)
		{
			//
		}
	}
}
