/*
 * Fetches one more page of a profile's posts and adds them to that profile's cached list. The
 * constructor picks the list to fill and marks the profile as loading. writeBody sends the
 * request, and readBody decodes each returned item into a Comment that it appends. onFinished
 * clears the loading flag, stores the list and fetch time on success, and broadcasts the outcome
 * along with whether the page came back empty.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.Comment;
import app.core.Post;
import app.network.PendingRequest;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.Vector;

public class FeedMoreRequest extends PendingRequest{
	
	private long accountId;
	public String feedId;
	private long fromId;
	int itemCount;
	private int pageSize;
	private Vector<Post> entries;
	
	public FeedMoreRequest(long accountId, String feedId, long fromId, int pageSize){		
		type = 107;
		this.accountId = accountId;
		this.feedId = feedId;
		this.fromId = fromId;
		this.pageSize = pageSize;
		timeout = 40;
		// When fromId is 0 or nothing is cached, a fresh list is used, so the first page replaces
		// the cache. Otherwise items are appended to the cached Vector itself, the same object
		// onFinished stores back.
		if ((entries = AppSettings.getStore().getProfile(feedId).posts) == null || fromId == 0){
			entries = new Vector<Post>(0);
		}
		// The loading flag is set here and cleared at the start of onFinished, whatever the
		// result.
		AppSettings.getStore().getProfile(feedId).loading = true;
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 107);
		intent.putExtra("resultok", suc);
		intent.putExtra("postid", feedId);
		// itemCount is 0 both for an empty page and when readBody never reached the item loop, as
		// on a failed reply, so noMore is true in both cases.
		intent.putExtra("noMore", itemCount == 0);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().getProfile(feedId).loading = false;
		if (responseCode == 100){
			AppSettings.getStore().getProfile(feedId).lastFetched = System.currentTimeMillis();
			AppSettings.getStore().getProfile(feedId).posts = entries;
			sendResult(true);
		} else {
			Logger.d("FacebookFeedRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
	    // Code 3 stops reading. Only code 100 carries items; any other code leaves entries
	    // untouched.
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
			itemCount = in.readInt();
			for (int i=0; i<itemCount; i++){
				Comment p = new Comment();
				p.postId = in.readString();
				p.sender = in.readString();
				p.read = in.readBoolean();
				p.subject = in.readString();
				p.author = in.readOptionalString();
				p.createdAt = in.readLong();
				p.likes = in.readInt();
				// Every item on this path is given postType 1.
				p.postType = 1;
				entries.add(p);
			}
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		// The order accountId, feedId, fromId, pageSize is the wire layout following whatever
		// super.writeBody wrote, and readers expect exactly this order.
		out.writeLong(accountId);
		out.writeString(feedId);
	    out.writeLong(fromId);
	    out.writeInt(pageSize);
	}
}
