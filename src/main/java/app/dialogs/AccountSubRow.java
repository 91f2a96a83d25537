package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.SpeechbubbledLine;

/**
 * List row for the favorites and social inbox entries of the accounts list: a label, an optional
 * icon, an unread counter and a speech-bubbled line above it.
 */
public class AccountSubRow extends RelativeLayout
{
	private LayoutInflater inflater;
	private TextView nameView;
	private TextView counterView;
	private ImageView iconView;
	private SpeechbubbledLine speechbubbledLine;

	public AccountSubRow(Context context,
			LayoutInflater inflater)
	{
		super(context);
		this.inflater = inflater;

		// A null inflater is allowed; the context's system inflater is used instead.
		if (this.inflater == null)
		{
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.inflater.inflate(R.layout.account_subrow, this, true);

		nameView = (TextView) this.findViewById(R.id.account_subrow_name);
		counterView = (TextView) this.findViewById(R.id.account_subrow_counter);
		iconView = (ImageView) this.findViewById(R.id.account_subrow_icon);
		speechbubbledLine = (SpeechbubbledLine) this.findViewById(R.id.account_subrow_speechbubbledline);
	}

	public void setSpeechbubbledLineEnabled(boolean enabled)
	{
		// GONE, so the row closes up when the line is off.
		speechbubbledLine.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setName(int resId)
	{
		nameView.setText(resId);
	}

	public void setCounter(int counter)
	{
		showCounter(counterView, counter);
	}

	/**
	 * The icon is only shown when the accounts list is configured to show icons on its sub rows.
	 */
	public void setIconIfEnabled(int drawableRes)
	{
		// The flag is read from resources on every call, so resource qualifiers can decide it per
		// configuration.
		if (getResources().getBoolean(R.bool.show_accounts_list_subrow_icons))
		{
			iconView.setImageResource(drawableRes);
			iconView.setVisibility(VISIBLE);
		} else
		{
			// Hidden even when a drawable is passed in.
			iconView.setVisibility(GONE);
		}
	}

	/**
	 * A count of 0 hides the counter; single-digit counts are padded like the all accounts row.
	 */
	static void showCounter(TextView counterView, int counter)
	{
		// A count of 0 hides the counter instead of showing "0".
		if (counter == 0)
		{
			counterView.setVisibility(View.GONE);
			return;
		}
		// For example, 7 becomes " 7 " and 12 stays "12". Negative counts also get padding: -3
		// becomes " -3 ".
		counterView.setText(counter < 10 ? " " + counter + " " : "" + counter);
		counterView.setVisibility(View.VISIBLE);
	}
}
