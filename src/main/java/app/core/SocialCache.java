/*
 * Keeps in-memory social data and throttles network requests for it. Posts per feed live in
 * ProfileCache entries that getProfile creates on demand. Avatar bitmaps live in PictureEntry
 * records keyed by user id, and profile lookups in pendingRequests. Most request methods check a
 * per-key Boolean map or the cache state, call ensureConnected, and only then pass a request
 * object to MailApp.sendRequest. This class only reads those maps and removes keys from them:
 * onRequestTimeout drops the key of a timed-out request so the action can be retried.
 * trimProfileCache evicts the oldest tracked feed once more than five are tracked.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.SocialNewsfeed;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundAddressView;

import app.net2.Request;
import app.network.NetworkChecker;
import app.request.TwitterProfileRequest;
import app.request.FacebookPictureRequest;
import app.request.FacebookSetStatusRequest;
import app.request.FeedMoreRequest;
import app.request.LikeRequest;
import app.request.MessageListRequest;
import app.request.NewsfeedRequest;
import app.request.PostCommentRequest;
import app.request.ProfileDetailsRequest;
import app.request.ProfilePictureRequest;
import app.request.SetStatusRequest;
import app.request.SocialFollowRequest;
import app.request.TwitterDeleteTweetRequest;
import app.request.TwitterFavoriteRequest;
import app.request.TwitterProfilePicRequest;
import app.request.TwitterTimelineRequest;
import app.request.UserLikeRequest;

import java.util.HashMap;
import java.util.Vector;

/**
 * Map Cache for Posts, Profile-Info, Profile-Pictures and Feed-Statistics
 */

public class SocialCache implements NetworkChecker.TimeoutListener {

	/**
	 * Information node in cache for user profile
	 */

	public class ProfileInfo extends PendingEntry {

		/**
		 * An empty string means no value; the text getters then substitute the localized
		 * not-available text.
		 */
		String hometown;
		String birthday;
		String displayName;
		boolean birthdayHidden;
		
		public ProfileInfo(final String name, final String home, final String birth, final boolean hidden) {
			displayName = name;
			hometown = home;
			birthday = birth;
			birthdayHidden = hidden;
		}

		/**
		 * Fills the localized hometown template; an empty hometown puts the not-available text
		 * into the same template instead.
		 */
		public String getHometownText() {
			if (hometown.length() > 0) {
				return MailApp.appContext.getResources().getString(R.string.social_profile_hometown, hometown);
			}

			String text = MailApp.appContext.getResources().getString(R.string.social_profile_infonotavailable);
			return MailApp.appContext.getResources().getString(R.string.social_profile_hometown, text);
		}

		public String getBirthdayText() {
			// A hidden birthday is returned as stored, without the birthday template.
			if (birthdayHidden) {
				return birthday;
			} else if (birthday.length() > 0) {
				return MailApp.appContext.getResources().getString(R.string.social_profile_birthday, birthday);
			}

			String text = MailApp.appContext.getResources().getString(R.string.social_profile_infonotavailable);
			return MailApp.appContext.getResources().getString(R.string.social_profile_birthday, text);
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Base type for values in pendingRequests; any entry, whatever its subclass, counts as an
	 * existing lookup.
	 */
	public class PendingEntry {
	}

	/**
	 * Information node in cache for user profile-picture
	 */

	public class PictureEntry {

		/**
		 * May be null when decoding failed; the avatar request methods treat a null bitmap as
		 * missing.
		 */
		public Bitmap bitmap;
		public long loadedAt;
		/**
		 * Set from putPicture's replace flag; a stale entry becomes eligible for re-request once
		 * it is older than 60000 ms.
		 */
		public boolean stale;
	}

	/**
	 * Information node in cache for user activity
	 */

	public class ProfileCache {

		public Vector<Post> posts = new Vector<Post>(0);
		/**
		 * While true, isLoading makes requestFriends and requestMessages skip this feed; a
		 * FeedMoreRequest timeout resets it.
		 */
		public boolean loading = false;
		/**
		 * -1 marks a feed never fetched, which lets requestTimeline and requestConversation fetch
		 * regardless of age.
		 */
		public long lastFetched = -1;
	}

	/**
	 * Information node in cache for user info
	 */
	public class UserEntry extends PendingEntry {

		NewsItem account;

		public UserEntry(NewsItem account) {
			this.account = account;
		}

		public NewsItem getAccount() {
			return account;
		}
	}

	/**
	 * Replaced in the constructor by the default avatar drawable's minimum size and sent with
	 * thumbnail-sized picture requests.
	 */
	public int thumbHeight = 40;
	public int thumbWidth = 40;

	/**
	 * Feed ids oldest first; trimProfileCache evicts from index 0.
	 */
	public Vector<String> recentAccounts = new Vector<>();

	/**
	 * Set in the constructor to one and a half times the thumbnail size and used by
	 * refreshPicture.
	 */
	int thumbMaxHeight = 60;
	int thumbMaxWidth = 60;

	/**
	 * A TRUE value for a key blocks repeating that request; onRequestTimeout removes keys from
	 * several of these maps.
	 */
	public HashMap<String, Boolean> pictureRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> likeRequested = new HashMap<String, Boolean>();

	public HashMap<String, Boolean> tweetFavoriteRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> tweetDeleteRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> followRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> retweetRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> commentRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> tweetRequested = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> profileRequested = new HashMap<String, Boolean>();
	/**
	 * Keyed by queried user; any entry stops requestProfileDetails and requestTwitterProfile from
	 * querying that user again, and this class never removes entries.
	 */
	private HashMap<String, PendingEntry> pendingRequests;
	private HashMap<String, ProfileCache> profiles;
	
	private HashMap<String, PictureEntry> pictures;
	
	/**
	 * When true, loadNewsfeed sends nothing.
	 */
	public boolean offline;


	public SocialCache() {
		profiles = new HashMap<String, ProfileCache>();
		pictures = new HashMap<String, PictureEntry>();
		pendingRequests = new HashMap<String, PendingEntry>();

		// Example: a 40x40 default avatar gives 40x40 thumbnails and 60x60 maxima.
		Drawable defaultAvatar = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_mail_anonymous);
		thumbHeight = defaultAvatar.getMinimumHeight();
		thumbWidth = defaultAvatar.getMinimumWidth();

		thumbMaxHeight = (int) (thumbHeight * 1.5);
		thumbMaxWidth = (int) (thumbWidth * 1.5);
	}
	
	/**
	 * Starts the background mail service with type 1 if it is not running, then checks
	 * reachability. It returns false only when the network is unreachable and message is true,
	 * after broadcasting a reconnect request and showing a toast. With message false it returns
	 * true even when offline.
	 */
	private boolean ensureConnected(boolean message) {
		// ensure the service is running
		if (!MailService.isRunning()) {
			try {
				Intent i = new Intent(MailApp.appContext, MailService.class);
				i.putExtra("type", 1);
				MailApp.appContext.startService(i);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		if (!MailApp.isNetworkReachable() && message) {
			Intent intent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
			intent.setPackage(app.settings.AppSettings.packageName);
			MailApp.appContext.sendBroadcast(intent);

			Toast toast = Toast.makeText(MailApp.appContext, R.string.social_confirmation_toast_noconnection, Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		return true;
	}

	/**
	 * getProfile creates an empty entry for an unseen feed, so the first call sees -1 and fetches.
	 * Later calls wait 360000 ms (six minutes): fetched 400000 ms ago passes, 300000 ms ago does
	 * not. force skips only the age test, not the pending-account or connectivity checks.
	 */
	public void requestTimeline(long account, String name, boolean force, long lastPage, boolean ommitReplies, boolean showMessage, boolean showAll, long lastTweetId, String refresh) {

		long fetchedAt = getProfile(name).lastFetched;
		if (ensureConnected(showMessage) && (!AppSettings.hasPendingAccount(name)) && (force || fetchedAt == -1 || (System.currentTimeMillis() - fetchedAt) > 360000)) {
			TwitterTimelineRequest request = new TwitterTimelineRequest(account, name, lastPage, 25, ommitReplies, lastTweetId, refresh, showAll, false, false, this);
			MailApp.sendRequest(request);
		}
	}

	@Override
	public void onRequestTimeout(Request request) {
		if (request instanceof MessageListRequest) {
			MessageListRequest task = (MessageListRequest) request;
			AppSettings.setPendingAccount(task.feedId, false, false);
		} else if (request instanceof FeedMoreRequest) {
			FeedMoreRequest task = (FeedMoreRequest) request;
			ProfileCache info = getProfile(task.feedId);
			info.loading = false;
		} else if (request instanceof FacebookPictureRequest) {
			FacebookPictureRequest task = (FacebookPictureRequest) request;
			if (pictureRequested.containsKey(task.pictureUrl)) {
				pictureRequested.remove(task.pictureUrl);
			}
		} else if (request instanceof ProfileDetailsRequest) {
			ProfileDetailsRequest task = (ProfileDetailsRequest) request;
			if (profileRequested.containsKey(task.fbId)) {
				profileRequested.remove(task.fbId);
			}
		} else if (request instanceof ProfilePictureRequest) {
			ProfilePictureRequest task = (ProfilePictureRequest) request;
			if (pictureRequested.containsKey(task.fbUserId)) {
				pictureRequested.remove(task.fbUserId);
			}
		} else if (request instanceof LikeRequest) {
			LikeRequest task = (LikeRequest) request;
			if (likeRequested.containsKey(task.postId)) {
				likeRequested.remove(task.postId);
			}
		} else if (request instanceof PostCommentRequest) {
			PostCommentRequest task = (PostCommentRequest) request;
			if (commentRequested.containsKey(task.postId)) {
				commentRequested.remove(task.postId);
			}
		} else if (request instanceof SetStatusRequest) {
			SetStatusRequest task = (SetStatusRequest) request;
			if (tweetRequested.containsKey(task.feedId)) {
				tweetRequested.remove(task.feedId);
			}
		}
	}

	/**
	 * Lists id only if it already has a profile cache and is not yet listed. A listed id is not
	 * moved, so eviction follows first-listed order: with A to E listed, adding F evicts A.
	 * Eviction drops the avatar of each Comment post's sender, then the profile cache, then the
	 * list entry.
	 */
	public void trimProfileCache(String id) {
		boolean found = false;
		for (int i = 0; i < recentAccounts.size(); i++) {
			if (recentAccounts.get(i).equals(id)) {
				found = true;
				break;
			}
		}

		if (profiles.containsKey(id) && !found) {
			recentAccounts.add(id);
			if (recentAccounts.size() > 5) {
				String del = recentAccounts.get(0);
				if (profiles.containsKey(del)) {
					ProfileCache profile = profiles.get(del);
					for (Post post : profile.posts) {
						if (post instanceof Comment) {
							Comment comment = (Comment) post;
							if (pictures.containsKey(comment.sender)) {
								pictures.remove(comment.sender);
							}
						}
					}
				}

				if (profiles.containsKey(del)) {
					profiles.remove(del);
				}

				recentAccounts.remove(0);
			}
		}
	}

	/**
	 * Never returns null: an unknown key gets a new empty ProfileCache that stays in the map.
	 */
	public ProfileCache getProfile(String key) {
		if (profiles.containsKey(key)) {
			return (profiles.get(key));
		} else {
			ProfileCache info = new ProfileCache();
			profiles.put(key, info);
			return (info);
		}
	}

	/**
	 * utilities for profile-pictures cache
	 */

	public Bitmap getPicture(String key) {
		// Null when nothing is cached for key or the stored decode produced no bitmap.
		if (pictures.get(key) != null) {
			return pictures.get(key).bitmap;
		}

		return null;
	}

	/**
	 * Replaces any entry for key; a null or empty key or null data is ignored. replace marks the
	 * new entry stale, so it may be fetched again after a minute.
	 */
	public void putPicture(String key, byte[] data, boolean replace) {
		if (key != null && key.length() > 0 && data != null) {

			Bitmap scan = BitmapFactory.decodeByteArray(data, 0, data.length);

			PictureEntry entry = new PictureEntry();
			entry.bitmap = scan;
			entry.loadedAt = System.currentTimeMillis();
			entry.stale = replace;

			pictures.put(key, entry);
		}
	}

	/**
	 * Requests 20 items from lastPage unless the feed is loading, or was fetched within 360000 ms
	 * and force is false; a lastFetched of 0 also lets it through.
	 */
	public void requestFriends(long accountId, String name, boolean force, long lastPage) {
		long fetchedAt = 0;
		if (null != getProfile(name)) {
			fetchedAt = getProfile(name).lastFetched;
		}

		if (ensureConnected(true) && (!isLoading(name)) && (force || fetchedAt == 0 || (System.currentTimeMillis() - fetchedAt) > 360000)) {
			FeedMoreRequest request = new FeedMoreRequest(accountId, name, lastPage, 20);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Skipped when likeRequested holds TRUE for this key or the connectivity check fails.
	 */
	public void requestLike(long account, String name, boolean likes) {
		boolean pending = false;
		if (likeRequested.get(name) != null) {
			pending = likeRequested.get(name).booleanValue();
		}
		
		if (ensureConnected(true) && !pending) {
			LikeRequest request = new LikeRequest(account, name, likes);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Same freshness rule as requestTimeline, but fetches a 25-item message list under parent,
	 * starting from lastTweetTimestamp.
	 */
	public void requestConversation(long account, String parent, String name, boolean force, long lastTweetTimestamp, boolean updateOnlyRead, boolean message) {
		long fetchedAt = getProfile(name).lastFetched;
		if (ensureConnected(message) && (!AppSettings.hasPendingAccount(name)) && (force || fetchedAt == -1 || (System.currentTimeMillis() - fetchedAt) > 360000)) {
			MessageListRequest request = new MessageListRequest(account, parent, name, lastTweetTimestamp, 25, updateOnlyRead, this);
			MailApp.sendRequest(request);
		}
	}

	public void requestPostComment(long account, String id, String text) {
		boolean pending = false;
		if (commentRequested.get(id) != null) {
			pending = commentRequested.get(id).booleanValue();
		}
		
		if (ensureConnected(true) && !pending) {
			PostCommentRequest request = new PostCommentRequest(account, id, text);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * No connectivity check runs; it only avoids a duplicate when profileRequested is TRUE or a
	 * pending entry exists for queryUser.
	 */
	public void requestProfileDetails(long accountId, String queryUser, boolean fetchSource) {
		boolean pending = false;
		if (profileRequested.get(queryUser) != null) {
			pending = profileRequested.get(queryUser).booleanValue();
		}

		boolean existing = false;
		if (pendingRequests.get(queryUser) != null) {
			existing = true;
		}
		
		if (!pending && !existing) {
			ProfileDetailsRequest request = new ProfileDetailsRequest(accountId, queryUser, fetchSource);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Requests a thumbnail-sized picture when none is cached, the cached bitmap is null, or a
	 * stale entry has expired; no connectivity check runs.
	 */
	public void requestAvatar(long accountId, String fbUserId, boolean verified) {
		if (fbUserId != null && fbUserId.length() > 0) {
			boolean pending = (pictureRequested != null && pictureRequested.get(fbUserId) != null) ? pictureRequested.get(fbUserId).booleanValue() : false;

			PictureEntry entry = pictures.get(fbUserId);
			boolean valid = entry != null && entry.bitmap != null;

			// Example: a stale entry loaded 90 s ago is older than 60 s and is re-requested; a
			// non-stale entry with a bitmap is never re-requested.
			if (!pending && (!valid || (entry.stale && entry.loadedAt < System.currentTimeMillis() - 60000))) {
				ProfilePictureRequest request = new ProfilePictureRequest(accountId, fbUserId, verified, thumbWidth, thumbHeight);
				MailApp.sendRequest(request);

			}
		}
	}

	/**
	 * The in-flight key is parent when given, otherwise the account id as text, e.g. account 7
	 * gives "7", so replies and top-level posts are tracked apart.
	 */
	public void postTweet(Activity c, long account, String parent, String body, boolean hasAttachment, boolean isVideo, String mediaUrl, String attachmentName, String attachmentUri, long attachmentSize) {
		boolean pending = false;
		if (tweetRequested.containsKey(parent != null ? parent : account + "")) {
			pending = tweetRequested.get(parent != null ? parent : account + "").booleanValue();
		}
		
		if (ensureConnected(true) && !pending) {
			SetStatusRequest request = new SetStatusRequest(c, account, parent, body, hasAttachment, isVideo, mediaUrl, attachmentName, attachmentUri, attachmentSize);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Same staleness rule as requestAvatar, but sends no account and asks for the larger maximum
	 * size.
	 */
	public void refreshPicture(String queryUser) {
		if (queryUser != null && queryUser.length() > 0) {
			boolean pending = pictureRequested.get(queryUser) != null ? pictureRequested.get(queryUser).booleanValue() : false;
			PictureEntry entry = pictures.get(queryUser);
			boolean valid = entry != null && entry.bitmap != null;

			if (!pending && (!valid || (entry.stale && entry.loadedAt < System.currentTimeMillis() - 60000))) {
				FacebookPictureRequest request = new FacebookPictureRequest(queryUser, thumbMaxWidth, thumbMaxHeight);
				MailApp.sendRequest(request);
			}
		}
	}

	/**
	 * These id-keyed maps use the number as text, e.g. tweet 42 is key "42".
	 */
	public void requestDeleteTweet(long accountId, long tweetId) {
		boolean pending = (tweetDeleteRequested.get(tweetId + "") != null) ? tweetDeleteRequested.get(tweetId + "").booleanValue() : false;

		if (ensureConnected(true) && !pending) {
			TwitterDeleteTweetRequest request = new TwitterDeleteTweetRequest(accountId, tweetId);
			MailApp.sendRequest(request);
		}
	}

	public void requestTweetFavorite(long accountId, Tweet tweet, boolean favorite) {
		boolean pending = (tweetFavoriteRequested.get(tweet.tweetId + "") != null) ? tweetFavoriteRequested.get(tweet.tweetId + "").booleanValue() : false;

		if (ensureConnected(true) && !pending) {
			TwitterFavoriteRequest request = new TwitterFavoriteRequest(accountId, tweet, favorite);
			MailApp.sendRequest(request);
		}
	}

	public void requestFollow(long accountId, long userId, boolean follow) {
		boolean pending = (followRequested.get(userId + "") != null) ? followRequested.get(userId + "").booleanValue() : false;

		if (ensureConnected(true) && !pending) {
			UserLikeRequest request = new UserLikeRequest(accountId, userId, follow);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * replyToId 0 means a top-level post, keyed tweet_acc plus the account id (account 3 gives
	 * tweet_acc3); otherwise the key is tweet_reply plus the reply id.
	 */
	public void requestTweetCompose(Activity activity, long accountId, String message, long replyToId, boolean hasAttachment, String attachmentUri, long attachmentSize) {
		boolean pending = false;
		if (tweetRequested.containsKey(replyToId == 0 ? "tweet_acc" + accountId : "tweet_reply" + replyToId)) {
			pending = tweetRequested.get(replyToId == 0 ? "tweet_acc" + accountId : "tweet_reply" + replyToId).booleanValue();
		}
		
		if (ensureConnected(true) && !pending) {
			FacebookSetStatusRequest request = new FacebookSetStatusRequest(activity, accountId, message, replyToId, hasAttachment, attachmentUri, attachmentSize);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Same duplicate rules as requestProfileDetails, with no connectivity check.
	 */
	public void requestTwitterProfile(long accountId, String queryUser) {
		boolean pending = (profileRequested.get(queryUser) != null) ? profileRequested.get(queryUser).booleanValue() : false;
		boolean existing = (pendingRequests.get(queryUser) != null) ? true : false;
		
		if (!pending && !existing) {
			TwitterProfileRequest request = new TwitterProfileRequest(accountId, queryUser);
			MailApp.sendRequest(request);
		}
	}

	/**
	 * Same rules as requestAvatar, sent as a different request type at thumbnail size.
	 */
	public void refreshAvatar(long accountId, String queryUser) {
		if (queryUser != null && queryUser.length() > 0) {
			boolean pending = (pictureRequested != null && pictureRequested.get(queryUser) != null) ? pictureRequested.get(queryUser).booleanValue() : false;

			PictureEntry entry = pictures.get(queryUser);
			boolean valid = entry != null && entry.bitmap != null;

			if (!pending && (!valid || (entry.stale && entry.loadedAt < System.currentTimeMillis() - 60000))) {
				TwitterProfilePicRequest request = new TwitterProfilePicRequest(accountId, queryUser, this.thumbWidth, this.thumbHeight);
				MailApp.sendRequest(request);
			}
		}
	}

	/**
	 * Same gating as requestFriends, including the 0 test, but sends a 25-item timeline request
	 * from nextPageOn with an empty refresh string.
	 */
	public void requestMessages(long account, long lastTweetTimestamp, String name, boolean force, long nextPageOn) {
		long fetchedAt = 0;
		
		if (null != getProfile(name)) {
			fetchedAt = getProfile(name).lastFetched;
		}
		
		if (ensureConnected(true) && !isLoading(name) && (force || fetchedAt == 0 || (System.currentTimeMillis() - fetchedAt) > 360000)) {

			TwitterTimelineRequest request = new TwitterTimelineRequest(account, name, nextPageOn, 25, false, lastTweetTimestamp, "", false, false, true, this);
			MailApp.sendRequest(request);

		}
	}

	/**
	 * Guarded by retweetRequested, keyed by the tweet id as text.
	 */
	public void requestRetweet(long accountId, long tweetId) {
		boolean pending = (retweetRequested.get(tweetId + "") != null) ? retweetRequested.get(tweetId + "").booleanValue() : false;

		if (ensureConnected(true) && !pending) {
			SocialFollowRequest followRequest = new SocialFollowRequest(accountId, tweetId);
			MailApp.sendRequest(followRequest);
		}
	}

	/**
	 * Only the offline flag gates this: no duplicate or connectivity check runs, and it asks for
	 * 20 items of the given page.
	 */
	public void loadNewsfeed(long accountId, String feedId, int pageNumber, boolean getEvents, String searchText, CompoundAddressView messageDialog, SocialNewsfeed activity) {
		if (offline)
			return;

		NewsfeedRequest request = new NewsfeedRequest(activity, messageDialog, feedId, accountId, pageNumber, 20, searchText, false, getEvents, false);
		MailApp.sendRequest(request);
	}

	/**
	 * Null when nothing is pending for key.
	 */
	public PendingEntry getPending(String key) {
		return pendingRequests.get(key);
	}

	public boolean isLoading(String name) {
		return (getProfile(name).loading);
	}

	/**
	 * Stored entries block further profile requests for id; nothing in this class removes them.
	 */
	public void putPending(String id, PendingEntry entry) {
		pendingRequests.put(id, entry);
	}
}
