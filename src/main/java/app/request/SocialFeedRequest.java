package app.request;

import app.core.AccountSettings;
import app.core.AppSettings;
import app.io.DataStream;
import app.network.PendingRequest;

import at.meldalin.mobilemail.activities.SocialNewsfeed;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;

import java.io.IOException;

/**
 * Fetches account settings; the constructor chosen decides who gets the result.
 */
public class SocialFeedRequest extends PendingRequest
{
	private long feedId;
	private AccountSettings feedEntry;
	private SocialNewsfeed newsfeed;
	private SettingsProcessor settingsProcessor;
	private String feedText;	
	
	public SocialFeedRequest(long accountId)
	{
		type = 122;
		feedId = accountId;
	}
	
	public SocialFeedRequest(long accountId, SettingsProcessor processor)
	{
		type = 122;
		feedId = accountId;
		settingsProcessor = processor;
	}
	
	public SocialFeedRequest(long accountId, SocialNewsfeed processor)
	{
		type = 122;
		feedId = accountId;
		newsfeed = processor;
	}

	@Override
	public void onFinished()
	{		
		if (responseCode == 100)
		{	
			if (settingsProcessor != null)
			{
				settingsProcessor.onAccountResult(feedEntry, feedText);
			}
			else if (newsfeed != null)
			{				
				newsfeed.onProfileFetched(feedEntry, feedText);
			}
			else
			{				
				// With no listener the result goes straight to AppSettings, keyed by lastSync.
				AppSettings.setAccountSettings(feedEntry.accountId, feedEntry);
			}			
		}
		else
		{
			// On failure listeners get a null entry but still the server message.
			if (settingsProcessor != null) settingsProcessor.onAccountResult(null, feedText);
			if (newsfeed != null) newsfeed.onProfileFetched(null, feedText);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
				
		if (responseCode == 3)
			return;
		
		// The message precedes the body for every status except 3.
		feedText = stream.readName();
		if (responseCode == 100)
		{			
			feedEntry = new AccountSettings();
			feedEntry.accountId = stream.readLong();
			feedEntry.name = stream.readLabel();
			feedEntry.displayName = stream.readLabel();
			feedEntry.setEmail(stream.readName());
			feedEntry.setPassword(stream.readName());
			feedEntry.setUsername(stream.readName());
			feedEntry.protocol = stream.readInt();
			feedEntry.setServer(stream.readName());
			feedEntry.authMode = stream.readInt();
			feedEntry.hasSignature =stream.readBoolean();			
			feedEntry.setSignature(stream.readLabel());
			feedEntry.unread = stream.readBoolean();
			feedEntry.autoDelete = stream.readBoolean();
			feedEntry.autoDeleteDays = stream.readInt();
			feedEntry.partialFetchSize = stream.readInt();
			// Every fetched entry is marked deleted.
			feedEntry.deleted = true;
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		stream.writeLong(feedId);
	}	
}
