package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;

import app.asynctask.AuthTask;
import app.db.MailController;
import app.dialogs.StyledAlertDialog;
import app.dialogs.StyledOkDialog;
import app.request.FolderStateRequest;
import app.request.InitRequest;
import app.request.MessageUpdateRequest;
import app.settings.AccountType;
import app.settings.Logger;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activities.Accounts;
import at.meldalin.mobilemail.activities.ComposeMail;
import at.meldalin.mobilemail.activities.MessageList;
import at.meldalin.mobilemail.activities.ShowMail;
import at.meldalin.mobilemail.activities.SocialDetailfeed;
import at.meldalin.mobilemail.activities.SocialMessageThreadView;
import at.meldalin.mobilemail.activities.SocialNewsfeed;
import at.meldalin.mobilemail.activities.SocialStatusUpdater;
import at.meldalin.mobilemail.activities.Updater;
import at.meldalin.mobilemail.activities.VVMShowMail;
import at.meldalin.mobilemail.activities.settings.SettingsProcessor;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.notification.MailService;
import at.meldalin.mobilemail.notification.Widget;
import at.meldalin.mobilemail.views.FOM;

/**
 * The app's static action hub: opens the screens, runs the mail and account actions through
 * MailController and the broadcasts MailService handles, shows the dialogs every screen shares and
 * holds the formatting and path helpers.
 *
 * Message status codes used here: 2 queued for sending, 3 being sent, 4 sending failed, 7 marked
 * for deletion on the server, 11 deletion to be retried.
 */
public class BusinessLogic {

	private static final String ACTION_PREFIX = "at.meldalin.mobilemail.";

	/**
	 * Only the last factor is long, so 24*60*60 stays an int (86,400) and the product is the long
	 * 86,400,000. Day counts multiplied by DAY are therefore computed as long too.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Local ids of the messages sent for deletion, per account and server message number, so the
	 * server's answer can be mapped back to local rows.
	 */
	private static final Hashtable<Long, Hashtable<Integer, Integer>> pendingDeletions = new Hashtable<Long, Hashtable<Integer, Integer>>();

	/**
	 * These references let each show method skip while its dialog is on screen; a dismissed one is
	 * replaced on the next call.
	 */
	private static Dialog stolenDialog;
	private static Dialog unknownUserDialog;
	private static Dialog roamingDialog;
	private static Dialog authDialog;
	// an optional update is offered once per process, a mandatory one on every screen
	private static boolean updateOffered = false;

	// -------------------------------------------------------------------------
	// Screens
	// -------------------------------------------------------------------------

	/**
	 * With a single account in one-account mode the main screen is its message list, otherwise
	 * the accounts overview. Null accounts are read from the database.
	 */
	public static void openMainScreen(Context context, Vector<ImageData> accounts) {
		if (accounts == null)
			accounts = MailApp.getMailController().getAccounts(false);

		if (accounts.size() == 1 && context.getResources().getBoolean(R.bool.oneaccountmode_enabled)) {
			ImageData account = accounts.get(0);
			// timestamp serves as the account id, as everywhere accounts are handled here.
			openMessageList(context, 0, account.timestamp, account.name, true);
		} else {
			openAccounts(context);
		}
	}

	/**
	 * Brings the accounts overview to the front, closing the screens above it.
	 */
	public static void openAccounts(Context context) {
		Intent intent = new Intent(context, Accounts.class);
		// CLEAR_TOP together with SINGLE_TOP reuses an overview already on the stack instead of
		// creating a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(context, intent);
	}

	/**
	 * clearTop replaces a message list already on the back stack (opening from the overview);
	 * without it the new list is stacked on the current screen.
	 */
	public static void openMessageList(Context context, int listType, long accountId, String accountName, boolean clearTop) {
		Intent intent = new Intent(context, MessageList.class);
		intent.putExtra("msglistType", listType);
		intent.putExtra("accountID", accountId);
		intent.putExtra("accountName", accountName);
		if (clearTop)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(context, intent);
	}

	/**
	 * Replaces the current message screen with the neighbour given as {id, message type}, as
	 * returned by MailController.getAdjacentMessageIds. Nothing happens without a neighbour.
	 */
	public static void openShowMail(Activity activity, int[] ids, int listType, String accountName, boolean previous) {
		// -1 in either part means there is no neighbour in that direction, and the current screen
		// stays open.
		if (ids == null || ids.length < 2 || ids[0] == -1 || ids[1] == -1)
			return;

		Class<?> screen = ShowMail.class;
		if (ids[1] == 4)
			screen = VVMShowMail.class;
		else if (ids[1] == 2 || (ids[1] == 3 && activity instanceof SocialMessageThreadView))
			screen = SocialMessageThreadView.class;

		Intent intent = new Intent(activity, screen);
		intent.putExtra("messageID", ids[0]);
		intent.putExtra("accountName", accountName);
		intent.putExtra("msglistType", listType);
		activity.startActivity(intent);
		// Finishing the current screen keeps paging from piling message screens on the back stack.
		activity.finish();
		MethodAccessorNewApi.overrideSlideTransition(previous, activity);
	}

	public static void openSettings(Activity activity, long accountId) {
		Intent intent = new Intent(activity, SettingsProcessor.class);
		intent.putExtra("serverid", accountId);
		activity.startActivity(intent);
	}

	/**
	 * Opens the device's contacts.
	 */
	public static void openContacts(Activity activity) {
		try {
			activity.startActivity(MethodAccessorNewApi.newViewContactsIntent());
		} catch (Exception e) {
			Logger.error("openContacts", e);
		}
	}

	/**
	 * Opens the address in a browser; addresses without a scheme are taken as http.
	 */
	public static void openUrl(String url, Context context) {
		if (url == null || url.length() == 0)
			return;
		if (Uri.parse(url).getScheme() == null)
			url = "http://" + url;
		try {
			// If no app can open the address, the error is logged and the user sees nothing.
			startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Logger.error("openUrl " + url, e);
		}
	}

	public static String getFacebookProfileUrl(String userId) {
		// A null id gives the bare Facebook address.
		return "https://www.facebook.com/" + (userId != null ? userId.trim() : "");
	}

	/**
	 * A link of a social text: with an account, "#tag" searches the tag and "@name" opens the
	 * profile; anything else opens in the browser.
	 */
	public static void openLink(Context context, String link, long accountId) {
		if (link == null || link.length() == 0)
			return;
		// Without an account (-1), tags and names are plain links; a lone "#" or "@" also goes to
		// openUrl.
		if (accountId != -1 && link.startsWith("#") && link.length() > 1) {
			openTwitterHashtag(context, accountId, link);
		} else if (accountId != -1 && link.startsWith("@") && link.length() > 1) {
			// User id 0 makes the profile screen look the user up by screen name, which also
			// serves as the name.
			openTwitterProfile(context, accountId, 0, link.substring(1), link.substring(1));
		} else {
			openUrl(link, context);
		}
	}

	public static void openFacebookNewsfeed(Context context, long accountId, String userId, String userName, boolean isPage) {
		Intent intent = socialIntent(context, accountId, 6);
		intent.putExtra("fbUserId", userId);
		intent.putExtra("fbUserName", userName);
		intent.putExtra("fbIsPage", isPage);
		startActivity(context, intent);
	}

	/**
	 * A user id of 0 is looked up by the screen from the screen name.
	 */
	public static void openTwitterProfile(Context context, long accountId, long userId, String screenName, String name) {
		Intent intent = socialIntent(context, accountId, 5);
		intent.putExtra("twId", userId);
		intent.putExtra("twScreenname", screenName);
		intent.putExtra("twName", name);
		startActivity(context, intent);
	}

	public static void openTwitterHashtag(Context context, long accountId, String searchText) {
		Intent intent = socialIntent(context, accountId, 5);
		intent.putExtra("twSearchStr", searchText);
		startActivity(context, intent);
	}

	public static void openTwitterUserSearch(Context context, long accountId, String searchText) {
		Intent intent = socialIntent(context, accountId, 5);
		intent.putExtra("twUserSearchStr", searchText);
		startActivity(context, intent);
	}

	/**
	 * Opens item pos of the feed stored under key (fbId: the profile feed it belongs to). animate
	 * slides the new screen in, from the left when previous is set.
	 */
	public static void openSocialDetail(String key, int pos, String fbId, Activity activity, long accountId, String accountName, boolean previous, boolean animate) {
		Intent intent = new Intent(activity, SocialDetailfeed.class);
		intent.putExtra("baseKeyHashmap", key);
		intent.putExtra("position", pos);
		intent.putExtra("fbId", fbId);
		intent.putExtra("accountID", accountId);
		intent.putExtra("accountName", accountName);
		activity.startActivity(intent);
		if (animate)
			MethodAccessorNewApi.overrideSlideTransition(previous, activity);
	}

	/**
	 * Opens the status or tweet composer; replyId -1 writes a new post.
	 */
	public static void openStatusUpdater(Activity activity, long accountId, int msgType, String fbUserId, long replyId, String screenName) {
		Intent intent = new Intent(activity, SocialStatusUpdater.class);
		intent.putExtra("accountID", accountId);
		intent.putExtra("msgType", msgType);
		intent.putExtra("fbUserID", fbUserId);
		intent.putExtra("twPostID", replyId);
		intent.putExtra("twScreenName", screenName);
		activity.startActivity(intent);
	}

	/**
	 * Type 5 opens the Twitter feed and 6 the Facebook one, matching the account types in
	 * refreshSocialAccounts.
	 */
	private static Intent socialIntent(Context context, long accountId, int msgType) {
		Intent intent = new Intent(context, SocialNewsfeed.class);
		intent.putExtra("accountID", accountId);
		intent.putExtra("msgType", msgType);
		return intent;
	}

	/**
	 * Sends the intent to the app's own receivers.
	 */
	private static void broadcast(Intent intent) {
		// Restricting the broadcast to the app's package keeps it from reaching other apps.
		intent.setPackage(app.settings.AppSettings.packageName);
		MailApp.appContext.sendBroadcast(intent);
	}

	private static void startActivity(Context context, Intent intent) {
		// Android refuses to start an activity from a service or the application context without a
		// new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// -------------------------------------------------------------------------
	// Composing
	// -------------------------------------------------------------------------

	/**
	 * A new mail; accountId -1 leaves the account to the composer.
	 */
	public static void composeMessage(Activity activity, long accountId) {
		Intent intent = new Intent(activity, ComposeMail.class);
		// Without the extra, the composer gets no account id at all.
		if (accountId != -1)
			intent.putExtra("accountID", accountId);
		activity.startActivity(intent);
	}

	/**
	 * Opens a stored draft or outgoing mail for editing.
	 */
	public static void composeNormal(Activity activity, int msgId) {
		Intent intent = new Intent(activity, ComposeMail.class);
		intent.putExtra("normalMsgID", msgId);
		activity.startActivity(intent);
	}

	/**
	 * sendType 1 reply, 2 forward, 3 reply to all, referring to the server copy of the message.
	 */
	public static void composeReplyOrForward(Activity activity, MailMessage message, int sendType) {
		Intent intent = composeIntent(activity, message, sendType);
		intent.putExtra("messageServerID", message.serverId);
		// Reply goes to the sender; reply to all adds every To address, one per line, and keeps
		// Cc. Forward starts with no recipients.
		if (sendType == 1) {
			intent.putExtra("receiver", message.from);
		} else if (sendType == 3) {
			intent.putExtra("receiver", message.from + "\n" + message.to);
			intent.putExtra("cc", message.cc);
		}
		activity.startActivity(intent);
	}

	/**
	 * For own (sent) mails, which have no server copy to refer to: the new mail carries their
	 * text. A reply goes to the same recipients.
	 */
	public static void composeInline(Activity activity, MailMessage message, boolean reply) {
		Intent intent = composeIntent(activity, message, reply ? 1 : 2);
		intent.putExtra("body", message.body);
		if (reply) {
			intent.putExtra("receiver", message.to);
			intent.putExtra("cc", message.cc);
		}
		activity.startActivity(intent);
	}

	public static void composeForwardVvm(Activity activity, MailMessage message) {
		Intent intent = new Intent(activity, ComposeMail.class);
		intent.putExtra("forwardInlineVVMMsgID", message.id);
		activity.startActivity(intent);
	}

	/**
	 * A direct message from the Twitter account (socialType 3) to the user id, shown as
	 * recipientName; the account decides the kind of message.
	 */
	public static void composeTwitter(Activity activity, long accountId, int socialType, String recipientId, String recipientName) {
		Intent intent = new Intent(activity, ComposeMail.class);
		intent.putExtra("accountID", accountId);
		intent.putExtra("sendtype", 0);
		intent.putExtra("receiver", recipientId);
		intent.putExtra("receiverName", recipientName);
		activity.startActivity(intent);
	}

	private static Intent composeIntent(Activity activity, MailMessage message, int sendType) {
		Intent intent = new Intent(activity, ComposeMail.class);
		intent.putExtra("accountID", message.accountId);
		intent.putExtra("sendtype", sendType);
		// Forward uses the forward prefix; reply and reply to all use the reply prefix.
		intent.putExtra("subject", activity.getString(sendType == 2 ? R.string.label_forwardprefix : R.string.label_replyprefix)
				+ " " + message.subject);
		return intent;
	}

	// -------------------------------------------------------------------------
	// Mail actions
	// -------------------------------------------------------------------------

	/**
	 * Asks MailService for a refresh of the folder (null: of every account). Without a running
	 * service it is started, which refreshes everything. userAction reports a missing connection
	 * on the screen.
	 */
	public static void refreshFolder(Activity activity, DefaultFolder folder, boolean userAction) {
		// While offline the refresh is dropped, not queued; only a user action with a screen is
		// told.
		if (!MailApp.isNetworkReachable()) {
			if (userAction && activity != null)
				new StyledOkDialog(activity, R.string.popup_splashscreen_noconnection, null, false);
			return;
		}

		// The started service refreshes every account, so a folder given here is not refreshed
		// separately.
		if (!MailService.isRunning()) {
			Intent service = new Intent(MailApp.appContext, MailService.class);
			service.putExtra("type", 1);
			MailApp.appContext.startService(service);
			return;
		}

		Intent intent = new Intent(ACTION_PREFIX + "APP_REFRESH");
		if (folder != null) {
			intent.putExtra("accountID", folder.accountId);
			intent.putExtra("folderID", folder.id);
		}
		broadcast(intent);
	}

	/**
	 * Refreshes the feeds of the Twitter (5) and Facebook (6) accounts; force ignores the age of
	 * the cached feed.
	 */
	public static void refreshSocialAccounts(boolean force) {
		SocialCache store = AppSettings.getStore();
		for (ImageData account : MailApp.getMailController().getAccounts(false)) {
			// Each feed is cached under "accid_tw" or "accid_fb" followed by the account id.
			if (account.type == 5)
				store.requestTimeline(account.timestamp, "accid_tw" + account.timestamp, force, 0, false, false, false, 0, null);
			else if (account.type == 6)
				store.requestConversation(account.timestamp, null, "accid_fb" + account.timestamp, force, 0, false, false);
		}
	}

	/**
	 * The read state (bit 0) and favourite (bit 1) go into the flags the next refresh of the
	 * folder sends to the server; bit 2 marks them as the user's own, as 0 means no change.
	 */
	public static void setMailRead(MailMessage message, boolean unread) {
		if (message == null)
			return;
		message.unread = unread;
		updateFlags(message);
	}

	public static void setFlagged(MailMessage message, boolean favorite) {
		if (message == null)
			return;
		message.favorite = favorite;
		updateFlags(message);
	}

	private static void updateFlags(MailMessage message) {
		// Read and favourite give 4|1|2 = 7; unread and not favourite give 4. Bit 2 is always set,
		// so flags written here are never 0.
		message.flags = 4 | (message.unread ? 0 : 1) | (message.favorite ? 2 : 0);
		MailApp.getMailController().updateMessage(message);
	}

	/**
	 * Marks the listed messages read (the "mark all read" menu).
	 */
	public static void markMailsRead(Vector<Integer> ids) {
		MailController controller = MailApp.getMailController();
		for (Integer id : ids) {
			MailMessage message = controller.getMessage(id);
			// Only unread messages are touched, so read ones keep their flags and are not sent
			// again.
			if (message != null && message.unread)
				setMailRead(message, false);
		}
	}

	/**
	 * Sends the flags of every inbox that holds messages with the next refresh.
	 */
	public static void syncMailFlags() {
		MailController controller = MailApp.getMailController();
		for (DefaultFolder folder : controller.getFolders(0)) {
			int[][] flags = controller.getFolderFlags(folder);
			// Inboxes without pending flags get no refresh request.
			if (flags != null && flags.length > 0) {
				Intent intent = new Intent(ACTION_PREFIX + "APP_REFRESH");
				intent.putExtra("accountID", folder.accountId);
				intent.putExtra("folderID", folder.id);
				broadcast(intent);
			}
		}
	}

	/**
	 * Moves the messages to their account's trash with status 7 and asks MailService to delete
	 * them on the server (checkDeletions).
	 */
	public static void markDeletionByLocalIds(Vector<Integer> ids, Activity activity) {
		MailController controller = MailApp.getMailController();
		for (Integer id : ids) {
			MailMessage message = controller.getMessage(id);
			if (message == null)
				continue;
			// The retry count starts again at 0 for each new deletion.
			message.status = 7;
			message.retryCount = 0;
			DefaultFolder trash = controller.getFolder(message.accountId, 3);
			// Without a trash folder the message stays in its folder but still carries status 7.
			if (trash != null)
				message.folderId = trash.id;
			controller.updateMessage(message);
		}
		// Sent even when none of the ids was found; in that case there is nothing with status 7 to
		// send.
		Intent intent = new Intent(ACTION_PREFIX + "APP_DELETEMAIL");
		intent.setPackage(app.settings.AppSettings.packageName);
		activity.sendBroadcast(intent);
	}

	public static void checkDeletions(MailService service) {
		requestDeletions(service, 7);
	}

	public static void retryDeletedMails(MailService service) {
		requestDeletions(service, 11);
	}

	/**
	 * Sends the server message numbers of the messages with the given status, per account, in a
	 * FolderStateRequest and remembers their local ids as pending deletions.
	 */
	private static void requestDeletions(MailService service, int status) {
		Vector<MailMessage> messages = MailApp.getMailController().getMessagesWithStatus(status);
		// No request goes out when no message has the status.
		if (messages.isEmpty())
			return;

		Hashtable<Long, Hashtable<Integer, Integer>> states = new Hashtable<Long, Hashtable<Integer, Integer>>();
		for (MailMessage message : messages) {
			Hashtable<Integer, Integer> ids = states.get(message.accountId);
			if (ids == null) {
				ids = new Hashtable<Integer, Integer>();
				states.put(message.accountId, ids);
			}
			// Keyed by server number within each account, so equal numbers in two accounts stay
			// apart. A repeated number in one account keeps the later local id.
			ids.put(message.serverId, message.id);
		}

		// Every read or write of pendingDeletions holds its lock. Hashtable locks only single
		// calls, and this get-then-put must not interleave with addPendingDeletion.
		synchronized (pendingDeletions) {
			for (Long accountId : states.keySet()) {
				Hashtable<Integer, Integer> pending = pendingDeletions.get(accountId);
				if (pending == null) {
					pending = new Hashtable<Integer, Integer>();
					pendingDeletions.put(accountId, pending);
				}
				// A retry overwrites earlier entries for the same server number instead of adding
				// to them.
				pending.putAll(states.get(accountId));
			}
		}
		MailApp.sendRequest(new FolderStateRequest(1, states, service));
	}

	/**
	 * Called for each message number the server reports deleted: files the local id of the
	 * pending deletion under its account in counts (local id to server number).
	 */
	public static void addPendingDeletion(long accountId, int serverId, Hashtable<Long, Hashtable<Integer, Integer>> counts) {
		Integer localId = null;
		synchronized (pendingDeletions) {
			Hashtable<Integer, Integer> pending = pendingDeletions.get(accountId);
			if (pending != null)
				localId = pending.remove(serverId);
		}
		// Numbers this app did not ask to delete are left out of counts.
		if (localId == null)
			return;

		Hashtable<Integer, Integer> ids = counts.get(accountId);
		if (ids == null) {
			ids = new Hashtable<Integer, Integer>();
			counts.put(accountId, ids);
		}
		ids.put(localId, serverId);
	}

	/**
	 * Removes the messages the server deleted; returns how many were removed.
	 */
	public static int removeDeletedMessages(Hashtable<Long, Hashtable<Integer, Integer>> counts) {
		int removed = 0;
		for (Hashtable<Integer, Integer> ids : counts.values()) {
			// The keys of counts are local ids. A message that is already gone locally is not
			// counted.
			for (Integer localId : ids.keySet()) {
				MailMessage message = MailApp.getMailController().getMessage(localId);
				if (message != null) {
					deleteMessage(message);
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * Removes a message that is gone from the server, with its files.
	 */
	public static void deleteMessage(MailMessage message) {
		deleteAttachmentFiles(message);
		// The files go first, because their names come from the message's attachments.
		MailApp.getMailController().removeMessages(new int[] { message.id });
	}

	/**
	 * Removes the messages of the folder with these server message numbers.
	 */
	public static void deleteMessages(int folderId, int[] serverIds) {
		MailApp.getMailController().removeMessagesByServerId(folderId, serverIds);
	}

	public static void moveMessage(MailMessage message, DefaultFolder folder) {
		if (message == null || folder == null)
			return;
		message.folderId = folder.id;
		MailApp.getMailController().updateMessage(message);
	}

	/**
	 * Deletes the downloaded attachments and the saved previews of the message.
	 */
	public static void deleteAttachmentFiles(MailMessage message) {
		if (message == null)
			return;
		if (message.attachments != null) {
			for (Attachment2 attachment : message.attachments) {
				if (attachment != null && attachment.fileName != null)
					new File(getCachePathForAccount(message.accountId), new File(attachment.fileName).getName()).delete();
			}
		}
		deleteFiles(new File(getFilesPathForAccount(message.serverId)));
	}

	/**
	 * Sends every queued mail (status 2); a mail stays queued when the request can't be queued.
	 */
	public static void sendPendingMails() {
		// Without a network thread one is started and this call returns without sending; the mails
		// stay queued.
		if (MailApp.netIo == null) {
			MailApp.startNetIo(3);
			return;
		}
		MailController controller = MailApp.getMailController();
		for (MailMessage message : controller.getMessagesWithStatus(2)) {
			// Status 3 is set before the request is built. When queueing fails, the row was never
			// written, so the database still holds 2 and only the object is reset.
			message.status = 3;
			if (MailApp.sendRequest(new MessageUpdateRequest(message)))
				controller.updateMessageStatus(message);
			else
				message.status = 2;
		}
	}

	/**
	 * Queues the mails whose sending failed (status 4) again and withdraws their failure
	 * notifications.
	 */
	public static void retryFailedSends(MailService service) {
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		MailController controller = MailApp.getMailController();
		for (MailMessage message : controller.getMessagesWithStatus(4)) {
			// Back to status 2, so the next sendPendingMails picks the mail up again.
			message.status = 2;
			controller.updateMessageStatus(message);
			if (notifications != null)
				notifications.cancel(message.id + 2);
		}
	}

	/**
	 * Empties each account's trash of messages older than the account's auto-delete days
	 * (30 without stored settings).
	 */
	public static void purgeOldMails() {
		MailController controller = MailApp.getMailController();
		for (ImageData account : controller.getAccounts(false)) {
			AccountSettings settings = AppSettings.getAccountSettings(account.timestamp);
			// 30 days are 2,592,000,000 ms, which is beyond int range; days * DAY stays long
			// because DAY is long.
			int days = settings != null ? settings.autoDeleteDays : 30;
			DefaultFolder trash = controller.getFolder(account.timestamp, 3);
			if (trash != null)
				controller.removeMessagesBefore(trash.id, System.currentTimeMillis() - days * DAY);
		}
	}

	/**
	 * Removes the messages whose account or folder no longer exists.
	 */
	public static void purgeUnknownMails() {
		MailApp.getMailController().removeOrphanMessages();
	}

	// -------------------------------------------------------------------------
	// Accounts
	// -------------------------------------------------------------------------

	/**
	 * Stores an account the wizard created: new accounts get their folders and settings, known
	 * ones are updated.
	 */
	public static void addAccount(ImageData account) {
		MailController controller = MailApp.getMailController();
		// A known timestamp means an existing account was edited; only new accounts get the
		// initial folders and settings.
		if (controller.getAccount(account.timestamp) != null)
			controller.updateAccount(account);
		else
			AppSettings.initializeAccount(account);
		// The stored count is read from the database after the change, not incremented.
		AppSettings.setAccountCount(controller.getAccountCount());
		MailApp.instance.sendAction(ACTION_PREFIX + "SERVICE_UPDACCOUNTS");
	}

	/**
	 * Removes the account with its folders, messages and downloads, and tells the screens.
	 */
	public static void removeAccount(long accountId) {
		MailController controller = MailApp.getMailController();
		controller.removeAccount(accountId);
		// Only the cache directory is deleted; the account's directory under
		// getFilesPathForAccount is not touched.
		deleteFiles(new File(getCachePathForAccount(accountId)));
		AppSettings.setAccountCount(controller.getAccountCount());

		Intent intent = new Intent(ACTION_PREFIX + "SERVICE_BC_SERVICE_ACCDELETED");
		intent.putExtra("accountID", accountId);
		broadcast(intent);
	}

	/**
	 * Opens the session: registers the device and loads the account list.
	 */
	public static void sendInit() {
		MailApp.sendRequest(new InitRequest());
	}

	/**
	 * The provider whose domains contain the domain of the address (or the domain itself).
	 */
	public static ProviderInfo findAccountByDomain(String address, Vector<ProviderInfo> providers) {
		if (address == null || providers == null)
			return null;
		// Without '@', indexOf gives -1, so the whole address is taken as the domain. Matching
		// ignores case and surrounding blanks.
		String domain = address.substring(address.indexOf('@') + 1).trim();
		for (ProviderInfo provider : providers) {
			if (provider == null || provider.domains == null)
				continue;
			for (String candidate : provider.domains) {
				if (candidate != null && candidate.trim().equalsIgnoreCase(domain))
					return provider;
			}
		}
		return null;
	}

	public static ProviderInfo findAccountByType(int type, Vector<ProviderInfo> providers) {
		if (providers == null)
			return null;
		for (ProviderInfo provider : providers) {
			if (provider != null && provider.serverType == type)
				return provider;
		}
		return null;
	}

	/**
	 * An account is offline while its licence does not allow syncing: locked, or a MoreMail
	 * account without a valid add-on. -1 asks whether any account is.
	 */
	public static boolean isOfflineFor(long accountId) {
		MailController controller = MailApp.getMailController();
		// For -1, a single offline account is enough to return true.
		if (accountId == -1) {
			for (ImageData account : controller.getAccounts(false)) {
				if (isOfflineFor(account.timestamp))
					return true;
			}
			return false;
		}

		int licence = controller.getAccountType(accountId);
		if (licence == AccountType.LOCKED)
			return true;
		if (licence == AccountType.MORE_MAIL) {
			long expires = AppSettings.getAddonMoreMailExpDate();
			// An expiry of 0 or less counts as no end date. A bought add-on past its date is
			// offline again.
			return !AppSettings.isAddonMoreMailBought() || (expires > 0 && expires < System.currentTimeMillis());
		}
		if (licence == AccountType.MORE_MAIL_BUSINESS)
			return !AppSettings.isAddonMoreMailBusinessBought();
		return false;
	}

	/**
	 * From the account's notification settings: {notify now (switched on, weekday and hour
	 * allowed), sound, vibration}. All allowed while no settings are stored.
	 */
	public static boolean[] getScheduleFlags(long accountId) {
		AccountSettings2 settings = AppSettings.getAccountInfo(accountId);
		if (settings == null)
			settings = MailApp.getMailController().getSettings(accountId);
		if (settings == null)
			return new boolean[] { true, true, true };

		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// Sunday is bit 1, Saturday bit 64; a range like 22 to 6 runs over midnight
		boolean dayAllowed = settings.weekdays == null || settings.weekdays.hasFlag(1 << (now.get(Calendar.DAY_OF_WEEK) - 1));
		// From 8 till 18 allows 8:00 to 17:59, and from 22 till 6 allows 22:00 to 5:59. Equal
		// hours allow no hour at all, because the first branch then never matches.
		boolean hourAllowed = settings.fromHour <= settings.tillHour
				? hour >= settings.fromHour && hour < settings.tillHour
				: hour >= settings.fromHour || hour < settings.tillHour;
		// Sound and vibration are returned even when notifying is off.
		return new boolean[] { settings.notificationsOn && dayAllowed && hourAllowed, settings.soundOn, settings.vibrationOn };
	}

	/**
	 * Remembers the installed version; after an update the next info dialogs show the release
	 * notes.
	 */
	public static void storeAppVersion(Activity activity) {
		int version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		int stored = AppSettings.getIntPreference("appVersionCode", -1);
		if (stored != version) {
			// A first install (-1 stored) sets no flag, so the notes appear only after a real
			// version change, downgrades included.
			if (stored != -1)
				AppSettings.setBooleanPreference("releaseNotesPending", true);
			AppSettings.setIntPreference("appVersionCode", version);
		}
	}

	// -------------------------------------------------------------------------
	// Dialogs and confirmations
	// -------------------------------------------------------------------------

	/**
	 * After the server reported the device stolen (local data wiped) the app only offers to end.
	 */
	public static void showDevicesStolenDialog(Context context) {
		// Nothing shows unless the flag is stored, and a dialog already on screen is not opened a
		// second time.
		if (!AppSettings.getBooleanPreference("deviceStolen", false) || isShowing(stolenDialog))
			return;
		stolenDialog = new StyledOkDialog(context, R.string.popup_devicestolen, killAppListener(), false);
	}

	public static void showUnknownUserDialog(Context context) {
		if (!AppSettings.getUnknownUser() || isShowing(unknownUserDialog))
			return;
		unknownUserDialog = new StyledOkDialog(context, R.string.popup_splashscreen_unknownuser, killAppListener(), false);
	}

	/**
	 * The release notes once after an update (see storeAppVersion).
	 */
	public static void showInfoDialogs(Context context) {
		if (AppSettings.getBooleanPreference("releaseNotesPending", false)) {
			// The flag is cleared before the dialog shows, so the notes appear once per version
			// change.
			AppSettings.setBooleanPreference("releaseNotesPending", false);
			showReleaseNotes(context, true);
		}
	}

	/**
	 * While roaming the connection stays off until the user allows roaming; either answer lets
	 * a waiting start screen go on.
	 */
	public static void showRoamingDialog(Context context) {
		if (!app.settings.AppSettings.pushEnabled || isShowing(roamingDialog))
			return;
		roamingDialog = new StyledAlertDialog(context, R.string.popup_roaming, R.string.dialog_yes, R.string.dialog_no,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The permission is saved before the network starts, so it holds for later
						// starts as well.
						PreferenceManager.getDefaultSharedPreferences(MailApp.appContext).edit()
								.putBoolean("SETTINGS_GLOBALS_ROAMING", true).apply();
						MailApp.instance.updateRoamingState(true);
						MailApp.startNetIo(12);
						roamingDialog.dismiss();
						MailApp.instance.sendAction(ACTION_PREFIX + "APP_ROAMING");
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						roamingDialog.dismiss();
						MailApp.instance.sendAction(ACTION_PREFIX + "APP_ROAMING");
					}
				});
	}

	/**
	 * Offers the update the server announced (version code count, address prepEmail) through the
	 * updater screen; busy marks it mandatory.
	 */
	public static void showUpdateDialog(Context context) {
		String url = AppSettings.prepEmail;
		if (url == null || url.length() == 0)
			return;
		// Mandatory updates (busy) are offered on every call. Optional ones are offered once per
		// process, and only when count exceeds the installed code, e.g. 120 against 118.
		if (!AppSettings.busy && (updateOffered || AppSettings.count <= app.settings.AppSettings.appVersionCode))
			return;

		updateOffered = true;
		Intent intent = new Intent(context, Updater.class);
		intent.putExtra("mandatory", AppSettings.busy);
		intent.putExtra("newVersionURL", url);
		startActivity(context, intent);
	}

	/**
	 * After a SIM change (auth status 2) the carrier authentication must run again before the
	 * app can go on.
	 */
	public static void showAuthDialog(Context context) {
		if (MailApp.instance.getAuthStatus() != 2 || isShowing(authDialog))
			return;
		authDialog = new StyledAlertDialog(context, R.string.popup_auth_required, R.string.dialog_yes, R.string.dialog_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						authDialog.dismiss();
						new AuthTask().execute(new Void[] { null });
					}
				}, killAppListener());
	}

	/**
	 * The hint about the home screen widget, until a widget is placed or the user ticks "do not
	 * show again"; null when not shown.
	 */
	public static StyledOkDialog getAppWidgetInfoDialog(Activity activity) {
		if (hasAppWidgetInstalled(activity) || AppSettings.getBooleanPreference("widgetInfoShown", false))
			return null;
		return new StyledOkDialog(activity, R.string.label_widget_info_onfirstshow, "widgetInfoShown", true, true, false);
	}

	/**
	 * withVersion puts the version information above the notes.
	 */
	public static void showReleaseNotes(Context context, boolean withVersion) {
		String notes = context.getString(R.string.release_notes);
		// The version info goes first, separated from the notes by two HTML line breaks.
		new StyledOkDialog(context, withVersion ? getVersionInfo() + "<br/><br/>" + notes : notes, null, false);
	}

	public static void showAccountDeleted(Context context, Intent intent) {
		// Intents with other actions are ignored, so a receiver may pass on every intent it gets.
		if ((ACTION_PREFIX + "SERVICE_BC_SERVICE_ACCDELETED").equals(intent.getAction()))
			toast(context, context.getString(R.string.toast_account_deleted));
	}

	public static void showDeleteResult(Context context, Intent intent) {
		if (!(ACTION_PREFIX + "SERVICE_BC_SERVICE_MSGDELETED").equals(intent.getAction()))
			return;
		if (intent.getBooleanExtra("deleteOK", false)) {
			int count = intent.getIntExtra("count", 0);
			// count both selects the plural form and fills in the number; a missing extra gives 0.
			toast(context, context.getResources().getQuantityString(R.plurals.toast_messages_deleted, count, count));
		} else {
			toast(context, context.getString(R.string.toast_messages_deletefailed));
		}
	}

	public static void showMailSentConfirmation(Context context, Intent intent) {
		if ((ACTION_PREFIX + "SERVICE_BC_SERVICE_MSGSENT").equals(intent.getAction()))
			toast(context, context.getString(R.string.toast_mail_sent));
	}

	/**
	 * Confirms the social actions the user started (codes below 10 and 126, tweet deleted); the
	 * loads behind the other codes need no confirmation.
	 */
	public static void showSocialConfirmation(int what, boolean ok) {
		// For example, 5 and 126 get a toast, while 10 and 125 do not.
		if (what >= 10 && what != 126)
			return;
		Context context = MailApp.appContext;
		toast(context, context.getString(ok ? R.string.toast_social_action_ok : R.string.toast_social_action_failed));
	}

	public static void confirmDeleteTweet(Activity activity, final long accountId, final Tweet tweet) {
		// The one-element array lets the click handler reach the dialog, which is assigned only
		// after construction.
		final Dialog[] dialog = new Dialog[1];
		dialog[0] = new StyledAlertDialog(activity, R.string.dialog_delete_tweet, R.string.dialog_yes, R.string.dialog_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog[0].dismiss();
						AppSettings.getStore().requestDeleteTweet(accountId, tweet.tweetId);
					}
				}, null);
	}

	/**
	 * Lists the links of a text; profileLabel is added as last entry when profileAction is given.
	 */
	public static void showLinkChooser(final Context context, URLSpan[] links, String profileLabel, final long accountId, final Runnable profileAction) {
		final List<String> urls = new ArrayList<String>();
		if (links != null) {
			for (URLSpan link : links)
				urls.add(link.getURL());
		}
		// With no links the profile action runs at once, without a dialog; with neither links nor
		// an action, nothing happens.
		if (urls.isEmpty()) {
			if (profileAction != null)
				profileAction.run();
			return;
		}

		List<String> items = new ArrayList<String>(urls);
		if (profileAction != null)
			items.add(profileLabel);
		new AlertDialog.Builder(context).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An index past the links can only be the profile entry, which is added last.
				if (which < urls.size())
					openLink(context, urls.get(which), accountId);
				else
					profileAction.run();
			}
		}).show();
	}

	private static boolean isShowing(Dialog dialog) {
		return dialog != null && dialog.isShowing();
	}

	private static View.OnClickListener killAppListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MailApp.killApp();
			}
		};
	}

	private static void toast(final Context context, final String text) {
		// Posted to the main thread, so services and background threads may call this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	// -------------------------------------------------------------------------
	// Views
	// -------------------------------------------------------------------------

	/**
	 * The running text the server sends (pendingPayload) in its colours; a web address in it is
	 * opened on click.
	 */
	public static View createMarqueeLink(final Activity activity) {
		String text = app.settings.AppSettings.pendingPayload;
		TextView view = new TextView(activity);
		view.setText(text);
		view.setSingleLine(true);
		// A marquee scrolls only while the view is selected, hence setSelected(true); the repeat
		// limit of -1 repeats it without end.
		view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		view.setMarqueeRepeatLimit(-1);
		view.setSelected(true);
		view.setTextColor(app.settings.AppSettings.primaryColor);
		view.setBackgroundColor(app.settings.AppSettings.retryCount);

		// Only the first web address in the text becomes the click target; a text without one is
		// not clickable.
		Matcher link = Patterns.WEB_URL.matcher(text != null ? text : "");
		if (link.find()) {
			final String url = link.group();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(url, activity);
				}
			});
		}
		return view;
	}

	/**
	 * The quick-link bar shows with the quick-links setting; its list placeholder only when the
	 * bar does not fade.
	 */
	public static void updateFomVisibility(FOM fom, View placeholder) {
		boolean show = AppSettings.isUseQuickLinks();
		boolean fading = MailApp.appContext.getResources().getBoolean(R.bool.fomfading_enabled);
		if (fom != null) {
			// While fading is on, visibility is left to the fade timer, which is restarted here.
			if (!show)
				fom.setVisibility(View.GONE);
			else if (fading)
				fom.restartFadeTimer();
			else
				fom.setVisibility(View.VISIBLE);
		}
		if (placeholder != null)
			placeholder.setVisibility(show && !fading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the cached picture of the Facebook or Twitter user, or requests it; the screens
	 * redraw when it arrives.
	 */
	public static void showFacebookPicture(ImageView view, String userId, long accountId, boolean facebook) {
		if (view == null || userId == null || userId.length() == 0)
			return;
		SocialCache store = AppSettings.getStore();
		Bitmap picture = store.getPicture(userId);
		// Facebook pictures are requested and Twitter ones refreshed; until then the view keeps
		// its current image.
		if (picture != null)
			view.setImageBitmap(picture);
		else if (facebook)
			store.requestAvatar(accountId, userId, false);
		else
			store.refreshAvatar(accountId, userId);
	}

	/**
	 * Hands a taken photo to the media scanner; the handler gets message 33 with its Uri.
	 */
	public static void scanAndNotifyImage(Uri uri, Handler handler, Context context) {
		scanMedia(uri, handler, context, 33);
	}

	/**
	 * As scanAndNotifyImage for a recorded video, message 34.
	 */
	public static void scanMediaFile(Uri uri, Handler handler, Context context) {
		scanMedia(uri, handler, context, 34);
	}

	private static void scanMedia(final Uri uri, final Handler handler, Context context, final int what) {
		if (uri == null)
			return;
		// Only file Uris go through the scanner; other Uris are handed on at once.
		if (!"file".equals(uri.getScheme())) {
			handler.sendMessage(handler.obtainMessage(what, uri));
			return;
		}
		MediaScannerConnection.scanFile(context, new String[] { uri.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri scanned) {
				// When the scanner returns no Uri, the original one is sent. The handler delivers
				// the result on its own thread.
				handler.sendMessage(handler.obtainMessage(what, scanned != null ? scanned : uri));
			}
		});
	}

	// -------------------------------------------------------------------------
	// Contacts and senders
	// -------------------------------------------------------------------------

	/**
	 * The phone number a voicemail came from: the local part of its sender address when that is
	 * a number.
	 */
	public static String getSenderPhoneNumber(MailMessage message) {
		if (message == null || message.from == null)
			return null;
		// Only the first line of the sender counts: "+1 555 0100@host" gives "+1 555 0100", while
		// a name containing letters gives null.
		String sender = message.from.split("\n")[0].trim();
		int at = sender.indexOf('@');
		String number = at >= 0 ? sender.substring(0, at) : sender;
		// A plus is allowed only in front, then a digit, followed by digits, blanks, parentheses,
		// slashes or hyphens.
		return number.matches("\\+?[0-9][0-9 ()/-]*") ? number : null;
	}

	/**
	 * The contact name of the sender; a contact found by phone number is stored with message
	 * messageId. Without a contact the number is returned when usePhone is set.
	 */
	public static String resolveSenderName(long contactId, String lookupKey, String phone, int messageId, boolean usePhone) {
		String name = MethodAccessorNewApi.getDisplayName(contactId, lookupKey);
		// The phone lookup runs only when the contact id and lookup key gave no name.
		if (name == null && phone != null) {
			Object[] contact = MethodAccessorNewApi.getContactByPhone(phone);
			if (contact != null) {
				// The contact array is read as {id (Long), address, name}.
				name = (String) contact[2];
				MailMessage message = MailApp.getMailController().getMessage(messageId);
				if (message != null) {
					message.senderId = (Long) contact[0];
					message.senderAddress = (String) contact[1];
					message.senderName = name;
					MailApp.getMailController().updateSender(message);
				}
			}
		}
		return name == null && usePhone ? phone : name;
	}

	/**
	 * Stores the contact of the sender; with the whitelist on, mail of unknown senders leaves
	 * the main inbox.
	 */
	public static void resolveSenderUser(MailMessage message, boolean useWhitelist) {
		resolveContact(message, message.from, useWhitelist);
	}

	/**
	 * As resolveSenderUser for the recipient of a social message.
	 */
	public static void resolveRecipient(MailMessage message, boolean useWhitelist) {
		resolveContact(message, message.to, useWhitelist);
	}

	private static void resolveContact(MailMessage message, String addresses, boolean useWhitelist) {
		// Only the first line of the address list is looked up.
		String address = addresses != null ? addresses.split("\n")[0].trim() : null;
		Object[] contact = MethodAccessorNewApi.getContactByEmail(address);
		if (contact != null) {
			message.senderId = (Long) contact[0];
			message.senderAddress = (String) contact[1];
			message.senderName = (String) contact[2];
		} else {
			// Unknown senders lose initial only while the whitelist is on; their address is stored
			// either way.
			if (useWhitelist)
				message.initial = false;
			// -1 marks a sender without a contact.
			message.senderId = -1L;
			message.senderName = null;
			message.senderAddress = address;
		}
		MailApp.getMailController().updateSender(message);
	}

	/**
	 * The names of both newline separated lists, each once, without the excluded one.
	 */
	public static List<String> splitRecipients(String first, String second, String exclude) {
		List<String> names = new ArrayList<String>();
		for (String list : new String[] { first, second }) {
			if (list == null)
				continue;
			for (String name : list.split("\n")) {
				name = name.trim();
				// The comparison is exact and case-sensitive, so "Ann" and "ann" both stay; the
				// first occurrence sets the order.
				if (name.length() > 0 && !name.equals(exclude) && !names.contains(name))
					names.add(name);
			}
		}
		return names;
	}

	/**
	 * The non-empty parts, separated by commas.
	 */
	public static String joinRecipientNames(String to, String network, String message) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { to, network, message }) {
			if (part == null || part.trim().length() == 0)
				continue;
			if (text.length() > 0)
				text.append(", ");
			// Parts are trimmed: ("Ann", " ", "hi ") gives "Ann, hi".
			text.append(part.trim());
		}
		return text.toString();
	}

	public static void dialNumber(Context context, String number) {
		// Encoding keeps "+" and blanks inside the number: "+1 555" becomes "tel:%2B1%20555".
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
	}

	public static void sendSms(Context context, String number) {
		startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
	}

	// -------------------------------------------------------------------------
	// Device and installation
	// -------------------------------------------------------------------------

	public static boolean hasAppWidgetInstalled(Context context) {
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget.class));
		// Both null and an empty array mean no widget is placed.
		return ids != null && ids.length > 0;
	}

	/**
	 * Whether the app has been set up with the server (it holds an installation id).
	 */
	public static boolean hasConfiguration(Context context) {
		// Any non-empty installationid counts as configured.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("installationid", "").length() > 0;
	}

	/**
	 * The first IPv4 address of the device that is not the loopback, or null.
	 */
	public static String getLocalIpAddress() {
		try {
			// getNetworkInterfaces returns null when there are none; the resulting exception is
			// logged and null is returned.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Four address bytes mean IPv4, so IPv6 addresses are skipped.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			Logger.error("getLocalIpAddress", e);
		}
		return null;
	}

	/**
	 * The Facebook app as the server configured it (fbpackage, fbclass).
	 */
	public static Intent getLauncherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(app.settings.AppSettings.facebookPackage, app.settings.AppSettings.facebookClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static boolean isLauncherAvailable(Context context) {
		// Empty package or class settings mean no launcher, without asking the package manager.
		return app.settings.AppSettings.facebookPackage.length() > 0 && app.settings.AppSettings.facebookClass.length() > 0
				&& canResolveIntent(context, getLauncherIntent());
	}

	/**
	 * The store page of the Facebook app (fbmarketlink).
	 */
	public static Intent getWebsiteIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(app.settings.AppSettings.facebookMarketLink));
	}

	public static boolean hasWebBrowser(Context context) {
		return canResolveIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://")));
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		// A null context falls back to the application context.
		Context c = context != null ? context : MailApp.appContext;
		return !c.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * Whether the package is installed, enabled or not.
	 */
	public static boolean hasAppPackage(Context context, String packageName) {
		try {
			// getPackageInfo also finds disabled packages; isAppInstalled does not count those.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Whether the package is installed and enabled.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * App name, version and installation id, as HTML for StyledOkDialog.
	 */
	public static String getVersionInfo() {
		Context context = MailApp.appContext;
		String version = app.settings.AppSettings.majorVersion + "." + app.settings.AppSettings.minorVersion + "."
				+ app.settings.AppSettings.appVersionCode;
		String id = app.settings.AppSettings.installationId;
		// Both values are HTML-escaped because the dialog renders HTML. The version reads
		// "major.minor.code", e.g. "1.4.118".
		return context.getString(R.string.label_versioninfo, TextUtils.htmlEncode(context.getString(R.string.app_name)), version,
				TextUtils.htmlEncode(id != null ? id : ""));
	}

	public static CharSequence getHelpText() {
		return Html.fromHtml(MailApp.appContext.getString(R.string.help_text));
	}

	// -------------------------------------------------------------------------
	// Files
	// -------------------------------------------------------------------------

	/**
	 * The base of the saved attachment previews (external storage, else internal).
	 */
	public static String getExternalFilesPath() {
		File dir = MailApp.appContext.getExternalFilesDir(null);
		// No separator is inserted between the base path and attachmentDir, nor between it and the
		// account id in getFilesPathForAccount.
		return (dir != null ? dir : MailApp.appContext.getFilesDir()).getPath() + app.settings.AppSettings.attachmentDir;
	}

	/**
	 * The base of the downloaded attachments (external cache, else internal).
	 */
	public static String getExternalCachePath() {
		File dir = MailApp.appContext.getExternalCacheDir();
		return (dir != null ? dir : MailApp.appContext.getCacheDir()).getPath() + app.settings.AppSettings.attachmentTempDir;
	}

	public static String getFilesPathForAccount(long id) {
		return getExternalFilesPath() + id + "/";
	}

	public static String getCachePathForAccount(long id) {
		return getExternalCachePath() + id + "/";
	}

	public static String getAttachmentPath(long id, String fileName) {
		// fileName is appended as given after the trailing "/" of the account directory.
		return getCachePathForAccount(id) + fileName;
	}

	public static void saveSplashImage(byte[] image) {
		FileHelper.saveFile(image, MailApp.appContext, "splash", splashDir());
	}

	/**
	 * The splash image saveSplashImage stored, or null.
	 */
	public static Bitmap openSplashImage() {
		// decodeFile returns null when no splash image was saved.
		return BitmapFactory.decodeFile(splashDir() + "splash");
	}

	private static String splashDir() {
		return MailApp.appContext.getFilesDir().getPath() + "/splash/";
	}

	/**
	 * Deletes the file, or the files of the directory and the directory.
	 */
	private static void deleteFiles(File file) {
		// This goes one level deep: files directly inside are removed, but a non-empty
		// subdirectory stays, and so does its parent. For a plain file, listFiles is null and only
		// the file itself is deleted.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
		file.delete();
	}

	// -------------------------------------------------------------------------
	// Formatting
	// -------------------------------------------------------------------------

	public static int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MailApp.appContext.getResources().getDisplayMetrics());
	}

	public static boolean isValidEmail(String address) {
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}

	public static String capitalize(String text) {
		if (text == null || text.length() == 0)
			return text;
		// Uses the device locale; in Turkish, for example, "istanbul" becomes "İstanbul".
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}

	/**
	 * A name for an address without a known provider: its domain, e.g. "Example" for
	 * "joe@example.com".
	 */
	public static String getNameFromEmail(String address) {
		if (address == null)
			return null;
		String domain = address.substring(address.indexOf('@') + 1);
		int dot = domain.indexOf('.');
		return capitalize(dot > 0 ? domain.substring(0, dot) : domain);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes)
				hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * A copy of the bitmap with corners rounded by radius dp.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// radius is in dp: 4 at density 2.0 gives 8 pixels.
		float r = radius * MailApp.appContext.getResources().getDisplayMetrics().density;
		new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), r, r, paint);
		return rounded;
	}

	public static String formatDateTime(long time) {
		Date date = new Date(time);
		return DateFormat.getDateFormat(MailApp.appContext).format(date) + " " + DateFormat.getTimeFormat(MailApp.appContext).format(date);
	}

	/**
	 * The time for today (todayEpochDay: today's local day number), day and month for this year,
	 * the short date for older ones. withTime adds the time to dates before today. calendar is
	 * used as scratch.
	 */
	public static String formatShortDate(long time, long todayEpochDay, int year, Calendar calendar, boolean withTime) {
		Date date = new Date(time);
		String clock = DateFormat.getTimeFormat(MailApp.appContext).format(date);
		// Local day number: time plus the zone offset, in whole days. At UTC+1, 23:30 UTC on day N
		// is 00:30 local and counts as day N+1.
		if ((time + calendar.getTimeZone().getOffset(time)) / DAY == todayEpochDay)
			return clock;

		calendar.setTimeInMillis(time);
		String day;
		// The skeleton "dMMM" takes the locale's order of day and month, e.g. "5 Mar" or "Mar 5".
		if (calendar.get(Calendar.YEAR) == year)
			day = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM"), Locale.getDefault()).format(date);
		else
			day = DateFormat.getDateFormat(MailApp.appContext).format(date);
		return withTime ? day + " " + clock : day;
	}

	/**
	 * "5 minutes ago"; withLabel puts it into the last-refresh label. A time of 0 or less is
	 * unknown.
	 */
	public static String formatRelativeTime(long time, boolean withLabel) {
		Context context = MailApp.appContext;
		// Counted in whole minutes.
		CharSequence ago = time > 0
				? DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
				: context.getString(R.string.widget_bottom_statusbartext_unknown);
		return withLabel ? context.getString(R.string.label_lastrefresh, ago) : ago.toString();
	}

	/**
	 * Milliseconds as m:ss.
	 */
	public static String formatDuration(int millis) {
		// 125,000 ms gives "2:05", and negative values give "0:00". Locale.US keeps Latin digits.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * "2 comments · 5 likes", leaving out zero counts.
	 */
	public static String formatCommentLikeCounts(int comments, int likes) {
		Resources res = MailApp.appContext.getResources();
		StringBuilder text = new StringBuilder();
		if (comments > 0)
			text.append(res.getQuantityString(R.plurals.social_feed_comments, comments, comments));
		if (likes > 0) {
			// The separator appears only between two parts; both counts at zero give an empty
			// string.
			if (text.length() > 0)
				text.append(" \u00b7 ");
			text.append(res.getQuantityString(R.plurals.social_detail_feed_likes, likes, likes));
		}
		return text.toString();
	}

	/**
	 * The last refresh of the inboxes: of the one refreshed longest ago (oldest), else of the
	 * latest. 0 when never refreshed.
	 */
	public static long getBoundaryTimestamp(boolean oldest) {
		long boundary = 0;
		boolean first = true;
		for (DefaultFolder folder : MailApp.getMailController().getFolders(0)) {
			// The first inbox seeds the result, and with no inboxes the result is 0. A
			// never-refreshed inbox (0) makes the oldest value 0.
			if (first || (oldest ? folder.lastRefresh < boundary : folder.lastRefresh > boundary))
				boundary = folder.lastRefresh;
			first = false;
		}
		return boundary;
	}
}
