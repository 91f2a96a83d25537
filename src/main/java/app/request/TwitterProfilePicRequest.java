/*
 * Fetches a Twitter profile picture at a given size and stores the bytes under the screen name.
 * The name is flagged in pictureRequested until onFinished runs. Only success is broadcast;
 * failure stores a failed entry, and code 223 gets its own log line.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.net2.Request;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class TwitterProfilePicRequest extends Request{
	
	private long accountId;
	private String screenName;
	private int width, height;
	private byte[] pictureBytes;
	
	/**
	 * Get a Twitter profile picture
	 */
	public TwitterProfilePicRequest(long accountId, String twitterUserId, int width, int height){		
		// No timeout is assigned here, unlike the other Twitter requests.
		type = 124;
		this.accountId = accountId;
		// The twitterUserId argument is kept and sent as screenName, and also used as the key in
		// the picture maps.
		this.screenName = twitterUserId;
		this.width = width;
		this.height = height;
		AppSettings.getStore().pictureRequested.put(screenName, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 124);
		intent.putExtra("twScreenName", screenName);
		intent.putExtra("resultok", suc);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().pictureRequested.remove(screenName);
		if (responseCode == 100){
			AppSettings.getStore().putPicture(screenName, getPicture(), false);
			sendResult(true);
		} else {
			// On failure getPicture returns null, because bytes are only read on code 100, and the
			// entry is stored with the failure flag true.
			AppSettings.getStore().putPicture(screenName, getPicture(), true);
			if (responseCode == 223)
				Logger.d("TwitterGetProfilePicRequest process NOK RESP_ERR_TOOLARGE");
			else
				Logger.d("TwitterGetProfilePicRequest process NOK");
		}
	}

	@Override
	public void readBody(DataStream in) {
	    if (responseCode == 100){
	    	// A read error is printed and swallowed. pictureBytes then stays null, and onFinished,
	    	// still seeing code 100, stores it with the failure flag false.
	    	try {
				pictureBytes = in.readBytes();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		out.writeLong(accountId);
	    out.writeString(screenName);
	    out.writeInt(width);
	    out.writeInt(height);
	}	
	
	public byte[] getPicture(){
		return pictureBytes;
	}
}
