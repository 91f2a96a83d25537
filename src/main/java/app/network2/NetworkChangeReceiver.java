/*
 * Reacts to connectivity broadcasts using static state in AppSettings and MailApp. It first skips
 * handling when either stored timestamp is set and older than ten minutes. With no network it
 * broadcasts an account update, disables sync and stops any running net I/O. With a network, and
 * only while the mail service runs with sync disabled, it refreshes the roaming state, then either
 * requests the roaming popup when pushEnabled is set or acts on the auth status.
 */
package app.network2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.notification.MailService;

import app.asynctask.AuthTask;
import app.net2.Connection;
import app.network.MailNetworkCallback;
import app.settings.AppSettings;
import app.settings.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			boolean conn = MailApp.isNetworkReachable();
			Logger.d("NETWORK CHANGED " + conn + " " + intent.getBooleanExtra("isFailover", false)
					+ " " + intent.getStringExtra("reason") + ", lastAppVisibleTime "
					+ AppSettings.lastSyncTime + ", lastAppPausedTime " + AppSettings.lastConnectTime);
			// 1000 * 60 * 10 is 600000 ms, ten minutes; zero counts as unset. For example a
			// lastSyncTime eleven minutes old returns here even if lastConnectTime is recent.
			if ((AppSettings.lastSyncTime != 0 && AppSettings.lastSyncTime < System.currentTimeMillis() - 1000 * 60 * 10)
					|| (AppSettings.lastConnectTime != 0 && AppSettings.lastConnectTime < System.currentTimeMillis() - 1000 * 60 * 10)) {
				Logger.d("NETWORK CHANGED not needed");
				return;
			}
			if (!conn) {
				MailNetworkCallback.broadcastUpdateAccounts(false, false);
				AppSettings.syncEnabled = false;
				if (MailApp.netIo != null) {
					// Net I/O is only stopped when a connection object exists.
					MailApp.stopNetIo(16);
				}
				return;
			}
			Logger.d("no noconn " + MailService.isRunning() + " " + AppSettings.syncEnabled);
			if (MailService.isRunning() && !AppSettings.syncEnabled) {
				Logger.d("not online");
				MailApp.instance.updateRoamingState(null);
				if (!AppSettings.pushEnabled) {
					Logger.d("not roaming");
					int retryAuth = MailApp.instance.getAuthStatus();
					// The auth status is also stored as retryDelay before branching on it.
					AppSettings.retryDelay = retryAuth;
					// Status 1 starts an AuthTask and returns; 2 or 3 stay offline; any other
					// value continues to the connection below.
					if (retryAuth == 1) {
						AppSettings.sslVerified = true;
						new AuthTask().execute(new Void[] { null });
						Logger.d("AUTH execute AuthTask NETWORKCHANGE");
						return;
					}
					if (retryAuth == 3 || retryAuth == 2) {
						AppSettings.sslVerified = true;
						Logger.d("stay offline wait for user NET");
						return;
					}
					if (MailApp.netIo != null) {
						new Thread() {
							@Override
							public void run() {
								// The field is read again inside the thread because it is static
								// and may have been cleared after the check above.
								Connection netIo = MailApp.netIo;
								if (netIo != null) {
									netIo.signalReady();
								}
							};
						}.start();
					} else {
						MailApp.startNetIo(17);
					}
				} else {
					MailApp.instance.sendAction("at.meldalin.mobilemail.APP_SHOWROAMINGPOPUP");
				}
			}
		} catch (Exception e) {
			// Every exception is caught and logged, so nothing propagates out of onReceive.
			Logger.error("Connectivity changed", e);
		}
	}
}
