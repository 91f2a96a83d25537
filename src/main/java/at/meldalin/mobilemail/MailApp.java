/*
 * Sets up process-wide state when the app starts and offers static helpers that the rest of the
 * app calls through this class. onCreate stores the instance and context, creates notification
 * channels and registers the init receiver. It then reads a pipe-separated asset into AppSettings,
 * schedules a delayed service start and runs startupInit, which uses auth and roaming state to
 * decide whether to open the network connection. The static netIo connection is shared: startNetIo
 * creates it only while AppSettings.sslVerified is false, stopNetIo shuts it down and turns off
 * sync and notifications, and sendRequest either enqueues on it or tries to bring it, or
 * MailService, up. onTerminate releases the wake lock, stops the updater, closes the database
 * controller and stops the service.
 */
package at.meldalin.mobilemail;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import androidx.core.content.ContextCompat;

import at.meldalin.mobilemail.notification.MailService;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import app.settings.Logger;
import app.core.FreemiumManager;
import app.db.MailController;
import app.net2.Connection;
import app.net2.Request;
import app.network.MailNetworkCallback;
import app.network.NetworkChecker;

public class MailApp extends Application {

    /**
     * Set in onCreate and cleared in onTerminate; messageHandler and updateRoamingState read it.
     */
    public static MailApp instance = null;
    public static Context appContext;
    /**
     * Null means no connection is running; sendRequest treats null as a cue to start one, and
     * stopNetIo always sets it back to null.
     */
    public static Connection netIo;
    /**
     * Created in onCreate before startupInit runs, which matters because startNetIo calls
     * addRequest on it.
     */
    public static NetworkChecker updater;

    public static PowerManager.WakeLock wakeLock;
    /**
     * Created lazily; callers go through getMailController, which also reopens it if it was
     * closed.
     */
    private static MailController mailController;

    @SuppressLint("HandlerLeak")
    public static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String action = data.getString("action");
            Intent intent = new Intent(action);
            intent.setPackage(AppSettings.packageName);
            MailApp.instance.sendBroadcast(intent);
        }
    };

    /**
     * Starts MailService with type 1 when the init broadcast arrives, unless the service already
     * runs; it is registered as not exported, so only broadcasts from this app reach it.
     */
    private BroadcastReceiver appInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!MailService.isRunning()) {
                if (intent.getAction().equals("at.meldalin.mobilemail.APP_INIT")) {
                    Logger.d("INITDONE starts Service");
                    Intent mailServiceIntent = new Intent(appContext, MailService.class);
                    mailServiceIntent.putExtra("type", 1);
                    startService(mailServiceIntent);
                }
            }
        }
    };

    /**
     * Needs appContext, so it only works after onCreate has run; every caller shares the same
     * controller, which onTerminate closes and sets to null.
     */
    public static MailController getMailController() {
        if (mailController == null) {
            mailController = new MailController(MailApp.appContext);
        }
        if (!mailController.isOpen()) {
            mailController.open();
        }
        return mailController;
    }

    /**
     * Returns false at once when there is no active network; otherwise the first entry in
     * getAllNetworkInfo that is connected or connecting decides the result. For example, with
     * allowRoaming false and a roaming mobile network listed before a connected Wi-Fi, the result
     * is false. Any exception also gives false.
     */
    public static boolean isNetworkUsable(Context context, boolean allowRoaming) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetworkInfo() == null) {
                Logger.d("Network not reachable!");
                return false;
            } else {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                if (info != null && info.length > 0) {
                    for (NetworkInfo inf : info) {
                        if (inf != null && (inf.isConnectedOrConnecting())) {
                            NetworkInfo.State status = inf.getState();
                            boolean inroaming = inf.isRoaming();
                            if (NetworkInfo.State.CONNECTED == status || NetworkInfo.State.CONNECTING == status) {
                                Logger.d("NetworkInfo.state : " + inf.getState() + " " + inf.isRoaming() + " " + inf.getSubtypeName());
                                return allowRoaming ? true : !inroaming;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("NetReach " + e.toString(), e);
        }
        return false;
    }

    /**
     * Ends the process at once, so none of the onTerminate cleanup runs.
     */
    public static void killApp() {
        Logger.d("killApp");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Returns true only when a connection exists and enqueue returns 0. With no connection, the
     * request is not queued and false is returned. In that case it starts the connection with
     * reason 3 if the service runs, or otherwise starts MailService with type 1, and the caller
     * must send again later. A null request on a live connection also gives false.
     */
    public static boolean sendRequest(Request r) {
        if (netIo == null) {
            if (MailService.isRunning()) {
                startNetIo(3);
            } else {
                try {
                    Intent mailServiceIntent = new Intent(appContext, MailService.class);
                    mailServiceIntent.putExtra("type", 1);
                    appContext.startService(mailServiceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;

        } else if (r != null && netIo.enqueue(r) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing below API 26. Upload and download channels show no lights, vibration, badge or
     * sound, while the new-mail channel has all of these and keeps the default sound. All three
     * hide their content on the lock screen, and notifications must use these channel IDs.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            ArrayList<NotificationChannel> channels = new ArrayList<NotificationChannel>();
            NotificationChannel notificationChannel1 = new NotificationChannel("ch_upl", getString(R.string.channel_upload_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel1.setDescription(getString(R.string.channel_upload_desc));
            notificationChannel1.enableLights(false);
            notificationChannel1.enableVibration(false);
            notificationChannel1.setShowBadge(false);
            notificationChannel1.setSound(null, null);
            notificationChannel1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channels.add(notificationChannel1);

            NotificationChannel notificationChannel2 = new NotificationChannel("ch_down", getString(R.string.channel_download_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel2.setDescription(getString(R.string.channel_download_desc));
            notificationChannel2.enableLights(false);
            notificationChannel2.enableVibration(false);
            notificationChannel2.setShowBadge(false);
            notificationChannel2.setSound(null, null);
            notificationChannel2.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channels.add(notificationChannel2);

            NotificationChannel notificationChannel3 = new NotificationChannel("ch_newmail", getString(R.string.channel_newmail_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel3.setDescription(getString(R.string.channel_newmail_desc));
            notificationChannel3.enableLights(true);
            notificationChannel3.enableVibration(true);
            notificationChannel3.setShowBadge(true);
            notificationChannel3.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channels.add(notificationChannel3);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * Synchronized so that concurrent callers cannot create two connections; the reason is only
     * logged. The certificate and chain are picked from their arrays by AppSettings.serverKey.
     */
    public static synchronized void startNetIo(int reason) {

        if (!AppSettings.sslVerified && netIo == null) {
            Logger.d("START NETIO " + reason);
            netIo = new Connection(AppSettings.serverUrl, AppSettings.serverPort, AppSettings.deviceInfo, AppSettings.majorVersion, AppSettings.minorVersion, AppSettings.clientType, AppSettings.language, new MailNetworkCallback(), null,
                    AppSettings.certificateBytes[AppSettings.serverKey], AppSettings.certificateChainBytes[AppSettings.serverKey]);
            // Queues a request with type and id of -1 on the updater once the new connection
            // exists.
            Request r = new Request();
            r.type = -1;
            r.id = -1;
            // Throws if updater is still null, so this must not run before onCreate creates
            // updater.
            updater.addRequest(r, null);
        } else {
            Logger.d("no netio start needed + " + AppSettings.sslVerified + " " + AppSettings.syncEnabled);
        }
    }

    /**
     * Order matters: updateRoamingState may set sslVerified and stop the connection before the
     * auth check runs. Statuses 1, 2 and 3 set sslVerified, which makes startNetIo a no-op, so the
     * app stays offline. Status 0 starts the connection with reason 4 unless roaming has already
     * blocked it. The status is also stored in retryDelay, and exceptions are logged without
     * stopping startup.
     */
    private void startupInit() {
        Logger.d("startupInit");
        try {
            AppSettings.loadAppInfo();
            FreemiumManager.checkFreemiumState();
            updateRoamingState(null);
            int authStatus = getAuthStatus();
            AppSettings.retryDelay = authStatus;
            if (authStatus == 1) {
                AppSettings.sslVerified = true;
            } else if (authStatus == 3 || authStatus == 2) {
                AppSettings.sslVerified = true;
                Logger.d("stay offline wait for user");
            } else if (netIo == null && !AppSettings.sslVerified) {
                startNetIo(4);
            }
        } catch (Exception e) {
            Logger.error("INIT " + e.toString(), e);
            e.printStackTrace();
        }
    }

    /**
     * Always sets netIo to null and turns off sync and notifications, even when no connection
     * existed; shutdown errors are only logged. It leaves sslVerified unchanged, so a later
     * startNetIo can reopen the connection.
     */
    public static void stopNetIo(final int reason) {
        app.core.AppSettings.clearPendingAccounts();
        if (netIo != null) {
            Logger.d("STOP NETIO " + reason);
            try {
                if (netIo != null) netIo.shutdown();
            } catch (Exception e) {
                Logger.d(e.toString());
            }
        }
        netIo = null;
        AppSettings.syncEnabled = false;
        AppSettings.notificationsEnabled = false;
    }

    /**
     * Broadcasts the account update first, then stops and starts with reason 2; the new connection
     * appears only if sslVerified is false.
     */
    public static void restartNetIo() {
        MailNetworkCallback.broadcastUpdateAccounts(true, true);
        stopNetIo(2);
        startNetIo(2);
    }

    private static FirebaseAnalytics analytics;

    /**
     * In offline mode the event is only written to the local log. Events sent before onCreate
     * assigns analytics are dropped, and any exception is swallowed.
     */
    public static void trackEvent(String name) {
        try {
            if (!AppSettings.offlineMode) {
                if (analytics != null) {
                    analytics.logEvent(name, null);
                }
            } else {
                Logger.d("trackEvent " + name);
            }
        } catch (Exception e) {
            // CHECKSTYLE:OFF empty
        }
    }

    /**
     * A null argument means the stored roaming preference is used. It does nothing when the
     * resource flag is off. It uses instance, so it must run after onCreate has set it.
     */
    public final void updateRoamingState(Boolean onOff) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (!getResources().getBoolean(R.bool.use_meldalin_roaming_warning)) return;
        boolean rflag = onOff != null ? onOff : preferences.getBoolean("SETTINGS_GLOBALS_ROAMING", false);
        // isOnWifi counts no active network as Wi-Fi, so being offline clears the flags instead of
        // stopping the connection. For example, with the preference false, on mobile data and
        // roaming, pushEnabled and sslVerified become true and the connection stops until this
        // runs again with other conditions.
        if (!rflag && !isOnWifi()) {
            TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.isNetworkRoaming()) {
                AppSettings.pushEnabled = true;
                AppSettings.sslVerified = true;
                stopNetIo(1);
            }
        } else {
            AppSettings.pushEnabled = false;
            AppSettings.sslVerified = false;
        }
    }

    /**
     * Only a process named exactly like the package counts, so processes with other names are
     * ignored. Foreground or visible importance gives true, and errors give false.
     */
    public boolean isAppVisible() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.processName.equals(AppSettings.packageName)) {
                            if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == info.importance
                                    || ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE == info.importance) {
                                return true;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            Logger.error("isAppVisible", e);
        }
        return false;
    }

    // 0: no authentication needed, 1: authentication needed, 2: SIM number changed
    public final int getAuthStatus() {
        // Returns 0 when the resource flag is off, authUrl is empty, or an installation id exists
        // and the two SIM values are absent or equal. A missing installation id gives 1. Different
        // values give 2, which becomes 1 when app.core.AppSettings.active is set. For example,
        // installationId set, simNumber "A", subscriberId "B" and not active gives 2.
        if (!getResources().getBoolean(R.bool.authentication_enabled)) return 0;

        int result = 0;
        if (AppSettings.authUrl != null && AppSettings.authUrl.length() > 0) {
            if (AppSettings.installationId != null && AppSettings.installationId.length() != 0) {
                if (AppSettings.simNumber != null && AppSettings.simNumber.length() > 0) {
                    if (AppSettings.subscriberId != null && AppSettings.subscriberId.length() > 0
                            && !AppSettings.simNumber.equals(AppSettings.subscriberId)) {
                        Logger.d("unequal simnumber: auth needed");
                        result = 2;
                        if (app.core.AppSettings.active) result = 1;
                    }
                }
            } else {
                result = 1;
                Logger.d("no installid: auth needed");
            }
        }
        Logger.d("isAuthNeeded curr|" + AppSettings.subscriberId + "| saved|" + AppSettings.simNumber + "|" + result);
        return result;
    }

    /**
     * A missing manager or no active network also counts as Wi-Fi.
     */
    public final boolean isOnWifi() {
        ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cMgr == null) return true;
        NetworkInfo nwInfo = cMgr.getActiveNetworkInfo();
        return nwInfo == null || nwInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Uses the bundle key "action", which handleMessage reads back, so the broadcast goes out from
     * the handler's thread.
     */
    public final void sendAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        Message msg = new Message();
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because later steps such as updateRoamingState and the service
        // starts read instance and appContext.
        MailApp.instance = this;

        MailApp.appContext = getApplicationContext();

        createNotificationChannels();

        ContextCompat.registerReceiver(this, appInitReceiver, new IntentFilter("at.meldalin.mobilemail.APP_INIT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (isNetworkReachable()) {
            app.core.AppSettings.setPendingAccount("startupturnwheel", true, true);
        } else {
            app.core.AppSettings.clearPendingAccounts();
        }

        // Fields are installation id, client type and auth URL, and each is set only if non-empty.
        // This must run before startupInit, because getAuthStatus reads authUrl and
        // installationId. A missing asset or too few fields throws and is ignored, and fields
        // already set stay set. Because split drops trailing empty strings, "id||" yields only
        // ["id"], so the id is set and reading items[1] throws.
        AssetManager am = getResources().getAssets();
        InputStream file = null;
        try {
            file = am.open("installid");
            if (file != null) {
                final Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(file, "UTF-8"));
                    int len;
                    while ((len = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, len);
                    }
                } finally {
                    file.close();
                }
                String infostring = writer.toString();
                String[] items = infostring.split("\\|");

                Logger.d("Infostring: " + infostring);
                // Install Id (installation file)
                if (items[0] != null && items[0].length() > 0) AppSettings.setInstallationId(items[0]);

                // ClientType
                if (items[1] != null && items[1].length() > 0) AppSettings.clientType = items[1];
                // AuthURL
                if (items[2] != null && items[2].length() > 0) AppSettings.authUrl = items[2];
            }

        } catch (Exception io) {
            // CHECKSTYLE:OFF empty
        }

        AppSettings.lastConnectTime = System.currentTimeMillis();

        // Created before startupInit because startNetIo queues a request on it.
        updater = new NetworkChecker();
        // Fallback: after 8000 ms, starts MailService without a type extra if nothing has started
        // it yet.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MailService.isRunning()) {
                    Logger.d("MailApp start Service after 8sec");
                    try {
                        Intent mailServiceIntent = new Intent(appContext, MailService.class);
                        MailApp.this.startService(mailServiceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 8000);
        startupInit();
        // Assigned last, so any trackEvent calls made during startupInit are dropped.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Logger.d("TERMINATED");
        try {
            // Errors are ignored, for example when the receiver is no longer registered.
            unregisterReceiver(appInitReceiver);
        } catch (Exception ex) {
            // CHECKSTYLE:OFF empty
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ex) {
                Logger.error("terminate", ex);
            } finally {
                wakeLock = null;
            }
        }

        if (updater != null) {
            updater.stop();
            updater = null;
        }

        // The controller is closed and set to null here; a later getMailController call would
        // create a new one.
        mailController.close();
        mailController = null;
        instance = null;
        netIo = null;

        app.core.AppSettings.releaseState();

        this.stopService(new Intent(this, MailService.class));
    }

    /**
     * Counts roaming networks as usable, unlike isNetworkUsable called with false.
     */
    public static boolean isNetworkReachable() {
        return isNetworkUsable(appContext, true);
    }
}
