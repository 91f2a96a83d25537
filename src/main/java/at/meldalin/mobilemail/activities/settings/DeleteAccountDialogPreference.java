/*
 * Confirmation dialog for deleting one account: the positive button shows a short toast, sends a
 * delete request for the configured id and tells the owning account screen to finish.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.request.DeleteAccountRequest;

public class DeleteAccountDialogPreference extends DialogPreference
{
	private SettingsAccount account;
	/**
	 * Zero means no account was set, and a positive click then does nothing.
	 */
	private long accountId = 0;

	public DeleteAccountDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		
		if (which==DialogInterface.BUTTON_POSITIVE)
		{
			if (accountId!=0)
			{
				Toast.makeText(getContext(), R.string.label_accounts_onDelAccount, Toast.LENGTH_SHORT).show();
				MailApp.sendRequest(new DeleteAccountRequest(accountId));
				// Whenever accountId is non-zero, setAccount must also have been called, because
				// account is used here without a null check.
				account.finishDeleted(); 
			}
		}
	}
	
	public void setAccountId(long id)
	{
		accountId = id;
	}
	
	public void setAccount(SettingsAccount a)
	{
		account = a; 
	}
}
