/*
 * Reads a result code and flags, and on code 100 one status entry, then hands the whole request to
 * the running MailService queue. If no MailService instance exists, the response is dropped. Both
 * methods are final, so subclasses cannot change the parse or the hand-off.
 */
package app.request;

import app.core.NewsItem;
import app.core.Tweet;
import app.io.DataStream;
import app.net2.Request;

import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

public class ServiceNotificationRequest extends Request
{	
	private Tweet entry;
	public int resultCode;
	private int flags;
	
	@Override
	public final void onFinished()
	{
		MailService service = MailService.getInstance();		
		if (service != null)
		{
			service.enqueueResponse(this);
		}
	}
	
	@Override
	public final void readResponse(DataStream stream) throws IOException
	{
		// resultCode is read from the stream itself rather than a base header, and it decides
		// whether an entry follows.
		resultCode = stream.readInt();
		flags = stream.readInt();
		
		if (resultCode == 100)
		{
			entry = new Tweet();

			entry.user = new NewsItem();
			entry.tweetId = stream.readLong();
			entry.user.id = stream.readLong();
			entry.user.screenName = stream.readLabel();
			entry.location = stream.readLabel();
			entry.text = stream.readText();
			entry.createdAt = stream.readLong();
			entry.retweeted = stream.readBoolean();						
			entry.favorited = stream.readBoolean();
			entry.userId = stream.readLong();
			entry.recipientId = stream.readLong();
			entry.screenName = stream.readLabel();
			entry.mediaUrl = stream.readLabel();
		}
	}
	
}
