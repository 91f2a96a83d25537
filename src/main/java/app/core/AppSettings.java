/*
 * Keeps the mail app's process-wide state in static fields and wraps reads and writes of the
 * default SharedPreferences. The getters pass a fallback for absent keys, and the preference
 * setters write with apply(). In-memory maps hold per-account settings, flags, labels, prompt
 * counters and a server-to-client id mapping, and a vector guarded by its own lock queues events
 * until they are drained. Pending refreshes are tracked by name. A Handler ends a refresh 1500 ms
 * after the last account finishes and drops the social cache six minutes after scheduleTimeout,
 * telling the one registered StateListener.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import app.asynctask.DownloadTask;
import app.request.AccountPictureRequest;
import app.request.ConfigIconTask;
import app.request.SettingsFetchRequest;
import app.request.SocialFeedRequest;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.ViewCache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The AppSettings class holds application wide state and the accessors to the
 * stored preferences. It also keeps the bookkeeping of pending account refreshes
 * and the account lists.
 */
public class AppSettings {
	public static boolean broadcastPending = false;
	public static int mode;
	public static boolean busy = false;
	public static float scale = -1;
	public static boolean ready = false;
	public static boolean loaded = false;
	public static boolean syncing = false;
	public static boolean refreshing = false;					// set while accounts are pending, cleared by the delayed status check
	public static boolean syncRequested = false;
	public static boolean reloadRequested = false;
	public static String lastError = null;
	public static String prepEmail;
	public static int count = 0;
	public static Vector<TimedEntry> pendingSyncs;
	public static Vector<ServerSettings> pendingUpdates;
	public static Vector<ServerSettings> pendingRemovals;
	public static int retryCount;
	public static long lastId = -1;
	public static ArrayList<ServerInfo> entries = null;
	public static boolean running = false;
	public static int selectedIndex = 0;
	public static boolean enabled = false;
	public static boolean active = false;
	public static ProviderInfo currentConfig;
	public static ProviderInfo defaultAccount;
	public static SocialCache store;							// cleared by the timeout message
	/**
	 * Null until getAccounts or setAccounts builds it; releaseState sets it back to null.
	 */
	private static Vector<ProviderInfo> accounts = null;
	
	//// KEY / VALUE CACHES ////
	public static SparseArray<DownloadTask> drawableCache = new SparseArray<DownloadTask>();
	public static ViewCache viewCache = new ViewCache();
	/**
	 * Only touched inside synchronized blocks on this vector itself, so addEvents and drainEvents
	 * can run on different threads; the initial capacity of 3 grows as needed.
	 */
	private static Vector<Attachment2> pendingEvents = new Vector<Attachment2>(3);
    /**
     * Per-account objects keyed by account id; setAccountSettings also copies two of their values
     * into preferences, while accountDetails below stays in memory only.
     */
    private static HashMap<Long,AccountSettings> accountSettings = new HashMap<Long,AccountSettings>();
    private static HashMap<Long,AccountSettings2> accountDetails = new HashMap<Long,AccountSettings2>();
	private static HashMap<String, Integer> pendingAccounts = new HashMap<String,Integer>(); // pending accounts, keyed by name
	private static StateListener listener = null;
	/**
	 * Holds the per-account int written by setAccountStatus; getAccountFlag answers 1 for ids with
	 * no entry.
	 */
	private static HashMap<Long, Integer> unreadCounts = new HashMap<Long, Integer>();
	private static HashMap<Long, String> accountLabels = new HashMap<Long, String>();
	/**
	 * Per-account call counter used by shouldShowPrompt and emptied per id by clearClickCount.
	 */
	private static HashMap<Long, Integer> clickCounts = new HashMap<Long, Integer>();
    /**
     * Maps each server-side id to the client account id it belongs to; mapAccountIds fills it, and
     * clearAccountMappings or a hit in removeAccountMapping empties it entirely.
     */
    private static Hashtable<Integer, Long> accountIds = new Hashtable<Integer, Long>();
    
    /**
     * Handles the store timeout (message 0) and the delayed end of a
     * refresh (message 1)
     */
	@SuppressLint("HandlerLeak")
	 private static Handler handler = new Handler() 
	 {
		 // Runs on the Looper of the thread that first initialises this class, since the
		 // no-argument Handler constructor binds to the current thread's Looper; message 0 is
		 // queued by scheduleTimeout and message 1 by scheduleStatusCheck.
		 public void handleMessage(Message msg) 
		 {
			 super.handleMessage(msg);
			 
			 int i = msg.what;
			 // A null store needs no action, so only a live cache is dropped; the next getStore
			 // call builds a new one.
			 if (i == 0 && store != null)
				 store = null;  			// timeout clears the store
			 else if (i == 1)
			 {
				 refreshing = false;	 	// delayed status check clears the refreshing flag
				 
				 // The listener hears "not pending" only when no account was marked pending again
				 // during the delay; otherwise no call is made here.
				 if (listener != null && pendingAccounts != null && pendingAccounts.isEmpty())
					 listener.onPendingChanged(false);
				 
				 // The refresh-done broadcast goes out only when
				 // BusinessLogic.hasAppWidgetInstalled returns true.
				 if (BusinessLogic.hasAppWidgetInstalled(MailApp.appContext))
				 {
					 Intent intent = new Intent("at.meldalin.mobilemail.SERVICE_REFRESHDONE");
					 // setPackage limits delivery to receivers in the package named by
					 // app.settings.AppSettings.packageName.
					 intent.setPackage(app.settings.AppSettings.packageName);
					 MailApp.appContext.sendBroadcast(intent);
				 }
			 	 
			 }

		 }
	};
	
	// collection of status flags stored in the default shared preferences
	public static int getAccountCount() 
	{
  	    // Reads the account total written by setAccountCount; 0 when nothing has been stored yet.
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	int count = prefs.getInt("nrAccounts", 0);  
  	   	
  	   	return count;
	}
	public static String getPrepAccountEmail() 
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// Empty string when no prepared account was saved or after clearPrepAccount removed it.
  	   	String email = prefs.getString("prepAccEmailAd", "");  
  	   	
  	   	return email;
	}
	public static int getPrepAccountId() 
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// -1 when no prepared account is stored, which is also the state clearPrepAccount leaves
  	   	// behind.
  	   	int id = prefs.getInt("prepAccID", -1);  
  	   	
  	   	return id;
	}
	public static boolean isUseQuickLinks()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// Like the other getters here, each call looks up the default preferences afresh, so a
  	   	// value just written with apply() by a setter is returned at once from the in-memory copy.
  	   	return prefs.getBoolean("SETTINGS_GLOBALS_USEQUICKLINKS", true); 
	}
	public static boolean isUseSocialInbox()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("SETTINGS_GLOBALS_USESOCIALINBOX", true); 
	}
	public static boolean isUseWhitelist()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("SETTINGS_GLOBALS_USEWHITELIST", false);
	}
	public static boolean getUnknownUser()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		return prefs.getBoolean("isUnknownUser", false);
	}
	public static boolean isStartWithAccountsList()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("SETTINGS_GLOBALS_STARTWITHACCOUNTSLIST", true); 
	}
	public static boolean getAppFirstStart()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		// Defaults to true, so a fresh install counts as a first start; syncAccounts clears it
		// after requesting account pictures.
		return prefs.getBoolean("isAppFirstStart", true);
	}
	
	public static boolean isUnifiedInboxEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureUnifiedInbox", true); 
	}	
	public static boolean isSocialInboxEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureSocialInbox", true); 
	}	
	public static boolean isWhitelistEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureWhitelistEnabled", false); 
	}	
	public static boolean isFavoritesEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureFavorites", true); 
	}	
	public static boolean isFacebookEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureFacebook", true); 
	}	
	public static boolean isFacebookFeedEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("featureFacebookFeed", true); 
	}	

	public static boolean isVvmLoudspeakerMode()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("VVMLoudspeakerModeIsVoicecall", false); 
	}	
	
	public static boolean isAddonMoreMailBought()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("hasAddonMoreMailBought", false); 
	}	
	public static boolean isAddonMoreMailBusinessBought()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("hasAddonMoreMailBusinessBought", false); 
	}	
	public static boolean isAddonMoreMailCancelable()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("addonMoreMailCancelable", false); 
	}	
	public static boolean isAddonMoreMailCanceled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("addonMoreMailCanceled", false); 
	}	
	public static boolean isAddonMoreMailTrial()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("addonMoreMailIsTrial", false); 
	}
	public static long getAddonMoreMailExpDate()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// 0 when no expiry date has been stored.
  	   	return prefs.getLong("addonMoreMailExpDate", 0); 
	}
	public static boolean isWithBilling()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("withBilling", false); 
	}
	
	/**
	 * Generic reader for keys without a dedicated accessor; the caller supplies the fallback.
	 */
	public static boolean getBooleanPreference(String key, boolean defaultValue)
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean(key, defaultValue); 
	}	
	public static int getIntPreference(String key, int defaultValue)
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getInt(key, defaultValue); 
	}	

	public static boolean isDynSplashScreenEnabled()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getBoolean("dynSplashScreenEnabled", false); 
	}	
	public static int getDynSplashScreenBgColor()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// The fallback 0xFFFFFFFF is opaque white in ARGB colour form.
  	   	return prefs.getInt("dynSplashScreenBgColor", 0xFFFFFFFF); 
	}	
	public static long getDynSplashScreenValidTill()
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	// -1 when no validity time has been stored.
  	   	return prefs.getLong("dynSplashScreenValidTill", -1); 
	}	
	public static int getBannerHomeClicked()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		return prefs.getInt("bannerHomeClicked", 0); 
	}	
	
	//// END OF STATUS FLAG COLLECTION /////
	
	public static AccountSettings getAccountSettings(long id) 
	{
		// Returns null for unknown ids and also for ids stored with a null object.
		return accountSettings.get(id); 
	}
	public static void clearAccountMappings()
	{
		// After this, areAccountIdsRegistered returns false until mapAccountIds runs again.
		accountIds.clear();
	}
	/**
	 * True only when the list and the map have the same size and every listed id is a key of the
	 * map. Example: keys {4,7} and ids [7,4] give match 2 and both sizes 2, so true; ids [4] gives
	 * false. Duplicates count each time, so [4,4] against {4,7} also gives true. A null list or an
	 * empty map gives false.
	 */
	public static boolean areAccountIdsRegistered(Vector<Integer> ids)
	{
		if (ids == null) return false;
		if (accountIds.size() == 0) return false;
		
		int match = 0;
		for(Integer id : ids)
			if(accountIds.containsKey((int)id))
				match++;
		
		return (match == ids.size() && ids.size() == accountIds.size()) ? true : false;
	}
	
	/**
	 * Stores the object in memory and, when it is not null, copies autoDelete and autoDeleteDays
	 * into preferences under keys such as "acc_autohide_12" and "acc_autohidedays_12" for id 12; a
	 * null object is kept in the map with no preference write.
	 */
	public static void setAccountSettings(long id, AccountSettings object) 
	{
		accountSettings.put(id, object);
		
		if (object != null)
		{
			// The fully qualified call reaches the AppSettings class in app.settings, not this
			// one.
			app.settings.AppSettings.saveBooleanPreference("acc_autohide_" + id,object.autoDelete);
			app.settings.AppSettings.saveIntPreference("acc_autohidedays_" + id,object.autoDeleteDays);
		}
	}
	public static AccountSettings2 getAccountInfo(long id) 
	{
		return accountDetails.get(id); 
	}
	public static void setAccountInfo(long id, AccountSettings2 object) 
	{
		accountDetails.put(id, object);
	}
	
	//
	// Queues the given events until they are drained
	public static void addEvents(Attachment2[] events)
	{
		// Every element is appended while holding the lock, so a concurrent drainEvents sees
		// either none or all of this batch.
		synchronized (pendingEvents) 
		{
			for(Attachment2 event : events)
				pendingEvents.add(event);
		}
	}

	public static Vector<Attachment2> drainEvents()
	{
		synchronized (pendingEvents) 
        {
        	// Copying and clearing happen under the same lock, so each event lands in exactly one
        	// drained batch; with nothing queued an empty vector is returned.
        	Vector<Attachment2> copy = new Vector<Attachment2>(pendingEvents.size());
        	copy.addAll(pendingEvents);
        	pendingEvents.removeAllElements();
        	
            return copy; 
        }
	}
	
	//
	// Saves the email address and the id of the prepared account
	public static void setPrepAccount(String email, int id)
	{
		// Both values go into one editor, so they are applied together.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putInt("prepAccID", id);
	    editor.putString("prepAccEmailAd", email);
	    editor.apply();
	}
	public static void clearPrepAccount()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
	    // Removing the keys brings getPrepAccountEmail back to an empty string and
	    // getPrepAccountId back to -1.
	    editor.remove("prepAccEmailAd");
	    editor.remove("prepAccID");
	    editor.apply();
	}
	public static void resetBannerHomeClicks()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putInt("bannerHomeClicked", 0);
		editor.apply();
	}
	public static void setAppFirstStart(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("isAppFirstStart", state);
		editor.apply();
	}
	public static void setUnknownUser(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("isUnknownUser", state);
		editor.apply();
	}	
	public static void setVvmLoudspeakerMode(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("VVMLoudspeakerModeIsVoicecall", state);
		editor.apply();
	}
	public static void setAddonMoreMailBought(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("hasAddonMoreMailBought", state);
		editor.apply();
	}
	public static void setAddonMoreMailBusinessBought(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("hasAddonMoreMailBusinessBought", state);
		editor.apply();
	}
	public static void setAddonMoreMailCancelable(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailCancelable", state);
		editor.apply();
	}
	public static void setAddonMoreMailBusinessCancelable(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailBusinessCancelable", state);
		editor.apply();
	}
	public static void setAddonMoreMailCanceled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailCanceled", state);
		editor.apply();
	}
	public static void setAddonMoreMailBusinessCanceled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailBusinessCanceled", state);
		editor.apply();
	}
	public static void setAddonMoreMailTrial(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailIsTrial", state);
		editor.apply();
	}
	public static void setAddonMoreMailBusinessIsTrial(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("addonMoreMailBusinessIsTrial", state);
		editor.apply();
	}
	public static void setAddonMoreMailExpDate(long value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putLong("addonMoreMailExpDate", value);
		editor.apply();
	}
	public static void setAddonMoreMailBusinessExpDate(long value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putLong("addonMoreMailBusinessExpDate", value);
		editor.apply();
	}
	public static void setWithBilling(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("withBilling", state);
		editor.apply();
	}
	public static void setBooleanPreference(String key, boolean value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean(key, value);
		editor.apply();
	}
	public static void setIntPreference(String key, int value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putInt(key, value);
		editor.apply();
	}
	public static void setDynSplashScreenEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("dynSplashScreenEnabled", state);
		editor.apply();
	}	
	public static void setDynSplashScreenBgColor(int color)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putInt("dynSplashScreenBgColor", color);
		editor.apply();
	}	
	public static void setDynSplashScreenValidTill(long time)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putLong("dynSplashScreenValidTill", time);
		editor.apply();
	}	

	public static void setSocialInboxEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureSocialInbox", state);
		editor.apply();
	}

	public static void setUnifiedInboxEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureUnifiedInbox", state);
		editor.apply();
	}
	public static void setFacebookEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureFacebook", state);
		editor.apply();
	}

	public static void setFacebookFeedEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureFacebookFeed", state);
		editor.apply();
	}

	public static void setWhitelistEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureWhitelistEnabled", state);
		editor.apply();
	}

	public static void setFavoritesEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureFavorites", state);
		editor.apply();
	}

	public static void setVvmEnabled(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("featureVVM", state);
		editor.apply();
	}

	//
	// Stores the number of accounts
	public static void setAccountCount(int count)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		// getAccountCount returns this value; initializeAccount refreshes it from the mail
		// controller's count after each new account.
		editor.putInt("nrAccounts", count);
		editor.apply();
	}
	
	public static void setUnreadCount(long id, int unreadCount)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		// The key carries the id directly, so account 7 uses "social_unreadcount_accid7";
		// getUnreadCount reads the same key with 0 as fallback.
		editor.putInt("social_unreadcount_accid" + id, unreadCount);
		editor.apply();
	}
	
	public static int getUnreadCount(long id)
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getInt("social_unreadcount_accid" + id, 0); 
	}
	public static void setYoungestSeen(long id, long youngestDate)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		// Stored per account in the same way as the unread count; getYoungestSeen answers 0 when
		// nothing was stored.
		editor.putLong("social_youngestseen_accid" + id, youngestDate);
		editor.apply();
	}
	
	public static long getYoungestSeen(long id)
	{
  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
  	   	return prefs.getLong("social_youngestseen_accid" + id, 0); 
	}
	public static void setAccountStatus(long accountId, int flag)
	{
		// Writes to the in-memory map only, so the value does not outlive the process.
		if (unreadCounts == null) return;
		
		unreadCounts.put(accountId, flag);
	}
	
	public static int getAccountFlag(long accountId)
	{
		// Ids never set, or a missing map, yield 1.
		if (unreadCounts == null || !unreadCounts.containsKey(accountId)) 
			return 1;
		
		return unreadCounts.get(accountId);
	}
	public static void setAccountLabel(long accountId, String label)
	{
		if (accountLabels == null) return;
		
		accountLabels.put(accountId, label);
	}
	public static String getAccountLabel(long accountId)
	{
		if (unreadCounts == null || !accountLabels.containsKey(accountId)) 
			return null;
		
		return accountLabels.get(accountId);
	}
	
	//
	// Stores whether the app starts with the accounts list
	public static void setStartWithAccountsList(boolean state)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		editor.putBoolean("SETTINGS_GLOBALS_STARTWITHACCOUNTSLIST", state);
		editor.apply();
	}
	
	//
	// Lazily creates the store
	public static SocialCache getStore()
	{
		// A store cleared by the timeout message is rebuilt here on next use, so callers never
		// receive null.
		if (store == null)
			store = new SocialCache();
		
		return store;
	}
	
	//
	// Accessors to the current list of account configurations; a default
	// entry is always appended at the end
	public synchronized static Vector<ProviderInfo> getAccounts() 
	{
		// A first call made before setAccounts creates a list holding only the default entry.
		if (accounts == null)
    	{
    		accounts = new Vector<ProviderInfo>(0);
    		accounts.add(createDefaultAccount());
    	}
		
		return accounts;
	}
	
	public static void setAccounts(Vector<ProviderInfo> entries) 
	{
		// The caller's vector itself becomes the shared list, so the entry appended below also
		// shows up through the caller's reference.
		accounts = entries;
		
	    if (hasAccounts())
	    {
		    // The icon size comes from this drawable's minimum height, with 26 used when the
		    // drawable is null.
		    Drawable drawable = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_account_mail);
		    int size = drawable == null ? 26 : drawable.getMinimumHeight();
		    
		    for (Enumeration<ProviderInfo> sequence = accounts.elements(); sequence.hasMoreElements(); ) 
		    {
		    	ProviderInfo e = sequence.nextElement();
		    	// A download is queued only for entries flagged with an icon whose logo URL is not
		    	// already cached, so repeated calls don't fetch the same icon again.
		    	if (e.hasIcon && !MailApp.getMailController().hasCachedIcon(e.logoUrl))
		             MailApp.netIo.enqueue(new ConfigIconTask(e, size, size)); 
		    }
	    }
	    
	    // A null argument is replaced by an empty vector so the default entry can still be added,
	    // leaving a list of one.
	    if(accounts == null)
	    	accounts = new Vector<ProviderInfo>();
	        	    
	    // Added after the icon loop, so the default entry itself is never checked for an icon.
	    accounts.add(createDefaultAccount());
	}
	
	public static boolean hasAccounts()
	{
		if(accounts == null) return false;
		// The default entry counts too, so once a list exists this is true even with no configured
		// providers.
		return accounts.size() > 0;
	}
		
	public static ProviderInfo getAccount(int position)
	{
		// Negative or too-large positions and an empty or missing list give null instead of
		// throwing.
		return (hasAccounts() && position >=0 && position < accounts.size()) ? accounts.elementAt(position) : null;
	}
	
	public static boolean removeAccountMapping(long accountId, int serverId)
	{
		// A server id other than -1 is looked up among the keys; only when it is -1 is the client
		// id checked, through Hashtable.contains, which searches the values.
		if (serverId != -1)
		{
			if (accountIds.containsKey(serverId)){
				// Any hit clears the whole mapping rather than one entry, so
				// areAccountIdsRegistered turns false until mapAccountIds refills it.
				accountIds.clear();
				return true;
			}
		} else if (accountId != -1 && accountIds.contains(accountId)){
			accountIds.clear();
			return true;
		}
		
		return false;
	}

	public static void mapAccountIds(int[] existingServerId, long existingClientId)
	{
		// Every given server id points to the same client id, and a server id that is already
		// mapped is overwritten.
		if(existingServerId == null) return;
		
		for(int id : existingServerId)
			accountIds.put(id, existingClientId);
	}
	
	public static ProviderInfo createDefaultAccount()
	{
		// Builds a new object on each call from string resources, with empty domain, description
		// and help URL, serverType 0, not preconfigured, and manual setup and signup enabled.
		ProviderInfo config = new ProviderInfo();
		config.name = MailApp.appContext.getResources().getString(R.string.label_tp_other_name);
		config.emailHint = MailApp.appContext.getResources().getString(R.string.label_account_wizard_mailadr_start);
		config.emailLabel = MailApp.appContext.getResources().getString(R.string.label_account_wizard_mailadr);
		config.emailDomain = "";
		config.description = "";
		config.helpUrl = "";	
		config.passwordLabel = MailApp.appContext.getResources().getString(R.string.label_account_wizard_pw);
		config.serverType = 0;
		config.preconfigured = false;
		config.manualSetup = true; 
		config.signup = true;
		config.notificationsLabel = MailApp.appContext.getResources().getString(R.string.label_account_wizard_activate_notifications);
		return config;
	}
	
	//
	// Syncs the local accounts with the given list: updates existing ones,
	// creates new ones and removes those no longer listed
	public static void syncAccounts(Vector<ImageData> accounts)
	{
		// Accounts are matched by their timestamp field, which serves as the account id
		// throughout. Example: local A and B, incoming B and C: B is updated, C is created, and A
		// is left in olds and removed after the loop. The parameter shadows the static accounts
		// field, so only the caller's ImageData list is walked here.
		Logger.d("Syncing accounts");
		try {
			Iterator<ImageData> iter = accounts.iterator();
			// olds starts as every local account; each incoming match is taken out, so whatever
			// remains afterwards is no longer listed.
			Vector<ImageData> olds = MailApp.getMailController().getAccounts(false);
			while (iter.hasNext()) 
			{
				ImageData account = iter.next(); // Process each account...
				ImageData existing = MailApp.getMailController().getAccount(account.timestamp);
				if (existing != null)
				{
					// A blank incoming label keeps the stored one instead of erasing it.
					if (account.label == null || account.label.length()==0)
						account.label = existing.label;
					
					// Only create account if account does not already exist, otherwise update the account
					MailApp.getMailController().updateAccount(account);
				}
				else
				{
					initializeAccount(account);
					// Any new account sets the first-start flag again, so the picture requests
					// further down run during this sync.
					setAppFirstStart(true);
				}
				
				if (olds.size() > 0)
				{
					ImageData found = null;
					// Only the first old entry with the same timestamp is taken out.
					for(ImageData old : olds)
						if(old.timestamp == account.timestamp)
						{
							found = old;
							break;
						}
					
					if(found != null)
						olds.remove(found);
				}
				// A social feed request is sent for every incoming account, new or existing.
				MailApp.sendRequest(new SocialFeedRequest(account.timestamp));
			}
			// Remove the local accounts that are no longer listed
			if(olds.size()>0){
				for(ImageData old : olds)
				{
		            BusinessLogic.removeAccount(old.timestamp);
		            Logger.d("initrequest - syncaccounts - BusinessLogic.removeAccount");
				}
			}
			// Sent after all inserts and removals, so receivers see the final account set.
			MailApp.instance.sendAction("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS");
			// Pictures are requested for all incoming accounts, not only new ones, and the flag is
			// then cleared, so later syncs that add no account skip this block.
			if(getAppFirstStart()){
			    Drawable drawable = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_account_mail_small);
			    // Uses the small account drawable's minimum height, or 26 when the drawable is
			    // null.
			    int size = drawable == null ? 26 : drawable.getMinimumHeight();
			    
				for(ImageData account: accounts){
					AccountPictureRequest request = new AccountPictureRequest(account, size, size, account.thumbnailBytes);
					MailApp.sendRequest(request);
				}
				setAppFirstStart(false);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so a failure mid-loop leaves earlier accounts
			// processed and skips the removals, the broadcast and the picture requests.
			Logger.error("syncNewAcc",e);
		}		
	}
	
	public static void initializeAccount(ImageData account)
	{
		// A blank label is derived from the address: the text after "@" up to the next dot, so a
		// domain part "abc.de" yields "abc", which is passed to BusinessLogic.capitalize. This
		// needs a dot after the "@"; without one indexOf gives -1 and substring throws.
		if(account.label == null || account.label.length() == 0)
		{
			String address = account.email;
			// the provider name is derived from the domain of the email address
			String domain = address.substring(address.indexOf("@") + 1);

		  	domain = domain.substring(0, domain.indexOf("."));
		  	
		  	account.label = BusinessLogic.capitalize(domain);
		}
		// The folders below are tied to this account through account.timestamp.
		MailApp.getMailController().insertAccount(account);
	    
		// Five default folders are created, each with its own numeric code from 0 to 4 and the
		// account's type.
		MailApp.getMailController().insertFolder(new DefaultFolder(MailApp.instance.getString(R.string.label_maininbox), account.timestamp, 0, false, account.type));
		MailApp.getMailController().insertFolder(new DefaultFolder(MailApp.instance.getString(R.string.label_maindraft), account.timestamp, 2, false, account.type));
		MailApp.getMailController().insertFolder(new DefaultFolder(MailApp.instance.getString(R.string.label_mainsent), account.timestamp, 1, false, account.type));
		MailApp.getMailController().insertFolder(new DefaultFolder(MailApp.instance.getString(R.string.label_maintrash), account.timestamp, 3, false, account.type));
		MailApp.getMailController().insertFolder(new DefaultFolder(MailApp.instance.getString(R.string.label_mainoutgoing), account.timestamp, 4, false, account.type));
		// Settings for the new account are then requested, and the stored account count is
		// refreshed from the controller's current total.
		MailApp.sendRequest(new SettingsFetchRequest(account.timestamp,null)); 
		setAccountCount(MailApp.getMailController().getAccountCount());
	}

	//////////////////////////////////////////////////
	
	public static void scheduleTimeout() 
	{
		// 6 * 60 * 1000 = 360000 ms, so the store is dropped six minutes later; each call queues
		// another message, and cancelTimeout removes all of them.
		if(handler != null)
			handler.sendEmptyMessageDelayed(0, 6 * 60 * 1000);
	}
	
	public static void cancelTimeout()
	{		
		if(handler != null)
			handler.removeMessages(0);
	}
	
	//
	// Marks the named account as pending or done; the third parameter is not used
	public static void setPendingAccount(String name, boolean state, boolean complete)
	{
		if(state)
		{
			boolean onstart = pendingAccounts.isEmpty();
			pendingAccounts.put(name, 1);
			// refreshing turns true even without a listener; only message 1 clears it.
			refreshing = true;
			
			if(listener != null)
			{
				// A queued status check is cancelled so it can't report "not pending" while this
				// account is in progress; this happens only when a listener is registered.
				if(handler != null)
					handler.removeMessages(1);
				listener.onAccountStateChanged(name, true);
				listener.onPendingChanged(true);
			}
		}
		else
		{
			// Removing an unknown name is harmless. The check is rescheduled whenever the map has
			// just become empty, with or without a listener, so the refresh always ends.
			pendingAccounts.remove(name);
			// Any earlier check is cancelled first and queued again only if this was the last
			// pending name, so the 1500 ms wait restarts from the most recent completion.
			if(handler != null)
				handler.removeMessages(1);
			
			if(listener != null)
			{
				listener.onAccountStateChanged(name, false);
			}
			
			if(pendingAccounts.isEmpty())
				scheduleStatusCheck(false);
		}
	}
	
	public static boolean hasPendingAccount(String name)
	{
		return pendingAccounts.containsKey(name);
	}
	
	public static boolean hasPendingAccounts()
	{
		return pendingAccounts.size() == 0 ? false : true;
	}
	
	public static void clearPendingAccounts()
	{
		pendingAccounts.clear();
		// Scheduling the check makes the listener hear "not pending" and clears refreshing 1500 ms
		// later, even though no account was marked done.
		scheduleStatusCheck(false);
	}

	//
	// Helper method that delays pending status to allow multiple reporters to take effect
	private static void scheduleStatusCheck(boolean force)
	{
		// A true argument returns without scheduling anything.
		if(force)
			return;
		
		// Removing before sending keeps at most one check queued, so several reporters finishing
		// close together produce a single end of refresh.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 1500);
	}

	//
	// Forwards the current state to the caller
	public static void reportAccountState(StateListener listener, long id)
	{
		// This also replaces the registered listener, as setListener does, but without touching
		// the status check; passing null unregisters it.
		AppSettings.listener = listener;
		if(AppSettings.listener != null)
		{
			// Builds the pending-map key from the id, so id 5 becomes "96_5", and reports that
			// key's state once.
			String key = "96_" + id;
			if(hasPendingAccount(key))
				AppSettings.listener.onAccountStateChanged(key, true);
			else
				AppSettings.listener.onAccountStateChanged(key, false);
		}
	}

	//
	// Registers the state related listener for publishing of events
	public static void setListener(StateListener listener)
	{
		AppSettings.listener = listener;
		if(AppSettings.listener != null)
		{
			// With nothing pending a status check is queued, so the new listener gets
			// onPendingChanged(false) 1500 ms later; otherwise it is told at once that a refresh
			// is running.
			if(pendingAccounts.isEmpty())
				scheduleStatusCheck(false);
			else
				listener.onPendingChanged(true);
		}
	}
	
	public static void releaseState()
	{
		  // Drops the references to these collections only; unreadCounts, accountLabels,
		  // viewCache, store and the listener keep their contents. getAccounts builds a new
		  // accounts list lazily afterwards, and hasAccounts returns false until then.
		  accountDetails = null;
	      accountSettings = null;
	      accounts = null;
	      
	      pendingEvents = null;
	      drawableCache = null;
	      
	      pendingAccounts = null;
	      
	      clickCounts = null;
		  accountIds = null;
	}
	
	public static void resetBannerStartClicks()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit(); 
		// Resets "bannerStartClicked", a different key from the "bannerHomeClicked" key cleared by
		// resetBannerHomeClicks.
		editor.putInt("bannerStartClicked", 0);
		editor.apply();
	}

	/**
	 * Only one listener is held at a time, since setListener and reportAccountState each replace
	 * it; onPendingChanged reports the overall state and onAccountStateChanged the state of one
	 * pending-map key.
	 */
	public interface StateListener
    {
		void onPendingChanged(boolean pending);
		void onAccountStateChanged(String key, boolean pending);
	}
	
	//
	// Counts the calls per account; returns true once the count has reached three
	// and starts counting again
	public static boolean shouldShowPrompt(long accountId) 
	{
		// Trace for one id: calls 1, 2 and 3 store 1, 2 and 3 and return false; call 4 finds 3,
		// stores 1 and returns true; after that every third call returns true (calls 7, 10 and so
		// on).
		Integer current = clickCounts.get(accountId);
		
		// Check if value is set or not, and if not, set it to 1
		if(current == null)
		{
			clickCounts.put(accountId, 1);
			return false;
		}
		
		// If it is below three, increment it
		if(current < 3)
		{
			clickCounts.put(accountId, current + 1);
			return false;
		}
		
		// Otherwise reset it to 1
		clickCounts.put(accountId, 1);
		return true;
	}
	
	//
	// Removes the call count of the given account
	public static void clearClickCount(long accountId)
	{
		// The next shouldShowPrompt call for this id starts again from 1.
		clickCounts.remove(accountId);
	}
}
