/*
 * Renders a home-screen app widget that shows the newest messages of one selectable box and keeps
 * it current from the app's broadcasts. Each widget id stores its current box index in the default
 * shared preferences. Indexes 0 to 3 pick fixed views, and higher ones pick an account by
 * position. Callbacks store the context in a static field and post work to a Handler, which then
 * runs cycleBox or updateWidget. updateWidget queries a message cursor for the box, fills up to
 * four row slots through the bindMessage methods, wires the click PendingIntents and pushes the
 * RemoteViews to AppWidgetManager.
 */
package at.meldalin.mobilemail.notification;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.activities.ShowMail;
import at.meldalin.mobilemail.activities.SocialMessageThreadView;
import at.meldalin.mobilemail.activities.Splashscreen;
import at.meldalin.mobilemail.activities.VVMShowMail;

import java.util.Calendar;
import java.util.Vector;

import androidx.core.content.ContextCompat;
import app.settings.AppSettings;
import app.settings.Logger;

import app.core.BusinessLogic;
import app.core.ImageData;
import app.core.DefaultFolder;

public class Widget extends AppWidgetProvider {


    /**
     * Custom broadcast action sent by the mail icon's PendingIntent; onReceive answers it by
     * advancing that widget to its next box through cycleBox.
     */
    public static String useNextBoxAction = "at.meldalin.mobilemail.APPWIDGET_USENEXTBOX";
    /**
     * Custom broadcast action sent by tapping the status bar text; onReceive answers it by
     * starting or signalling the mail service and redrawing every widget of this provider.
     */
    public static String doRefreshAction = "at.meldalin.mobilemail.APPWIDGET_DOREFRESH";

    /**
     * Box indexes 0 to 3 select the fixed views handled in updateWidget; any index from
     * accountBoxOffset up selects an account.
     */
    private static int allAccountsBox = 0;
    private static int unreadInboxBox = 1;
    private static int favoritesBox = 2;
    private static int socialInboxBox = 3;

    /**
     * Box index minus this offset gives the position in the account list, so box 4 shows the first
     * account and box 6 the third.
     */
    private static int accountBoxOffset = 4;

    /**
     * Static and overwritten by each callback before it posts work; the preference helpers and
     * updateWidget read it, so any new entry point must set it first.
     */
    private static Context context;
    /**
     * Cached manager; onUpdate stores the one it is given, otherwise updateWidget and
     * showRefreshingStatus fetch it lazily.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Created lazily by getHandler, so it binds to the looper of the thread of the first callback
     * that posts work, and posted runnables run after that callback returns.
     */
    private Handler handler = null;
    /**
     * Set when this instance starts the mail service itself, so updateWidget shows the refreshing
     * text before the service reports progress; cleared when a refresh request finds the service
     * already running.
     */
    private boolean refreshPending = false;

    /**
     * Reads the stored box index for one widget; a widget with no stored value falls back to 0,
     * the all-accounts view.
     */
    private static int getBoxUsed(int appWidgetId){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("actualBoxUsed" + appWidgetId, 0);
    }


    /**
     * Maps a cursor message type to the activity that opens it: 1 to ShowMail, 2 and 3 to
     * SocialMessageThreadView, 4 to VVMShowMail, and anything else to null.
     */
    private Class<?> getActivityClass(int messageType) {
        Class<?> activityClass;

        switch (messageType) {
            case 1:
                activityClass = ShowMail.class;
                break;
            case 2:
            case 3:
                activityClass = SocialMessageThreadView.class;
                break;
            case 4:
                activityClass = VVMShowMail.class;
                break;
            default:
                activityClass = null;
                break;
        }

        return activityClass;
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * Drops the stored box index when a widget is deleted so the key for that id does not linger;
     * apply writes it out asynchronously.
     */
    private static void removeBoxUsed(int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("actualBoxUsed" + appWidgetId);
        editor.apply();
    }

    /**
     * Persists the box index chosen by cycleBox; apply updates the in-memory preferences at once,
     * so the getBoxUsed call in the following updateWidget already sees the new value.
     */
    private static void setBoxUsed(int appWidgetId, int boxIndex) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("actualBoxUsed" + appWidgetId, boxIndex);
        editor.apply();
    }

    /**
     * Fills the first message row from one cursor record and makes tapping it open the matching
     * activity with the message id, the box title, msglistType and, unless it is -1, the account
     * id. The other bindMessage methods repeat these steps for their own rows.
     */
    private void bindMessage1(RemoteViews remoteViews, int messageId, String senderName, String subject, String mailDate, boolean hasAttachment, boolean isNew, boolean isFavorite, String accountName, int msglistType, long accountId, int messageType, String vvm_from){
        // show message
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1, View.VISIBLE);

        // from (vvm: own sender field)
        String fromName = messageType == 4 ? vvm_from : senderName;
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg1_fromname, fromName);

        // subject
        if (messageType == 2){
            // For type 2 the subject is looked up through the mail controller by message id,
            // replacing the column 13 value that updateWidget passed in.
            subject = MailApp.getMailController().getSubject(messageId);
        }
        // The subject is parsed as HTML, so entities and tags in it render instead of showing as
        // raw text.
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg1_subject, Html.fromHtml(subject));

        // maildate
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg1_maildate, Html.fromHtml("&nbsp;" +  mailDate + "&nbsp;"));

        // attachment
        if (!hasAttachment || messageType == 4) {
            // Type 4 rows never show the attachment marker, even when the attachment flag is set.
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_attachment, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_attachment, View.VISIBLE);
        }

        // isnew
        if (isNew) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_isnew, View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so new and read rows keep the same layout.
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_isnew, View.INVISIBLE);
        }

        // isfavorite
        if (isFavorite) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_favorite, View.VISIBLE);
        } else {
            // The favorite marker uses GONE, so its space is released when the message is not a
            // favorite.
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1_favorite, View.GONE);
        }

        Class<?> cls = getActivityClass(messageType);

        Intent intent = new Intent(context, cls);
        // The action is made unique per row (time and message id) because Intent.filterEquals
        // ignores extras. Without it, every row's intent would match the others (same component,
        // request code 0), and FLAG_CANCEL_CURRENT would cancel the intent bound to an earlier
        // row, leaving every row opening the last bound message.
        intent.setAction("" + System.currentTimeMillis() + "_" + messageId);
        intent.putExtra("messageID", messageId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("msglistType", msglistType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An account id of -1 means the box is not a single account, so no accountID extra is
        // added and the receiving activity finds the key absent.
        if (accountId != -1) intent.putExtra("accountID", accountId);

        // Request code 0 is shared by all rows; only the unique action set above keeps their
        // PendingIntents apart.
        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_bottom_msg1,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE)
        );
    }

    /**
     * Second-row counterpart of bindMessage1, writing to the msg2 views.
     */
    private void bindMessage2(RemoteViews remoteViews, int messageId, String senderName, String subject, String mailDate, boolean hasAttachment, boolean isNew, boolean isFavorite, String accountName, int msglistType, long accountId, int messageType, String vvm_from){
        // show message
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2, View.VISIBLE);

        // from (vvm: own sender field)
        String fromName = messageType == 4 ? vvm_from : senderName;
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg2_fromname, fromName);

        // subject
        if (messageType == 2){
            subject = MailApp.getMailController().getSubject(messageId);
        }
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg2_subject, Html.fromHtml(subject));

        // maildate
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg2_maildate, Html.fromHtml("&nbsp;" +  mailDate + "&nbsp;"));

        // attachment
        if (!hasAttachment || messageType == 4) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_attachment, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_attachment, View.VISIBLE);
        }

        // isnew
        if (isNew) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_isnew, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_isnew, View.INVISIBLE);
        }

        // isfavorite
        if (isFavorite) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_favorite, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2_favorite, View.GONE);
        }

        Class<?> cls = getActivityClass(messageType);

        Intent intent = new Intent(context, cls);
        intent.setAction("" + System.currentTimeMillis() + "_" + messageId);
        intent.putExtra("messageID", messageId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("msglistType", msglistType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (accountId != -1) intent.putExtra("accountID", accountId);

        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_bottom_msg2,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE)
        );
    }

    /**
     * Third-row counterpart of bindMessage1, writing to the msg3 views.
     */
    private void bindMessage3(RemoteViews remoteViews, int messageId, String senderName, String subject, String mailDate, boolean hasAttachment, boolean isNew, boolean isFavorite, String accountName, int msglistType, long accountId, int messageType, String vvm_from){
        // show message
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3, View.VISIBLE);

        // from (vvm: own sender field)
        String fromName = messageType == 4 ? vvm_from : senderName;
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg3_fromname, fromName);

        // subject
        if (messageType == 2){
            subject = MailApp.getMailController().getSubject(messageId);
        }
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg3_subject, Html.fromHtml(subject));

        // maildate
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg3_maildate, Html.fromHtml("&nbsp;" +  mailDate + "&nbsp;"));

        // attachment
        if (!hasAttachment || messageType == 4) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_attachment, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_attachment, View.VISIBLE);
        }

        // isnew
        if (isNew) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_isnew, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_isnew, View.INVISIBLE);
        }

        // isfavorite
        if (isFavorite) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_favorite, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3_favorite, View.GONE);
        }

        Class<?> cls = getActivityClass(messageType);

        Intent intent = new Intent(context, cls);
        intent.setAction("" + System.currentTimeMillis() + "_" + messageId);
        intent.putExtra("messageID", messageId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("msglistType", msglistType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (accountId != -1) intent.putExtra("accountID", accountId);

        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_bottom_msg3,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE)
        );
    }

    /**
     * Fourth-row counterpart of bindMessage1; updateWidget calls it only when the screen is not
     * flagged as smallHeight.
     */
    private void bindMessage4(RemoteViews remoteViews, int messageId, String senderName, String subject, String mailDate, boolean hasAttachment, boolean isNew, boolean isFavorite, String accountName, int msglistType, long accountId, int messageType, String vvm_from){
        // show message
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4, View.VISIBLE);

        // from (vvm: own sender field)
        String fromName = messageType == 4 ? vvm_from : senderName;
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg4_fromname, fromName);

        // subject
        if (messageType == 2){
            subject = MailApp.getMailController().getSubject(messageId);
        }
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg4_subject, Html.fromHtml(subject));

        // maildate
        remoteViews.setTextViewText(R.id.widget_l_bottom_msg4_maildate, Html.fromHtml("&nbsp;" +  mailDate + "&nbsp;"));

        // attachment
        if (!hasAttachment || messageType == 4) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_attachment, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_attachment, View.VISIBLE);
        }

        // isnew
        if (isNew) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_isnew, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_isnew, View.INVISIBLE);
        }

        // isfavorite
        if (isFavorite) {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_favorite, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4_favorite, View.GONE);
        }

        Class<?> cls = getActivityClass(messageType);

        Intent intent = new Intent(context, cls);
        intent.setAction("" + System.currentTimeMillis() + "_" + messageId);
        intent.putExtra("messageID", messageId);
        intent.putExtra("accountName", accountName);
        intent.putExtra("msglistType", msglistType);
        if (accountId != -1) intent.putExtra("accountID", accountId);

        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_bottom_msg4,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE)
        );
    }

    /**
     * Rebuilds one widget's whole view from scratch. It picks the title, cursor and msglistType
     * from the stored box, then writes the status line. Next it binds up to four rows or the empty
     * text, wires the click intents and pushes the result. When the account list comes back null,
     * it returns without pushing anything.
     */
    private void updateWidget(int appWidgetId) {
        // Stays -1 unless an account box of an eligible type is shown; only then does the compose
        // intent carry an account.
        long composeAccountID = -1;
        Cursor cursor = null;
        int msglistType = 0;


        String title;
        // Account timestamp used as the account id in row intents; it stays -1 for fixed boxes and
        // for the no-account fallback.
        long accountID = -1;

        boolean smallHeight = false; // low-density screens show only three messages

        // Medium and low densities, plus one device model matched by Build.DEVICE, drop the fourth
        // row.
        if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW
                || Build.DEVICE.equals("GT-I9000")) {
            smallHeight = true;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_l);

        // Create an intent to force refresh
        Intent intentRefresh = new Intent(doRefreshAction);
        intentRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentRefresh.setPackage(AppSettings.packageName);
        // The current time cast to int serves as request code; the explicit package limits the
        // broadcast to this app, where onReceive matches doRefreshAction.
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentRefresh, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_l_bottom_statusbartext_container, pendingIntentRefresh);

        // Create an intent to cycle through boxes
        Intent intentUseNextBox = new Intent(useNextBoxAction);
        intentUseNextBox.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentUseNextBox.setPackage(AppSettings.packageName);
        // Same scheme as the refresh intent, but with useNextBoxAction, so onReceive calls
        // cycleBox for this widget id.
        PendingIntent pendingIntentUseNextBox = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() , intentUseNextBox, PendingIntent.FLAG_MUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_l_top_mailicon, pendingIntentUseNextBox);

        // Fixed boxes and account boxes set the title, the cursor and msglistType differently.
        // msglistType stays 0 for account boxes.
        int actualBoxUsed = getBoxUsed(appWidgetId);

        if (actualBoxUsed == allAccountsBox){
            title = context.getString(R.string.label_accounts_allaccounts);
            remoteViews.setTextViewText(R.id.widget_l_top_title, title);
            cursor = MailApp.getMailController().getMessageCursor(0, false, true);
            msglistType = 1;
        } else if (actualBoxUsed == unreadInboxBox){

            // The unread box keeps the all-accounts label as the title passed into row intents,
            // but displays its own fixed heading.
            title = context.getString(R.string.label_accounts_allaccounts);
            String fixtitle = context.getString(R.string.widget_top_inbox_unread);
            remoteViews.setTextViewText(R.id.widget_l_top_title, fixtitle);

            cursor = MailApp.getMailController().getUnreadInboxMessages();
            msglistType = 1;
        } else if (actualBoxUsed == favoritesBox){
            title = context.getString(R.string.label_accounts_favorites);
            remoteViews.setTextViewText(R.id.widget_l_top_title, title);
            cursor = MailApp.getMailController().getFavoritesCursor();
            msglistType = 2;
        } else if (actualBoxUsed == socialInboxBox){
            title = context.getString(R.string.label_accounts_socialinbox);
            remoteViews.setTextViewText(R.id.widget_l_top_title, title);
            cursor = MailApp.getMailController().getSocialInboxCursor();
            // msglistType is passed unchanged into every row intent; each fixed box sets its own
            // value, while account boxes leave it at 0.
            msglistType = 15;
        } else {
            // Example: box 5 gives index 1, the second account.
            int account_index = actualBoxUsed - accountBoxOffset;

            Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
            if (accounts == null) return;

            // A stale index past the end is clamped to the last account; for example, box 8 with
            // three accounts gives index 4, clamped to 2.
            if (account_index > accounts.size() - 1) account_index = accounts.size() - 1;

            if (accounts.size() > 0){
                // Accounts of type 2, 6 or 4 leave composeAccountID at -1, so the compose icon
                // opens without a preselected account.
                composeAccountID = (accounts.elementAt(account_index).type == 2
                    || accounts.elementAt(account_index).type == 6
                    || accounts.elementAt(account_index).type == 4)
                    ? -1 : accounts.elementAt(account_index).timestamp;

                title = accounts.elementAt(account_index).name;
                accountID = accounts.elementAt(account_index).timestamp;

                // Folder 0 of the chosen account is fetched, and its cursor drives the rows below.
                DefaultFolder inboxm = MailApp.getMailController().getFolder(accounts.elementAt(account_index).timestamp, 0);

                remoteViews.setTextViewText(R.id.widget_l_top_title, title);

                cursor = MailApp.getMailController().getFolderCursor(inboxm.id, inboxm.accountId, false);
            } else {
                // With no accounts the widget shows the all-accounts view, while the stored index
                // still points at an account box.
                title = context.getString(R.string.label_accounts_allaccounts);
                remoteViews.setTextViewText(R.id.widget_l_top_title, title);
                cursor = MailApp.getMailController().getMessageCursor(0, false, true);
                msglistType = 1;
            }
        }

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        // Days since the epoch in local time: the zone offset is added before the integer
        // division. Example with a +1 h offset at 23:30 UTC on day 20000: (20000*86400000 +
        // 84600000 + 3600000) / 86400000 gives 20001, the local date.
        long dayDiff = (System.currentTimeMillis() + today.getTimeZone().getOffset(System.currentTimeMillis())) / (long) 86400000;

        int actualYear = Calendar.getInstance().get(Calendar.YEAR);

        // set refresh time
        if ((app.core.AppSettings.refreshing && MailService.isRunning()) || this.refreshPending) {
            // While the service is refreshing, or this instance has just started it, the status
            // line shows the refreshing text instead of a time.
            remoteViews.setTextViewText(R.id.widget_l_bottom_statusbartext, context.getString(R.string.widget_bottom_statusbartext_onrefresh));
        } else {

            String dateLastRefresh;
            long lastRefresh = BusinessLogic.getBoundaryTimestamp(false);
            // A boundary timestamp of 0 means no refresh time is known, so the unknown label is
            // wrapped into the status template instead.
            if (lastRefresh == 0) {
                dateLastRefresh = context.getString(R.string.widget_bottom_statusbartext_unknown);
                dateLastRefresh = context.getString(R.string.widget_bottom_statusbartext, dateLastRefresh);
            } else {
                // formatShortDate gets today's day number, year and calendar so it can shorten
                // dates relative to now; the same values also format every row date below.
                dateLastRefresh = BusinessLogic.formatShortDate(lastRefresh, dayDiff, actualYear, today, false);
                dateLastRefresh = context.getString(R.string.widget_bottom_statusbartext, dateLastRefresh);
            }
            remoteViews.setTextViewText(R.id.widget_l_bottom_statusbartext, dateLastRefresh);
        }

        // messages

        if (smallHeight) {
            // On small screens the fourth row is set GONE up front, so it takes no space however
            // many records the cursor has.
            setMessage4Visibility(remoteViews, View.GONE);
        } else {
            setMessage4Visibility(remoteViews, View.VISIBLE);
        }

        // A null or empty cursor goes to the empty-text branch below.
        if (cursor != null && cursor.moveToFirst()){
            // message counter
            int messageCount = cursor.getCount();
            // Only the favorites and unread boxes show a count, and it is the cursor's total row
            // count, not the number of rows shown.
            if (messageCount > 0 &&
                    (actualBoxUsed == favoritesBox || actualBoxUsed == unreadInboxBox)) {
                remoteViews.setTextViewText(R.id.widget_l_top_counter, "" + messageCount);
            } else {
                remoteViews.setTextViewText(R.id.widget_l_top_counter, "");
            }

            setEmptyTextVisibility(remoteViews, View.GONE);
            int messageID;
            String senderName;
            String subject;
            boolean hasAttachment;
            boolean isnew;
            boolean isfavorite;
            String mailDate;
            int messageType;
            int i = 0;
            String vvm_from;

            do{

                // Columns read here are 0 id, 1 subject (13 for type 2), 2 sender, 3 attachment
                // flag, 4 new flag, 5 date, 6 favorite flag, 7 type and 10 vvm_from; a flag counts
                // as set only when it equals 1.
                messageID = cursor.getInt(0);
                messageType = cursor.getInt(7);
                if (messageType == 2) {
                    subject = cursor.getString(13);
                } else {
                    subject = cursor.getString(1);
                }
                senderName = cursor.getString(2);
                hasAttachment = cursor.getInt(3) == 1;
                isnew = cursor.getInt(4) == 1;
                mailDate = BusinessLogic.formatShortDate(cursor.getLong(5), dayDiff, actualYear, today, false);
                isfavorite = cursor.getInt(6) == 1;

                vvm_from = cursor.getString(10);

                if (i == 0) {
                    // The box title goes into every row intent as accountName, whatever account
                    // the individual message belongs to.
                    bindMessage1(remoteViews, messageID, senderName, subject, mailDate, hasAttachment, isnew, isfavorite, title, msglistType, accountID, messageType, vvm_from);
                } else if (i == 1){
                    bindMessage2(remoteViews, messageID, senderName, subject, mailDate, hasAttachment, isnew, isfavorite, title, msglistType, accountID, messageType, vvm_from);
                } else if (i == 2){
                    bindMessage3(remoteViews, messageID, senderName, subject, mailDate, hasAttachment, isnew, isfavorite, title, msglistType, accountID, messageType, vvm_from);
                }
                else if (i == 3){
                    // On small screens a fourth record is not bound; the row is made invisible and
                    // then GONE, and the later setting wins.
                    if (smallHeight) {
                        hideMessage4(remoteViews);
                        setMessage4Visibility(remoteViews, View.GONE);
                    } else {
                        bindMessage4(remoteViews, messageID, senderName, subject, mailDate, hasAttachment, isnew, isfavorite, title, msglistType, accountID, messageType, vvm_from);
                    }
                }

                i++;

            }while(cursor.moveToNext() && i < 4);
            // Since moveToFirst succeeded, the loop ran at least once, so i now counts the filled
            // rows from 1 to 4; the cursor is closed once binding is done.
            cursor.close();

            // Slots with no record are made invisible. For example, i == 2 hides rows 3 and 4, and
            // on small screens row 4 is set GONE again. With i == 4 every slot is bound.
            if (i <= 3){
                if (i == 1){
                    hideMessage2(remoteViews);
                    hideMessage3(remoteViews);
                    hideMessage4(remoteViews);
                    if (smallHeight) {
                        setMessage4Visibility(remoteViews, View.GONE);
                    }
                } else if (i == 2){
                    hideMessage3(remoteViews);
                    hideMessage4(remoteViews);
                    if (smallHeight) {
                        setMessage4Visibility(remoteViews, View.GONE);
                    }
                } else if (i == 3){
                    hideMessage4(remoteViews);
                    if (smallHeight) {
                        setMessage4Visibility(remoteViews, View.GONE);
                    }
                }
            }

        } else {
            // The cursor may exist but be empty, so it is closed before every row is hidden and
            // the empty text shown.
            if (cursor != null) {
                cursor.close();
            }
            remoteViews.setTextViewText(R.id.widget_l_top_counter, "");
            hideMessage1(remoteViews);
            hideMessage2(remoteViews);
            hideMessage3(remoteViews);
            hideMessage4(remoteViews);
            setEmptyTextVisibility(remoteViews, View.VISIBLE);
        }


        // The compose intent uses the widget id as request code, so each widget keeps its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces only that widget's previous one.
        Intent intentCreateMail = new Intent(context, ComposeMail.class);
        if (composeAccountID != -1)
            intentCreateMail.putExtra("accountID", composeAccountID);
        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_top_composeicon,
                PendingIntent.getActivity(context, appWidgetId, intentCreateMail, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));

        // Tapping the title opens the splash screen; with a fixed request code and no update flag,
        // an existing matching PendingIntent is reused as is.
        Intent intentOpenApp = new Intent(context, Splashscreen.class);
        intentOpenApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        remoteViews.setOnClickPendingIntent(
                R.id.widget_l_top_title,
                PendingIntent.getActivity(context, 0, intentOpenApp, PendingIntent.FLAG_MUTABLE));

        // Lazy fetch for paths other than onUpdate, which seeds this field.
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // updateAppWidget replaces the widget's whole view with this RemoteViews, which is why
        // every part is set again on each call.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Writes only the status line through a partial update, leaving the rows as they are; nothing
     * is sent unless a refresh is flagged or pending.
     */
    private void showRefreshingStatus(int appWidgetId){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_l);
        if (app.core.AppSettings.refreshing || this.refreshPending){
            remoteViews.setTextViewText(R.id.widget_l_bottom_statusbartext, context.getString(R.string.widget_bottom_statusbartext_onrefresh));
            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(context);
            }
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Advances one widget to its next box, skipping fixed boxes turned off in settings, wrapping
     * to box 0 after the last account, then redraws it. Example with two accounts, favorites and
     * social inbox off, at box 1: the index -3 is below 1, so the box goes to 2, is skipped to 3,
     * then to 4, and 4-4 = 0 is below 2, so the first account shows. From box 5 the index 1 is not
     * below 1, so box 0 is stored.
     */
    private void cycleBox(int appWidgetId){
        Vector<ImageData> accounts = MailApp.getMailController().getAccounts(false);
        int actualBoxUsed = getBoxUsed(appWidgetId);

        int account_index = actualBoxUsed - accountBoxOffset;

        if (account_index < accounts.size() - 1){

            actualBoxUsed ++;

            boolean allAccIsOn = app.core.AppSettings.isUnifiedInboxEnabled();
            boolean favAccIsOn = app.core.AppSettings.isFavoritesEnabled();
            boolean socialInboxAccIsOn = app.core.AppSettings.isSocialInboxEnabled() && app.core.AppSettings.isUseSocialInbox();

            if (actualBoxUsed == allAccountsBox && !allAccIsOn) {
                actualBoxUsed++;
            }

            // The unread box at index 1 has no setting check here, so it is never skipped.
            if (actualBoxUsed == favoritesBox && !favAccIsOn) {
                actualBoxUsed++;
            }

            if (actualBoxUsed == socialInboxBox && !socialInboxAccIsOn) {
                actualBoxUsed++;
            }

            // Skips can push the index into the account range; with no account at that position,
            // the widget wraps to box 0.
            if (actualBoxUsed - accountBoxOffset >= accounts.size()){
                // reset box used index --> "ALL" if there are no further accounts
                actualBoxUsed = 0;
            }

            setBoxUsed(appWidgetId, actualBoxUsed);

        } else {
            setBoxUsed(appWidgetId, 0);
        }

        // Redraws at once, so the tap shows the new box.
        updateWidget(appWidgetId);
    }

    /**
     * Stores the context the preference helpers need, then clears the stored box index of each
     * removed widget on the handler.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.d("MMWIDGET onDelete");
        Widget.context = context;

        final int[] appWidgetIdsF = appWidgetIds;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<appWidgetIdsF.length;i++) {
                    removeBoxUsed(appWidgetIdsF[i]);
                }
            }
        });
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.d("MMWIDGET CREATED?");
    }

    /**
     * super.onReceive runs first and dispatches the standard widget broadcasts to onUpdate,
     * onDeleted and onEnabled, so those still run without a configuration; only the custom actions
     * below are skipped in that case.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Widget.context = context;
        String action = intent.getAction();
        if (!BusinessLogic.hasConfiguration(context)) return;

        Logger.d("Widget receive action: " + action);

        if (action.equals(useNextBoxAction)) {
            // Without a widget id extra, nothing is cycled.
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                // use next mailbox
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable captures the intent and reads the widget id only when it
                        // runs, defaulting to -1.
                        cycleBox(
                                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                        );
                    }
                });
            }
        } else if (action.equals(doRefreshAction)){
            Logger.d("action ACTION_APPWIDGET_DOREFRESH");

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // force refresh
                    AppSettings.lastSyncTime = System.currentTimeMillis();
                    // Both sync timestamps are set to the current time before the service is
                    // started or signalled.
                    AppSettings.lastConnectTime = System.currentTimeMillis();

                    if (!MailService.isRunning()) {
                        Logger.d("Widget starts Service");
                        try {
                            Intent svc = new Intent(context, MailService.class);
                            svc.putExtra("type", 1);
                            context.startService(svc);
                            // Marks the refresh as pending, so the redraw below shows the
                            // refreshing text.
                            refreshPending = true;
                        } catch (IllegalStateException ex) {
                            try {
                                // Starting a background service can throw IllegalStateException on
                                // newer Android versions; this path starts it as a foreground
                                // service through the application context with a foreground extra,
                                // and refreshPending is not set here.
                                Intent serviceIntent = new Intent(MailApp.appContext, MailService.class);
                                serviceIntent.putExtra("type", 1);
                                serviceIntent.putExtra("foreground", true);
                                ContextCompat.startForegroundService(MailApp.appContext, serviceIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        Logger.d("Widget refresh");
                        // The service is already running, so it is asked to refresh by broadcast
                        // and the pending flag is cleared.
                        refreshPending = false;
                        Intent intent = new Intent("at.meldalin.mobilemail.APP_REFRESH");
                        intent.setPackage(AppSettings.packageName);
                        context.sendBroadcast(intent);
                    }

                    // Every widget of this provider is redrawn, not only the one that was tapped.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, Widget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    for (int i = 0; i < appWidgetIds.length; i++) {
                        updateWidget(appWidgetIds[i]);
                    }
                }
            });
        } else if (action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS")
                || action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_ACCDELETED")
                || action.equals("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGDELETED")
                || action.equals("at.meldalin.mobilemail.SERVICE_REFRESHDONE")
                || action.equals("at.meldalin.mobilemail.APP_UPDATEAPPWIDGET")
                || action.equals("at.meldalin.mobilemail.SERVICE_NEWMAILS_NOT")) {
            // These broadcasts trigger a full redraw of every widget of this provider on the
            // handler.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, Widget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    for (int i = 0; i < appWidgetIds.length; i++) {
                        updateWidget(appWidgetIds[i]);
                    }
                }
            });
        } else if (action.equals("at.meldalin.mobilemail.SERVICE_REFRESHSTARTED")){
            // Refresh start is handled synchronously and touches only the status line of each
            // widget.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, Widget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int i = 0; i < appWidgetIds.length; i++){
                showRefreshingStatus(appWidgetIds[i]);
            }
        }
    }


    /**
     * Seeds the shared context and manager, then redraws each requested widget on the handler
     * after this callback returns.
     */
    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.d("MMWIDGET onUpdate");
        Widget.context = context;
        this.appWidgetManager = appWidgetManager;

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<appWidgetIds.length;i++) {
                    updateWidget(appWidgetIds[i]);
                }
            }
        });
    }

    /**
     * Hidden rows use INVISIBLE and keep their space, unlike a fourth row set GONE.
     */
    private void hideMessage1(RemoteViews remoteViews){
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg1, View.INVISIBLE);
    }

    private void hideMessage2(RemoteViews remoteViews){
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg2, View.INVISIBLE);
    }

    private void hideMessage3(RemoteViews remoteViews){
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg3, View.INVISIBLE);
    }


    /**
     * Unlike hideMessage4, this lets callers pass GONE so the fourth row frees its space on small
     * screens.
     */
    private void setMessage4Visibility(RemoteViews remoteViews, int visibility){
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4, visibility);
    }

    private void hideMessage4(RemoteViews remoteViews){
        remoteViews.setViewVisibility(R.id.widget_l_bottom_msg4, View.INVISIBLE);
    }

    /**
     * Shown only when the cursor is null or empty; updateWidget hides it once any record is bound.
     */
    private void setEmptyTextVisibility(RemoteViews remoteViews, int visibility){
        remoteViews.setViewVisibility(R.id.widget_l_msg_emptytext, visibility);
    }

}
