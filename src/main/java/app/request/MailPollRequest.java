package app.request;

import app.io.DataStream;
import app.core.Attachment2;
import app.core.MailMessage;
import app.core.RangeDecoder;
import app.network.PendingRequest;
import app.settings.AppSettings;
import at.meldalin.mobilemail.notification.MailService;

import java.io.IOException;

/**
 * Polls one mail item; opcode 42 with decoded payload on the secure channel, 12 otherwise, decided
 * once in the constructor.
 */
public class MailPollRequest extends PendingRequest
{
	private MailService service;
	
	public MailMessage params;

	public Attachment2 server;
	public byte[] payload;

	public MailPollRequest(MailMessage message, Attachment2 attachment, MailService service)
	{
		type = AppSettings.useSecureChannel ? 42 : 12;
		
		this.service = service;

		params = message;
		server = attachment;
	}

	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);

		if (responseCode == 100)
		{
			if (AppSettings.useSecureChannel)
			{
				// The flag is read again here, so if it changes after construction the decoding no
				// longer matches the opcode.
				payload = RangeDecoder.decodeBytes(stream.readBytes());
			}
			else
			{
				payload = stream.readBytes();
			}

			// A trailing string is read and dropped to keep the stream aligned.
			stream.readString();
		}
	}

	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);

		stream.writeLong(params.remoteId);
		stream.writeInt(params.flags);
		stream.writeInt(server.index);
	}

	public void handleResult()
	{
		// Hands itself to the service for every status; payload is null unless status was 100.
		service.enqueueResponse(this);
	}
}
