/*
 * Save-or-discard dialog for a push channel screen: the positive button saves the channel and the
 * negative one discards it. When nothing was changed, the dialog is skipped, a short toast is
 * shown and the screen is closed.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import at.meldalin.mobilemail.R;

public class SavePushChannelDialogPreference extends DialogPreference
{
	private SettingsPushChannel pushChannel; 
	private Context context;
	
	public SavePushChannelDialogPreference(Context context, AttributeSet attrs)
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
			pushChannel.saveChannel();
		}
		
		if (which==DialogInterface.BUTTON_NEGATIVE)
		{
			pushChannel.cancel(); 
		}
	}
	
	@Override
	protected void showDialog(Bundle state)
	{
		// With no push channel set, the dialog opens normally. With one set, its changed flag
		// decides whether there is anything to confirm.
		if (pushChannel!=null && !pushChannel.changed)
		{
			Toast.makeText(context, R.string.label_settingsaccount_nochanges, Toast.LENGTH_SHORT).show();
			
			pushChannel.finish(); 
		}
		else
		{
			super.showDialog(state);
		}
	}
	
	public void setPushChannel(SettingsPushChannel pushChannel)
	{
		this.pushChannel = pushChannel; 
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
	}
}
