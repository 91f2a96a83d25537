/*
 * Data record for a post or message in a feed, with author, like and reply data plus mail-style
 * fields, ordered newest first by its inherited creation time.
 */
package app.core;

public class Comment extends Post implements Comparable<Comment> {


	public String inReplyTo;

	public String author;
	public String avatarUrl;

	public int likes;
	public String postId;
	public long timestamp;
	public boolean liked;

	public int commentCount;
	public int postType;
	public String title;
	public String url;

	public Comment() {

	}

	/**
	 * Sorts by descending createdAt: an item at 200 compared with one at 100 returns -1, so the
	 * newer item comes first.
	 */
	@Override
	public int compareTo(Comment other) {
		if (createdAt == other.createdAt)
			return 0;
		else if (createdAt > other.createdAt)
			return -1;
		else
			return 1;
	}

	public String subject = "";

	public String sender = "";

	public String recipient = "";

	public String folder = "";

	public boolean read = false;
	
	public String source;
}
