package app.core;

/**
 * Base type for feed items, holding the creation time used for ordering.
 */
public class Post {

	public long createdAt;

}
