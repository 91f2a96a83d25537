/*
 * Turns connection status changes, push codes and queue sizes from the networking layer into app
 * actions. onStatus starts, stops or wakes the shared MailApp.netIo and sets the sync flag in
 * app.settings.AppSettings. The static broadcast and onQueueSize write app.core.AppSettings, which
 * is a different class.
 */
package app.network;

import at.meldalin.mobilemail.MailApp;

import app.core.AppSettings;
import app.core.BusinessLogic;

import app.net2.BigObjectUploader;
import app.net2.ConnectionListener;
import app.net2.Request;

import app.request.FolderSyncRequest;
import app.request.NotifyRequest;
import app.request.RefreshPush;
import app.request.RefreshTerminatePush;
import app.request.ServiceNotificationRequest;
import app.request.SyncAccountsPush;

import app.settings.Logger;

public class MailNetworkCallback implements ConnectionListener
{
	
	public static final void broadcastUpdateAccounts(boolean fullsync,boolean force)
	{
		AppSettings.clearPendingAccounts();

		MailApp.instance.sendAction("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS");
	}
	
	@Override
	public void onStatus(int status) 
	{
		Logger.d("ClientNetwork " + status + " "
				+ MailApp.isNetworkReachable());

		try 
		{
			switch (status) 
			{
			// Example: a sync 5 minutes ago but a connect 12 minutes ago fails the second test
			// (720000 ms is more than 600000 ms), so netIo is stopped with code 6. A stored time
			// of 0 also counts as too old.
			case 101: 
				{
					// keep the connection only if both the last sync and the last connect lie within the last 10 minutes
					if (
								(app.settings.AppSettings.lastSyncTime != 0 &&
								app.settings.AppSettings.lastSyncTime >= (System.currentTimeMillis() - (1000 * 60 * 10)))
							&&
								(app.settings.AppSettings.lastConnectTime != 0 &&
								app.settings.AppSettings.lastConnectTime >= (System.currentTimeMillis() - (1000 * 60 * 10)))
							)
							return;
						
						MailApp.stopNetIo(6);
				}
				break;
				
			case 102:
					broadcastUpdateAccounts(true,false);
					
					app.settings.AppSettings.syncEnabled = false;
					// Without a reachable network, netIo is purged and stopped, and the break
					// skips the two-second wait below.
					if (!MailApp.isNetworkReachable())
					{
						if (MailApp.netIo != null)
						{
							MailApp.netIo.purgeStale();
							MailApp.stopNetIo(8);
						}
						break;
					} else
					{
						if (MailApp.netIo != null)
						{
							// signalReady runs on its own thread so this callback isn't held up.
							// netIo is read again in run because it may be stopped and nulled in
							// the meantime.
							Thread th = new Thread() 
							{
								@Override
								public void run() {
									if (MailApp.netIo != null)
										MailApp.netIo.signalReady();
								}
							};
							th.start();
						} else
						{
							MailApp.startNetIo(7);
						}
					}

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						//
					}// let threads run out..
					break;
					
				case 103:
					app.settings.AppSettings.syncEnabled = true;
					MailApp.updater.cancelRequest(-1);
					// An exception from the purge is ignored so sendInit still runs.
					try {
							if (MailApp.netIo != null)
									MailApp.netIo.purgeStale();
						} catch (Exception e) {
							//
						}
					BusinessLogic.sendInit();
					break;
			}

		} catch (Exception e) {
			Logger.error("statusChanged", e);
		}
		
	}

	@Override
	public Request findRequest(int code)
	{
		Logger.d("got PUSH "+code);
		
		// Unknown codes yield null; each known code gets a new request instance.
		switch (code)
		{
		case 50 : return new NotifyRequest();
		case 53 : return new RefreshTerminatePush();
		case 55: return new FolderSyncRequest();
		case 56: return new RefreshPush();
		case 57: return new ServiceNotificationRequest();
		case 58: return new SyncAccountsPush();
		}
		return null;
	}

	@Override 
	public void onSession(int keycreated, int statusChanged, String info,
			String subInfo, boolean datavalid) 
	{
				
	}

	@Override
	public void onRequestComplete(BigObjectUploader obj, int msgid)
	{
		
	}

	@Override
	public void onQueueSize(int c)
	{
		AppSettings.mode = c;
	}
}
