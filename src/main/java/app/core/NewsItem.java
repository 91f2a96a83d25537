package app.core;

/**
 * A Twitter or Facebook user: the author of a tweet, a profile, or a user search result.
 */
public class NewsItem {

    /**
     * Kept as a long, which is wide enough for the user ids these services send.
     */
    public long id;
    public String screenName;
    public String name;
    public String description;

    public boolean following;
    // the user follows the account, so a direct message can be sent to them
    public boolean canMessage;

    public int followersCount;
    public int friendsCount;
    public int statusesCount;

    public NewsItem() {
    }
}
