/*
 * Shows one mail account's settings in an Android preference screen and returns the edits to the
 * caller. onCreate copies the stored account and notification settings from AppSettings into the
 * app-wide default SharedPreferences before the XML screen is inflated, so the widgets start with
 * this account's values. A change listener repairs bad hour and empty values, refreshes the
 * summaries and marks the screen as changed. Saving reads the preferences back into clones of the
 * stored objects and hands them to ServiceLocator. Cancelling, deleting and saving each set a
 * distinct activity result and finish.
 */
package at.meldalin.mobilemail.activities.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.ImageData;
import app.core.AppSettings;
import app.core.AccountSettings;
import app.core.AccountSettings2;
import app.core.BitFlags;
import app.services.ServiceLocator;
import app.settings.AccountType;
import app.settings.Logger;

public class SettingsAccount extends PreferenceActivity {

	/**
	 * Set by the preference listener on any key change, including its own fix-up writes. Read on
	 * Back to decide between showing the save dialog and cancelling.
	 */
	public boolean changed = false;

	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly; a listener stored
	 * in a local variable could be collected and stop firing.
	 */
	private OnSharedPreferenceChangeListener prefListener;
	/**
	 * Used to post refreshSummaries out of the change callback so the summaries are rebuilt after
	 * the preference write that triggered them.
	 */
	private Handler handler = new Handler();
	/**
	 * Found in onCreate and shown by onKeyDown when Back is pressed with unsaved changes.
	 */
	private SaveSettingsAccountDialogPreference saveDialog;
	/**
	 * Read from the "serverid" intent extra and used for every AppSettings lookup and for the
	 * delete dialog.
	 */
	private long accountId;

	/**
	 * Both stay -1 unless the mail controller knows the account; at -1 refreshSummaries neither
	 * disables editing nor removes any screens.
	 */
	private int accountType = -1;
	private int accountMode = -1;

	/**
	 * Starts from a clone of the stored settings, so fields with no preference keep their stored
	 * values, and overwrites the rest with the current preference values.
	 */
	private AccountSettings readAccountSettings() {
		AccountSettings result = (AccountSettings) AppSettings.getAccountSettings(accountId).clone();

		result.name = prefs.getString("SETTINGS_ACCOUNT_NAME", "");
		result.displayName = prefs.getString("SETTINGS_ACCOUNT_DISPLAYNAME", "");

		result.setEmail(prefs.getString("SETTINGS_ACCOUNT_EMAILADR", ""));
		result.setPassword(prefs.getString("SETTINGS_ACCOUNT_EMAILPW", ""));
		result.setServer(prefs.getString("SETTINGS_ACCOUNT_PISERVER", ""));
		// A value that is not a number falls back to protocol 0, the value setupProtocolList shows
		// as "none".
		try {
			result.protocol = Integer.parseInt(prefs.getString("SETTINGS_ACCOUNT_PROTOCOL", "0"));
		} catch (NumberFormatException nfe) {
			result.protocol = 0;
		}
		result.setUsername(prefs.getString("SETTINGS_ACCOUNT_USERNAME", ""));

		// An empty signature text turns the signature flag off, and any other text turns it on, so
		// the flag always follows the text.
		String signatureText = prefs.getString("SETTINGS_ACCOUNT_SIGNATURETEXT", "");
		if (signatureText.equals("")) {
			result.hasSignature = false;
			result.setSignature("");
		} else {
			result.hasSignature = true;
			result.setSignature(signatureText);
		}

		result.autoDelete = prefs.getBoolean("SETTINGS_ACCOUNT_AUTODELON", false);
		try {
			// Unparseable day counts fall back to 30, the same as the default used when the key is
			// missing.
			result.setAutoDeleteDays(Integer.parseInt(prefs.getString("SETTINGS_ACCOUNT_AUTODELDAYS", "30")));
		} catch (NumberFormatException nfe) {
			result.setAutoDeleteDays(30);
		}
		try {
			// -1 is the stored value behind the "64 KB" choice in setupPartialFetchList, so a bad
			// value ends up as that choice.
			result.partialFetchSize = Integer.parseInt(prefs.getString("SETTINGS_ACCOUNT_PARTIALFETCHSIZE", "-1"));
		} catch (NumberFormatException nfe) {
			result.partialFetchSize = -1;
		}
		return result;
	}

	/**
	 * Builds the notification settings the same way: it clones the stored object and overwrites it
	 * from preferences, falling back to 8, 22 and 1 for empty or unparseable hour values.
	 */
	private AccountSettings2 readNotificationSettings() {
		AccountSettings2 result = (AccountSettings2) AppSettings.getAccountInfo(accountId).clone();
		result.notificationsOn = prefs.getBoolean("SETTINGS_NOTIF_NTFON", false);
		result.vibrationOn = prefs.getBoolean("SETTINGS_NOTIF_VIBRATIONON", false);
		result.soundOn = prefs.getBoolean("SETTINGS_NOTIF_SOUNDON", false);

		// from hour
		String fromHour = prefs.getString("SETTINGS_NOTIF_FROMHOUR", "8");
		// An empty string is handled before parsing because an edit text preference can store ""
		// even though the key exists, so the getString default does not apply.
		if (fromHour.equals("")) {
			result.fromHour = 8;
		} else {
			try {
				result.fromHour = Integer.parseInt(fromHour);
			} catch (NumberFormatException ne) {
				result.fromHour = 8;
			}
		}

		// till hour
		String tillHour = prefs.getString("SETTINGS_NOTIF_TILLHOUR", "22");
		if (tillHour.equals("")) {
			result.tillHour = 22;
		} else {
			try {
				result.tillHour = Integer.parseInt(tillHour);
			} catch (NumberFormatException ne) {
				result.tillHour = 22;
			}
		}

		// at most hours
		try {
			// Unlike the two hour fields, an empty value here is not special-cased; parseInt fails
			// on "" and the catch yields 1.
			result.atMostHours = Integer.parseInt(prefs.getString("SETTINGS_NOTIF_ATMOSTHOURS", "1"));
		} catch (NumberFormatException nfe) {
			result.atMostHours = 1;
		}

		// Each weekday maps to its own power-of-two value: Sunday 1, Monday 2, Tuesday 4,
		// Wednesday 8, Thursday 16, Friday 32, Saturday 64. A missing key counts as checked.
		// saveToPreferences uses the same values in reverse.
		BitFlags weekdays = new BitFlags();
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_MONDAY", true)) {
			weekdays.addFlag(2);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_TUESDAY", true)) {
			weekdays.addFlag(4);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_WEDNESDAY", true)) {
			weekdays.addFlag(8);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_THURSDAY", true)) {
			weekdays.addFlag(16);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_FRIDAY", true)) {
			weekdays.addFlag(32);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_SATURDAY", true)) {
			weekdays.addFlag(64);
		}
		if (prefs.getBoolean("SETTINGS_NOTIF_WDAY_SUNDAY", true)) {
			weekdays.addFlag(1);
		}

		result.weekdays = weekdays;
		return result;
	}

	/**
	 * Used when leaving without changes, and also when saveToPreferences cannot load the account.
	 */
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Result code 1002 tells the caller the account was deleted, as opposed to RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public void finishDeleted() {
		setResult(1002);
		finish();
	}

	/**
	 * Both read methods clone the stored settings, so nothing stored is changed until the
	 * ServiceLocator calls receive the edited copies. The result is set before finish so the
	 * caller receives it.
	 */
	public void saveAccount() {
		ServiceLocator.setMailService(readAccountSettings());
		ServiceLocator.setNotifier(readNotificationSettings());
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Writes every field that the read methods later read back, turning numbers into strings
	 * because list and edit text preferences store strings.
	 */
	private void saveToPreferences(AccountSettings accountSettings, AccountSettings2 notifSettings) {

		if (accountSettings == null || !accountSettings.deleted || notifSettings == null) {
			cancel();
			return;
		}

		// When the mail controller has no entry for the account, accountType and accountMode keep
		// their -1 values.
		ImageData acc = MailApp.getMailController().getAccount(accountSettings.accountId);
		if (acc != null) {
			accountType = acc.type;
			accountMode = acc.type;
		}

		// One editor collects all the writes, and apply commits them together.
		Editor editor = prefs.edit();

		editor.putString("SETTINGS_ACCOUNT_NAME", accountSettings.name);
		editor.putString("SETTINGS_ACCOUNT_DISPLAYNAME", accountSettings.displayName);
		editor.putString("SETTINGS_ACCOUNT_EMAILADR", accountSettings.getEmail());
		editor.putString("SETTINGS_ACCOUNT_EMAILPW", accountSettings.getPassword());
		editor.putString("SETTINGS_ACCOUNT_PISERVER", accountSettings.getServer());
		editor.putString("SETTINGS_ACCOUNT_PROTOCOL", String.valueOf(accountSettings.protocol));
		editor.putString("SETTINGS_ACCOUNT_USERNAME", accountSettings.getUsername());
		editor.putString("SETTINGS_ACCOUNT_SIGNATURETEXT", accountSettings.getSignature());
		editor.putBoolean("SETTINGS_ACCOUNT_AUTODELON", accountSettings.autoDelete);
		editor.putString("SETTINGS_ACCOUNT_AUTODELDAYS", String.valueOf(accountSettings.getAutoDeleteDays()));
        editor.putString("SETTINGS_ACCOUNT_PARTIALFETCHSIZE", String.valueOf(accountSettings.partialFetchSize));

		editor.putBoolean("SETTINGS_NOTIF_NTFON", notifSettings.notificationsOn);
		editor.putBoolean("SETTINGS_NOTIF_VIBRATIONON", notifSettings.vibrationOn);
		editor.putBoolean("SETTINGS_NOTIF_SOUNDON", notifSettings.soundOn);
		editor.putString("SETTINGS_NOTIF_FROMHOUR", String.valueOf(notifSettings.fromHour));
		editor.putString("SETTINGS_NOTIF_TILLHOUR", String.valueOf(notifSettings.tillHour));
		editor.putString("SETTINGS_NOTIF_ATMOSTHOURS", String.valueOf(notifSettings.atMostHours));

		// Reverse of the weekday mapping in readNotificationSettings: a weekdays value of 2 + 8 +
		// 1 = 11 checks Monday, Wednesday and Sunday and unchecks the other four.
		BitFlags weekdays = new BitFlags(notifSettings.weekdays.getFlags());
		editor.putBoolean("SETTINGS_NOTIF_WDAY_MONDAY", weekdays.hasFlag(2));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_TUESDAY", weekdays.hasFlag(4));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_WEDNESDAY", weekdays.hasFlag(8));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_THURSDAY", weekdays.hasFlag(16));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_FRIDAY", weekdays.hasFlag(32));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_SATURDAY", weekdays.hasFlag(64));
		editor.putBoolean("SETTINGS_NOTIF_WDAY_SUNDAY", weekdays.hasFlag(1));

        // apply updates the in-memory preferences at once and writes to disk later, so
        // addPreferencesFromResource, called next in onCreate, already sees these values.
        editor.apply();
	}

	/**
	 * Removes exactly the keys that saveToPreferences writes. These keys live in the app-wide
	 * default preferences, so without this step values left from an earlier account could show
	 * through.
	 */
	private void clearPreferences() {
		Editor editor = prefs.edit();

		editor.remove("SETTINGS_ACCOUNT_NAME");
		editor.remove("SETTINGS_ACCOUNT_DISPLAYNAME");
		editor.remove("SETTINGS_ACCOUNT_EMAILADR");
		editor.remove("SETTINGS_ACCOUNT_EMAILPW");
		editor.remove("SETTINGS_ACCOUNT_PISERVER");
		editor.remove("SETTINGS_ACCOUNT_PROTOCOL");
		editor.remove("SETTINGS_ACCOUNT_USERNAME");
		editor.remove("SETTINGS_ACCOUNT_SIGNATURETEXT");
		editor.remove("SETTINGS_ACCOUNT_AUTODELON");
		editor.remove("SETTINGS_ACCOUNT_AUTODELDAYS");
        editor.remove("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");

		editor.remove("SETTINGS_NOTIF_NTFON");
		editor.remove("SETTINGS_NOTIF_VIBRATIONON");
		editor.remove("SETTINGS_NOTIF_SOUNDON");
		editor.remove("SETTINGS_NOTIF_FROMHOUR");
		editor.remove("SETTINGS_NOTIF_TILLHOUR");
		editor.remove("SETTINGS_NOTIF_ATMOSTHOURS");

		editor.remove("SETTINGS_NOTIF_WDAY_MONDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_TUESDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_WEDNESDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_THURSDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_FRIDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_SATURDAY");
		editor.remove("SETTINGS_NOTIF_WDAY_SUNDAY");

		editor.apply();
	}

	/**
	 * The displayed labels and stored values are matched by position, so the two arrays must keep
	 * the same order and length.
	 */
	private final void setupAtMostHoursList() {
		ListPreference listPref = (ListPreference) findPreference("SETTINGS_NOTIF_ATMOSTHOURS");

		final CharSequence[] list_entries = { getString(R.string.label_settingsaccount_atmosthours_entry_0),
				getString(R.string.label_settingsaccount_atmosthours_entry_1),
				getString(R.string.label_settingsaccount_atmosthours_entry_2),
				getString(R.string.label_settingsaccount_atmosthours_entry_4),
				getString(R.string.label_settingsaccount_atmosthours_entry_8),
				getString(R.string.label_settingsaccount_atmosthours_entry_12),
				getString(R.string.label_settingsaccount_atmosthours_entry_24) };

		// Hours between notifications. 0 and 24 have their own summary texts in refreshSummaries.
		final CharSequence[] list_entryValues = { "0", "1", "2", "4", "8", "12", "24" };

		if (listPref != null) {
			listPref.setEntries(list_entries);
			listPref.setEntryValues(list_entryValues);
		}
	}

	/**
	 * Disables the server and credential fields and the delete entry; name, signature and
	 * notification settings stay editable.
	 */
	private final void disableEditing() {
		Preference pref;
		pref = findPreference("SETTINGS_ACCOUNT_EMAILADR");
		if (pref != null) {
			pref.setEnabled(false);
		}
		pref = findPreference("SETTINGS_ACCOUNT_EMAILPW");
		if (pref != null) {
			pref.setEnabled(false);
		}
		pref = findPreference("SETTINGS_ACCOUNT_PISERVER");
		if (pref != null) {
			pref.setEnabled(false);
		}
		pref = findPreference("SETTINGS_ACCOUNT_PROTOCOL");
		if (pref != null) {
			pref.setEnabled(false);
		}
		pref = findPreference("SETTINGS_ACCOUNT_USERNAME");
		if (pref != null) {
			pref.setEnabled(false);
		}
        // The cast also checks that the delete entry has the expected type; a different type
        // throws ClassCastException here.
        pref = (DeleteAccountDialogPreference) findPreference("SETTINGS_ACCOUNT_DODELETE");
        if (pref != null) {
            pref.setEnabled(false);
        }
	}

    /**
     * Offers fixed byte sizes for partial fetching, shown in KB.
     */
    private final void setupPartialFetchList() {
        ListPreference listPref = (ListPreference) findPreference("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");

        final CharSequence[] list_entries = {"2 KB",
                "5 KB",
                "10 KB",
                "20 KB",
                "64 KB"};

        // 2048 = 2 × 1024, 5120 = 5 × 1024, and so on. The last entry stores -1 for "64 KB", which
        // refreshSummaries also shows as 64 KB, as it does 0.
        final CharSequence[] list_entryValues = {"2048",
                "5120",
                "10240",
                "20480",
                "-1"};

        if (listPref != null) {
            listPref.setEntries(list_entries);
            listPref.setEntryValues(list_entryValues);
        }
    }

	/**
	 * Chooses which protocols may be picked, based on the one currently stored.
	 */
	private final void setupProtocolList(int activeProtocolValue) {
		ListPreference listPref = (ListPreference) findPreference("SETTINGS_ACCOUNT_PROTOCOL");

		if (listPref == null) {
			return;
		}

		final CharSequence[] list_entries;
		final CharSequence[] list_entryValues;

		// 1, 2, 4 and 5 share a single four-entry list, so the user can switch among them. Any
		// other value gets a one-entry list.
		final boolean simpleImapAccount = activeProtocolValue == 1 | activeProtocolValue == 4 | activeProtocolValue == 2
				| activeProtocolValue == 5;

		if (simpleImapAccount) {
			list_entries = new CharSequence[] { getResources().getString(R.string.label_protocol_pop3),
					getResources().getString(R.string.label_protocol_imap),
					getResources().getString(R.string.label_protocol_pop3s),
					getResources().getString(R.string.label_protocol_imaps) };

			list_entryValues = new CharSequence[] { String.valueOf(1),
					String.valueOf(2), String.valueOf(4),
					String.valueOf(5) };

		} else if (activeProtocolValue == 6) {
			list_entries = new CharSequence[] { getResources().getString(R.string.label_protocol_exchange) };

			list_entryValues = new CharSequence[] { String.valueOf(6) };

			// For protocol 6 the server field is retitled with the OWA label. This relies on the
			// server preference being present in the XML.
			findPreference("SETTINGS_ACCOUNT_PISERVER").setTitle(R.string.label_settingsaccount_piserver_as_owa);

		} else if (activeProtocolValue == 3) {
			list_entries = new CharSequence[] { getResources().getString(R.string.label_protocol_hotmail) };

			list_entryValues = new CharSequence[] { String.valueOf(3) };
		} else {
			list_entries = new CharSequence[] { getResources().getString(R.string.label_protocol_none) };

			list_entryValues = new CharSequence[] { String.valueOf(0) };
		}

		// set values
		listPref.setEntries(list_entries);
		listPref.setEntryValues(list_entryValues);

		// A single entry leaves nothing to choose, so the list is disabled.
		if (list_entries.length == 1) {
			// no account type switching, so disable
			listPref.setEnabled(false);
		}

		// Set the summary text of the ListPreference
		String actualProtocol = prefs.getString(listPref.getKey(), "0");
		// Shows the label of the stored value as the summary. A stored value outside the list
		// leaves the summary unchanged. For example, stored "4" in the four-entry list gives the
		// label at index 2.
		for (int i = 0; i < list_entryValues.length; i++) {
			if (list_entryValues[i].equals(actualProtocol)) {
				listPref.setSummary(list_entries[i]);
			}
		}
	}

	/**
	 * Removes the account and notification sub-screens and the general-screen entries for display
	 * name, signature, auto-delete and partial fetch. Used for modes 5 and 6.
	 */
	private final void removeAccountCategories() {
		PreferenceScreen root = getPreferenceScreen();
		PreferenceScreen accountScreen = (PreferenceScreen) findPreference("SETTINGS_PREFSCR_ACCSETS");
		PreferenceScreen notificationScreen = (PreferenceScreen) findPreference("SETTINGS_PREFSCR_NOTSETS");

		if (root != null && accountScreen != null) {
			root.removePreference(accountScreen);
		}
		if (root != null && notificationScreen != null) {
			root.removePreference(notificationScreen);
		}

		PreferenceCategory category = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_GENSET_ACCNAME");
		Preference preference = findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT");
        Preference partialFetchPref = findPreference("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");
        Preference autoDelPref = findPreference("SETTINGS_ACCOUNT_AUTODELON");
        Preference autoDelDaysPref = findPreference("SETTINGS_ACCOUNT_AUTODELDAYS");
		Preference displayNamePref = findPreference("SETTINGS_ACCOUNT_DISPLAYNAME");
		if (category != null && displayNamePref != null) {
			category.removePreference(displayNamePref);
		}
		if (category != null && preference != null) {
			category.removePreference(preference);
		}
        if (category != null && autoDelPref != null) {
            category.removePreference(autoDelPref);
        }
        if (category != null && autoDelDaysPref != null) {
            category.removePreference(autoDelDaysPref);
        }
        if (category != null && partialFetchPref != null) {
            category.removePreference(partialFetchPref);
        }
	}

	/**
	 * Used for modes 2 and 3. Keeps the notification screen and the auto-delete entries, removing
	 * only the account screen and the signature, display name and partial fetch entries.
	 */
	private void removeSomeCategories() {
		PreferenceScreen root = getPreferenceScreen();
		PreferenceScreen accountScreen = (PreferenceScreen) findPreference("SETTINGS_PREFSCR_ACCSETS");

		if (root != null && accountScreen != null) {
			root.removePreference(accountScreen);
		}

		PreferenceCategory category = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_GENSET_ACCNAME");
		Preference preference = findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT");
		if (preference != null) {
			category.removePreference(preference);
		}

		Preference displayNamePref = findPreference("SETTINGS_ACCOUNT_DISPLAYNAME");
		if (category != null && displayNamePref != null) {
			category.removePreference(displayNamePref);
		}

        Preference partialFetchPref = findPreference("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");
        if (partialFetchPref != null) {
            category.removePreference(partialFetchPref);
        }
	}

	/**
	 * Used for mode 4. Like removeAccountCategories but keeps the auto-delete entries, and also
	 * disables the delete entry.
	 */
	private final void removeCategoriesForDeleted() {
		PreferenceScreen root = getPreferenceScreen();
		PreferenceScreen accountScreen = (PreferenceScreen) findPreference("SETTINGS_PREFSCR_ACCSETS");
		PreferenceScreen notificationScreen = (PreferenceScreen) findPreference("SETTINGS_PREFSCR_NOTSETS");

		if (root != null && accountScreen != null) {
			root.removePreference(accountScreen);
		}
		if (root != null && notificationScreen != null) {
			root.removePreference(notificationScreen);
		}

		PreferenceCategory category = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_GENSET_ACCNAME");
		Preference preference = findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT");
        Preference partialFetchPref = findPreference("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");

		if (category != null && preference != null) {
			category.removePreference(preference);
		}
        if (category != null && partialFetchPref != null) {
            category.removePreference(partialFetchPref);
        }

		Preference displayNamePref = findPreference("SETTINGS_ACCOUNT_DISPLAYNAME");
		if (category != null && displayNamePref != null) {
			category.removePreference(displayNamePref);
		}

		// Disabled rather than removed, so the entry stays visible.
		Preference delPref = findPreference("SETTINGS_ACCOUNT_DODELETE");
		if (delPref != null) {
			delPref.setEnabled(false);
		}
	}

	/**
	 * Rebuilds every summary and checkbox from the current preference values, then applies the
	 * protocol list, the local-account lock and the per-mode screen removals. It runs from
	 * onCreate and again after every preference change.
	 */
	private void refreshSummaries() {

		String accountName = prefs.getString("SETTINGS_ACCOUNT_NAME", "");
		String senderName = prefs.getString("SETTINGS_ACCOUNT_DISPLAYNAME", "");
		String emailAddress = prefs.getString("SETTINGS_ACCOUNT_EMAILADR", "");

		// An empty account name falls back to the email address, both in its summary and in the
		// category titles below.
		if (accountName.equals("")) {
			accountName = emailAddress;
		}

		findPreference("SETTINGS_ACCOUNT_NAME").setSummary(accountName);

		Preference pref = findPreference("SETTINGS_ACCOUNT_DISPLAYNAME");
		if (pref != null) {
			// An empty sender name shows a placeholder text instead of a blank summary.
			if (senderName != null && senderName.length() <= 0) {
				pref.setSummary(R.string.label_account_wizard_displayname_emptytext);
			} else {
				pref.setSummary(senderName);
			}
		}

		PreferenceCategory acc_name_stop = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_ACCSETSTOP_ACCNAME");
		PreferenceCategory acc_name = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_ACCSETS_ACCNAME");
		PreferenceCategory gen_acc_name = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_GENSET_ACCNAME");
		PreferenceCategory notifAccountName = (PreferenceCategory) findPreference("SETTINGS_PREFCAT_NOTSET_ACCNAME");

		final String title;
		// The title has the form "name (email)" when an address exists, and just the name
		// otherwise.
		if (emailAddress != null && emailAddress.length() > 0)
			title = getString(R.string.label_settingsaccount_cat_acc, accountName + " (" + emailAddress + ")");
		else
			title = getString(R.string.label_settingsaccount_cat_acc, accountName);

		// Fetches the category header view to set ellipsizing and a background color on it.
		View categoryView = acc_name_stop.getView(new TextView(getApplicationContext()), null);
		if (categoryView instanceof TextView) {
			TextView tview = (TextView) categoryView;
			tview.setEllipsize(TextUtils.TruncateAt.END);
			tview.setBackgroundColor(MailApp.appContext.getResources().getColor(R.color.compattview_openable_to));
		}

		acc_name_stop.setTitle(title);
		if (acc_name != null) {
			acc_name.setTitle(title);
		}
		if (gen_acc_name != null) {
			gen_acc_name.setTitle(title);
		}
		if (notifAccountName != null) {
			notifAccountName.setTitle(title);
		}

		Preference preference = findPreference("SETTINGS_ACCOUNT_EMAILADR");
		Preference preference2 = findPreference("SETTINGS_ACCOUNT_PISERVER");
		Preference preference3 = findPreference("SETTINGS_ACCOUNT_USERNAME");
		Preference preference4 = findPreference("SETTINGS_ACCOUNT_SIGNATURETEXT");
		CheckBoxPreference autoDel = (CheckBoxPreference) findPreference("SETTINGS_ACCOUNT_AUTODELON");
		Preference autoDays = findPreference("SETTINGS_ACCOUNT_AUTODELDAYS");
        Preference partialFetchPref = findPreference("SETTINGS_ACCOUNT_PARTIALFETCHSIZE");

		if (preference != null) {
			preference.setSummary(prefs.getString(preference.getKey(), ""));
		}
		if (preference2 != null) {
			preference2.setSummary(prefs.getString(preference2.getKey(), ""));
		}
		if (preference3 != null) {
			preference3.setSummary(prefs.getString(preference3.getKey(), ""));
		}
		if (preference4 != null) {
			preference4.setSummary(prefs.getString(preference4.getKey(), ""));
		}
		// A missing or unparseable day count falls back to 1 for the plural choice, while the raw
		// string is still used as the format argument.
		if (autoDel != null && autoDays != null) {
			autoDel.setChecked(prefs.getBoolean(autoDel.getKey(), false));
			String days = prefs.getString(autoDays.getKey(), "1");
			int numDays = 1;
			try {
				numDays = Integer.parseInt(days);
			} catch (NumberFormatException nfe) {
			}
			CharSequence daysSum = getResources().getQuantityString(R.plurals.label_settingsaccount_autodel_after,
					numDays, days);
			autoDays.setSummary(daysSum);
		}
        if (partialFetchPref != null) {
            String partialFetchSize = prefs.getString(partialFetchPref.getKey(), "0");
            int partialFetchSizeInt = 0;
            try {
                partialFetchSizeInt = Integer.parseInt(partialFetchSize);
            } catch (NumberFormatException nfe) {
            }
            // 500 shows as "500 Bytes", and 5120 shows as 5120 / 1024 = 5, "5 KB". Integer
            // division rounds down, so 3000 shows as 2 KB.
            if (partialFetchSizeInt != -1 && partialFetchSizeInt != 0) {
                if (partialFetchSizeInt < 1024) {
                    CharSequence partialFetchSizeSum = getResources().getQuantityString(R.plurals
                                    .label_settingsaccount_partialfetchsize_summary,
                            partialFetchSizeInt,
                            partialFetchSizeInt + " Bytes");
                    partialFetchPref.setSummary(partialFetchSizeSum);
                } else {
                    CharSequence partialFetchSizeSum = getResources().getQuantityString(R.plurals
                                    .label_settingsaccount_partialfetchsize_summary,
                            partialFetchSizeInt / 1024,
                            partialFetchSizeInt / 1024 + " KB");
                    partialFetchPref.setSummary(partialFetchSizeSum);
                }
            } else {
                // Both -1 (the stored "64 KB" choice) and 0 (missing or unparseable) show as 64
                // KB.
                CharSequence partialFetchSizeSum = getResources().getQuantityString(R.plurals
                                .label_settingsaccount_partialfetchsize_summary,
                        64,
                        64 + " KB");
                partialFetchPref.setSummary(partialFetchSizeSum);
            }
        }
		// An unparseable stored protocol builds the one-entry "none" list.
		try {
			setupProtocolList(Integer.parseInt(prefs.getString("SETTINGS_ACCOUNT_PROTOCOL", "0")));
		} catch (NumberFormatException nfe) {
			setupProtocolList(0);
		}

		CheckBoxPreference vibroPref = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_VIBRATIONON");
		CheckBoxPreference soundPref = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_SOUNDON");
		Preference fromHour = findPreference("SETTINGS_NOTIF_FROMHOUR");
		Preference tillHour = findPreference("SETTINGS_NOTIF_TILLHOUR");
		Preference atMostHours = findPreference("SETTINGS_NOTIF_ATMOSTHOURS");
		CheckBoxPreference monDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_MONDAY");
		CheckBoxPreference tueDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_TUESDAY");
		CheckBoxPreference wedDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_WEDNESDAY");
		CheckBoxPreference thuDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_THURSDAY");
		CheckBoxPreference friDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_FRIDAY");
		CheckBoxPreference satDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_SATURDAY");
		CheckBoxPreference sunDay = (CheckBoxPreference) findPreference("SETTINGS_NOTIF_WDAY_SUNDAY");

		if (vibroPref != null) {
			vibroPref.setChecked(prefs.getBoolean(vibroPref.getKey(), true));
		}
		if (soundPref != null) {
			soundPref.setChecked(prefs.getBoolean(soundPref.getKey(), true));
		}
		// The stored hour is shown as "H:00" followed by the hour label, for example "8:00".
		if (fromHour != null) {
			fromHour.setSummary(prefs.getString(fromHour.getKey(), "8") + ":00 "
					+ getResources().getString(R.string.label_datehr));
		}
		if (tillHour != null) {
			tillHour.setSummary(prefs.getString(tillHour.getKey(), "22") + ":00 "
					+ getResources().getString(R.string.label_datehr));
		}
		if (atMostHours != null) {
			String val = prefs.getString(atMostHours.getKey(), "1");
			int num = 0;
			try {
				num = Integer.parseInt(val);
			} catch (NumberFormatException nfe) {
			}

			// 0 and 24 get fixed texts, and other values use the plural resource. An unparseable
			// value gives num 0 and the "zero" text.
			if (num == 0) {
				atMostHours.setSummary(getResources().getString(R.string.label_settingsaccount_atmosthours_summary_zero));
			} else if (num == 24) {
				atMostHours.setSummary(getResources().getString(R.string.label_settingsaccount_atmosthours_summary_24));
			} else {
				CharSequence atMostSum = getResources().getQuantityString(
						R.plurals.label_settingsaccount_atmosthours_summary, num, val);
				atMostHours.setSummary(atMostSum);
			}
		}
		// Checkbox defaults here are true for Monday to Friday and false for the weekend. They
		// only apply if the key is missing, which saveToPreferences normally prevents.
		if (monDay != null) {
			monDay.setChecked(prefs.getBoolean(monDay.getKey(), true));
		}
		if (tueDay != null) {
			tueDay.setChecked(prefs.getBoolean(tueDay.getKey(), true));
		}
		if (wedDay != null) {
			wedDay.setChecked(prefs.getBoolean(wedDay.getKey(), true));
		}
		if (thuDay != null) {
			thuDay.setChecked(prefs.getBoolean(thuDay.getKey(), true));
		}
		if (friDay != null) {
			friDay.setChecked(prefs.getBoolean(friDay.getKey(), true));
		}
		if (satDay != null) {
			satDay.setChecked(prefs.getBoolean(satDay.getKey(), false));
		}
		if (sunDay != null) {
			sunDay.setChecked(prefs.getBoolean(sunDay.getKey(), false));
		}

		// Local accounts keep their server and credential fields locked.
		if (accountType == AccountType.LOCAL) {
			disableEditing();
		}

		// The mode comes from the mail controller's account type. Other values, including -1,
		// leave every screen in place.
		switch (accountMode) {
		case 2:
		case 3:
			removeSomeCategories();
			break;
		case 4:
			removeCategoriesForDeleted();
			break;
		case 5:
		case 6:
			removeAccountCategories();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry extras, since getExtras is dereferenced directly.
		accountId = getIntent().getExtras().getLong("serverid");
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Clearing, writing the account and then inflating must happen in this order so the
		// inflated widgets read this account's values rather than stale or default ones.
		clearPreferences();
		// If the account cannot be loaded, this calls cancel, which finishes the activity. The
		// remaining setup still runs for this call.
		saveToPreferences(AppSettings.getAccountSettings(accountId), AppSettings.getAccountInfo(accountId));
		addPreferencesFromResource(R.xml.settings_account);

		// The list choices are installed before refreshSummaries so the partial fetch and hours
		// summaries match the lists.
		setupPartialFetchList();

		setupAtMostHoursList();

		refreshSummaries();

		// Both dialogs get this activity so they can call back into saveAccount, cancel or
		// finishDeleted.
		DeleteAccountDialogPreference delDi = (DeleteAccountDialogPreference) findPreference("SETTINGS_ACCOUNT_DODELETE");
		delDi.setAccount(this);
		delDi.setAccountId(accountId);
		saveDialog = (SaveSettingsAccountDialogPreference) findPreference("SETTINGS_ACCOUNT_DOSAVE");
		saveDialog.setAccount(this);

		// Registered only after the initial writes, so loading the account does not mark the
		// screen as changed.
		prefListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

				if (key.equals("SETTINGS_NOTIF_FROMHOUR")) {
					String fromHour = "";
					try {

						fromHour = prefs.getString("SETTINGS_NOTIF_FROMHOUR", "8");
						if (fromHour.equals("")) {
							fromHour = "8";
						}
						int from = 8;
						try {
							from = Integer.parseInt(fromHour);
						} catch (NumberFormatException nfe) {
						}
						// Hours above 24 are capped at "24". The write fires this listener again,
						// and on that pass the value is 24, so the recursion stops. Values from 0
						// to 24 and unparseable strings are left as they are here.
						if (from > 24) {
							// fix wrong value
							prefs.edit().putString("SETTINGS_NOTIF_FROMHOUR", "24").apply();
						}

					} catch (Exception ne) {
						// Reached only by exceptions other than NumberFormatException, which is
						// caught inside. In that case the value is reset to the default "8".
						Logger.warn("wrong fromhour ", new Throwable("wrong fromhour " + fromHour + " " + ne.getMessage()));
						prefs.edit().putString("SETTINGS_NOTIF_FROMHOUR", "8").apply();
					}
				}

				if (key.equals("SETTINGS_NOTIF_TILLHOUR")) {
					String tillHour = "";
					try {
						// till hour
						tillHour = prefs.getString("SETTINGS_NOTIF_TILLHOUR", "22");
						if (tillHour.equals("")) {
							tillHour = "22";
						}
						int till = 22;
						try {
							till = Integer.parseInt(tillHour);
						} catch (NumberFormatException nfe) {
						}
						if (till > 24) {
							// fix wrong value
							prefs.edit().putString("SETTINGS_NOTIF_TILLHOUR", "24").apply();
						}
					} catch (Exception ne) {
						Logger.warn("wrong tillhour ", new Throwable("wrong tillhour " + tillHour + " " + ne.getMessage()));
						prefs.edit().putString("SETTINGS_NOTIF_TILLHOUR", "22").apply();
					}
				}
				// An emptied field is stored as "0" so the value parses on the next read.
				if (key.equals("SETTINGS_NOTIF_ATMOSTHOURS")) {
					String atMost = prefs.getString("SETTINGS_NOTIF_ATMOSTHOURS", "0");
					if (atMost.equals("")) {
						prefs.edit().putString("SETTINGS_NOTIF_ATMOSTHOURS", "0").apply();
					}
				}
				// Same repair for the auto-delete days, which then shows with the plural for 0.
				if (key.equals("SETTINGS_ACCOUNT_AUTODELDAYS")) {
					String autoDel = prefs.getString("SETTINGS_ACCOUNT_AUTODELDAYS", "0");
					if (autoDel.equals("")) {
						prefs.edit().putString("SETTINGS_ACCOUNT_AUTODELDAYS", "0").apply();
					}
				}

				// Posted rather than called directly, so the rebuild runs after this callback
				// returns. It also runs for the repair writes above.
				handler.post(new Runnable() {
					@Override
					public void run() {
						refreshSummaries();
					}
				});
				// Any key change marks the screen dirty, including the repair writes above.
				changed = true;
			}
		};
		// Registration happens here and again in onResume, which follows onCreate; onPause removes
		// it.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With changes pending, the save dialog is shown and Back is consumed. Without changes,
		// the activity finishes with RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (changed) {
				saveDialog.showDialog(null);
				return true;
			} else {
				cancel();
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers after onPause removed the listener, so edits made while the screen is
		// visible are tracked again.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration done in onCreate and onResume.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	}
}
