/*
 * Uploads an account's full settings after the base header and reads back only a message.
 * onFinished reports true for response code 100 and false otherwise. The processor is called
 * without a null check, so one must be supplied.
 */
package app.request;

import app.core.AccountSettings;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.activities.settings.SettingsProcessor;

import java.io.IOException;

public class SettingsSaveRequest2 extends PendingRequest
{
	private long accountId;
	private AccountSettings settings;
	private SettingsProcessor processor;
	private String message;	
	
	public SettingsSaveRequest2(long accountId, AccountSettings settings, SettingsProcessor processor)
	{
		type = 120;
		this.accountId = accountId;
		this.settings = settings;
		this.processor = processor;
	}

	@Override
	public void onFinished()
	{		
		if (responseCode == 100)
		{
			processor.onAccountSaved(true, message);
		}
		else
		{
			processor.onAccountSaved(false, message);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 3)
			return;
		
		message = stream.readName();
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{		
		super.writeRequest(stream);

		// The field order must match what the server parses. It is the same order
		// SocialFeedRequest uses to read an account back, except that autoDeleteDays comes from a
		// getter and no deleted flag is sent.
		stream.writeLong(accountId);		
		stream.writeString(settings.name);
		stream.writeString(settings.displayName);
		stream.writeText(settings.getEmail());
		stream.writeText(settings.getPassword());
		stream.writeText(settings.getUsername());
		stream.writeInt(settings.protocol);
		stream.writeText(settings.getServer());
		stream.writeInt(settings.authMode);
		stream.writeBoolean(settings.hasSignature);
		stream.writeString(settings.getSignature());
		stream.writeBoolean(settings.unread);
		stream.writeBoolean(settings.autoDelete);		
		stream.writeInt(settings.getAutoDeleteDays());
		stream.writeInt(settings.partialFetchSize);
	}
}
