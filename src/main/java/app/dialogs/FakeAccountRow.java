/*
 * Inflates an account row with name and mail labels, a divider and a remove icon. Tapping the icon
 * calls removeAccount. It stores a true boolean preference whose key is "fakeaccremoved_" followed
 * by the shown mail text, then asks the adapter given through setCallbackInfo to refresh. The
 * callback must be set before a tap for the list to update.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;

import app.asynctask.AccountsListAdapter;
import app.core.AppSettings;

public class FakeAccountRow extends RelativeLayout
{
	private LayoutInflater inflater;
	private View bigDivider;
	private ImageView removeAccountIcon;

	public TextView accountName;
	public TextView accountMail;

	/**
	 * Stays null until setCallbackInfo is called; without it, removal still stores the flag but
	 * nothing refreshes.
	 */
	AccountsListAdapter callback = null;

	public FakeAccountRow(Context context,
			LayoutInflater inflater)
	{
		super(context);
		this.inflater = inflater;

		if (this.inflater == null)
		{
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.inflater.inflate(R.layout.account_subrow_fakeaccount, this, true);

		accountName = (TextView) this.findViewById(R.id.accountname);
		accountMail = (TextView) this.findViewById(R.id.accountmail);
		bigDivider = this.findViewById(R.id.bigdivider);
		removeAccountIcon = (ImageView) findViewById(R.id.removeaccounticon);

		removeAccountIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				removeAccount();
			}
		});
	}

	public void removeAccount()
	{
		// The mail label's current text becomes the preference key, so the label must be filled
		// before the icon is tapped.
		String mailAddressOfAccountToRemove = accountMail.getText().toString();
		// An empty mail label makes the tap do nothing at all.
		if (mailAddressOfAccountToRemove!=null && mailAddressOfAccountToRemove.length()>0) {
			// Update settings
			AppSettings.setBooleanPreference("fakeaccremoved_"+mailAddressOfAccountToRemove, true);
			
			// Update Accounts list view
			if (callback!=null) {
				callback.refresh(true);
			}
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden divider takes no space.
	 */
	public void setBigdividerVisibility(boolean visible)
	{
		if (visible)
		{
			bigDivider.setVisibility(VISIBLE);
		} else
		{
			bigDivider.setVisibility(GONE);
		}
	}

	public void setRemoveAccountIconVisible(boolean visible)
	{
		if (visible)
		{
			removeAccountIcon.setVisibility(VISIBLE);
		} else
		{
			removeAccountIcon.setVisibility(GONE);
		}
	}

	public void setCallbackInfo(AccountsListAdapter callback)
	{
		this.callback = callback;
	}
}
