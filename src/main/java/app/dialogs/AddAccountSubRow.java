package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

/**
 * The last row of the accounts list, which opens the account adder.
 */
public class AddAccountSubRow extends RelativeLayout
{
	private LayoutInflater inflater;
	private TextView nameView;
	private View shade;

	public AddAccountSubRow(Context context,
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
		this.inflater.inflate(R.layout.account_subrow_addaccount, this, true);

		nameView = (TextView) this.findViewById(R.id.account_subrow_addaccount_name);
		shade = this.findViewById(R.id.account_subrow_addaccount_shade);
	}

	/**
	 * With unadded accounts listed above, the row offers to add another account instead.
	 */
	public void setName(boolean hasFakeAccounts)
	{
		nameView.setText(hasFakeAccounts ? R.string.label_accounts_addotheraccount : R.string.label_accounts_addaccount);
	}

	public void setShadeVisible(boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden shade takes no room.
		shade.setVisibility(visible ? VISIBLE : GONE);
	}
}
