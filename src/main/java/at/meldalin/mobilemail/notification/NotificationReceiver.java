/*
 * Builds the new-mail notification (id 1) from messages flagged as new in accounts whose schedule
 * allows notifying. showNotification gathers the new message ids per account and skips a set
 * already recorded in AppSettings or not newly marked in the database. It then picks one of three
 * layouts: a single message, several messages in one account, or several accounts. It holds back
 * the notification when the current screen already shows that content. onReceive either clears
 * everything for the dismiss broadcast or shows the notification, and always releases
 * MailApp.wakeLock.
 */
package at.meldalin.mobilemail.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Accounts;
import at.meldalin.mobilemail.activities.MessageList;
import at.meldalin.mobilemail.activities.ShowMail;
import at.meldalin.mobilemail.activities.SocialMessageThreadView;
import at.meldalin.mobilemail.activities.VVMShowMail;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import app.billing.BaseActivity;

import app.settings.Logger;

import app.core.ImageData;
import app.core.BusinessLogic;
import app.core.MailMessage;
import app.core.AppSettings;

public class NotificationReceiver extends BroadcastReceiver {

    private synchronized void showNotification(Context context) {
        // result maps each account key to its new message ids, while allMsgsToNotify holds the
        // same ids flat for the duplicate checks.
        int totalMails = 0;
        String contentTitle = "";
        String contentText = "";
        boolean single = true;
        boolean playSound = false;
        boolean vibrate = false;

        Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);

        Map<Long, int[]> result = new HashMap<Long, int[]>();
        Vector<Integer> allMsgsToNotify = new Vector<Integer>();

        if (accounts == null) {
            return;
        }

        for (ImageData account : accounts) {
            // Flag 0 of the account's schedule decides whether it may notify at all; flags 1 and 2
            // later choose sound and vibration.
            if (BusinessLogic.getScheduleFlags(account.timestamp)[0]) {
                int[] mailsOfAccount = MailApp.getMailController().getMessageIds("isnew", account.timestamp);
                if (mailsOfAccount != null && mailsOfAccount.length > 0) {
                    result.put(account.timestamp, mailsOfAccount);
                    totalMails = totalMails + mailsOfAccount.length;
                    for (int ii : mailsOfAccount) {
                        allMsgsToNotify.add(ii);
                    }
                }
            } else {
                Logger.d("no notification allowed " + account.timestamp);
            }
        }

        if (totalMails > 0) {
            // If this exact id set was already mapped to accounts by an earlier notification,
            // nothing is posted again.
            if (AppSettings.areAccountIdsRegistered(allMsgsToNotify)) {
                //ignore as notification was already shown for this message set
                Logger.d("notificationAlreadyShown false");
                return;
            } else {
                // markNotified reports how many ids were newly marked; zero means every message
                // was notified before.
                int noOfNewMsgs = MailApp.getMailController().markNotified(allMsgsToNotify);
                if (noOfNewMsgs == 0) {
                    Logger.d("no new msg to notify DB");
                    return;
                }
            }
            Intent intent = null;

            Resources res = context.getResources();

            // The single layout covers exactly one new message in total; two or more, even in one
            // account, use the summary layouts.
            if (totalMails > 1) {
                single = false;
            } else {
                single = true;
            }

            if (single) {
                long accountid = -1;
                // With one message there is exactly one account key in result, so the first key is
                // the right one.
                accountid = result.keySet().iterator().next();
                boolean[] flags = BusinessLogic.getScheduleFlags(accountid);

                MailMessage mailToShow = MailApp.getMailController().getMessage(result.get(accountid)[0]);
                if (mailToShow == null) {
                    return;
                }

                // When the user is on the account list, the list of the mail's folder or the mail
                // itself, the marks are cleared and nothing is posted, because that content is
                // already on screen.
                if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof Accounts) {
                    MailApp.getMailController().clearNotified(result.get(accountid));
                    return;
                }
                if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof MessageList && BaseActivity.currentFolderId != null && BaseActivity.currentFolderId == mailToShow.folderId) {
                    MailApp.getMailController().clearNotified(result.get(accountid));
                    return;
                }
                if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof ShowMail && BaseActivity.currentMessageId != null && BaseActivity.currentMessageId == mailToShow.id) {
                    MailApp.getMailController().clearNotified(result.get(accountid));
                    return;
                }

                // Type 4 opens VVMShowMail, type 2 SocialMessageThreadView, and any other type
                // ShowMail.
                switch (mailToShow.type) {
                    case 4:
                        intent = new Intent(context, VVMShowMail.class);
                        break;
                    case 2:
                        intent = new Intent(context, SocialMessageThreadView.class);
                        break;
                    default:
                        intent = new Intent(context, ShowMail.class);
                }
                intent.putExtra("messageID", mailToShow.id);
                contentTitle = mailToShow.sender;
                // An empty or null subject falls back to the from field for the text line.
                if (mailToShow.subject != null && mailToShow.subject.length() > 0) {
                    contentText = mailToShow.subject;
                } else {
                    contentText = mailToShow.from;
                }
                playSound = flags[1];
                vibrate = flags[2];
                MailApp.getMailController().clearNotified(result.get(accountid));
                // Recording the ids lets a later broadcast with the same set return early at
                // areAccountIdsRegistered.
                AppSettings.mapAccountIds(result.get(accountid), accountid);
            } else {
                long accountid = -1;
                // Several messages in one account open that account's message list. The text is
                // the account name, or its email when the name is empty, plus the count; 3 new
                // mails in an account named Work give "Work (3 " followed by the plural label and
                // ")".
                if (result.keySet().size() == 1) {
                    accountid = result.keySet().iterator().next();
                    boolean[] flags = BusinessLogic.getScheduleFlags(accountid);
                    ImageData account = MailApp.getMailController().getAccount(accountid);
                    if (account != null) {
                        if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof Accounts) {
                            MailApp.getMailController().clearNotified(result.get(accountid));
                            return;
                        }
                        if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof MessageList && BaseActivity.currentAccountId != null && BaseActivity.currentAccountId == accountid) {
                            MailApp.getMailController().clearNotified(result.get(accountid));
                            return;
                        }
                        intent = new Intent(context, MessageList.class);
                        intent.putExtra("msglistType", 0);
                        intent.putExtra("accountID", accountid);
                        intent.putExtra("accountName", account.name);
                        contentTitle = res.getString(R.string.label_notification_contenttitle);
                        contentText = (account.name != null && account.name.length() > 0 ? account.name : account.email)
                                + " ("
                                + result.get(accountid).length
                                + " "
                                + res.getQuantityString(R.plurals.label_notification_unreadcount,
                                result.get(accountid).length) + ")";
                        playSound = flags[1];
                        vibrate = flags[2];
                        MailApp.getMailController().clearNotified(result.get(accountid));
                        AppSettings.mapAccountIds(result.get(accountid), accountid);
                    } else {
                        // Without an account record the schedule flags are not used, and sound and
                        // vibration are both on.
                        playSound = true;
                        vibrate = true;
                    }
                } else {
                    // Messages spread over several accounts open the account list; the text joins
                    // one "name (count label)" part per account.
                    intent = new Intent(context, Accounts.class);
                    contentTitle = res.getString(R.string.label_notification_contenttitle);
                    Iterator<Long> it = result.keySet().iterator();

                    if (BaseActivity.currentActivity != null && BaseActivity.currentActivity instanceof Accounts) {
                        while (it.hasNext()) {
                            long accId = it.next();
                            MailApp.getMailController().clearNotified(result.get(accId));
                        }
                        return;
                    }
                    ImageData account;
                    // Sound and vibration start on and are ANDed with each account's flags, so a
                    // single account that disables them turns them off for the whole notification.
                    playSound = true;
                    vibrate = true;
                    while (it.hasNext()) {
                        long accId = it.next();
                        boolean[] flags = BusinessLogic.getScheduleFlags(accId);
                        account = MailApp.getMailController().getAccount(accId);
                        int[] entriesOfAccount = result.get(accId);

                        contentText += account.name + " (" + entriesOfAccount.length
                                + " "
                                + res.getQuantityString(R.plurals.label_notification_unreadcount, entriesOfAccount.length) + ") ";

                        MailApp.getMailController().clearNotified(result.get(accId));
                        AppSettings.mapAccountIds(result.get(accId), accId);
                        if (playSound)
                            playSound = flags[1];
                        if (vibrate)
                            vibrate = flags[2];
                    }
                }
            }

            NotificationManagerCompat notifier = NotificationManagerCompat.from(context);

            // Notifications 5 and 1 are removed before id 1 is posted again, so one new-mail
            // notification replaces the earlier ones.
            notifier.cancel(5);
            notifier.cancel(1);

            // A unique action keeps PendingIntent.getActivity with request code 0 from reusing an
            // earlier PendingIntent whose extras point to another message or account.
            intent.setAction("" + System.currentTimeMillis());

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_newmail");

            Notification newAlerts = builder.setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setNumber(totalMails)
                    .setTicker(res.getString(R.string.label_notification_contenttitle))
                    .setSmallIcon(R.drawable.ic_new_mail)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .build();

            // Dismissing the notification sends the clear broadcast to this package, which
            // onReceive handles by clearing the stored notifications and account mappings.
            newAlerts.deleteIntent = PendingIntent.getBroadcast(context, 0, new Intent("at.meldalin.mobilemail.APP_CLEARNOTIFICATIONS").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            newAlerts.ledARGB = Color.GREEN;
            newAlerts.ledOffMS = 1000;
            newAlerts.ledOnMS = 1000;
            newAlerts.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            // Default sound and vibration are added only when the chosen flags allow them; the LED
            // blinks green, one second on and one second off.
            newAlerts.defaults |= playSound ? Notification.DEFAULT_SOUND : 0;
            newAlerts.defaults |= vibrate ? Notification.DEFAULT_VIBRATE : 0;

            notifier.notify(1, newAlerts);
        }
    }

    /**
     * Clears the notifications or shows the new mail notification, then releases the wake lock.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        try {
            // Only the dismiss action clears state; any other action, including a null one, leads
            // to showNotification.
            if (action != null && action.equals("at.meldalin.mobilemail.APP_CLEARNOTIFICATIONS")) {
                Logger.d("clear notifications");
                MailApp.getMailController().clearNotifications(-1);
                AppSettings.clearAccountMappings();
            } else {
                showNotification(context);
            }
        } catch (Exception e) {
            Logger.error("notification receiver", e);
        } finally {
            // Releasing in finally lets go of the wake lock even when building the notification
            // throws, and clearing the field keeps a later broadcast from releasing it a second
            // time.
            if (MailApp.wakeLock != null) MailApp.wakeLock.release();
            MailApp.wakeLock = null;
        }
    }
}
