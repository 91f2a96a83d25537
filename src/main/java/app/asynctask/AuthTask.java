/*
 * Runs one authorization request off the main thread and applies what the server returns. The run
 * is skipped when one is already in flight or the device is on Wi-Fi; the Wi-Fi case broadcasts
 * the auth-error intent. Otherwise it fetches AppSettings.authUrl over HTTPS. On HTTP 200 it
 * copies the server URL, installation id and roaming flag from response headers into AppSettings.
 * With both URL and id present it records the current SIM and then either broadcasts the roaming
 * intent or restarts network I/O; other outcomes broadcast the auth-error intent or are only
 * logged.
 */
package app.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import at.meldalin.mobilemail.MailApp;

import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.core.BusinessLogic;
import app.settings.AppSettings;
import app.settings.Logger;

public class AuthTask extends AsyncTask<Void, Void, Void> {

    /**
     * Monitor held while the preconditions in doInBackground are checked; it belongs to this
     * instance.
     */
    private Object lock = new Object();

    /**
     * An empty key manager array means no client certificate is offered, and the null random
     * source lets the provider use its default one.
     */
    public static final SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // No trust managers given: the platform's default certificate validation is used
        SSLContext tempSSLContext = null;
        tempSSLContext = SSLContext.getInstance("SSL");
        tempSSLContext.init(new KeyManager[0], null, null);
        return tempSSLContext.getSocketFactory();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The local address is only logged; a null result is skipped.
        String localIP = BusinessLogic.getLocalIpAddress();
        if(localIP!=null)Logger.d("AUTH LocalIP "+localIP);
        synchronized (lock){
            // firstRunDone is true only from its assignment below until the finally block, so this
            // check turns away a run while another is still in progress.
            if(AppSettings.firstRunDone==true){
                Logger.d("AUTH  dont start again ");
                return null;
            }
            // On Wi-Fi the request is never sent; setPackage limits the error broadcast to
            // receivers in this app's own package.
            if(MailApp.instance.isOnWifi()){
                Logger.d("AUTH wifi enabled don't start ");
                Intent intent = new Intent("at.meldalin.mobilemail.APP_AUTHERROR");
                intent.setPackage(AppSettings.packageName);
                MailApp.appContext.sendBroadcast(intent);
                return null;
            }
        }
        try {
            // A null or empty URL both end the task here; the finally block still runs and leaves
            // firstRunDone false.
            if(AppSettings.authUrl==null||(AppSettings.authUrl!=null && AppSettings.authUrl.length()==0)){
                Logger.d("Configuration.authURL == null || Configuration.authURL.length() == 0");
                return null;
            }

            Logger.d("AUTH start");
            // Raised only after the URL check, so the flag marks runs that actually contact the
            // server.
            AppSettings.firstRunDone=true;

            URL url = new URL(AppSettings.authUrl);
            // The cast requires an https URL; any other connection type throws ClassCastException,
            // which the generic handler below only logs.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(AuthTask.createSocketFactory());
            // getResponseCode sends the request, so connection and lookup failures surface here as
            // SocketException or UnknownHostException.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {// HTTP 200
                Logger.d("AUTH Response OK");

                String serverURL = null;
                String installationId = null;

                // Each header is stored on its own: a server URL is saved even when the
                // installation id is absent, and that run still ends in the error branch.
                serverURL = urlConnection.getHeaderField("mm_j2me_conurl");
                if (serverURL != null) {
                    Logger.d("AUTH Server URL: " + serverURL);
                    AppSettings.setServerUrl(serverURL);
                }
                installationId = urlConnection.getHeaderField("mm_j2me_iid");
                if (installationId != null) {
                    Logger.d("AUTH installID: <read>");
                    AppSettings.setInstallationId(installationId);
                }

                String roamString = urlConnection.getHeaderField("mm_j2me_roaming");
                // Only the exact lowercase value "true" sets pushEnabled; any other value leaves
                // its earlier state, because this task never clears it.
                if(roamString!=null && roamString.equals("true")){
                    Logger.d("AUTH ROAMING");
                    AppSettings.pushEnabled=true;
                }

                // Both values must be non-empty, so an empty server URL header with a valid id is
                // treated like a missing one and goes to the error branch.
                if(serverURL!=null && serverURL.length()>0
                		&& installationId!=null && installationId.length()>0){
                    Logger.d("AUTH save current sim");
                    AppSettings.saveStringPreference("simnumber", AppSettings.subscriberId);
                    AppSettings.simNumber = AppSettings.subscriberId;

                    AppSettings.retryDelay = 0;
                    // When pushEnabled is set, including from an earlier run, the roaming
                    // broadcast is sent and network I/O is left as it is.
                    if(AppSettings.pushEnabled){
                        AppSettings.sslVerified = true;
                        Intent intent = new Intent("at.meldalin.mobilemail.APP_ROAMING");
                        intent.setPackage(AppSettings.packageName);
                        MailApp.appContext.sendBroadcast(intent);
                        return null;
                    }

                    Logger.d("AUTH all okay lets start");
                    AppSettings.sslVerified = false;
                    // Network I/O is stopped first. It is restarted only when
                    // app.core.AppSettings.active is false; otherwise Wi-Fi is switched back on
                    // and that flag is cleared.
                    MailApp.stopNetIo(9);
                    if(!app.core.AppSettings.active) {
                        MailApp.startNetIo(10);
                    }else {
                        // Any failure while re-enabling Wi-Fi is swallowed, so active is still
                        // cleared afterwards.
                        try {
                            // switch wifi back on
                            WifiManager wifi = (WifiManager)MailApp.instance.getSystemService(Context.WIFI_SERVICE); 
                            if(wifi!=null){
                                wifi.setWifiEnabled(true); 
                            }
                        } catch(Exception e1) {}
                        app.core.AppSettings.active = false;
                    }
                }else { //Not okay
                	Logger.d("AUTH HTTP Server Error - OK - no serverurl");
                    Intent intent = new Intent("at.meldalin.mobilemail.APP_AUTHERROR");
                    intent.setPackage(AppSettings.packageName);
                    MailApp.appContext.sendBroadcast(intent);
                }

            }else {// Status Code not ok
            	Logger.d("AUTH HTTP Server Error - NOK, statuscode "+responseCode);
                Intent intent = new Intent("at.meldalin.mobilemail.APP_AUTHERROR");
                intent.setPackage(AppSettings.packageName);
                MailApp.appContext.sendBroadcast(intent);
            }
        } catch (SocketException ce) {
        	// Network errors are only logged and send no broadcast, unlike non-200 responses.
        	Logger.d("AUTH SocketException");
        } catch (UnknownHostException ce) {
        	Logger.d("AUTH UnknownHostException");
        } catch (Exception e) {
            Logger.error("AuthTask", e);
        }  finally {
        	Logger.d("AUTH release");
            // Cleared on every path through the try block, success included, so a later execution
            // can run the request again.
            AppSettings.firstRunDone=false;
         }
        return null;
    }

}
