/*
 * Holds process-wide settings as static fields, seeded from Android resources when the class loads
 * and from package info, the device build, telephony state and the default shared preferences when
 * loadAppInfo runs. Several field initializers read MailApp.appContext, so that context must be
 * set before anything touches this class. loadAppInfo fills version, device, locale, server URL
 * and installation id fields and registers per-account auto-delete settings with the core settings
 * store. The save helpers and setters write back to the same default preferences file that
 * loadAppInfo reads. Two helpers map a file name's ending to a category code or a MIME type.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.core.AccountSettings;
import app.core.ImageData;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Vector;

public class AppSettings {

	public static boolean debugMode = false;

	public static String country;
	public static String language; // country, language of user
	public static boolean useSecureChannel = false;
	public static String[] serverHosts;
	public static String packageName;
	/**
	 * Read from the "installationid" preference in loadAppInfo, replaced there by a fixed resource
	 * value when that resource flag is set, and changed later through setInstallationId.
	 */
	public static String installationId;
	public static String simSerial;
	public static String subscriberId;
	public static String simNumber;

	public static String deviceInfo;
	// = Connection data ================================================
	public static String serverUrl = MailApp.appContext.getResources().getString(R.string.configuration_serverurl);
	public static String authUrl;
	public static int serverPort = MailApp.appContext.getResources().getInteger(R.integer.configuration_serverport);
	public static int accountId;
	public static int mailParseVersion;

	public static int primaryColor;
	public static int retryCount;
	public static int sessionState;
	public static int connectTimeout;
	public static int readTimeout;
	public static int maxRetries;

	public static boolean pendingSync = false;
	public static String pendingPayload;
	public static int pendingQuery;
	public static int pendingCount;

	public static String pendingAccount = "";
	public static String pendingFolder = "";

	public static int lastVersionCode;
	public static boolean offlineMode = false;
	public static boolean firstRunDone = false;

	// placeholder for the DER-encoded RSA public keys
	public static byte[][] certificateBytes = new byte[][] { { 0 }, { 0 } };

	// placeholder for the DER-encoded X.509 certificates
	public static byte[][] certificateChainBytes = new byte[][] { { 0 }, { 0 } };

	// = App data ================================================
	public static String language_next;
	public static String clientType = "";

	public static int majorVersion = 0;
	public static int minorVersion = 0;
	public static int appVersionCode = 0;

	/**
	 * Built around a resource directory name, so a name of "x" gives "/x/attachmentsTemp/" here
	 * and "/x/attachments/" below.
	 */
	public static final String attachmentTempDir = "/" + MailApp.appContext.getResources().getString(R.string.attachment_maindir) + "/attachmentsTemp/";
	public static final String attachmentDir = "/" + MailApp.appContext.getResources().getString(R.string.attachment_maindir) + "/attachments/";
	public static final int serverKey = MailApp.appContext.getResources().getInteger(R.integer.configuration_serverkey);
	public static String publicKeyModulus = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnx46/4dCPKck4gSHr/JkM8FdJfxBOa/N9CCeDKIOnd5DNZu/oBmI0HTDVT1vEB+jXnxDyYyXuArFE3Jb5m9GQ6Gd7rwv0dakH+BweIw97y3SMV/D+HzJQB4tN8";

	public static boolean notificationsEnabled = false;
	public static boolean syncEnabled = false;
	public static boolean autoLoginEnabled = false;

	public static int defaultTimeout = 1000;

	public static boolean sslVerified = false;

	public static int nextStreamId = 1;

	/*
	 * Settings for Social Media
	 */

	public static String facebookMarketLink = "";
	public static String facebookPackage = "";
	public static String facebookClass = "";

	public static boolean fbCheck;

	public static boolean pushEnabled;

	public static int retryDelay = 0;

	public static long lastSyncTime = 0L;
	public static long lastConnectTime = 0L;
	public static long lastUpdateTime = 0L;
	public static String lastError = null;

	public static String twitterFinishPath = "/finishtwitter.do";
	public static String pendingToken = "";

	public static String googleOAuthPath = "googleoauth.do?state=";

	/**
	 * Splits a version name into majorVersion and minorVersion. For example, "3.12.5" gives 3 and
	 * 12, "4.2 beta" gives 4 and 2, "7" gives 7 and 0, and null gives 0 and 0. A non-numeric part
	 * is logged, and any field not yet assigned keeps its old value, so "5.x" sets major to 5 and
	 * leaves minor unchanged.
	 */
	private static void parseVersion(String version) {
		try {
			if (version == null) {
				majorVersion = 0;
				minorVersion = 0;
				return;
			}
			int idx = version.indexOf(".");
			if (idx == -1) {
				majorVersion = Integer.parseInt(version);
				minorVersion = 0;
				return;
			}
			majorVersion = Integer.parseInt(version.substring(0, idx));
			int idx2 = version.indexOf(".", idx + 1);
			if (idx2 != -1) {
				minorVersion = Integer.parseInt(version.substring(idx + 1, idx2));
			} else {
				// Only reached when no second dot follows, so a suffix after a space is dropped
				// from the minor part.
				idx2 = version.indexOf(" ", idx + 1);
				if (idx2 != -1) {
					minorVersion = Integer.parseInt(version.substring(idx + 1, idx2));
				} else {
					minorVersion = Integer.parseInt(version.substring(idx + 1, version.length()));
				}
			}
		} catch (Exception e) {
			Logger.error("createMAJMIN " + e.toString(), e);
		}
	}

	// 0 image, 1 video, 2 pdf, 3 word, 4 other, 5 audio
	public static int getFileType(String fileName) {
		// Matching checks only the end of the lowercased name and needs no dot, so "clip.MP4" and
		// even "notajpg" both match. Because images are tested first, a name matching two groups
		// takes the earlier code. A "gif" name falls through to 4, even though getMimeType maps it
		// to an image type.
		if (fileName == null || fileName.length() == 0)
			return 4;
		fileName = fileName.toLowerCase();
		if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("bmp") || fileName.endsWith("png")) {
			return 0;
		} else if (fileName.endsWith("3gp") || fileName.endsWith("mp4") || fileName.endsWith("mpg") || fileName.endsWith("mpeg") || fileName.endsWith("avi")) {
			return 1;
		} else if (fileName.endsWith("mp3") || fileName.endsWith("ogg") || fileName.endsWith("wav") || fileName.endsWith("amr")) {
			return 5;
		} else if (fileName.endsWith("pdf")) {
			return 2;
		} else if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
			return 3;
		}
		return 4;
	}

	/**
	 * Uses the same suffix rules as getFileType, and returns an empty string for null, empty or
	 * unknown names. Every listed video ending except "mov" and "wmv" maps to "video/mp4".
	 */
	public static String getMimeType(String fileName) {
		if (fileName == null || fileName.length() == 0)
			return "";
		fileName = fileName.toLowerCase();
		if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
			return "image/jpeg";
		} else if (fileName.endsWith("bmp")) {
			return "image/bmp";
		} else if (fileName.endsWith("png")) {
			return "image/png";
		} else if (fileName.endsWith("gif")) {
			return "image/gif";
		} else if (fileName.endsWith("3gp") || fileName.endsWith("mp4") || fileName.endsWith("mpg") || fileName.endsWith("mpeg") || fileName.endsWith("avi")) {
			return "video/mp4";
		} else if (fileName.endsWith("mov")) {
			return "video/quicktime";
		} else if (fileName.endsWith("wmv")) {
			return "video/x-ms-wmv";
		} else if (fileName.endsWith("mp3")) {
			return "audio/mpeg";
		} else if (fileName.endsWith("wav")) {
			return "audio/x-wav";
		} else if (fileName.endsWith("amr")) {
			return "audio/amr";
		} else if (fileName.endsWith("ogg")) {
			return "audio/ogg";
		} else if (fileName.endsWith("apk")) {
			return "application/vnd.android.package-archive";
		} else if (fileName.endsWith("pdf")) {
			return "application/pdf";
		} else if (fileName.endsWith("doc") || fileName.endsWith("docx") || fileName.endsWith("dot")) {
			return "application/msword";
		} else if (fileName.endsWith("xlm") || fileName.endsWith("xls") || fileName.endsWith("xlc")) {
			return "application/vnd.ms-excel";
		}
		return "";
	}

	/**
	 * Runs its steps in a fixed order. Package info sets the version fields, and a missing package
	 * leaves them unchanged. Then come device and telephony data, resource and preference values,
	 * the locale, and the per-account auto-delete settings.
	 */
	public static void loadAppInfo() {
		PackageManager pManager = MailApp.appContext.getPackageManager();

		try {

			PackageInfo pInfo = pManager.getPackageInfo(MailApp.appContext.getPackageName(), 0);
			AppSettings.packageName = pInfo.packageName;
			appVersionCode = pInfo.versionCode;
			parseVersion(pInfo.versionName);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// For example, model "A1", device "a1", release "12" and SDK 31 give "A1/a1 / Android /
		// RELEASE:12 / SDK:31".
		deviceInfo = Build.MODEL + "/" + Build.DEVICE + " / Android / RELEASE:" + Build.VERSION.RELEASE + " / SDK:" + Build.VERSION.SDK_INT;

		try {
			TelephonyManager tManager = (TelephonyManager) MailApp.instance.getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager != null) {
				// subscriberId is read only when READ_PHONE_STATE is granted. Otherwise it keeps
				// its earlier value, and any exception in this block resets both SIM fields to
				// null.
				if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(MailApp.appContext, Manifest.permission.READ_PHONE_STATE)) {
					AppSettings.subscriberId = tManager.getSubscriberId();
				}
			}
			Logger.d("sim: " + AppSettings.subscriberId + " network: " + tManager.getNetworkType() + " datastate " + tManager.getDataState() + " simstate "
					+ tManager.getSimState());
		} catch (Exception ex) {
			ex.printStackTrace();
			simSerial = null;
			subscriberId = null;
		}

		Resources res = MailApp.appContext.getResources();
		clientType = res.getString(R.string.configuration_clienttype);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		facebookMarketLink = prefs.getString("fbmarketlink", "");
		facebookPackage = prefs.getString("fbpackage", "");
		facebookClass = prefs.getString("fbclass", "");

		mailParseVersion = prefs.getInt("mailparseversion", 0);
		simNumber = prefs.getString("simnumber", "");

		installationId = prefs.getString("installationid", "");

		try {
			String serverUrl_ = prefs.getString("serverURL", "");
			// An empty stored value keeps the resource default set at class load.
			if (serverUrl_.length() > 0) {
				serverUrl = serverUrl_;
			}
		} catch (Exception ex) {

		}

		// When this resource flag is set, the resource id overrides the stored one read above, and
		// authUrl is left unset.
		if (res.getBoolean(R.bool.configuration_usefixedinstallid)) {
			installationId = res.getString(R.string.configuration_fixedinstallid);
		} else {
			authUrl = res.getString(R.string.configuration_authurl);
		}

		Locale loc = Locale.getDefault();
		language = loc.getLanguage();

		country = loc.getCountry();

		// An account gets an entry only when its "acc_autohide_<timestamp>" flag is true. Its day
		// count then defaults to 30, so an enabled account with no stored days registers a 30-day
		// auto-delete.
		Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
		if (accounts != null) {
			for (ImageData imageData : accounts) {
				boolean autoHide = prefs.getBoolean("acc_autohide_" + imageData.timestamp, false);
				if (autoHide) {
					int autohideDays = prefs.getInt("acc_autohidedays_" + imageData.timestamp, 30);
					AccountSettings accountSettings = new AccountSettings();
					accountSettings.accountId = imageData.timestamp;
					accountSettings.autoDelete = autoHide;
					accountSettings.autoDeleteDays = autohideDays;
					app.core.AppSettings.setAccountSettings(imageData.timestamp, accountSettings);
				}
			}
		}

	}

	/**
	 * Like the two helpers below, this writes with apply, so later reads of the preferences see
	 * the value at once while the disk write happens in the background.
	 */
	public static void saveIntPreference(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void saveStringPreference(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void saveBooleanPreference(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Stored under "gcm_regid" in the same default file, which getGcmRegId reads back.
	 */
	public static void saveGcmRegId(String regId) {
		Editor editor = getPreferences().edit();
		editor.putString("gcm_regid", regId);
		editor.apply();
	}

	/**
	 * Sets and persists the installation id; the mail controller is notified when an existing id changes.
	 * 
	 * @param _installationId
	 */
	public static void setInstallationId(String _installationId) {
		// A value is persisted only when it differs from the current one, or when no id is set
		// yet. The mail controller is stopped only if a previous id existed. loadAppInfo sets the
		// id to at least an empty string, so after it runs, any change stops the controller. For
		// example, going from "" to "abc" saves "abc" and calls stopAll before the field is
		// updated.
		if (installationId == null || !installationId.equals(_installationId)) {
			saveStringPreference("installationid", _installationId);
			if (installationId != null)
				MailApp.getMailController().stopAll();
		}
		installationId = _installationId;
	}

	public static void setServerUrl(String serverUrl_) {
		int pos = serverUrl_.indexOf("socket://");
		if (pos != -1) {
			serverUrl_ = serverUrl_.substring(pos + 9, serverUrl_.length());
		}
		String[] split = serverUrl_.split(":");
		serverUrl = split[0];
		saveStringPreference("serverURL", serverUrl);
	}

	public static String getGcmRegId() {
		// Returns an empty string when no id has been saved.
		return getPreferences().getString("gcm_regid", "");
	}

	/**
	 * Returns the same default preferences file that loadAppInfo and the save helpers use, so keys
	 * written here and there are shared.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
	}

	private static float cachedScale = -1f;

}
