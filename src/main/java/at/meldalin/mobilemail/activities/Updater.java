/*
 * Shows an app update prompt, either straight from intent extras or after an update check sent as
 * an UpdateCheckRequest. onCreate keeps the extras, or finishes with a toast and a reconnect
 * broadcast when sync is disabled. Each onResume calls startUpdate, which either shows the dialog
 * for the given URL or starts the check behind a progress dialog. Results come back through
 * onUpdateStatus, which posts its UI work to the handler; onPause dismisses every dialog, and the
 * next resume builds them again.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.billing.BaseActivity;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;
import app.request.UpdateCheckRequest;
import app.settings.AppSettings;
import app.settings.Logger;

public class Updater extends BaseActivity {

	/**
	 * Null when started without extras, which makes startUpdate run an update check.
	 */
	Bundle extras;
	boolean mandatory;
	/**
	 * Message from a non-100 status; the handler shows it before finishing.
	 */
	String updateMessage;
	Context context;
	StyledAlertDialog updateDialog = null;
	/**
	 * Checked before building the no-update dialog, so it is not shown while paused.
	 */
	boolean resumed = false;

	ProgressDialog checkDialog = null;
	StyledOkDialog infoDialog = null;

	/**
	 * Each message ends the activity, after the user confirms the stored updateMessage if one is
	 * set.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (updateMessage != null) {
				infoDialog = new StyledOkDialog(context, updateMessage, new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, false);

			} else {
				finish();
			}
		}
	};

	/**
	 * Runs on every resume, so returning to the activity shows the dialog again or repeats the
	 * check.
	 */
	private void startUpdate() {
		if (extras != null) {
			mandatory = extras.getBoolean("mandatory");

			String newVersionURL = extras.getString("newVersionURL");

			showUpdateDialog(mandatory, newVersionURL);

		} else {
			checkForUpdate();

			Logger.d("Updater has not been called with any Bundle Extras, so performing update-check");
		}
	}

	/**
	 * The progress dialog is cancelable and stays until showUpdateDialog, onUpdateStatus or
	 * onPause dismisses it.
	 */
	private final void checkForUpdate() {
		checkDialog = new ProgressDialog(this);
		checkDialog.setCancelable(true);
		checkDialog.setMessage(getResources().getString(R.string.dialog_oncheck4update));
		checkDialog.show();

		MailApp.sendRequest(new UpdateCheckRequest(this));

	}

	private final void showUpdateDialog(final boolean mandatory, final String newVersionURL) {
		if (checkDialog != null) {
			checkDialog.dismiss();
		}
		String url = newVersionURL;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + newVersionURL;
		}

		final Uri uri = Uri.parse(url);

		int labelID = mandatory ? R.string.label_updater_mandatoryupdateavailable
				: R.string.label_updater_updatevailable;

		// Both buttons end the flow: a mandatory update kills the app, even after the URL is
		// opened, while an optional one only finishes the activity.
		updateDialog = new StyledAlertDialog(context, labelID, R.string.dialog_yes, R.string.dialog_cancel,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						if (mandatory) {
							MailApp.killApp();
						} else {
							finish();
						}
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mandatory) {
							MailApp.killApp();
						} else {
							finish();
						}
					}
				});

		// Not cancelable, so the user must pick one of the two buttons.
		updateDialog.setCancelable(false);
	}

	/**
	 * Code 100 is a completed check, and an update it finds is always offered as optional. Any
	 * other code stores type as the message, and the handler shows it and then finishes.
	 */
	public final void onUpdateStatus(final int code, String type, final boolean updateAvailable, final float version,
			final String url) {
		if (code == 100) {
			if (updateAvailable == true) {

				// show update page
				handler.post(new Runnable() {
					@Override
					public void run() {
						showUpdateDialog(false, url);
					}
				});

			} else {
				if (checkDialog != null) {
					checkDialog.dismiss();
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (resumed) {
							infoDialog = new StyledOkDialog(context, R.string.label_updater_noupdatevailable,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											infoDialog.dismiss();
											finish();
										}
									}, false);
							infoDialog.setCancelable(false);
						}
					}
				});
			}
		} else {
			updateMessage = type;

			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		if (!AppSettings.syncEnabled) {
			Intent intent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
			intent.setPackage(AppSettings.packageName);
			sendBroadcast(intent);
			Toast.makeText(this, R.string.toast_noconnection_update, Toast.LENGTH_LONG).show();
			finish();
		} else {
			FrameLayout layout = new FrameLayout(this);
			setContentView(layout);

			extras = getIntent().getExtras();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}

		if (checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}

		if (infoDialog != null && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		startUpdate();
	}
}
