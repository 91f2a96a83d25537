/*
 * Uploads mail attachments in the background and shows their progress in an ongoing notification.
 * onStartCommand pulls a batch of attachments from AppSettings.drainEvents, posts the notification
 * and enqueues each attachment. Up to ten uploads run at once in the uploaders array, and each one
 * reported through onUploadStatus frees its slot and starts the next queued attachment. A
 * self-rescheduling handler refreshes the notification text once a second from the byte counters.
 * Successful uploads wait in finishedUploads until onPushReceived gets a matching push, which
 * moves the message to its final folder and stops the service once nothing is left.
 */
package at.meldalin.mobilemail.net;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.SparseArray;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.notification.MailService;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.util.Vector;

import app.settings.AppSettings;
import app.settings.Logger;

import app.core.ImageData;
import app.core.Attachment2;
import app.core.FileHelper;
import app.core.MailMessage;

import app.request.NotifyRequest;

import app.net2.BigObjectUploader;
import app.net2.UploadListener;

public class UploadService extends Service implements UploadListener {

    /**
     * Static reference set in onCreate and cleared in onDestroy, so other code can reach the
     * running service, for example to call onPushReceived or cancelUpload. It is null while no
     * instance exists.
     */
    public static UploadService instance;

    /**
     * Fixed slot table of MAX_PARALLEL_ATTS entries in which a null entry is free; each attachment
     * records its index in att.slot so onUploadStatus can clear it.
     */
    private BigObjectUploader[] uploaders;

    /**
     * Attachments waiting for a free slot; startUpload removes the attachment it starts and puts
     * it back at the end if no slot is found.
     */
    private Vector<Attachment2> pendingQueue;

    private int uploadCount = 0;

    /**
     * Uploads started and not yet reported through onUploadStatus; it caps new starts at
     * MAX_PARALLEL_ATTS, and reaching zero after a success marks the batch as uploaded.
     */
    private int activeCount = 0;

    private int failedCount = 0;

    private NotificationManagerCompat notifier;

    /**
     * Sum of att.size over every enqueued attachment; together with sentBytes and the live
     * uploader counts it drives the percentage in getStatusText.
     */
    private long totalBytes = 0;

    /**
     * Full att.size of each upload that has ended with any status other than 4, whether it
     * succeeded or not.
     */
    private long sentBytes = 0;

    /**
     * Successful uploads keyed by att.downloadStatus, waiting for the push whose req.status
     * carries the same key in onPushReceived.
     */
    private SparseArray<Attachment2> finishedUploads = new SparseArray<Attachment2>();

    private Notification notification;

    private PendingIntent contentIntent;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once sent plus in-flight bytes reach totalBytes there is no progress left to show,
            // so the loop stops and the notification is cancelled rather than left at 100%.
            if (getStatusText(NOTIFICATIONSTATUSCODE_DONTCARE).equals(getString(R.string.upload_finishing))) {
                handler.removeMessages(0);
                notifier.cancel(3);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MailApp.appContext, "ch_upl");

                builder.setSound(null);

                notification = builder.setSmallIcon(R.drawable.ic_loading_attachment)
                        .setTicker(getResources().getString(R.string.label_upload_start))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getResources().getString(R.string.label_upload_title))
                        .setContentText(getStatusText(NOTIFICATIONSTATUSCODE_DONTCARE))
                        .setContentIntent(contentIntent)
                        .build();

                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                notifier.notify(3, notification);

                // Schedules the next refresh; only handler.removeMessages(0) elsewhere breaks this
                // chain.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        pendingQueue = new Vector<Attachment2>(5);
        // The slots must exist before enqueue runs, since startUpload and findFreeSlot index into
        // this array.
        uploaders = new BigObjectUploader[MAX_PARALLEL_ATTS];
    }

    @Override
    public void onDestroy() {
        instance = null;

        super.onDestroy();
    }

    // ---------------------
    // list handling methods
    // ---------------------

    private void enqueue(Attachment2 att) {
        // The attachment is queued and started at once when fewer than MAX_PARALLEL_ATTS uploads
        // are active; startUpload takes it back out of the queue. totalBytes grows either way, so
        // a queued attachment already counts toward the shown total.
        AppSettings.lastUpdateTime = System.currentTimeMillis();
        pendingQueue.add(att);
        if (activeCount < MAX_PARALLEL_ATTS)
            startUpload(att);

        this.totalBytes += att.size;
    }

    // aktueller Upload ist beendet => neuen starten
    private void startNextUpload() {
        // Takes the head of the queue, so waiting attachments start in the order they were
        // enqueued.
        if (activeCount < MAX_PARALLEL_ATTS && pendingQueue.size() > 0)
            startUpload(pendingQueue.elementAt(0));
    }

    // --------------------
    // upload start/cancel
    // --------------------

    private void startUploads() {
        // A null or empty batch leaves the service without a notification or refresh loop.
        Vector<Attachment2> attlist = app.core.AppSettings.drainEvents();
        if (attlist != null && attlist.size() > 0) {
            // Starts the refresh loop before the uploads begin, so the first progress text
            // replaces the start text one second later.
            handler.sendEmptyMessageDelayed(0, 1000);

            notifier = NotificationManagerCompat.from(MailApp.appContext);

            Intent intent = new Intent(MailApp.appContext, ComposeMail.class);
            // A unique action makes this Intent differ from earlier ones, so
            // PendingIntent.getActivity with request code 0 does not return an older PendingIntent
            // carrying another message's extras.
            intent.setAction("" + System.currentTimeMillis());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // ComposeMail is opened for the message of the first attachment only; other
            // attachments in the batch get no link of their own.
            intent.putExtra("normalMsgID", attlist.firstElement().messageId);

            contentIntent = PendingIntent.getActivity(MailApp.appContext, 0, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MailApp.appContext, "ch_upl");

            builder.setSound(null);

            notification = builder.setSmallIcon(R.drawable.ic_loading_attachment)
                    .setTicker(getResources().getString(R.string.label_upload_start))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.label_upload_title))
                    .setContentText(getResources().getString(R.string.label_upload_start))
                    .setContentIntent(contentIntent)
                    .build();

            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            notifier.notify(3, notification);

            // Each attachment either starts at once or waits in pendingQueue. With the cap of ten,
            // an eleventh attachment stays queued until onUploadStatus frees a slot.
            for (Attachment2 event : attlist)
                enqueue(event);
        }
    }

    /**
     * Adds the bytes reported by every occupied slot, giving the in-flight share of the progress.
     * Ended uploads count in sentBytes instead, because their slot is cleared.
     */
    private int getUploadedBytes() {
        int curUpload = 0;
        for (int i = 0, n = uploaders.length; i < n; i++)
            if (uploaders[i] != null)
                curUpload += uploaders[i].getBytesSent();

        return curUpload;
    }

    private void startUpload(Attachment2 att) {
        try {
            // The counters go up before a slot is known; both early exits below lower activeCount
            // again so it matches the number of live uploaders.
            activeCount++;
            uploadCount++;

            pendingQueue.removeElement(att);

            // On -1 the attachment goes back to the end of the queue and waits for the next
            // startNextUpload.
            int slot = this.findFreeSlot();
            if (slot == -1) {
                activeCount--;
                pendingQueue.addElement(att);
                return;
            }

            InputStream fis = FileHelper.openUriStream(att.uri);

            att.slot = slot;

            this.uploaders[slot] = new BigObjectUploader(att.fileName, fis, MailApp.netIo, this);
            this.uploaders[slot].tag = att;

            // An unreadable URI yields no stream; the uploader is cancelled and reported with
            // status 2, which frees the slot, counts a failure and starts the next attachment.
            if (fis != null)
                this.uploaders[slot].start();
            else {
                this.uploaders[slot].cancel();
                onUploadStatus(uploaders[slot], 2);
            }
        } catch (Exception err) {
            Logger.error("startUpload", err);
            activeCount--;
            onUploadFailed(att);
        }
    }

    @Override
    public final void onUploadStatus(BigObjectUploader uploader, int status) {
        Attachment2 att = null;
        if (status != 4) {
            att = (Attachment2) uploader.tag;
            this.sentBytes += att.size;
            uploaders[att.slot] = null;
            activeCount--;
        }
        switch (status) {
            case 0:
                Logger.d("NetListener.NEWSTATUS_SUCCESS " + activeCount + " " + att.id);
                finishedUploads.put(att.downloadStatus, att);
                // When the last active upload succeeds, the message gets status 5 and the folder
                // from getFolder(accountId, 1), and the progress notification and refresh loop
                // stop; the push handled in onPushReceived follows later.
                if (activeCount == 0) {
                    MailMessage msg = MailApp.getMailController().getMessage(att.messageId);
                    if (msg != null) {
                        msg.status = 5;
                        msg.folderId = MailApp.getMailController().getFolder(msg.accountId, 1).id;
                        MailApp.getMailController().updateMessage(msg);
                    } else {
                        Logger.d("upload msg == null");
                    }
                    handler.removeMessages(0);
                    notifier.cancel(3);
                }
                break;
            case 4:
                break;
            default:
                onUploadFailed(att);
        }
        startNextUpload();
    }

    // a single attachment transmission failed
    private void onUploadFailed(Attachment2 event) {
        failedCount++;
    }

    // stops all active/pending uploads
    public final void cancelUpload() {
        // Clears all counters, queues and finished uploads first, so progress and later reports
        // start from zero; the notification manager is created here if startUploads never ran.
        try {
            Logger.d("cancelUpload");
            this.activeCount = 0;
            this.uploadCount = 0;
            this.failedCount = 0;
            this.totalBytes = 0;
            this.sentBytes = 0;
            finishedUploads.clear();
            pendingQueue.removeAllElements();
            handler.removeMessages(0);
            if (notifier == null) {
                notifier = NotificationManagerCompat.from(MailApp.appContext);
            }

            notifier.cancel(3);

            if (uploaders == null) {
                Logger.d("cancel bigObjectUploaders==null");
                return;
            }

            // The first occupied slot's attachment names the message to roll back after all
            // uploaders are cancelled.
            Attachment2 ev = null;
            if (uploaders.length > 0) {
                for (int i = 0; i < uploaders.length; i++)
                    if (uploaders[i] != null) {
                        ev = (Attachment2) uploaders[i].tag;
                        break;
                    }

                for (int i = 0; i < uploaders.length; i++) {
                    if (uploaders[i] != null) {
                        uploaders[i].cancel();
                        uploaders[i] = null;
                        Logger.d("cancel bigobjectuploaders[" + i + "]");
                    }
                }
                this.totalBytes = 0;
                this.sentBytes = 0;
                this.uploadCount = 0;
                this.failedCount = 0;
            }

            // The cancelled message gets status 1 and the folder from getFolder(accountId, 2); if
            // no uploader was active, no message is changed.
            if (ev != null) {
                MailMessage msg = MailApp.getMailController().getMessage(ev.messageId);
                if (msg != null) {
                    msg.status = 1;
                    msg.folderId = MailApp.getMailController().getFolder(msg.accountId, 2).id;
                    MailApp.getMailController().updateMessage(msg);
                } else {
                    Logger.d("cancel msg == null");
                }
            } else {
                Logger.d("cancel att==null");
            }
        } catch (Exception e) {
            Logger.error(" cancelUpl ", e);
        }
    }

    /**
     * Only code 0 produces text. Example: totalBytes 2048000, sentBytes 1024000 and 512000 in
     * flight give "1500 kB / 2000 kB 75%". Once the sum reaches totalBytes the finishing text is
     * returned, which the refresh handler watches for.
     */
    public final String getStatusText(int statusCode) {
        if (statusCode == NOTIFICATIONSTATUSCODE_DONTCARE) {
            long uploaded = getUploadedBytes();
            String status;
            if (sentBytes + uploaded > 0) {
                if (sentBytes + uploaded >= totalBytes)
                    status = getResources().getString(R.string.upload_finishing);
                else
                    status = ((sentBytes + uploaded) / 1024) + " kB" + " / " + (totalBytes / 1024) + " kB "
                            + (int) ((100.0 / (double) totalBytes) * (sentBytes + uploaded)) + "%";
            } else {
                // With nothing sent yet a working text is shown instead of 0%, so the percentage
                // is never computed from a zero total.
                status = getResources().getString(R.string.upload_working);
            }
            return status;
        } else {
            return "";
        }

    }

    // -------
    // service
    // -------

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Every start command, including a restart after the process was killed, drains any new
        // batch; START_STICKY asks the system to recreate the service.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        startUploads();
    }

    /**
     * req.status is matched against the keys stored by onUploadStatus; a push without a matching
     * successful upload is ignored.
     */
    public void onPushReceived(NotifyRequest req, MailService mailService) {
        try {
            Logger.d("uploadservice pushreceived " + req.reason + " " + req.status);
            Attachment2 att = finishedUploads.get(req.status);
            if (att == null) {
                Logger.d("uploadservice att==null");
                return;
            }
            Logger.d(" tpuploads remove " + att.id);
            // Removed before the message is checked, so each finished upload is matched by at most
            // one push.
            finishedUploads.remove(att.downloadStatus);

            Intent intent;
            MailMessage msg = MailApp.getMailController().getMessage(att.messageId);
            if (msg == null) {
                Logger.error("no msg after push (from upload);" + att.messageId, new Throwable("no msg after push (from upload), msgId=" + att.messageId));
                return;
            }
            // Reason 100 gives the message status 5 and type 1, moves it to folder kind 1, clears
            // the progress notification and broadcasts to this package only. Any other reason
            // moves it to folder kind 4 with status 4 and shows a failure notification with id
            // msg.id + 2.
            if (req.reason == 100) {
                msg.status = 5;
                msg.type = 1;
                msg.folderId = MailApp.getMailController().getFolder(msg.accountId, 1).id;
                MailApp.getMailController().updateMessage(msg);
                handler.removeMessages(0);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);

                Intent info = new Intent("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT");
                info.setPackage(AppSettings.packageName);
                MailApp.instance.sendBroadcast(info);
            } else {
                msg.folderId = MailApp.getMailController().getFolder(msg.accountId, 4).id;
                msg.status = 4;
                MailApp.getMailController().updateMessage(msg);
                ImageData account = MailApp.getMailController().getAccount(msg.accountId);
                intent = new Intent(mailService, ComposeMail.class);
                intent.putExtra("normalMsgID", msg.id);
                mailService.showNotification(intent, R.drawable.ic_error, getResources().getString(R.string.label_sendfailednot_tickertext),
                        getResources().getString(R.string.label_sendfailednot_contenttitle),
                        getResources().getString(R.string.label_sendfailednot_contenttext) + ((account != null) ? " (" + account.name + ")" : ""),
                        msg.id + 2);
                failedCount++;
            }

            // With nothing queued, running or awaiting a push, the counters and
            // AppSettings.lastUpdateTime are reset and the service stops itself.
            if (pendingQueue.size() == 0 && activeCount == 0 && finishedUploads.size() == 0) {
                handler.removeMessages(0);
                notifier.cancel(3);
                this.totalBytes = 0;
                this.sentBytes = 0;
                this.uploadCount = 0;
                this.failedCount = 0;
                AppSettings.lastUpdateTime = 0;
                stopSelf();
            }
        } catch (Exception e) {
            Logger.error("pushReceived", e);
        }
    }

    /**
     * Returns the lowest free index, or -1 when all slots are busy.
     */
    private int findFreeSlot() {
        for (int i = 0; i < MAX_PARALLEL_ATTS; i++)
            if (uploaders[i] == null)
                return i;

        return -1;
    }

    private static final int NOTIFICATIONSTATUSCODE_DONTCARE = 0;

    /**
     * Upper bound on concurrent uploads and the length of the uploaders array.
     */
    private static final int MAX_PARALLEL_ATTS = 10;
}
