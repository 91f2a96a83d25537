/*
 * A profile header above a news feed. setProfileTopData shows the view, fills the name and picture
 * from a Comment or Tweet, and makes a click on the container open profileUrl. showProfileText and
 * setProfileDetailsTw later fill the text lines, store profileUrl, and fade in the lines and the
 * go-to-profile button. profileUrl starts empty, and openProfile does nothing until one of those
 * two methods has stored a non-empty value.
 */
package at.meldalin.mobilemail.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.Comment;
import app.core.NewsItem;
import app.core.Post;
import app.core.Tweet;

public class SocialNewsfeedProfileTopView extends RelativeLayout {

	private Context context;
	private LayoutInflater inflater;
	private ImageView profilePic;
	private TextView profileName;
	private TextView profileLine1;
	private TextView profileLine2;
	private TextView profileLine3;
	private ImageView gotoProfileButton;

	/**
	 * Read only when the container is clicked, so the URL can be stored before or after
	 * setProfileTopData installs the listener.
	 */
	String profileUrl = "";
	
	private int placeholderHeight = 0;
	private int placeholderWidth = 0;
	private RelativeLayout container;
	
	private void inflateViews() {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.social_newsfeed_profiletopview, this, true);
		
		container = (RelativeLayout)findViewById(R.id.social_newsfeed_profiletopview_container);
		gotoProfileButton = (ImageView)findViewById(R.id.social_newsfeed_profiletopview_gotoprofile);
		
		profilePic = (ImageView)findViewById(R.id.social_newsfeed_profiletopview_profilepic);
		profileName = (TextView)findViewById(R.id.social_newsfeed_profiletopview_profilename);
		profileLine1 = (TextView)findViewById(R.id.social_newsfeed_profiletopview_profileline1);
		profileLine2 = (TextView)findViewById(R.id.social_newsfeed_profiletopview_profileline2);
		profileLine3 = (TextView)findViewById(R.id.social_newsfeed_profiletopview_profileline3);
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.list_ic_mail_anonymous);
		placeholderHeight = drawable.getMinimumHeight();
		placeholderWidth = drawable.getMinimumWidth();
	}
	
	/**
	 * Only the XML-inflation constructor exists, and it inflates the children right away, so every
	 * method can use the fields.
	 */
	public SocialNewsfeedProfileTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflateViews();
	}

	public void setProfileTopData(Post feedItem) {
		SocialNewsfeedProfileTopView.this.setVisibility(RelativeLayout.VISIBLE);
		if (feedItem instanceof Comment) {
			Comment comment = (Comment)feedItem;
			profileName.setText(comment.subject);
			profileName.setTextAppearance(context, R.style.social_feeditem_row_name_text);
			setFeedItemPic(comment.sender);
		} else if (feedItem instanceof Tweet) {
			Tweet tweet = (Tweet)feedItem;
	
			setFeedItemPic(tweet.user.screenName);
			profileName.setTextAppearance(context, R.style.social_feeditem_row_name_twitter_text);
			profileName.setText(tweet.user.name);
			profileLine1.setText("@"+tweet.user.screenName);
		}
		// The listener is replaced on each call. A click first fires the button's own click
		// handling, then opens the stored profile URL.
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoProfileButton.performClick();
				openProfile();
			}
		});
	}

	private void openProfile() {
		if (profileUrl != null && profileUrl.length()>0) {
			BusinessLogic.openUrl(profileUrl, context);
		}
	}

	/**
	 * The picture is looked up in the store by the given key. Clearing the background drops a
	 * placeholder colour left by an earlier call.
	 */
	public void setFeedItemPic(String name) {
		Bitmap bmp = AppSettings.getStore().getPicture(name);
		
		if (bmp != null) {
			profilePic.setBackgroundDrawable(null);
			profilePic.setImageBitmap(bmp);
		} else {
			// Without a cached bitmap, the placeholder size and background color are set. An
			// image from an earlier call is cleared.
			profilePic.setImageDrawable(null);
			profilePic.setMinimumHeight(placeholderHeight);
			profilePic.setMinimumWidth(placeholderWidth);
			profilePic.setBackgroundColor(MailApp.appContext.getResources().getColor(R.color.social_feeditem_row_picnotyetloaded_bg));
		}
		
	}

	public void showProfileText(String line1, String line2, String profileUrl) {
		final Animation animationFadeInOut = AnimationUtils.loadAnimation(context, R.anim.fadein);
		
		if (line1.equals("") && line2.equals("")) {
			profileLine1.setVisibility(View.INVISIBLE);
			profileLine2.setVisibility(View.INVISIBLE);
			profileLine3.setVisibility(View.GONE);				
		} else if (line1.equals("") && !line2.equals("")) {
			profileLine1.setText(line2);
			profileLine1.setVisibility(View.VISIBLE);
			profileLine2.setVisibility(View.INVISIBLE);
			profileLine3.setVisibility(View.GONE);				
			profileLine1.startAnimation(animationFadeInOut);
		} else if (!line1.equals("") && line2.equals("")) {
			profileLine1.setText(line1);
			profileLine1.setVisibility(View.VISIBLE);
			profileLine2.setVisibility(View.INVISIBLE);
			profileLine3.setVisibility(View.GONE);				
			profileLine1.startAnimation(animationFadeInOut);
		} else {
			profileLine1.setText(line1);
			profileLine2.setText(line2);
			profileLine1.setVisibility(View.VISIBLE);
			profileLine2.setVisibility(View.VISIBLE);
			profileLine3.setVisibility(View.GONE);
			profileLine1.startAnimation(animationFadeInOut);
			profileLine2.startAnimation(animationFadeInOut);
		}
		this.profileUrl = profileUrl;
		gotoProfileButton.setVisibility(View.VISIBLE);
		gotoProfileButton.startAnimation(animationFadeInOut);
	}

	/**
	 * Only visibility changes here; the lines keep whatever text they had.
	 */
	public void showAllViews() {
		profileLine1.setVisibility(View.VISIBLE);
		profileLine2.setVisibility(View.VISIBLE);
		profileLine3.setVisibility(View.VISIBLE);
		gotoProfileButton.setVisibility(View.VISIBLE);
	}

	/**
	 * canMessage chooses between the "follows me" and "follows me not" strings, each formatted
	 * with the screen name. The profile URL is the screen name appended to a fixed base. The
	 * picture is not changed.
	 */
	public void setProfileDetailsTw(NewsItem twitterFollower) {
		final Animation animationFadeInOut = AnimationUtils.loadAnimation(context, R.anim.fadein);
		
		profileLine1.setVisibility(View.VISIBLE);
		profileLine2.setVisibility(View.VISIBLE);
		profileLine3.setVisibility(View.VISIBLE);
		
		gotoProfileButton.setVisibility(View.VISIBLE);

		profileName.setText(twitterFollower.name);
		profileLine1.setText("@"+twitterFollower.screenName);
		profileLine2.setText(twitterFollower.description);
		if (twitterFollower.canMessage) {
			profileLine3.setText(getResources().getString(R.string.social_profile_xy_follows_me, twitterFollower.screenName));
		} else {
			profileLine3.setText(getResources().getString(R.string.social_profile_xy_follows_me_not, twitterFollower.screenName));
		}
		profileLine1.startAnimation(animationFadeInOut);
		profileLine2.startAnimation(animationFadeInOut);
		profileLine3.startAnimation(animationFadeInOut);
		
		profileUrl = "https://mobile.twitter.com/"+twitterFollower.screenName;
		gotoProfileButton.startAnimation(animationFadeInOut);
		
	}

}
