/*
 * Handles the push ending an email refresh. It reads a timestamp, a count and a text message, then
 * queues itself on the mail service when that service exists.
 */
package app.request;

import app.settings.Logger;
import at.meldalin.mobilemail.notification.MailService;
import app.io.DataStream;
import app.net2.Request;

import java.io.IOException;

public class RefreshTerminatePush extends Request{
	
	public String message;
	public long timestamp;
	public int count;

	@Override
	public final void onFinished(){
		Logger.d("got SRVREQ_TERMINATE_REFRESH_EMAILS push");
		MailService ms = MailService.getInstance();
		if (ms != null)
			ms.enqueueResponse(this);
	}

	@Override
	public final void readBody(DataStream in) throws IOException {
		timestamp = in.readLong();
		count = in.readInt();
		// This int is skipped to reach the message text.
		in.readInt();
		message = in.readText();
	}
}
