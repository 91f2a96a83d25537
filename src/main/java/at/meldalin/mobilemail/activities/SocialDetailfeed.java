/*
 * Shows one social item, either a Comment or a Tweet taken from the store profile keyed by baseKey
 * at the intent's position, as a list header, with its thread of replies below it read from the
 * store profile keyed by the item's postId or tweetId. The adapter reads that thread from
 * AppSettings.getStore() on every call, so the screen follows the store after each
 * notifyDataSetChanged. Store requests go out from fetchUpdates, loadMore and the scroll listener.
 * Results arrive as broadcasts to socialReceiver, which is registered in onResume and unregistered
 * in onPause; it refreshes the list, updates the likes line or header pictures, hides the loading
 * row, or closes the screen. refreshList also queues a Handler message that calls refreshList
 * again a minute later, so the list redraws periodically until onPause removes it.
 */
package at.meldalin.mobilemail.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.SocialFeedItemRow;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.Comment;
import app.core.Post;
import app.core.Tweet;

import app.dialogs.LoadingMoreRow;
import app.dialogs.SocialDetailItemView;

import app.settings.Logger;

import java.util.Calendar;
import java.util.Vector;

import app.billing.BaseActivity;

public class SocialDetailfeed extends BaseActivity {

	private CompoundHeaderView headerView;
	private TextView emptyView;
	private View progressView;
	private ListView messageList;
	private SocialFeedAdapter adapter;
	/**
	 * Header view for currentItem; the receiver redraws its avatar, link picture and favorite
	 * state when matching results arrive.
	 */
	private SocialDetailItemView feedItemView;
	private View placeholderView;
	/**
	 * Footer row shown while the store reports the thread as loading; hideLoadingAndRefresh hides
	 * it again.
	 */
	private LoadingMoreRow loadMoreView;
	/**
	 * Created only for Comment items, so it stays null for tweets and every use checks for null
	 * first.
	 */
	private TextView likesView;
	/**
	 * Bottom action bar, configured in onCreate with a code chosen by item type; each touch
	 * restarts its fade timer.
	 */
	private FOM footerBar;

	private String accountName = "";
	private long accountId = -1;

	/**
	 * The item being shown. Its runtime type selects the thread key: postId for a Comment and the
	 * decimal string of tweetId for a Tweet.
	 */
	private Post currentItem;

	private Context appContext;
	/**
	 * When non-empty, openNext and openPrevious size the navigation list from this profile instead
	 * of baseKey and pass it on to the next screen.
	 */
	private String fbId = "";
	private String baseKey = "";
	Calendar calendar;
	/**
	 * Local day number since the epoch, computed in onCreate and passed with currentYear and
	 * calendar to the header's bind.
	 */
	long todayDays;
	int currentYear;
	/**
	 * The "what" code used for the periodic refresh message; the handler and onPause remove
	 * messages by this code.
	 */
	private static int refreshMessageWhat;

	/**
	 * A long press on a thread row of a tweet offers deletion when that reply is the user's own
	 * tweet. The row tag holds its index in the thread list. It returns false, so the long press
	 * is left unconsumed.
	 */
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> list, View item, int position, long id) {
			if (item.getTag() != null) {
				if (item instanceof SocialFeedItemRow) {
					if (item.getTag() instanceof Integer) {
						Integer intTag = (Integer) item.getTag();

						// Only tweet threads are handled; long presses in a comment thread do
						// nothing.
						if (currentItem != null) {

							if (currentItem instanceof Tweet) {
								Tweet tweet = (Tweet) currentItem;
								Vector<Post> allItems = AppSettings.getStore().getProfile("" + tweet.tweetId).posts;


								// The tag index is checked against the current thread size because
								// the store list can shrink after the row was bound.
								if (allItems.size() > intTag) {
									if (allItems.get(intTag) instanceof Tweet) {
										Tweet tw = (Tweet) allItems.get(intTag);
										if(tw.ownTweet) BusinessLogic.confirmDeleteTweet(SocialDetailfeed.this, accountId, tw);
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
	};

	/**
	 * Index of currentItem in the baseKey list, read from the extras and used for previous/next
	 * navigation. The click listener's parameter of the same name shadows it.
	 */
	private int position = -1;
	/**
	 * A tap on a thread row opens a link chooser built from the row's linkified URLs plus a "show
	 * profile" entry. clickAction, which calls openItem with the row's tag index, is handed to
	 * that chooser.
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> list, View item, int position, long id) {

			if (item.getTag() != null) {
				if (item instanceof SocialFeedItemRow) {
					if (item.getTag() instanceof Integer) {
						final SocialFeedItemRow v = (SocialFeedItemRow) item;
						final Integer intTag = (Integer) item.getTag();
						final Runnable clickAction = new Runnable() {
							public void run() {
								openItem(intTag);
							}
						};
						BusinessLogic.showLinkChooser(SocialDetailfeed.this, v.getLinkifiedUrls(),
								SocialDetailfeed.this.getString(R.string.contactbuttonadapter_showprofile), accountId, clickAction);
					}
				}
			}
		}
	};



	/**
	 * Set only when loadMore finds the store actually loading; it blocks repeated paging requests
	 * until hideLoadingAndRefresh clears it.
	 */
	private boolean loadingMore = false;
	/**
	 * Filled from the "noMore" extra of thread-load results; while true, scrolling no longer calls
	 * loadMore.
	 */
	private boolean noMoreItems = false;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		// For the visible rows plus three beyond them, this requests avatars and pictures so that
		// they arrive before those rows appear. It then starts paging when the visible range is
		// near the end of the list.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (currentItem != null) {
				Vector<Post> allItems = null;

				if (currentItem instanceof Comment) {
					Comment currentComment = (Comment) currentItem;
					if (currentComment.postId != null && currentComment.postId.length() > 0) {
						allItems = AppSettings.getStore().getProfile(currentComment.postId).posts;
					}
				} else if (currentItem instanceof Tweet) {
					Tweet currentComment = (Tweet) currentItem;
					if (currentComment.tweetId > 0) {
						allItems = AppSettings.getStore().getProfile("" + currentComment.tweetId).posts;
					}
				}

				if (allItems != null) {

					if (allItems.size() > 0) {

						// Example: firstVisibleItem 5 and visibleItemCount 6 give curve 11 and lim
						// 14; with 12 loaded items lim is capped to 12, so indices 5 to 11 are
						// visited.
						int curve = firstVisibleItem + visibleItemCount;
						int lim = curve + 3;
						if (lim > allItems.size())
							lim = allItems.size();

						for (int i = firstVisibleItem; i < lim; i++) {
							if (allItems.elementAt(i) != null && allItems.elementAt(i) instanceof Comment) {
								Comment comment = (Comment) allItems.elementAt(i);

								AppSettings.getStore().requestAvatar(accountId, comment.sender, comment.read);

								if (comment.avatarUrl != null && comment.avatarUrl.length() > 0) {
									// Pictures are refreshed only for these postType values;
									// other values skip the picture request.
									if (comment.postType == 2 || comment.postType == 3 || comment.postType == 4) {
										AppSettings.getStore().refreshPicture(comment.avatarUrl);
									}
								}
							} else if (allItems.elementAt(i) != null && allItems.elementAt(i) instanceof Tweet) {
								Tweet comment = (Tweet) allItems.elementAt(i);

								// Tweets always ask for the author's avatar by screen name; media
								// pictures are requested only when mediaUrl is non-empty.
								AppSettings.getStore().refreshAvatar(accountId, comment.user.screenName);

								if (comment.mediaUrl != null && comment.mediaUrl.length() > 0) {
									AppSettings.getStore().refreshPicture(comment.mediaUrl);
								}
							}
						}

						// totalItemCount includes the header and footer rows. Example: total 20,
						// first 12 and visible 6 give 18 > 16, so loadMore runs; first 8 gives 14,
						// so it does not.
						if (!noMoreItems && (firstVisibleItem + visibleItemCount) > (totalItemCount - 4)) {
							Logger.d("actionDoLoadMore ?");
							Logger.d("actionDoLoadMore !!!");
							loadMore();
						}
					}
				}
			}

		}
	};

	/**
	 * Each delivered message first removes every other pending refresh message, then refreshList
	 * queues exactly one new one. Extra messages queued by direct refreshList calls therefore
	 * collapse into a single timer after the first one fires.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SocialDetailfeed.this.handler.removeMessages(refreshMessageWhat);
			refreshList();
		}
	};

	/**
	 * Receives both registered actions. Every intent goes to showMailSentConfirmation, but only
	 * APP_SOCIAL_ACTION intents are decoded from their "what", "resultok" and "postid" extras.
	 * Several blocks below can match one intent and all of them run.
	 */
	BroadcastReceiver socialReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BusinessLogic.showMailSentConfirmation(SocialDetailfeed.this, intent);

			if (intent.getAction().equals("at.meldalin.mobilemail.APP_SOCIAL_ACTION")) {
				int receivedWhat = intent.getIntExtra("what", -1);
				boolean resultOk = intent.getBooleanExtra("resultok", false);
				String itemid = intent.getStringExtra("postid");
				BusinessLogic.showSocialConfirmation(receivedWhat, resultOk);

				// For a tweet, any successful result redraws the list, whatever it refers to.
				if (resultOk && currentItem != null && currentItem instanceof Tweet) {
					refreshList();
				}

				// A thread-load result (what 123) for this tweet records whether more pages exist
				// and hides the loading row. The list is redrawn only when the load succeeded.
				if (itemid != null && currentItem != null && !itemid.equals("") && currentItem instanceof Tweet
						&& ("" + ((Tweet) currentItem).tweetId).equals(itemid)) {

					if (receivedWhat == 123) {
						noMoreItems = intent.getBooleanExtra("noMore", false);
						hideLoadingAndRefresh(resultOk);
					}
				}

				// Results for this comment thread are matched by postId. What 107 ends a page
				// load, like 123 does for tweets.
				if (itemid != null && currentItem != null && !itemid.equals("") && currentItem instanceof Comment
						&& ((Comment) currentItem).postId.equals(itemid)) {

					if (receivedWhat == 107) {
						noMoreItems = intent.getBooleanExtra("noMore", false);
						hideLoadingAndRefresh(resultOk);
					}

					// What 0 confirms a like. The local count and flag are updated before the
					// likes line is rebuilt, and fetchUpdates(false) then syncs the footer like
					// button from the new liked flag.
					if (receivedWhat == 0 && resultOk) {
						if (resultOk && likesView != null && currentItem instanceof Comment) {
							((Comment) currentItem).likes += 1;
							((Comment) currentItem).liked = true;

							fetchUpdates(false);

							likesView.setText(buildLikesText(((Comment) currentItem).likes, ((Comment) currentItem).liked));
							updateLikesVisibility(((Comment) currentItem).likes);
							refreshList();
						}
					}

					// What 1 is the reverse of the like case: one like is removed and liked is
					// cleared before the likes line is rebuilt.
					if (receivedWhat == 1 && resultOk) {
						if (resultOk && likesView != null && currentItem instanceof Comment) {
							((Comment) currentItem).likes -= 1;
							((Comment) currentItem).liked = false;

							fetchUpdates(false);

							likesView.setText(buildLikesText(((Comment) currentItem).likes, ((Comment) currentItem).liked));
							updateLikesVisibility(((Comment) currentItem).likes);
							refreshList();
						}
					}

					// What 2 forces a full reload of the thread from offset 0.
					if (receivedWhat == 2 && resultOk) {
						if (resultOk) {
							fetchUpdates(true);
							refreshList();
						}
					}
				}


				// What 110 signals that a profile picture arrived. The header picture is redrawn
				// only when its id matches the current comment's sender.
				if (receivedWhat == 110 && resultOk) {
					refreshList();
					String profId = intent.getStringExtra("fbUserId");

					if (feedItemView != null && currentItem != null && currentItem instanceof Comment) {
						if (profId.equals(((Comment) currentItem).sender)) {
							feedItemView.setFeedItemPic(((Comment) currentItem).sender);
						}
					}
				}

				// Same as the 110 case for tweets, matched by the author's screen name under what
				// 124.
				if (receivedWhat == 124 && resultOk) {
					refreshList();
					String profId = intent.getStringExtra("twScreenName");

					if (feedItemView != null && currentItem != null && currentItem instanceof Tweet) {
						if (profId.equals(((Tweet) currentItem).user.screenName)) {
							feedItemView.setFeedItemPic(((Tweet) currentItem).user.screenName);
						}
					}
				}

				// What 111 carries a loaded picture URL. The header's link picture is redrawn when
				// the URL matches the comment's avatarUrl or the tweet's mediaUrl.
				if (receivedWhat == 111 && resultOk) {
					String picUrl = intent.getStringExtra("fbPicUrl");

					if (feedItemView != null && currentItem != null && currentItem instanceof Comment) {
						if (picUrl.equals(((Comment) currentItem).avatarUrl)) {
							feedItemView.setFeedItemLinkpic(((Comment) currentItem).avatarUrl);
						}
					} else if (feedItemView != null && currentItem != null && currentItem instanceof Tweet) {
						if (picUrl.equals(((Tweet) currentItem).mediaUrl)) {
							feedItemView.setFeedItemLinkpic(((Tweet) currentItem).mediaUrl);
						}
					}
				}


				// Favorite results for the current tweet redraw the star from
				// currentTweet.favorited and refetch after one second. Codes 8 and 9 also match
				// the block below, which schedules a second refetch after two seconds.
				if (receivedWhat == 8 || receivedWhat == 9) {

					if (currentItem != null && currentItem instanceof Tweet) {
						Tweet currentTweet = (Tweet) currentItem;
						long favoredTweetId = intent.getLongExtra("twid", -1);
						if (favoredTweetId == currentTweet.tweetId) {
							feedItemView.setFavorite(currentTweet.favorited);
							refreshList();

							SocialDetailfeed.this.handler.postDelayed(new Runnable() {
								public void run() {
									fetchUpdates(true);
								}
							}, 1000);
						}
					}
				}

				// If the deleted tweet is the one shown, the screen closes. If another tweet in
				// the thread was deleted, the thread is reloaded after two seconds.
				if (receivedWhat == 126) {

					if (currentItem != null && currentItem instanceof Tweet) {
						Tweet currentTweet = (Tweet) currentItem;
						long deletedTweetId = intent.getLongExtra("twid", -1);
						if (deletedTweetId == currentTweet.tweetId) {

							finish();
						} else {
							SocialDetailfeed.this.handler.postDelayed(new Runnable() {
								public void run() {
									fetchUpdates(true);
								}
							}, 2000);
						}
					}
				}

				// These codes schedule a forced reload two seconds later, whichever item they
				// concern.
				if (receivedWhat == 8
						|| receivedWhat == 6
						|| receivedWhat == 4
						|| receivedWhat == 5
						|| receivedWhat == 9
						|| receivedWhat == 7) {

					SocialDetailfeed.this.handler.postDelayed(new Runnable() {
						public void run() {
							fetchUpdates(true);
						}
					}, 2000);

				}

			}
		}
	};


	/**
	 * Opens the item after position and wraps from the last index to 0. Example: size 5 with
	 * position 4 opens 0, and position 2 opens 3. The list is taken from fbId's profile when fbId
	 * is set, but baseKey is always passed as the key.
	 */
	private final void openNext() {
		Vector<Post> allItems = null;
		String fbIdLocal = null;
		int size = 0;

		if (fbId == null || fbId.length() == 0) {
			allItems = AppSettings.getStore().getProfile(baseKey).posts;
			fbIdLocal = null;
			size = allItems.size();
		} else {
			allItems = AppSettings.getStore().getProfile(fbId).posts;
			fbIdLocal = fbId;
			size = allItems.size();
		}


		int pos = position;


		if (pos == size - 1)
			pos = 0;
		else
			pos++;

		BusinessLogic.openSocialDetail(baseKey, pos, fbIdLocal, this, accountId, accountName, false, true);
	}

	/**
	 * pos is a thread index taken from a row tag, not a ListView position, so it goes through
	 * adapter.getItem directly. A Comment opens the sender's newsfeed and a Tweet opens the
	 * author's profile.
	 */
	private void openItem(int pos) {

		if (adapter != null) {
			Post item = adapter.getItem(pos);
			if (item != null && item instanceof Comment) {
				Comment oneItem = (Comment) item;
				BusinessLogic.openFacebookNewsfeed(SocialDetailfeed.this, accountId, oneItem.sender, oneItem.subject, oneItem.read);
			} else if (item != null && item instanceof Tweet) {
				Tweet oneItem = (Tweet) item;
				BusinessLogic.openTwitterProfile(this, accountId, oneItem.user.id, oneItem.user.screenName, oneItem.user.name);
			}
		}
	}

	/**
	 * Opens the item before position, reading the size from the same profile choice as openNext.
	 * Position 0 is handled by the separate branch below.
	 */
	private final void openPrevious() {
		Vector<Post> allItems = null;
		String fbIdLocal = null;
		int size = 0;

		if (fbId == null || fbId.length() == 0) {
			allItems = AppSettings.getStore().getProfile(baseKey).posts;
			fbIdLocal = null;
			size = allItems != null ? allItems.size() : 0;
		} else {
			allItems = AppSettings.getStore().getProfile(fbId).posts;
			fbIdLocal = fbId;
			size = allItems.size();
		}

		int pos = position;

		if (pos == 0)
			pos = size;
		else
			pos--;

		BusinessLogic.openSocialDetail(baseKey, pos, fbIdLocal, this, accountId, accountName, true, true);
	}



	/**
	 * Pages further into a comment thread, starting after the createdAt of the last loaded
	 * comment. Tweet threads are never paged here.
	 */
	private void loadMore() {
		if (currentItem != null && currentItem instanceof Comment) {
			if (!loadingMore) {

				Comment currentComment = (Comment) currentItem;
				Vector<Post> allItems = AppSettings.getStore().getProfile(currentComment.postId).posts;

				if (allItems != null && allItems.size() > 0) {

					int lastRank = currentComment.commentCount;
					// More is fetched only when commentCount is larger than the number already loaded. The
					// createdAt of the last loaded item serves as the paging point.
					if (lastRank > allItems.size()) {
						long lastDate = allItems.lastElement().createdAt;
						AppSettings.getStore().requestFriends(accountId, currentComment.postId, true, lastDate);

						// The guard flag and the loading row are set only if the store actually
						// started loading. If no load started, a later scroll can try again.
						if (AppSettings.getStore().isLoading(currentComment.postId)) {
							loadingMore = true;
							loadMoreView.setVisibility(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Requests the current thread from offset 0. With force false, a comment with commentCount 0
	 * is not requested, but a tweet thread is always requested. The loading row appears only while
	 * the store reports the key as loading.
	 */
	private void fetchUpdates(boolean force) {
		if (currentItem != null) {
			if (currentItem instanceof Comment) {
				Comment currentComment = (Comment) currentItem;



				// The button shows the action still available: liked true leaves it in the unlike
				// state.
				footerBar.setLikeButtonState(!currentComment.liked);

				// Without force, comments are requested only when commentCount is positive. Paging starts
				// from 0 here.
				if (currentComment.commentCount > 0 || force) {
					AppSettings.getStore().requestFriends(accountId, currentComment.postId, force, 0);
				}

				if (AppSettings.getStore().isLoading(currentComment.postId)) {
					loadMoreView.setVisibility(true);
				}

			} else if (currentItem instanceof Tweet) {
				Tweet currentTweet = (Tweet) currentItem;

				AppSettings.getStore().requestMessages(accountId, currentTweet.tweetId, "" + currentTweet.tweetId, force, 0);

				if (AppSettings.getStore().isLoading("" + currentTweet.tweetId)) {
					loadMoreView.setVisibility(true);
				}
			}
		}
	}


	/**
	 * A count of 0 hides the likes line entirely, so buildLikesText is never seen with zero.
	 */
	private void updateLikesVisibility(int likeCount) {
		if (likesView == null)
			return;

		if (likeCount == 0) {
			likesView.setVisibility(View.GONE);
		} else {
			likesView.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Disables previous at index 0, or otherwise next at the last index. Because of the else, a
	 * list of one item (position 0) disables only previous.
	 */
	private void updateNavigationButtons() {
		if (AppSettings.getStore().getProfile(baseKey) != null && AppSettings.getStore().getProfile(baseKey).posts.size() > 0) {
			int pos = position;

			if (pos == 0)
				footerBar.setPreviousButtonEnabled(false);
			else if (pos == AppSettings.getStore().getProfile(baseKey).posts.size() - 1)
				footerBar.setNextButtonEnabled(false);
		}
	}

	/**
	 * Rows are the current item's thread list, read from the store on every call. The first
	 * ListView row is the header added in onCreate, so ListView positions sit one above these
	 * indices; the row tags hold the thread index instead.
	 */
	private class SocialFeedAdapter extends BaseAdapter {
		private Context context;
		boolean showEmpty = false;
		boolean hasContent = false;
		Calendar calendar;
		long todayDays;
		int currentYear;

		public SocialFeedAdapter(Context context) {
			this.context = context;
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Adding the zone offset before dividing by 86400000 ms counts local days. Example:
			// 23:00 UTC with an offset of +2 h lands at 01:00 on the next local day.
			todayDays = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;
			currentYear = calendar.get(Calendar.YEAR);
		}

		/**
		 * Returns null when there is no current item or the index is out of range; callers check
		 * for null.
		 */
		public Post getItem(int index) {
			if (currentItem != null) {
				if (currentItem instanceof Comment) {
					Vector<Post> allItems = AppSettings.getStore().getProfile(((Comment) currentItem).postId).posts;
					if (allItems != null && allItems.size() > index) {
						return allItems.get(index);
					}
				} else if (currentItem instanceof Tweet) {
					Vector<Post> allItems = AppSettings.getStore().getProfile("" + ((Tweet) currentItem).tweetId).posts;
					if (allItems != null && allItems.size() > index) {
						return allItems.get(index);
					}
				}
			}
			return null;
		}

		/**
		 * Never returns less than 1, so a placeholder row is always present. It also sets
		 * showEmpty and hasContent, which getView reads afterwards for the same data.
		 */
		@Override
		public int getCount() {


			if (currentItem != null) {
				if (currentItem instanceof Comment) {
					Comment currentComment = (Comment) currentItem;
					if (currentComment.postId != null && currentComment.postId.length() > 0) {
						Vector<Post> allItems = AppSettings.getStore().getProfile(currentComment.postId).posts;
						// Nothing expected and nothing loaded: one row carrying the empty-state
						// text.
						if (currentComment.commentCount == 0 && allItems.size() == 0) {
							showEmpty = true;
							return 1;
						} else if (allItems.size() > 0) {
							showEmpty = false;
							hasContent = true;
							return allItems.size();
						} else {
							// No items are loaded yet but commentCount is nonzero. One blank row stands in
							// while content is expected.
							hasContent = true;
							return 1;
						}
					}
				} else if (currentItem instanceof Tweet) {
					Tweet currentComment = (Tweet) currentItem;
					if (currentComment.tweetId > 0) {
						Vector<Post> allItems = AppSettings.getStore().getProfile("" + currentComment.tweetId).posts;
						// No replies loaded yet: showEmpty makes getView draw the single
						// placeholder returned at the end.
						if (allItems.size() == 0) {
							showEmpty = true;
						}
						else if (allItems.size() > 0) {
							showEmpty = false;
							hasContent = true;
							return allItems.size();
						}
						else {
							hasContent = true;
						}
					}
				}
			}


			return 1;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}



		/**
		 * Only SocialFeedItemRow views are reused. The placeholder is a fresh TextView each time,
		 * so it is never passed back for binding.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			if (convertView instanceof SocialFeedItemRow) {
				v = (SocialFeedItemRow) convertView;
			} else {
				v = new SocialFeedItemRow(context);
			}

			if (currentItem instanceof Comment) {
				Vector<Post> allItems = AppSettings.getStore().getProfile(((Comment) currentItem).postId).posts;
				if (allItems != null && allItems.size() > position && !showEmpty) {

					if (progressView != null) progressView.setVisibility(View.VISIBLE);

					if (allItems.get(position) instanceof Comment) {
						Comment item = (Comment) allItems.get(position);
						((SocialFeedItemRow) v).bind(SocialDetailfeed.this, position, item, todayDays, currentYear,
								calendar, false, true, false, true);
						// The tag is the thread index that the click and long-click listeners read
						// back.
						v.setTag(new Integer(position));
					}
				} else {
					if (progressView != null) progressView.setVisibility(View.INVISIBLE);
					TextView badgeText = new TextView(context);
					badgeText.setWidth(BusinessLogic.dpToPx(320));

					badgeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					badgeText.setFocusable(false);

		        	badgeText.setPadding(0, (int) getResources().getDimension(R.dimen.social_onnocomments_margintop), 0, 0);

					badgeText.setText(getString(R.string.social_detail_feed_onempty));
					badgeText.setEnabled(false);

					int likecount = 0;

					if (currentItem != null) {
						likecount = ((Comment) currentItem).commentCount;
					}

					// While comments are expected but not yet loaded, the placeholder is a blank
					// selectable row instead of the empty-state message.
					if (hasContent) {
						badgeText.setText("");
						badgeText.setBackgroundResource(R.drawable.list_selector);
					}


					v = badgeText;
				}
			} else if (currentItem instanceof Tweet) {
				Vector<Post> allItems = AppSettings.getStore().getProfile("" + ((Tweet) currentItem).tweetId).posts;
				if (allItems != null && allItems.size() > position && !showEmpty) {

					if (progressView != null) progressView.setVisibility(View.VISIBLE);

					if (allItems.get(position) instanceof Tweet) {
						Tweet item = (Tweet) allItems.get(position);
						((SocialFeedItemRow) v).bind(SocialDetailfeed.this, position, item, todayDays, currentYear,
								calendar, false, true, false, true);
						v.setTag(new Integer(position));
					}
				} else {
					if (progressView != null) progressView.setVisibility(View.INVISIBLE);
					TextView badgeText = new TextView(context);
					badgeText.setWidth(BusinessLogic.dpToPx(320));

					badgeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					badgeText.setFocusable(false);

					badgeText.setBackgroundResource(R.drawable.social_list_bg_noselector);

		        	badgeText.setPadding(0, (int) getResources().getDimension(R.dimen.social_onnocomments_margintop), 0, 0);

					badgeText.setText(getString(R.string.social_detail_feed_onempty));
					badgeText.setEnabled(false);

					// The tweet placeholder keeps the non-selecting background in both states;
					// only its text is cleared.
					if (hasContent) {
						badgeText.setText("");
						badgeText.setBackgroundResource(R.drawable.social_list_bg_noselector);
					}


					v = badgeText;
				}
			}

			
			
			return v;
		}

	}

	/**
	 * Touches are dispatched normally first; any touch then keeps the footer bar visible by
	 * restarting its fade timer.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean superVal = super.dispatchTouchEvent(ev);

		if (footerBar != null) footerBar.restartFadeTimer();

		return superVal;
	}

	/**
	 * Routes each footer button code in the switch to its action; unlisted codes are ignored.
	 */
	@Override
	public void onOptionsButtonClicked(int resId) {
		switch (resId) {
			case 8:
				openPrevious();
				break;
			case 9:
				openNext();
				break;
			case 12:
				toggleLike();
				break;
			case 15:
				retweet();
				break;
			case 11:
				addComment();
				break;
			case 14:
				addReply();
				break;
			default:
				break;
		}
	}



	/**
	 * Builds the screen from the extras. The header and the load-more footer are added before
	 * setAdapter, as ListView requires for header and footer views. Without extras, nothing past
	 * the footers is set up.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.social_detailfeed);

		appContext = getApplicationContext();

		messageList = (ListView) findViewById(R.id.messagelist);
		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		footerBar = (FOM) findViewById(R.id.fom);


		emptyView = (TextView) findViewById(R.id.emptyView);

		messageList.setEmptyView(emptyView);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		messageList.setVerticalFadingEdgeEnabled(getResources().getBoolean(R.bool.socialdetailfeed_list_fadingedge_enabled));

		if (getResources().getBoolean(R.bool.show_messagelist_list_placeholderbottom)) {
			AppSettings.isUseQuickLinks();
		}

		loadMoreView = new LoadingMoreRow(appContext);
		loadMoreView.setVisibility(false);
		// Added as a non-selectable footer so that taps on the loading row are not treated as item
		// clicks.
		messageList.addFooterView(loadMoreView, -1, false);

		placeholderView = inflater.inflate(R.layout.list_placeholder_fom, null);
		FOM.addFooterViewIfNeeded(messageList, placeholderView);

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		todayDays = (System.currentTimeMillis() + calendar.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000;
		currentYear = calendar.get(Calendar.YEAR);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			position = extras.getInt("position");
			accountName = extras.getString("accountName");
			accountId = extras.getLong("accountID");
			fbId = extras.getString("fbId");
			baseKey = extras.getString("baseKeyHashmap");

			// If position is beyond the list, the last element is shown. Example: 3 posts and
			// position 5 show index 2. An empty list leaves currentItem null, and then no header
			// or adapter is set.
			if (AppSettings.getStore().getProfile(baseKey).posts.size() > position)
				currentItem = AppSettings.getStore().getProfile(baseKey).posts.get(position);
			else if (AppSettings.getStore().getProfile(baseKey).posts.size() > 0)
				currentItem = AppSettings.getStore().getProfile(baseKey).posts.lastElement();
			else
				currentItem = null;

			if (currentItem != null) {
				LinearLayout layout = new LinearLayout(appContext);
				layout.setOrientation(LinearLayout.VERTICAL);

				feedItemView = new SocialDetailItemView(SocialDetailfeed.this);


				// Comments get the likes line under the header. Tweets have none, so likesView
				// stays null for them.
				if (currentItem instanceof Comment) {
					footerBar.configure(9, this);
					final Comment currentComment = (Comment) currentItem;

					feedItemView.bind(currentItem, todayDays, currentYear, calendar, position, accountId, this);
					feedItemView.setSpeechbubbleFillColor(currentComment);
					layout.addView(feedItemView);

					likesView = createLikesView(currentComment.likes, currentComment.liked, currentComment.commentCount);

					if (likesView != null) {
						layout.addView(likesView);
					}
				} else if (currentItem instanceof Tweet) {
					footerBar.configure(12, this);

					feedItemView.bind(currentItem, todayDays, currentYear, calendar, position, accountId, this);
					feedItemView.setSpeechbubbleFillColor(currentItem);
					layout.addView(feedItemView);
				}
				
				messageList.addHeaderView(layout, null, false);


				headerView.setHeaderLabel(accountName);
				headerView.setActivityCallback(this);

				adapter = new SocialFeedAdapter(this);

				messageList.setAdapter(adapter);
				messageList.setOnScrollListener(scrollListener);

			}

			// These also run when currentItem is null; refreshList then only starts the periodic
			// timer.
			updateNavigationButtons();
			refreshList();

			Animation anim = AnimationUtils.loadAnimation(this, R.anim.listfadein);
			messageList.startAnimation(anim);

			messageList.setOnItemClickListener(clickListener);
			messageList.setOnItemLongClickListener(longClickListener);
		}

	}

	/**
	 * Stores the view in likesView as well as returning it. The shaded background is applied only
	 * when the count passed as oresId (the comment count) is positive, and the view starts hidden
	 * when likesCount is 0.
	 */
	private TextView createLikesView(int likesCount, boolean liked, int oresId) {

		Resources res = getApplicationContext().getResources();

		likesView = new TextView(getApplicationContext());

		likesView.setGravity(Gravity.LEFT);
		likesView.setTextAppearance(getApplicationContext(), R.style.social_detailfeed_likes_text);

		if (oresId > 0)
			likesView.setBackgroundResource(R.color.social_detailfeed_likesview_bg);

		likesView.setPadding(BusinessLogic.dpToPx(res.getInteger(R.integer.social_detailfeed_likesview_paddingleft)),
				BusinessLogic.dpToPx(res.getInteger(R.integer.social_detailfeed_likesview_paddingtop)),
				BusinessLogic.dpToPx(res.getInteger(R.integer.social_detailfeed_likesview_paddingright)),
				BusinessLogic.dpToPx(res.getInteger(R.integer.social_detailfeed_likesview_paddingbottom)));

		likesView.setText(buildLikesText(likesCount, liked));

		updateLikesVisibility(likesCount);

		return likesView;

	}

	/**
	 * When the user has liked the post, one like is counted as "you". The remaining count picks
	 * either the only-you text or the you-and-N plural, and the first yStr.length() characters are
	 * set in bold. Example: 3 likes with liked true give 2 for the plural. Without a like, the
	 * plain plural uses the full count.
	 */
	private Spannable buildLikesText(int likesCount, boolean liked) {

		if (liked) {

			likesCount = likesCount - 1;

			if (likesCount == 0) {
				String yStr = getApplicationContext().getResources().getString(R.string.social_detail_feed_likes_you);
				Spannable sb = new SpannableString(getApplicationContext().getResources().getString(
						R.string.social_detail_feed_likes_onlyyou, yStr));
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, yStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				return sb;
			} else {
				String yStr = getApplicationContext().getResources().getString(R.string.social_detail_feed_likes_you);
				Spannable sb = new SpannableString(getApplicationContext().getResources().getQuantityString(
						R.plurals.social_detail_feed_likes_youand, likesCount, likesCount));
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, yStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return sb;

			}
		}

		return new SpannableString(getApplicationContext().getResources().getQuantityString(R.plurals.social_detail_feed_likes,
				likesCount, likesCount));
	}



	/**
	 * Clears the paging guard so that the next scroll near the end can request another page. The
	 * redraw is posted with runOnUiThread, which runs it at once when the caller is already on the
	 * main thread.
	 */
	private void hideLoadingAndRefresh(final boolean refresh) {
		loadMoreView.setVisibility(false);
		if (loadingMore) {


			loadingMore = false;

		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (refresh) {
					refreshList();
				}
			}
		});
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.social_detailfeed_menu, menu);
		return true;
	}

	/**
	 * Each call queues another delayed refresh without removing earlier ones; the handler
	 * collapses them when the first one fires.
	 */
	private void refreshList() {
		if(adapter != null) adapter.notifyDataSetChanged();
		handler.sendEmptyMessageDelayed(refreshMessageWhat, 60000);
	}

	/**
	 * Only comments accept new comments; the post id is handed over under the "topstoryid" extra.
	 */
	private void addComment() {
		if (currentItem != null && currentItem instanceof Comment) {
			Intent i = new Intent(SocialDetailfeed.this, SocialCommentAdder.class);
			i.putExtra("accountID", accountId);
			i.putExtra("topstoryid", ((Comment) currentItem).postId);
			this.startActivity(i);
		}
	}

	/**
	 * Requests the opposite of the current liked state. Local counts change only when the matching
	 * broadcast (what 0 or 1) arrives.
	 */
	private void toggleLike() {
		if (currentItem == null)
			return;

		if (currentItem instanceof Comment) {
			AppSettings.getStore().requestLike(accountId, ((Comment) currentItem).postId, !((Comment) currentItem).liked);
		}
	}

	private void deleteTweet() {
		if (currentItem != null && currentItem instanceof Tweet) {
			Tweet twt = (Tweet) currentItem;
			if(twt.ownTweet) BusinessLogic.confirmDeleteTweet(this, accountId, twt);
		}
	}

	/**
	 * Replies need the author's screen name, so a tweet without a user opens nothing.
	 */
	private void addReply() {
		if (currentItem != null && currentItem instanceof Tweet) {
			Tweet twt = (Tweet) currentItem;
			if (twt.user != null) BusinessLogic.openStatusUpdater(SocialDetailfeed.this, accountId, 5, null, twt.tweetId, twt.user.screenName);
		}
	}

	private void retweet() {
		if (currentItem != null && currentItem instanceof Tweet) {
			AppSettings.getStore().requestRetweet(accountId, ((Tweet) currentItem).tweetId);
		}
	}

	/**
	 * Returns true for every item, including ids that match no branch.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_socialdetailfeed_addcomment) {
			addComment();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_likeunlike) {
			toggleLike();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_previous) {
			openPrevious();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_next) {
			openNext();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_addreply) {
			addReply();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_addretweet) {
			retweet();
		} else if (item.getItemId() == R.id.menu_socialdetailfeed_deletemytweet) {
			deleteTweet();			
		}


		return true;
	}

	/**
	 * Unregistering throws if the receiver is not registered, hence the try. onResume registers it
	 * under two filters, and this single call removes both. The comment thread cache is trimmed,
	 * and the periodic refresh is stopped.
	 */
	protected void onPause() {
		super.onPause();

		try {
			unregisterReceiver(socialReceiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}
		
		if (currentItem != null && currentItem instanceof Comment) {
			if (((Comment) currentItem).postId != null && ((Comment) currentItem).postId.length() > 0) {
				AppSettings.getStore().trimProfileCache(((Comment) currentItem).postId);
			}
		}

		handler.removeMessages(refreshMessageWhat);

		AppSettings.scheduleTimeout();
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem menuDeleteMyTweet = menu.findItem(R.id.menu_socialdetailfeed_deletemytweet);
		
		// With quick links off, the menu carries navigation plus the actions for the item type.
		// With quick links on, only the delete entry below can be shown.
		if (!AppSettings.isUseQuickLinks()) {

			MenuItem menuAddComment = menu.findItem(R.id.menu_socialdetailfeed_addcomment);
			MenuItem menuLikeUnlike = menu.findItem(R.id.menu_socialdetailfeed_likeunlike);
			MenuItem menuAddReply = menu.findItem(R.id.menu_socialdetailfeed_addreply);
			MenuItem menuRetweet = menu.findItem(R.id.menu_socialdetailfeed_addretweet);

			MenuItem menuNext = menu.findItem(R.id.menu_socialdetailfeed_next);
			MenuItem menuPrevious = menu.findItem(R.id.menu_socialdetailfeed_previous);

			menuNext.setVisible(true);
			menuPrevious.setVisible(true);

			if (currentItem != null && currentItem instanceof Comment) {
				final Comment currentComment = (Comment) currentItem;

				menuAddComment.setVisible(true);
				menuLikeUnlike.setVisible(true);

				if (currentComment != null && currentComment.liked == true) {
					menuLikeUnlike.setIcon(R.drawable.ic_menu_unlike);
					menuLikeUnlike.setTitle(R.string.social_detailfeed_menu_unlike);
				} else if (currentComment != null && currentComment.liked == false) {
					menuLikeUnlike.setIcon(R.drawable.ic_menu_like);
					menuLikeUnlike.setTitle(R.string.social_detailfeed_menu_like);
				}

			} else if (currentItem != null && currentItem instanceof Tweet) {

				menuAddReply.setVisible(true);
				menuRetweet.setVisible(true);

			}

			// The guard reads the baseKey profile and the profile keyed "accid_" plus accountId.
			// Inside it, index 0 disables previous, the last baseKey index disables next, and any
			// other position enables both.
			if (AppSettings.getStore().getProfile(baseKey) != null
					&& AppSettings.getStore().getProfile("accid_" + accountId).posts.size() > 0) {
				int pos = position;

				if (pos == 0)
					menuPrevious.setEnabled(false);
				else if (pos == AppSettings.getStore().getProfile(baseKey).posts.size() - 1)
					menuNext.setEnabled(false);
				else {
					menuNext.setEnabled(true);
					menuPrevious.setEnabled(true);
				}
			}
			
		}

		if (currentItem != null && currentItem instanceof Tweet) {
			Tweet tweet = (Tweet) currentItem;
			// Deleting is offered only for own tweets; the same flag gates
			// deleteTweet and the long-press menu.
			if(tweet.ownTweet) menuDeleteMyTweet.setVisible(true);
		}
		
		return true;
	}


	/**
	 * Registers for social results and sent-mail notices before requesting updates, so that
	 * results are not missed. The header avatar is redrawn because it may have loaded while the
	 * screen was paused.
	 */
	protected void onResume() {
		super.onResume();
		registerReceiver(socialReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SOCIAL_ACTION"));
		registerReceiver(socialReceiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));

		BusinessLogic.updateFomVisibility(footerBar, placeholderView);

		fetchUpdates(false);
		refreshList();

		if (feedItemView != null && currentItem != null && currentItem instanceof Comment) {

			if (((Comment) currentItem).sender != null) {
				feedItemView.setFeedItemPic(((Comment) currentItem).sender);
			}
		}
		
		// Pairs with the scheduleTimeout call in onPause.
		AppSettings.cancelTimeout();
	}

}
