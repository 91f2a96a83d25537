/*
 * Runs mail synchronisation in the background on two looper threads that share static handlers.
 * Broadcasts, the start intent and scheduled timers become messages for the request thread. That
 * thread refreshes folders, queues mail body downloads and runs a periodic check that schedules
 * itself again. Finished network requests are passed to enqueueResponse, and the response thread
 * takes them one at a time, dispatching each by its type or response code. The handlers then
 * update the mail store and account settings and announce changes through broadcasts limited to
 * the app's own package. When neither sync nor connect activity is recent, the periodic check
 * stops the service.
 */
package at.meldalin.mobilemail.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.activities.Splashscreen;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.net.UploadService;

import app.settings.Logger;
import app.core.AppSettings;
import app.core.Attachment2;
import app.core.BusinessLogic;
import app.core.FileHelper;
import app.core.ImageData;
import app.core.DefaultFolder;
import app.core.MailMessage;
import app.core.MailboxState;
import app.asynctask.MailBodyTask;
import app.net2.Request;
import app.request.AccountListRequest;
import app.request.AccountPictureRequest;
import app.request.FolderStateRequest;
import app.request.FolderSyncRequest;
import app.request.MailPollRequest;
import app.request.MessageFetchRequest;
import app.request.MessageUpdateRequest;
import app.request.NotifyRequest;
import app.request.RefreshPush;
import app.request.RefreshRequest;
import app.request.RefreshTerminatePush;
import app.request.ServiceNotificationRequest;
import app.request.SplashScreenRequest;
import app.request.TeaserProvRequest;
import app.request.UpdateCheckRequest;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.network2.NetworkChangeReceiver;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A started, unbound service whose static fields outlive a single instance, so timestamps and
 * handlers carry over when the system destroys and recreates it.
 */
public class MailService extends Service
{
    /**
     * Time of the last run of the seven-minute maintenance block in checkPeriodically; initSync
     * also sets it, so that block waits after every sync start.
     */
    private static long lastFullCheck;
    /**
     * Time of the last start command. checkPeriodically does no work within 10 seconds of it, and
     * its maintenance block waits 300 seconds after it. Destroy and self-stop reset it to 0.
     */
    private static long lastStart;
    /**
     * Lets an unforced reconnect broadcast restart network I/O at most once every 20 seconds; a
     * forced reconnect also updates it, so it delays the next unforced one.
     */
    private static long lastReconnect;

    /**
     * Set in onCreate and cleared in onDestroy and on self-stop; isRunning and getInstance read
     * it.
     */
    private static MailService instance;

    /**
     * Written by setAppVisible and by each periodic check, which sets it from MailApp's visibility
     * and the screen-off flag.
     */
    private static boolean appVisible = true;
    /**
     * Set by the screen-off broadcast and cleared by the next periodic check that finds the app
     * hidden, so one screen-off event affects only one check.
     */
    private static boolean screenOff;
    /**
     * True only between a start with the "foreground" extra and the next folder refresh response,
     * which takes the service out of the foreground.
     */
    private static boolean inForeground = false;

    private AppReceiver appReceiver;
    /**
     * FIFO of finished requests. enqueueResponse appends from any thread, and the response thread
     * removes one element per message; Vector synchronizes each single call.
     */
    private Vector<Request> responseQueue;

    /**
     * Each stays null until its worker thread has prepared a looper. Several methods treat a null
     * handler as the sign that the threads must be started, and onDestroy sets both back to null.
     */
    private static Handler requestHandler,responseHandler;
    private ResponseThread responseThread;
    private RequestThread requestThread;

    /**
     * Makes the no-connection notification appear once; a start intent of type 1 or 2 resets it.
     */
    private boolean errorNotified;

    /**
     * Body fetches in flight. loadFolderMails increments it, handleLoadMail decrements it and
     * clamps it at zero, and initSync resets it.
     */
    public int pendingLoads = 0;
    /**
     * Cap on body fetches in flight. checkPeriodically recomputes it as four per type-0 folder, so
     * three folders give 12.
     */
    private static int maxParallelLoads = 4;
    /**
     * Shared by all instances; handleStart registers it and unregisterConnectivity removes it.
     */
    private static NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    /**
     * Counts consecutive periodic checks that found no network; a reachable check resets it to 0.
     */
    private int noConnCount = 0;
    /**
     * Type from the last start intent or refresh action. Only the value 2 lets a lost connection
     * raise a notification; every other type is stored as -1.
     */
    private int requestType = 0;

    /**
     * Looper thread that owns requestHandler. After creating the handler it runs initRequests,
     * which queues the first periodic check, then loops until onDestroy quits its looper.
     */
    private class RequestThread extends Thread
    {
        RequestThread()
        {
            super("requestThread");
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void run()
        {
            // Looper.prepare must come before new Handler() so that the handler binds to this
            // thread's looper instead of failing for lack of one.
            Looper.prepare();

            requestHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    try
                    {
                        // The periodic check message carries no bundle, so it returns before any
                        // data is read.
                        if ( msg.what == 5674 )
                        {
                            checkPeriodically();
                            return;
                        }

                        Bundle data = msg.getData();
                        // Every other message names its job under "request"; a message without it
                        // gets -1 and matches no case.
                        int req = data.getInt("request", -1);
                        int folderID;
                        DefaultFolder folder;

                        switch (req)
                        {
                            // Sent by AppReceiver. The bundle holds the broadcast's own extras
                            // plus the action, and a missing extra becomes -1.
                            case 10:
                                long accountID = data.getLong("accountID", -1);
                                folderID = data.getInt("folderID", -1);
                                int type = data.getInt("type", -1);
                                String action = data.getString("action");
                                MailService.this.handleAction(action,accountID, folderID, type);
                                break;



                            // Sent by handleFolderRefresh after new messages are stored. The body
                            // load runs two seconds later on this same thread, through the
                            // handler's queue.
                            case 63:
                                final int delayedFolderID = data.getInt("folderID", -1);

                                if ( requestHandler != null )
                                {
                                    requestHandler.postDelayed(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // A folderID of -1 means the message carried none.
                                            if ( delayedFolderID != -1 )
                                            {
                                                DefaultFolder folder = MailApp.getMailController().getFolder(delayedFolderID);

                                                if ( folder != null )
                                                    loadFolderMails(folder, null);
                                            }
                                        }
                                    }, 2000);
                                }

                                break;

                            // Sent delayed by handleFolderRefresh after response code 208, so the
                            // folder refresh is retried on this thread.
                            case 96:
                                folderID = data.getInt("folderID", -1);
                                if ( folderID != -1 )
                                {
                                    folder = MailApp.getMailController().getFolder(folderID);
                                    refreshFolder(folder);
                                }

                            default:
                        }

                    } catch (Exception e)
                    {
                        // Catching here keeps one failing message from ending the looper thread
                        // and with it all later requests.
                        Logger.error("requHandler " + e.toString(), e);
                    }
                }
            };


            // Runs only after requestHandler is assigned, so the check message it sends reaches
            // this handler.
            initRequests();

            // Blocks and dispatches messages until the looper is quit.
            Looper.loop();
        }
    }

    /**
     * Registered in onCreate for the app's APP_ actions and for screen-off. It repackages each
     * broadcast as request 10 so that handleAction runs on the request thread and not on the main
     * thread.
     */
    class AppReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();

                Message msg = new Message();
                // Reusing the broadcast's extras passes accountID, folderID and type through to
                // handleAction.
                Bundle b = intent.getExtras();
                if ( b == null )
                    b = new Bundle();
                b.putInt("request",10);
                b.putString("action",action);
                msg.setData(b);

                // If either handler is still missing, only the threads are started and this
                // message is not sent.
                if ( requestHandler == null || responseHandler == null)
                    startWorkerThreads();
                else
                    requestHandler.sendMessage(msg);

            } catch (Exception e)
            {
                Logger.error("MailS BCr: " + e.toString(), e);
            }
        }
    }


    /**
     * Looper thread that owns responseHandler; each empty message it receives handles at most one
     * queued response.
     */
    private class ResponseThread extends Thread
    {
        ResponseThread()
        {
            super("responseThread");
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void run()
        {
            Looper.prepare();

            responseHandler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    try
                    {
                        // Extra wake-up messages find the queue empty and do nothing.
                        if (responseQueue.size() == 0)
                            return;

                        MailPollRequest reresp;
                        RefreshRequest refresh;
                        // The head is read first and then removed by index; an exception during
                        // removal is swallowed, and the head that was read is still handled.
                        Request msgResp = responseQueue.firstElement();

                        try
                        {
                            responseQueue.remove(0);
                        } catch (Exception e){}

                        if ( msgResp != null )
                        {
                            // Responses are first told apart by request type; types 12 and 42 both
                            // carry an attachment download.
                            switch (msgResp.type)
                            {
                                case 12:

                                    reresp = (MailPollRequest) msgResp;
                                    handleAttachment(reresp.responseCode, reresp.payload, reresp.attachment, reresp.message);

                                    break;

                                case 42:

                                    reresp = (MailPollRequest) msgResp;
                                    handleAttachment(reresp.responseCode, reresp.payload, reresp.attachment, reresp.message);

                                    break;

                                // After a folder refresh response, a service started in the
                                // foreground leaves it and its notification is removed
                                // (stopForeground(true)).
                                case 96:
                                    refresh = (RefreshRequest) msgResp;
                                    handleFolderRefresh(refresh.responseCode, refresh.statusText, refresh.folder,refresh.refreshData,false);
                                    if (inForeground)
                                    {
                                        inForeground = false;
                                        Logger.d("Remove foreground state");
                                        MailService.this.stopForeground(true);
                                    }
                                    break;

                                // Body fetches. A full download also clears its pending marker,
                                // built from type and server id: type 64 with server id 901 gives
                                // "64_901". The callback runs after handleLoadMail.
                                case 63:
                                case 64:
                                    MessageFetchRequest resp = (MessageFetchRequest) msgResp;
                                    handleLoadMail(resp.responseCode, resp.message);
                                    if (resp.fullDownload)
                                    {
                                        AppSettings.setPendingAccount("" + resp.type + "_"+resp.message.serverId,false,false);
                                    }
                                    if (resp.callback != null)
                                    {
                                        resp.callback.onDone();
                                    }
                                    break;

                                case 22:
                                    MessageUpdateRequest msg2 = (MessageUpdateRequest) msgResp;
                                    handleSendMail(msg2.responseCode, msg2.message);
                                    break;

                                case 100:
                                    FolderStateRequest folderStateRequest = (FolderStateRequest) msgResp;
                                    // Only protocol version 1 is handled; folder state responses
                                    // of other versions are dropped.
                                    if ( folderStateRequest.protocolVersion == 1 )
                                        handleDeleteMessages(folderStateRequest.responseCode, folderStateRequest.counts);
                                    break;

                                default:
                                    // Other responses are told apart by their result code.
                                    switch (msgResp.responseCode)
                                    {
                                        case 50:
                                            // The push goes to UploadService only if that service
                                            // has an instance, but pending mails are sent in
                                            // either case.
                                            UploadService handler = UploadService.instance;
                                            if ( handler != null )
                                            {
                                                handler.onPushReceived((NotifyRequest)msgResp, MailService.this);
                                            } else
                                            {
                                                Logger.d("uploadhandler is null");
                                            }

                                            BusinessLogic.sendPendingMails();
                                            break;

                                        case 55:

                                            // A folder sync push is treated as a full refresh of
                                            // the account's type-0 folder, passed in as code 100
                                            // with an empty label.
                                            FolderSyncRequest request1 = (FolderSyncRequest)msgResp;
                                            DefaultFolder folder1 = null;
                                            folder1 = MailApp.getMailController().getFolder(request1.folderState.accountId, 0);
                                            handleFolderRefresh(100,"",folder1,((FolderSyncRequest) msgResp).folderState,true);

                                            break;
                                        case 58:
                                            MailApp.sendRequest(new AccountListRequest());
                                            break;
                                        case 53:
                                            RefreshTerminatePush refresh2 = (RefreshTerminatePush)msgResp;
                                            // Only logs; no state changes whatever the count.
                                            if ( refresh2.count != 3 )
                                            {
                                                Logger.d("Account "+refresh2.timestamp+" is offline now");
                                            }
                                            break;
                                        case 56:
                                            // Reports the result to app components through
                                            // APP_SOCIAL_ACTION with what=3; resultok is whether
                                            // the response total equals 100.
                                            Intent intent = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");

                                            intent.putExtra("what", 3);
                                            intent.putExtra("resultok", ((RefreshPush) msgResp).total == 100);
                                            intent.setPackage(app.settings.AppSettings.packageName);

                                            MailApp.appContext.sendBroadcast(intent);
                                            break;
                                        case 57:
                                            // With what=4, resultok ends up as whether resultCode
                                            // equals 100, because the later putExtra replaces the
                                            // earlier value under the same key.
                                            Intent intent2 = new Intent("at.meldalin.mobilemail.APP_SOCIAL_ACTION");

                                            intent2.putExtra("what", 4);
                                            intent2.putExtra("resultok", true);
                                            intent2.putExtra("resultok", ((ServiceNotificationRequest) msgResp).resultCode == 100);
                                            intent2.setPackage(app.settings.AppSettings.packageName);

                                            MailApp.appContext.sendBroadcast(intent2);
                                            break;
                                    }
                            }
                        }

                        // Posting one message per remaining item drains the queue step by step, so
                        // other messages can run between items.
                        if ( responseQueue.size() > 0 && responseHandler != null)
                            responseHandler.sendEmptyMessage(0);

                    } catch (Exception e)
                    {
                        // Catching keeps the response thread alive after a bad response; the
                        // wake-up above is skipped in that case.
                        Logger.error("RespHandler: " + e.toString(), e);
                    }
                }
            };
            Looper.loop();
        }
    }



    /**
     * Registers AppReceiver once per filter, so the one receiver gets all seven actions.
     * Registration is not exported. The response queue is created here, so enqueueResponse needs
     * onCreate to have run.
     */
    @Override
    public void onCreate()
    {
        Logger.d("Mailservice oncreate");
        super.onCreate();
        // Set first so that isRunning reports true while the receivers are being registered.
        instance = this;

        appReceiver = new AppReceiver();
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_INIT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_REFRESH"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SENDMAIL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_DELETEMAIL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SERVERRECONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter("at.meldalin.mobilemail.APP_SERVERRECONNECT_FORCED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, appReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starts with capacity 5 and grows as needed.
        responseQueue = new Vector<>(5);
    }

    /**
     * Tear-down order: clear the instance, drop the receivers, empty the queue, stop both loopers,
     * clear the handlers, release the wake lock and announce the stop. The finally block clears
     * the wake lock field even if release throws.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            lastStart = 0;
            instance = null;
            unregisterConnectivity();

            unregisterReceiver(appReceiver);

            responseQueue.removeAllElements();
            try
            {
                // Quitting each looper ends its thread's Looper.loop call, and with it the thread.
                if ( requestHandler != null )
                    requestHandler.getLooper().quit();
                if ( responseHandler != null )
                    responseHandler.getLooper().quit();
            } catch (Exception e)
            {
                Logger.d("LOOPER EXCEPTION");
                e.printStackTrace();
            }

            // Setting handlers and thread fields to null lets a later start create fresh threads,
            // since startWorkerThreads tests the thread fields.
            requestHandler = null;
            responseHandler = null;
            responseThread = null;
            requestThread = null;

            if ( MailApp.wakeLock != null )
                MailApp.wakeLock.release();

            broadcastInternal(new Intent("at.meldalin.mm.SERVICE_BC_SERVICE_STOPBILL"));

        } catch (Exception e)
        {
            Logger.error("destroy Service", e);
        } finally
        {
            MailApp.wakeLock = null;
        }
        super.onDestroy();
    }

    /**
     * Called with finished requests from other threads. When a handler is missing, the item stays
     * queued until a later wake-up message, because starting the threads sends none.
     */
    public final void enqueueResponse(Request msg)
    {
        responseQueue.add(msg);

        if ( requestHandler == null || responseHandler == null )
            startWorkerThreads();
        else
            responseHandler.sendEmptyMessage(0);
    }

    public static boolean isRunning()
    {
        return instance != null;
    }

    public static void setAppVisible(boolean visible)
    {
        appVisible = visible;
    }

    public static boolean isAppVisible()
    {
        return appVisible;
    }

    public static MailService getInstance()
    {
        return instance;
    }


    /**
     * For code 100 with data, saves the file under the account's files path as the path prefix
     * plus the sanitised name, stores the file URI, and broadcasts SERVICE_ATTLOADED. For 217,
     * deletes the message. For any other code, marks the message status 12. Code 100 without data
     * does nothing.
     */
    private void handleAttachment(int result, byte[] data, Attachment2 att, MailMessage msg)
    {
        try
        {

            if (result == 100)
            {
                if (data != null)
                {
                    File f;
                    String attName = attachmentFileName(att.fileName);
                    if ( att.type == 2 )
                    {
                        // The whole name is lowercased first, so "Report.PDF" becomes
                        // "report.txt".
                        attName = attName.toLowerCase().replaceAll(".pdf",".txt");
                    }

                    f = FileHelper.saveFile(data, this, att.pathPrefix + attName, BusinessLogic.getFilesPathForAccount(msg.serverId));

                    if (f != null)
                    {
                        // Set only when saving returned a file; otherwise the attachment is left
                        // unchanged and nothing is broadcast.
                        att.uri = Uri.fromFile(f).toString();
                        MailApp.getMailController().updateAttachment(att);
                        Intent n = new Intent("at.meldalin.mobilemail.SERVICE_ATTLOADED");
                        n.putExtra("messageID", msg.id);
                        broadcastInternal(n);
                    }
                }

            } else if (result == 217)
            {
                // Listeners learn through the removedMessage extra that the message no longer
                // exists.
                BusinessLogic.deleteMessage(msg);
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
                n.putExtra("removedMessage", msg.id);
                broadcastInternal(n);
            } else
            {
                msg.status = 12;
                MailApp.getMailController().updateMessage(msg);
            }

        } catch (Exception e)
        {
            Logger.error("handleAtt", e);
        }
    }

    /**
     * Keeps only the last path part after turning backslashes into slashes, so "a\\b/c.txt" gives
     * "c.txt". A bare "." or ".." becomes "_" or "__", and null stays null.
     */
    private static String attachmentFileName(String name)
    {
        if ( name == null )
            return null;

        String base = new File(name.replace('\\', '/')).getName();
        if ( base.equals(".") || base.equals("..") )
            return base.replace('.', '_');
        return base;
    }

    /**
     * Keys of the inner tables are message ids. Code 100 removes the messages and reports how
     * many. Any other code reports failure and counts a retry for each stored message. A null
     * table does nothing.
     */
    private void handleDeleteMessages(int result, Hashtable<Long, Hashtable<Integer, Integer>> counts)
    {
        if (counts == null)
            return;

        try
        {
            if (result == 100)
            {
                int count = BusinessLogic.removeDeletedMessages(counts);
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED");
                n.putExtra("deleteOK", true);
                n.putExtra("count", count);
                broadcastInternal(n);
            } else
            {
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED");
                n.putExtra("deleteOK", false);
                broadcastInternal(n);

                Enumeration<Long> keys = counts.keys();
                while (keys.hasMoreElements())
                {
                    Enumeration<Integer> messageIds = counts.get(keys.nextElement()).keys();
                    while (messageIds.hasMoreElements())
                    {
                        MailMessage msg = MailApp.getMailController().getMessage(messageIds.nextElement().intValue());
                        if (msg != null)
                        {
                            // The third failure resets the message and moves it to its account's
                            // type-0 folder: a retryCount of 2 becomes 3, which is above 2.
                            // Earlier failures set status 11 so the delete is tried again.
                            if (++msg.retryCount > 2)
                            {
                                // Give up and move the message back to the main folder.
                                msg.status = 0;
                                msg.retryCount = 0;
                                MailApp.getMailController().updateMessage(msg);
                                BusinessLogic.moveMessage(msg, MailApp.getMailController().getFolder(msg.accountId, 0));
                                Logger.d("deleteMsg -> could not delete, retried enough, movetomainfolder (retry = " + msg.retryCount);
                            } else
                            {
                                msg.status = 11;
                                MailApp.getMailController().updateMessage(msg);
                                Logger.d("deleteMsg -> could not delete, retrying (retry = " + msg.retryCount);
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Logger.error("handleDEL", e);
        }
    }

    // Handles the result of loading a mail body.
    private void handleLoadMail(int result, MailMessage msg)
    {
        try
        {
            Logger.d("handleLoadMail " + msg.accountId + " " + msg.serverId);
            // Each response ends one fetch in flight. The clamp keeps the counter at zero when
            // more responses arrive than were counted, for example after initSync reset it while
            // fetches were still out.
            if ( --pendingLoads < 0 )
                pendingLoads = 0; // prevent < 0

            // Same handling as for attachments: the message is deleted locally and reported as
            // removed.
            if ( result == 217 )
            {
                BusinessLogic.deleteMessage(msg);
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
                n.putExtra("removedMessage", msg.id);
                broadcastInternal(n);
            } else if ( result == 223 )
            {
                // The post-increment hands this fetch the next stream id and moves the
                // shared counter on for the next caller. The body task and the refetch request
                // share the same value.
                int streamId = app.settings.AppSettings.nextStreamId++;

                new MailBodyTask(streamId, msg).execute(new Void[]{null});
                // The refetch passes null where loadFolderMails passes this service, and sets the
                // full-download flag.
                MailApp.sendRequest(new MessageFetchRequest(msg,null,0,streamId,true,false));
            } else if (result == 100 )
            {
                // The message is saved with status 10 first; then each attachment of type 0 or 2
                // is requested at once.
                msg.status = 10;
                MailApp.getMailController().saveMessage(msg,false);

                if ( msg.attachments != null )
                {
                    for (Attachment2 att : msg.attachments)
                    {
                        if ( att.type == 0  || att.type == 2)
                            MailApp.sendRequest(new MailPollRequest(msg,att,this));
                    }
                }

                // The folder list update goes out only when the last fetch in flight returns: with
                // three out, only the third response sends it.
                if ( pendingLoads == 0 )
                {
                    Intent n = new Intent("at.meldalin.mobilemail.SERVICE_UPDMAILLIST");
                    n.putExtra("folderID", msg.folderId);
                    broadcastInternal(n);
                }

                // Sent for every loaded body, whatever the counter holds.
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
                n.putExtra("messageID", msg.id);
                broadcastInternal(n);
            } else
            {
                // Any other code reports the message as failed, and its status becomes 12.
                Intent n = new Intent("at.meldalin.mobilemail.SERVICE_MAILBODY");
                n.putExtra("failedMessage", msg.id);
                broadcastInternal(n);
                msg.status = 12;
                MailApp.getMailController().updateMessage(msg);
            }

        } catch (Exception e)
        {
            Logger.error("handleLM", e);
        }
    }


    /**
     * Code 100 with attachments records them, sets status 8 and starts UploadService to carry on.
     * Code 100 without attachments completes the send. Code 217 resubmits the message. Any other
     * code shows a notification. A null message is ignored.
     */
    private void handleSendMail(int result,
                                MailMessage msg)
    {
        if (msg == null)
            return;

        try
        {
            if (result == 100 )
            {

                if ( msg.attachments != null && msg.attachments.length > 0 )
                {
                    AppSettings.addEvents(msg.attachments);
                    msg.status = 8;
                    MailApp.getMailController().updateMessage(msg);
                    startService(new Intent(this, UploadService.class));
                } else
                {
                    msg.status = 5;
                    // Status 5 is set before the broadcast, but it is stored only by the
                    // saveMessage call below.
                    broadcastInternal(new Intent("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"));

                    // The message is moved to the account's folder 1 by taking that folder's id.
                    msg.folderId = MailApp.getMailController().getFolder(msg.accountId, 1).id;
                    MailApp.getMailController().saveMessage(msg,true);
                    // Sending one mail triggers the next pending one, so queued mails go out one
                    // after another.
                    BusinessLogic.sendPendingMails();
                }
            } else if ( result == 217)
            {
                // The server copy is removed by server id and the local row by local id; then the
                // same object is stored again as status 2.
                BusinessLogic.deleteMessages(msg.folderId, new int[]{msg.serverId});

                MailApp.getMailController().removeMessages(new int[]{msg.id});
                // Store the message as a new draft and send it again.
                msg.remoteId = 0;
                msg.remoteId = 0;
                msg.status = 2;
                MailApp.getMailController().storeMessage(msg);
                BusinessLogic.sendPendingMails();
            } else
            {
                showSendFailedNotification(msg);
            }

        } catch (Exception e)
        {
            Logger.error("handleSEND", e);
        }
    }


    /**
     * Marks the message status 4 and posts a notification that opens ComposeMail for that message.
     * The account name is appended only when the account is found.
     */
    public void showSendFailedNotification(MailMessage msg)
    {
        if ( msg == null )
            return;

        msg.status = 4;
        MailApp.getMailController().updateMessage(msg);
        ImageData account = MailApp.getMailController().getAccount(msg.accountId);

        Intent i = new Intent(this, ComposeMail.class);
        i.putExtra("normalMsgID", msg.id);
        showNotification(i, R.drawable.ic_error,
                getResources().getString(R.string.label_sendfailednot_tickertext),
                getResources().getString(R.string.label_sendfailednot_contenttitle),
                getResources().getString(R.string.label_sendfailednot_contenttext) +
                        (account == null ? "" : " ("+account.name+")"),
                msg.id + 2);
    }

    /**
     * A null folder or state is logged and ignored. A full refresh or code 100 applies the state,
     * 208 retries ten seconds later, and any other code only stores account status and label. The
     * pending marker is cleared on every path except the retry.
     */
    private void handleFolderRefresh(int resultCode, String lbl, DefaultFolder folder, MailboxState reresp, boolean fullRefresh)
    {
        try
        {
            if ( folder == null || reresp == null )
            {
                if ( folder == null )
                    Logger.error("folder null", new Throwable("Folder null "+resultCode+" "+lbl+" "+fullRefresh+" "+(reresp==null?"" : reresp.accountId)));
                if ( reresp == null )
                    Logger.error("reresp null", new Throwable("reresp null "+resultCode+" "+lbl+" "+fullRefresh));

                return;
            }

            if (fullRefresh || resultCode == 100)
            {
                ImageData account = MailApp.getMailController().getAccount(folder.accountId);

                Intent n;
                boolean folderChanged = false;
                boolean messagesChanged = false;

                if (account != null)
                {
                    Logger.d("handleFolderRefresh, accId = "+account.timestamp+", "+account.email+", newmails: "+(reresp.oldMessages!=null?reresp.oldMessages.length : 0)+", toDelete: "+(reresp.messageIds!=null?reresp.messageIds.length : 0));
                    boolean checkStatus;
                    // With a count of 0, the prompt setting decides whether status and label are
                    // checked. Any other count is always checked, and the click count is cleared
                    // when the stored flag is 0.
                    if (reresp.messageCount == 0)
                        checkStatus = AppSettings.shouldShowPrompt(account.timestamp);
                    else
                    {
                        checkStatus = true;

                        if (AppSettings.getAccountFlag(account.timestamp) == 0)
                            AppSettings.clearClickCount(account.timestamp);
                    }

                    if ( checkStatus )
                    {
                        // Status is written only when it differs: a stored 1 with a count of 3
                        // writes 3 and marks the folder changed.
                        if ( AppSettings.getAccountFlag(account.timestamp) != reresp.messageCount )
                        {
                            AppSettings.setAccountStatus(account.timestamp, reresp.messageCount);
                            folderChanged = true;
                        }

                        String label = AppSettings.getAccountLabel(account.timestamp);

                        // The label is replaced only when both the stored and the new label exist
                        // and differ; a null stored label is never replaced here.
                        if (label != null && lbl != null && !label.equals(lbl))
                        {
                            AppSettings.setAccountLabel(account.timestamp,lbl);
                            folderChanged = true;
                        }
                    }
                }

                // Check if any status was changed after sync.
                if (folderChanged)
                {
                    // folderChanged is set only inside the branch where the account exists, so
                    // account is not null here.
                    AppSettings.setAccountStatus(account.timestamp, reresp.messageCount);
                    AppSettings.setAccountLabel(account.timestamp, lbl);
                    broadcastInternal(new Intent("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS"));
                }

                if (reresp.newMessages != null && reresp.newMessages.length > 0)
                {
                    for (MailMessage m : reresp.newMessages)
                    {
                        // Messages already stored under the same server id are skipped, so a
                        // repeated push does not duplicate them.
                        if ( !MailApp.getMailController().hasMessage(m.serverId) )
                        {
                            if ( m.type == 1 )
                            {
                                // Type 1 messages are stored with empty pending text; types 2 and
                                // 3 additionally go through updateSpecial.
                                m.pendingText = "";
                            }
                            MailApp.getMailController().storeMessage(m);
                            messagesChanged = true;
                            if (m.type == 2 || m.type == 3)
                            {
                                MailApp.getMailController().updateSpecial(m);
                            }
                        }
                    }
                    // The new messages' bodies are loaded two seconds later (request 63).
                    if ( messagesChanged && requestHandler != null )
                    {
                        // Request 63 runs loadFolderMails for this folder two seconds later on the
                        // request thread.
                        Message load = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("request", 63);
                        bundle.putInt("folderID", folder.id);
                        load.setData(bundle);
                        requestHandler.sendMessage(load);
                    }
                    // Sender lookups run on a new thread so contact queries do not hold up the
                    // response thread. It walks every new message, including ones skipped above as
                    // already stored.
                    new Thread()
                    {
                        public void run()
                        {
                            // Whitelist handling applies only when both whitelist settings are on.
                            boolean useSender = AppSettings.isWhitelistEnabled() && AppSettings.isUseWhitelist();
                            for (MailMessage m : reresp.newMessages)
                            {
                                if ( m.type == 4 )
                                {
                                    String phone = BusinessLogic.getSenderPhoneNumber(m);
                                    Object[] contact = MethodAccessorNewApi.getContactByPhone(phone);

                                    // The contact lookup must return exactly id, lookup key and name
                                    // in that order; anything else is treated as no contact, and
                                    // the phone number becomes the sender address.
                                    if ( contact != null && contact.length == 3 )
                                    {
                                        m.senderId = (Long)contact[0];
                                        m.senderName = (String)contact[2];
                                        m.senderAddress = (String)contact[1];
                                    } else
                                    {
                                        if ( useSender )
                                        {
                                            // Unknown senders lose the initial flag only when
                                            // whitelist handling applies.
                                            m.initial = false;
                                        }

                                        m.senderId = -1L;
                                        m.senderName = null;
                                        m.senderAddress = phone;
                                    }
                                    MailApp.getMailController().updateSender(m);
                                } else
                                {
                                    // Types 2 and 3 resolve the recipient; every other type
                                    // resolves the sender.
                                    if ( m.type != 2 &&
                                            m.type != 3 )
                                    {
                                        BusinessLogic.resolveSenderUser(m, useSender);
                                    } else
                                    {
                                        BusinessLogic.resolveRecipient(m,useSender);
                                    }
                                }

                            }
                        }
                    }.start();
                }

                // Old messages are added without the stored-message check used for new ones.
                if (reresp.oldMessages != null && reresp.oldMessages.length > 0)
                {
                    for (MailMessage m : reresp.oldMessages)
                    {
                        MailApp.getMailController().addMessage(m);
                    }

                    messagesChanged = true;
                }

                if (reresp.messageIds != null && reresp.messageIds.length > 0)
                {
                    // The server's list of ids is removed from this folder.
                    BusinessLogic.deleteMessages(folder.id, reresp.messageIds);
                    messagesChanged = true;
                }

                if (messagesChanged)
                {
                    // One list update covers new, old and deleted messages together.
                    n = new Intent("at.meldalin.mobilemail.SERVICE_UPDMAILLIST");
                    n.putExtra("folderID", folder.id);
                    broadcastInternal(n);
                }

                // The refresh time is stamped only when the count is 3 or the state is dirty, so
                // other refreshes leave lastRefresh unchanged.
                if ( reresp.messageCount == 3 || reresp.dirty )
                {
                    folder.lastRefresh = System.currentTimeMillis();
                    Logger.d("reresp.accStatus == Constants.ACCSTATUS_LOADED || reresp.fullyloaded) "+folder.lastRefresh);

                    MailApp.getMailController().updateFolder(folder);
                }

                // Clears the marker that refreshFolder set: folder 7 clears "96_7".
                AppSettings.setPendingAccount("96_"+folder.id,false,false);

                if (MailApp.getMailController().getNewMailCount() > 0)
                {
                    Logger.d("REFRESH NEW MAILS to Notify");
                    // Update Notification.
                    Intent intent = new Intent("at.meldalin.mobilemail.SERVICE_NEWMAILS");
                    intent.setPackage(app.settings.AppSettings.packageName);
                    // Sent as an ordered broadcast limited to the app's package.
                    sendOrderedBroadcast(intent,null);
                }
            } else if ( resultCode == 208 )
            {
                // Retry the folder sync in ten seconds.
                Bundle bundle = new Bundle();
                Message message = new Message();
                bundle.putInt("folderID", folder.id);
                bundle.putInt("request", 96);
                message.setData(bundle);

                // When a handler is missing, the threads are started and this retry is not
                // scheduled.
                if ( requestHandler != null && responseHandler != null )
                    requestHandler.sendMessageDelayed(message, 10000);
                else
                    startWorkerThreads();
            } else
            {
                // Here the account is taken from the folder's accountId. The label is kept unless
                // the new one is non-empty.
                AppSettings.setAccountStatus(folder.accountId, reresp.messageCount);
                if ( lbl != null && lbl.length() > 0 )
                    AppSettings.setAccountLabel(folder.accountId, lbl);
                AppSettings.setPendingAccount("96_"+folder.id,false,false);
                broadcastInternal(new Intent("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS"));
            }

        } catch (Exception e)
        {
            Logger.error("refreshMails "+e.toString(), e);
        }
    }

    /**
     * Synchronized with refreshFolder on the service. It returns at once when sync is off, the
     * folder is null or the counter has reached the cap. Without an external list it loads the
     * folder's messages selected with argument 4.
     */
    private synchronized void loadFolderMails(DefaultFolder folder, Vector<MailMessage> toLoadExternal)
    {
        if ( !app.settings.AppSettings.syncEnabled )
            return;

        if ( folder == null )
            return;

        if ( pendingLoads >= maxParallelLoads )
            return;

        Vector<MailMessage> toLoad = null;

        if ( toLoadExternal == null )
            toLoad = MailApp.getMailController().getMessagesForFolder(folder.id,4);
        else
            toLoad = toLoadExternal;

        if ( toLoad == null )
            return;

        Enumeration<MailMessage> enums = toLoad.elements();

        // The loop runs while the counter is at most the cap and messages remain.
        while( pendingLoads <= maxParallelLoads )
        {
            if ( !enums.hasMoreElements() )
                break;

            MailMessage m = enums.nextElement();
            // Both branches mark the message status 9, but only messages with a body get a fetch
            // and count toward the cap.
            if ( !m.hasBody )
            {
                m.status = 9;
                MailApp.getMailController().updateMessage(m);
            } else
            {
                m.status = 9;
                MailApp.getMailController().updateMessage(m);

                MailApp.sendRequest(new MessageFetchRequest(m,this,0,-1,false,false));
                pendingLoads++;
            }
        }
    }


    /**
     * Removing earlier check messages first leaves exactly one pending. The delay is 60 seconds
     * with sync enabled and 120 seconds without. With a handler missing, the threads are started
     * instead, and the new thread's initRequests queues the check.
     */
    private void scheduleCheck()
    {
        if ( requestHandler == null || responseHandler == null )
        {
            startWorkerThreads();
        } else
        {
            requestHandler.removeMessages(5674);
            requestHandler.sendEmptyMessageDelayed(5674, app.settings.AppSettings.syncEnabled ? 60000 : 120000);
            // Poll less often while sync is not enabled.
        }
    }

    /**
     * Runs on the request thread with the extras of the AppReceiver broadcast; a missing extra
     * arrives as -1.
     */
    private void handleAction(String action, long accountID,int folderID, int type)
    {
        switch (action)
        {
            case "at.meldalin.mobilemail.APP_DELETEMAIL":
                BusinessLogic.checkDeletions(this);
                break;
            case "at.meldalin.mobilemail.APP_INIT":
                initSync();
                break;
            case "at.meldalin.mobilemail.APP_REFRESH":
                Logger.d("Mailservice BC_APP_REFRESH");
                // Type 2 enables the no-connection notification; any other type disables it by
                // setting -1.
                if ( type == 2 )
                {
                    requestType = 2;
                } else
                {
                    requestType = -1;
                }

                // Without an account, every type-0 folder and the social accounts are refreshed.
                if ( accountID == -1 )
                {
                    BusinessLogic.refreshSocialAccounts(true);
                    Vector<DefaultFolder> folders = MailApp.getMailController().getFolders(0);

                    if ( folders != null )
                    {
                        for (DefaultFolder f : folders)
                        {
                            refreshFolder(f);
                        }
                    }
                } else
                {
                    if ( folderID != -1 )
                    {

                        DefaultFolder folder = MailApp.getMailController().getFolder(folderID);

                        if ( folder != null )
                        {
                            // A folder that is not type 0 is replaced by its account's type-0
                            // folder, so a refresh of a type-3 folder refreshes the account's
                            // type-0 folder.
                            if ( folder.type != 0 )
                                folder = MailApp.getMailController().getFolder(accountID, 0);
                            refreshFolder(folder);
                        }
                    } else
                    {
                        refreshFolder(MailApp.getMailController().getFolder(accountID, 0));
                    }
                }
                break;
            case "at.meldalin.mobilemail.APP_SENDMAIL":
                BusinessLogic.sendPendingMails();
                break;
            case "at.meldalin.mobilemail.APP_SERVERRECONNECT":
                Logger.d("MailService received BC_APP_SERVERRECONNECT");
                // A second unforced broadcast 5 seconds after the first is ignored; one after 25
                // seconds restarts network I/O.
                if ( System.currentTimeMillis() - lastReconnect > 20000 )
                {
                    Logger.d("MailService do BC_APP_SERVERRECONNECT");
                    lastReconnect = System.currentTimeMillis();
                    MailApp.restartNetIo();
                }
                break;
            case "at.meldalin.mobilemail.APP_SERVERRECONNECT_FORCED":
                Logger.d("MailService do BC_APP_SERVERRECONNECT_FORCED");
                lastReconnect = System.currentTimeMillis();
                MailApp.restartNetIo();
                break;
            case Intent.ACTION_SCREEN_OFF:
                // Read by the next periodic check, which then treats the app as not visible.
                screenOff = true;
                break;
        }
    }

    // Regular check executed on a regular basis
    private void checkPeriodically()
    {

        if ( System.currentTimeMillis() - lastStart < 10000 )
        {
            Logger.d("no checkPeriodically ");
            scheduleCheck();
            return;
        } else
        {
            Logger.d("checkPeriodically");
        }

        try
        {
            if ( MailApp.isNetworkReachable() )
            {
                // Network I/O is started if it is missing, and restarted while sync is not
                // enabled.
                if ( MailApp.netIo == null )
                    MailApp.startNetIo(14);

                if ( !app.settings.AppSettings.syncEnabled )
                {
                    Logger.d("CLIENT IS OFFLINE " + MailApp.netIo + " " + app.settings.AppSettings.sslVerified);
                    MailApp.restartNetIo();
                }

                noConnCount = 0;

                Vector<DefaultFolder> folders = MailApp.getMailController().getFolders(0);

                if ( folders != null )
                {
                    int periodicAccountFlags;
                    // For example, two type-0 folders allow eight body fetches in flight.
                    maxParallelLoads = folders.size()*4;
                    BusinessLogic.refreshSocialAccounts(false);

                    for ( DefaultFolder folder : folders )
                    {
                        if ( folder == null )
                            continue;

                        // Only accounts whose flag is 0 are refreshed, but bodies are loaded for
                        // every folder.
                        periodicAccountFlags = AppSettings.getAccountFlag(folder.accountId);
                        if ( periodicAccountFlags == 0 )
                            refreshFolder(folder);
                        loadFolderMails(folder, null);
                    }

                }

                if (MailApp.getMailController().getNewMailCount() > 0)
                {
                    // Update Notification
                    Intent intent = new Intent("at.meldalin.mobilemail.SERVICE_NEWMAILS");
                    intent.setPackage(app.settings.AppSettings.packageName);
                    sendOrderedBroadcast(intent,null);
                }
                // Request teaser, account list and update info again every two hours.

                if ( pendingLoads == 0 )
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);
                    long sTime = sharedPreferences.getLong("inittime", -1);

                    // A missing "inittime" (-1) never triggers this. With inittime at 08:00, the
                    // requests go out on the first idle check after 10:00, and inittime is then
                    // reset.
                    if ( sTime != -1 && System.currentTimeMillis() > sTime + 2*60*60*1000 )
                    {
                        MailApp.sendRequest(new TeaserProvRequest());

                        MailApp.sendRequest(new AccountListRequest());
                        MailApp.sendRequest(new UpdateCheckRequest(null));
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("inittime", System.currentTimeMillis());
                        editor.apply();
                    }
                }

                // Reduce requests during startup.
                if ( System.currentTimeMillis() - lastFullCheck > 1000*60*7 && app.settings.AppSettings.notificationsEnabled &&
                        System.currentTimeMillis() - MailService.lastStart > 300000 )
                {
                    lastFullCheck = System.currentTimeMillis();
                    Logger.d("DOCHECK");

                    BusinessLogic.retryFailedSends(this);
                    BusinessLogic.sendPendingMails();
                    BusinessLogic.syncMailFlags();

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MailApp.appContext);

                    long sLastCheck = sharedPreferences.getLong("checkhalfdaily", -1);
                    // A missing key runs the check at once. The time is stored before the work, so
                    // a check that throws is not repeated on every pass.
                    if ( sLastCheck == -1 || (System.currentTimeMillis() > sLastCheck + 1000 * 60 * 60 * 12) )
                    {
                        Logger.d("deleteMail -> check half daily");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("checkhalfdaily", System.currentTimeMillis());
                        editor.apply();

                        BusinessLogic.checkDeletions(this);
                        BusinessLogic.retryDeletedMails(this);
                    }


                    sLastCheck = sharedPreferences.getLong("checkdaily", -1);
                    // The daily block cleans attachment dirs, purges mails, may request the splash
                    // screen, and refreshes account pictures.
                    if (sLastCheck == -1 || (System.currentTimeMillis() > sLastCheck + 1000 * 60 * 60 * 24))
                    {
                        Logger.d("check daily");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("checkdaily", System.currentTimeMillis());
                        editor.apply();

                        FileHelper.cleanAttachmentDirs(BusinessLogic.getExternalFilesPath());
                        FileHelper.cleanAttachmentDirs(BusinessLogic.getExternalCachePath());

                        if ( sharedPreferences.getBoolean("SETTINGS_GLOBALS_AUTOCLEANUP_DELETEDFOLDER", true) )
                            BusinessLogic.purgeOldMails();
                        BusinessLogic.purgeUnknownMails();

                        if (AppSettings.isDynSplashScreenEnabled())
                            MailApp.sendRequest(new SplashScreenRequest());

                        Drawable dAcc = MailApp.appContext.getResources().getDrawable(R.drawable.list_ic_account_mail_small);
                        // Pictures are requested at the icon's minimum height, or at 26 when the
                        // drawable is null.
                        int size = 26;
                        if (dAcc != null)
                            size = dAcc.getMinimumHeight();
                        Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);

                        if (accounts != null)
                        {
                            for (ImageData account1 : accounts)
                            {
                                MailApp.sendRequest(new AccountPictureRequest(account1, size, size, account1.thumbnailBytes));
                            }
                        }
                    }
                }

            } else
            {
                // Counts consecutive checks without network; the notification below needs at least
                // two.
                noConnCount++;
            }

            // Shown only when the start or refresh type was 2, and only once until errorNotified
            // is reset.
            if ( noConnCount > 1 && requestType == 2 && !errorNotified)
            {
                errorNotified = true;
                showNotification(new Intent(this, Splashscreen.class),
                        R.drawable.ic_error, getResources().getString(R.string.label_notification_noconn_tickertext),
                        getResources().getString(R.string.label_notification_noconn_contenttitle),
                        getResources().getString(R.string.label_notification_noconn_contenttext), 5);
            }

            // lastSyncTime advances only while the app is visible and the screen was not turned
            // off, so it ages once the app is hidden.
            if (MailApp.instance.isAppVisible() && !screenOff)
            {
                Logger.d("MailService app is visible");
                app.settings.AppSettings.lastSyncTime = System.currentTimeMillis();
                MailService.appVisible = true;
            } else
            {
                Logger.d("MailService -> appCurrentlyVisible = false;");
                MailService.appVisible = false;
                MailService.screenOff = false;
            }


            // Finally check status and auto-destroy if neccessary
            if ( ( app.settings.AppSettings.lastSyncTime != 0 && app.settings.AppSettings.lastSyncTime < System.currentTimeMillis() - 1000 * 60 * 10 )
                    ||
                    (app.settings.AppSettings.lastConnectTime != 0 && app.settings.AppSettings.lastConnectTime < System.currentTimeMillis() - 1000 * 60 * 10 ))
            {
                if ( app.settings.AppSettings.lastUpdateTime == 0 || (app.settings.AppSettings.lastUpdateTime != 0 &&  app.settings.AppSettings.lastUpdateTime < System.currentTimeMillis() - 1000*60*60))
                {
                    Logger.d("MAILSERVICE STOPPED!!!!");
                    lastStart = 0;
                    unregisterConnectivity();
                    MailApp.stopNetIo(15);
                    stopSelf();
                    instance = null;

                    return;
                }
            }
            // Reached on every path that did not stop the service.
            scheduleCheck();

        } catch (Exception e)
        {
            Logger.error("checkauto", e);
        }

    }

    /**
     * Synchronized with loadFolderMails. Returns without a request when the folder is null, sync
     * is off (after restarting network I/O), notifications are off, or the account is offline. An
     * offline account only has its refresh time stamped.
     */
    private synchronized void refreshFolder(DefaultFolder folder)
    {
        if ( folder == null )
            return;

        if ( !app.settings.AppSettings.syncEnabled )
        {
            MailApp.restartNetIo();
            return;
        }

        if ( !app.settings.AppSettings.notificationsEnabled )
        {
            Logger.d("netInit NOT Done!");
            return;
        }
        if ( BusinessLogic.isOfflineFor(folder.accountId) )
        {
            folder.lastRefresh = System.currentTimeMillis();
            Logger.d("accountNeedsBilling "+folder.lastRefresh);
            MailApp.getMailController().updateFolder(folder);
            return;
        }
        Logger.d("sync folderRefresh " +folder.name+" acc: "+folder.accountId+" folder: "+folder.id);

        // Sets the "96_<folderId>" marker that handleFolderRefresh clears when the response is
        // handled.
        AppSettings.setPendingAccount("96_"+folder.id,true,false);

        MailApp.sendRequest(new RefreshRequest(folder,this));
    }

    /**
     * Resets the fetch counter and refreshes every type-0 folder and the social accounts. While
     * the request thread exists, it reruns initRequests, which queues an immediate check. The next
     * scheduleCheck clears the extra check message, so only one chain of checks continues.
     */
    private void initSync()
    {
        pendingLoads = 0;
        Vector<DefaultFolder> folders = MailApp.getMailController().getFolders(0);
        BusinessLogic.refreshSocialAccounts(true);
        if ( folders != null )
        {
            for ( DefaultFolder folder : folders )
            {
                refreshFolder(folder);
            }
        }
        if ( requestHandler != null )
        {
            initRequests();
        }

        // Starting a sync delays the seven-minute maintenance block.
        lastFullCheck = System.currentTimeMillis();
    }

    /**
     * Setting the package limits delivery to components of this app.
     */
    private void broadcastInternal(Intent intent)
    {
        intent.setPackage(app.settings.AppSettings.packageName);
        sendBroadcast(intent);
    }


    /**
     * Creates each thread only when its field is null. Handlers are assigned later, once the
     * threads run, so a caller may still see null handlers right after this returns.
     */
    private void startWorkerThreads()
    {
        if ( responseThread == null )
        {
            responseThread = new ResponseThread();
            responseThread.setPriority(Thread.MIN_PRIORITY);
            responseThread.start();
        }

        if ( requestThread == null )
        {
            requestThread = new RequestThread();
            requestThread.setPriority(Thread.MIN_PRIORITY);
            requestThread.start();
        }
    }

    /**
     * Each call gets a distinct action, so every PendingIntent is new. A notification with the
     * same nID replaces the earlier one. The wake lock is released and its field cleared in
     * finally, as in onDestroy.
     */
    public final void showNotification(Intent i, int iconid, String tickerText, String title, String msg, int nID)
    {
        try
        {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Different ID will create new intents.
            i.setAction("" + System.currentTimeMillis());
            PendingIntent pI = PendingIntent.getActivity(this, 0/*requestCode*/, i, PendingIntent.FLAG_MUTABLE);

            Notification n =  new NotificationCompat.Builder(this, "ch_newmail").setContentTitle(title)
                    .setContentText(msg).setTicker(tickerText).setSmallIcon(iconid)
                    .setContentIntent(pI).setWhen(System.currentTimeMillis()).build();


            n.ledARGB = 0xFF00FF00;
            n.ledOffMS = 0;
            n.ledOnMS = 1;
            // Auto-cancel removes the notification when it is tapped; the flags already set by the
            // builder are kept.
            n.flags = Notification.FLAG_SHOW_LIGHTS | n.flags | Notification.FLAG_AUTO_CANCEL;
            n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;


            NotificationManagerCompat.from(this).notify(nID, n);

            if (MailApp.wakeLock != null)
            {
                MailApp.wakeLock.release();
            }

        } catch (Exception e)
        {
            Logger.error("showNot", e);

        } finally
        {
            MailApp.wakeLock = null;
        }
    }

    /**
     * Sets every account's status to 1, clears all pending markers, and tells the UI that accounts
     * changed. It then queues an immediate check. It runs when the request thread starts and from
     * initSync.
     */
    private void initRequests()
    {
        // Reset the status of every account.
        Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);

        if (accounts != null)
        {
            for (ImageData account : accounts)
            {
                AppSettings.setAccountStatus(account.timestamp, 1);
            }
        }

        AppSettings.clearPendingAccounts();
        MailApp.instance.sendAction("at.meldalin.mobilemail.SERVICE_UPDACCOUNTS");

        if ( requestHandler != null )
            requestHandler.sendEmptyMessage(5674);
    }

    public final void unregisterConnectivity()
    {
        try
        {
            // Unregistering a receiver that is not registered throws; the exception is ignored, so
            // handleStart can always unregister before registering.
            this.unregisterReceiver(connectivityReceiver);

        } catch (Exception e){}
    }

    /**
     * Binding is not supported; the service only takes start commands.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // The legacy callback also calls handleStart.
        handleStart(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleStart(intent);
        // START_STICKY lets the system recreate the service after it is killed; the new start may
        // have a null intent, which leaves requestType at -1.
        return START_STICKY;
    }

    /**
     * Records the start time, which holds periodic work back for 10 seconds and maintenance for 5
     * minutes. It re-registers the connectivity receiver and ensures the worker threads exist. It
     * can enter the foreground and start a full sync for types 1 and 2.
     */
    private void handleStart(Intent intent)
    {
        lastStart = System.currentTimeMillis();
        unregisterConnectivity();

        // Unregistering just before keeps repeated starts from registering the shared receiver
        // twice.
        registerReceiver(connectivityReceiver, new IntentFilter( "android.net.conn.CONNECTIVITY_CHANGE" ));

        startWorkerThreads();

        if ( intent != null )
        {
            if ( intent.getBooleanExtra("foreground", false) )
            {
                Notification notification = new NotificationCompat.Builder(this, "ch_newmail").setContentTitle(getString(R.string.mailservice_foreground_notification_title))
                        .setSmallIcon(R.drawable.ic_new_mail).setWhen(System.currentTimeMillis())
                        .setContentText(getString(R.string.mailservice_foreground_notification_text))
                        .setSound(null).setVibrate(null).build();
                // Clearing defaults keeps the foreground notification silent, with no sound or
                // vibration.
                notification.defaults = 0;
                // Id 123 is taken out again by stopForeground(true) after the first folder refresh
                // response.
                startForeground(123, notification);
                inForeground = true;
            }

            int type = intent.getIntExtra("type",-1);
            if ( type == 2 || type == 1 )
            {
                MailApp.startNetIo(13);
                requestType = type;
                // A new sync start allows the no-connection notification to appear again.
                this.errorNotified = false;
                initSync();
            } else
            {
                requestType = -1;
            }
        } else
        {
            requestType = -1;
        }
    }
}
