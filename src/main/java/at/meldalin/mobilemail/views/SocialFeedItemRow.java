/*
 * A list-row view that inflates a fixed layout and, through bind, fills it from a Comment, a Tweet
 * or a UserFeedItem. bind first hides the optional children, then the branch for the item's type
 * calls the private setters, which show a view only when its data is non-empty. The field link
 * holds the row's target and must be assigned before the link setters run. Those setters read link
 * and clickable to decide whether to attach linkClickListener, which opens link in another
 * activity. Picture slots without a cached bitmap are sized from a drawable measured once at
 * inflation.
 */
package at.meldalin.mobilemail.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import java.util.Calendar;
import java.util.regex.Pattern;

import app.settings.Logger;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.Comment;
import app.core.Post;
import app.core.Tweet;
import app.core.UserFeedItem;

public class SocialFeedItemRow extends RelativeLayout {

	/**
	 * Null and "" both count as empty. For example, (null, "x") gives "x" and ("", null) gives "",
	 * so callers never get null back.
	 */
	public static final String firstNonEmpty(final String a, final String b) {
		if (a != null && a.length() > 0) {
			return a;
		}
		if (b != null && b.length() > 0) {
			return b;
		}
		return "";
	}
	
	private Context context;
	private LayoutInflater inflater;
	private ImageView pic;
	private TextView name;
	public TextView comment;

	private TextView linkTitle;
	private TextView linkUrl;
	private TextView linkContent;
	private RelativeLayout linkPicContainer;
	private ImageView linkPic;
	private TextView linkPicDesc;
	
	private TextView date;
	private TextView replyInfo;
	public ImageView favorite;
	
	/**
	 * Link setters attach linkClickListener only while this is true. bind assigns it only in the
	 * Tweet branch, and applyTextColors sets it to true, so a Comment row keeps whatever value an
	 * earlier call left.
	 */
	public boolean clickable = false;
	// used internally
	private String link = "";
	
	/**
	 * The listener reads link when it is clicked, not when it is attached, so it opens the value
	 * stored by the latest bind.
	 */
	View.OnClickListener linkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openLink(link);
		};
	};
	
	/**
	 * Filled in inflateViews from the minimum size of list_ic_mail_anonymous. setPic uses them as
	 * they are and setFeedItemLinkpic scales them by 1.5.
	 */
	private int placeholderHeight = 0;
	private int placeholderWidth = 0;
	
	/**
	 * The layout is attached to this row, so findViewById on the row finds its children. Both
	 * constructors call this right after storing context, because every setter depends on the
	 * fields assigned here.
	 */
	private void inflateViews() {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.social_feeditem_row, this, true);
		
		pic = (ImageView)findViewById(R.id.social_feeditem_row_pic);
		name = (TextView)findViewById(R.id.social_feeditem_row_name);
		comment = (TextView)findViewById(R.id.social_feeditem_row_comment);
		
		linkTitle = (TextView)findViewById(R.id.social_feeditem_row_linktitle);
		linkUrl = (TextView)findViewById(R.id.social_feeditem_row_linkurl);
		linkContent = (TextView)findViewById(R.id.social_feeditem_row_linkcontent);
		linkPicContainer = (RelativeLayout)findViewById(R.id.social_feeditem_row_linkpic_container);
		linkPic = (ImageView)findViewById(R.id.social_feeditem_row_linkpic);
		linkPicDesc = (TextView)findViewById(R.id.social_feeditem_row_linkpicdesc);
		
		date = (TextView)findViewById(R.id.social_feeditem_row_date);
		replyInfo = (TextView)findViewById(R.id.social_feeditem_row_replyinfo);
		favorite = (ImageView)findViewById(R.id.social_feeditem_row_fav);
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.list_ic_mail_anonymous);
		placeholderHeight = drawable.getMinimumHeight();
		placeholderWidth = drawable.getMinimumWidth();
	}
	
	/**
	 * The spans come from Html.fromHtml in setContent, or from the Linkify calls in bind's Tweet
	 * branch when showLinkifiedUrlsOnly is set.
	 */
	public URLSpan[] getLinkifiedUrls() {
		return comment.getUrls();
	}

	public SocialFeedItemRow(Context context) {
		super(context);
		this.context = context;
		inflateViews();
	}

	public SocialFeedItemRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflateViews();
	}

	private void setDate(long createdAt, long latestPostDate, int rank, Calendar postCal, boolean isVisible) {
		// With no calendar the date view is not touched, so it keeps the text and visibility it
		// had from an earlier bind.
		if (postCal == null) return;
		if (isVisible) {
			date.setText(BusinessLogic.formatShortDate(createdAt, latestPostDate, rank, postCal, true));
			setVisible(date, true);
		} else {
			setVisible(date, false);
		}
	}
	
	/**
	 * Shows the url text; it opens the current link when one is set and clicks are enabled.
	 */
	private void setLinkUrl(String url, String tip) {
		// An empty url hides the view. When link is set but clickable is false, the listener is
		// neither attached nor cleared, so any earlier listener stays.
		if (url == null || url.equals("")) {
			setVisible(linkUrl, false);
			return;
		}

		linkUrl.setText(url);
		if (link == null || link.equals(""))
			linkUrl.setOnClickListener(null);
		else 
			if (clickable) {
				linkUrl.setOnClickListener(linkClickListener);
			}
		setVisible(linkUrl, true);
	}
	
	/**
	 * content is parsed as HTML into the comment view. In the dark style only the content is set,
	 * and the name view stays hidden as bind left it. In the light style the name line is built as
	 * a styled span, with asMail choosing mail or tweet colours and isUnread choosing the selector
	 * variant.
	 */
	private void setContent(String name, String folder, String content, boolean isUnread, boolean isDark, boolean asMail) {
		if (isDark) {
			if (content == null || content.length() == 0) {
				comment.setText("");
				setVisible(comment, false);
			} else {
				setVisible(comment, true);
				comment.setText(Html.fromHtml(content));
			}
		} else {
			if (content != null && content.length()>0) {
				setVisible(comment, true);
				comment.setText(Html.fromHtml(content));
			} else {
				comment.setText("");
				setVisible(comment, false);
			}
			
			final int namecolor_mail = R.color.social_feeditem_row_name_text; 
			final int namecolor_mail_unread = R.color.social_feeditem_row_name_text_selector;
			final int namecolor_tw = R.color.social_feeditem_row_name_tw_text; 
			final int namecolor_tw_unread = R.color.social_feeditem_row_name_tw_text_selector;
			
			Spannable spannable;
			// Example: name "ab" and folder "cde" give the text "ab > cde". Here lname is 2, start
			// is 5 and end is 8. Colour spans cover 0 to 2 and 5 to 8, and the bold span covers 0
			// to 8, including the separator.
			if (folder != null && folder.length() != 0) {
				final int lname = name.length();
				final int lfolder = folder.length();
				// The offset of 3 skips the three-character " > " separator, so the folder's
				// colour span starts on its first letter.
				final int start = lname+3;
				final int end = start + lfolder;
				
				String text = name + " > " + folder;
				spannable = new SpannableString(text);
				if (asMail) {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_mail : namecolor_mail_unread)), 0, lname, 0);
				} else {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_tw : namecolor_tw_unread)), 0, lname, 0);
				}
				spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lname, 0);
				if (asMail) {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_mail : namecolor_mail_unread)), start, end, 0);
				} else {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_tw : namecolor_tw_unread)), start, end, 0);
				}
				spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, end, 0);
			} else {
				spannable = new SpannableString(name);
				if (asMail) {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_mail : namecolor_mail_unread)), 0, name.length(), 0);
				} else {
					spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(!isUnread ? namecolor_tw : namecolor_tw_unread)), 0, name.length(), 0);
				}
				spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), 0);
			}
			
			this.name.setText(spannable);
			setVisible(this.name, true);
		}
	}

	/**
	 * In the dark style the avatar is hidden, and the content container's left padding is set to 0
	 * so the text moves into the freed space. In the light style the bitmap is looked up by name
	 * in the store. Without one, the placeholder minimum size and the "not yet loaded" colour are
	 * used, and any image from an earlier bind is cleared.
	 */
	private void setPic(String name, boolean isDark) {
		if (isDark) {
			pic.setVisibility(View.GONE);
			RelativeLayout container = (RelativeLayout)findViewById(R.id.social_feeditem_itemcontent);
			container.setPadding(0,container.getPaddingTop(),container.getPaddingRight(),container.getPaddingBottom());
		} else {
			Bitmap bmp = AppSettings.getStore().getPicture(name);
			if (bmp != null) {
				// Clearing the background removes a placeholder colour set by an earlier bind, so
				// it does not show around the bitmap.
				pic.setBackgroundDrawable(null);
				pic.setImageBitmap(bmp);
			} else {
				pic.setMinimumHeight(placeholderHeight);
				pic.setMinimumWidth(placeholderWidth);
				pic.setBackgroundColor(MailApp.appContext.getResources().getColor(R.color.social_feeditem_row_picnotyetloaded_bg));
				pic.setImageDrawable(null);
			}
			pic.setVisibility(View.VISIBLE);
		}
	}

	private void setReplyInfoText(String text, boolean isComment) {
		// Shown only for a non-empty text when the row is marked as a comment; otherwise the reply
		// line is hidden.
		if (text != null && !text.equals("") && isComment) {
			replyInfo.setText(text);
			setVisible(replyInfo, true);
		} else {
			setVisible(replyInfo, false);
		}
	}
	
	private void setVisible(View v, boolean b) {
		if (b) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * A false value clears the icon by setting a null bitmap; the view itself stays visible.
	 */
	private void setFavorite(boolean verified) {
		if (verified) {
			favorite.setImageResource(R.drawable.ic_marked_as_favorite_selector);
		} else {
			favorite.setImageBitmap(null);
		}
	}

	private void setFeedItemLinkcontent(String url) {
		if (url == null || url.equals("")) {
			setVisible(linkContent, false);
			return;
		}
		
		linkContent.setText(url);
		setVisible(linkContent, true);
	}

	private void setFeedItemLinkpicdesc(String url) {
		// This follows the same listener rule as setLinkUrl. An empty link clears the listener,
		// and a set link attaches it only while clickable is true.
		if (url != null && !url.equals("")) {
			if (link == null || link.equals(""))
				linkPicDesc.setOnClickListener(null);
			else 
				if (clickable) {
					linkPicDesc.setOnClickListener(linkClickListener);
				}
			linkPicDesc.setText(url);
			setVisible(linkPicDesc, true);
		} else {
			setVisible(linkPicDesc, false);
		}
	}

	private void setFeedItemLinktitle(String url) {
		if (url != null && !url.equals("")) {
			linkTitle.setText(url);
			if (link == null || link.equals(""))
				linkTitle.setOnClickListener(null);
			else 
				if (clickable) {
					linkTitle.setOnClickListener(linkClickListener);
				}
			setVisible(linkTitle, true);
		} else {
			setVisible(linkTitle, false);
		}
	}

	/**
	 * Up to three lines are joined with newlines in a fixed order: retweeted-by, reply-to, then
	 * location. Each line is added only when its Tweet field is non-empty. For example, a source
	 * and a location with no screen name give two lines. When all three are empty, the reply view
	 * is hidden.
	 */
	private void setRetweetedAndReplyInfo(Tweet tweet) {
		String retweetedby = "";
		String replyto = "";
		String location = "";

		if (tweet.tweetSource != null && tweet.tweetSource.length() > 0)
			retweetedby = context.getString(R.string.social_row_comment_text_retweetedby,tweet.tweetSource);

		if (tweet.screenName != null && tweet.screenName.length() > 0)
			replyto = context.getString(R.string.social_row_comment_text_asreplyto,"@"+tweet.screenName);

		if (tweet.location != null && tweet.location.length() > 0)
			location = context.getString(R.string.social_row_comment_text_fromlocation,tweet.location);
		
		String text = "";
		
		if (retweetedby != null && retweetedby.length() > 0)
			text = retweetedby;
		
		if (replyto != null && replyto.length() > 0) {
			if (text != null && text.length() != 0) {
				text = text + "\n" + replyto;
			} else {
				text = replyto;
			}
		}
		if (location != null && location.length() > 0) {
			if (text != null && text.length() != 0) {
				text = text + "\n" +location;
			} else {
				text = location;
			}
		}
		
		if (text != null && text.length() > 0) {
			setVisible(replyInfo, true);
			replyInfo.setText(text);
		} else {
			setVisible(replyInfo, false);
		}
	}

	/**
	 * A null item returns at once and leaves the row as it was. In the light style the background
	 * is reset to list_selector first, so a tweet background from an earlier bind is replaced. The
	 * dark style skips this reset.
	 */
	public void bind(Activity activity, final int position,
			Post feedItem, long latestPostDate, int rank, Calendar postCal, boolean isComment, 
			boolean isMail, boolean isDark, boolean showLinkifiedUrlsOnly) {
		if (feedItem == null) return;
		if (!isDark)
			setBackgroundResource(R.drawable.list_selector);
		
		// Every optional view is hidden before the type branch runs, so a view shown by an earlier
		// bind stays hidden unless the new item fills it. date and favorite are not part of this
		// reset.
		setVisible(pic,false);
		setVisible(name,false);
		setVisible(comment,false);
		setVisible(linkTitle,false);
		setVisible(linkUrl,false);
		setVisible(linkContent,false);
		setVisible(linkPicContainer,false);
		setVisible(linkPic,false);
		setVisible(linkPicDesc,false);
		setVisible(replyInfo,false);
		if (feedItem instanceof Comment) {
			Comment comment = (Comment)feedItem;
			// link must be assigned before the switch, because the link setters read it to decide
			// on their listeners.
			link = comment.inReplyTo;

			// postType selects which link views are filled. Cases 2, 4 and 5 behave the same
			// way. Case 3 shows the source as a picture description instead of a title. Any other
			// value shows no link block.
			switch (comment.postType) {
			case 5:
				setFeedItemLinktitle(comment.source);
				setFeedItemLinkcontent(comment.title);
				setLinkUrl(comment.url,comment.inReplyTo);
				setFeedItemLinkpic(comment.avatarUrl);
				break;
			case 4:
				setFeedItemLinktitle(comment.source);
				setFeedItemLinkcontent(comment.title);
				setLinkUrl(comment.url,comment.inReplyTo);
				setFeedItemLinkpic(comment.avatarUrl);
				break;
			case 3:
				setFeedItemLinkcontent(comment.title);
				setLinkUrl(comment.url,comment.inReplyTo);
				setFeedItemLinkpic(comment.avatarUrl);
				setFeedItemLinkpicdesc(comment.source);
				break;
			case 2:
				setFeedItemLinktitle(comment.source);
				setFeedItemLinkcontent(comment.title);
				setLinkUrl(comment.url,comment.inReplyTo);
				setFeedItemLinkpic(comment.avatarUrl);
				break;
			}
			
			// The sender keys the avatar. subject becomes the name line, folder the suffix after "
			// > ", and author the HTML content.
			setPic(comment.sender, isDark);
			setContent(comment.subject,comment.folder,comment.author,true,isDark, true);
			setDate(comment.createdAt, latestPostDate, rank, postCal,!isDark);
			setReplyInfoText(BusinessLogic.formatCommentLikeCounts(comment.commentCount, comment.likes), isComment);
		} else if (feedItem instanceof Tweet) {
			Tweet tweet = (Tweet)feedItem;

			// The name falls back from the display name to the screen name. link is assigned just
			// before setFeedItemLinkpic, the only link setter this branch calls.
			setPic(tweet.user.screenName, isDark);
			setContent(firstNonEmpty(tweet.user.name, tweet.user.screenName),"",tweet.text,true,isDark, false);
			setDate(tweet.createdAt, latestPostDate, rank, postCal,!isDark);
			setRetweetedAndReplyInfo(tweet);
			link = tweet.mediaUrl;
			// Only dark rows make the media picture clickable. A light row lets the picture follow
			// the row's pressed state instead, so a press on the row highlights the picture too.
			if (isDark) {
				clickable = true;
				linkPic.setDuplicateParentStateEnabled(false);
			} else {
				clickable = false;
				linkPic.setDuplicateParentStateEnabled(true);
			}
			setFeedItemLinkpic(tweet.mediaUrl);
			if (showLinkifiedUrlsOnly) {
				// In-text links are made non-clickable, then web URLs, @handles and #tags get
				// URLSpans. With an empty scheme, a span's URL is the matched text itself, so
				// "@abc" gives a span whose URL is "@abc". getLinkifiedUrls returns these spans.
				comment.setLinksClickable(false);
				Linkify.addLinks(comment,Linkify.WEB_URLS);
				
				Pattern pattern_search =  Pattern.compile("(@[a-zA-Z0-9_]+)");
				Linkify.addLinks(comment, pattern_search, "");
				pattern_search = Pattern.compile("(#[a-zA-Z0-9_]+)");
				Linkify.addLinks(comment, pattern_search, "");
			}
			
			if (!isDark) {
				setFavorite(tweet.favorited);
			}
			
			// An own tweet takes precedence over a retweet when the background is chosen; a
			// row that is neither keeps list_selector, or keeps the background of an earlier bind
			// in the dark style.
			if (tweet.ownTweet == true) {
				if (!isDark) {
					setBackgroundResource(R.drawable.list_mytweet_selector);
				} else {
					setBackgroundResource(R.drawable.list_nothing_mytweet_gradient);
				}
			} else if (tweet.retweeted == true) {
				if (!isDark) {
					setBackgroundResource(R.drawable.list_retweeted_selector);
				} else {
					setBackgroundResource(R.drawable.list_nothing_retweeted_gradient);
				}
			}
		} else if (feedItem instanceof UserFeedItem) {
			// Only the avatar and the name and handle lines are filled. The link and reply views
			// stay hidden from the reset above.
			UserFeedItem twitterUser = (UserFeedItem)feedItem;

			setPic(twitterUser.screenName, isDark);
			setContent(firstNonEmpty(twitterUser.name, twitterUser.screenName),"","@"+twitterUser.screenName,true,isDark, false);
		}
	}

	private void openLink(String link) {
		if (link == null) return;
		
		if (link.startsWith("www")) {
			link = "http://" + link;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(link));
		
		try {
			context.startActivity(i);
		} catch (Exception e) {
			Toast toast = Toast.makeText(context, "could not open link ", Toast.LENGTH_SHORT);
			toast.show();
			Logger.d(e.toString());
		}
	}

	/**
	 * Setting clickable here means link setters called afterwards attach listeners. In a Tweet
	 * bind the value is overwritten, but a Comment bind keeps it.
	 */
	public void applyTextColors() {
		clickable = true;
		comment.setTextColor(getResources().getColor(R.color.social_feeditem_row_content_text));
		linkTitle.setTextColor(getResources().getColor(R.color.social_feeditem_row_linktitle_text));
		linkUrl.setTextColor(getResources().getColor(R.color.social_feeditem_row_linkurl_text));
		linkContent.setTextColor(getResources().getColor(R.color.social_feeditem_row_linkcontent_text));
		linkPicDesc.setTextColor(getResources().getColor(R.color.social_feeditem_row_linkpicdesc_text));
	}

	/**
	 * An empty name hides both the container and the image. A cached bitmap is shown with its
	 * bounds capped at 1.5 times the placeholder; a 48 by 48 placeholder gives 72 by 72, and the
	 * int cast truncates, so 45 gives 67. Listeners are updated only in the bitmap case. Without a
	 * bitmap, the 1.5-times minimum size and the "not yet loaded" colour are set and the image is
	 * cleared.
	 */
	public void setFeedItemLinkpic(String name) {
		if (name == null || name.length()<=0) {
			setVisible(linkPicContainer,false);
			setVisible(linkPic,false);
			return;
		}
		setVisible(linkPic,true);
		setVisible(linkPicContainer,true);
		Bitmap bmp = AppSettings.getStore().getPicture(name);
		if (bmp != null) {
			linkPic.setBackgroundDrawable(null);
			linkPic.setImageBitmap(bmp);
			linkPic.setAdjustViewBounds(true);
			linkPic.setMaxHeight((int)(placeholderHeight*1.5));
			linkPic.setMaxWidth((int)(placeholderWidth*1.5));
			if (link == null || link.equals(""))
				linkPic.setOnClickListener(null);
			else 
				if (clickable) {
					linkPic.setOnClickListener(linkClickListener);
				}
		} else {
			linkPic.setAdjustViewBounds(true);
			linkPic.setMinimumHeight((int)(placeholderHeight*1.5));
			linkPic.setMinimumWidth((int)(placeholderWidth*1.5));
			linkPic.setBackgroundColor(MailApp.appContext.getResources().getColor(R.color.social_feeditem_row_picnotyetloaded_bg));
			linkPic.setImageDrawable(null);
		}

	}
}
