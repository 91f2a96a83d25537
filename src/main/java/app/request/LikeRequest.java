/*
 * Sends a like or unlike for one post and broadcasts whether it succeeded. While the request is in
 * flight, the post is flagged in the store's likeRequested map. onFinished removes the flag before
 * broadcasting, on success and on failure alike.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.network.PendingRequest;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class LikeRequest extends PendingRequest{
	
	private long accountId;
	public String postId;
	private boolean unlike;
	
	/**
	 * Like or unlike a post
	 */
	public LikeRequest(long accountId, String postId, boolean unlike){		
		this.type = 109;
		this.accountId = accountId;
		this.postId = postId;
		this.unlike = unlike;
		timeout = 20;
		// The entry is keyed by postId and removed in onFinished, so at most one flag exists per
		// post, however many requests overlap.
		AppSettings.getStore().likeRequested.put(postId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		// The broadcast's what code is 1 for a like and 0 for an unlike, unlike the fixed request
		// code other requests send.
		intent.putExtra("what", !unlike ? 1 : 0);
		intent.putExtra("resultok", suc);
		intent.putExtra("postid", postId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().likeRequested.remove(postId);
		if (responseCode == 100){
			sendResult(true);
		} else {
			Logger.d("FacebookLikeRequest process NOK");
			sendResult(false);
		}
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
		out.writeString(postId);
		out.writeBoolean(unlike);
	}
	
	@Override
	public void readBody(DataStream in) throws IOException {
		// The reply carries nothing beyond what the base class reads.
		super.readBody(in);
	}
}
