package app.request;

import android.app.Activity;
import android.content.Intent;

import app.asynctask.BigObjectUploaderTask;
import app.core.AppSettings;
import app.core.StatusUpdate;
import app.network.PendingRequest;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

/**
 * Posts a status; when a link is attached, a successful reply starts a second upload step.
 */
public class SetStatusRequest extends PendingRequest{
	
	private long accountId;
	public String feedId;
	private String text;
	private String reply;
	private Activity activity;
	
	private boolean withLink = false, withMedia = false;
	private String mediaUrl = null, linkUrl = null;
	private String status = null;
	private long time = -1;
	private int statusId = -1;
	
	/**
	 * Set a status
	 */
	public SetStatusRequest(Activity activity, long accountId, String feedId, String text, boolean withLink, boolean withMedia, String mediaUrl, String linkUrl, String status, long timestamp){
		this.type = 82;
		this.accountId = accountId;
		this.feedId = feedId;
		timeout = 20;
		// A null feedId is sent as an empty string, since writeBody always writes it.
		if (feedId == null)
			this.feedId = "";
		this.text = text;
		this.withLink = withLink;
		this.withMedia = withMedia;
		this.mediaUrl = mediaUrl;
		this.linkUrl = linkUrl;
		this.status = status;
		this.time = timestamp;
		this.activity = activity;
		// Without a feed id, the account id string becomes the in-flight key; onFinished rebuilds
		// the same key to remove it.
		String tag = feedId == null || feedId.equals("") ? ""+accountId : feedId; 
		AppSettings.getStore().tweetRequested.put(tag, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 3);
		intent.putExtra("resultok", suc);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		String tag = feedId == null || feedId.equals("") ? ""+accountId : feedId; 
		AppSettings.getStore().tweetRequested.remove(tag);
		// A plain status reports success right away.
		if (responseCode == 100 && !withLink){
			sendResult(true);
		} else if (responseCode == 100 && withLink){
			// A link status needs a non-empty status text and a statusId from the reply before the
			// upload starts; otherwise no result is broadcast.
			if (status != null && status.length() > 0 && statusId != -1){
				
				// The uploader task is started on the UI thread of the given activity.
				activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						/*
						 * start the upload step
						 */
						StatusUpdate su = new StatusUpdate(SetStatusRequest.this.status, SetStatusRequest.this.statusId, SetStatusRequest.this.time);
						BigObjectUploaderTask ul = new BigObjectUploaderTask();
						ul.execute(new StatusUpdate[]{su});
					}	
				});
			}
		} else {
			Logger.d("FacebookSetStatusRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
	    	// A link reply carries an int status id; a plain reply carries a string.
	    	if (withLink){
				statusId = in.readInt();
			}
			else
				reply = in.readString();
	    }
	}
	
	@Override
    public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
		out.writeString(feedId);
		out.writeString(text);
		out.writeBoolean(withLink);
		// withMedia and the two URLs are written only for link posts, and the URLs only when media
		// is included.
		if (withLink){
			out.writeBoolean(withMedia);
			if (withMedia){
				out.writeString(mediaUrl);
				out.writeString(linkUrl);
			}
		}
	}
}
