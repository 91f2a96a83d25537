/*
 * Fetches a user profile for a screen name and caches it in the shared store. The screen name is
 * marked in profileRequested from construction until onFinished clears it. On response code 100,
 * onFinished stores the cache entry built by readResponse under that name. Either way it
 * broadcasts the result with the screen name attached, so listeners can match it.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.NewsItem;
import app.core.SocialCache;
import app.io.DataStream;
import app.net2.Request;
import app.settings.Logger;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class TwitterProfileRequest extends Request
{
	private long accountId;
	private String screenName;	
	private NewsItem profile;
	SocialCache.UserEntry cacheEntry;
	
	public TwitterProfileRequest(long accountId, String screenName)
	{
		type = 128;
		this.accountId = accountId;
		this.screenName = screenName;
		retries = 20;
		AppSettings.getStore().profileRequested.put(screenName, true);
	}
	
	private void sendResultBroadcast(boolean success) 
	{
		Intent broadcastIntent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		broadcastIntent.putExtra("what", 128);
		broadcastIntent.putExtra("resultok", success);
		broadcastIntent.putExtra("twScreenName", screenName);
		broadcastIntent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(broadcastIntent);
	}	
	
	@Override
	public void onFinished()
	{		
		AppSettings.getStore().profileRequested.remove(screenName);
		
		if (responseCode == 100)
		{
			AppSettings.getStore().putPending(screenName, cacheEntry);
			sendResultBroadcast(true);
		}
		else
		{
			Logger.d("TwitterGetProfileRequest process NOK");
			sendResultBroadcast(false);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		// Profile fields are read only when responseCode is already 100, since no header is read
		// here.
		if (responseCode == 100)
		{
			profile = new NewsItem();
			profile.id = stream.readLong();
			profile.screenName = stream.readText();
			profile.name = stream.readText();
			profile.description = stream.readText();
			profile.following = stream.readBoolean();
			profile.canMessage = stream.readBoolean();
			profile.followersCount = stream.readInt();
			profile.friendsCount = stream.readInt();
			profile.statusesCount = stream.readInt();
		}
		
		// The cache entry is built on every call, from a null profile on other codes; onFinished
		// stores it only on 100.
		cacheEntry = AppSettings.getStore().new UserEntry(profile);
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		stream.writeLong(accountId);
		stream.writeString(screenName);
	}
}
