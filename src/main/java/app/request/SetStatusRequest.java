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
 * Posts a status; when an attachment is added, a successful reply starts its upload.
 */
public class SetStatusRequest extends PendingRequest{
	
	private long accountId;
	public String feedId;
	private String text;
	private String reply;
	private Activity activity;
	
	private boolean hasAttachment = false, isVideo = false;
	private String mediaUrl = null, attachmentName = null;
	private String attachmentUri = null;
	private long attachmentSize = -1;
	private int statusId = -1;
	
	/**
	 * Set a status
	 */
	public SetStatusRequest(Activity activity, long accountId, String feedId, String text, boolean hasAttachment, boolean isVideo, String mediaUrl, String attachmentName, String attachmentUri, long attachmentSize){
		this.type = 82;
		this.accountId = accountId;
		this.feedId = feedId;
		timeout = 20;
		// A null feedId is sent as an empty string, since writeBody always writes it.
		if (feedId == null)
			this.feedId = "";
		this.text = text;
		this.hasAttachment = hasAttachment;
		this.isVideo = isVideo;
		this.mediaUrl = mediaUrl;
		this.attachmentName = attachmentName;
		this.attachmentUri = attachmentUri;
		this.attachmentSize = attachmentSize;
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
		if (responseCode == 100 && !hasAttachment){
			sendResult(true);
		} else if (responseCode == 100 && hasAttachment){
			// A status with an attachment needs a non-empty attachment URI and a statusId from the
			// reply before the upload starts; otherwise no result is broadcast.
			if (attachmentUri != null && attachmentUri.length() > 0 && statusId != -1){
				
				// The uploader task is started on the UI thread of the given activity.
				activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						/*
						 * start the upload step
						 */
						StatusUpdate su = new StatusUpdate(SetStatusRequest.this.attachmentUri, SetStatusRequest.this.statusId, SetStatusRequest.this.attachmentSize);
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
	    	// The reply to a status with an attachment carries an int status id; a plain reply
	    	// carries a string.
	    	if (hasAttachment){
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
		out.writeBoolean(hasAttachment);
		// isVideo and the two strings are written only for posts with an attachment, and the
		// strings only for a video.
		if (hasAttachment){
			out.writeBoolean(isVideo);
			if (isVideo){
				out.writeString(mediaUrl);
				out.writeString(attachmentName);
			}
		}
	}
}
