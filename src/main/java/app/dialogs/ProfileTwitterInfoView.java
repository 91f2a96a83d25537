/*
 * A RelativeLayout that inflates its own layout and shows three counts: followers, following and
 * tweets. setCounts formats each with the default locale's integer format with grouping on, so
 * 12345 shows as "12,345" in an English locale.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

import java.text.NumberFormat;

public class ProfileTwitterInfoView extends RelativeLayout {

	private TextView followerCount;
	private TextView followingCount;
	private TextView tweetCount;
	private Context context;
	
	public ProfileTwitterInfoView(Context context) {
		super(context);
		this.context = context;
		inflateViews();
	}
	
	/**
	 * Inflating with attach true adds the rows to this view, so the findViewById calls below find
	 * them; this runs in the constructor, before any setCounts.
	 */
	private void inflateViews() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.social_newsfeed_profiletwitterinfoview, this, true);
		
		followerCount = (TextView)findViewById(R.id.social_newsfeed_profiletwitterinfo_followerct);
		followingCount = (TextView)findViewById(R.id.social_newsfeed_profiletwitterinfo_followingct);
		tweetCount = (TextView)findViewById(R.id.social_newsfeed_profiletwitterinfo_tweetsct);
	}

	public void setCounts(int _followerCount, int _followingCount, int _tweetCount) {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.format(_followingCount);
		// The integer instance with grouping is the formatter used for all three texts.
		formatter = NumberFormat.getIntegerInstance();
		formatter.setGroupingUsed(true);
		followerCount.setText(formatter.format(_followerCount));
		followingCount.setText(formatter.format(_followingCount));
		tweetCount.setText(formatter.format(_tweetCount));
	}
}
