/*
 * Downloads one mail attachment into the account's cache directory and reports progress to a
 * listener and, optionally, to an ongoing notification. The constructor takes a stream id and
 * builds the request. onPreExecute marks the download as running and starts a one-second tick on
 * the handler. doInBackground opens the target file, registers a stream callback under the same
 * id, and then sends the request. The callback writes chunks and counts them in bytesDownloaded,
 * which each tick turns into a progress update. Completion, cancel and failure each stop the tick
 * by removing its messages, or on completion and cancel by nulling the handler, and reset or
 * finalise the stored download status.
 */
package app.asynctask;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ShowMail;

import app.core.Attachment2;
import app.core.BusinessLogic;
import app.net2.StreamCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import app.request.AttachmentDownloadRequest;
import app.settings.AppSettings;
import app.settings.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask <Void, Void, Void> {

	// How many bytes have been downloaded?
	private int bytesDownloaded = 0;
	private int requestId;
	private AttachmentDownloadRequest request;
	private boolean finished = false;
	private boolean firstChunkSent = false;	

	private Attachment2 attachment;
	private DownloadListener listener;

	private int progress = 0;
	private int accountId;
	private boolean hideFromMedia = false;
	private boolean showNotifications = false;
	private Notification notification;
	private PendingIntent contentIntent;
	private NotificationManagerCompat notificationHelper;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the task. Message
	 * 0 is the periodic tick, 1 is a general failure and 2 is a failure to create the local file.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler () {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Failure messages show a short toast and then call failDownload with -1, which
			// suppresses its own toast. They return without re-arming the tick.
			if (msg.what == 2) {
				Toast.makeText(MailApp.appContext, R.string.label_download_failed_sdcard, Toast.LENGTH_SHORT).show();
				failDownload(-1);
				return;
			}
			else if(msg.what == 1) {
				Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_SHORT).show();
				failDownload(-1);
				return;
			}
			// If the current progress has advanced!
			if(bytesDownloaded > 0 && bytesDownloaded != attachment.size)
				publishProgress();
			
			// The tick re-arms itself every second until the handler field is nulled by onComplete
			// or cancelDownload.
			if (handler != null)
				handler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	public DownloadTask(int accountId, long mailId, Attachment2 att, DownloadListener listener, boolean notify) {
		super();
		this.attachment = att;
		this.accountId = accountId;
		this.listener = listener;
		this.showNotifications = notify;

		// Post-increment gives this task the current shared counter value and advances it. The
		// same id is used for callback registration, the request and cancellation.
		requestId = AppSettings.nextStreamId++;
		// Sent from doInBackground once the stream callback is registered
		request = new AttachmentDownloadRequest(mailId, accountId, att.index, requestId, listener, this);
	}
	
	/**
	 * Both paths are canonicalised, so "..", "." and symlinks are resolved before comparing. A
	 * separator is appended to the base so that a sibling such as "/cache/acc2/x" does not match
	 * base "/cache/acc". A canonicalisation error counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Guards the deletes in cancelDownload and failDownload: a null name, or one resolving outside
	 * the account cache directory, such as "../x", skips the delete.
	 */
	private boolean hasLocalFileName() {
		File cacheDir = new File(BusinessLogic.getCachePathForAccount(accountId));
		return attachment.fileName != null && isInsideDirectory(cacheDir, new File(cacheDir, attachment.fileName));
	}

	/**
	 * createNewFile leaves an existing .nomedia file untouched. Nothing is created if the cache
	 * directory does not exist.
	 */
	private void addNoMediaFile() {
		File parentDir = new File(BusinessLogic.getCachePathForAccount(accountId));
		if(parentDir.exists()) {
			File tempFile = new File(parentDir, ".nomedia");
			try {
				tempFile.createNewFile();
			}
			catch (IOException e) {
				Logger.d("addDotNomediaFile  " + e);
			}
		}
	}
	
	private void showDownloadNotification() {
		Intent nIntent = new Intent(MailApp.appContext, ShowMail.class);
		// Setting the action to the current time makes each Intent differ under
		// Intent.filterEquals, so request code 0 does not reuse an earlier pending intent with old
		// extras.
		nIntent.setAction(Long.toString(System.currentTimeMillis()));
		nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nIntent.putExtra("messageID", attachment.messageId);
		nIntent.putExtra("attachmentID", attachment.id);

		contentIntent = PendingIntent.getActivity(MailApp.appContext, 0, nIntent, PendingIntent.FLAG_MUTABLE);
		
		NotificationCompat.Builder bld = new NotificationCompat.Builder(MailApp.appContext, "ch_down");
		bld.setSound(null);
		notification = bld.setSmallIcon(R.drawable.ic_action_download)
				.setTicker(MailApp.appContext.getResources().getString(R.string.label_download_start) + " " + attachment.fileName)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(MailApp.appContext.getResources().getString(R.string.label_download_title))
				.setContentText(MailApp.appContext.getResources().getString(R.string.label_download_start) + " " + attachment.fileName)
				.setContentIntent(contentIntent).build();
		// The ongoing flag keeps the progress notification from being swiped away. The
		// notification id is attachment.id + 4, for example 11 for id 7, and the same offset is
		// used when updating and cancelling it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationHelper.notify(attachment.id + 4, notification);
	}

	public static interface DownloadListener {
		public void onStart(int attachmentId);

		public void onProgress(int progress);
		
		public void onError(int error);
		
		public void onFinish(int attachmentId);
		
		public void onCancel(int attachmentId);
	}

	/**
	 * Nulling the handler stops the tick and makes a not-yet-started doInBackground return
	 * immediately.
	 */
	public void cancelDownload() {
		if (handler != null) {
			handler.removeMessages(0);
			handler = null;
		}
		MailApp.netIo.cancel(this.requestId);
		
		if (showNotifications)
			notificationHelper.cancel(attachment.id + 4);

		// Reset the attachment's state
		MailApp.getMailController().setDownloadStatus(attachment.id, 0);
		// If we had downloaded something, delete it
		if (hasLocalFileName()) {
			File f = new File(BusinessLogic.getAttachmentPath(accountId, attachment.fileName));
			if(f.exists())
				f.delete();
		}
		app.core.AppSettings.drawableCache.remove(attachment.id);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Registers this running task under the attachment id. The entry is removed again in
		// onComplete and cancelDownload.
		app.core.AppSettings.drawableCache.put(attachment.id, this);
		MailApp.getMailController().setDownloadStatus(attachment.id, 1);

		if (listener != null)
			listener.onStart(attachment.id);

		if (showNotifications) {
			notificationHelper = NotificationManagerCompat.from(MailApp.appContext);
			showDownloadNotification();
		}
		// Start the periodic progress updates
		if (handler != null)
			handler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// Returns early when the download was cancelled before this ran (handler already null) or
		// when no connection exists.
		if (handler == null || MailApp.netIo == null)
			return null;

		try {
			File f = null;
			OutputStream os = null;
			try {
				File tempFile = new File(BusinessLogic.getCachePathForAccount(accountId));
				if(!tempFile.exists())
					tempFile.mkdirs();
				f = new File(tempFile, attachment.fileName);
				// Rejects file names that escape the cache directory before anything is deleted or
				// created there.
				if (!isInsideDirectory(tempFile, f))
					throw new IOException("Invalid attachment file name: " + attachment.fileName);
				// Removes any earlier copy so the download starts from an empty file.
				if(f.exists())
					f.delete();
				f.createNewFile();
				os = new FileOutputStream(f);
			} catch (Exception e) {
				Logger.error("", e);
				// Drops pending ticks and queues message 2, whose handling on the handler's thread
				// shows the storage toast and fails the download.
				handler.removeMessages(0);
				handler.sendEmptyMessage(2);
				return null;
			}
			
			final OutputStream output = os;
			// Download the file
			MailApp.netIo.registerCallback(new StreamCallback() {

				// Returns len after a successful write and 0 when the write throws.
				public int onData(byte[] data, int offset, int len) {
					try {

						output.write(data, offset, len);
						bytesDownloaded += len;
						// Sends one immediate tick on the first chunk, so progress appears without
						// waiting for the next one-second tick.
						if (!firstChunkSent && handler != null) {
							handler.sendEmptyMessage(0);
							firstChunkSent = true;
						}

					} catch (IOException e) {
						Logger.d(e.toString());
						return 0;
					}
					return len;
				}

				public void onError(int arg0) {

					Logger.d("downloadtask - error");
					// Something went wrong!
					failDownload(-1);
					if(listener != null)
						listener.onError(attachment.id);
				}

				// The stored status becomes 2 and finished is set before publishProgress. This way
				// the final update shows the done notification and reports 100 to the listener.
				public void onComplete() {
					try {
						output.close();
						MailApp.getMailController().setDownloadStatus(attachment.id, 2);
						finished = true;
						handler.removeMessages(0);
						// Nulling the handler stops the tick for good. It also makes the tick's
						// own check skip the final progress event, which publishProgress above
						// delivers instead.
						handler = null;
						if (hideFromMedia)
							addNoMediaFile();

						publishProgress();
						if(listener != null)
							listener.onFinish(attachment.id);
						app.core.AppSettings.drawableCache.remove(attachment.id);
					} catch (IOException e) {
						Logger.d(e.toString());
					}
				}

				public void cancel() {

					Logger.d("downloadtask - cancel");
					cancelDownload();

					if(listener != null)
						listener.onCancel(attachment.id);
				}
				
				public void onLocalCancel() {
					Logger.d("downloadtask - localcancel");
					if(listener != null)
						listener.onCancel(attachment.id);
				}
				
			}, requestId);
			// Register in service
			MailApp.sendRequest(request);

		} catch (Exception e) {
			Logger.error("Error: ", e);

			handler.removeMessages(0);
			handler.sendEmptyMessage(1);
		}


		return null;
	}
	
	/**
	 * Resets the stored status to 0, deletes any partial file, removes the notification and calls
	 * listener.onError. Any status other than 100 or -1 additionally posts a long failure toast
	 * through the handler.
	 */
	public final void failDownload(int status) {

		handler.removeMessages(0);
		MailApp.getMailController().setDownloadStatus(attachment.id, 0);
		// If we had downloaded something, delete it
		if (hasLocalFileName()) {
			File f = new File(BusinessLogic.getAttachmentPath(accountId, attachment.fileName));
			if(f.exists())
				f.delete();
		}
		if (showNotifications)
			notificationHelper.cancel(attachment.id + 4);
		Logger.d("Downloadtask - onError");
		if(listener != null)
			listener.onError(attachment.id);
		if(status != 100 && status != -1) {
			handler.post(new Runnable() {
				public void run() {
					switch(status) {
						case 205:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 206:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 207:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 208:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 221:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 222:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						case 223:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(MailApp.appContext, R.string.label_download_failed, Toast.LENGTH_LONG).show();

					}
				}
			});
		}
	}

	protected void onProgressUpdate(Void ... ignore) {
		super.onProgressUpdate(ignore);
		// The ratio is done in double before scaling. For example, 512000 of 1024000 bytes gives
		// 0.5 and progress 50. With a size of 0 the ratio is NaN or infinite, which the int cast
		// turns into 0 or Integer.MAX_VALUE.
		double a = (double) bytesDownloaded;
		double b = (double) attachment.size;
		double res = a / b;
		progress = (int) (res * 100);
		
	
		if (showNotifications) {
			if (finished) {
				NotificationCompat.Builder bld = new NotificationCompat.Builder(MailApp.appContext, "ch_down");
				bld.setSound(null);
				notification = bld.setSmallIcon(R.drawable.ic_action_download)
				                          .setTicker(MailApp.appContext.getResources().getString(R.string.label_download_start) + " " + attachment.fileName)
				                          .setWhen(System.currentTimeMillis())
				                          .setContentTitle(attachment.fileName)
				                          .setContentText(MailApp.appContext.getResources().getString(R.string.label_download_done))
				                          .setContentIntent(contentIntent).build();
				 // Assigning the flags replaces the ongoing flag with auto-cancel, so tapping the
				 // done notification dismisses it.
				 notification.flags = Notification.FLAG_AUTO_CANCEL;
			} else {
				NotificationCompat.Builder bld = new NotificationCompat.Builder(MailApp.appContext, "ch_down");
				bld.setSound(null);
				notification = bld.setSmallIcon(R.drawable.ic_action_download)
						.setTicker(MailApp.appContext.getResources().getString(R.string.label_download_start) + " " + attachment.fileName)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(attachment.fileName)
						.setContentText(bytesDownloaded / 1024 + " kB / " + attachment.size / 1024L + " kB " + progress + "%")
						.setContentIntent(contentIntent).build();
				notification.flags = Notification.FLAG_ONGOING_EVENT;
			}
			notificationHelper.notify(attachment.id + 4, notification);
		}
		
		if(listener != null)
			listener.onProgress(finished ? 100 : progress);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void setHideFromMedia(boolean hideFromMedia) {
		this.hideFromMedia = hideFromMedia;
	}

}
