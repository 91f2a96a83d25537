/*
 * Handles a refresh push by reading a count and a total, then handing itself to the running mail
 * service's response queue, if there is one.
 */
package app.request;

import app.net2.Request;
import app.io.DataStream;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

public class RefreshPush extends Request{

	public int count;
	public int total;

	@Override
	public final void onFinished(){
	    MailService ms = MailService.getInstance();
	    if (ms != null)
	    	ms.enqueueResponse(this);
	}

	@Override
	public final void readBody(DataStream in) throws IOException {
		count = in.readInt();
		// The string between the two ints is read only to move past it and is discarded.
		in.readString();
		total = in.readInt();
	}
}
