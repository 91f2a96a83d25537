package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

/**
 * List row for one account: name, mail address, account picture, error marker and a counter of
 * new mails (or of new social items for social accounts).
 */
public class AccountRow extends RelativeLayout
{
	private LayoutInflater inflater;
	private TextView counterView;
	private View shade;

	public TextView name;
	public TextView mailAddress;
	public ImageView icon;
	public View errorInfo;

	public AccountRow(Context context,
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
		// Attaching to this row makes it the parent, so the lookups below search this row's own
		// views.
		this.inflater.inflate(R.layout.account_row, this, true);

		name = (TextView) this.findViewById(R.id.account_row_name);
		mailAddress = (TextView) this.findViewById(R.id.account_row_mailaddress);
		icon = (ImageView) this.findViewById(R.id.account_row_icon);
		errorInfo = this.findViewById(R.id.account_row_errorinfo);
		counterView = (TextView) this.findViewById(R.id.account_row_counter);
		shade = this.findViewById(R.id.account_row_shade);
	}

	/**
	 * Social accounts count new social items, so their counter gets its own background.
	 */
	public void setNewMailCount(int count, boolean social)
	{
		counterView.setBackgroundResource(social ? R.drawable.account_row_counter_social_bg : R.drawable.account_row_counter_bg);
		AccountSubRow.showCounter(counterView, count);
	}

	public void setShadeVisibility(boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden shade takes no room.
		shade.setVisibility(visible ? VISIBLE : GONE);
	}
}
