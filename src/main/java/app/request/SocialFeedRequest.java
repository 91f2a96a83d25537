/*
 * Fetches one account's full settings and delivers them to whichever listener the chosen
 * constructor set. Each constructor sets at most one of the SettingsProcessor and the
 * SocialNewsfeed, and the processor is checked first. With no listener, a successful result is
 * stored in AppSettings and a failure is dropped.
 */
package app.request;

import app.core.AccountSettings;
import app.core.AppSettings;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.activities.SocialNewsfeed;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;

import java.io.IOException;

public class SocialFeedRequest extends PendingRequest
{
	private long accountId;
	private AccountSettings settings;
	private SocialNewsfeed newsfeed;
	private SettingsProcessor settingsProcessor;
	private String message;	
	
	public SocialFeedRequest(long accountId)
	{
		type = 122;
		this.accountId = accountId;
	}
	
	public SocialFeedRequest(long accountId, SettingsProcessor processor)
	{
		type = 122;
		this.accountId = accountId;
		settingsProcessor = processor;
	}
	
	public SocialFeedRequest(long accountId, SocialNewsfeed processor)
	{
		type = 122;
		this.accountId = accountId;
		newsfeed = processor;
	}

	@Override
	public void onFinished()
	{		
		if (responseCode == 100)
		{	
			if (settingsProcessor != null)
			{
				settingsProcessor.onAccountResult(settings, message);
			}
			else if (newsfeed != null)
			{				
				newsfeed.onProfileFetched(settings, message);
			}
			else
			{				
				// With no listener the result goes straight to AppSettings, keyed by lastSync.
				AppSettings.setAccountSettings(settings.accountId, settings);
			}			
		}
		else
		{
			// A failure, including code 3 with its null message, reaches whichever listener is
			// non-null.
			if (settingsProcessor != null) settingsProcessor.onAccountResult(null, message);
			if (newsfeed != null) newsfeed.onProfileFetched(null, message);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
				
		if (responseCode == 3)
			return;
		
		message = stream.readName();
		if (responseCode == 100)
		{			
			// Every decoded settings object ends with deleted set to true.
			settings = new AccountSettings();
			settings.accountId = stream.readLong();
			settings.name = stream.readLabel();
			settings.displayName = stream.readLabel();
			settings.setEmail(stream.readName());
			settings.setPassword(stream.readName());
			settings.setUsername(stream.readName());
			settings.protocol = stream.readInt();
			settings.setServer(stream.readName());
			settings.authMode = stream.readInt();
			settings.hasSignature =stream.readBoolean();			
			settings.setSignature(stream.readLabel());
			settings.unread = stream.readBoolean();
			settings.autoDelete = stream.readBoolean();
			settings.autoDeleteDays = stream.readInt();
			settings.partialFetchSize = stream.readInt();
			settings.deleted = true;
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		stream.writeLong(accountId);
	}	
}
