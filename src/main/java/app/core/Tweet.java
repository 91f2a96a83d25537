package app.core;

import java.util.Date;

public class Tweet extends Post {


	public NewsItem user;
	public String text;
	public boolean favorited;

	public long tweetId;
	public String lang;
	public String location;

	public long inReplyToId;

	public boolean verified;
	public String tweetSource;
	public String screenName;
	
	public long userId;
	
	public long recipientId;
	public boolean protectedAccount;

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("id: ").append(tweetId).append("\n");
		str.append("created_at: ").append(new Date(createdAt)).append("\n");
		str.append("text: ").append(text).append("\n");
		str.append("location: ").append(location);
		return str.toString();
	}

}
