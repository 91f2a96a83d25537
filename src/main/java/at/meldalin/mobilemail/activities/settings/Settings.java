/*
 * Main settings screen, loaded from an XML preference tree that is then wired and pruned at
 * runtime. onCreate fills the accounts entry and attaches listeners that launch other activities,
 * then removes entries that build flags, app settings or a pending sync rule out. onResume
 * registers a receiver for account-update broadcasts and refreshes the accounts, the add-on cancel
 * entry and the app section; onPause unregisters it. Account screens report back through
 * onActivityResult.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.AccountAdder;
import at.meldalin.mobilemail.activities.Updater;

import java.util.Vector;

import app.core.BusinessLogic;
import app.core.AppSettings;
import app.core.FreemiumManager;
import app.core.ImageData;

public class Settings extends PreferenceActivity
{
	/**
	 * Looked up in onCreate before the first refresh; refreshAccounts uses it without a null
	 * check.
	 */
	private PreferenceScreen accountsScreen;

	/**
	 * Account count from the last non-empty refresh; an empty list leaves it unchanged.
	 * updateStartWithAccountsList reads it.
	 */
	private int accountCount = 0; 
	/**
	 * For freemium builds, removes the update-check entry and writes a version summary marked free
	 * or bought. A non-pro state keeps the buy entry and opens the upgrade screen on click; a pro
	 * state removes it. Non-freemium builds only drop the buy entry.
	 */
	private void updateAppSection()
	{
		PreferenceCategory cat = (PreferenceCategory)findPreference("SETTINGS_CAT_APP");
		Preference freemiumBuy = (Preference)findPreference("SETTINGS_FREEMIUM_BUY");
		if (FreemiumManager.isFreemiumBuild()==true)
		{
			Preference pAbout = findPreference("SETTINGS_APP_INFO");
			Preference pAbout2 = findPreference("SETTINGS_APP_CHECK4UPDATE");
			if (cat!=null && pAbout2!=null)
				cat.removePreference(pAbout2);
			
			if (FreemiumManager.getFreemiumState()!=FreemiumManager.FreemiumState.PRO) 
			{
				freemiumBuy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override 
					public boolean onPreferenceClick(Preference arg0)
					{
						FreemiumManager.openUpgradeScreen(Settings.this);
						return true;
					}
				});
				
				// Example: major 3, minor 2, code 45 gives "3.2 Build: 45, " followed by the free
				// label, replacing the shorter summary set in onCreate. The buy and info entries
				// are used unchecked in this branch.
				pAbout.setSummary(app.settings.AppSettings.majorVersion + "." + app.settings.AppSettings.minorVersion + " Build: " + app.settings.AppSettings.appVersionCode + ", " +
						getResources().getString(R.string.freemium_settings_info_free));
			}
			else
			{
				pAbout.setSummary(app.settings.AppSettings.majorVersion + "." + app.settings.AppSettings.minorVersion + " Build: " + app.settings.AppSettings.appVersionCode + ", " +
						getResources().getString(R.string.freemium_settings_info_bought));


				if (cat!=null && freemiumBuy!=null)
					cat.removePreference(freemiumBuy);
			}	
		}
		else
		{
			if (cat!=null && freemiumBuy!=null)
				cat.removePreference(freemiumBuy);
		}
	}
	
	private void filterRoamingPreference()
	{
		// When this build resource is false, the roaming warning entry is removed after onCreate
		// has already attached its listener.
		boolean roamingPreferenceEnabled = getResources().getBoolean(R.bool.use_meldalin_roaming_warning);
		if (roamingPreferenceEnabled == false)
		{
			PreferenceCategory catGlobals = (PreferenceCategory)findPreference("SETTINGS_GLOBALS_CAT");
			Preference roamingWarning = findPreference("SETTINGS_GLOBALS_ROAMING");
			if (catGlobals!=null && roamingWarning!=null)
				catGlobals.removePreference(roamingWarning);
		}
	}
	
	private void hideSocialInboxPreference()
	{
		if (AppSettings.isSocialInboxEnabled()==false)
		{
			PreferenceCategory catGlobals = (PreferenceCategory)findPreference("SETTINGS_GLOBALS_CAT");
			CheckBoxPreference useSocialInbox = (CheckBoxPreference)findPreference("SETTINGS_GLOBALS_USESOCIALINBOX");
			if (catGlobals!=null && useSocialInbox!=null)
				catGlobals.removePreference(useSocialInbox);
		}
	}
	
	/**
	 * With a unified inbox, the checkbox is disabled for exactly one counted account and enabled
	 * otherwise, including a count of zero, and p must exist. Without a unified inbox, it is
	 * removed.
	 */
	private void updateStartWithAccountsList()
	{
		CheckBoxPreference p = (CheckBoxPreference)findPreference("SETTINGS_GLOBALS_STARTWITHACCOUNTSLIST");
		
		if (AppSettings.isUnifiedInboxEnabled()==true)
		{
			if (accountCount == 1)
				p.setEnabled(false);
			else
				p.setEnabled(true); 
		}
		else
		{
			PreferenceCategory catGlobals = (PreferenceCategory)findPreference("SETTINGS_GLOBALS_CAT");
			if (catGlobals!=null && p!=null)
				catGlobals.removePreference(p);
		}
	}
	
	private void hideUnsupportedPreferences()
	{
		// While a sync is pending, the entries for adding an account, adding a push channel,
		// loading images and the social inbox are removed. Each removal is guarded, so entries
		// already gone are skipped.
		if (app.settings.AppSettings.pendingSync)
		{
			PreferenceCategory catAccounts = (PreferenceCategory)findPreference("SETTINGS_ACC_CAT");
			PreferenceCategory catGlobals = (PreferenceCategory)findPreference("SETTINGS_GLOBALS_CAT");
			PreferenceScreen newAccount = (PreferenceScreen)findPreference("SETTINGS_SHOW_ACCOUNTADDER");
			if (catAccounts!=null && newAccount!=null)
				catAccounts.removePreference(newAccount);
			
			Preference newPushChannel = findPreference("SETTINGS_SHOW_PUSH_CHANNEL");
			if (catGlobals!=null && newPushChannel!=null)
				catGlobals.removePreference(newPushChannel);
			
			CheckBoxPreference loadImages = (CheckBoxPreference)findPreference("SETTINGS_GLOBALS_LOADIMAGES");
			if (catGlobals!=null && loadImages!=null)
				catGlobals.removePreference(loadImages);
			
			CheckBoxPreference useSocialInbox = (CheckBoxPreference)findPreference("SETTINGS_GLOBALS_USESOCIALINBOX");
			if (catGlobals!=null && useSocialInbox!=null)
				catGlobals.removePreference(useSocialInbox);
		}
	}
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshAccounts(); 
		}
	};
	
	/**
	 * Rebuilds the accounts entry from the controller's list. With no accounts, the entry is
	 * disabled. With one account, the entry itself becomes that account's link, showing its name
	 * and email. With several, it gets one child entry per account. Each link opens
	 * SettingsProcessor for result 1001, passing the account's timestamp as "serverid".
	 */
	private void refreshAccounts()
	{
		Vector<ImageData> v = MailApp.getMailController().getAccounts(false);
		
		if (v==null || v.size() == 0)
		{
			accountsScreen.setEnabled(false);
			return;
		}
		
		accountsScreen.setEnabled(true);
		
		if (v.size()==1)
		{
			accountCount = v.size();
			
			final ImageData account = v.elementAt(0);

			accountsScreen.setTitle(account.name); 
			accountsScreen.setSummary(account.email); 
				
			accountsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override 
				public boolean onPreferenceClick(Preference pref)
				{
					Intent i = new Intent(Settings.this, SettingsProcessor.class); 
						
					i.putExtra("serverid", account.timestamp);
	
					Settings.this.startActivityForResult(i, 1001);
				
					return true; 
				}
			});
				
			PreferenceCategory cat = (PreferenceCategory)findPreference("SETTINGS_ACC_CAT"); 
			cat.setTitle(R.string.label_settings_cat_account); 
		}
		else 
		{
			accountCount = v.size();
			
			// The list is cleared before rebuilding, so repeated refreshes do not add the same
			// accounts twice; the entry no longer opens the single account of before.
			accountsScreen.removeAll();
			accountsScreen.setOnPreferenceClickListener(null);
				
			for (final ImageData account : v)
			{
				// Each child is built on a wrapper of the application context. On Android N and
				// later, the wrapper is given the platform's default theme first.
				ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
					
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					wrapper.setTheme(android.R.style.Theme);
				}			
					
				Preference p = new Preference(wrapper);
				p.setTitle(account.name); 
				p.setSummary(account.email); 
					
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override 
					public boolean onPreferenceClick(Preference pref)
					{
						Intent i = new Intent(Settings.this, SettingsProcessor.class); 
							
						i.putExtra("serverid", account.timestamp);
			
						Settings.this.startActivityForResult(i, 1001);
						
						return true; 
					}
				});
					
				accountsScreen.addPreference(p);
			}
		}
	}
	
	/**
	 * Hands the cancel entry this activity so its dialog can start the cancellation, then sets its
	 * state. Without billing, the entry is removed. With billing, it is enabled only for a bought,
	 * cancelable, not yet cancelled add-on; the trial, not-cancelable, cancelled and not-bought
	 * states each set a summary and disable it.
	 */
	private void updateCancelAddon()
	{
		CancelAddonDialogPreference pCancel = (CancelAddonDialogPreference)findPreference("SETTINS_APP_CANCELADDON");
		
		if (pCancel==null)
		{
			return; 
		}
		
		pCancel.setSettings(this); 
		
		if (AppSettings.isWithBilling())
		{
			pCancel.setTitle(R.string.label_settingsabo_title);
			
			if (AppSettings.isAddonMoreMailBought())
			{
				if (AppSettings.isAddonMoreMailTrial())
				{
					pCancel.setSummary(R.string.label_settingsabo_summary_intrial);
					pCancel.setEnabled(false);
				}
				else if (AppSettings.isAddonMoreMailCancelable())
				{
					pCancel.setDialogTitle(R.string.label_settingsabo_cancel_dialogtitle);
					pCancel.setDialogMessage(R.string.label_settingsabo_cancel_dialogmsg);
					
					if (AppSettings.isAddonMoreMailCanceled())
					{
						// A cancelled add-on shows its expiry date when the date can be formatted;
						// a null result falls back to the summary without a date.
						String s = BusinessLogic.formatDateTime(AppSettings.getAddonMoreMailExpDate());
						
						if (s==null)
						{
							pCancel.setSummary(R.string.label_settingsabo_summary_canceled);
						}
						else
						{
							pCancel.setSummary(getString(R.string.label_settingsabo_summary_canceled_stillactive, s));
						}
						
						pCancel.setEnabled(false);
					}
					else
					{
						pCancel.setSummary(R.string.label_settingsabo_summary_bought_cancelable);
						pCancel.setEnabled(true);
					}
				}
				else
				{
					pCancel.setSummary(R.string.label_settingsabo_summary_bought_notcancelable);
					pCancel.setEnabled(false);
				} 
			}
			else
			{
				pCancel.setSummary(R.string.label_settingsabo_summary_notbought);
				pCancel.setEnabled(false);
			}
		}
		else
		{
			PreferenceCategory pCat = (PreferenceCategory)findPreference("SETTINGS_CAT_APP");
			pCat.removePreference(pCancel);
		}
	}
		
	/**
	 * Called by the cancel dialog on its positive button; this screen is not finished, so it is
	 * shown again when the cancellation screen closes.
	 */
	public void startCancelAddonProcessor()
	{
		Intent i = new Intent(this, CancelAddonProcessor.class);
		startActivity(i);
	}
	
	
	/**
	 * Result 1002 from an account screen opened with request 1001 closes settings and opens the
	 * main screen; any other result keeps settings open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1001 && resultCode==1002)
		{
			finish();
			BusinessLogic.openMainScreen(this, null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings);
		
		accountsScreen = (PreferenceScreen)findPreference("SETTINGS_SHOW_ACCOUNTS");
		// This first refresh sets accountCount before updateStartWithAccountsList reads it.
		refreshAccounts();
		
		Preference newAccount = findPreference("SETTINGS_SHOW_ACCOUNTADDER");
		newAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override 
			public boolean onPreferenceClick(Preference arg0)
			{
				Intent i = new Intent(Settings.this, AccountAdder.class); 
				Settings.this.startActivity(i);
				return true;
			}
		});
		
		Preference newPushChannel = findPreference("SETTINGS_SHOW_PUSH_CHANNEL");
		newPushChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override 
			public boolean onPreferenceClick(Preference arg0)
			{
				Intent i = new Intent(Settings.this, SettingsPushChannelProcessor.class); 
				Settings.this.startActivity(i);
				return true;
			}
		});
		
		Preference rPref = findPreference("SETTINGS_GLOBALS_ROAMING");
		// A change first updates the app's roaming state and calls startNetIo with 12; returning
		// true then lets the new value be stored.
		rPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference obj, Object newValue)
			{
				MailApp.instance.updateRoamingState((Boolean)newValue);
				MailApp.startNetIo(12);
				return true;
			}
		});
		
		findPreference("SETTINGS_APP_INFO").setSummary(app.settings.AppSettings.majorVersion+"."+app.settings.AppSettings.minorVersion+"."+app.settings.AppSettings.appVersionCode);
		
		Preference pUpdateCheck = findPreference("SETTINGS_APP_CHECK4UPDATE");
		pUpdateCheck.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override 
			public boolean onPreferenceClick(Preference arg0)
			{
				Intent i = new Intent(Settings.this, Updater.class);
				Settings.this.startActivity(i);
				return true;
			}
		});
		updateStartWithAccountsList();
		hideSocialInboxPreference();
		hideUnsupportedPreferences();
		filterRoamingPreference();
		
		MailApp.trackEvent("Settings_open");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pairs with the registration in onResume, so each pause unregisters the receiver that the
		// preceding resume registered.
		unregisterReceiver(updateReceiver); 
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		IntentFilter iF = new IntentFilter("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS"); 
		registerReceiver(updateReceiver, iF); 
		
		// Refreshing here picks up account changes made while the screen was paused, when no
		// receiver was registered.
		refreshAccounts(); 
		
		updateCancelAddon();
		updateAppSection();
	}	
}
