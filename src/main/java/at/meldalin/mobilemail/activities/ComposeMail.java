package at.meldalin.mobilemail.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.views.CompoundAddressView;
import at.meldalin.mobilemail.views.CompoundAttachmentView;

import app.asynctask.BackgroundCallbackTask;
import app.billing.BaseActivity;
import app.core.AddressEntry;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.ImageData;
import app.core.MailMessage;
import app.core.MediaCapture;
import app.dialogs.AccountPickerDialog;

import java.io.File;
import java.util.Vector;

/**
 * Writes a new mail, a reply, a reply to all, a forward (also of a voicemail) or edits a stored
 * draft or outbox mail. Sending stores the mail in the account's outbox folder and hands it to the
 * pending mails sender; saving stores it as a draft.
 */
public class ComposeMail extends BaseActivity {

	// -------------------------------------------------------------------------
	// Class Variables
	// -------------------------------------------------------------------------

	// request code 2 is the base class's buy screen, so these start above it
	private static final int REQUEST_CONTACT = 1001;
	/**
	 * FILE, PHOTO and VIDEO must stay consecutive and in this order, because the attachment dialog
	 * turns its item index into item + REQUEST_FILE.
	 */
	private static final int REQUEST_FILE = 1002;
	private static final int REQUEST_PHOTO = 1003;
	private static final int REQUEST_VIDEO = 1004;

	private MailMessage message;
	private ImageData account;

	private TextView fromField;
	private CompoundAddressView toView;
	private CompoundAddressView ccView;
	private EditText subjectField;
	private EditText bodyField;
	private CompoundAttachmentView attachmentView;

	// the address view whose contact button was pressed last
	private CompoundAddressView contactTarget;

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.composemail);

		fromField = (TextView) findViewById(R.id.compose_from);
		toView = (CompoundAddressView) findViewById(R.id.compose_to);
		ccView = (CompoundAddressView) findViewById(R.id.compose_cc);
		subjectField = (EditText) findViewById(R.id.compose_subject);
		bodyField = (EditText) findViewById(R.id.compose_body);
		attachmentView = (CompoundAttachmentView) findViewById(R.id.compose_attachments);
		attachmentView.applyContainerPadding();
		attachmentView.setPaperclipVisible(true);

		toView.setCallingActivity(this);
		ccView.setCallingActivity(this);
		setContactButton(toView);
		setContactButton(ccView);

		fromField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountPicker();
			}
		});

		Intent intent = getIntent();
		// -1 marks a missing extra, here and for the account id and server reference below.
		int normalMsgID = intent.getIntExtra("normalMsgID", -1);
		int vvmMsgID = intent.getIntExtra("forwardInlineVVMMsgID", -1);
		long accountId = intent.getLongExtra("accountID", -1);

		// A stored draft or outbox mail is edited in place; everything else starts a new mail.
		if (normalMsgID != -1)
			message = MailApp.getMailController().getMessage(normalMsgID);
		// Also null when the id was given but no stored mail matched, which then starts a new mail
		// from the extras. A stored mail's own account wins over the accountID extra.
		if (message != null) {
			accountId = message.accountId;
		} else {
			message = new MailMessage();
			message.kind = intent.getIntExtra("sendtype", 0);
			message.refId = intent.getIntExtra("messageServerID", -1);
			message.subject = intent.getStringExtra("subject");
			message.body = intent.getStringExtra("body");
			message.to = intent.getStringExtra("receiver");
			message.cc = intent.getStringExtra("cc");
		}

		if (accountId != -1)
			account = MailApp.getMailController().getAccount(accountId);
		// Also reached when the given account id no longer exists.
		if (account == null) {
			// Without a given account the first mail account sends.
			Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
			for (int i = 0; account == null && i < accounts.size(); i++) {
				if (accounts.elementAt(i).type == 1)
					account = accounts.elementAt(i);
			}
		}
		// The return keeps the rest of onCreate from running after finish, before any field is
		// filled.
		if (account == null) {
			Toast.makeText(this, R.string.label_accounts_noaccount, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Must run before the addresses are added: true clears the address views and sets their
		// mode, which would drop anything added earlier.
		setAccount(account, true);

		// receiverName is used only when receiver holds a single address.
		addAddresses(toView, message.to, intent.getStringExtra("receiverName"));
		addAddresses(ccView, message.cc, null);
		subjectField.setText(message.subject);
		bodyField.setText(message.body);
		if (message.attachments != null) {
			for (Attachment2 att : message.attachments)
				attachmentView.addAttachmentRow(att, null);
		}

		// A forwarded voicemail goes out as a new mail carrying its audio file.
		if (vvmMsgID != -1) {
			MailMessage vvm = MailApp.getMailController().getMessage(vvmMsgID);
			if (vvm != null && vvm.attachments != null) {
				// Replaces any subject from the extras.
				subjectField.setText(getString(R.string.vvm_composemail_forwardvvm_subject, BusinessLogic.formatDateTime(vvm.date)));
				for (Attachment2 att : vvm.attachments) {
					// Only type 9 attachments are carried over; the path is built from the
					// voicemail's account, not the sending one.
					if (att.type == 9)
						attachmentView.addAttachment(Uri.fromFile(new File(BusinessLogic.getAttachmentPath(vvm.accountId, att.fileName))), false);
				}
			}
		}

		// Runs after setup, so the picker starts from the account chosen above.
		if (intent.getBooleanExtra("showAccountPickerOnCall", false))
			showAccountPicker();
	}

	public MailMessage getMessage() {
		return message;
	}

	public ImageData getAccount() {
		return account;
	}

	/**
	 * Switching between a mail and a Twitter account changes the kind of recipients, so the
	 * address fields are then cleared and set up for the new kind.
	 */
	public void setAccount(ImageData account, boolean overwriteMessageData) {
		this.account = account;
		// displayName must not be null; an empty one shows the account name instead.
		fromField.setText(account.displayName.equalsIgnoreCase("") ? account.name : account.displayName);
		// The account's timestamp is what is stored as accountId and later passed to getAccount.
		message.accountId = account.timestamp;
		message.type = account.type;
		attachmentView.setAccountId(account.timestamp);

		// With false the address views keep their entries and their mode, even if the account type
		// changed.
		if (overwriteMessageData) {
			toView.clearAddresses();
			ccView.clearAddresses();
			toView.setMode(message.type, account.timestamp);
			ccView.setMode(message.type, account.timestamp);
			// Type 3 accounts take no cc, so the field is hidden.
			ccView.setVisibility(message.type == 3 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.composemail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_compose_send)
			send();
		else if (item.getItemId() == R.id.menu_compose_attach)
			showAttachmentPicker();
		else if (item.getItemId() == R.id.menu_compose_savedraft) {
			// Draft is status 1 in folder kind 2; storeMessage also closes the screen.
			storeMessage(1, 2, false);
			Toast.makeText(this, R.string.compose_draftsaved, Toast.LENGTH_SHORT).show();
		}
		// Every item counts as handled, unknown ones included.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permissions are requested with the attachment request codes, so requestCode tells which
		// action to retry.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// MediaCapture asks for one permission per call, so the action is tried again once granted.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startAttachmentRequest(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera changes nothing.
		if (resultCode != RESULT_OK)
			return;

		// The contact goes to the view whose button opened the picker. Photo and video results
		// ignore data and use MediaCapture's pending URI.
		if (requestCode == REQUEST_CONTACT && data != null && contactTarget != null)
			contactTarget.addEmailCandidates(MethodAccessorNewApi.getEmailAddresses(getContentResolver(), data.getData()));
		else if (requestCode == REQUEST_FILE && data != null)
			attachmentView.addAttachment(data.getData(), true);
		else if (requestCode == REQUEST_PHOTO || requestCode == REQUEST_VIDEO)
			attachmentView.addAttachment(MediaCapture.getPendingUri(), true);
	}

	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------

	private void setContactButton(final CompoundAddressView addressView) {
		addressView.contactChooserButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the picker starts, since its result arrives later in
				// onActivityResult.
				contactTarget = addressView;
				startActivityForResult(MethodAccessorNewApi.newPickContactIntent(), REQUEST_CONTACT);
			}
		});
	}

	/**
	 * Lists are separated by newlines. A name is only given with a single address, as for a
	 * Twitter recipient.
	 */
	private void addAddresses(CompoundAddressView addressView, String list, String name) {
		if (list == null)
			return;
		// Entries are trimmed, so "\r\n" line ends give the same addresses.
		String[] addresses = list.split("\n");
		for (String address : addresses)
			addressView.addAddress(new AddressEntry(addresses.length == 1 ? name : null, address.trim(), message.type), false);
	}

	private void showAccountPicker() {
		AccountPickerDialog picker = new AccountPickerDialog(this, MailApp.getMailController().getAccounts(true));
		picker.setComposeMail(this);
	}

	private void showAttachmentPicker() {
		final CharSequence[] items = new CharSequence[] { getString(R.string.compose_addattachment_file),
				getString(R.string.popup_addattachment_takephoto), getString(R.string.popup_addattachment_recordvideo) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_addattachment_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item 0, 1, 2 become 1002 (file), 1003 (photo), 1004 (video).
				startAttachmentRequest(item + REQUEST_FILE);
			}
		});
		builder.create().show();
	}

	private void startAttachmentRequest(int requestCode) {
		if (requestCode == REQUEST_FILE)
			MediaCapture.pickFile(this, REQUEST_FILE);
		else if (requestCode == REQUEST_PHOTO)
			MediaCapture.takePhoto(this, REQUEST_PHOTO);
		else if (requestCode == REQUEST_VIDEO)
			MediaCapture.recordVideo(this, REQUEST_VIDEO);
	}

	private void send() {
		// Text typed but not yet turned into an address entry counts before the check.
		toView.addTypedAddress();
		ccView.addTypedAddress();
		toView.checkFollowerError();

		// Only To is required; cc may stay empty.
		if (toView.getAddresses().isEmpty()) {
			Toast.makeText(this, R.string.label_address_no_address_found, Toast.LENGTH_LONG).show();
			return;
		}

		// status 2 in the outbox (folder kind 4) is what the pending mails sender picks up
		storeMessage(2, 4, true);
	}

	/**
	 * Fills the message from the fields and stores it with the given status in the account's
	 * folder of the given kind (2 drafts, 4 outbox), then closes the screen.
	 */
	private void storeMessage(final int status, final int folderKind, final boolean send) {
		// The fields are read here on the UI thread; the background task only uses message.
		message.from = account.email;
		message.to = toView.getAddressesSeparated();
		message.displayTo = toView.getNamesSeparated();
		message.cc = ccView.getAddressesSeparated();
		message.displayCc = ccView.getNamesSeparated();
		message.subject = subjectField.getText().toString();
		message.body = bodyField.getText().toString();
		message.date = System.currentTimeMillis();
		message.attachments = attachmentView.getAttachments().toArray(new Attachment2[0]);
		message.hasAttachments = message.attachments.length > 0;
		message.fullyLoaded = true;
		message.status = status;

		// finish() does not wait for this task, so the screen closes before the mail is stored.
		new BackgroundCallbackTask(new Runnable() {
			@Override
			public void run() {
				// The account must have a folder of this kind.
				message.folderId = MailApp.getMailController().getFolder(message.accountId, folderKind).id;
				// a stored draft or outbox mail keeps its id and row
				MailApp.getMailController().storeMessage(message);

				// Runs only after the store, so the sender finds the new outbox row.
				if (send)
					BusinessLogic.sendPendingMails();
			}
		}, null);

		finish();
	}
}
