/*
 * Feed item for a short status update with author, media, reply and favorite data; toString puts
 * id, creation date, text and location on separate lines.
 */
package app.core;

import java.util.Date;

public class Tweet extends Post {


	public NewsItem user;
	public String text;
	public boolean retweeted;

	public long tweetId;
	public String mediaUrl;
	public String location;

	public long inReplyToId;

	public boolean favorited;
	public String tweetSource;
	public String screenName;
	
	public long userId;
	
	public long recipientId;
	public boolean ownTweet;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("id: ").append(tweetId).append("\n");
		// java.util.Date reads createdAt as epoch milliseconds, so the value must be stored in
		// milliseconds for the date to print correctly.
		str.append("created_at: ").append(new Date(createdAt)).append("\n");
		str.append("text: ").append(text).append("\n");
		str.append("location: ").append(location);
		return str.toString();
	}

}
