package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.SocialFeedItemRow;
import at.meldalin.mobilemail.views.SpeechbubbledLine;

import java.util.Calendar;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.Comment;
import app.core.Post;
import app.core.Tweet;

/**
 * A item in a social feed
 */
public class SocialDetailItemView extends RelativeLayout
{
	/**
	 * Detail view of one social feed item, either a Comment or a Tweet, wrapping a
	 * SocialFeedItemRow.
	 */
	public SocialFeedItemRow feedItemRow;
	private TextView nameView;
	private TextView nameAddition;
	private ImageView picView;
	private ImageView arrowIcon;
	private ImageView favIcon;
	private TextView dateView;
	private RelativeLayout nameContainer;
	private SpeechbubbledLine speechBubble;
	private RelativeLayout bottomContainer;
	
	private LayoutInflater inflater;
	
	private Post item = null;
	
	private long accountId = -1;
	
	// The index of this item
	private int itemIndex = -1;
	
	private int m_nDefaultProfilePic_Height = 0;
	private int m_nDefaultProfilePic_Width = 0;
	
	// The activity hosting this view
	private Activity handlingActivity;
	
	private Context context;
	
	public SocialDetailItemView(Context context)
	{
		super(context);
		this.context = context;
		initViews();
	}
	
	/**
	 * Opens an item
	 */
	private void openItem()
	{
		if (item != null)
		{
			if (item instanceof Comment)
			{
				Comment comment = (Comment) item;
				// A comment opens only with a subject, a non-empty body, a hosting activity and an
				// id bound by bind().
				if (comment.subject != null &&
						comment.postId != null &&
						comment.postId.length() > 0 &&
						handlingActivity != null &&
						accountId != -1)
				{
					BusinessLogic.openFacebookNewsfeed(handlingActivity, accountId, comment.sender,
							comment.subject, comment.read);
				}
			} else if (item instanceof Tweet)
			{
				Tweet t = (Tweet) item;
				if (t.user != null)
					BusinessLogic.openTwitterProfile(handlingActivity, accountId, t.user.id, t.user.screenName, t.user.name);
			}
		}
	}
	
	/**
	 * Toggles this tweets favorite state between true and false and stores it with the storage manager
	 */
	private void toggleFavorite()
	{
		if (item != null && item instanceof Tweet)
		{
			Tweet t = (Tweet) item;
			// The new favorite state is the negation of the tweet's current one.
			AppSettings.getStore().requestTweetFavorite(accountId, t, !t.favorited);
		}
	}
	
	/**
	 * Creates and fills sub views
	 */
	private void initViews()
	{
		// Called once from the constructor; the speech bubble gets default fill colors here until
		// setSpeechbubbleFillColor changes them.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.social_detailfeed_item_top, this, true);
		
		nameView = (TextView) this.findViewById(R.id.social_detailfeed_item_top_name);
		nameAddition = (TextView) this.findViewById(R.id.social_detailfeed_item_top_nameaddition);
		arrowIcon = (ImageView) this.findViewById(R.id.social_detailfeed_item_top_arrow);
		picView = (ImageView) this.findViewById(R.id.social_detailfeed_item_top_pic);
		favIcon = (ImageView) this.findViewById(R.id.social_detailfeed_item_top_fav);
		feedItemRow = (SocialFeedItemRow) findViewById(R.id.social_detailfeed_item_topitem);
		dateView = (TextView) this.findViewById(R.id.social_detailfeed_item_top_date);
		bottomContainer = (RelativeLayout) this.findViewById(R.id.social_detailfeed_item_top_bottomcontainer);
		
		speechBubble = (SpeechbubbledLine) this.findViewById(R.id.social_detailfeed_item_top_speechbubbledline);
		speechBubble.configure(
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_viewheight),
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_bubblewidth),
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_lineheight),
				this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_stroke),
				this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_fill), false);
		
		nameContainer = (RelativeLayout) this.findViewById(R.id.
				social_detailfeed_item_top_name_container);
		nameContainer.setOnClickListener(m_clickListener);
		
		// Size of the default profile picture, used while no picture is loaded
		Drawable d = context.getResources().getDrawable(R.drawable.list_ic_mail_anonymous);
		// The placeholder size is taken from the anonymous-mail drawable so an empty picture keeps
		// the same space.
		m_nDefaultProfilePic_Height = d.getMinimumHeight();
		m_nDefaultProfilePic_Width = d.getMinimumWidth();
		
		favIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFavorite();
			}
		});
	}
	
	/**
	 * Sets the date on a given row
	 *
	 * @param itemDate the date to set
	 * @param feedId   id of this feed item
	 * @param feedType type of item
	 * @param m_lastLoginTime User's last login time
	 */
	private void setDate(long itemDate, long feedId, int feedType,
	                     Calendar m_lastLoginTime)
	{
		// A null last-login time leaves the date view in whatever state it was in before.
		if (m_lastLoginTime == null)
		{
			// Without the last login time the date is not shown
			return;
		}
		
		dateView.setText(BusinessLogic.formatDateTime(itemDate));
		setVisible(dateView, true);
	}
	
	/**
	 * Helper method to set the visibility in a single line
	 */
	private void setVisible(View v, boolean visible)
	{
		if (visible)
		{
			v.setVisibility(View.VISIBLE);
		} else
		{
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds the given item to this view
	 */
	public void bind(Post item, long feedId,
	                 int feedItemType, Calendar
			                 m_lastLoginTime, int itemIndex, long accountId, Activity handlingActivity)
	{
		this.handlingActivity = handlingActivity;
		this.accountId = accountId;
		this.item = item;
		this.itemIndex = itemIndex;
		
		if (item instanceof Comment)
		{
			Comment comment = (Comment) item;
			
			nameView.setText(comment.subject);
			nameView.setTextAppearance(context, R.style.social_feeditem_row_name_text);
			
			setFeedItemPic(comment.sender);
			nameAddition.setVisibility(View.GONE);
			
			// Store preview in cache
			AppSettings.getStore().requestAvatar(accountId, comment.sender, comment.read);
			
			// The image is only loaded here; setFeedItemPic shows a placeholder until the store
			// has it.
			if (comment.avatarUrl != null && comment.avatarUrl.length() > 0)
			{
				// Load the image
				AppSettings.getStore().refreshPicture(comment.avatarUrl);
			}
		} else if (item instanceof Tweet)
		{
			Tweet t = (Tweet) item;
			
			if (t != null && t.user != null)
			{
				nameView.setText(SocialFeedItemRow.firstNonEmpty(t.user.name, t.user.screenName));
				nameView.setTextAppearance(context, R.style.social_feeditem_row_name_twitter_text);
				
				// If there is a username, show it
				if (t.user.screenName != null && t.user.screenName.length() > 0)
				{
					setFeedItemPic(t.user.screenName);
					nameAddition.setText("@" + t.user.screenName);
					nameAddition.setVisibility(View.VISIBLE);
				}
				
				// Background for retweeted items
				if (t.retweeted)
				{
					bottomContainer.setBackgroundColor(getResources().
							getColor(R.color.list_nothing_retweeted_from));
					speechBubble.setBackgroundColor(getResources().getColor(R.color.list_nothing_retweeted_from));
				}
				// Item is from my self
				else if (t.ownTweet)
				{
					bottomContainer.setBackgroundColor(getResources().
							getColor(R.color.list_nothing_mytweet_from));
					speechBubble.setBackgroundColor(getResources().getColor(R.color.list_nothing_mytweet_from));
				}
				
				setFavorite(t.favorited);
				
				// Store preview in store
				AppSettings.getStore().refreshAvatar(accountId, t.user.screenName);
				
				if (t.mediaUrl != null && t.mediaUrl.length() > 0)
				{
					// Load the image
					AppSettings.getStore().refreshPicture(t.mediaUrl);
				}
			}
		}
		
		// Remove any background so that this view can set the item feedItemRow background
		feedItemRow.setBackgroundResource(R.drawable.social_list_bg_noselector);
		
		feedItemRow.applyTextColors();
		
		feedItemRow.bind(handlingActivity, 0, item, feedId, feedItemType, m_lastLoginTime,
				false, false, true, true);
		
		setDate(item.createdAt, feedId, feedItemType, m_lastLoginTime);
		
		feedItemRow.comment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				URLSpan[] ranges = feedItemRow.getLinkifiedUrls();
				
				if (ranges != null && ranges.length > 0)
				{
					// The chooser opens only when the text contains links.
					BusinessLogic.showLinkChooser(context, ranges, "", accountId, null);
				}
			}
		});
	}
	
	/**
	 * Sets the favorite icon either as on/off
	 *
	 * @param favorite set it if should be on, false if should be off
	 */
	public void setFavorite(boolean favorite)
	{
		if (favorite)
		{
			favIcon.setImageResource(R.drawable.ic_mark_favorite_on_selector);
		} else
		{
			favIcon.setImageResource(R.drawable.ic_mark_favorite_off_selector);
		}
	}
	
	/**
	 * Shows the stored picture for the given id, or an empty placeholder
	 * if there is none yet
	 *
	 * @param feedItemId
	 */
	public void setFeedItemPic(final String feedItemId)
	{
		Bitmap d = AppSettings.getStore().getPicture(feedItemId);
		if (d != null)
		{
			// The background is cleared so the placeholder color does not show around a loaded
			// picture.
			picView.setBackgroundDrawable(null);
			picView.setImageBitmap(d);
		} else
		{
			picView.setMinimumHeight(m_nDefaultProfilePic_Height);
			picView.setMinimumWidth(m_nDefaultProfilePic_Width);
			picView.setBackgroundColor(MailApp.appContext.getResources().getColor(R.color.social_feeditem_row_picnotyetloaded_bg));
			picView.setImageDrawable(null);
		}
	}
	
	/**
	 * Convenience method to decide which color the speech bubble should get
	 *
	 * @param item The item to operate with
	 */
	public void setSpeechbubbleFillColor(Post item)
	{
		int fillColor = 0;
		if (item instanceof Comment)
		{
			Comment comment = (Comment) item;
			// A comment with commentCount 0 uses the normal fill; any other count uses the fill for
			// items that have comments.
			fillColor = comment.commentCount == 0 ? this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_fill) :
					this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_fill_hascomments);
		} else if (item instanceof Tweet)
		{
			fillColor = this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_fill);
		}
		
		speechBubble.configure(
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_viewheight),
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_bubblewidth),
				this.getResources().getInteger(R.integer.social_detailfeed_speechbubbledline_lineheight),
				this.getResources().getColor(R.color.social_detailfeed_speechbubbledline_stroke),
				fillColor, false);
	}
	
	/**
	 * Simply calls the same method from the wrapped SocialFeedItem
	 */
    public void setFeedItemLinkpic(String feedItemId)
	{
		feedItemRow.setFeedItemLinkpic(feedItemId);
	}
	
	/**
	 * A click listener for opening things
	 */
	private OnClickListener m_clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			openItem();
		}
	};
}
