/*
 * Loads push channel settings from the server, opens SettingsPushChannel for editing, and sends
 * the chosen channel back before finishing. Each of the two requests pairs with a 30-second
 * timeout message that its callback removes; an expired one toasts and finishes, and a failed load
 * hands its message to errorHandler.
 */
package at.meldalin.mobilemail.activities.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.AppSettings;

import app.request.PushChannelRequest;
import app.request.PushChannelSettingsRequest;

import app.dialogs.StyledOkDialog;


public class SettingsPushChannelProcessor extends Activity
{
	private TextView progressText;
    Context context = this;

    /**
     * Set by a failed load and read by errorHandler; null or empty selects the general error text.
     */
    private String errorMessage = "";

    @SuppressLint("HandlerLeak")
	private Handler errorHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			String errorMsg = "";
			
			// Example: a message "X" yields the prefix string directly followed by "X", with no
			// space added, unlike SettingsProcessor.
			if((errorMessage != null) && (!errorMessage.equals("")))
			{
				errorMsg = errorMsg.concat(getString(R.string.label_settingsprocessor_onerror_prefix) + errorMessage);
			}
			else
			{
				// generell error
				errorMsg = getString(R.string.label_settingsprocessor_onerror_generell);
			}
			
			new StyledOkDialog(SettingsPushChannelProcessor.this.context, errorMsg, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			}, false);
		}
	};

    @SuppressLint("HandlerLeak")
	private Handler timeoutHandler = new Handler()
	{
		// Fires when a request's timeout message, 0 for loading or 10 for saving, is not removed
		// within 30 seconds.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(), R.string.label_settingsprocessor_connectiontimeout, Toast.LENGTH_LONG).show();
			finish();
		}
	};
	
	/**
	 * Callback for PushChannelSettingsRequest; success opens the channel chooser with request code
	 * 1000.
	 */
	public final void onChannelLoaded(boolean success, String message)
	{
		if(success)
		{
			timeoutHandler.removeMessages(0);
			Intent pushChannelSettings = new Intent(SettingsPushChannelProcessor.this, SettingsPushChannel.class);
			startActivityForResult(pushChannelSettings, 1000);	
		}
		else
		{
			// The message is stored before errorHandler is signalled, because the handler reads
			// the field when it processes the message.
			errorMessage = message;
			timeoutHandler.removeMessages(0);
			errorHandler.sendEmptyMessage(0);
			Toast.makeText(getApplicationContext(), "get problem occoured", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Both outcomes remove the save timeout and finish; failure adds a toast.
	 */
	public final void onChannelSaved(boolean success)
	{
		if(success)
		{
			timeoutHandler.removeMessages(10);
			finish();
		}
		else
		{
			timeoutHandler.removeMessages(10);
			Toast.makeText(getApplicationContext(), "Update problem occoured", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// currently only SettingsPushChannel is called here
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1000)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				progressText.setText(R.string.label_settingsprocessor_saving);
				// Sends the channel value that SettingsPushChannel.saveChannel stored in
				// AppSettings.retryCount.
				MailApp.sendRequest(new PushChannelRequest(this, AppSettings.retryCount));
				timeoutHandler.sendEmptyMessageDelayed(10, 30000L);
				
			}
			else
			{
				// Cancel or any other result ends this activity without saving.
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Same sync guard as SettingsProcessor but without the reconnect broadcast; the return
		// skips the rest of onCreate.
		if(app.settings.AppSettings.syncEnabled == false)
        {
			Toast.makeText(SettingsPushChannelProcessor.this, R.string.toast_noconnection_settings, Toast.LENGTH_LONG).show();
			finish();
			return;
        }
		
		setContentView(R.layout.settingsprocessor);
		
		progressText = (TextView)findViewById(R.id.setproc_progressbartext);
		progressText.setText(R.string.label_settingsprocessor_loading);
		
		MailApp.sendRequest(new PushChannelSettingsRequest(this));
		// Timeout code 0 is removed by onChannelLoaded on either outcome.
		timeoutHandler.sendEmptyMessageDelayed(0, 30000L);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	

}
