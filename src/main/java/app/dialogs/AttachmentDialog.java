package app.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ShowMail;

import app.asynctask.DownloadTask;
import app.core.AppSettings;
import app.core.Attachment2;
import app.core.BusinessLogic;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog for one attachment of the shown mail. An attachment that is not on the device yet is
 * downloaded (or a running download is taken over) with its progress shown; a downloaded one can
 * be opened in another app. The constructor shows the dialog.
 */
public class AttachmentDialog extends Dialog implements DownloadTask.DownloadListener {
	private Attachment2 attachment;
	private long accountId;
	private ShowMail showMail;
	private DownloadTask downloadTask;
	private TextView statusView;
	private ProgressBar progressBar;
	private Button openButton;
	private Button cancelDownloadButton;
	// Download callbacks may arrive off the UI thread, so every view change is posted here.
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * accountId is narrowed to int for the DownloadTask.
	 */
	public AttachmentDialog(Context context, long accountId, Attachment2 attachment, int mailId, ArrayList<Attachment2> attachments, ShowMail showMail) {
		super(context);
		this.accountId = accountId;
		this.attachment = attachment;
		this.showMail = showMail;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attachmentdialog);

		((TextView) findViewById(R.id.attdiag_filename)).setText(attachment.fileName);
		statusView = (TextView) findViewById(R.id.attdiag_status);
		progressBar = (ProgressBar) findViewById(R.id.attdiag_progress);
		openButton = (Button) findViewById(R.id.attdiag_open);
		cancelDownloadButton = (Button) findViewById(R.id.attdiag_canceldownload);

		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAttachment();
			}
		});
		cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This stops the download itself, not just the dialog; dismiss then detaches the
				// listener.
				if (downloadTask != null)
					downloadTask.cancelDownload();
				dismiss();
			}
		});

		File file = getFile();
		// An empty file, or one whose download status is 1, is not opened; it goes down the
		// download path instead.
		if (file.exists() && file.length() > 0 && MailApp.getMailController().getDownloadStatus(attachment.id) != 1) {
			showDone();
		} else {
			// A download already running for this attachment is taken over instead of starting a
			// second one.
			downloadTask = AppSettings.drawableCache.get(attachment.id);
			if (downloadTask != null) {
				// The listener is switched to this dialog first. Then start and the current
				// progress are replayed, so the views match the running download at once.
				downloadTask.setListener(this);
				onStart(attachment.id);
				onProgress(downloadTask.getProgress());
			} else {
				downloadTask = new DownloadTask((int) accountId, mailId, attachment, this, true);
				downloadTask.execute();
			}
		}

		// The dialog is shown only after its state is set, so it never appears with the wrong
		// buttons.
		show();
	}

	private File getFile() {
		return new File(BusinessLogic.getAttachmentPath(accountId, attachment.fileName));
	}

	private void openAttachment() {
		File file = getFile();
		Uri uri;
		// From Android 7 on, file Uris cannot be passed to other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			uri = FileProvider.getUriForFile(getContext(), "at.meldalin.mobilemail.provider", file);
		else
			uri = Uri.fromFile(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, attachment.mimeType);
		// The read grant lets the other app open the content Uri. NEW_TASK is needed because the
		// dialog's context need not be an Activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
			// The dialog closes only when an app took the intent; otherwise it stays open under
			// the toast.
			dismiss();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.attachmentdialog_noapp, Toast.LENGTH_LONG).show();
		}
	}

	private void showDone() {
		progressBar.setVisibility(View.GONE);
		cancelDownloadButton.setVisibility(View.GONE);
		// Once the download is done, the status line shows the size.
		statusView.setText(attachment.sizeText);
		openButton.setEnabled(true);
	}

	/**
	 * The download goes on in the background with its notification; only this dialog stops
	 * listening.
	 */
	@Override
	public void dismiss() {
		if (downloadTask != null)
			downloadTask.setListener(null);
		super.dismiss();
	}

	@Override
	public void onStart(int attachmentId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				openButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				cancelDownloadButton.setVisibility(View.VISIBLE);
				statusView.setText(R.string.attachmentdialog_downloading);
			}
		});
	}

	@Override
	public void onProgress(final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});
	}

	@Override
	public void onError(int error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				cancelDownloadButton.setVisibility(View.GONE);
				// The open button stays disabled, since no usable file is there.
				statusView.setText(R.string.label_download_failed);
			}
		});
	}

	@Override
	public void onFinish(int attachmentId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showDone();
				// The rows are rebuilt so the downloaded file shows its thumbnail.
				if (showMail != null)
					showMail.refreshAttachments();
			}
		});
	}

	@Override
	public void onCancel(int attachmentId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog may already be closed, for example by the cancel button, when this
				// runs.
				if (isShowing())
					dismiss();
			}
		});
	}
}
