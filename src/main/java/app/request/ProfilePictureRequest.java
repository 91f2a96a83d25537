/*
 * Downloads a profile picture at a requested size and stores its bytes in the store. The id is
 * flagged in pictureRequested until onFinished runs. Success stores the bytes and broadcasts.
 * Failure stores a failed entry without any broadcast and, for a request not made as a page, asks
 * the store for the avatar again as a page.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.network.PendingRequest;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class ProfilePictureRequest extends PendingRequest{
	
	private long accountId;
	public String fbUserId;
	byte[] pictureBytes;
	boolean fromPage;
	int width, height;
	
	/**
	 * Get a profile picture
	 */
	public ProfilePictureRequest(long accountId, String fbUserId, boolean fromPage, int width, int height){		
		type = 110;
		this.accountId = accountId;
		this.fbUserId = fbUserId;
		this.fromPage = fromPage;
		this.width = width;
		this.height = height;
		// The timeout of 1 is far shorter than the 20 or 40 used by the other requests here.
		timeout = 1;
		AppSettings.getStore().pictureRequested.put(fbUserId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 110);
		intent.putExtra("fbUserId", fbUserId);
		intent.putExtra("resultok", suc);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().pictureRequested.remove(fbUserId);
		if (responseCode == 100){
			AppSettings.getStore().putPicture(fbUserId, pictureBytes, false);
			sendResult(true);
		} else {
			Logger.d("FacebookGetProfilePictureRequest process NOK");
			// On failure pictureBytes was never read, so a null picture is stored with the failure
			// flag true.
			AppSettings.getStore().putPicture(fbUserId, pictureBytes, true);
			if (!fromPage){
				// It may be the picture of a page but we look at it as a user. so re-request it, asure it's no endless loop.
				Logger.d("re-request facebook picture, maybe it's from a page");
				// The repeat passes true as the last argument, and only a request whose fromPage
				// is false repeats here.
				AppSettings.getStore().requestAvatar(accountId, fbUserId, true);
			}
		}
	}

	@Override
	public void readBody(DataStream in) throws IOException {
		super.readBody(in);
	    if (responseCode == 3)  return;
	    if (responseCode == 100){
	    	pictureBytes = in.readBytes();
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		super.writeBody(out);
		out.writeLong(accountId);
	    out.writeString(fbUserId);
	    out.writeBoolean(fromPage);
	    out.writeInt(width);
	    out.writeInt(height);
	}
}
