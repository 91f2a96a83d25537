/*
 * Adds an account whose sign-in takes place in an external browser. onCreate resolves the provider
 * from one of three extras, and setupProvider takes a snapshot of existing account ids, obtains
 * the start URL from app.settings.AppSettings (or sends a request for it) and opens it. When the
 * activity resumes after the browser, startPolling asks for the account list. accountReceiver then
 * looks for an id not in the snapshot, retrying once a second through pollHandler up to maxRetries
 * before it shows a failure. A found account is shown in a short form; saving sends a
 * ResultRequest whose handle callback leads to completeAccountSetup, which broadcasts a refresh
 * and either returns RESULT_OK with the account id or opens the main screen.
 */
package at.meldalin.mobilemail.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import java.util.Iterator;
import java.util.Vector;

import app.billing.BaseActivity;
import app.core.ImageData;
import app.core.BusinessLogic;
import app.core.FreemiumManager;
import app.core.ProviderInfo;
import app.dialogs.StyledOkDialog;
import app.request.AccountListRequest;
import app.request.AccountWizardRequest2;
import app.request.ResultRequest;
import app.request.SocialConfigRequest;
import app.request.ThirdPartyRequest;
import app.settings.AppSettings;
import app.settings.Logger;

@SuppressWarnings("deprecation")
public class AccountWizardThirdParty extends BaseActivity implements ResultRequest.ResultHandler
{
	CompoundHeaderView headerView;
	Context context;
	private LinearLayout dynamicList;
	private Button doneButton;
	private TextView descriptionLabel;
	private EditText loginEdit;

	private CheckBox optionCheckBox;

	private ProgressBar progressBar;
	private ProgressDialog progressDialog;

	/**
	 * Timestamps of accounts that existed before sign-in; an account whose timestamp is absent is
	 * treated as the newly added one. The vector only grows.
	 */
	Vector<Long> knownAccountIds = new Vector<Long>(0);
	/**
	 * Set by accountReceiver; showAccountForm, saveListener, handle and completeAccountSetup all
	 * read it as non-null.
	 */
	ImageData selectedAccount = null;

	private String startUrl = null;
	private String loginHint = null;
	/**
	 * resumed follows onResume and onPause. awaitingBrowser is set once the browser has been
	 * launched, so the next onResume starts polling.
	 */
	private boolean resumed = false;
	private boolean awaitingBrowser = false;

	private LinearLayout extraLayout;
	private TextView loadPageLabel;
	private ProviderInfo providerInfo;
	private StyledOkDialog errorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.account_wizard_thirdparty);

		dynamicList = (LinearLayout)findViewById(R.id.account_wizard_dynlist);
		doneButton = (Button)findViewById(R.id.account_wizard_donebutton);

		headerView = (CompoundHeaderView)findViewById(R.id.headerView);
		headerView.setHeaderLabel(R.string.header_addaccount);
		headerView.setActivityCallback(this);

		dynamicList.removeAllViews();

		// Clearing the pending token makes a custom provider request a new start URL through
		// ThirdPartyRequest instead of reusing an old one.
		AppSettings.pendingToken = null;

		Bundle extras = getIntent().getExtras();
		// The three extras are checked in order, and each one present sets providerInfo and calls
		// setupProvider. With several present, the last one wins, but setup runs once per extra.
		if ((extras != null) && extras.containsKey("tpPosition"))
		{
			int providerIndex = extras.getInt("tpPosition");
			providerInfo = app.core.AppSettings.getAccount(providerIndex);
			setupProvider();
		}

		if ((extras != null) && extras.containsKey("useFakeAccMsgType"))
		{
			int type = extras.getInt("useFakeAccMsgType");
			providerInfo = BusinessLogic.findAccountByType(type, app.core.AppSettings.getAccounts());
			setupProvider();
		}

		if ((extras != null) && extras.containsKey("useFakeAccEmail"))
		{
			String email = extras.getString("useFakeAccEmail");
			providerInfo = BusinessLogic.findAccountByDomain(extras.getString("useFakeAccEmail"), app.core.AppSettings.getAccounts());
			if (providerInfo != null)
			{
				loginHint = "&login_hint=" + email;
			}
			setupProvider();
		}

		doneButton.setOnClickListener(saveListener);

		checkLicense();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (errorDialog != null && errorDialog.isShowing())
		{
			errorDialog.dismiss();
		}

		try
		{
			unregisterReceiver(accountReceiver);
		}
		catch (Exception e)
		{
			Logger.warn("unregisterReceiver " + e);
		}

		// Cleared so that startPolling shows no dialog while the activity is paused.
		resumed = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		registerReceiver(accountReceiver, new IntentFilter("at.meldalin.mobilemail.APP_GETACCOUNTS"));

		resumed = true;
		// Only the first resume after the browser was opened starts polling; clearing the flag
		// keeps later resumes from doing so.
		if (awaitingBrowser)
		{
			awaitingBrowser = false;
			startPolling();
		}
	}

	/**
	 * This method and the two that follow all rerun setupProvider through runOnUiThread, so
	 * callers may use any thread; setupProvider rereads the start URL from settings each time.
	 */
	public void onProviderUpdated()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setupProvider();
			}
		});
	}

	public void onProviderRefreshed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setupProvider();
			}
		});
	}

	public void onProviderReset()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setupProvider();
			}
		});
	}

	private void setupProvider()
	{
		if (providerInfo != null)
		{
			String anyOtherString = getResources().getString(R.string.label_tp_other_name);
			// A non-null name other than the generic "other" label string becomes the header;
			// anything else gets the default add-account header.
			if (providerInfo.name != null && providerInfo.name.length() >= 0 && (!providerInfo.name.equals(anyOtherString)))
			{
				headerView.setHeaderLabel(providerInfo.name);
			}
			else
			{
				headerView.setHeaderLabel(R.string.header_addaccount);
			}

			boolean oauth = providerInfo.oauth;

			// Taken before the browser opens, so accounts created during sign-in stand out as
			// unknown ids.
			collectKnownAccounts();

			// Start URL source by kind: custom uses pendingToken, serverType 8 uses pendingAccount
			// and serverType 9 uses lastError. When the value is empty, the matching request is
			// sent and no browser is opened on this pass. Other server types leave startUrl
			// unchanged.
			if (providerInfo.custom)
			{
				this.startUrl = AppSettings.pendingToken;

				if (TextUtils.isEmpty(this.startUrl))
				{
					MailApp.sendRequest(new ThirdPartyRequest(this));
				}
			}
			else if (providerInfo.serverType == 8)
			{
				this.startUrl = AppSettings.pendingAccount;
				if (this.startUrl == null || this.startUrl.length() == 0)
				{
					MailApp.sendRequest(new SocialConfigRequest(this));
				}
			}
			else if (providerInfo.serverType == 9)
			{
				this.startUrl = AppSettings.lastError;

				if (this.startUrl == null || this.startUrl.length() == 0)
				{
					MailApp.sendRequest(new AccountWizardRequest2(false, false, this));
				}
			}
			dynamicList.removeAllViews();

			// Determinate horizontal bar; startPolling hides it when the saving dialog appears.
			progressBar = new ProgressBar(this.getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(false);
			
			// Converts 4dp to pixels, e.g. 8 px at density 2.0; the int cast truncates fractions.
			int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			progressBar.setPadding(0, 0, 0, bottomPadding);
			
			dynamicList.addView(progressBar);

			// A failure to delete the webview databases is logged and setup carries on.
			try
			{
				// clear webview cache
				this.deleteDatabase("webview.db");
				this.deleteDatabase("webviewCache.db");
			}
			catch (Exception e)
			{
				Logger.error("clear webview", e);
			}

			loadPageLabel = addLabel(getString(R.string.label_account_wizard_thirdparty_onloadpage, providerInfo.name));

			// Only a non-empty URL opens the browser; otherwise the screen keeps showing the
			// progress bar and label.
			if (startUrl != null && !startUrl.equals(""))
			{
				if (!TextUtils.isEmpty(loginHint))
				{
					// Extends the startUrl field itself.
					startUrl += loginHint;
				}

				Uri url = Uri.parse(startUrl);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(browserIntent);
				awaitingBrowser = true;
			}
		}
		else
		{
			// No provider could be resolved, so there is nothing to set up.
			finish();
		}
	}

	/**
	 * Assigns descriptionLabel and loginEdit, which showAccountForm and saveListener use
	 * afterwards, so this must run before them.
	 */
	private final void addLoginFields()
	{
		descriptionLabel = new TextView(this);
		int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		int leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		descriptionLabel.setPadding(leftPadding, topPadding, 0, 0);
		descriptionLabel.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		descriptionLabel.setText(R.string.label_account_wizard_description);
		
		dynamicList.addView(descriptionLabel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		loginEdit = new EditText(this);
		loginEdit.setMaxLines(1);
		loginEdit.setLines(1);
		
		dynamicList.addView(loginEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Appends the label to dynamicList and returns it so the caller can keep a reference.
	 */
	private final TextView addLabel(String caption)
	{
		TextView label = new TextView(this);
		int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		label.setPadding(y, 0, 0, 0);
		label.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		label.setText(caption);
		dynamicList.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return label;
	}

	/**
	 * The box is created only when the provider has options; otherwise optionCheckBox stays null,
	 * and saveListener treats that as no option.
	 */
	private final void addOptionCheckBox()
	{
		if (providerInfo.hasOptions)
		{
			optionCheckBox = new CheckBox(this);
			optionCheckBox.setBackgroundResource(R.drawable.btn_check_bg_selector);
			optionCheckBox.setButtonDrawable(R.drawable.btn_check_button_selector);
			optionCheckBox.setText(providerInfo.optionText);
			optionCheckBox.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			optionCheckBox.setChecked(providerInfo.optionFlag);
			dynamicList.addView(optionCheckBox);
		}
	}

	/**
	 * On a freemium build whose state is FREE or UNKNOWN, and that already has at least one
	 * account, this opens the upgrade screen and finishes. It runs after provider setup in
	 * onCreate.
	 */
	private void checkLicense()
	{
		if (FreemiumManager.isFreemiumBuild())
		{
			if (FreemiumManager.getFreemiumState() == FreemiumManager.FreemiumState.FREE || FreemiumManager.getFreemiumState() == FreemiumManager.FreemiumState.UNKNOWN)
			{
				if (MailApp.getMailController().getAccountCount() > 0)
				{
					FreemiumManager.openUpgradeScreen(this);
					finish();
				}
			}
		}
	}

	/**
	 * While a progress dialog is showing, no request is sent, so repeated calls do not stack
	 * requests. The dialog appears only while resumed; the request is sent either way.
	 */
	private void startPolling()
	{
		if (progressDialog == null || !progressDialog.isShowing())
		{
			if (resumed)
			{
				progressBar.setVisibility(View.INVISIBLE);
				progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.dialog_onsaving), true, true);
			}
			// get current accountslist
			MailApp.sendRequest(new AccountListRequest());
		}
	}

	/**
	 * Replaces the progress dialog with an error dialog whose button closes this activity.
	 */
	private void showFailure()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		errorDialog = new StyledOkDialog(context, R.string.label_account_wizard_thirdparty_couldnotfinish, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (errorDialog != null && errorDialog.isShowing())
				{
					errorDialog.dismiss();
				}

				AccountWizardThirdParty.this.finish();
			}
		}, false);
	}

	/**
	 * Expects progressDialog and selectedAccount to be set, either through startPolling or
	 * saveListener and accountReceiver.
	 */
	private void completeAccountSetup()
	{
		progressDialog.dismiss();

		// refresh
		Intent intent = new Intent("at.meldalin.mobilemail.APP_REFRESH");
		// The account's timestamp serves as its id here and in the accId result extra.
		intent.putExtra("accountID", selectedAccount.timestamp);
		intent.setPackage(AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);

		Vector<ProviderInfo> accounts = app.core.AppSettings.getAccounts();

		// track account
		String accountName = "Account_added_";
		// The tracked event name ends with a fixed suffix per type pair: 3/5, 2/6, or "mail" for
		// anything else.
		if (selectedAccount.type == 3 || selectedAccount.type == 5)
		{
			accountName += "Twitter";
		}
		else if (selectedAccount.type == 2 || selectedAccount.type == 6)
		{
			accountName += "Facebook";
		}
		else
		{
			accountName += "mail";
		}
		MailApp.trackEvent(accountName);

		// When app.core.AppSettings.getAccounts() holds exactly one entry, the main screen is
		// opened. Otherwise RESULT_OK with accId goes back to the caller, such as AccountAdder
		// under request 1001.
		if (accounts.size() == 1)
		{
			finish();
			BusinessLogic.openMainScreen(this, null);
		}
		else
		{
			setResult(RESULT_OK, new Intent().putExtra("accId", selectedAccount.timestamp));
		}

		finish();
	}

	@Override
	public void handle(int msg)
	{
		if (msg == 100)
		{
			pollHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					MailApp.getMailController().updateAccount(selectedAccount);
					completeAccountSetup();
				}
			});
		}
		else
		{
			pollHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(AccountWizardThirdParty.this, R.string.label_settingsavedfailed, Toast.LENGTH_SHORT).show();

					// finished
					completeAccountSetup();
				}
			});
		}
	}

	/**
	 * Builds the same styled label as addLabel, but the caller must add it to a layout.
	 */
	private final TextView createLabel(int captionResourceId)
	{
		TextView label = new TextView(this);
		int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		label.setPadding(y, 0, 0, 0);
		label.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		label.setText(captionResourceId);
		return label;
	}

	private void showAccountForm()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		RelativeLayout addlLayout = (RelativeLayout)findViewById(R.id.account_adder_additional_layout_info);

		// The list is rebuilt from scratch, which removes the progress bar and the loading label.
		dynamicList.removeAllViews();
		addlLayout.setVisibility(View.VISIBLE);

		addLoginFields();

		loginEdit.setText(selectedAccount.login);

		// Types 2, 6, 5 and 3 hide the login field but keep its text equal to
		// selectedAccount.login, so saving sees no change unless an option box exists.
		if (selectedAccount.type == 2 || selectedAccount.type == 6 ||
				selectedAccount.type == 5 || selectedAccount.type == 3)
		{
			// Facebook or Twitter account
			loginEdit.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);

			TextView accountInfoLabel = createLabel(R.string.label_account_wizard_thirdparty_fb_accinfo);
			int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			accountInfoLabel.setPadding(y, 0, 0, y);
			dynamicList.addView(accountInfoLabel);
		}

		addOptionCheckBox();
		doneButton.setVisibility(View.VISIBLE);

		// add additional layout
		extraLayout = new LinearLayout(context);
		extraLayout.setOrientation(LinearLayout.VERTICAL);
		dynamicList.addView(extraLayout);

		BusinessLogic.refreshFolder(this, null, false);
	}

	/**
	 * Adds the timestamps of current accounts and skips duplicates, so repeated setupProvider
	 * calls do not grow the vector with the same ids.
	 */
	private void collectKnownAccounts()
	{
		// collect ids of the already existing accounts
		Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
		if (accounts != null)
		{
			Iterator<ImageData> accountIt = accounts.iterator();
			while (accountIt.hasNext())
			{
				ImageData acc = accountIt.next();
				if (!knownAccountIds.contains(acc.timestamp))
				{
					knownAccountIds.add(acc.timestamp);
				}
			}
		}
	}

	/**
	 * Each empty message is one retry: while pollCount is below maxRetries, it is incremented and
	 * a new account-list request is sent, whose broadcast reaches accountReceiver again. pollCount
	 * is never reset, so there are at most 10 retries before the 11th message shows a failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler pollHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			if (pollCount < maxRetries)
			{
				pollCount++;
				// get current accountslist
				MailApp.sendRequest(new AccountListRequest());
			}
			else
			{
				showFailure();
			}
		}
	};

	private int pollCount = 0;
	private static int maxRetries = 10;
	/**
	 * On each account-list broadcast, selects the first account not in knownAccountIds according
	 * to the pairing rules below, or schedules another poll.
	 */
	private BroadcastReceiver accountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("at.meldalin.mobilemail.APP_GETACCOUNTS"))
			{
				@SuppressWarnings("unchecked")
				Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
				boolean hasfeed = app.core.AppSettings.isFacebookFeedEnabled();
				long selectedAccountId = -1;
				// whether the first new account found was of the second type of its pair (6 or 5)
				boolean freshAcc = false;
				
				// Tracing the 2/6 pair with the feed enabled: if an unknown type 2 comes first,
				// freshAcc is false and it is skipped, and a later unknown type 6 is selected. If
				// type 6 comes first, freshAcc is true and the loop waits for an unknown type 2
				// with a different timestamp. With the feed disabled, the first unknown one is
				// selected. The 3/5 pair follows the same pattern with twitterEnabled, and both
				// pairs share selectedAccountId and freshAcc.
				for (ImageData acc : accounts)
				{
					if (acc.type == 6 || acc.type == 2)
					{
						// fresh acc has not been collected
						if (!knownAccountIds.contains(acc.timestamp))
						{
							if (selectedAccountId == -1)
							{
								selectedAccountId = acc.timestamp;
								freshAcc = acc.type == 6;
							}

							if ((selectedAccountId != acc.timestamp && freshAcc && acc.type == 2) ||
									(!freshAcc && acc.type == 6) ||
									!hasfeed)
							{
								// select this account
								selectedAccount = acc;
								break;
							}
						}
					}

					boolean twitterEnabled = app.core.AppSettings.getBooleanPreference("PREFERENCES_FEATURE_TWITTER_TIMELINE_ENABLED", true);
					if (acc.type == 3 || acc.type == 5)
					{
						// fresh acc has not been collected
						if (!knownAccountIds.contains(acc.timestamp))
						{
							if (selectedAccountId == -1)
							{
								selectedAccountId = acc.timestamp;
								freshAcc = acc.type == 5;
							}

							if ((selectedAccountId != acc.timestamp && freshAcc && acc.type == 3) ||
									(!freshAcc && acc.type == 5) ||
									!twitterEnabled)
							{
								// select this account
								selectedAccount = acc;
								break;
							}
						}
					}
					else if (acc.type == 1)
					{
						if (!knownAccountIds.contains(acc.timestamp))
						{
							// select this account
							selectedAccount = acc;
							break;
						}
					}
				}

				// wait a second and try again
				if (selectedAccount == null)
				{
					// Message 0 fires after 1000 ms and triggers the next poll in pollHandler.
					pollHandler.sendEmptyMessageDelayed(0, 1000);
				}
				else
				{
					// Cancels any retry still pending before showing the form on the main thread.
					pollHandler.removeMessages(0);
					pollHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showAccountForm();
						}
					});
				}
			}
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// get settings to save
			boolean settingsChanged = !loginEdit.getText().toString().equals(selectedAccount.login);
			if (settingsChanged || (optionCheckBox != null ? true : false))
			{
				progressDialog = ProgressDialog.show(AccountWizardThirdParty.this, "", getResources().getString(R.string.dialog_onsaving), true, true);

				selectedAccount.login = loginEdit.getText().toString();
				// 1 only for a ticked option box; 0 when unticked or when there is no box.
				int iconChecked = 0;
				if (optionCheckBox != null && optionCheckBox.isChecked())
				{
					iconChecked = 1;
				}
				// Passes this activity as the result handler, so the outcome comes back through
				// handle.
				MailApp.sendRequest(new ResultRequest(selectedAccount.timestamp,
						loginEdit.getText().toString(),
						null,
						"",
						iconChecked,
						1,
						AccountWizardThirdParty.this));
			}
			else
			{
				completeAccountSetup();
			}
		}
	};
}
