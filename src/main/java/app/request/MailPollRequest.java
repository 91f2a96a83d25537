/*
 * Fetches the data of one attachment of a message and passes the whole request to the mail
 * service's queue. A secure-channel setting picks both the request type and whether the returned
 * bytes go through RangeDecoder.
 */
package app.request;

import app.io.DataStream;
import app.core.Attachment2;
import app.core.MailMessage;
import app.core.RangeDecoder;
import app.network.PendingRequest;
import app.settings.AppSettings;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

public class MailPollRequest extends PendingRequest
{
	private MailService service;
	
	public MailMessage message;

	public Attachment2 attachment;
	public byte[] payload;

	public MailPollRequest(MailMessage message, Attachment2 attachment, MailService service)
	{
		// readResponse checks useSecureChannel again, so it must have the same value then for the
		// decoding to match the request type.
		type = AppSettings.useSecureChannel ? 42 : 12;
		
		this.service = service;

		this.message = message;
		this.attachment = attachment;
	}

	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);

		if (responseCode == 100)
		{
			if (AppSettings.useSecureChannel)
			{
				payload = RangeDecoder.decodeBytes(stream.readBytes());
			}
			else
			{
				payload = stream.readBytes();
			}

			// A trailing string follows the payload and is read only to consume it.
			stream.readString();
		}
	}

	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);

		stream.writeLong(message.remoteId);
		stream.writeInt(message.flags);
		stream.writeInt(attachment.index);
	}

	public void handleResult()
	{
		// The service gets the request itself; payload is null unless the code was 100.
		service.enqueueResponse(this);
	}
}
