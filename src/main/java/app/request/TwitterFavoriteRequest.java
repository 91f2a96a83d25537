/*
 * Marks or unmarks a tweet as a favourite. The tweet id is flagged in tweetFavoriteRequested while
 * the request is pending. On success the change is applied to the Tweet object passed in, and a
 * result is broadcast either way.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.Tweet;
import app.net2.Request;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;

public class TwitterFavoriteRequest extends Request{
	
	private long accountId;
	private Tweet tweet;
	private boolean favorite;
	
	public TwitterFavoriteRequest(long accountId, Tweet tweet, boolean favorite){		
		this.type = 131;
		this.accountId = accountId;
		this.tweet = tweet;
		this.favorite = favorite;
		timeout = 20;
		// The map key is the tweet id as text, and the same string is built again in onFinished to
		// remove it.
		AppSettings.getStore().tweetFavoriteRequested.put(""+tweet.tweetId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		// The what code is 8 for favouriting and 9 for unfavouriting.
		intent.putExtra("what", favorite ? 8 : 9);
		intent.putExtra("resultok", suc);
		intent.putExtra("twid", tweet.tweetId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		AppSettings.getStore().tweetFavoriteRequested.remove(""+tweet.tweetId);
		if (responseCode == 100){
			// The favourite state is written onto the caller's Tweet object, so any list holding
			// it sees the change.
			tweet.favorited = favorite;
			sendResult(true);
		} else {
			Logger.d("TwitterFavoriteRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) {
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		out.writeLong(accountId);
		out.writeLong(tweet.tweetId);
		out.writeBoolean(favorite);
	}
}
