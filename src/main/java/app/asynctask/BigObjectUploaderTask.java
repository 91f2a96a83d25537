/*
 * Uploads each given StatusUpdate through its own BigObjectUploader while an ongoing notification
 * with id 5 on channel "ch_upl" shows progress. onPreExecute registers a non-exported receiver for
 * the cancel broadcast. doInBackground then posts the notification, with a content intent that
 * sends that broadcast, starts a self-rescheduling Handler refresh and opens and starts each part.
 * Each refresh rebuilds the text from the bytes the parts have sent and totalSize, and stops once
 * the text reads "finishing". Tapping the notification, or cancelling the task, runs cancel(). A
 * status 0 report from any part removes the notification and receiver but leaves the parts
 * running.
 */
package app.asynctask;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;

import app.core.FileHelper;
import app.core.StatusUpdate;
import app.net2.BigObjectUploader;
import app.net2.UploadListener;
import app.settings.Logger;

public class BigObjectUploaderTask  extends AsyncTask<StatusUpdate, Void, Void> implements UploadListener  {

    /**
     * One uploader per StatusUpdate at the same index; an entry stays null when opening or
     * constructing it threw.
     */
    private BigObjectUploader[] parts; 
    /**
     * Starts at -1 and each part's size is added on top, so sizes of 400 and 600 leave 999 here.
     */
    private long totalSize = -1;
    private PendingIntent cancelIntent;
    private Notification notification;
    private NotificationManagerCompat notifier;
    private BroadcastReceiver cancelReceiver = null;
    
    /**
     * unregisterReceiver throws when the receiver is not registered, as happens when both cancel()
     * and a status 0 report reach this; the exception is logged and dropped.
     */
    private void unregisterCancelReceiver(){
        try{
           MailApp.appContext.unregisterReceiver(cancelReceiver);
        }catch(Exception e){
            Logger.d("unregister big object upload receiver "+e.toString());
        }
    }

    private void cancel(){
    	notifier.cancel(5);
        // Removing message 0 stops the refresh loop, so the notification cancelled above is not
        // posted again a second later.
        handler.removeMessages(0);
        if (parts != null && parts.length > 0) {
            for (BigObjectUploader bo : parts) {
                if (bo != null) {
                    bo.cancel();
                    Logger.d("bo.cancel(); called");
                }
            }
        }
        unregisterCancelReceiver();
    }
    
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	this.cancel();
    }
    
    private int getUploadedSize() {
        int sum = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                sum += parts[i].getBytesSent();
            }
        }
        return sum;
    }
    
    /**
     * Only a percent of 0 produces text; any other value returns an empty string.
     */
    private String getStatusText(int percent) {
        if (percent == 0) {
            long uploadedSize = getUploadedSize();
            String statusText =MailApp.appContext.getResources().getString(R.string.upload_working);
            // Before any size has been added, -1 plus 0 bytes sent is negative, so the generic
            // "working" text stays.
            if ( uploadedSize + totalSize > 0){
                if (uploadedSize >= totalSize) {
                    statusText = MailApp.appContext.getResources().getString(R.string.upload_finishing);
                } else {
                    // Sizes are integer-divided by 1024: 512000 bytes sent of a total of 1023999
                    // gives "500 kB / 999 kB 50% + " followed by the tap-to-cancel hint.
                    statusText = (uploadedSize / 1024) + " kB / " + (totalSize / 1024) + " kB "
                            + (int) (uploadedSize / (double) totalSize * 100)+"% + "+MailApp.appContext.getString(R.string.bigobjectuploaderasync_click2cancel);
                }
            } 
            return statusText;
        }
        return "";
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the task, so
     * handleMessage runs there, not on the background thread.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The status text is compared with the finishing string: a match ends the refresh and
            // removes the notification; any other text rebuilds the notification and schedules the
            // next tick one second later.
            if (getStatusText(0).equals(MailApp.appContext.getString(R.string.upload_finishing))) {
                handler.removeMessages(0);
                notifier.cancel(5);
            }else {
            	NotificationCompat.Builder notificationBuilder = new 
                		NotificationCompat.Builder(MailApp.appContext, "ch_upl");
            	notificationBuilder.setSound(null);
                notification = notificationBuilder
                		.setSmallIcon(R.drawable.ic_loading_attachment)
                        .setTicker(MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending))
                        .setContentText(getStatusText(0))
                        .setContentIntent(cancelIntent)
                        .build();
                // The ongoing flag stops the user from swiping the notification away, so tapping
                // it to cancel or finishing removes it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notifier.notify(5, notification);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    protected Void doInBackground(StatusUpdate... statusUpdates) {

		final long delay = 1000;
        InputStream inputStream = null;
        // Sized to the inputs before the first refresh tick can read it.
        parts = new BigObjectUploader[statusUpdates.length];
        notifier = NotificationManagerCompat.from(MailApp.appContext);
        // The first refresh comes one second after the notification posted below, which shows only
        // the "sending" text until then.
        handler.sendEmptyMessageDelayed(0, delay);
        // This Notification is replaced by the builder result below before anything is posted.
        notification = new Notification(R.drawable.ic_loading_attachment,
                MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending), System.currentTimeMillis());
        Intent intent = new Intent("at.meldalin.mobilemail.BC_APP_CANCEL_BIGOBJECTUPLOADER");
        intent.setPackage(MailApp.appContext.getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this action, so only the
        // current task's notification triggers the cancel broadcast.
        cancelIntent = PendingIntent.getBroadcast(MailApp.appContext, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new 
        		NotificationCompat.Builder(MailApp.appContext, "ch_upl");
        notificationBuilder.setSound(null);
        notification = notificationBuilder
        		.setSmallIcon(R.drawable.ic_loading_attachment)
                .setTicker(MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending))
                .setContentText(MailApp.appContext.getResources().getString(R.string.bigobjectuploaderasync_onsending))
                .setContentIntent(cancelIntent)
                .build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notifier.notify(5, notification);
        
        for(int i= 0; i < statusUpdates.length; i++) {
            try {
                // Failures in opening or starting a part are caught per item, so later sources are
                // still processed.
                inputStream = FileHelper.openUriStream(statusUpdates[i].source);
                parts[i] = new BigObjectUploader(statusUpdates[i].target, inputStream, MailApp.netIo, this);
                // The size is counted even when the stream is null and the part is cancelled right
                // away.
                totalSize += statusUpdates[i].size;
                if (inputStream != null) {
                    parts[i].start();
                } else {       
                    // A null stream cancels the part and reports status 2 to this listener;
                    // onUploadStatus ignores that code.
                    parts[i].cancel();
                    this.onUploadStatus(parts[i], 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered before doInBackground runs, so a cancel broadcast is received as soon as the
        // first notification appears.
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d("received cancel intent");
                cancel();
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(MailApp.appContext, cancelReceiver, new IntentFilter("at.meldalin.mobilemail.BC_APP_CANCEL_BIGOBJECTUPLOADER"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    
    @Override
    public void onUploadStatus(BigObjectUploader bigObjectUploader, int status) {
        // Only status 0 is acted on, from whichever part reports it; other codes such as 2 change
        // nothing here.
        if (status == 0) {
            handler.removeMessages(0);
            notifier.cancel(5);
            unregisterCancelReceiver();
        }
   }
}
