/*
 * Decides at startup which screen follows the splash screen, and shows blocking dialogs when the
 * app cannot proceed. onCreate stores the auth status in AppSettings.retryDelay and then does one
 * of three things: shows an auth or roaming dialog, arms a delayed handler message, or defers an
 * AuthTask to onResume. The delayed message and most broadcasts received while resumed all call
 * openNextActivity, which acts only while the launched flag is false; the unknown-user and privacy
 * paths set the same flag. Dialogs are kept in one field so onStop can dismiss whichever is
 * showing.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Vector;

import app.asynctask.AuthTask;
import app.asynctask.BackgroundCallbackTask;
import app.billing.BaseActivity;
import app.core.BusinessLogic;
import app.core.ImageData;
import app.dialogs.PrivacyDialog;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;
import app.request.RegistrationIdRequest;
import app.settings.AppSettings;
import app.settings.Logger;

public class Splashscreen extends BaseActivity {

	private Context context;
	/**
	 * Set once a target screen or a final dialog has been chosen, after which openNextActivity
	 * does nothing; the wifi and privacy paths reset it to allow another attempt.
	 */
	private boolean launched = false;
	/**
	 * True between onResume and onPause; the no-account path shows its dialog only when resumed
	 * and otherwise kills the app at once.
	 */
	private boolean resumed = false;
	/**
	 * Lets the dynamic splash screen delay the launch only once: the first call re-arms a timeout,
	 * later calls proceed.
	 */
	private boolean retryScheduled = false;
	/**
	 * Set by onCreate once the dynamic splash image has been applied to the layout.
	 */
	private boolean alternativeShown = false;
	/**
	 * Last dialog created; onStop dismisses it if it is still showing.
	 */
	private Dialog dialog = null;
	/**
	 * Cleared when the activity finishes during onCreate, so setContentView is skipped.
	 */
	private boolean showLayout = true;
	// Set in onCreate; AuthTask starts in onResume once the receiver can hear its result.
	private boolean startAuth = false;

	/**
	 * Each message, in practice the what 0 timeouts, retries the launch decision;
	 * removeMessages(0) cancels a pending timeout.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			openNextActivity(false);

		}
	};

	/**
	 * Registered only while resumed; each reaction except the privacy check is posted to the
	 * handler, so it runs after onReceive returns.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("at.meldalin.mobilemail.APP_INIT")) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						openNextActivity(false);
					}
				});

			} else if (action.equals("at.meldalin.mobilemail.APP_TPLOADED")) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						openNextActivity(false);
					}
				});
			} else if (action.equals("at.meldalin.mobilemail.APP_AUTHERROR")) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						showUnknownUser();
					}
				});
			} else if (action.equals("at.meldalin.mobilemail.APP_ROAMING")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						openNextActivity(false);
					}
				});
			} else if (action.equals("at.meldalin.mobilemail.APP_SHOWROAMINGPOPUP")) {
				// A pending timeout would otherwise launch the next screen behind the roaming
				// dialog.
				handler.removeMessages(0);
				handler.post(new Runnable() {
					@Override
					public void run() {
						BusinessLogic.showRoamingDialog(Splashscreen.this);
					}
				});
			} else if (action.equals("at.meldalin.mobilemail.BC_APP_PRIVACYCHECKNEEDED")) {
				// Called directly; the privacy dialog sets launched, so later timeouts do nothing
				// until the user accepts.
				showPrivacyCheck();
			}

		}
	};

	/**
	 * Returns true only when checkonly is set and no account exists; every other path returns
	 * false. With zero accounts it calls openAccounts if notifications are enabled, otherwise it
	 * shows a no-connection or no-server message and exits. With accounts, the launch branches act
	 * only when retryDelay is 0, so a non-zero auth status leaves launched false for a later call.
	 */
	private final boolean openNextActivity(boolean checkonly) {
		boolean ret = false;

		// Guards launched against concurrent calls; the one-account Runnable runs later, outside
		// this lock.
		synchronized (this) {

			Logger.d("opennextact " + checkonly + " " + launched);
			if (!launched) {
				int cnt = app.core.AppSettings.getAccountCount();

				if (cnt == 0) {
					if (checkonly) {
						return true;
					}

					launched = true;
					if (AppSettings.notificationsEnabled) {
						BusinessLogic.openAccounts(this);
						showLayout = false;
						finish();
					} else {

						int res = R.string.popup_splashscreen_noconnection;
						if (MailApp.isNetworkReachable()) {
							res = R.string.popup_splashscreen_noserver;
						}
						if (resumed) {
							dialog = new StyledOkDialog(this, res, new OnClickListener() {
								@Override
								public void onClick(View v) {
									MailApp.killApp();
								}
							}, false);
						} else {
							MailApp.killApp();
						}
					}
				} else {

					// Example: with the dynamic splash shown and push disabled, the first call
					// only re-arms a defaultTimeout delay; the second call, with retryScheduled
					// now true, falls through to the launch branches.
					if (app.core.AppSettings.isDynSplashScreenEnabled() && !retryScheduled && alternativeShown == true
							&& !AppSettings.pushEnabled) {
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, AppSettings.defaultTimeout);
						retryScheduled = true;

					} else if (cnt == 1 && getResources().getBoolean(R.bool.oneaccountmode_enabled)) {
						// With exactly one account and one-account mode on, the first account's
						// message list is opened from a BackgroundCallbackTask; an empty account
						// list falls back to openAccounts without finishing.
						if (AppSettings.retryDelay == 0) {
							launched = true;
							new BackgroundCallbackTask(new Runnable() {
								public void run() {
									Vector<ImageData> accounts = MailApp.getMailController().getAccounts(true);
									if (accounts != null && accounts.size() > 0) {

										BusinessLogic.openMessageList(Splashscreen.this, 0, accounts.get(0).timestamp,
												accounts.get(0).name, true);
										showLayout = false;

										finish();

									} else {
										BusinessLogic.openAccounts(Splashscreen.this);
									}
								}
							}, null);

						}
					} else {

						if (AppSettings.retryDelay == 0) {
							launched = true;
							if (app.core.AppSettings.isStartWithAccountsList()) {
								startActivity(new Intent(this, Accounts.class));
							} else {
								// With unified inbox and more than one account, Accounts is
								// started underneath and the message list with index 1 and
								// timestamp -1 is opened on top.
								if (app.core.AppSettings.isUnifiedInboxEnabled() && app.core.AppSettings.getAccountCount() > 1) {

									startActivity(new Intent(this, Accounts.class));
									BusinessLogic.openMessageList(this, 1, -1L, null, true);

								} else {
									// Persists start-with-accounts as true, so the next start
									// takes the branch above.
									app.core.AppSettings.setStartWithAccountsList(true);

									startActivity(new Intent(this, Accounts.class));

								}
							}

							showLayout = false;

							finish();

						}

					}

				}

			}
		}
		return ret;
	}

	/**
	 * Shows the unknown-user dialog at most once per launched cycle, and cancels any pending
	 * timeout so a launch does not replace it.
	 */
	private synchronized void showUnknownUser() {

		if (launched) {
			return;
		}
		launched = true;

		handler.removeMessages(0);

		// On wifi, or when the app is not visible, the dialog offers to disable wifi; otherwise it
		// only offers to quit.
		if (MailApp.instance.isOnWifi() || MailApp.instance == null || !MailApp.instance.isAppVisible()) {

			dialog = new StyledAlertDialog(context, R.string.popup_splashscreen_unknownuserWLAN,
					R.string.popup_splashscreen_disableWLAN, R.string.popup_splashscreen_disableWLANclose, new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
										Context.WIFI_SERVICE);
								// Turning wifi off resets launched and arms a 50 second message,
								// so openNextActivity runs again.
								if (wifiManager.isWifiEnabled()) {
									wifiManager.setWifiEnabled(false);
									app.core.AppSettings.active = true;
									launched = false;
									handler.sendEmptyMessageDelayed(0, 50000L);
								}
							} catch (Exception e) {
								Logger.error("wifi", e);
								startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
							}

							dialog.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							MailApp.killApp();
						}
					});
		} else {

			dialog = new StyledOkDialog(this, R.string.popup_splashscreen_unknownuser, new OnClickListener() {
				public void onClick(View v) {

					MailApp.killApp();

				}
			}, false);

		}
	}

	/**
	 * Blocks the launch until the user accepts; the accepted value goes to selectedIndex and
	 * launched is cleared before sendInit, so a later call may proceed.
	 */
	private void showPrivacyCheck() {
		launched = true;

		new PrivacyDialog(this, new PrivacyDialog.Callback() {

			@Override
			public void onAccept(int accepted) {
				app.core.AppSettings.selectedIndex = accepted;
				launched = false;

				BusinessLogic.sendInit();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context must be set before any dialog below uses it.
		this.context = this;
		super.onCreate(savedInstanceState);

		// The messaging token arrives asynchronously; a non-empty token is saved and, with
		// notifications enabled, sent as a RegistrationIdRequest.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							System.out.println("getInstanceId failed");
							Exception exception = task.getException();
							if (exception != null)
								exception.printStackTrace();
							return;
						}
						String token = task.getResult();
						if (TextUtils.isEmpty(token)) {
							return;
						}
						AppSettings.saveGcmRegId(token);

						if (AppSettings.notificationsEnabled) {
							MailApp.sendRequest(new RegistrationIdRequest(token));
						}
					}
				});

		int result = MailApp.instance.getAuthStatus();
		// Because retryDelay holds the status, openNextActivity launches only when the status is
		// 0.
		AppSettings.retryDelay = result;

		// Status 1: with push enabled the roaming dialog is shown; otherwise AuthTask waits for
		// onResume, with a 40 second fallback timeout.
		if (result == 1) {

			AppSettings.sslVerified = true;

			if (AppSettings.pushEnabled) {

				BusinessLogic.showRoamingDialog(context);
			} else {
				startAuth = true;

				handler.sendEmptyMessageDelayed(0, 40000L);

			}
		} else if (result == 3 || result == 2) {

			// Statuses 2 and 3 hand off to the auth dialog without arming a timeout.
			BusinessLogic.showAuthDialog(context);

		} else {
			// When offline a 20 second retry is armed. Otherwise, with accounts,
			// openNextActivity(true) already performs the full launch; only with no accounts does
			// it return true, and then the roaming dialog or a timeout follows (defaultTimeout
			// with notifications, else 30 seconds).
			if (BusinessLogic.isOfflineFor(-1L)) {
				handler.sendEmptyMessageDelayed(0, 20000L);
			} else {

				if (openNextActivity(true)) {
					if (AppSettings.pushEnabled) {

						BusinessLogic.showRoamingDialog(context);
					} else {
						if (AppSettings.notificationsEnabled) {
							handler.sendEmptyMessageDelayed(0, AppSettings.defaultTimeout);
						} else {
							handler.sendEmptyMessageDelayed(0, 30000L);
						}
					}
				}
			}

		}

		// Skipped when the launch has already finished the activity.
		if (showLayout) {
			setContentView(R.layout.splashscreen);
			// The dynamic image applies only while its valid-till time is in the future; a color
			// of -1 leaves the background color unchanged.
			if (app.core.AppSettings.isDynSplashScreenEnabled()
					&& app.core.AppSettings.getDynSplashScreenValidTill() > System.currentTimeMillis()) {
				Logger.d("setting alternative splashscreen");
				BitmapDrawable bg = new BitmapDrawable(BusinessLogic.openSplashImage());
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.splashscreen_layout);
				if (layout != null) {
					int color = app.core.AppSettings.getDynSplashScreenBgColor();

					if (color != -1) {
						layout.setBackgroundColor(color);
					}
					layout.setBackgroundDrawable(bg);
					alternativeShown = true;

				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Unregistering throws if the receiver is not registered; that case is only logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		registerAppReceiver("at.meldalin.mobilemail.APP_TPLOADED");
		registerAppReceiver("at.meldalin.mobilemail.APP_AUTHERROR");
		registerAppReceiver("at.meldalin.mobilemail.APP_ROAMING");
		registerAppReceiver("at.meldalin.mobilemail.APP_SHOWROAMINGPOPUP");
		registerAppReceiver("at.meldalin.mobilemail.APP_INIT");
		registerAppReceiver("at.meldalin.mobilemail.BC_APP_PRIVACYCHECKNEEDED");
		// Clearing the flag first means AuthTask starts once per onCreate, not on every resume.
		if (startAuth) {
			startAuth = false;
			Logger.d("AUTH execute AuthTask Splashscreen");
			new AuthTask().execute(new Void[] { null });
		}
	}

	private void registerAppReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// From Android 13 (TIRAMISU) the receiver is registered as not exported, so other apps
		// cannot deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Closes the tracked dialog if it is still showing when the activity stops.
	 */
	protected void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	};
}
