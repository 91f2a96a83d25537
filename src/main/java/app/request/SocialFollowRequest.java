/*
 * Sends the account id and the target id, reads no response body, and reports the outcome in a
 * social-action broadcast whose resultok is true only for response code 100. The pending mark set
 * at construction is removed before that broadcast.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.io.DataStream;
import app.net2.Request;

import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

/**
 * Retweets the target tweet; progress is tracked in retweetRequested under the tweet id as a string.
 */
public class SocialFollowRequest extends Request
{	
	private long accountId;
	private long targetId;
	
	public SocialFollowRequest(long accountId, long targetId)
	{
		type = 125;
		this.accountId = accountId;
		this.targetId = targetId;
		AppSettings.getStore().retweetRequested.put(targetId + "", true);
	}
	
	private void sendResultBroadcast(boolean success) 
	{
		Intent broadcastIntent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		broadcastIntent.putExtra("what", 5);
		broadcastIntent.putExtra("resultok", success);
		broadcastIntent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(broadcastIntent);
	}	
	
	@Override
	public void onFinished()
	{
		AppSettings.getStore().retweetRequested.remove(targetId + "");
		sendResultBroadcast(responseCode == 100);		
	}
	
	/**
	 * Nothing is read, and onFinished depends only on responseCode.
	 */
	@Override
	public void readResponse(DataStream stream) throws IOException
	{
		
	}
	
	@Override
	public void writeRequest(DataStream stream) throws IOException
	{
		stream.writeLong(accountId);
		stream.writeLong(targetId);
	}	
}
