/*
 * Handles an incoming push message in one of two ways, chosen by whether the mail service is
 * running. If it isn't, a partial wake lock is created and stored in the static field on the app
 * class, then the service is started with extra type 2. If it is, a refresh broadcast carrying the
 * same type is sent to the app's own package instead. The lock is released and cleared on any path
 * where starting the service fails.
 */
package app.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import java.util.Map;

import app.settings.AppSettings;
import app.settings.Logger;

public class GcmPushHandler {

	public static void handleMessage(Context context, Map<String, String> pushData) {
		Logger.d("GCM Message arrived mobilemail");
		if (!MailService.isRunning()) {
			// A lock is only created and acquired when none is stored; an existing one is neither
			// acquired again nor replaced.
			if (MailApp.wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				MailApp.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSWakeLock");
				MailApp.wakeLock.setReferenceCounted(true);
				MailApp.wakeLock.acquire();
			} else {
				Logger.d("smswakelock not null");
			}
			Logger.d("GCM startService");
			try {
				Intent intent = new Intent(context, MailService.class);
				intent.putExtra("type", 2);
				ComponentName cn = context.startService(intent);
				// startService returns null when no matching service could be started, so the lock
				// taken above is released.
				if (cn == null) {
					Logger.d("gcm push componentname is null");
					releaseWakeLock();
				} else {
					Logger.d("gcm push compontentname: " + cn.getClassName());
				}
			} catch (Exception e) {
				e.printStackTrace();
				releaseWakeLock();
			}
		} else {
			Logger.d("gcm push - app is active");
			Intent pushRefreshIntent = new Intent("at.meldalin.mobilemail.APP_REFRESH");
			pushRefreshIntent.putExtra("type", 2);
			// setPackage limits delivery to receivers in the app's own package.
			pushRefreshIntent.setPackage(AppSettings.packageName);
			MailApp.appContext.sendBroadcast(pushRefreshIntent);
		}
	}

	/**
	 * Releases the lock only if it is still held, then clears the field in every case so the next
	 * push creates a new one.
	 */
	private static void releaseWakeLock() {
		if (MailApp.wakeLock != null && MailApp.wakeLock.isHeld()) {
			MailApp.wakeLock.release();
		}
		MailApp.wakeLock = null;
	}
}
