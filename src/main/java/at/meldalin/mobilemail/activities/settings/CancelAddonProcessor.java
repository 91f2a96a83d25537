/*
 * Sends one add-on cancellation request and waits for the reply, then closes itself after a toast
 * or dialog. onCreate stops early when sync is off or the add-on is not bought; otherwise it sends
 * the request and arms a timeout. Whichever comes first decides the outcome: the timeout shows a
 * toast and finishes, while the result handler removes the pending timeout and shows the outcome.
 */
package at.meldalin.mobilemail.activities.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.AppSettings;
import app.dialogs.ConfirmationToast;
import app.dialogs.StyledOkDialog;
import app.request.CancelAddonRequest;

public class CancelAddonProcessor extends Activity
{
	Context context = this; 
	
	/**
	 * Runs only if no result removed its message within the delay; it reports the timeout and
	 * closes the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), R.string.label_settingsprocessor_connectiontimeout, Toast.LENGTH_LONG).show();
			finish();	 	
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (!app.settings.AppSettings.syncEnabled)
		{
			Toast.makeText(this, R.string.toast_noconnection_aboCancel, Toast.LENGTH_LONG).show();
			finish(); 
			return;
		}
					
		setContentView(R.layout.settingsprocessor);
		
		if (AppSettings.isAddonMoreMailBought())
		{
			MailApp.sendRequest(new CancelAddonRequest(1, this));
			// Message code 0 is the one resultHandler removes, so both places must use the same
			// code.
			timeoutHandler.sendEmptyMessageDelayed(0, 30000); // 30 seconds 
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.label_settingsabo_summary_notbought, Toast.LENGTH_LONG).show(); 
			finish(); 
		}
	}
	
	/**
	 * Handles the request outcome on the thread that created the activity. Code 100 shows a
	 * confirmation toast and finishes at once; 235 shows a fixed message; any other code shows
	 * msg.obj as text, falling back to a generic error text when it is null, empty or "-1". Each
	 * dialog finishes the screen when dismissed.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	public Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			timeoutHandler.removeMessages(0); 
			// A screen that the timeout or the user has already closed has no window for a dialog.
			if (isFinishing() && msg.what != 100)
				return;
			
			switch (msg.what)
			{
				case 100:
				{
					new ConfirmationToast(context, R.string.label_settingsabo_cancel_ok);
					finish();
					break;
				}
				
				case 235:
				{
					String msgText = getString(R.string.label_settingsabo_cancel_alreadycanceled);
					
					new StyledOkDialog(CancelAddonProcessor.this.context, msgText, new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							finish(); 
						}
					}, false);
					
					break;
				}
				
				default: 
				{
					String msgText = (String)msg.obj;
					if (msgText == null || msgText.length()==0 || msgText.equals("-1"))
					{
						msgText = getString(R.string.label_settingsabo_cancel_onerror);
					}
					
					new StyledOkDialog(CancelAddonProcessor.this.context, msgText, new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							finish(); 
						}
					}, false);
					
					break;
				} 
			}
		}
	};
}
