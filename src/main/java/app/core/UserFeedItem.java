package app.core;

/**
 * A user shown as an entry of a feed.
 */
public class UserFeedItem extends Post {

    public long userId;
    public String name;
    public String screenName;

    public UserFeedItem() {
    }
}
