/*
 * Asks the server to delete a tweet and, on success, drops it from the cached Twitter post list.
 * The tweet id is flagged in tweetDeleteRequested when the request is built and set back to false
 * when it finishes. The reply has no body. The result is broadcast with the tweet id.
 */
package app.request;

import android.content.Intent;

import app.core.AppSettings;
import app.core.Post;
import app.core.SocialCache;
import app.core.Tweet;
import app.net2.Request;
import app.settings.Logger;
import app.io.DataStream;
import at.meldalin.mobilemail.MailApp;

import java.io.IOException;
import java.util.Vector;

public class TwitterDeleteTweetRequest extends Request{
	
	private long accountId;
	private long tweetId;
	
	public TwitterDeleteTweetRequest(long accountId, long tweetId){		
		this.type = 126;
		this.accountId = accountId;
		this.tweetId = tweetId;
		timeout = 20;
		AppSettings.getStore().tweetDeleteRequested.put(""+tweetId, true);
	}

	private void sendResult(boolean suc){
		Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");
		intent.putExtra("what", 126);
		intent.putExtra("resultok", suc);
		intent.putExtra("twid", tweetId);
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}
	
	@Override
	public void onFinished() {
		// The entry is overwritten with false rather than removed, so a finished delete leaves a
		// key in the map.
		AppSettings.getStore().tweetDeleteRequested.put(""+tweetId, false);
		if (responseCode == 100){
			// remove it from cache
			SocialCache.ProfileCache pc = AppSettings.getStore().getProfile("accid_tw"+accountId);
			// The cache keyed "accid_tw" plus the account id may be missing or empty, and then
			// nothing is removed.
			if (pc != null && pc.posts != null && pc.posts.size() > 0){
				Vector<Post> posts = pc.posts;
				for (int i=0; i<posts.size(); i++){
					Post t = posts.get(i);
					if (t instanceof Tweet){
						if (((Tweet) t).tweetId == tweetId){
							// Removing by index and breaking right away drops only the first Tweet
							// whose id matches, and avoids reading past the shifted list.
							posts.remove(i);
							break;
						}
					}
				}
			}
			sendResult(true);
		} else {
			Logger.d("TwitterDeleteTweetRequest process NOK");
			sendResult(false);
		}
	}

	@Override
	public void readBody(DataStream in) {
	}
	
	@Override
	public void writeBody(DataStream out) throws IOException {
		out.writeLong(accountId);
		out.writeLong(tweetId);
	}
}
