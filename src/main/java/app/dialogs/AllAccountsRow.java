/*
 * Inflates a list row holding a counter label and a refresh icon, and exposes methods to drive
 * them. showRefreshing and hideRefreshing both key off whether the icon currently has an
 * animation, so they work as a pair: the first starts the rotation only once, and the second stops
 * it and hides the icon.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

public class AllAccountsRow extends RelativeLayout
{
	private TextView counterView;
	private LayoutInflater inflater;
	private Animation refreshAnimation;
	public ImageView refreshIcon;

	public AllAccountsRow(Context context,
			LayoutInflater inflater)
	{
		super(context);
		this.inflater = inflater;

		// A null inflater is allowed; the system inflater service is used instead.
		if (this.inflater == null)
		{
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.inflater.inflate(R.layout.account_subrow_allaccounts, this, true);

		counterView = (TextView) this.findViewById(R.id.allaccounts_counter);
		refreshIcon = (ImageView) findViewById(R.id.allaccounts_refreshicon);
		refreshAnimation = AnimationUtils.loadAnimation(context,
				R.anim.ic_refresh_rotate);
	}

	public void showRefreshing()
	{
		if (refreshIcon.getVisibility() != VISIBLE) {
			refreshIcon.setVisibility(VISIBLE);
		}

		// Checking for an existing animation keeps repeated calls from restarting the rotation.
		if (refreshIcon.getAnimation() == null) {
			refreshIcon.startAnimation(refreshAnimation);
		}
	}

	public void hideRefreshing()
	{
		// Only an animating icon is hidden; an icon that is visible without an animation stays
		// visible.
		if (refreshIcon.getAnimation() != null)
		{
			refreshIcon.setVisibility(GONE);
			refreshIcon.clearAnimation();
		}
	}

	public void setCounter(int counter)
	{
		if (counter == 0)
		{
			counterView.setVisibility(GONE);
		} else
		{
			// Any value below 10 gets the padding, negatives included, while 12 is shown as "12";
			// 0 never gets here because it hides the label.
			if (counter < 10)
			{
				// Something like " 5 "
				counterView.setText(" " + counter + " ");
			} else
			{
				counterView.setText("" + counter);
			}
			counterView.setVisibility(VISIBLE);
		}
	}
}
