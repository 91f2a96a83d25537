/*
 * Shared base for the app's screens. It keeps the foreground activity in static fields, setting
 * them on resume and clearing them on pause, and it records connect and sync times in AppSettings.
 * On resume it may start the mail service after a delay if the service is not running. It also
 * sends the user to the Buy screen and closes itself when that screen returns RESULT_CANCELED.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activities.Buy;
import at.meldalin.mobilemail.activities.Splashscreen;
import at.meldalin.mobilemail.notification.MailService;

import app.settings.AppSettings;
import app.settings.Logger;

@SuppressLint({"Registered"})
public class BaseActivity extends Activity {
    // Set to the resumed activity and cleared on pause, so null means no BaseActivity is in the
    // foreground. The delayed service start in onResume relies on this.
    public static Activity currentActivity;
    public static Context activeContext;
    public static Long currentAccountId;
    public static Integer currentFolderId;
    public static Integer currentMessageId;

    public void openBuyScreen(long accountID) {
        Intent intent = new Intent(this, Buy.class);
        intent.putExtra("accountID", accountID);
        // Request code 2 is the one onActivityResult checks to decide whether this screen finishes
        // too.
        this.startActivityForResult(intent, 2);
    }

    public void handleOffline(final long accountID) {
        // runOnUiThread runs the call at once when already on the UI thread and otherwise posts it
        // there, so callers on other threads can still open the Buy screen.
        runOnUiThread(new Runnable() {
            public void run() {
                openBuyScreen(accountID);
            }
        });
    }

    protected void onPause() {
        super.onPause();
        currentActivity = null;
        currentAccountId = null;
        currentFolderId = null;
        currentMessageId = null;
        AppSettings.lastConnectTime = System.currentTimeMillis();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        if (Build.VERSION.SDK_INT >= 24) {
            for(int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                String title = item.getTitle().toString();
                Spannable spannable = new SpannableString(title);
                // -1 is Color.WHITE and 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so every menu
                // title is drawn fully in white.
                spannable.setSpan(new ForegroundColorSpan(-1), 0, spannable.length(), 33);
                item.setTitle(spannable);
            }
        }
        return result;
    }

    protected void onResume() {
        super.onResume();
        currentActivity = this;
        activeContext = this;
        AppSettings.lastConnectTime = 0L;
        AppSettings.lastSyncTime = System.currentTimeMillis();
        currentAccountId = null;
        currentFolderId = null;
        currentMessageId = null;
        // currentActivity was just set to this, so scheduling is skipped only when the service
        // runs or this screen is the splash screen.
        if (!MailService.isRunning() && !(currentActivity instanceof Splashscreen)) {
            MailApp.messageHandler.postDelayed(new Runnable() {
                public void run() {
                    // Rechecked after 8000 ms because the service may have started meanwhile, and
                    // a null currentActivity means onPause ran and no screen is showing.
                    if (!MailService.isRunning() && BaseActivity.currentActivity != null) {
                        Logger.d("Activity starts Service after 8sec");

                        try {
                            Intent service = new Intent(BaseActivity.currentActivity, MailService.class);
                            service.putExtra("type", 1);
                            BaseActivity.this.startService(service);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Sent even when starting the service threw, since that exception is
                        // caught above. setPackage limits delivery to AppSettings.packageName.
                        Intent intent = new Intent("at.meldalin.mobilemail.APP_REFRESH");
                        intent.setPackage(AppSettings.packageName);
                        BaseActivity.this.sendBroadcast(intent);
                    }
                }
            }, 8000L);
        }
    }

    public void onOptionsButtonClicked(int id) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 is RESULT_CANCELED, so backing out of the Buy screen also closes this
        // screen.
        if (requestCode == 2 && resultCode == 0) {
            this.finish();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
