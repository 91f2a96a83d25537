/*
 * Preference screen for picking a push channel, backed by the default shared preferences and
 * AppSettings.retryCount. onCreate copies retryCount into the channel preference, loads the XML,
 * fills the channel list from AppSettings flags and prunes preferences that do not apply to the
 * build or whitelist setting. Any preference change marks the screen as changed and rebuilds the
 * list; Back then shows the save dialog, saveChannel writes the chosen value back to retryCount
 * and returns RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package at.meldalin.mobilemail.activities.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import at.meldalin.mobilemail.R;

import java.util.Vector;

import app.core.AppSettings;
import app.core.FreemiumManager;

public class SettingsPushChannel extends PreferenceActivity
{
	/**
	 * Static, so it is shared by all instances and reassigned in each onCreate.
	 */
	private static SharedPreferences preferences = null;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
	/**
	 * Set by any preference change; on Back it decides between the save dialog and a no-changes
	 * toast.
	 */
	public boolean changed = false;
	private SavePushChannelDialogPreference savePreference = null;
	private ListPreference channelPreference = null;
    private Handler handler = new Handler();

	private void removePushCategory(){
		// Freemium builds lose the whole push channel category.
		if (FreemiumManager.isFreemiumBuild()){
			final PreferenceCategory pushChannelCat = (PreferenceCategory)findPreference("SETTINGS_PUSHCHANNEL_CAT");
			if(pushChannelCat != null)
			{
				getPreferenceScreen().removePreference(pushChannelCat);
			}
		}
	}

	/**
	 * Builds the choices from AppSettings flags: value "1" when enabled, "3" when running or
	 * syncing. Example: enabled and syncing both true give values "1" and "3"; a stored "3" then
	 * shows the second label as summary.
	 */
	private final void populateChannelEntries(ListPreference channelPreference)
	{
		Vector<String> entries = new Vector<String>();
		Vector<String> entryValues = new Vector<String>();
		
		if(AppSettings.enabled)
		{
			entries.add(getString(R.string.label_pushchannel_xhtml));
			entryValues.add("1");
		}
		
		if(AppSettings.running || AppSettings.syncing)
		{
			entries.add(getString(R.string.label_pushchannel_j2meandroid));
			entryValues.add("3");
		}
		// ListPreference takes CharSequence arrays, so both vectors are copied index by index.
		CharSequence[] entries2 = new CharSequence[entries.size()];
		CharSequence[] entries3 = new CharSequence[entryValues.size()];
		for(int i=0; i<entries.size(); i++){
			entries2[i] = entries.get(i);
		}
		for(int i=0; i<entryValues.size(); i++){
			entries3[i] = entryValues.get(i);
		}
		channelPreference.setEntries(entries2);
		channelPreference.setEntryValues(entries3);
		
		// The default "0" is never among the values built above, so with nothing stored the
		// summary is left unchanged.
		String currentChannel = preferences.getString(channelPreference.getKey(), "0");
		for (int i = 0; i < entries2.length; i++){
			if (entries3[i].equals(currentChannel)){
				channelPreference.setSummary(entries2[i]);
			}
		}
		
		if ((entries2.length == entries3.length) && (entries3.length == 1)){
			savePreference.setEnabled(true);
		}else{
			savePreference.setEnabled(true);
		}
	}
	
	private void removeWhitelistPreference(){
		// The checkbox is removed only when whitelisting is off and both it and its category are
		// found.
		if (!AppSettings.isWhitelistEnabled()){
			final PreferenceCategory pushChannelNotif = (PreferenceCategory)findPreference("SETTINGS_PUSHCHANNEL_NOTIF");
			final CheckBoxPreference use_whitelist = (CheckBoxPreference) findPreference("SETTINGS_GLOBALS_USEWHITELIST");
			
			if((pushChannelNotif != null) && (use_whitelist != null)){
				pushChannelNotif.removePreference(use_whitelist);
			}
		}
	}
	
	/**
	 * SettingsPushChannelProcessor treats this result as a cancel and finishes without sending
	 * anything.
	 */
	public void cancel(){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public void saveChannel(){
		// The chosen value becomes AppSettings.retryCount, the field SettingsPushChannelProcessor
		// sends; "3" is used if nothing is stored.
		AppSettings.retryCount = Integer.parseInt(preferences.getString("SETTINGS_PUSHCHANNEL_CHANNEL", "3"));
		
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Seeds the list with the current retryCount before the XML is loaded, so the list opens
		// on the active value.
		preferences.edit().putString("SETTINGS_PUSHCHANNEL_CHANNEL", String.valueOf(AppSettings.retryCount)).apply();

		addPreferencesFromResource(R.xml.settings_pushchannel);
		
		channelPreference = (ListPreference) findPreference("SETTINGS_PUSHCHANNEL_CHANNEL");
		
		savePreference = (SavePushChannelDialogPreference) findPreference("SETTINGS_PUSHCHANNEL_DOSAVE");
		
		savePreference.setPushChannel(this);
		
		// Must run after savePreference is assigned, since populateChannelEntries enables it.
		populateChannelEntries(channelPreference);

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{	
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
			{
				// repopulate the channel entries after any preference change
				handler.post(new Runnable() 
				{
					@Override
					public void run()
					{
						populateChannelEntries(channelPreference);
					}
				});

				changed  = true;
				
			}
		};
		
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		removeWhitelistPreference();
		removePushCategory();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
	    	if (changed){
	    		// Unsaved changes open the save dialog and consume the key; otherwise the screen
	    		// is cancelled and false is returned.
	    		savePreference.showDialog(null);
				return true;
	    	}else{
	    		Toast.makeText(getApplicationContext(), R.string.label_settingsaccount_nochanges, Toast.LENGTH_SHORT).show();
	    		cancel();
	    	}
    	}
    	return false;
    }
}
