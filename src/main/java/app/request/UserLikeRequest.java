/*
 * Sends a like or unlike for a user. The user is flagged in followRequested until the request
 * finishes. The reply has no body, and the outcome is broadcast with the user id.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.net2.Request;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class UserLikeRequest extends Request{
	
	private long accountId;
	private long userId;
	private boolean like;
	
	public UserLikeRequest(long accountId, long userId, boolean like){		
		this.type = 129;
		this.accountId = accountId;
		this.userId = userId;
		this.like = like;
		timeout = 20;
		// The key is the user id as text and is removed in onFinished whatever the outcome.
		AppSettings.getStore().followRequested.put(""+userId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		// The what code is 6 for a like and 7 for an unlike.
		intent.putExtra("what", like ? 6 : 7);
		intent.putExtra("resultok", suc);
		intent.putExtra("userid", userId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().followRequested.remove(""+userId);
		if (responseCode == 100){
			sendResult(true);
		} else {
			Logger.d("FacebookLikeRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) {
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		out.writeLong(accountId);
		out.writeLong(userId);
		out.writeBoolean(like);
	}
}
