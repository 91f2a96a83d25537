/*
 * Runs the form for adding a mail account: it fills in the fields for a chosen provider, checks
 * what was typed, and sends it as an AccountWizardRequest. onCreate picks a ProviderInfo from the
 * intent extras and builds the first form in the container with buildForm. The save button copies
 * the visible fields into accountConfig according to the current mode. Results come back through
 * setState, which posts showState to the UI thread; showState rebuilds the container for a
 * follow-up form, switches to the post-creation form, or builds an error dialog. The done button,
 * handle() and finishWithResult then register the account and close the screen. pendingResult,
 * mode, account and the widgets created in code are shared by all these steps.
 */
package at.meldalin.mobilemail.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import java.util.Vector;

import app.billing.BaseActivity;
import app.core.ImageData;
import app.core.AccountSettings;
import app.core.AppSettings;
import app.core.BusinessLogic;
import app.core.FreemiumManager;
import app.core.ProviderInfo;
import app.dialogs.StyledOkDialog;
import app.request.AccountPictureRequest;
import app.request.AccountWizardRequest;
import app.request.ResultRequest;

/**
 * Account Wizard
 */
public class AccountWizard extends BaseActivity implements ResultRequest.ResultHandler {
	
	/**
	 * Header at the top of the screen; updateHeader sets its label from the provider name.
	 */
	private CompoundHeaderView headerView;
	/**
	 * Every form widget is created in code and added here. Each form switch clears it with
	 * removeAllViews. The widget fields below change only when a form builds that widget again.
	 */
	private LinearLayout container;
	/**
	 * Shown until the post-creation form, where showState hides it and shows doneButton instead.
	 */
	private Button saveButton;
	private Button doneButton;
	/**
	 * Shown while a request is pending; showState, onPause and finishWithResult dismiss it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built by showState for error codes, and only while the activity is resumed; onPause
	 * dismisses it.
	 */
	private StyledOkDialog errorDialog;
	
	/**
	 * Switches passwordField between hidden and plain text input.
	 */
	private CheckBox showPasswordCheckBox;
	/**
	 * Created only when provider.hasOptions is set; save passes its checked state as the hosted
	 * flag.
	 */
	private CheckBox optionCheckBox;
	/**
	 * Created only in the post-creation form for certain provider names when the account has an
	 * email; updateSyncAdapterStatus does nothing while this is null.
	 */
	private LinearLayout syncContainer;
	
	// dynamic dialog widget access for the mode form
	private AutoCompleteTextView emailField;
	/**
	 * Stays null until a form built by showState for code 102 or 103 adds it; save reads it only
	 * in those modes.
	 */
	private EditText usernameField;
	private EditText passwordField;
	/**
	 * Stays null until the code 102 form adds it.
	 */
	private EditText serverField;
	/**
	 * Not created for serverType 6; the selected button writes its value into
	 * accountConfig.protocol.
	 */
	private RadioGroup protocolGroup;
	/**
	 * Created by addDescriptionField in the post-creation form; doneListener and save case 100
	 * read it.
	 */
	private EditText descriptionField;
	/**
	 * When not null and checked, save passes true as the def flag of the request.
	 */
	private CheckBox defaultCheckBox;
	/**
	 * Created by addDisplayNameField; doneListener copies a non-empty value to
	 * account.displayName.
	 */
	private EditText displayNameField;
	/**
	 * Prefilled with the account signature; doneListener compares against it to detect a change.
	 */
	private EditText signatureField;
	
	/**
	 * Last result code from setState, or -1 when there is none. The back key, onStop and onResume
	 * treat 100 as an account that has been created but not yet registered.
	 */
	private int pendingResult;
	/**
	 * Code of the form now shown: -1 for the first form, or 100, 102, 103 or 104 as set by
	 * showState. Error codes leave both the form and the mode unchanged.
	 */
	private int mode;
	/**
	 * Starts as an empty ImageData and is replaced by setState; finishWithResult passes it to
	 * BusinessLogic.addAccount.
	 */
	private ImageData account;
	/**
	 * Collects email, password, username, server and protocol for the AccountWizardRequest. The
	 * add*Field methods prefill from it, so values survive a form rebuild.
	 */
	private AccountSettings accountConfig;
	/**
	 * Detail text that showState appends to the messages for codes 211 and 215 when it is
	 * non-empty.
	 */
	private String errorMessage;
	/**
	 * A Handler created with no Looper argument binds to the thread that constructs the activity,
	 * so the runnables it posts run there on the UI thread.
	 */
	private Handler handler;
	/**
	 * Drives labels, hints, domains, options and the default protocol. After onCreate it is never
	 * null, because it falls back to createDefaultAccount.
	 */
	private ProviderInfo provider;
	
	/**
	 * Replaced on every text change of emailField with a fresh list of completions.
	 */
	private ArrayAdapter<String> suggestionAdapter;

	/**
	 * Indexed by protocol number, so index 1 gives the first label and index 5 the last; index 0
	 * has no label. A provider list of {2, 5} gives two buttons labelled from indices 2 and 5. An
	 * index above 5 throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] protocolLabels =
			new int[] {
			0,
			R.string.label_protocol_pop3,
			R.string.label_protocol_imap,
			R.string.label_protocol_hotmail,
			R.string.label_protocol_pop3s,
			R.string.label_protocol_imaps
	};
	
	/**
	 * Email and password read from the saved state in onCreate; addEmailSection and
	 * addPasswordSection refill the fields with them after the activity is recreated.
	 */
	private String savedUser;
	private String savedPassword;
	
	/**
	 * True between onResume and onPause; showState builds an error dialog only while this is true.
	 */
	private boolean resumed;
	/**
	 * From the extra "useFakeAccEmail". When non-empty it wins over the prepared address both for
	 * finding the provider and for prefilling emailField.
	 */
	private String fakeAccountEmail = null;
	/**
	 * Set when AppSettings holds a prepared account whose id is not -1 and whose email is
	 * non-empty. Save then sends that id instead of -1, and the email field is prefilled with its
	 * address.
	 */
	private boolean usePreparedAccount;
	/**
	 * Set whenever the "useHostedExchange" extra is present. It adds the account label and display
	 * name to the first form and leaves out the password section.
	 */
	private boolean hostedExchange;
	
	/**
	 * True when the provider lists at least one domain. This turns on the domain check in save and
	 * the completions in updateEmailSuggestions.
	 */
	private boolean hasDomains;

	
	/**
	 *  set the state of the account configuration 
	 */
	public void setState(final int state, final ImageData acc, final String errMsg) {
		// All three values are stored before the post, so showState reads the new state when it
		// runs.
		account = acc;
		pendingResult = state;
		errorMessage = errMsg;
		// showState changes views, so it is queued on the handler rather than run on the caller's
		// thread.
		handler.post(new Runnable() {
			public void run() {
				showState();
			}
		});
	}


	public AccountWizard() {
		super();
		// Created here, before onCreate, so setState can post as soon as the activity exists.
		handler = new Handler();
		resumed = false;
		account = new ImageData();
		usePreparedAccount = false;
		hostedExchange = false;
		hasDomains = false;
		
	}
	
	/**
	 *  handle the return of a request
	 */
	@Override
	public void handle(final int result) {
		// Only 100 counts as success. Any other code shows a save-failed toast but still finishes,
		// so the account is registered either way. Both paths touch the UI and therefore go
		// through the handler.
		if( result == 100 ) {
			handler.post(new Runnable() {
				public void run() {
					finishWithResult();
				}
			});
			
		}
		else {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(AccountWizard.this, R.string.label_settingsavedfailed, Toast.LENGTH_SHORT).show();
					finishWithResult();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before buildForm, because the form builders read and write it.
		accountConfig = new AccountSettings();
		setContentView(R.layout.account_wizard);

		headerView = (CompoundHeaderView) findViewById(R.id.headerView);
		container = (LinearLayout) findViewById(R.id.account_wizard_dynlist);
		saveButton = (Button) findViewById(R.id.account_wizard_savebutton);
		saveButton.setOnClickListener(saveListener);
		doneButton = (Button) findViewById(R.id.account_wizard_donebutton);
		doneButton.setOnClickListener(doneListener);
		
		headerView.setHeaderLabel(R.string.header_addaccount);
		headerView.setActivityCallback(this);
	
		// Clears any views the layout puts in the list, so only the widgets built below appear.
		container.removeAllViews();

		// read the start parameters
		final Bundle b = getIntent().getExtras();
		// "tpPosition" is an index into the AppSettings provider list.
		if (b != null && b.containsKey("tpPosition")) {
			provider = AppSettings.getAccount(b.getInt("tpPosition"));
		}
		
		// A prepared account or a given address replaces the provider chosen by index with one
		// looked up from that address.
		if (b != null && (b.containsKey("usePrepAcc") || b.containsKey("useFakeAccEmail"))) {
			usePreparedAccount = b.getBoolean("usePrepAcc", false);
			fakeAccountEmail = b.getString("useFakeAccEmail");
			hostedExchange = b.getBoolean("useHostedExchange", false);
			
			// The prepared account counts only when its id is not -1 and its email is non-empty.
			// Otherwise the address is empty and, unless a fake address follows, the default
			// provider is used.
			String accEmail = AppSettings.getPrepAccountEmail();
			final long accId = AppSettings.getPrepAccountId();
			if (accId != -1L && accEmail != null && accEmail.length() > 0) {
				usePreparedAccount = true;
			} else {
				accEmail = "";
			}
			// overwrite the email account to use the given one
			if (fakeAccountEmail != null && fakeAccountEmail.length() > 0) {
				accEmail = fakeAccountEmail;
			}
			
			if (BusinessLogic.isValidEmail(accEmail)) {
				provider = BusinessLogic.findAccountByDomain(accEmail, AppSettings.getAccounts());
			}
			else {
				provider = AppSettings.createDefaultAccount();
			}

		} else {
			usePreparedAccount = false;
		}
		// This block runs whenever the key is present, whatever its boolean value, and sets
		// accountConfig.selected. When AppSettings.defaultAccount is set it replaces any provider
		// chosen above.
		if (b != null && b.containsKey("useHostedExchange")) {
			hostedExchange = true;
			accountConfig.selected = true;
			if (AppSettings.defaultAccount != null) {
				provider = AppSettings.defaultAccount;
			}
		}
		
		// restore the values typed before the activity was recreated
        if (savedInstanceState != null) {
            // Restored here, before buildForm, because addEmailSection and addPasswordSection read
            // savedUser and savedPassword.
            if ( savedInstanceState.containsKey("un") ) {
                String un = savedInstanceState.getString("un", "");
                savedUser = un;
            }
            if( savedInstanceState.containsKey("pwd") ) {
                String pwd = savedInstanceState.getString("pwd", "");
                savedPassword = pwd;
            }
        }
        
        // A null provider, for example when no extra was given, falls back to the default account;
        // after this step buildForm can use provider without null checks.
        if (provider != null) {
			if (provider.domains != null && provider.domains.length > 0){  
				hasDomains = true;
			}
		} else {
			provider = AppSettings.createDefaultAccount();
		}
        
		// use the given Provider etc
		buildForm();
		
		// Reset after the form is built, so save first runs as the initial form (mode -1).
		pendingResult = -1;
		mode = -1;
		// In a free build with an existing account this opens the upgrade screen and finishes the
		// form that was just built.
		checkLicense();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After a successful creation, back registers the account through finishWithResult instead
        // of simply leaving.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
        	if ( pendingResult == 100 ) {
        		finishWithResult();
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag keeps showState from building an error dialog while the activity is
		// paused.
		this.resumed = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (this.errorDialog != null) {
			this.errorDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		// These dialogs run only when the AppSettings provider list has exactly one entry.
		if (AppSettings.getAccounts().size() == 1) {
			BusinessLogic.showDevicesStolenDialog(this);
			BusinessLogic.showUnknownUserDialog(this);
			BusinessLogic.showInfoDialogs(this);
			BusinessLogic.showRoamingDialog(this);
			BusinessLogic.showUpdateDialog(this);
		}
		// Checks the sync status again when the user returns, for example from the settings
		// screens the sync buttons open. Passing true adds the "now activated" label if the
		// adapter is found. account.name must be non-empty.
		if (pendingResult == 100 && this.account != null && this.account.name != null && this.account.name.length() > 0) {
			updateSyncAdapterStatus(this, account.email, true);
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the email and password text under "un" and "pwd", which onCreate reads back. Any
		// exception is ignored, so saving state never fails.
		try {
			if (emailField != null) {
				savedUser = emailField.getText().toString();
				outState.putString("un", savedUser);
			}
			if (passwordField != null) {
				savedPassword = passwordField.getText().toString();
				outState.putString("pwd", savedPassword);
			}
		} catch (Exception ex) {
			// Nothing to do here
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen for good after a successful creation still registers the account. A
		// stop on the way to the sync settings, or with the screen off, keeps the form open.
		if (pendingResult == 100 && isFinishing()) {
			finishWithResult();
		}
	}

	/**
	 *  done button listener
	 */
	private OnClickListener doneListener = new OnClickListener() {
	
		public void onClick(View v) {
			boolean changed = (descriptionField != null && account != null && account.name != null && !descriptionField.getText().toString().equals(account.name)) || !signatureField.getText().toString().equals(account.getSignature());
			// A non-empty display name is always treated as a change and stored on the account.
			if (account != null && displayNameField != null && displayNameField.getText().toString().length() > 0) {
				account.displayName = displayNameField.getText().toString();
				changed = true;
			}
			if (changed && account != null) {
				// The dialog stays until showState or finishWithResult dismisses it; the request's
				// result comes back through handle().
				progressDialog = ProgressDialog.show(AccountWizard.this, "", getResources().getString(R.string.dialog_onsaving), true, true);
				if (descriptionField != null) {
					account.name = descriptionField.getText().toString();
				}
				if (signatureField != null) {
					account.setSignature(signatureField.getText().toString());
				}
				// The account is identified by its timestamp; the new name, display name and
				// signature travel with it.
				MailApp.sendRequest(new ResultRequest(account.timestamp, account.name, account.displayName, account.getSignature(), 0, 0, AccountWizard.this));
			}
			else {
				// With nothing changed, the account is registered and the screen closes without a
				// request.
				finishWithResult();
			}
		}
	};

	/**
	 *  save button listener
	 */
	private OnClickListener saveListener = new OnClickListener() {
		/**
		 *  now store the account details
		 */
		public void onClick(View v) {
			// Hides the keyboard first, so error popups and the progress dialog are not covered.
			InputMethodManager imm = (InputMethodManager) AccountWizard.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (emailField != null) {
				imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);
			}
			
			// When sync is off, the form asks for a reconnect by broadcast and stops before any
			// validation.
			if (!app.settings.AppSettings.syncEnabled) {
				Intent connectActivityIntent = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
				connectActivityIntent.setPackage(app.settings.AppSettings.packageName);
				sendBroadcast(connectActivityIntent);
				Toast.makeText(AccountWizard.this, R.string.toast_noconnection_addAccount, Toast.LENGTH_LONG).show();
				return;
			}
			
			boolean validationFailed = false;
			
			// An empty password is flagged, but the checks continue so the email error can also
			// show. Only the email check returns at once. Hosted exchange has no password field.
			if (passwordField != null && passwordField.getText().toString().equals("")) {
				passwordField.setError(getResources().getString(R.string.popup_account_wizard_passwordempty));
				passwordField.requestFocus();
				validationFailed = true;
			}
			
			// Only a failed email check returns at once. The domain check below may also flag the
			// field, and then returns at the validationFailed check.
			String email = emailField.getText().toString();
			if (!BusinessLogic.isValidEmail(email)) {
				emailField.setError(getResources().getString(R.string.popup_account_wizard_invalidmail));
				emailField.requestFocus();
				return;
			}
			
			if(hasDomains) {
				String curDomain = email.substring(email.lastIndexOf("@") + 1).trim();
				boolean isValidDomain = false;
				for (int i=0; i< provider.domains.length; i++) {
					if(curDomain.equals(provider.domains[i])) {
						isValidDomain = true;
						break;
					}
				}
				if(!isValidDomain) {
					emailField.setError(getResources().getString(R.string.popup_account_wizard_notsupportedemailaddress));
					emailField.requestFocus();
					validationFailed = true;
				}
			}
			
			// An empty password or a domain outside the provider's list stops here, after every
			// error has been set.
			if (validationFailed) {
				return;
			}
			// now we have to check for the selected mode 
			accountConfig.setEmail(emailField.getText().toString());
			// Mode is the last form state shown by showState. -1 is the initial form. 102, 103 and
			// 104 are forms that ask for more data. 100 is the post-creation form.
			switch (mode) {
			// The first form and the code 104 form take only the password; username and server
			// keep their earlier values in accountConfig.
			case -1:
			case 104:
				if (passwordField != null)
					accountConfig.setPassword(passwordField.getText().toString());
				break;
			case 102: 
				accountConfig.setUsername(usernameField.getText().toString());
				accountConfig.setPassword(passwordField.getText().toString());
				accountConfig.setServer(serverField.getText().toString());
				break;
			case 103:
				accountConfig.setUsername(usernameField.getText().toString());
				accountConfig.setPassword(passwordField.getText().toString());
				break;
			// The post-creation form only renames the account, using the email when the
			// description is empty. It returns without sending a request.
			case 100:
				final String dispName = descriptionField.getText().toString();
				if (account != null && (dispName == null || dispName.length() == 0)) {
					account.name = account.email;
				}
				else {
					if (account != null) {
						account.name = dispName;
					}
				}
				return;
			}
			
			// use the provider name; for "other" providers derive it from the email domain
			accountConfig.providerName = provider.name;
			if (accountConfig.providerName != null && accountConfig.providerName.equals(getResources().getString(R.string.label_tp_other_name))) {
				String sEmailAddr = emailField.getText().toString();
				String tDomain = sEmailAddr.substring(sEmailAddr.indexOf("@") + 1);
				String serverName = tDomain.substring(0, tDomain.indexOf("."));
				accountConfig.providerName = BusinessLogic.capitalize(serverName);
			}
			
			// Default, existing-only and hosted flags for the request; existingOnly comes straight
			// from provider.hasOptions.
			boolean def = (defaultCheckBox != null && defaultCheckBox.isChecked()) ? true : false;
			boolean existingOnly = provider.hasOptions;
			boolean hosted = (optionCheckBox != null && optionCheckBox.isChecked()) ? true : false;
			// -1 asks for a new account; a prepared account's id is reused instead.
			int accountId = -1;
			
			// reuse the prepared account if there is one
			if (usePreparedAccount && AppSettings.getPrepAccountId() != -1) {
				accountId = AppSettings.getPrepAccountId();
			}
			
			// send the request to store the account
			MailApp.sendRequest(new AccountWizardRequest(accountConfig, accountId, def,
					existingOnly, hosted, AccountWizard.this));
			
			// Shown after the request is sent; showState dismisses it when the result arrives
			// through setState.
			progressDialog = ProgressDialog.show(AccountWizard.this, "", getResources().getString(R.string.dialog_onsaving), true, true);
				
		}
	};

	/**
	 *  common auxiliary label set for texts
	 */
	private final void addLabelView(int resId) {
		TextView tt = new TextView(this);
		// applyDimension multiplies by the screen density, so 4dp becomes 8px at density 2.0; the
		// cast drops any fraction.
		int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		tt.setPadding(dp4, 0, 0, 0);
		tt.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		tt.setText(resId);
		container.addView(tt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private final void addSignatureField() {
		TextView tt = new TextView(this);
		int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		tt.setPadding(dp4, dp8, 0, 0);
		tt.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		tt.setText(R.string.label_account_wizard_signature);
		container.addView(tt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Prefilled with the current signature, so doneListener sees a change only when the text
		// is edited.
		signatureField = new EditText(this);
		signatureField.setText(account.getSignature());
		signatureField.setHint(R.string.label_account_wizard_signature_hint);
		container.addView(signatureField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	
	/**
	 *  label and input field for the account description
	 */
	private final void addDescriptionField() {
		TextView tt = new TextView(this);
		int dp4 = BusinessLogic.dpToPx(4);
		int dp8 = BusinessLogic.dpToPx(8);

		tt.setPadding(dp4, dp8, 0, 0);
		tt.setTextAppearance(this, R.style.accountwizard_labels);
		tt.setText(R.string.label_account_wizard_description);
		container.addView(tt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Prefilled with account.name; doneListener compares against it, and save case 100 copies
		// it back.
		descriptionField = new EditText(this);
		descriptionField.setText(account.name);
		container.addView(descriptionField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  build the popup form dialog for getting the appropriate values from user specified at the mode
	 */
	private final void addEmailField(boolean isCreate) {
		// true picks the create label, false the label for entering a new address.
		if (isCreate) { 
			addLabelView(R.string.label_account_wizard_mailadr);
		} else { // enter mode
			addLabelView(R.string.label_account_wizard_mailadr_start);
		}
		emailField = new AutoCompleteTextView(AccountWizard.this);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint(R.string.label_account_wizard_mailadr);
		// Prefilled from accountConfig, so a follow-up form keeps the address from the previous
		// attempt.
		emailField.setText(accountConfig.getEmail());
		// Leaving the field shows an error right away; save runs its own checks again.
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateEmailField(emailField);
				}
			}
		});
		container.addView(emailField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  build the popup form dialog for getting the appropriate values from user specified at the mode
	 */
	private final void addUsernameField(boolean isCreate) {
		if (isCreate) {
			addLabelView(R.string.label_account_wizard_user);
		}
		else {
			addLabelView(R.string.popup_account_wizard_piuser);
		}
		usernameField = new EditText(this);
		usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// serverType 6 gets a different hint.
		boolean isExchangeAccount = provider.serverType == 6;
		usernameField.setHint(isExchangeAccount ? R.string.label_account_wizard_userexchange : R.string.label_account_wizard_user);
		// Prefilled from accountConfig, so a retry after an error keeps the typed name.
		usernameField.setText(accountConfig.getUsername());
		container.addView(usernameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  build the popup form dialog for getting the appropriate values from user specified at the mode
	 */
	private final void addPasswordField(boolean isCreate) {
		// Follow-up forms pass true, so the password always gets a label there.
		if (isCreate) {
			addLabelView(R.string.label_account_wizard_pw);
		}
		passwordField = new EditText(this);
		passwordField.setHint(R.string.label_account_wizard_pw);
		passwordField.setText(accountConfig.getPassword());
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validatePasswordField(passwordField);
				}
			}
		});
		container.addView(passwordField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  build the popup form dialog for getting the appropriate values from user specified at the mode
	 */
	private final void addServerField(boolean isCreate) {
		// For serverType 6 the server field gets its own label and hint, and a fixed prefix as
		// starting text instead of the stored server.
		boolean isInvisibleExchangeField = provider.serverType == 6;
		if (isInvisibleExchangeField) {
			addLabelView(R.string.label_tp_exchange_server);
		}
		else if (isCreate) {
			addLabelView(R.string.label_account_wizard_server);
		}
		else {
			addLabelView(R.string.popup_account_wizard_server);
		}
		serverField = new EditText(this);
		serverField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		if (isInvisibleExchangeField) {
			serverField.setHint(R.string.label_tp_exchange_serverhint);
			serverField.setText(R.string.label_tp_exchange_serverprefix);
		}
		else {
			serverField.setHint(R.string.label_account_wizard_server);
			serverField.setText(accountConfig.getServer());
		}
		container.addView(serverField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  build the popup form dialog for getting the appropriate values from user specified at the mode
	 */
	private final void addProtocolField(boolean isCreate) {
		// serverType 6 has no protocol choice, so protocolGroup is not built and
		// accountConfig.protocol keeps its value.
		if (provider.serverType == 6) {
			return;
		}
		
		if (isCreate) {
			addLabelView(R.string.label_account_wizard_protocol);
		}
		else {
			addLabelView(R.string.popup_account_wizard_chooseprot);
		}
		
		protocolGroup = new RadioGroup(this);
		
		// Protocol numbers the provider allows, used as indices into protocolLabels.
		final int[] possibleProtocols = accountConfig.protocols;
		
		// Without a list, four fixed buttons write 1, 2, 4 and 5. These match the protocolLabels
		// indices of their labels.
		if (possibleProtocols == null || possibleProtocols.length == 0) {
			RadioButton popproto = new RadioButton(this);
			popproto.setBackgroundResource(R.drawable.btn_radio_label_background);
			popproto.setButtonDrawable(R.drawable.btn_radio_selector);
			popproto.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			popproto.setText(R.string.label_protocol_pop3);
			popproto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						accountConfig.protocol = 1;
					}
				}
			});
			protocolGroup.addView(popproto);
			
			RadioButton imapproto = new RadioButton(this);
			imapproto.setBackgroundResource(R.drawable.btn_radio_bg_selector);
			imapproto.setButtonDrawable(R.drawable.btn_radio_selector);
			imapproto.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			imapproto.setText(R.string.label_protocol_imap);
			imapproto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						accountConfig.protocol = 2;
					}
				}
			});
			protocolGroup.addView(imapproto);
			
			RadioButton pop3sproto = new RadioButton(this);
			pop3sproto.setBackgroundResource(R.drawable.btn_radio_bg_selector);
			pop3sproto.setButtonDrawable(R.drawable.btn_radio_selector);
			pop3sproto.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			pop3sproto.setText(R.string.label_protocol_pop3s);
			pop3sproto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						accountConfig.protocol = 4;
					}
				}
			});
			protocolGroup.addView(pop3sproto);
			
			RadioButton imapsproto = new RadioButton(this);
			imapsproto.setBackgroundResource(R.drawable.btn_radio_bg_selector);
			imapsproto.setButtonDrawable(R.drawable.btn_radio_selector);
			imapsproto.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			imapsproto.setText(R.string.label_protocol_imaps);
			imapsproto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						accountConfig.protocol = 5;
					}
				}
			});
			protocolGroup.addView(imapsproto);
			
			// Checking the first button after its listener is attached sets accountConfig.protocol
			// to 1. Checking it earlier would leave the protocol unchanged.
			popproto.setChecked(true);
		}
		else {
			// index is final so each listener writes its own protocol number.
			for (final int index: possibleProtocols) {
				RadioButton radioprot = new RadioButton(this);
				radioprot.setBackgroundResource(R.drawable.btn_radio_bg_selector);
				radioprot.setButtonDrawable(R.drawable.btn_radio_selector);
				radioprot.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
				radioprot.setText(protocolLabels[index]);
				radioprot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							accountConfig.protocol = index;
						}
					}
				});
				protocolGroup.addView(radioprot);
			}
			// The first listed protocol is checked, which writes it into accountConfig.protocol.
			RadioButton sel = (RadioButton) protocolGroup.getChildAt(0);
			sel.setChecked(true);
		}
		container.addView(protocolGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 *  show the current popup dialog for the current state
	 */
	private final void showState() {
		// Any result ends the pending request, so the progress dialog goes first.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Resources res = getResources();
		String text = null;
		
		// Form codes rebuild the container and set mode. Error codes only choose a message and
		// keep the current form, so the user can fix the input and save again.
		switch (pendingResult) {
		// Post-creation form: a display name unless hostedExchange, then description and
		// signature; the additional info layout is shown.
		case 100:
			mode = pendingResult;
			container.removeAllViews();
			((RelativeLayout) findViewById(R.id.account_adder_additional_layout_info)).setVisibility(View.VISIBLE);
			if (!hostedExchange) {
			addDisplayNameField();
			}
			addDescriptionField();
			addSignatureField();
			// The sync status section appears only when the lowercased provider name matches one
			// of the two names compared here and the account has an email.
			String lowercaseAccName = provider.name.toLowerCase(); 
			if (lowercaseAccName.equals("google mail") || lowercaseAccName.equals("gmail")) {
				if (account.email != null && account.email.length() > 0) {
					syncContainer = new LinearLayout(this);
					syncContainer.setOrientation(LinearLayout.VERTICAL);
					container.addView(syncContainer);
					// false means an adapter that is already registered adds no label; onResume
					// later passes true.
					updateSyncAdapterStatus(this, account.email, false);
				}
			}
			
			// From here on the done button drives the flow; save is hidden.
			saveButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.VISIBLE);
			break;

		// Only a message; the form and mode stay as they are.
		case 227:
			text = res.getString(R.string.popup_account_wizard_maxaccs);
			break;

		// Asks for everything: email, password, username, server and protocol. false picks the
		// prompt labels.
		case 102:
			mode = pendingResult;
			container.removeAllViews();
			addEmailField(true);
			addPasswordField(true);
			addUsernameField(false);
			addServerField(false);
			addProtocolField(false);
			break;
		
		// Asks for email, password and username.
		case 103:
			mode = pendingResult;
			container.removeAllViews();
			addEmailField(true);
			addPasswordField(true);
			addUsernameField(false);
			break;

		// Asks for email, password and protocol; save then sends only the password with the email.
		case 104:
			mode = pendingResult;
			container.removeAllViews();
			addEmailField(true);
			addPasswordField(true);
			addProtocolField(false);
			break;

		case 211:
			// The message depends on accountConfig.authMode. A non-empty errorMessage replaces
			// either message with the auth-fail text plus the detail.
			if( accountConfig.authMode != 1 ) {
				text = res.getString( R.string.popup_account_wizard_userpwdwrong );
			}
			else {
				text = res.getString( R.string.popup_account_wizard_pwwrong );
			}
			if ( errorMessage != null && errorMessage.length() > 0 ) {
				text = res.getString( R.string.popup_account_wizard_authfail )+errorMessage;
			}
			break;
						
		case 212:	
			// With protocol 6 the message asks for a web address; otherwise it reports a wrong
			// server.
			if (accountConfig.protocol == 6) {
				text = res.getString(R.string.popup_account_wizard_OWAURL);
			}
			else {
				text = res.getString(R.string.popup_account_wizard_serverwrong);
			}
			break;
			
		case 213:
			text = res.getString(R.string.popup_account_wizard_connrefused);
			break;

		case 214:
			text = res.getString(R.string.popup_account_wizard_conntimeout);
			break;

		case 215:
			text = res.getString(R.string.popup_account_wizard_unknown);
			if (errorMessage != null && errorMessage.length() > 0) {
				text = res.getString(R.string.popup_account_wizard_unknownmsg) + errorMessage;
			}
			break;

		case 216:
			text = res.getString(R.string.popup_account_wizard_invalidmail);
			break;

		case 218:
			text = res.getString(R.string.popup_account_wizard_alreadyexist);
			break;

		case 219:
			text = res.getString(R.string.popup_account_wizard_notsupported);
			break;

		case 220:
			text = res.getString(R.string.popup_account_wizard_locked);
			break;

		default:
			break;
		}
		// A message that arrives while the activity is paused builds no dialog; the progress
		// dialog has already been dismissed above.
		if (text != null && resumed) {
			this.errorDialog = new StyledOkDialog(this, text, null, false);
		}
	}
	
	
	/**
	 *  validates the given field and displays error messages
	 */
	private void validateEmailField(EditText aField) {
		// Both callers pass emailField, so checking emailField's text is the same as checking
		// aField's.
		if (aField.getText().length() == 0) {
			aField.setError(getResources().getString(R.string.popup_account_wizard_emailempty));
		}
		else if (!BusinessLogic.isValidEmail(emailField.getText().toString())) {
			aField.setError(getResources().getString(R.string.popup_account_wizard_invalidmail));
		}
	}

	
	/**
	 *  validates the given field and displays error messages
	 */
	private void validatePasswordField(EditText aField) {
		// Only emptiness is checked here; save checks again.
		if (aField.getText().length() == 0) {
			aField.setError(getResources().getString(R.string.popup_account_wizard_passwordempty));
		}
	}

	
	/**
	 *  in a free freemium build, open the upgrade screen and close the wizard
	 */
	private void checkLicense(){
		// Applies only to freemium builds whose state is FREE or UNKNOWN.
		if (FreemiumManager.isFreemiumBuild() && (FreemiumManager.getFreemiumState() == FreemiumManager.FreemiumState.FREE || FreemiumManager.getFreemiumState() == FreemiumManager.FreemiumState.UNKNOWN)) {
			// With no accounts (count 0) the wizard stays open, so a free build can add its first
			// account. A count of 1 or more sends the user to upgrade.
			int freemiumCnt = MailApp.getMailController().getAccountCount();
			if (freemiumCnt > 0) {
				FreemiumManager.openUpgradeScreen(this);
				finish();
			}
		}				
	}
	
	private final void finishWithResult() {
		progressDialog.dismiss();

		// A null account skips the whole block, including finish(), so the screen stays open.
		if (account != null) {
			BusinessLogic.addAccount(account);
            
            Drawable accountPicDrawable = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_account_mail_small);
            // Picture size is the minimum height of the small account icon, or 26 if the drawable
            // cannot be loaded; width and height are the same.
            int picMaxH = 26;
            if(accountPicDrawable != null){
            	picMaxH = accountPicDrawable.getMinimumHeight(); 
            }
            // Take the account picture from the account     
            MailApp.sendRequest(new AccountPictureRequest(account, picMaxH, picMaxH, null));
      
            // The refresh broadcast carries the account timestamp as "accountID" and is limited to
            // the app package.
            Intent intent = new Intent("at.meldalin.mobilemail.APP_REFRESH");
			intent.putExtra("accountID", account.timestamp);
			intent.setPackage(app.settings.AppSettings.packageName);
			MailApp.appContext.sendBroadcast(intent);
			
			Vector<ProviderInfo> accounts = AppSettings.getAccounts();
			MailApp.trackEvent("Account_added_mail");
			
			// Reset before finish(), because onStop checks for 100 while finishing and would
			// otherwise register the account again.
			pendingResult = -1;
			
			// With exactly one provider in the list the main screen opens; otherwise the caller
			// gets RESULT_OK with the new account's timestamp under "accId".
			if (accounts.size() == 1) {
				finish();
				BusinessLogic.openMainScreen(this, null);
			}
			else {
				setResult(Activity.RESULT_OK, new Intent().putExtra("accId", account.timestamp));
			}
			finish();
        }
	}
	
	private final void addDisplayNameField() {
		// Without a provider no field is added, and displayNameField keeps its earlier value.
		if (provider == null) {
			return;
		}
		String displayNameTitle;
		String displayNameText;
		String displayNameHint;
		// hostedExchange uses the provider's title, text and hint, each falling back to a default
		// when empty; other accounts use the defaults and start empty.
		if (hostedExchange) {
			if (provider.displayNameLabel != null && provider.displayNameLabel.length() > 0) {
				displayNameTitle = provider.displayNameLabel;
			}
			else {
				displayNameTitle = getResources().getString(R.string.label_account_wizard_displayname);
			}
			if (provider.displayNameText != null && provider.displayNameText.length() > 0) {
				displayNameText = provider.displayNameText;
			}
			else {
				displayNameText = "";
			}
			if (provider.displayNameHint != null && provider.displayNameHint.length() > 0) {
				displayNameHint = provider.displayNameHint;
			}
			else {
				displayNameHint = getResources().getString(R.string.label_account_wizard_displayname_emptytext);
			}
		}
		else {
			displayNameTitle = getResources().getString(R.string.label_account_wizard_displayname);
			displayNameText = "";
			displayNameHint = getResources().getString(R.string.label_account_wizard_displayname_emptytext);
		}
		TextView displayNameTextView = new TextView(this);
		int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		displayNameTextView.setPadding(dp4, dp8, 0, 0);
		displayNameTextView.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		displayNameTextView.setText(displayNameTitle);
		container.addView(displayNameTextView);
		
		displayNameField = new EditText(this);
		displayNameField.setText(displayNameText);
		displayNameField.setHint(displayNameHint);
		container.addView(displayNameField);
	}
	
	private void checkActiveSync() { 
		// the flag is read but not used
		boolean activeSync = provider.activeSync;
	}

	private void updateHeader() { 
		// The provider name becomes the header unless it is empty or equals the label used for
		// "other" providers.
		final String entriesRef = getResources().getString(R.string.label_tp_other_name);
		if (provider.name != null && provider.name.length() > 0 && !provider.name.equals(entriesRef)) {
			headerView.setHeaderLabel(provider.name);
		}
		else {
			headerView.setHeaderLabel(R.string.header_addaccount);
		}
	}
	
	private final void addAccountLabel() {
		if (provider == null) {
			return;
		}
		// The label is added only when the provider defines non-empty text for it.
		if (provider.accountLabel != null && provider.accountLabel.length() > 0) {
			TextView accountLabel = new TextView(this);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			accountLabel.setPadding(padding, 0, 0, 0);
			accountLabel.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			accountLabel.setText(provider.accountLabel);
			container.addView(accountLabel);
		}
	}

	private void addOptionCheckBox() {
		if (provider == null) {
			return;
		}
		// provider specific option checkbox, if the provider offers one
		boolean isExchangeOptionNeeded = provider.hasOptions;
		if (isExchangeOptionNeeded) {
			optionCheckBox = new CheckBox(this);
			optionCheckBox.setBackgroundResource(R.drawable.btn_check_bg_selector);
			optionCheckBox.setButtonDrawable(R.drawable.btn_check_button_selector);
			if (provider.optionText != null && provider.optionText.length() > 0) {
				optionCheckBox.setText(provider.optionText);
			}
			optionCheckBox.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			// Starts with provider.optionFlag; save reads the final state as the hosted flag.
			optionCheckBox.setChecked(provider.optionFlag);
			container.addView(optionCheckBox);
		}
	}
	
	private void addEmailSection() {
		// The label appears only when the provider defines emailLabel. Prepared accounts and given
		// addresses replace its text with the prepared-account label.
		if (provider.emailLabel != null && provider.emailLabel.length() > 0) {
			TextView defaultTextView = new TextView(this);
			int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			defaultTextView.setPadding(dp4, 0, 0, 0);
			defaultTextView.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			if (!usePreparedAccount && (fakeAccountEmail != null && fakeAccountEmail.length() > 0)) {
				defaultTextView.setText(R.string.label_account_wizard_mailadr_start_onprepaccount);
			} else if (!usePreparedAccount) {
				defaultTextView.setText(provider.emailLabel);		
			} else {
				defaultTextView.setText(R.string.label_account_wizard_mailadr_start_onprepaccount);
			}	
			container.addView(defaultTextView);
		}
				
		// Each prefill below overrides the one before it: provider.emailText (only without
		// domains), then the prepared address, then the given address. savedUser is used only if
		// the field is still empty.
		emailField = new AutoCompleteTextView(this);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (provider.emailHint != null && provider.emailHint.length() > 0) {
			emailField.setHint(provider.emailHint);
		}
		if (!hasDomains) {
			if (provider.emailText != null && provider.emailText.length() > 0) {
				emailField.setText(provider.emailText);
			}
		}
		if (usePreparedAccount) {
			emailField.setText(AppSettings.getPrepAccountEmail());
		}
		if (fakeAccountEmail != null && fakeAccountEmail.length() > 0) {
			emailField.setText(fakeAccountEmail);
		}
		// if selected, use the last typed email address
		try {
			// An exception from reading or setting the text is ignored, so the form still builds.
			if (TextUtils.isEmpty(emailField.getText().toString()) && !TextUtils.isEmpty(savedUser)) {
				emailField.setText(savedUser);
			}
		} catch (Exception ex) {
			// Nothing to do here
		}
		emailField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String value = s.toString();
				// With domains, typing "@" builds completions; any other text passes true, which
				// gives an empty list and clears the suggestions.
				if (hasDomains && s.toString().contains("@")) {
					updateEmailSuggestions(value, false);
				}
				else {
					updateEmailSuggestions(value, true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateEmailField(emailField);
				}
			}
		});
		// Puts the cursor at the start of any prefilled address.
		emailField.setSelection(0);
		emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		container.addView(emailField);
	}
	
	private void addPasswordSection() {
		// Without a provider no password field exists; save then skips the password check.
		if (provider == null) {
			return;
		}
		if (provider.passwordLabel != null && provider.passwordLabel.length() > 0) {
			TextView passwordTextView = new TextView(this);
			int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			passwordTextView.setPadding(dp4, 0, 0, 0);
			passwordTextView.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
			passwordTextView.setText(provider.passwordLabel);
			container.addView(passwordTextView);
		}
		passwordField = new EditText(this);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Provider text is only the starting value; a saved password below replaces it.
		if (provider.passwordText != null && provider.passwordText.length() > 0) {
			passwordField.setText(provider.passwordText);
		}
		if (provider.passwordHint != null && provider.passwordHint.length() > 0) {
			passwordField.setHint(provider.passwordHint);
		}
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validatePasswordField(passwordField);
				}
			}
		});
		
		// restore the password typed before the activity was recreated
		if (!TextUtils.isEmpty(savedPassword)) {
			// Restores the password only when one was saved, so the provider's starting text is
			// otherwise kept.
			passwordField.setText(savedPassword);
		}
		
		// When the address is already filled in from a given or prepared account, focus goes
		// straight to the password.
		if (!usePreparedAccount && (fakeAccountEmail != null && fakeAccountEmail.length() > 0)) {
			passwordField.requestFocus();
		} else if (usePreparedAccount) {
			passwordField.requestFocus();
		}
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		container.addView(passwordField);

		// Add a Checkbox for the Password Reveal function
		showPasswordCheckBox = new CheckBox(this);
		// Starts unchecked to match the hidden input type set above.
		showPasswordCheckBox.setChecked(false);
		showPasswordCheckBox.setText(R.string.label_account_wizard_show_password);
		showPasswordCheckBox.setBackgroundResource(R.drawable.btn_check_bg_selector);
		showPasswordCheckBox.setButtonDrawable(R.drawable.btn_check_button_selector);
		showPasswordCheckBox.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (passwordField != null) {
					if (isChecked) {
						// The NORMAL variation shows the characters; unchecking restores the
						// PASSWORD variation.
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
					} else {
						passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
		});
		LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 12dp margin sets the checkbox apart from the widgets that follow.
		passwordLayoutParams.bottomMargin = BusinessLogic.dpToPx(12);
		container.addView(showPasswordCheckBox, passwordLayoutParams);
	}
	
	/**
	 * Does nothing when the provider has no domains, so the current adapter stays on the field.
	 */
	private void updateEmailSuggestions(final String value, final boolean domainsOnly) {
		// offer the provider's domains as completions
		if (provider != null && provider.domains != null && provider.domains.length != 0) {
			String[] accounts;
			// true gives an empty list, which clears the completions; false builds one entry per
			// provider domain.
			if (domainsOnly) {
				accounts = new String[0];
			}
			else {
				accounts = new String[provider.domains.length];
				String curName = value;
				int atPos = curName.indexOf("@");
				if (atPos != -1) {
					curName = curName.substring(0, atPos);
				}
				for (int i=0; i< provider.domains.length; i++) {
					accounts[i] = curName + "@" + provider.domains[i];
				}
			}
			// A new adapter for each call replaces the list on emailField.
			suggestionAdapter = new ArrayAdapter<String>(AccountWizard.this, android.R.layout.simple_dropdown_item_1line, accounts);
			emailField.setAdapter(suggestionAdapter);
		}		
	}
	
	/**
	 *  dynamic init of the UI 
	 */
	private void buildForm() {
		// Set Protocol
		 accountConfig.protocol = provider.serverType;
		 
		// The protocol starts as the provider's serverType; a protocol button may change it later.
		// The calls below add widgets in the order they appear on screen.
		updateHeader();
		
		// hostedExchange forms start with the account label and display name, and have no password
		// section.
		if (hostedExchange) {
			addAccountLabel();
			addDisplayNameField();
		}

		addEmailSection();
		
		if (!hostedExchange) {
			addPasswordSection();
		}
		checkActiveSync();
		addOptionCheckBox();
	}

	private final Button createSyncSettingsButton() {
		// Opens the system sync settings screen.
		Button ret = new Button(this);
		ret.setText(R.string.label_account_wizard_thirdparty_opensyncsettings);
		ret.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent syncIntent = new Intent(Settings.ACTION_SYNC_SETTINGS);
		    	startActivity(syncIntent);				
			}
			
		});
		return ret;
	}

	private final Button createAddAccountButton() {
		// Opens the system screen for adding an account.
		Button ret = new Button(this);
		ret.setText(R.string.label_account_wizard_addaccount);
		ret.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent syncIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		    	startActivity(syncIntent);				
			}
			
		});
		return ret;
	}
	
	private final TextView createLabel(int stringId) {
		// Same style and padding as addLabelView, but returned to the caller instead of added to
		// container.
		TextView ret = new TextView(this);
		int dp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		ret.setPadding(dp4, 0, 0, 0);
		ret.setTextAppearance(getApplicationContext(), R.style.accountwizard_labels);
		ret.setText(stringId);
		return ret;
	}
	
	private void updateSyncAdapterStatus(Context context, String syncAdapterName, boolean only) {
		// doesn't work before SDK 5
        if (Integer.parseInt(Build.VERSION.SDK) < 5) {
            // Build.VERSION.SDK is a string, so it is parsed before the level comparison.
            return;
        }
        
        // Only the post-creation form for certain providers creates syncContainer, so other calls
        // return here.
        if( syncContainer == null ) {
        	return;
        }

        // Cleared first, so repeated calls from onResume never stack labels or buttons.
        syncContainer.removeAllViews();
        
        // Three outcomes: when isAppInstalled is true, a label appears only if only is true. When
        // hasAppPackage is true, a not-activated label and a sync-settings button are added.
        // Otherwise an add-account or sync-settings prompt is added.
        if (BusinessLogic.isAppInstalled(context, syncAdapterName)) {
        	if (only) {
        		syncContainer.addView(createLabel(R.string.label_account_wizard_google_syncadaptregistered_nowactivated));
        	}
        } else {
            if (BusinessLogic.hasAppPackage(context, syncAdapterName)) {
            	syncContainer.addView(createLabel(R.string.label_account_wizard_google_syncadaptregistered_notactivated));
            	syncContainer.addView(createSyncSettingsButton());
            } else {	
                
                // The add-account button is offered only if some activity can handle
                // ACTION_ADD_ACCOUNT; otherwise the sync settings button is used.
                Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);            	
            	if (BusinessLogic.canResolveIntent(BaseActivity.currentActivity, i)) {
            		syncContainer.addView(createLabel(R.string.label_account_wizard_google_syncadaptnotregistered_addavailable));
                	syncContainer.addView(createAddAccountButton());	                
                } else {
                	syncContainer.addView(createLabel(R.string.label_account_wizard_google_syncadaptnotregistered));
                	syncContainer.addView(createSyncSettingsButton());
                }        	
                
            }
        }        
            
	}

}
