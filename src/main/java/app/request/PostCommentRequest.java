/*
 * Posts a comment on a post and, on success, bumps the comment count of the matching cached post.
 * The post is flagged in commentRequested while the request runs, and the flag is removed first
 * thing in onFinished. The reply's comment id is read into commentId. The outcome is broadcast
 * with what code 2.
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

public class PostCommentRequest extends PendingRequest{
	
	private long accountId;
	public String postId;
	private String commentId;
	private String text;
	
	/**
	 * Post a comment
	 */
	public PostCommentRequest(long accountId, String postId, String text){		
		this.type = 108;
		this.accountId = accountId;
		this.postId = postId;
		this.text = text;
		timeout = 20;
		AppSettings.getStore().commentRequested.put(postId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 2);
		intent.putExtra("resultok", suc);
		intent.putExtra("postid", postId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().commentRequested.remove(postId);
		if (responseCode == 100){
			Logger.d("FacebookPostCommentRequest process OK");
			// find this post and increment its comment count.
			for (int i=0; i<AppSettings.getStore().getProfile("accid_fb"+accountId).posts.size(); i++){
				Post p = AppSettings.getStore().getProfile("accid_fb"+accountId).posts.get(i);
				if (p == null)
					continue;
				if (p instanceof Comment){
					if (((Comment)p).postId.equals(postId)){
						((Comment)p).commentCount++;
						break;
					}
				}
			}
			sendResult(true);
		} else {
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
			// commentId is only read on code 100 and is not used by the code shown here.
			commentId = in.readString();
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
		out.writeString(postId);
		out.writeString(text);
	}
}
