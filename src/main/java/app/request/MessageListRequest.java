/*
 * Loads a page of feed messages for an account into the cached profile list and counts how many
 * are newer than the youngest item already seen. The constructor picks the list, records the
 * cutoff time and marks the account as pending. readBody decodes each item into a Comment,
 * counting new ones when refreshing. onFinished stores the list, fetch time and unread count on
 * success, or marks the fetch time -1 on failure. It then broadcasts, and clears the pending mark
 * last.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.Comment;
import app.core.Post;
import app.network.PendingRequest;
import app.network.NetworkChecker;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.Vector;

public class MessageListRequest extends PendingRequest{
	
	private long accountId;
	public String feedId;
	long fromId;
	int pageSize;
	int itemCount;
	private Vector<Post> entries;
	int newItems = 0;
	boolean refresh;
	long cachedTime = 0;
	private String cursor;
	
	/**
	 * Get a feed list
	 */
	public MessageListRequest(long accountId, String twUserId, String feedId, long fromId, int pageSize, boolean refreshing, NetworkChecker.TimeoutListener handler){		
		this.type = 106;
		this.accountId = accountId;
		this.feedId = feedId;
		this.fromId = fromId;
		this.pageSize = pageSize;
		timeout = 20;
		callback = handler;
		refresh = refreshing;
		// twUserId is what goes on the wire as the cursor. A null value becomes an empty string so
		// writeBody always has a string to write.
		cursor = twUserId;
		if (cursor == null)
			cursor = "";
		// As in the paging request, fromId 0 starts an empty list and any other value appends to
		// the cached Vector.
		if ((entries = AppSettings.getStore().getProfile(feedId).posts) == null || fromId == 0){
			entries = new Vector<Post>(0);
		}
		// cachedTime is the cutoff that readBody compares each createdAt against when refresh is
		// true.
		cachedTime = AppSettings.getYoungestSeen(accountId);
		AppSettings.setPendingAccount(feedId, true, false);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		// The what code here is the request type, 106.
		intent.putExtra("what", type);
		intent.putExtra("resultok", suc);
		intent.putExtra("noMore", itemCount == 0);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		if (responseCode == 100){
			AppSettings.getStore().getProfile(feedId).posts = entries;
			AppSettings.getStore().getProfile(feedId).lastFetched = System.currentTimeMillis();
			// newItems stays 0 unless refresh was set, so a non-refresh page sets the unread count
			// to 0.
			AppSettings.setUnreadCount(accountId, newItems);
			sendResult(true);
		} else {
			AppSettings.getStore().getProfile(feedId).lastFetched = -1;
			Logger.d("FacebookFeedRequest process NOK");
			sendResult(false);
		}
		AppSettings.setPendingAccount(feedId, false, false); // do last
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
		
	    if (responseCode == 3)  return;
	    	
	    if (responseCode == 100){
			itemCount = in.readInt();
			for (int i=0; i<itemCount; i++){
				Comment p = new Comment();
				p.postId = in.readString();
				p.sender = in.readString();
				p.read = in.readBoolean();
				p.subject = in.readString();
				p.recipient = in.readString();
				p.folder = in.readString();
				// This local type shadows the request's type field, so the broadcast's what value
				// is unaffected.
				String type = in.readString();
				// The type string is mapped onto postType: status 1, link 2, photo 3, video 4,
				// swf 5; any other type leaves it unchanged.
				if (type.equals("status"))
					p.postType = 1;
				else if (type.equals("link"))
					p.postType = 2;
				else if (type.equals("photo"))
					p.postType = 3;
				else if (type.equals("video"))
					p.postType = 4;
				else if (type.equals("swf"))
					p.postType = 5;
				p.author = in.readOptionalString();
				long createdAt = in.readLong();
				p.createdAt = createdAt;
				// Example: with cachedTime 1000, items created at 1200 and 900 give newItems 1,
				// because the comparison is strictly greater than.
				if (refresh){
					if (createdAt > cachedTime)
						newItems++;
				}
				p.timestamp = in.readLong();
				p.avatarUrl = in.readOptionalString();
				p.inReplyTo = in.readOptionalString();
				p.likes = in.readInt();
				p.liked = in.readBoolean();
				p.commentCount = in.readInt();
				p.source = in.readString();
				p.url = in.readOptionalString();
				p.title = in.readOptionalString();
				entries.add(p);
			}
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
		// feedId is not sent; it only keys the cached profile and the pending mark.
		out.writeString(cursor);
	    out.writeLong(fromId);
	    out.writeInt(pageSize);
	}
}
