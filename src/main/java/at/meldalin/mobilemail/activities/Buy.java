/*
 * Confirms and runs the purchase of a pending add-on package for one account, then returns
 * RESULT_OK or RESULT_CANCELED to its caller. onResume picks the package from the settings queue
 * that matches the account type. It cancels early when there is no package or the add-on is
 * already owned, and otherwise builds a yes/no dialog. Answering yes calls startPurchase, which
 * shows a progress dialog, sends a BuyRequest and arms a 30-second timeout. resultHandler cancels
 * that timeout when an outcome code arrives and finishes with success or an error toast.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import app.settings.AccountType;

import app.core.ServerSettings;
import app.core.AppSettings;

import app.request.BuyRequest;

import app.dialogs.ConfirmationToast;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;

public class Buy extends Activity {

	/**
	 * Read from the accountID extra, with -1 when the extra is absent; onResume uses it to look up
	 * the account type.
	 */
	private long accountId;
	private ProgressDialog progressDialog = null;
	/**
	 * Head of the queue chosen in onResume. It stays null when that queue is empty or the account
	 * type matches neither branch, which leads to the no-package dialog.
	 */
	private ServerSettings pendingPackage;
	/**
	 * Whichever dialog onResume built last, kept so onPause can dismiss it.
	 */
	private Dialog attachDialog;

	/**
	 * Fires only if message 0, posted 30000 ms after the request is sent, was not removed by
	 * resultHandler. It then closes the progress dialog, shows a timeout toast and cancels.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.label_settingsprocessor_connectiontimeout, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Handles the purchase outcome by msg.what: 100 succeeds, 234 and 233 finish with fixed
	 * messages, and anything else uses msg.obj as the error text. Removing message 0 first stops
	 * the pending timeout from also finishing the activity.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			timeoutHandler.removeMessages(0);
			switch (msg.what) {
				case 100: // ok
					onPurchaseSuccess();
					break;

				case 234:
					finishWithError(getString(R.string.label_buyaddon_onbuyalreadybought));
					break;

				case 233:
					finishWithError(getString(R.string.label_buyaddon_onbuynotauthorized));
					break;

				default:
					// show error
					String errorMessage = (String) msg.obj;
					// A null, empty or "-1" text falls back to the generic purchase-error string;
					// for example, what 500 with obj "-1" shows that generic message.
					if (errorMessage == null || errorMessage.length() == 0 || errorMessage.equals("-1")) {
						errorMessage = getString(R.string.label_buyaddon_onbuyerror);
					}
					finishWithError(errorMessage);
					break;
			}
		}
	};

	private void startPurchase() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.label_buyaddon_onbuying));
		progressDialog.show();

		// The request and the 30000 ms (30 s) timeout are sent only when a package is pending; the
		// progress dialog can be cancelled by the user.
		if (pendingPackage != null) {
			MailApp.sendRequest(new BuyRequest(this, pendingPackage));
			timeoutHandler.sendEmptyMessageDelayed(0, 30000);
		}
	}

	/**
	 * Shows the message, closes the progress dialog and returns RESULT_CANCELED; progressDialog is
	 * created in startPurchase, before any request goes out.
	 */
	private void finishWithError(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
		setResult(RESULT_CANCELED);
		finish();
	}

	private void onPurchaseSuccess() {
		new ConfirmationToast(getApplicationContext(), R.string.label_buyaddon_onbuysuccess);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		accountId = intent.getLongExtra("accountID", -1);
	}

	/**
	 * Dismisses whichever dialogs are up so none stays attached while the activity is in the
	 * background.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (attachDialog != null && attachDialog.isShowing()) {
			attachDialog.dismiss();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// MORE_MAIL takes the first entry of pendingUpdates and MORE_MAIL_BUSINESS the first of
		// pendingRemovals; entries are read, not removed.
		int accType = MailApp.getMailController().getAccountType(accountId);
		if (accType == AccountType.MORE_MAIL) {
			if (AppSettings.pendingUpdates != null && AppSettings.pendingUpdates.size() > 0) {
				pendingPackage = AppSettings.pendingUpdates.elementAt(0);
			}
		} else if (accType == AccountType.MORE_MAIL_BUSINESS) {
			if (AppSettings.pendingRemovals != null && AppSettings.pendingRemovals.size() > 0) {
				pendingPackage = AppSettings.pendingRemovals.elementAt(0);
			}
		}

		// With nothing pending, both the OK button and a back-press cancel the activity.
		if (pendingPackage == null) {
			attachDialog = new StyledOkDialog(this, R.string.buy_nopackage, new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}, false);
			attachDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		} else if (pendingPackage != null) {
			boolean alreadyBought = false;
			// Port 1 checks the MoreMail add-on flag; any other port value checks the business
			// add-on flag.
			if (pendingPackage.port == 1) {
				if (!AppSettings.isAddonMoreMailBought()) {
					alreadyBought = false;
				} else {
					alreadyBought = true;
				}
			} else {
				if (!AppSettings.isAddonMoreMailBusinessBought()) {
					alreadyBought = false;
				} else {
					alreadyBought = true;
				}
			}

			// An owned add-on cancels at once with a toast, before any dialog is built.
			if (alreadyBought) {
				setResult(RESULT_CANCELED);
				Toast.makeText(getApplicationContext(), "already bought", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The package's password field supplies the question text. Yes starts the
				// purchase, while no or cancel returns RESULT_CANCELED.
				attachDialog = new StyledAlertDialog(this, pendingPackage.password, R.string.dialog_yes, R.string.dialog_no, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startPurchase();
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				attachDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
