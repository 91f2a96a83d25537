/*
 * Fetches a page of a user's timeline and appends it to the posts cached for that screen name. The
 * constructor picks the starting list, marks the screen name pending and reads the youngest-seen
 * time used to count new posts. readResponse appends decoded entries to that list. onFinished
 * writes the list back to the profile, clears the pending mark and broadcasts the outcome.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.ImageData;
import app.core.NewsItem;
import app.core.Post;
import app.core.Tweet;
import app.io.DataStream;
import app.network.NetworkChecker;
import app.network.PendingRequest;
import app.settings.Logger;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.Vector;

public class TwitterTimelineRequest extends PendingRequest
{
	private long accountId, sinceId;
	public String screenName;
	long maxId;
	int pageSize;	
	private Vector<Post> tweets;
	private String text;
	private boolean withReplies, withRetweets, excludeReplies;
	int tweetCount;	
	boolean countNew;
	int newTweets = 0;
	long sinceTime = 0;
	private String screenNameFilter = "";
	
	public TwitterTimelineRequest(long accountId, String screenName, long maxId, int pageSize, boolean countNew, 
			long sinceId, String text, boolean withReplies, boolean withRetweets, boolean excludeReplies, NetworkChecker.TimeoutListener timeoutListener)
	{
		type = 123;
		this.accountId = accountId;
		this.screenName = screenName;
		this.maxId = maxId;
		this.pageSize = pageSize;
		this.countNew = countNew;
		this.sinceId = sinceId;
		this.text = text;
		this.withReplies = withReplies;
		this.withRetweets = withRetweets;
		this.excludeReplies = excludeReplies;
		retries = 20;
		callback = timeoutListener;
		// When reused, the cached vector itself is appended to, so the cache changes as entries
		// are read, not only when onFinished assigns it back.
		tweets = AppSettings.getStore().getProfile(this.screenName).posts;
		
		// A maxId of 0 always starts a fresh empty list, so a first page replaces the cached posts
		// rather than extending them.
		if (tweets == null || maxId == 0)
			tweets = new Vector<Post>(0);

		// An entry counts as new only if its createdAt is strictly greater than this time.
		sinceTime = AppSettings.getYoungestSeen(accountId);

		AppSettings.setPendingAccount(this.screenName, true, false);
		
		if (accountId > 0)
		{
			ImageData acc = MailApp.getMailController().getAccount(accountId);
			// The account address (its screen name), if any, is used to flag the user's own posts.
			if (acc != null && acc.email != null && acc.email.length() > 0)
				screenNameFilter = acc.email;
		}
	}	
	
	private void sendResultBroadcast(boolean success) 
	{
		Intent broadcastIntent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		broadcastIntent.putExtra("what", this.type);
		broadcastIntent.putExtra("resultok", success);
		// postid is sent as a string, and only when sinceId is positive.
		if (sinceId > 0) broadcastIntent.putExtra("postid", "" + sinceId);
		// noMore is true when no entries were read, including after a failure, since tweetCount
		// then stays 0.
		broadcastIntent.putExtra("noMore", tweetCount == 0);
		
		Logger.d("numberTweets = " + tweetCount);
		broadcastIntent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onFinished()
	{
		if (responseCode == 100)
		{
			Logger.d("TwitterTimelineRequest process OK");
			AppSettings.getStore().getProfile(screenName).posts = tweets;
			AppSettings.getStore().getProfile(screenName).lastFetched = System.currentTimeMillis();
			// Unless countNew was set, newTweets stays 0, so the unread count is set to 0.
			AppSettings.setUnreadCount(accountId, newTweets);
			sendResultBroadcast(true);
		}
		else
		{
			// lastFetched -1 records a failed fetch; the cached tweets are kept.
			AppSettings.getStore().getProfile(screenName).lastFetched = -1;
			Logger.d("TwitterTimelineRequest process NOK");
			sendResultBroadcast(false);
		}
		// The pending mark is cleared on both paths, matching the mark set in the constructor.
		AppSettings.setPendingAccount(this.screenName, false, false);
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 3)
			return;
		
		if (responseCode == 100)
		{
			tweetCount = stream.readInt();
			
			if (tweetCount > 0)
			{
				for (int i = 0; i < tweetCount; i++)
				{
					Tweet entry = new Tweet();
	
					entry.user = new NewsItem();
					entry.tweetId = stream.readLong();
					entry.user.id = stream.readLong();
					
					entry.user.screenName = stream.readLabel();
					// marks entries posted by the account's own screen name
					if (entry.user.screenName != null && entry.user.screenName.equals(screenNameFilter))
					{
						entry.ownTweet = true;
					}
					
					entry.user.name = stream.readLabel();
					entry.location = stream.readLabel();
					entry.text = stream.readText();
					long received = entry.createdAt = stream.readLong();		
					// Example: with sinceTime 1000 and entries created at 900, 1000 and 1500, only
					// the 1500 entry is counted.
					if (countNew && received > sinceTime) newTweets++;
					entry.retweeted = stream.readBoolean();
					entry.inReplyToId = stream.readLong();
					entry.tweetSource = stream.readLabel();
					entry.favorited = stream.readBoolean();
					entry.userId = stream.readLong();
					entry.recipientId = stream.readLong();
					entry.screenName = stream.readLabel();
					entry.mediaUrl = stream.readLabel();
					tweets.add(entry);								
				}
			}
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{		
		super.writeRequest(stream);
		// screenName is not sent; it only keys the cached profile and the pending mark on this
		// side.
		stream.writeLong(accountId);
		stream.writeLong(sinceId);
		stream.writeLong(maxId);	
		stream.writeInt(pageSize);
		stream.writeText(text);
		stream.writeBoolean(withReplies);
		stream.writeBoolean(withRetweets);
		stream.writeBoolean(excludeReplies);
	}
}
