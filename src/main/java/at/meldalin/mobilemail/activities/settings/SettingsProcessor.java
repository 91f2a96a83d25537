/*
 * Loads two settings objects for one server account, lets the user edit them in SettingsAccount,
 * then saves both back and finishes. onCreate reads the serverid extra, uses any AccountSettings
 * and AccountSettings2 already cached in AppSettings, and requests only the missing ones; the
 * result callbacks cache them and open the editor once both are present. When the editor returns
 * RESULT_OK, two save requests are sent with the edited objects read from ServiceLocator, and the
 * activity ends after both save callbacks succeed. Every request schedules a 30-second timeout
 * message on timeoutHandler that its callback removes, and every failure goes through
 * errorHandler.
 */
package at.meldalin.mobilemail.activities.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.AccountSettings;
import app.core.AccountSettings2;
import app.core.AppSettings;
import app.core.ImageData;

import app.dialogs.StyledOkDialog;

import app.request.SettingsFetchRequest;
import app.request.SettingsSaveRequest;
import app.request.SettingsSaveRequest2;
import app.request.SocialFeedRequest;

import app.services.ServiceLocator;


public class SettingsProcessor extends Activity
{
	/**
	 * Account record for serverId loaded in onCreate; its name fills in a blank server-side name
	 * and its timestamp keys the saveSettings calls.
	 */
	private ImageData account;
	private long serverId;
	private TextView progressText;
	
	/**
	 * True between onResume and onPause; errorHandler builds its dialog only while this is set.
	 */
	boolean resumed = false;
	private StyledOkDialog errorDialog;
	
	/**
	 * Each flag is set by its own success callback; whichever callback finds the other flag
	 * already set clears ServiceLocator and finishes, so the activity ends only after both saves
	 * succeed.
	 */
	boolean accountSaved = false;
	boolean pushChannelSaved = false;
	/**
	 * Filled by failed callbacks and read by errorHandler; an empty string means no error from
	 * that side.
	 */
	private String accountError = "";
	private String pushError = "";


    @SuppressLint("HandlerLeak")
	private Handler errorHandler = new Handler()
	{		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Example: accountError "A" and pushError "" give the prefix followed by " A"; when
			// both are empty the text is replaced by the general error string.
			String errorMessage = getString(R.string.label_settingsprocessor_onerror_prefix);
			
			if((accountError != null) && (!accountError.equals("")))
			{
				errorMessage = errorMessage.concat(" " + accountError);
			}
			
			if((pushError != null) && (!pushError.equals("")))
			{
				errorMessage = errorMessage.concat(" " + pushError);
			}
				
			// Applies only when both are exactly empty; a null error is neither appended nor
			// counted as empty here.
			if(((accountError != null) && accountError.equals(""))
			&& ((pushError != null) && pushError.equals("")))
			{
				// generell error
				errorMessage = getString(R.string.label_settingsprocessor_onerror_generell);
			}
			
			// While paused no dialog is built and nothing is shown for this error.
			if(resumed == true)
			{
				errorDialog = new StyledOkDialog(SettingsProcessor.this, errorMessage, new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// Closing the dialog ends the whole activity.
						finish();
					}
				}, false);
			}
		}
	};

    @SuppressLint("HandlerLeak")
	private Handler timeoutHandler = new Handler()
	{		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			clearPending();
			Toast.makeText(getApplicationContext(), R.string.label_settingsprocessor_connectiontimeout, Toast.LENGTH_LONG).show();
			finish();
		}
	};
	
	/**
	 * Drops the edited objects held in ServiceLocator, which onActivityResult and the save
	 * callbacks read.
	 */
	private void clearPending()
	{
		ServiceLocator.setMailService(null);
		ServiceLocator.setNotifier(null);
	}
	
	/**
	 * Request code 1000 is what onActivityResult matches to recognise the editor's result.
	 */
	private final void openAccountSettings()
	{
		Intent accountSettings = new Intent(SettingsProcessor.this, SettingsAccount.class);
		accountSettings.putExtra("serverid", serverId);
		startActivityForResult(accountSettings, 1000);	
	}
	
	/**
	 * Callback for the SocialFeedRequest sent in onCreate; a null settings object means the fetch
	 * failed, with anError giving the reason.
	 */
	public final void onAccountResult(AccountSettings settingsAccount, String anError)
	{
		if(settingsAccount == null)
		{
			// the process is over...
			timeoutHandler.removeMessages(5);
			accountError = anError;
			errorHandler.sendEmptyMessage(0);
		}
		else
		{
			timeoutHandler.removeMessages(5);
			// A blank name from the server is replaced with the locally stored account name before
			// caching.
			if(settingsAccount.name == null || settingsAccount.name.length() == 0)
			{
				settingsAccount.name = this.account.name;
			}
			AppSettings.setAccountSettings(this.serverId, settingsAccount);
			// The editor opens only once both objects are cached, so whichever fetch result
			// arrives second triggers it.
			if(AppSettings.getAccountInfo(this.serverId) != null)
			{
				openAccountSettings();
			}
		}
	}
	
	public final void onPushChannelResult(AccountSettings2 accountInfo, String anError)
	{
		if(accountInfo == null)
		{
			// the process is over...
			timeoutHandler.removeMessages(6);
			pushError = anError;
			errorHandler.sendEmptyMessage(0);
		}
		else
		{
			timeoutHandler.removeMessages(6);
			AppSettings.setAccountInfo(this.serverId, accountInfo);
			// The push settings are also persisted through the mail controller, keyed by the
			// account's timestamp.
			MailApp.getMailController().saveSettings(account.timestamp, accountInfo);
			if(AppSettings.getAccountSettings(this.serverId) != null)
			{
				openAccountSettings();
			}
		}
	}
	
	public final void onAccountSaved(boolean success, String message)
	{
		if(success)
		{
			timeoutHandler.removeMessages(10);
			accountSaved = true;
			// The edited object held in ServiceLocator becomes the cached account settings, and
			// its name is written to the stored account.
			AppSettings.setAccountSettings(this.serverId, ServiceLocator.getMailService());
			MailApp.getMailController().updateAccountName(serverId, ServiceLocator.getMailService().name);
			if(pushChannelSaved)
			{
				clearPending();
				finish();
			}
		}
		else
		{
			timeoutHandler.removeMessages(10);
			accountError = message;
			errorHandler.sendEmptyMessage(0);
		}
	}
	
	public final void onPushChannelSaved(boolean success, String message)
	{
		if(success)
		{
			timeoutHandler.removeMessages(11);
			pushChannelSaved = true;
			
			AppSettings.setAccountInfo(this.serverId, ServiceLocator.getNotifier());
			MailApp.getMailController().saveSettings(account.timestamp, ServiceLocator.getNotifier());

			if(accountSaved)
			{
				clearPending();
				finish();
			}
		}
		else
		{
			timeoutHandler.removeMessages(11);
			pushError = message;
			errorHandler.sendEmptyMessage(0);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// currently only the AccountSettings (et al.) App is called here
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 1000 is the SettingsAccount editor opened by openAccountSettings.
		if(requestCode == 1000)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				progressText.setText(R.string.label_settingsprocessor_saving);
				// Both edited objects must be present; if either is missing nothing is sent and no
				// timeout is scheduled.
				if((ServiceLocator.getMailService() != null) && (ServiceLocator.getNotifier() != null))
				{
					MailApp.sendRequest(new SettingsSaveRequest2(serverId, ServiceLocator.getMailService(), this));	
					// Each save gets its own timeout code, 10 and 11, removed by onAccountSaved
					// and onPushChannelSaved respectively.
					timeoutHandler.sendEmptyMessageDelayed(10, 30000L);
					MailApp.sendRequest(new SettingsSaveRequest(serverId, ServiceLocator.getNotifier(), false, this));
					timeoutHandler.sendEmptyMessageDelayed(11, 30000L);
				}
			}
			else if (resultCode == 1002)
			{
				// Result 1002 from the editor is passed on unchanged to this activity's caller.
				setResult(1002);
				finish();
			}
			else
			{
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without sync the activity asks the app to reconnect through a package-limited broadcast
		// and quits; the return keeps the rest of onCreate from running after finish.
		if(app.settings.AppSettings.syncEnabled == false)
        {
			Intent statusIntent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
			statusIntent.setPackage(app.settings.AppSettings.packageName);
			sendBroadcast(statusIntent);	
			Toast.makeText(SettingsProcessor.this, R.string.toast_noconnection_settings, Toast.LENGTH_LONG).show();
			finish();
			return;
        }
		
		Bundle extras = getIntent().getExtras();
		// A missing serverid extra yields -1, which ends the activity below.
		serverId = extras.getLong("serverid", -1);

		setContentView(R.layout.settingsprocessor);
		
		progressText = (TextView)findViewById(R.id.setproc_progressbartext);
		
		
		if(serverId != -1)
		{
			account = MailApp.getMailController().getAccount(serverId);
			progressText.setText(R.string.label_settingsprocessor_loading);
			
			if(account != null)
			{
				// check if the settings are already stored; only the missing ones are requested from the server
				AccountSettings serverSettings = AppSettings.getAccountSettings(serverId);
				AccountSettings2 pushSettings = AppSettings.getAccountInfo(serverId);
				
				// If both are already cached no request is made and the editor opens at once.
				if((serverSettings != null) && (pushSettings != null))
				{
					openAccountSettings();
				}
				else
				{
					if(serverSettings == null)
					{
						// request account settings from server side
						MailApp.sendRequest(new SocialFeedRequest(serverId, this));
						// Code 5 belongs to this fetch and 6 to the push fetch below;
						// onAccountResult and onPushChannelResult remove them.
						timeoutHandler.sendEmptyMessageDelayed(5, 30000L);
					}
					
					if(pushSettings == null)
					{
						// request push settings from server side
						MailApp.sendRequest(new SettingsFetchRequest(serverId, this));
						timeoutHandler.sendEmptyMessageDelayed(6, 30000L);
					}
				}
			}
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The dialog is dismissed when leaving the foreground and is not rebuilt on resume.
		if(errorDialog != null)
		{
			errorDialog.dismiss();
		}
		resumed = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
	}
	
	
}
