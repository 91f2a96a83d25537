/*
 * Save-or-discard dialog for an account settings screen. The positive button saves the account and
 * the negative one discards the edits. An unchanged account closes its screen with a toast instead
 * of showing the dialog.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import at.meldalin.mobilemail.R;

public class SaveSettingsAccountDialogPreference extends DialogPreference
{
	private SettingsAccount account;
	private Context context;
	
	public SaveSettingsAccountDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
		this.context = context; 
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		
		if (which==DialogInterface.BUTTON_POSITIVE)
		{
			/*
			 * save the settings
			 */
			account.saveAccount(); 
		}
		
		if (which==DialogInterface.BUTTON_NEGATIVE)
		{
			/*
			 * discard the settings
			 */
			account.cancel(); 
		}
	}
	
	@Override
	protected void showDialog(Bundle state)
	{
		// A null account falls through to the normal dialog, but either button then needs one,
		// since onClick calls it without a check.
		if (account!=null && !account.changed)
		{
			Toast.makeText(context, R.string.label_settingsaccount_nochanges, Toast.LENGTH_SHORT).show();
			
			account.finish(); 
		}
		else
		{
			super.showDialog(state);
		}
	}
	
	public void setAccount(SettingsAccount a)
	{
		account = a; 
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
	}
}
