/*
 * Shows one scrollable social feed for an account, filled from the shared cache that
 * AppSettings.getStore() returns. onCreate reads the launch extras into msgType and feedMode, and
 * updateFeedKey turns the mode plus an account id, user id, screen name or search string into
 * feedKey, the key the cache stores this screen's posts under. refresh and loadMore send requests
 * to the store. Results come back as broadcasts to refreshReceiver or as calls to onFeedFetched
 * and onProfileFetched, and these end in refreshList, which copies the cached posts into feedItems
 * for FeedAdapter. The receiver is registered in onResume and removed in onPause, and onPause also
 * stops the once-a-minute re-read that refreshList keeps scheduling.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.CompoundMiniHeaderView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.SocialFeedItemRow;
import at.meldalin.mobilemail.views.SocialNewsfeedProfileTopView;

import app.core.ImageData;
import app.core.AccountSettings;
import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.Comment;
import app.core.NewsItem;
import app.core.Post;
import app.core.SocialCache;
import app.core.Tweet;
import app.core.UserFeedItem;
import app.dialogs.LoadingMoreRow;
import app.dialogs.ProfileTwitterInfoView;
import app.dialogs.StyledAlertDialog;
import app.request.SocialFeedRequest;
import app.settings.Logger;

import app.billing.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class SocialNewsfeed extends BaseActivity {
	/**
	 * Stays -1 until the launch extras supply "accountID"; every store request and settings lookup
	 * below is keyed by it.
	 */
	long accountId = -1;
	/**
	 * 5 and 6 are the only values the code branches on; any other value sends no requests from
	 * refresh or loadMore.
	 */
	int msgType = -1;
	String feedKey = "";
	/**
	 * Snapshot the adapter reads; changes in the cache show only after refreshList replaces this
	 * copy.
	 */
	Vector<Post> feedItems = new Vector<Post>();
	/**
	 * Created only in feedMode 3, where it becomes the list header; it stays null in every other
	 * mode.
	 */
	ProfileTwitterInfoView profileHeader = null;
	private CompoundHeaderView headerView;
	private SocialNewsfeedProfileTopView profileTopView; 
	private CompoundMiniHeaderView miniHeaderView;
	private FOM fomView;
	private LinearLayout statusUpdaterContainer;
	private EditText statusUpdater;
	private ListView messageList;
	private FeedAdapter feedAdapter;
	private LoadingMoreRow loadingFooter;
	
	private TextView emptyView;

	InputMethodManager inputMethodManager; 
	/**
	 * Nothing assigns this, so it holds the default 0; it is only the message code that the
	 * handler queues and removes.
	 */
	private static int REFRESH_WHAT;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops any other pending copy first, so calls to refreshList from elsewhere do not
			// stack up extra timers.
			handler.removeMessages(REFRESH_WHAT);
			refreshList();
		}
	};

	private String accountName;
	private View listPlaceholderLine;
	private View listPlaceholderFom;
	private StyledAlertDialog dialog = null;
	private String fbUserId = "";
	private String fbUserName = null;
	/**
	 * Set by loadMore only while a request is pending and cleared when a page arrives, so
	 * scrolling cannot start a second load-more at the same time.
	 */
	private boolean loadingMore = false;
	/**
	 * Taken from the "noMore" broadcast extra or from onFeedFetched; once true, scrolling no
	 * longer triggers loadMore.
	 */
	private boolean noMoreItems = false;
	private boolean fbIsPage = false;
	private String twitterSearchString;
	/**
	 * 0 means the profile's numeric id is not yet known; refresh skips profile mode until
	 * updateProfileDetails fills it in.
	 */
	private long twitterUserId = 0;
	private String userSearchString = null;
	private String twitterScreenName;
	private String twitterName;
	/**
	 * -1 until onCreate picks a mode; buildFeedKey returns "" for it.
	 */
	private int feedMode = -1;

	/**
	 * Reads the cache directly rather than feedItems. It asks for avatars and pictures for the
	 * visible rows plus three rows ahead, then starts a load-more when the bottom is near.
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Vector<Post> feedItemList = AppSettings.getStore().getProfile(feedKey).posts;
			if (feedItemList == null || feedItemList.size() <= 0) {
				return;
			}
			// Example: firstVisibleItem 10 and 5 visible rows give 18; with only 16 cached posts
			// it is cut to 16.
			int endIndex = firstVisibleItem + visibleItemCount + 3;
			if (endIndex > feedItemList.size()) {
				endIndex = feedItemList.size();
			}
			for (int i = firstVisibleItem; i < endIndex; i++) {
				if(feedItemList.elementAt(i) instanceof Comment) {
					Comment message = (Comment) feedItemList.elementAt(i);
					if (message != null ) {
						AppSettings.getStore().requestAvatar(accountId, message.sender, message.read );
						String url = message.avatarUrl;
						if (url != null && url.length() > 0 && (message.postType == 2 || message.postType == 3
								|| message.postType == 4)) {
							AppSettings.getStore().refreshPicture(message.avatarUrl);
						}
					}
				}
				else if(feedItemList.elementAt(i) instanceof Tweet) {
					Tweet message = (Tweet) feedItemList.elementAt(i);
					if (message != null ) {
						AppSettings.getStore().refreshAvatar(accountId, message.user.screenName );
						String url = message.mediaUrl;
						if (url != null && url.length() > 0) {
							AppSettings.getStore().refreshPicture(message.mediaUrl);
						}
					}
				}
				else if(feedItemList.elementAt(i) instanceof UserFeedItem) {
					UserFeedItem message = (UserFeedItem) feedItemList.elementAt(i);
					if (message != null ) {
						AppSettings.getStore().refreshAvatar(accountId, message.screenName );
					}
				} 
			}
			// totalItemCount counts header and footer views too. Example: 30 total, first 22, 5
			// visible gives 27 > 26, so loadMore runs once fewer than four rows remain below the
			// window.
			if (noMoreItems == false && firstVisibleItem + visibleItemCount > totalItemCount - 4 && loadingMore == false) {
				loadMore();
			}
		}

	};

	/**
	 * Both intent filters registered in onResume lead here. The mail-sent confirmation runs for
	 * every intent, and only the social action is decoded further. Each "what" test is separate,
	 * so one broadcast can match several blocks.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BusinessLogic.showMailSentConfirmation(SocialNewsfeed.this, intent);
			if (intent.getAction().equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION")) {
				int what = intent.getIntExtra("what", -1);
				boolean resultOk = intent.getBooleanExtra("resultok", false);
				BusinessLogic.showSocialConfirmation(what, resultOk);

				// The log text names these two codes as feed results. noMore is stored before
				// onFeedLoaded so the next scroll already respects it.
				if (what == 106 || what == 123) {
					noMoreItems = intent.getBooleanExtra("noMore", false);
					Logger.d("Constants.REQ_FACEBOOK_FEED || what == Constants.REQ_TWITTER_TIMELINE noMore "
							+ noMoreItems);
					onFeedLoaded(resultOk);
				}
				// Codes 110 and 124 re-read the list, and they reload the top picture only when
				// the id in the extras matches the profile on screen.
				if (what == 110 && resultOk) {
					refreshList();
					String fbId = intent.getStringExtra("fbUserId");
					if (fbId != null && fbUserId.equals(fbId)) {
						profileTopView.setFeedItemPic(fbUserId);
					}
				}
				if (what == 124 && resultOk) {
					refreshList();
					String screenName = intent.getStringExtra("twScreenName");
					if (screenName != null && screenName.equals(twitterScreenName)) {
						profileTopView.setFeedItemPic(twitterScreenName);
					}
				}
				if (what == 111 && resultOk) {
					refreshList();
				}
				if (what == 114 && resultOk) {
					String fbId = intent.getStringExtra("fbId");
					if (fbId.equals(fbUserId)) {
						updateProfileDetails();
					}
				}
				if (what == 128 && resultOk) {
					String screenName = intent.getStringExtra("twScreenName");
					if (screenName.equals(twitterScreenName)) {
						updateProfileDetails();
					}
				}
				// A code 6 or 7 result also matches the block further down, so the follow button
				// updates at once and the feed is requested again two seconds later.
				if (what == 6 && resultOk) {
					if (intent.getLongExtra("userid", 0) == twitterUserId) {
						setFollowState(true);
					}
				}
				else if (what == 7 && resultOk) {
					if (intent.getLongExtra("userid", 0) == twitterUserId) {
						setFollowState(false);
					}
				}				
				// Deferred through the handler, so the refresh runs on the main thread after the
				// delay rather than inside onReceive.
				if (what == 3 && resultOk) {
					handler.postDelayed(new Runnable() {
						public void run() {
							refresh(true);
						}
					}, 1000);
				}
				if (what == 126 || what == 8
						|| what == 6 || what == 4
						|| what == 5 || what == 9
						|| what == 7) {
					handler.postDelayed(new Runnable() {
						public void run() {
							refresh(true);
						}
					}, 2000);
				}
			}

		}
	};

	/**
	 * The data index of a list position: in the Twitter profile mode a header view sits at list
	 * position 0, so the position is shifted down by one.
	 */
	private int itemIndex(int position) {
		// Example: in mode 3, list position 1 is the first post, index 0; position 0 is the header
		// and is returned unchanged.
		return (feedMode == 3 && position > 0) ? position - 1 : position;
	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Looks the post up in the cache rather than in the adapter snapshot.
			Vector<Post> feedItemList = AppSettings.getStore().getProfile(feedKey).posts;
			// The size check skips positions that fall past the end.
			final int pos = itemIndex(position);
			if (feedItemList.size() > pos) {
				Object itemObject = feedItemList.get(pos);
				if (itemObject instanceof Tweet) {
					Tweet tweet = (Tweet) itemObject;
					// The delete menu is offered only for own tweets and retweets.
					if (tweet.ownTweet || tweet.retweeted) {
						BusinessLogic.confirmDeleteTweet(SocialNewsfeed.this, accountId, tweet);
					}
				}
			}
			// Reports the long click as not handled, even after the delete confirmation opens.
			return false;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header and footer rows are other view types, so clicks on them do nothing here.
			if (view instanceof SocialFeedItemRow) {
				final SocialFeedItemRow row = (SocialFeedItemRow) view;
				final int pos = itemIndex(position);
				// The item action is not run now. The link chooser gets the row's links plus a
				// show-profile entry that runs onItemAction with the already shifted index.
				Runnable itemAction = new Runnable() {
					public void run() {
						onItemAction(pos);
					}
				};
				BusinessLogic
						.showLinkChooser(SocialNewsfeed.this, row.getLinkifiedUrls(),
								getString(R.string.contactbuttonadapter_showprofile), accountId, itemAction);
			}
		}
	};

	/**
	 * Binds rows from the feedItems snapshot. The day and year are fixed when the adapter is
	 * built, so rows are dated against that day for as long as the adapter lives.
	 */
	private class FeedAdapter extends BaseAdapter {
		private Context context;
		public boolean enabled = false;
		long dayIndex;
		int year;
		Calendar calendar;

		public FeedAdapter(Context context) {
			this.context = context;
			calendar = Calendar.getInstance();
			// Local day number since the epoch: add the zone's current offset to UTC milliseconds,
			// then divide by 86,400,000. Example: at 23:30 UTC with an offset of +3,600,000 the
			// sum passes midnight, so it counts as the next local day.
			dayIndex = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis()))
					/ 86400000;
			year = calendar.get(Calendar.YEAR);
		}

		public Object getItem(int index) {
			if (feedItems.size() > 0) {
				return feedItems.get(0);
			}
			return null;
		}

		/**
		 * The row position doubles as the id; rows have no stable ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			Post m = null;
			if (feedItems.size() > position) {
				m = feedItems.get(position);
			}
			if (m == null) {
				notifyDataSetChanged();
				return null;
			}
			View v;
			// A recycled view is reused only when it is already a SocialFeedItemRow; any other
			// view is replaced with a new row.
			if (view instanceof SocialFeedItemRow) {
				v = (SocialFeedItemRow) view;
			} else {
				v = new SocialFeedItemRow(context);
			}
			if (v != null && v instanceof SocialFeedItemRow) {
				((SocialFeedItemRow) v).bind(SocialNewsfeed.this, position, m, dayIndex, year, calendar, true, true, false, false);
			}

			return v;
		}

		@Override
		public int getCount() {
			// Only the posts are counted; ListView adds the header and footer views around this
			// count.
			return feedItems.size();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch keeps the quick-link bar from fading, even when a child view consumed the
		// event.
		boolean ret = super.dispatchTouchEvent(ev);
		if (fomView != null) {
			fomView.restartFadeTimer();
		}
		return ret;
	}

	@Override
	public void onOptionsButtonClicked(int what) {
		switch (what) {
		case 2:
			openContacts();
			break;
		case 0:
			refresh(true);
			break;
		case 13:
			toggleMentions();
			break;
		case 18:
			openTwitterReply();
			break;
		case 16:
			followUser();
			break;
		case 17:
			startDirectMessage();
			break;			
		}
	}

	/**
	 * The parameter shadows the field. The field goes in as the first argument and the parameter
	 * as the third; onItemAction passes the field, so both are the same string. An empty key or
	 * index -1 opens nothing.
	 */
	private void sendReplyToItem(String feedKey, int position) {
		String fbFeedKey = feedKey;
		int index = position;
		if (fbFeedKey == null || fbFeedKey.equals("") || index == -1) {
			return;
		}
		BusinessLogic.openSocialDetail(this.feedKey, index, fbFeedKey, this, accountId, accountName, false, false);
	}

	/**
	 * The safe flag is passed to the store unchanged. A user search reloads page 0 through
	 * loadNewsfeed with this activity as the callback, which ends in onFeedFetched; the other
	 * modes use the store's timeline or conversation request.
	 */
	private void refresh(boolean safe) {
		Logger.d("actionDoRefresh keyHashMap" + feedKey);
		if (msgType == 5) {
			// Returning here also skips the spinner below. updateProfileDetails calls refresh
			// again once it has learned the id.
			if (twitterUserId == 0 && feedMode == 3) {
				return; 
			}
			if (userSearchString == null || userSearchString.length() <= 0) {
				boolean mentions = feedMode == 4; 
				AppSettings.getStore().requestTimeline(accountId, feedKey, safe, 0, false, true, mentions, twitterUserId, twitterSearchString);				
			}
			else {
				AppSettings.getStore().loadNewsfeed(accountId, feedKey, 0, false, userSearchString, null, this);				
			}			
		} else if (msgType == 6) {
			AppSettings.getStore().requestConversation(accountId, fbUserId, feedKey, safe, 0, false, true);
		}
		// The spinner and footer appear only while the store reports a pending request for this
		// key; onFeedLoaded or onFeedFetched hides them again.
		if (AppSettings.hasPendingAccount(feedKey)) {
			miniHeaderView.startRefreshAnimation();
			emptyView.setText(R.string.social_news_feed_onemptyrefreshing);
			loadingFooter.setVisibility(true);
		} else {
			emptyView.setText(R.string.social_news_feed_onempty);
		}
	}

	/**
	 * In mode 0 it opens the account's own profile by username. When no settings are stored it
	 * requests them, and onProfileFetched opens the profile later. In mode 2 the account email
	 * serves as both screen name and display name, with user id 0. Other modes do nothing.
	 */
	private void openMyProfile() {
		if (feedMode == 0) {
			AccountSettings accountSettings = AppSettings.getAccountSettings(accountId);
			if (accountSettings != null) {
				String piUser = accountSettings.getUsername();
				if (piUser != null && piUser.length() > 0) {
					BusinessLogic.openFacebookNewsfeed(SocialNewsfeed.this, accountId, piUser,
							accountSettings.getEmail(), false);
					Logger.d("as.getPiUser() " + accountSettings.getUsername());
				}
			} else if (accountSettings == null) {
				MailApp.sendRequest(new SocialFeedRequest(accountId, SocialNewsfeed.this));
			}
		}
		else if (feedMode == 2) {
			ImageData account = MailApp.getMailController().getAccount(accountId);
			BusinessLogic.openTwitterProfile(SocialNewsfeed.this, accountId, 0, account.email, account.email);
		}
	}

	/**
	 * Builds the dialog in code and keeps it in the dialog field so onPause can dismiss it. Any
	 * non-empty text, including the preset "#" alone, opens the hashtag screen.
	 */
	private void showTweetSearchDialog() {
		TextView title = new TextView(this);
		title.setPadding(0, 0, 0, BusinessLogic.dpToPx(4));
		title.setText(R.string.social_news_feed_menu_tweetsearch);
		title.setTextAppearance(this, R.style.styledalertdialog_title);
		final EditText input = new EditText(this);
		input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		input.setHint("#");
		input.setText("#");
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		int px = BusinessLogic.dpToPx(4);
		layout.setPadding(px, 0, px, 0);
		layout.addView(title);
		layout.addView(input);
		dialog = new StyledAlertDialog(this, R.string.dialog_ok, layout, R.string.dialog_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tweetSearchString = input.getText().toString();
				if (tweetSearchString != null && tweetSearchString.length() > 0) {
					BusinessLogic.openTwitterHashtag(SocialNewsfeed.this, accountId, tweetSearchString);					
				}
			}
		}, null);
		// The cursor goes after the preset "#", so typed text continues the hashtag.
		input.setSelection(1);
		input.requestFocus();
	}

	/**
	 * Same layout as the tweet search, with an empty field; OK with empty text opens nothing.
	 */
	private void showUserSearchDialog() {
		TextView title = new TextView(this);
		title.setPadding(0, 0, 0, BusinessLogic.dpToPx(4));
		title.setText(R.string.social_news_feed_menu_usersearch);
		title.setTextAppearance(this, R.style.styledalertdialog_title);
		final EditText input = new EditText(this);
		input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		input.setHint("");
		input.setText("");
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		int px = BusinessLogic.dpToPx(4);
		layout.setPadding(px, 0, px, 0);
		layout.addView(title);
		layout.addView(input);
		dialog = new StyledAlertDialog(this, R.string.dialog_ok, layout, R.string.dialog_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				String tweetSearchString = input.getText().toString();
				if (tweetSearchString != null && tweetSearchString.length() > 0) {
					BusinessLogic.openTwitterUserSearch(SocialNewsfeed.this, accountId, tweetSearchString);					
				}
			}
		}, null);
		input.requestFocus();
	}
	/**
	 * Sends the opposite of the cached following flag, so each call toggles. Nothing is sent
	 * unless the cache holds a UserEntry with an account for the shown screen name.
	 */
	private void followUser() {
		SocialCache.PendingEntry pendingEntry = AppSettings.getStore().getPending(twitterScreenName);
		if (pendingEntry != null && pendingEntry instanceof SocialCache.UserEntry) {
			SocialCache.UserEntry userEntry = (SocialCache.UserEntry) pendingEntry;
			if (userEntry.getAccount() != null) {
				AppSettings.getStore().requestFollow(accountId, twitterUserId, userEntry.getAccount().following ? false : true);
			}
		}
	}
	
	/**
	 * Only modes 2 and 4 swap: from 4 it goes back to 2, and from any other mode it goes to 4. The
	 * key is rebuilt first, so refreshList shows what is cached for the new key at once, and
	 * refresh then asks for fresh data.
	 */
	private void toggleMentions() {
		if (feedMode == 4) {
			miniHeaderView.setFolderName("", false);
			feedMode = 2;
			updateFeedKey();
		} else {
			miniHeaderView.setFolderName(R.string.social_news_feed_mentions, false);
			feedMode = 4;
			updateFeedKey();
		}
		refreshList();
		refresh(true);
	}

	/**
	 * position is already a data index. Comments open the detail view in mode 0 and the reply view
	 * in mode 1, tweets always open the reply view, and user rows open the user's profile when
	 * they carry a screen name.
	 */
	private void onItemAction(int position) {
		SocialCache store = AppSettings.getStore();
		if (store.getProfile(feedKey) == null) {
			return;
		}
		if (store.getProfile(feedKey) != null) {
			if (store.getProfile(feedKey).posts.size() > position) {
				Object itemObject = store.getProfile(feedKey).posts.elementAt(position);
				if (itemObject instanceof Comment) {
					if (feedMode == 0) {
						openItemDetail(position);
					} else if (feedMode == 1) {
						sendReplyToItem(feedKey, position);
					}
				} else if (itemObject instanceof Tweet) {
					sendReplyToItem(feedKey, position);
				} else if (itemObject instanceof UserFeedItem) {
					UserFeedItem msg = (UserFeedItem) itemObject;
					if (msg != null && msg.screenName != null && msg.screenName.length() > 0) {
						BusinessLogic.openTwitterProfile(this, accountId, msg.userId, msg.screenName, msg.name);
					}
				}
			}
		}
	}

	/**
	 * The cache key is the screen name for msgType 5 and the fb user id otherwise. A ProfileInfo
	 * entry fills the text lines, and a UserEntry fills the tweet-user details, header counts,
	 * message button and follow button.
	 */
	private void updateProfileDetails() {
		String sender = null;
		if (msgType == 5) {
			sender = twitterScreenName;
		}
		else {
			sender = fbUserId;
		}
		SocialCache.PendingEntry entry = AppSettings.getStore().getPending(sender);
		if (entry != null && entry instanceof SocialCache.ProfileInfo) {
			SocialCache.ProfileInfo profile = (SocialCache.ProfileInfo) entry;
			profileTopView.showProfileText(profile.getHometownText(), profile.getBirthdayText(), profile.getDisplayName());
		} else if (entry != null && entry instanceof SocialCache.UserEntry) {
			SocialCache.UserEntry account = (SocialCache.UserEntry) entry;
			NewsItem tweetUser = account.getAccount();
			if (tweetUser != null) {
				profileTopView.setProfileDetailsTw(tweetUser);
				if (profileHeader != null) {
					profileHeader.setCounts(tweetUser.followersCount, tweetUser.friendsCount, tweetUser.statusesCount);
				}
				if (tweetUser.canMessage) {
					fomView.configure(15, this);
				}
				// Passes true when the user is not followed yet.
				fomView.setFollowButtonState(!tweetUser.following);
				// This is how a profile opened without a numeric id gets its timeline: the id is
				// taken from the fetched user, then the key is rebuilt and the feed requested.
				if (twitterUserId == 0) {
					twitterUserId = tweetUser.id;
					updateFeedKey();
					refresh(false);
				}
			}
		}
		
		
	}

	/**
	 * Acts only for msgType 5.
	 */
	private void resetProfileTop() {
		if (this.msgType == 5) {
			profileTopView.showAllViews();
		}
	}

	/**
	 * Returns false when the cache holds no UserEntry for the screen name.
	 */
	private boolean isFollowing() {
		SocialCache.PendingEntry pendingEntry = AppSettings.getStore().getPending(twitterScreenName);
		if (pendingEntry != null && pendingEntry instanceof SocialCache.UserEntry) {
			SocialCache.UserEntry userEntry = (SocialCache.UserEntry) pendingEntry;
			return userEntry.getAccount().following;
		}
		return false;
	}

	/**
	 * The field works as a button: a tap or any text change opens the status updater screen.
	 * onCreate calls this after the profile setup, so that setup's setText runs before the watcher
	 * exists and opens nothing.
	 */
	private void setupStatusUpdater() {
		if (msgType == 5) {
			statusUpdater.setHint(R.string.social_statusupdater_contenthint_twitter);
		} else if (msgType == 6) {
			statusUpdater.setHint(R.string.social_statusupdater_contenthint);
		}
		statusUpdater.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openStatusUpdate();
			}
		});
		statusUpdater.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				openStatusUpdate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Builds a placeholder Comment from the launch extras; its read flag carries is_page into the
	 * avatar and detail requests. The activity finishes when the id is empty or the name is null.
	 * Cached details are shown now; otherwise they are requested, and a later code 114 broadcast
	 * with a matching fbId calls updateProfileDetails.
	 */
	private void setupFacebookProfile(String user_id, String profile_name, boolean is_page) {
		Comment fm = null;
		if (user_id != null && user_id.length() > 0 && profile_name != null) {
			fm = new Comment();
			fm.sender = user_id;
			fm.subject = profile_name;
			fm.read = is_page;
			AppSettings.getStore().requestAvatar(accountId, user_id, is_page);
		}
		if (fm != null) {
			fbUserId = fm.sender;
			headerView.setHeaderLabel(R.string.social_profile_facebook);
			statusUpdater.setText(R.string.social_statusupdater_contenthintprofile);
			profileTopView.setProfileTopData(fm);
		} else {
			finish();
			return;
		}
		headerView.setActivityCallback(this);
		statusUpdater.setHint(getString(R.string.social_statusupdater_headerlabel_writeonwall_of, fm.subject));
		SocialCache.PendingEntry pending = AppSettings.getStore().getPending(fbUserId);
		if (pending != null) {
			updateProfileDetails();
		} else {
			AppSettings.getStore().requestProfileDetails(accountId, fbUserId, fm.read);
		}
	}

	/**
	 * Hides the status field and shows a placeholder Tweet whose tweetId carries the user id.
	 * Cached details are shown at once; otherwise the top view is reset and the profile requested,
	 * and a code 128 broadcast with a matching screen name fills it in later.
	 */
	private void setupTwitterProfile(long userID, String screenName, String name) {
		statusUpdaterContainer.setVisibility(View.GONE);
		Tweet fm = null;
		if (screenName != null) {
			fm = new Tweet();
			fm.tweetId = userID;
			NewsItem twitterUser = new NewsItem();
			fm.user = twitterUser;
			fm.user.name = name;
			fm.user.screenName = screenName;
			AppSettings.getStore().refreshAvatar(accountId, screenName);
		}
		if (fm != null) {
			headerView.setHeaderLabel(R.string.social_profile_twitter);
			profileTopView.setProfileTopData(fm);
		} else {
			finish();
		}
		headerView.setActivityCallback(this);
		SocialCache.PendingEntry pending = AppSettings.getStore().getPending(screenName);
		if (pending != null) {
			updateProfileDetails();
		} else {
			resetProfileTop();
			AppSettings.getStore().requestTwitterProfile(accountId, screenName);
		}
	}

	/**
	 * The spinner, footer and loadingMore are cleared whatever the result. Only a success re-reads
	 * the list and marks it as seen.
	 */
	private void onFeedLoaded(boolean resultOk) {
		miniHeaderView.stopRefreshAnimation();
		emptyView.setText(R.string.social_news_feed_onempty);
		loadingFooter.setVisibility(false);
		if (loadingMore) {
			loadingMore = false;
		}
		if (resultOk) {
			refreshList();
			saveFeedPosition();
		}
	}
	
	/**
	 * Writes the flag into the cached entry, so isFollowing and the menu title read the new state,
	 * then redraws the profile.
	 */
	private void setFollowState(boolean followState) {
		SocialCache.PendingEntry pending = AppSettings.getStore().getPending(twitterScreenName);
		if (pending != null && pending instanceof SocialCache.UserEntry) {
			SocialCache.UserEntry userEntry = (SocialCache.UserEntry) pending;
			userEntry.getAccount().following = followState;
			updateProfileDetails();
		}
	}

	/**
	 * Runs only while feedKey still matches the key for the current mode and ids. It stores the
	 * newest post's createdAt as the youngest seen, or 0 for an empty list, and sets the unread
	 * count to 0.
	 */
	private void saveFeedPosition() {
		if (feedKey.startsWith(buildFeedKey())) {
			Vector<Post> feedItemList = AppSettings.getStore().getProfile(feedKey).posts;
			if (feedItemList != null && feedItemList.size() > 0) {
				Post topItem = feedItemList.firstElement();
				AppSettings.setYoungestSeen(accountId, topItem.createdAt);
			} else {
				AppSettings.setYoungestSeen(accountId, 0);
			}
			AppSettings.setUnreadCount(accountId, 0);
		}
	}

	/**
	 * Must run after any change to feedMode or to the id the mode uses; otherwise cache lookups
	 * keep using the old key.
	 */
	private void updateFeedKey() {
		Logger.d("feed_mode = " + feedMode);
		feedKey = buildFeedKey();		
	}

	/**
	 * A lastFetched of -1, which onCreate sets for a new search, leaves the refresh time text
	 * unchanged. The cached posts are copied into a new Vector, so the adapter keeps its own list
	 * while the store changes its own.
	 */
	private synchronized void refreshList() {
		if (AppSettings.getStore().getProfile(feedKey).lastFetched != -1L){ 
			miniHeaderView.setRefreshText(AppSettings.getStore().getProfile(feedKey).lastFetched);
		}
		feedItems = new Vector<Post>(AppSettings.getStore().getProfile(feedKey).posts);
		feedAdapter.notifyDataSetChanged();
		handler.sendEmptyMessageDelayed(REFRESH_WHAT, 60000L);
	}

	private void startDirectMessage() {
		String sender = null;
		if (msgType == 5) {
			sender = twitterScreenName;
		}
		else {
			sender = fbUserId;
		}
		SocialCache.PendingEntry entry = AppSettings.getStore().getPending(sender);
		if (entry != null && entry instanceof SocialCache.ProfileInfo) {
			SocialCache.ProfileInfo profile = (SocialCache.ProfileInfo) entry;
			profileTopView.showProfileText(profile.getHometownText(), profile.getBirthdayText(), profile.getDisplayName());
		} else if (entry != null && entry instanceof SocialCache.UserEntry) {
			SocialCache.UserEntry account = (SocialCache.UserEntry) entry;
			if (account.getAccount().canMessage) {
				BusinessLogic.composeTwitter(this, accountId, 3, ""+twitterUserId, "@"+twitterScreenName);				
			}
			else { Toast.makeText(this, R.string.social_newsfeed_directmsg_impossible, Toast.LENGTH_SHORT).show(); }
		}			
	}

	/**
	 * The paging cursor comes from the last cached post: createdAt for a Comment, tweetId for a
	 * Tweet, and a zero cursor stops here. A user-search list of UserFeedItem rows keeps id 0 and
	 * pages by count instead.
	 */
	private void loadMore() {
		Logger.d("actionDoLoadMore");
		Vector<Post> feedItemList = AppSettings.getStore().getProfile(feedKey).posts;
		if (feedItemList == null || feedItemList.size() <= 0) {
			return;
		}
		long id = 0;
		if (feedItemList.lastElement() instanceof Comment) {
			id = ((Comment) feedItemList.lastElement()).createdAt;
			if (id == 0)
				return;
		} else if (feedItemList.lastElement() instanceof Tweet) {
			id = ((Tweet) feedItemList.lastElement()).tweetId;
			if (id == 0)
				return;
		}
		Logger.d("actionDoLoadMore " + id);
		if (msgType == 5) {
			if (userSearchString == null || userSearchString.length() <= 0) {
				boolean mentions = feedMode == 4;
				AppSettings.getStore().requestTimeline(accountId, feedKey, true, id, false, true, mentions, twitterUserId, twitterSearchString);
			}
			else {
				// Example: 45 cached users give page 2 under integer division by 20.
				int page = AppSettings.getStore().getProfile(feedKey).posts.size() / 20;
				AppSettings.getStore().loadNewsfeed(accountId, feedKey, page, false, userSearchString, null, this);				
			}
		} else if (msgType == 6) {
			AppSettings.getStore().requestConversation(accountId, fbUserId, feedKey, true, id, false, true);
		}
		if (AppSettings.hasPendingAccount(feedKey)) {
			miniHeaderView.startRefreshAnimation();
			loadingMore = true;
			emptyView.setText(R.string.social_news_feed_onemptyrefreshing);
			loadingFooter.setVisibility(true);
		} else {
			emptyView.setText(R.string.social_news_feed_onempty);
		}
	}

	/**
	 * Public builder for the cache key of the current mode. Modes 1, 3 and 5 are keyed by fb user
	 * id, screen name or search string rather than account id, so any account shows the same
	 * cached list for them. Example: mode 2 with account 7 gives "accid_tw7".
	 */
	public String buildFeedKey() {
		switch (feedMode) {
		case 0:
			return "accid_fb" + accountId;
		case 1:
			return "accid_fb_profile" + fbUserId;
		case 2:
			return "accid_tw" + accountId;
		case 3:
			return "accid_tw_profile" + twitterScreenName;
		case 4:
			return "accid_tw_mentions" + accountId;
		case 5:
			return "accid_tw_search" + twitterSearchString;
		case 6:
			return "accid_tw_usersearch" + accountId;
		default:
			return "";
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on open, since the status field is an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.social_newsfeed);

		messageList = (ListView) findViewById(R.id.messagelist);
		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		miniHeaderView = (CompoundMiniHeaderView) findViewById(R.id.compoundminiheader);
		miniHeaderView.setToplineVisible(getResources().getBoolean(
				R.bool.show_socialnewsfeed_miniheader_topline));
		miniHeaderView.setBottomlineVisible(getResources().getBoolean(
				R.bool.show_socialnewsfeed_miniheader_bottomline));
		fomView = (FOM) findViewById(R.id.fom);
		emptyView = (TextView) findViewById(R.id.emptyView);
		messageList.setEmptyView(emptyView);

		profileTopView = (SocialNewsfeedProfileTopView) findViewById(R.id.profiletopview);
		statusUpdaterContainer = (LinearLayout) findViewById(R.id.social_statusupdater_edittext_container);
		statusUpdater = (EditText) findViewById(R.id.social_statusupdater_edittext);
		loadingFooter = new LoadingMoreRow(this);
		loadingFooter.setVisibility(false);

		// Not selectable, and hidden until a request is pending.
		messageList.addFooterView(loadingFooter, -1, false);
		messageList.setVerticalFadingEdgeEnabled(getResources().getBoolean(R.bool.socialnewsfeed_list_fadingedge_enabled));
		LayoutInflater inflater;

		if (this.getResources().getBoolean(R.bool.show_messagelist_list_placeholderbottom) && AppSettings.isUseQuickLinks()) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listPlaceholderLine = inflater.inflate((R.layout.list_placeholder_line), null);
			this.messageList.addFooterView(listPlaceholderLine, null, false);
		}
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listPlaceholderFom = inflater.inflate((R.layout.list_placeholder_fom), null);
		if (AppSettings.isUseQuickLinks()) {
			this.messageList.addFooterView(listPlaceholderFom, -1, false);
		}

		{
			Bundle b = getIntent().getExtras();
			if (b != null) {
				if (b.containsKey("accountName")) {
					accountName = b.getString("accountName");
					if (accountName != null) {
						headerView.setHeaderLabel(accountName);
					}
				}
				if (b.containsKey("accountID")) {
					accountId = b.getLong("accountID", -1);
				}
				if (b.containsKey("msgType")) {
					msgType = b.getInt("msgType", -1);

				}
				// Both "fbUserId" and "fbIsPage" must be present for a profile; otherwise the
				// account's own feed opens in mode 0.
				if (msgType == 6) {
					if (b.containsKey("fbUserId") && b.containsKey("fbIsPage")) {
						feedMode = 1;
						fbUserId = b.getString("fbUserId");
						fbUserName = b.getString("fbUserName");
						fbIsPage = b.getBoolean("fbIsPage");
						updateFeedKey();

						setupFacebookProfile(fbUserId, fbUserName, fbIsPage);
					} else {
						feedMode = 0;
						updateFeedKey();
						MailApp.trackEvent("Account_open_facebook");
					}
					fomView.configure(8, this);
				} else if (msgType == 5) {
					if (b.containsKey("twSearchStr")) {
						feedMode = 5;
						twitterSearchString = b.getString("twSearchStr");
						updateFeedKey();
						// Clears any earlier result for the same search string and sets
						// lastFetched to -1, so refreshList keeps no stale refresh time.
						AppSettings.getStore().getProfile(feedKey).posts.clear();
						AppSettings.getStore().getProfile(feedKey).lastFetched = -1L;
						AppSettings.getStore().offline = false;
						headerView.setHeaderLabel(R.string.social_search_twitter);
						miniHeaderView.setFolderName(twitterSearchString, false);
						fomView.configure(14, this);
					}
					else if (b.containsKey("twUserSearchStr")) {
						feedMode = 6;
						userSearchString = b.getString("twUserSearchStr");
						updateFeedKey();
						headerView.setHeaderLabel(R.string.social_search_twitter);
						miniHeaderView.setFolderName(userSearchString, false);
					}
					else if (b.containsKey("twScreenname")) {
						feedMode = 3;
						// A missing "twId" gives 0, so refresh waits until updateProfileDetails
						// learns the id.
						twitterUserId = b.getLong("twId");
						twitterName = b.getString("twName");
						twitterScreenName = b.getString("twScreenname");
						fomView.configure(13, this);
						profileHeader = new ProfileTwitterInfoView(this);
						messageList.addHeaderView(profileHeader, null, false);
						updateFeedKey();
						setupTwitterProfile(b.getLong("twId"), twitterScreenName, twitterName);						
					}
					else {
						feedMode = 2;
						fomView.configure(10, this);
						updateFeedKey();
						MailApp.trackEvent("Account_open_twitter");
					}
				}
			}
		}
		// Runs after the extras so the hint matches msgType.
		setupStatusUpdater();
		feedAdapter = new FeedAdapter(this);
		messageList.setAdapter(feedAdapter);
		messageList.setOnItemClickListener(itemClickListener);
		messageList.setOnItemLongClickListener(itemLongClickListener);
		messageList.setOnScrollListener(scrollListener);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.listfadein);
		messageList.startAnimation(anim);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_socialnewsfeed_refresh) {
			refresh(true);
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_accounts) {
			openAccounts();

		} else if (item.getItemId() == R.id.menu_socialnewsfeed_accountsettings) {
			openAccountSettings();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twittermentions) {
			toggleMentions();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twitterfollow) {
			followUser();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twitterreply) {
			openTwitterReply();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twitternewmsg) {
			startDirectMessage();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twittersearch) {		
			showTweetSearchDialog();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_twitterusersearch) {
			showUserSearchDialog();
		} else if (item.getItemId() == R.id.menu_socialnewsfeed_myprofile) {
			openMyProfile();
		}		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		handler.removeMessages(REFRESH_WHAT);
		AppSettings.scheduleTimeout();
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int num = AppSettings.getAccountCount();
		boolean quickLinks = AppSettings.isUseQuickLinks();
		if (num == 1 && this.getResources().getBoolean(R.bool.oneaccountmode_enabled)) {
			menu.findItem(R.id.menu_socialnewsfeed_accounts).setVisible(false);
		}
		MenuItem miAccounts = menu.findItem(R.id.menu_socialnewsfeed_accounts);
		MenuItem miAccountSettings = menu.findItem(R.id.menu_socialnewsfeed_accountsettings);
		MenuItem miRefresh = menu.findItem(R.id.menu_socialnewsfeed_refresh);
		MenuItem miTwTimeline = menu.findItem(R.id.menu_socialnewsfeed_twittermentions);
		MenuItem miTwFollow = menu.findItem(R.id.menu_socialnewsfeed_twitterfollow);
		MenuItem miTwReply = menu.findItem(R.id.menu_socialnewsfeed_twitterreply);
		MenuItem miTwMsg = menu.findItem(R.id.menu_socialnewsfeed_twitternewmsg);
		MenuItem miTwSearch = menu.findItem(R.id.menu_socialnewsfeed_twittersearch);
		MenuItem miTwUserSearch = menu.findItem(R.id.menu_socialnewsfeed_twitterusersearch);
		MenuItem miMyProfile = menu.findItem(R.id.menu_socialnewsfeed_myprofile);
		if (feedMode == 0) {
			miRefresh.setVisible(!quickLinks);
			miMyProfile.setVisible(true);
		} else if (feedMode == 1) {
			miRefresh.setVisible(!quickLinks);
			miAccounts.setVisible(false);
			miAccountSettings.setVisible(false);
		} else if (feedMode == 2) {
			miTwSearch.setVisible(true);
			miTwUserSearch.setVisible(true);
			miRefresh.setVisible(!quickLinks);
			miTwTimeline.setVisible(!quickLinks);
			miTwTimeline.setTitle(R.string.social_news_feed_menu_mentions);
			miMyProfile.setVisible(true);
		} else if (feedMode == 4) {
			miRefresh.setVisible(!quickLinks);
			miTwTimeline.setVisible(!quickLinks);
			miTwTimeline.setTitle(R.string.social_news_feed_menu_timeline);
		} else if (feedMode == 3) {
			if (!quickLinks) {
				miTwFollow.setVisible(true);
				miTwFollow.setTitle(isFollowing() ? R.string.social_news_feed_menu_unfollow
						: R.string.social_news_feed_menu_follow);
				miTwFollow.setIcon(isFollowing() ? R.drawable.ic_menu_unfollow : R.drawable.ic_menu_follow);
				miTwReply.setVisible(true);
				miTwMsg.setVisible(true);
			}
			miAccounts.setVisible(false);
			miAccountSettings.setVisible(false);
		} else if (feedMode == 5) {
			miAccounts.setVisible(false);
			miAccountSettings.setVisible(false);
		} else if (feedMode == 6) {
			miAccounts.setVisible(false);
			miAccountSettings.setVisible(false);
		}		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
		registerReceiver(refreshReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
		BusinessLogic.updateFomVisibility(fomView, listPlaceholderFom);
		saveFeedPosition();
		refreshList();
		refresh(false);
		profileTopView.setFeedItemPic(fbUserId);
		AppSettings.cancelTimeout();
	}

	private void openTwitterReply() {
		// The user id goes as a string together with the screen name; id 0 still goes out as "0".
		BusinessLogic.openStatusUpdater(this, accountId, msgType, "" + twitterUserId, -1, twitterScreenName);
	}

	private void openContacts() {
		BusinessLogic.openContacts(this);
	}

	private void openItemDetail(int position) {
		BusinessLogic.openSocialDetail(feedKey, position, null, this, accountId, accountName, false, true);
	}

	private final void openAccountSettings() {
		BusinessLogic.openSettings(this, accountId);
	}

	private void openAccounts() {
		BusinessLogic.openAccounts(this);
	}

	private void openStatusUpdate() {
		// fbUserId is "" outside the fb profile mode.
		BusinessLogic.openStatusUpdater(this, accountId, msgType, fbUserId, -1, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean showQuickLinks = AppSettings.isUseQuickLinks(); 
		if (newConfig == null) {
			return;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && showQuickLinks == true) {
			if (fomView != null) {
				fomView.setVisibility(View.GONE);
			}
			if (listPlaceholderFom != null) {
				listPlaceholderFom.setVisibility(View.GONE);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && showQuickLinks == true) {
			if (fomView != null) {
				fomView.setVisibility(View.VISIBLE);
			}
			if (listPlaceholderFom != null) {
				listPlaceholderFom.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.social_newsfeed_menu, menu);
		return true;
	}

	/**
	 * Stores the fetched settings and opens the profile that openMyProfile could not open. The
	 * navigation is posted to the UI thread, so the calling thread does not matter.
	 */
	public void onProfileFetched(final AccountSettings as, String accountEmail) {
		if (as != null) {
			AppSettings.setAccountSettings(as.accountId, as);
			final String userName = as.getUsername(); 
			if(userName!=null) {
				runOnUiThread(new Runnable() {
					public void run() {
						BusinessLogic.openFacebookNewsfeed(SocialNewsfeed.this, accountId, userName, as.getEmail(),
								false);
					}
				});				
			}
		}
	}

	/**
	 * Receives user-search results from loadNewsfeed. Each user becomes a UserFeedItem with
	 * createdAt 0 plus name and screen name. The cache is written on the calling thread, and the
	 * views are updated on the UI thread. With persist false only the spinner and footer are
	 * reset.
	 */
	public void onFeedFetched(final boolean persist, ArrayList<NewsItem> feed, int skip, boolean noMoreFeeds) {
		Logger.d("no more items availabled " + noMoreFeeds);
		noMoreItems = noMoreFeeds;
		if (persist == true) {
			Vector<Post> feedItems = new Vector<Post>();		
			if (feed != null) {
				if (feed.size() > 0) {
					for (NewsItem u : feed) {
						UserFeedItem item = new UserFeedItem();
						item.createdAt = 0;
						item.name = u.name;
						item.screenName = u.screenName;
						feedItems.add(item);
					}
				}
			}

			// skip 0 replaces the cached list with the first page, and any other skip appends the
			// new page after the users already loaded.
			if (skip == 0) {
				AppSettings.getStore().getProfile(feedKey).posts = feedItems;
			}
			else {
				AppSettings.getStore().getProfile(feedKey).posts.addAll(feedItems);
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				miniHeaderView.stopRefreshAnimation();
				emptyView.setText(R.string.social_news_feed_onempty);
				loadingFooter.setVisibility(false);
				if (loadingMore) {
					loadingMore = false;
				}
				if (persist == true) {
					refreshList();
				}
			}
		});
	}
}
