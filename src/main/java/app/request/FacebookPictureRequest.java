/*
 * Downloads a picture by URL at a given size and stores the result in the shared store. The
 * constructor marks the URL in pictureRequested, and onFinished always clears that mark before
 * storing anything. On code 100 the bytes are stored with a false flag and a success broadcast
 * carrying the URL is sent. Any other code stores the picture with a true flag and sends no
 * broadcast.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.io.DataStream;
import app.network.PendingRequest;
import app.settings.Logger;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class FacebookPictureRequest extends PendingRequest
{
	public String pictureUrl;
	int width, height;
	byte[] pictureBytes;
	
	public FacebookPictureRequest(String url, int width, int height)
	{
		type = 111;
		this.pictureUrl = url;
		this.width = width;
		this.height = height;
		retries = 1;
		AppSettings.getStore().pictureRequested.put(pictureUrl, true);
	}	
	
	private void sendResultBroadcast(boolean success) 
	{
		Intent broadcastIntent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		broadcastIntent.putExtra("what", 111);
		broadcastIntent.putExtra("fbPicUrl", pictureUrl);
		broadcastIntent.putExtra("resultok", success);
		broadcastIntent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(broadcastIntent);
	}	
	
	@Override
	public void onFinished()
	{		
		AppSettings.getStore().pictureRequested.remove(pictureUrl);
		
		if (responseCode == 100)
		{
			AppSettings.getStore().putPicture(pictureUrl, pictureBytes, false);
			sendResultBroadcast(true);
		}
		else
		{
			Logger.d("FacebookGetPictureFromURLRequest process NOK");
			// On this branch readResponse never set pictureBytes, so a null picture is stored with
			// the true flag.
			AppSettings.getStore().putPicture(pictureUrl, pictureBytes, true);
		}
	}
	
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		super.readResponse(stream);
		
		if (responseCode == 3)
			return;
		
		if (responseCode == 100)
		{
			pictureBytes = stream.readBytes();
		}
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		super.writeRequest(stream);
		
		stream.writeString(pictureUrl);
		stream.writeInt(width);
		stream.writeInt(height);
	}
}
