/*
 * Shows one voicemail message. onCreate resolves the message id from the launching intent or saved
 * state, loads the message from the mail controller and binds the views. onResume registers a
 * broadcast receiver, fetches a missing body and calls refreshMessage, which redraws sender, date
 * and favorite state and then runs loadAttachment. loadAttachment either hands the first type-9
 * attachment to the media control or starts or reattaches a DownloadTask; that task's listener
 * posts progress onto the handler and re-runs loadAttachment when done. The message, attachment,
 * forwardEnabled and the adjacent-id arrays are shared by these steps, the options menu, the
 * address menu and the receiver, and views must exist before onResume runs.
 */
package at.meldalin.mobilemail.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.views.CompoundHeaderView;
import at.meldalin.mobilemail.views.FOM;
import at.meldalin.mobilemail.views.SpeechbubbledLine;
import at.meldalin.mobilemail.views.VVMMediaControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import app.asynctask.ContactActionAdapter;
import app.asynctask.DownloadTask;
import app.asynctask.MailBodyTask;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.MailMessage;
import app.dialogs.StyledAlertDialog;
import app.request.MessageFetchRequest;
import app.settings.AppSettings;
import app.settings.Logger;
import app.billing.BaseActivity;

public class VVMShowMail extends BaseActivity {

	/**
	 * Held so anonymous listeners and dialog builders can reach the activity as a Context without
	 * qualifying this.
	 */
	Context context = this;

	int msgListType; // list type passed in by the caller

	/**
	 * -1 means no message: onCreate finishes and opens the main screen when neither the intent nor
	 * saved state supplies an id. refreshMessage reloads by this id.
	 */
	int messageId = -1;
	/**
	 * May become null when the intent extras lack the key; onCreate then falls back to the
	 * controller's account name for the header.
	 */
	String accountName = "";
	/**
	 * Set by refreshMessage and used as address button text, dialog title and delete prompt text,
	 * so it stays empty until the first refresh.
	 */
	String displayName = "";

	/**
	 * Stops any playing audio before replacing this screen with the previous message. previousIds
	 * come from updateNavigationButtons, and the trailing true distinguishes this direction from
	 * playNext.
	 */
	private final void playPrevious() {
		if (views != null && views.mediaControl != null)
			views.mediaControl.stopPlayback();
		
		BusinessLogic.openShowMail(this, previousIds, msgListType, accountName, true);
	}

	/**
	 * Same as playPrevious, but with nextIds and false as the final argument.
	 */
	private final void playNext() {
		if (views != null && views.mediaControl != null)
			views.mediaControl.stopPlayback();
		
		BusinessLogic.openShowMail(this, nextIds, msgListType, accountName, false);
	}
	
	/**
	 * Passes the negation of the current unread flag to setMailRead, the same call onCreate makes
	 * for an unread message, then redraws the read marker. The menu title is recomputed later by
	 * onPrepareOptionsMenu.
	 */
	private final void toggleRead() {
		if (message.unread)
			BusinessLogic.setMailRead(message, false);
		else
			BusinessLogic.setMailRead(message, true);
		
		updateReadMarker();
	}

	/**
	 * Looks up e-mail addresses for the sender's contact. None shows a toast, exactly one composes
	 * directly, and several open a chooser.
	 */
	private void pickAddressAndCompose() {		
		ContentResolver cr = getContentResolver();
		ArrayList<String> emailAddresses = MethodAccessorNewApi.getEmailAddresses(cr,
				MethodAccessorNewApi.getEmailUri(message.senderId, message.senderAddress));

		if (emailAddresses.size() == 0)
			Toast.makeText(context, R.string.label_address_no_address_found,
					Toast.LENGTH_LONG).show();

		else if (emailAddresses.size() == 1)
			composeTo(emailAddresses.get(0).toString());

		else {
			// The chooser labels come from the list in order, so the clicked index in the handler
			// below maps back to the same list entry.
			CharSequence[] items = new CharSequence[emailAddresses.size()];

			emailAddresses.toArray(items);

			// Create the dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.label_address_pickemail);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String toAddress = emailAddresses.get(item).toString();
					composeTo(toAddress);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Opens the composer addressed to the given address, with send type 0 and the account picker
	 * requested. The subject is built from the message date via BusinessLogic.formatDateTime, not
	 * this class's own formatDateTime.
	 */
	private void composeTo(String address) {
		Intent intent = new Intent(this, ComposeMail.class);
		intent.putExtra("showAccountPickerOnCall", true);
		intent.putExtra("sendtype", 0);

		intent.putExtra("receiver", address);
		
		// use caller date as subject
		String dateFormated = BusinessLogic.formatDateTime(message.date);
		String subject = getResources().getString(
				R.string.vvm_composemail_answervvm_subject, dateFormated);
		intent.putExtra("subject", subject);

		startActivity(intent);
	}

	/**
	 * Does nothing without a message or a sender phone number; the number is looked up twice, once
	 * for the check and once for the call.
	 */
	private void smsSender() {		
		if (this.message != null && BusinessLogic.getSenderPhoneNumber(this.message) != null) {
			BusinessLogic.sendSms(getApplicationContext(), BusinessLogic.getSenderPhoneNumber(this.message));
		}
	}
	
	/**
	 * First attachment of type 9 found by loadAttachment and read by toggleDownload. It keeps its
	 * last value when the message has no attachments, because the early return comes before the
	 * reset.
	 */
	Attachment2 attachment = null;
	/**
	 * True only after loadAttachment found the file on disk; onPrepareOptionsMenu enables the
	 * forward item from it.
	 */
	boolean forwardEnabled = false;
	/**
	 * Picks the audio attachment and chooses one of three paths based on the file on disk and the
	 * controller's download status for the attachment id.
	 */
	private void loadAttachment() {
		if (message == null || message.attachments == null || message.attachments.length <= 0)
			return;
		
		attachment = null;
		
		// Stops at the first match, so later type-9 attachments are ignored.
		for (Attachment2 att : message.attachments) {
			if (att.type == 9) {
				attachment = att;
				break;
			}
		}
		
		if (attachment == null)
			return;

		File attachmentFile = new File(BusinessLogic.getAttachmentPath(message.accountId, attachment.fileName));
		int downloadStatus = MailApp.getMailController().getDownloadStatus(attachment.id);
		
		// Example: a 40000-byte file with status 2 or 0 takes this branch and plays. The same
		// status with a zero-length or missing file falls to the last branch and downloads again.
		if (attachmentFile.exists() && attachmentFile.length() > 0 && (downloadStatus == 2 || downloadStatus == 0)) {
			forwardEnabled = true;
			views.mediaControl.playItem(attachment, (int) message.accountId);
			views.downloadInfo.setVisibility(View.GONE);
			views.mediaControl.setVisibility(View.VISIBLE);
			views.progressBar.setVisibility(View.GONE);
		} else if (downloadStatus == 1) {
			// Status 1: a task kept in drawableCache under the attachment id gets this screen's
			// listener, so its progress reaches these views. Without such a task, a fresh one is
			// started and marked with setHideFromMedia(true).
			forwardEnabled = false;
			DownloadTask dlTask = app.core.AppSettings.drawableCache.get(attachment.id);
			if (dlTask != null) {
				dlTask.setListener(downloadListener);
				showDownloadProgress(dlTask.getProgress());				
			} else {
				dlTask = new DownloadTask((int) message.accountId, message.serverId, attachment, downloadListener, false);
				dlTask.setHideFromMedia(true);
				dlTask.execute();
			}
		} else {
			// Any other status starts a new download with the same listener, without the
			// setHideFromMedia call used above.
			forwardEnabled = false;
			DownloadTask downloadTask = new DownloadTask((int) message.accountId, message.serverId, attachment, downloadListener, false);
			downloadTask.execute();
		}
	}

	/**
	 * Each callback except onFinish posts its view changes through handler so they run on the main
	 * thread. Cancel and error both switch the button to the resume image and disable the bar,
	 * while start switches it to the cancel image. toggleDownload decides what a click does from
	 * the download status, not from the image.
	 */
	private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
		
		@Override
		public void onCancel(int downloadID) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					views.downloadInfo.setVisibility(View.VISIBLE);
					views.mediaControl.setVisibility(View.GONE);
					showDownloadProgress(0);
					views.downloadText.setText(R.string.vvm_showmail_downloadinfo_oncancelled);
					views.cancelRestartButton.setImageResource(R.drawable.vvm_resumebutton_selector);
					views.downloadProgress.setEnabled(false);
				}
			});
		}
		
		@Override
		public void onStart(int downloadID) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					views.downloadInfo.setVisibility(View.VISIBLE);
					views.mediaControl.setVisibility(View.GONE);
					showDownloadProgress(0);
					views.downloadProgress.setEnabled(true);
					views.cancelRestartButton.setImageResource(R.drawable.vvm_cancelbutton_selector);
					views.downloadText.setText(R.string.vvm_showmail_downloadinfo_onstarted);					
				}
			});
		}
		
		@Override
		public void onFinish(int downloadID) {
			// Instead of touching views, finishing re-runs loadAttachment after 250 ms. That pass
			// sees the file on disk and takes the playback branch, or downloads again if the
			// status or file does not qualify.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					loadAttachment();
				}
			}, 250l);
		}
		
		@Override
		public void onProgress(final int progress) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					showDownloadProgress(progress);
				}
			});
		}
		
		@Override
		public void onError(int downloadID) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					views.downloadInfo.setVisibility(View.VISIBLE);
					views.mediaControl.setVisibility(View.GONE);
					showDownloadProgress(0);
					views.downloadText.setText(R.string.vvm_showmail_downloadinfo_onerror);
					views.cancelRestartButton.setImageResource(R.drawable.vvm_resumebutton_selector);
					views.downloadProgress.setEnabled(false);
				}
			});
		}
	};
	
	/**
	 * Created as a field, so it is bound to the thread that constructs the activity, the main
	 * thread; all posted view updates run there.
	 */
	Handler handler = new Handler();
	
	/**
	 * Loaded in onCreate and replaced by refreshMessage. Most methods read it without a null check
	 * and rely on onCreate having finished early when it is missing.
	 */
	MailMessage message = null;
	
	/**
	 * Built in onCreate after setContentView and null before that, which is why playPrevious and
	 * playNext check it.
	 */
	ShowMailViews views;
	FOM navigationBar;
	private View placeholderView;
	
	/**
	 * Caches the screen's views and wires their clicks. Its field initializers call findViewById
	 * before the constructor body runs, so it may only be constructed after setContentView.
	 */
	private class ShowMailViews {
		/**
		 * Set by confirmDelete so that onPause and the confirm handler can dismiss the prompt.
		 */
		public StyledAlertDialog dialog = null;
		public LinearLayout addressLayout = (LinearLayout) VVMShowMail.this.findViewById(R.id.ll_fromadrs);
		public TextView subjectView = (TextView)VVMShowMail.this.findViewById(R.id.subjectField);
		public ImageView favoriteIcon;
		
		public RelativeLayout downloadInfo;
		public ImageView cancelRestartButton;
		public ProgressBar downloadProgress;
		public TextView downloadText;
		public VVMMediaControl mediaControl;
		public LinearLayout imageContainer;
		public TextView imageContainerText;
		public ImageView fromIconView;
		public ProgressBar progressBar;

		/**
		 * The favorite icon toggles the flag, the cancel/restart button toggles the download, and
		 * the sender photo opens the address menu.
		 */
		public ShowMailViews() {
			favoriteIcon = (ImageView) VVMShowMail.this.findViewById(R.id.favIcon);
			favoriteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite();
				}
			});
			downloadInfo = (RelativeLayout) VVMShowMail.this.findViewById(R.id.vvm_showmail_downloadinfo);
			cancelRestartButton = (ImageView) VVMShowMail.this.findViewById(R.id.vvm_showmail_downloadinfo_cancelrestartbutton);
			cancelRestartButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					toggleDownload();
				}
			});
			downloadProgress = (ProgressBar) VVMShowMail.this.findViewById(R.id.vvm_showmail_downloadinfo_progressbar);
			downloadText = (TextView) VVMShowMail.this.findViewById(R.id.vvm_showmail_downloadinfo_text);
			mediaControl = (VVMMediaControl) VVMShowMail.this.findViewById(R.id.vvm_showmail_mediacontrol);
			imageContainer = (LinearLayout) VVMShowMail.this.findViewById(R.id.vvm_showmail_imagecontainer);
			imageContainerText = (TextView) VVMShowMail.this.findViewById(R.id.vvm_showmail_imagecontainer_text);
			fromIconView = (ImageView) VVMShowMail.this.findViewById(R.id.vvm_showmail_imagecontainer_fromicon);
			fromIconView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showAddressMenu();
				}
			});
			progressBar = (ProgressBar) VVMShowMail.this.findViewById(R.id.vvm_showmail_progressBar);
		}
	}
	
	/**
	 * Two passes: a message parsed under another parse version that still lacks body data is
	 * re-fetched with a fresh stream id and the method returns early; otherwise the older
	 * fully-loaded check below runs. Statuses 7 and 6 never trigger a fetch in either pass.
	 */
	private final void loadMessageIfNeeded() {
		// Short-circuiting means message.body.length() is evaluated only when parse versions
		// differ and the first group is false. Example: a different parse version, fullyLoaded
		// true, totalSize 5000, body length 1200 and status 3 give true. With sync disabled the
		// block is skipped and the second pass below runs.
		if (message.parseVersion != AppSettings.mailParseVersion
				&& ((!message.fullyLoaded && message.hasBody
				&& message.status != 7 && message.status != 6)
				|| (message.totalSize > message.body.length() && message.status != 7 && message.status != 6))) {
			if (AppSettings.syncEnabled) {
				views.progressBar.setVisibility(View.VISIBLE);
				views.downloadInfo.setVisibility(View.VISIBLE);
				views.mediaControl.setVisibility(View.GONE);
				
				// Takes the current global stream id and advances the counter, so the body task
				// and the fetch request share one number and the next caller gets a new one.
				int streamId = AppSettings.nextStreamId++;
				new MailBodyTask(streamId, message).execute(new Void[] {null});
					
				MailApp.sendRequest(new MessageFetchRequest(message, null, 0, streamId, true, false));
				
				return;
			}
		}
		
		// Second pass. With sync disabled, it broadcasts a reconnect request limited to the app
		// package and shows a toast. With sync enabled, it shows progress, stores status 9 before
		// sending, counts the load in MailService.pendingLoads and passes the MailService instance
		// to the request.
		if (!message.fullyLoaded && message.hasBody && message.status != 7 && message.status != 6) {
			if (!AppSettings.syncEnabled) {
				Intent reconnect = new Intent("at.meldalin.mobilemail.APP_SERVERRECONNECT");
				reconnect.setPackage(AppSettings.packageName);
				sendBroadcast(reconnect);					
				Toast.makeText(this, R.string.toast_noconnection_loadMsg, Toast.LENGTH_LONG).show();
			} else {
				views.progressBar.setVisibility(View.VISIBLE);
				views.downloadInfo.setVisibility(View.VISIBLE);
				views.mediaControl.setVisibility(View.GONE);
				
				message.status = 9;
				MailApp.getMailController().updateMessage(message);							
				
				MailService.getInstance().pendingLoads++;
				MailApp.sendRequest(new MessageFetchRequest(message, MailService.getInstance(), 0, -1, false, false));
			}
		} else if (!message.fullyLoaded && message.hasBody && (message.status == 7 || message.status == 6)) {
			// A never-loaded body on a message with status 7 or 6 only gets a toast; fully loaded
			// or body-less messages fall through without any action.
			Toast.makeText(this, R.string.showmail_oncreate_onalreadydeleted, Toast.LENGTH_SHORT).show();
		} 
	}

	/**
	 * Joins the locale's long date format and the user's time format with one space; the result is
	 * shown in the subject field.
	 */
	private String formatDateTime(long date) {
		String dateTime = DateFormat.getLongDateFormat(getApplicationContext()).format(Long.valueOf(date))
			+ " ";
		dateTime += DateFormat.getTimeFormat(getApplicationContext()).format(Long.valueOf(date));
		return dateTime;
	}
	
	/**
	 * Builds the single sender button: wrap-content size with 1 dp top and bottom margins, one
	 * line ellipsized at the end, text from displayName, and a click that opens the address menu.
	 */
	private Button createAddressButton() {		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.bottomMargin = BusinessLogic.dpToPx(1);
		layout.topMargin = BusinessLogic.dpToPx(1);

		Button btn = new Button(getApplicationContext());
		btn.setLayoutParams(layout);
		btn.setDrawingCacheEnabled(true);
		btn.setEllipsize(TextUtils.TruncateAt.END); 
		btn.setMaxLines(1);
		btn.setLines(1);
		btn.setBackgroundResource(R.drawable.button_showmail_adr_selector);
		btn.setTextAppearance(getApplicationContext(), R.style.button_showmail_adr);
		btn.setText(displayName);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAddressMenu();
			}
		});
		return btn;
	}
	
	/**
	 * Shows the number alone when the resolved name equals it, otherwise name and number on two
	 * lines. For example, displayName Home and number 5551234 give Home, a newline, then
	 * (5551234). TextUtils.equals also treats two nulls as equal.
	 */
	private String getAddressLabel() {
		String adrs = BusinessLogic.getSenderPhoneNumber(message);

		if (TextUtils.equals(displayName, adrs)) 
			return adrs;
		else 
			return (displayName + "\n(" + adrs + ")");
	}	
	
	/**
	 * Forces the download panel visible and the player hidden before setting the text and bar, so
	 * any progress call, including a reset to 0, hides the player.
	 */
	private void showDownloadProgress(int progress) {
		if (views.downloadInfo.getVisibility() == View.GONE)
			views.downloadInfo.setVisibility(View.VISIBLE);
		
		if (views.mediaControl.getVisibility() == View.VISIBLE)
			views.mediaControl.setVisibility(View.GONE);

		views.downloadText.setText(R.string.vvm_showmail_downloadinfo_ondownloading);
		views.downloadProgress.setProgress(progress);
	}
	
	/**
	 * Clears the icon when there is no message or favorites are disabled; otherwise picks the on
	 * or off selector.
	 */
	private void updateFavoriteIcon() {
		if (this.message == null || !app.core.AppSettings.isFavoritesEnabled()) 
			views.favoriteIcon.setImageBitmap(null);
		else {
			if (this.message.favorite)
				views.favoriteIcon.setImageResource(R.drawable.ic_mark_favorite_on_selector);
			else 
				views.favoriteIcon.setImageResource(R.drawable.ic_mark_favorite_off_selector);
		}
	}
	
	/**
	 * Removes old children first, so repeated refreshes leave exactly one address button.
	 */
	private void fillAddressLayout(LinearLayout ll) {
		ll.removeAllViews();
		ll.addView(createAddressButton());
	}
	
	/**
	 * Pairs from getAdjacentMessageIds, where -1 entries disable navigation in that direction.
	 * They stay at -1, -1 until updateNavigationButtons runs in onCreate.
	 */
	private int[] previousIds = {-1, -1};
	private int[] nextIds = {-1, -1};
	
	/**
	 * A bar button is enabled only when the array is non-null and both pair entries differ from
	 * -1; the options menu checks only the first entry.
	 */
	private void updateNavigationButtons() {
		previousIds = MailApp.getMailController().getAdjacentMessageIds(message, true, msgListType);
		nextIds = MailApp.getMailController().getAdjacentMessageIds(message, false, msgListType);
		
		if(previousIds != null && (previousIds[0] != -1 && previousIds[1] != -1)) {
			navigationBar.setPreviousButtonEnabled(true);
		} else {
			navigationBar.setPreviousButtonEnabled(false);
		}
		
		if(nextIds != null && (nextIds[0] != -1 && nextIds[1] != -1)) {
			navigationBar.setNextButtonEnabled(true);
		} else {
			navigationBar.setNextButtonEnabled(false);
		}
	}	
	
	private ImageView readMarker;
	
	/**
	 * Needs readMarker from onCreate and is skipped when there is no message.
	 */
	private void updateReadMarker() {
		if(message == null)
			return;

		if(message.unread)
			readMarker.setImageResource(R.drawable.messagelist_isunread_marker);
		else
			readMarker.setImageResource(R.drawable.messagelist_isread_marker);
	}
	
	/**
	 * If the message is gone from the controller, the field keeps the previous message and the
	 * screen keeps its old views.
	 */
	private void refreshMessage() {
		MailMessage refreshed = MailApp.getMailController().getMessage(messageId);
		
		if (refreshed == null)
			return;
		
		message = refreshed;
		
		// The name lookup takes contact id, address, phone number and message id; its result feeds
		// the button, the label and the dialogs.
		displayName = BusinessLogic.resolveSenderName(message.senderId, message.senderAddress, BusinessLogic.getSenderPhoneNumber(message), message.id, true);	
		
		fillAddressLayout(views.addressLayout);
		views.imageContainerText.setText(getAddressLabel());	
		views.subjectView.setText(formatDateTime(message.date));
		updateFavoriteIcon();
	
		
		// The corner value for the photo comes from an integer resource; without a contact photo,
		// the anonymous voice icon is shown.
		Bitmap contactPhoto = MethodAccessorNewApi.getContactPhoto(message.senderId, message.senderAddress, MailApp.appContext.getResources().getInteger(R.integer.vvm_showmail_fromicon_corners));
		
		if (contactPhoto == null) 
			views.fromIconView.setImageResource(R.drawable.ic_voice_anonymous);
		else  
			views.fromIconView.setImageBitmap(contactPhoto);
		
		// Re-evaluates the attachment on every refresh, so a refresh after a finished download
		// switches to the player.
		loadAttachment();		
	}	

	private void callSender() {		
		if (this.message != null && BusinessLogic.getSenderPhoneNumber(this.message) != null) {
			BusinessLogic.dialNumber(getApplicationContext(), BusinessLogic.getSenderPhoneNumber(this.message));
		}
	}
	
	/**
	 * With status 1, a click cancels the cached task if one exists and otherwise does nothing. Any
	 * other status re-runs loadAttachment, which plays a finished file or starts a new download.
	 */
	private void toggleDownload() {	
		if (attachment == null)
			return;
		
		if (MailApp.getMailController().getDownloadStatus(attachment.id) == 1) {
			DownloadTask dlTask = app.core.AppSettings.drawableCache.get(attachment.id);
			
			if (dlTask != null)
				dlTask.cancelDownload();
		} else 
			loadAttachment();
	}
	
	/**
	 * Flips the flagged state, then refreshMessage reloads the message from the controller so the
	 * icon reflects the stored value; loadAttachment also runs again.
	 */
	private void toggleFavorite() {
		if (message.favorite)
			BusinessLogic.setFlagged(message, false);
		else 
			BusinessLogic.setFlagged(message, true);
		
		refreshMessage();
	}
	
	/**
	 * The eight listed list types remove the message from the local list through the controller;
	 * every other type marks it for deletion by local id. Either way the dialog is dismissed and
	 * the screen finishes.
	 */
	private void confirmDelete() {
		
		if (msgListType == 4 
			|| msgListType == 7 
			|| msgListType == 5
			|| msgListType == 6
			|| msgListType == 12
			|| msgListType == 14
			|| msgListType == 11
			|| msgListType == 13
		) {
			// Shadows the message field, so the click handlers use VVMShowMail.this.message for
			// the id.
			String message = getResources().getQuantityString(R.plurals.vvm_dialog_remove_voicemail_fromlist,1, displayName);			
			
			views.dialog = new StyledAlertDialog(this, message, R.string.dialog_yes, R.string.dialog_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id[] = {VVMShowMail.this.message.id};
					MailApp.getMailController().removeMessages(id);	
					views.dialog.dismiss();
					finish();
				}
			}, null);
		} else {
			String message = getResources().getQuantityString(R.plurals.vvm_dialog_delete_voicemail,1, displayName);		
			
			views.dialog = new StyledAlertDialog(this, message, R.string.dialog_yes, R.string.dialog_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Vector<Integer> ids = new Vector<Integer>(1);
					ids.add(VVMShowMail.this.message.id);			
					BusinessLogic.markDeletionByLocalIds(ids, VVMShowMail.this);
					
					views.dialog.dismiss();
					finish();
				}
			}, null);			
		}
	}
	
	/**
	 * Passes only the message id, and returns before starting the composer when there is no
	 * message.
	 */
	private void forwardMessage() {
		Intent intent = new Intent(VVMShowMail.this, ComposeMail.class);
		if (this.message == null)
			return;
		
		intent.putExtra("forwardInlineVVMMsgID", this.message.id);			
		startActivity(intent);		
	}
	
	/**
	 * Dispatches first, then restarts the navigation bar's fade timer on every touch; the null
	 * check covers a bar that onCreate never assigned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){	
		boolean ret =super.dispatchTouchEvent(ev);
		if(navigationBar !=null){
			navigationBar.restartFadeTimer();
			
		}
		return ret;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vvm_showmail);
		
		// Intent extras take precedence, and saved state is read only when the intent carries
		// none. A missing msglistType extra reads as 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			messageId = extras.getInt("messageID", -1);
			accountName = extras.getString("accountName");
			msgListType = extras.getInt("msglistType");
		} else if (savedInstanceState != null) {
			messageId = savedInstanceState.getInt("lastmsgID", -1);
			msgListType = savedInstanceState.getInt("msglistType");
			accountName = savedInstanceState.getString("lastAccountName");
		}
		
		// With no id at all, the screen closes and goes to the main screen; an id whose message is
		// gone only finishes.
		if(messageId == -1) {
			finish();
			BusinessLogic.openMainScreen(this, null);
			return;
		}
		
		message = MailApp.getMailController().getMessage(messageId);
		if (message == null) {
			finish();
			return;
		}
		
		readMarker = (ImageView)findViewById(R.id.isReadMarker);
		updateReadMarker();
		
		// An unread message gets the same setMailRead call toggleRead makes for an unread one,
		// unless its status is 7; the marker above was drawn from the state before this call.
		if (message.unread && message.status != 7)
			BusinessLogic.setMailRead(message, false);
		
		navigationBar = (FOM) findViewById(R.id.fom);
		navigationBar.configure(7,this);

		placeholderView = findViewById(R.id.placeholderFom);
		// Landscape or quick links hides both the bar and its placeholder; onResume then passes
		// both to updateFomVisibility.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || app.core.AppSettings.isUseQuickLinks()) {
			navigationBar.setVisibility(View.GONE);
			placeholderView.setVisibility(View.GONE);		
		}
		
		CompoundHeaderView chv = (CompoundHeaderView)findViewById(R.id.headerView);
		if(accountName != null)
			chv.setHeaderLabel(accountName);			
		else
			chv.setHeaderLabel(MailApp.getMailController().getAccountName(message.accountId));
		chv.setActivityCallback(this);
		
		SpeechbubbledLine view = (SpeechbubbledLine)findViewById(R.id.vvm_showmail_speechbubbledline);
		int color = getResources().getColor(R.color.vvm_showmail_speechbubbledline_stroke);
		int fill = getResources().getColor(R.color.vvm_showmail_speechbubbledline_fill);
		view.configure(getResources().getInteger(R.integer.vvm_showmail_speechbubbledline_viewheight), getResources().getInteger(R.integer.vvm_showmail_speechbubbledline_bubblewidth), getResources().getInteger(R.integer.vvm_showmail_speechbubbledline_lineheight), color, fill, true);
		
		// Must come after setContentView and before onResume, which reaches views through
		// loadMessageIfNeeded and refreshMessage.
		views = new ShowMailViews();
		
		// Fills previousIds and nextIds, which playPrevious, playNext and the menu read later.
		updateNavigationButtons();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match the savedInstanceState branch of onCreate.
		outState.putInt("lastmsgID", messageId);
		outState.putInt("msglistType", msgListType);
		outState.putString("lastAccountName", accountName);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		BusinessLogic.updateFomVisibility(navigationBar, placeholderView);
		
		// One receiver is registered for five actions. The new-mails filter gets priority 15 so
		// that, for an ordered broadcast, it runs before lower-priority receivers and can abort
		// it.
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_MAILBODY"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_ATTLOADED"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));
		registerReceiver(receiver, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED"));
		
		IntentFilter intf = new IntentFilter("at.meldalin.mobilemail.SERVICE_NEWMAILS");
		intf.setPriority(15);
		registerReceiver(receiver, intf);
		
		// Publishes the shown message in static fields of BaseActivity.
		BaseActivity.currentAccountId = message.accountId;
		BaseActivity.currentFolderId = message.folderId;
		BaseActivity.currentMessageId = message.id;
		
		// The fetch check runs before refreshMessage, which then redraws from the controller and
		// runs loadAttachment.
		loadMessageIfNeeded();

		refreshMessage();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// One unregisterReceiver call drops the receiver from all five filters; a failure is only
		// logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Logger.d("unregisterReceiver " + e);
		}
		
		if (views.dialog != null)
			views.dialog.dismiss();
		
		app.core.AppSettings.viewCache.release();
	}
	
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vvm_showmail_menu, menu);

		// hide the mark-read item for these list types
		if (msgListType == 5
				|| msgListType == 7
				|| msgListType == 4
				|| msgListType == 6
				|| msgListType == 12
				|| msgListType == 14
				|| msgListType == 11
				|| msgListType == 13)
			menu.findItem(R.id.menu_vvm_showmail_markread).setVisible(false);
		
		return true;
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);	
		if (item.getItemId() == R.id.menu_vvm_showmail_callback)
			showAddressMenu();

		else if (item.getItemId() == R.id.menu_vvm_showmail_delete) 
			confirmDelete();
			
		else if (item.getItemId() == R.id.menu_vvm_showmail_next) 
			playNext();
		
		else if (item.getItemId() == R.id.menu_vvm_showmail_previous) 
			playPrevious();
		else if (item.getItemId() == R.id.menu_vvm_showmail_markread)
			toggleRead();
		else if (item.getItemId() == R.id.menu_vvm_showmail_forward) 
			forwardMessage();
		
		// Every item is reported as handled, including ids not listed above.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item1 = menu.findItem(R.id.menu_vvm_showmail_callback);
		MenuItem item2 = menu.findItem(R.id.menu_vvm_showmail_delete);
		MenuItem item3 = menu.findItem(R.id.menu_vvm_showmail_previous);
		MenuItem item4 = menu.findItem(R.id.menu_vvm_showmail_next);	
		MenuItem item5 = menu.findItem(R.id.menu_vvm_showmail_markread);
		// Title and icon follow the current unread flag, so they stay correct after toggleRead
		// without rebuilding the menu.
		if(message.unread) {
			item5.setTitle(R.string.menu_vvm_showmail_markread);
			item5.setIcon(R.drawable.ic_menu_read);
		} else {
			item5.setTitle(R.string.menu_vvm_showmail_markunread);
			item5.setIcon(R.drawable.ic_menu_unread);
		}
		
		MenuItem item6 = menu.findItem(R.id.menu_vvm_showmail_forward);
		
		// Forward follows forwardEnabled from the last loadAttachment.
		if (!forwardEnabled)
			item6.setEnabled(false);
		else 
			item6.setEnabled(true);
		
		// With quick links in portrait, the call, delete and navigation items are hidden;
		// otherwise previous and next are enabled from the first entry of each id pair.
		if(app.core.AppSettings.isUseQuickLinks() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			item1.setVisible(false);
			item2.setVisible(false);
			item3.setVisible(false);
			item4.setVisible(false);
		} else {
			item1.setVisible(true);
			item2.setVisible(true);
			item3.setVisible(true);
			item4.setVisible(true);			
			item3.setEnabled(previousIds[0] == -1 ? false : true);
			item4.setEnabled(nextIds[0] == -1 ? false : true);			
		}		

		// Applied after the block above, so list types 6 and 13 never show delete.
		if (msgListType == 6 || msgListType == 13)
			item2.setVisible(false);

		return true;
	}	
	
	@Override
	public void onOptionsButtonClicked(int menuId) {
		switch (menuId) {
			case 8:
				playPrevious();
				break;
			case 9:
				playNext();
				break;
			case 7:
				confirmDelete();
				break;
			case 10:
				callSender();
		}
	}	
	
	/**
	 * Builds a contact action list for the sender's phone number; without a number nothing opens.
	 * The order is action 0 first, then either 2 (plus 5 when an e-mail is found and no sync is
	 * pending) or 3 and 4 for an unknown number, and finally 1.
	 */
	public void showAddressMenu() {	
		
		String number = BusinessLogic.getSenderPhoneNumber(message);
		if(number == null)
			return;
		
		final ContactActionAdapter adapter = new ContactActionAdapter(getApplicationContext());
		
		adapter.addAction(0);

		// contact exists?
		boolean contactExists = MethodAccessorNewApi.hasContactByPhone(number);

		if (contactExists) {
			adapter.addAction(2);
			if (MethodAccessorNewApi.hasEmailByLookup(message.senderId, message.senderAddress) && !AppSettings.pendingSync)
				adapter.addAction(5);
		} else {
			adapter.addAction(3);
			adapter.addAction(4);
		}

		adapter.addAction(1);

		// create the builder
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(displayName);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				// Positions shift with the list built above, so the clicked position is mapped to
				// its action type. For example, a known contact with e-mail lists 0, 2, 5, 1, and
				// position 2 runs pickAddressAndCompose.
				int actionId = adapter.actions.elementAt(which).actionType;
				switch (actionId) { 
					case 1:
						smsSender();
						break;
					case 2:
						openContact();
						break;
					case 4:
						openAddressBook();
						break;
					case 5:
						pickAddressAndCompose();
						break;
					case 3:
						openContactEditor();
						break;
					case 0:
						callSender();
						break;		
				}
			}
		});
		
		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens the phone contact for the sender's number. openAddressBook builds the same intent, and
	 * openContactEditor differs only by passing true.
	 */
	private void openContact() {
		Intent openContactIntent = MethodAccessorNewApi.newPhoneContactIntent(BusinessLogic.getSenderPhoneNumber(message), null, false);
		startActivity(openContactIntent);
	}

	private void openAddressBook() {
		Intent addToExistingContactIntent = MethodAccessorNewApi.newPhoneContactIntent(BusinessLogic.getSenderPhoneNumber(message), null, false);
		startActivity(addToExistingContactIntent);
	}

	private void openContactEditor() {
		Intent createNewContactIntent = MethodAccessorNewApi.newPhoneContactIntent(BusinessLogic.getSenderPhoneNumber(message), null, true);
		startActivity(createNewContactIntent);
	}
	
	/**
	 * Account deletion shows a notice, and every action is passed to showMailSentConfirmation. New
	 * mails are handled and return early. Other actions compare the message id against the
	 * messageID, removedMessage and failedMessage extras and post view changes to handler.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			int folderId = intent.getIntExtra("folderID", -1);			
			
			if (action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED"))
					BusinessLogic.showAccountDeleted(getApplicationContext(), intent);				
			
			BusinessLogic.showMailSentConfirmation(VVMShowMail.this, intent);
			
			if (action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")) {
				// New flags are cleared on a background thread, and the broadcast aborted, only
				// when the single new message in the account is this one; otherwise the broadcast
				// continues to other receivers.
				if(folderId == message.folderId) {
					int[] msgids = MailApp.getMailController().getMessageIds("isnew", message.accountId);
					if (msgids != null && msgids.length == 1 && msgids[0] == message.id) {
						(new Thread() {
							@Override
							public void run() {
						        MailApp.getMailController().clearNewFlags(message.folderId);
							}
						}).start();
						
						abortBroadcast();
					}
				}
				
				return;
			}
			
			int messageId = intent.getIntExtra("messageID", -1);
			int messageRemoved = intent.getIntExtra("removedMessage", -1);
			int messageFailed = intent.getIntExtra("failedMessage", -1);
				
			// A matching messageID refreshes from the controller and hides progress.
			if (message.id == messageId) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {						
						refreshMessage();
						views.progressBar.setVisibility(View.GONE);
					}
				});
			} else if (message.id == messageRemoved && message.status != 7) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {						
						Toast.makeText(getApplicationContext(), R.string.vvm_toast_voicemailremoved, Toast.LENGTH_LONG).show();
						views.progressBar.setVisibility(View.GONE);
					}
				});
				
				// Removal of a message whose status is not 7 closes the screen immediately while
				// the toast is still queued; with status 7, removal only shows the toast and the
				// screen stays open.
				finish();			
			} else if (message.id == messageRemoved && message.status == 7) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {						
						Toast.makeText(getApplicationContext(), R.string.vvm_toast_voicemailremoved, Toast.LENGTH_LONG).show();
						views.progressBar.setVisibility(View.GONE);
					}
				});
			} else if (message.id == messageFailed) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {						
						Toast.makeText(getApplicationContext(), R.string.vvm_toast_voicemailloadingerror, Toast.LENGTH_LONG).show();
						views.progressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	};
}
