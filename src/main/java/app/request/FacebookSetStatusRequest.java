/*
 * Posts status text for an account, optionally as a reply, and marks it pending in tweetRequested.
 * The key is built from the reply id, or from the account id when the reply id is 0. The
 * constructor and onFinished must build that key the same way, or the mark is never cleared. A
 * post without an attachment ends with a success broadcast. A post with an attachment gets only a
 * numeric id back, and its upload task is started on the activity's UI thread. Any code other than
 * 100 sends a failure broadcast.
 */
package app.request;

import android.app.Activity;
import android.content.Intent;

import app.asynctask.BigObjectUploaderTask;
import app.core.AppSettings;
import app.core.NewsItem;
import app.core.StatusUpdate;
import app.core.Tweet;
import app.io.DataStream;
import app.net2.Request;
import app.settings.Logger;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

/**
 * Posts a status or a reply; one with an attachment starts its upload once the server returns the
 * new status id.
 */
public class FacebookSetStatusRequest extends Request
{
	private long accountId;
	private long replyToId;
	private boolean hasAttachment;
	private Tweet statusEntry;
	private String attachmentUri;
	private String statusText;
	private long attachmentSize;
	private Activity activity;
	
	/**
	 * -1 means no status id has been read, and the upload is skipped while it stays -1.
	 */
	private int statusId = -1;
	
	public FacebookSetStatusRequest(Activity activity, long accountId, String statusText, long replyToId, boolean hasAttachment, String attachmentUri, long attachmentSize)
	{
		type = 127;
		this.accountId = accountId;
		this.statusText = statusText;
		this.replyToId = replyToId;
		this.hasAttachment = hasAttachment;
		this.attachmentUri = attachmentUri;
		this.attachmentSize = attachmentSize;
		this.activity = activity;
		// Example: replyToId 0 with accountId 7 gives the key tweet_acc7, while replyToId 42 gives
		// tweet_reply42 whatever the account.
		AppSettings.getStore().tweetRequested.put((replyToId == 0) ? ("tweet_acc" + this.accountId) : ("tweet_reply" + replyToId), true);
	}	
	
	private void sendResultBroadcast(boolean success) 
	{		
		Intent broadcastIntent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		broadcastIntent.putExtra("what", 4);
		broadcastIntent.putExtra("resultok", success);
        broadcastIntent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(broadcastIntent);
	}	
	
	@Override
	public void onFinished()
	{
		AppSettings.getStore().tweetRequested.remove((replyToId == 0) ? ("tweet_acc" + accountId) : ("tweet_reply" + replyToId));
		
		if (responseCode == 100 && !hasAttachment)
		{
			sendResultBroadcast(true);
		}
		else if (responseCode == 100 && hasAttachment)
		{
			if (attachmentUri != null && attachmentUri.length() > 0 && statusId != -1)
			{		
				Runnable ui = new Runnable()
				{
					@Override
					public void run()
					{
						StatusUpdate update = new StatusUpdate(attachmentUri, statusId, attachmentSize);				
						new BigObjectUploaderTask().execute(update);
					}
				};
				// activity must be non-null for attachment posts, since runOnUiThread is called on
				// it without a check; the upload task is created and executed on the UI thread.
				activity.runOnUiThread(ui);
			}
		}
		else
		{
			Logger.d("FacebookSetStatusRequest process NOK");
			sendResultBroadcast(false);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		// No header is read here, so the body is parsed only if responseCode is already 100 when
		// this runs.
		if (responseCode == 100)
		{			
			// Responses for a post with an attachment carry only an int id; the field order below
			// must match the server exactly.
			if (hasAttachment)
			{
				statusId = stream.readInt();
			}
			else
			{
				// The entry fields are read in the same order ServiceNotificationRequest uses for
				// its entry.
				statusEntry = new Tweet();
	
				statusEntry.user = new NewsItem();
				statusEntry.tweetId = stream.readLong();
				statusEntry.user.id = stream.readLong();
				statusEntry.user.screenName = stream.readLabel();
				statusEntry.location = stream.readLabel();
				statusEntry.text = stream.readText();
				statusEntry.createdAt = stream.readLong();
				statusEntry.retweeted = stream.readBoolean();
				statusEntry.favorited = stream.readBoolean();
				statusEntry.userId = stream.readLong();
				statusEntry.recipientId = stream.readLong();
				statusEntry.screenName = stream.readLabel();
				statusEntry.mediaUrl = stream.readLabel();
			}
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		stream.writeLong(accountId);
		stream.writeString(statusText);
		stream.writeLong(replyToId);
		stream.writeBoolean(hasAttachment);
		// A post with an attachment sends one extra false flag after hasAttachment.
		if (hasAttachment)
			stream.writeBoolean(false);
	}
}
