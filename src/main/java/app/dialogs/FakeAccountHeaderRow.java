/*
 * Inflates a header row with a single text label whose string is chosen by whether the row is the
 * first entry.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

public class FakeAccountHeaderRow extends RelativeLayout
{
	private LayoutInflater inflater;

	public TextView headerText;

	public FakeAccountHeaderRow(Context context,
			LayoutInflater inflater)
	{
		super(context);
		this.inflater = inflater;

		// A null inflater falls back to the system inflater service.
		if (this.inflater == null)
		{
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.inflater.inflate(R.layout.account_subrow_fakeaccount_header, this,
				true);

		headerText = (TextView) this
				.findViewById(R.id.account_subrow_fakeaccount_header);
	}

	public void setFakeAccountHeaderText(boolean isFirstEntry)
	{
		// True picks the first-entry string, and false picks the one used for every later header.
		if (isFirstEntry)
		{
			headerText.setText(R.string.label_accounts_fakeaccounts_header_first);
		} else
		{
			headerText.setText(R.string.label_accounts_fakeaccounts_header_other);
		}
	}
}
