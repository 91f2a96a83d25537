/*
 * Fetches a person's first name, last name and location, and stores them as a pending ProfileInfo
 * in the store. The id is flagged in profileRequested until onFinished runs. Success stores the
 * profile and broadcasts true; any other code broadcasts false and stores nothing.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.SocialCache;
import app.network.PendingRequest;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class ProfileDetailsRequest extends PendingRequest{
	
	private long accountId;
	public String fbId;
	SocialCache.ProfileInfo profile;
	private boolean withPicture;
	
	/**
	 * Get profile details
	 */
	public ProfileDetailsRequest(long accountId, String fbId, boolean withPicture){		
		this.type = 114;
		this.accountId = accountId;
		this.fbId = fbId;
		this.withPicture = withPicture;
		timeout = 20;
		// The flag is keyed by fbId and removed in onFinished on every outcome.
		AppSettings.getStore().profileRequested.put(fbId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 114);
		intent.putExtra("resultok", suc);
		intent.putExtra("fbId", fbId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().profileRequested.remove(fbId);
		if (responseCode == 100){
			// profile is only assigned by readBody on code 100, so it is set whenever this branch
			// runs after a normal read.
			AppSettings.getStore().putPending(fbId, profile);
			sendResult(true);
		} else {
			Logger.d("FacebookGetProfileDetailsRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
	    	String firstName, lastName, loc;
	    	// Both branches read the same three strings in the same order. withPicture only
	    	// changes what is passed to ProfileInfo and what writeBody sends.
	    	if (withPicture){
	    		firstName = in.readString();
	    		lastName = in.readString();
	    		loc = in.readString();
	    	}
	    	else{
	    		firstName = in.readString();
	    		lastName = in.readString();
	    		loc = in.readString();
	    	}
	    	// ProfileInfo is an inner class of the store object, so it is created through the
	    	// store instance returned by getStore.
	    	profile = AppSettings.getStore().new ProfileInfo(firstName, lastName, loc, withPicture);
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
		out.writeString(fbId);
		out.writeBoolean(withPicture);
	}
}
