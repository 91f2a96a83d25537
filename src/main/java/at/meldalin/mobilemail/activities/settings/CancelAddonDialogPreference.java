/*
 * Confirmation dialog preference for cancelling the add-on: a positive click asks the owning
 * Settings screen to start the cancellation activity, and a negative click only dismisses the
 * dialog.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CancelAddonDialogPreference extends DialogPreference
{
	/**
	 * Owning screen; it must be set through setSettings before the positive button is pressed,
	 * because onClick calls it without a null check.
	 */
	private Settings settings; 
	
	public CancelAddonDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setSettings(Settings s)
	{
		settings = s;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
	}
	
	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		super.onClick(dialog, which);
		
		if (which==DialogInterface.BUTTON_POSITIVE)
		{
			settings.startCancelAddonProcessor(); 
		}
		
		if (which==DialogInterface.BUTTON_NEGATIVE)
		{
			dialog.dismiss(); 
		}
	}
}
