/*
 * Sends mail through the compose screen and checks what arrives in the server store. connect seeds
 * two mail accounts and a trashed mail with two attachments, then connects. openFromAccounts
 * reaches the compose screen through the accounts menu, while the other tests build ComposeMail
 * directly. The tests cover an attachment picked through the file chooser, a Cc recipient, an
 * empty recipient that is refused, and a server refusal whose failure notification reopens the
 * mail. Services are started by hand through MailScreens, and each wait polls the main looper with
 * a time limit.
 */
package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core.MailMessage;
import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.views.CompoundAddressView;
import server.Store;
import testsupport.Standin;

/** A new mail from the accounts menu, with an attachment, sent through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMailSendTest {
    /**
     * Only the chain below is annotated, so Standin's setup runs before MailScreens' and its
     * teardown after.
     */
    public Standin standin = Standin.empty();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    private void connect() {
        standin.store().addAccount(1001, "Anna Berger", "anna@standin.test", Store.MAIL, "Standin Mail");
        standin.store().addAccount(1002, "Ben Kraus", "ben@standin.test", Store.MAIL, "Standin Mail");
        // the server numbers attachments apart from the app's own rows
        Store.Message old = standin.store().addMail(1002, Store.TRASH, "Anna Berger", "anna@standin.test", "Ben Kraus",
                "ben@standin.test", "Old", "", 0);
        standin.store().addAttachment(old, "old.txt", "text/plain", new byte[1]);
        standin.store().addAttachment(old, "old2.txt", "text/plain", new byte[1]);
        standin.connect();
    }

    /** The accounts menu's compose opens the compose screen. */
    private ComposeMail openFromAccounts() {
        connect();
        Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
        // startServices only delivers starts already requested, so it has to follow the accounts
        // screen's setup, which asks for the mail service.
        screens.startServices();
        shadowOf(accounts).clickMenuItem(R.id.menu_accounts_composemsg);
        // Runs pending main-thread work so the start of ComposeMail is recorded before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ComposeMail.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeMail.class, next).setup().get();
    }

    /**
     * Types raw text into the To field's input instead of adding parsed addresses, so the screen
     * reads the text itself on send; an empty string reaches its no-address check.
     */
    private static void fill(ComposeMail compose, String to, String subject) {
        ((CompoundAddressView) compose.findViewById(R.id.compose_to)).addressInput.setText(to);
        ((EditText) compose.findViewById(R.id.compose_subject)).setText(subject);
    }

    @Test
    public void mailWithAttachmentReachesTheRecipientsInboxAndTheSentFolder() throws Exception {
        ComposeMail compose = openFromAccounts();
        fill(compose, "ben@standin.test", "Report");
        ((EditText) compose.findViewById(R.id.compose_body)).setText("See attached.");

        // attach: the file chooser answers with a file
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        // Granted before the attach menu item is clicked, so the chooser step below runs with
        // storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(compose).clickMenuItem(R.id.menu_compose_attach);
        // Item 0 of the attach dialog starts the chooser. Its result is then delivered by hand
        // with the file's URI, as a chooser would return it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // A one-element array lets the anonymous receiver flag that the sent broadcast came.
        boolean[] sent = new boolean[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = true;
            }
        }, new IntentFilter("at.meldalin.mobilemail.SERVICE_BC_SERVICE_MSGSENT"), Context.RECEIVER_NOT_EXPORTED);

        shadowOf(compose).clickMenuItem(R.id.menu_compose_send);
        // MailService starts the upload once the server took the mail
        Store store = standin.store();
        assertTrue(Standin.idleUntil(() -> {
            // Calling startServices on every poll delivers each start the app asks for while
            // sending, including those that follow the server taking the mail.
            screens.startServices();
            // Both conditions must hold. The single mail in account 1002's inbox is the one sent
            // here, because connect put none there.
            return sent[0] && store.folder(1002, Store.INBOX).size() == 1;
        }, 20000));

        Store.Message got = store.folder(1002, Store.INBOX).get(0);
        assertEquals("Report", got.subject);
        assertEquals("anna@standin.test", got.fromAddress);
        assertEquals("report.txt", got.attachments.get(0).name);
        // The bytes must match exactly, so the upload carried the file's content and not just its
        // name.
        assertArrayEquals(content, got.attachments.get(0).data);
        assertTrue(store.folder(1001, Store.SENT).stream().anyMatch(m -> m.subject.equals("Report")));
        // and the app moved its copy to the account's Sent folder
        MailMessage local = MailApp.getMailController().getMessagesWithStatus(5).stream()
                .filter(m -> "Report".equals(m.subject)).findFirst().orElse(null);
        assertNotNull(local);
        // Compared with folder 1 of the message's own account, looked up through the controller
        // rather than given as a fixed id.
        assertEquals(MailApp.getMailController().getFolder(local.accountId, 1).id, local.folderId);
    }

    @Test
    public void aCcRecipientGetsTheMail() {
        connect();
        screens.startServices();
        // Built without an intent, unlike the menu path used by openFromAccounts.
        ComposeMail compose = Robolectric.buildActivity(ComposeMail.class).setup().get();
        // The To address has no account in the store; only the Cc address belongs to account 1002,
        // so only that inbox can receive the mail.
        fill(compose, "dora@example.org", "Agenda");
        ((CompoundAddressView) compose.findViewById(R.id.compose_cc)).addressInput.setText("ben@standin.test");
        shadowOf(compose).clickMenuItem(R.id.menu_compose_send);
        Store store = standin.store();
        assertTrue(Standin.idleUntil(() -> store.folder(1002, Store.INBOX).size() == 1, 15000));
        assertEquals("Agenda", store.folder(1002, Store.INBOX).get(0).subject);
        // The sender's Sent copy keeps the Cc address.
        assertEquals("ben@standin.test", store.folder(1001, Store.SENT).get(0).ccAddress);
    }

    @Test
    public void emptyRecipientIsRefused() {
        connect();
        ComposeMail compose = Robolectric.buildActivity(ComposeMail.class).setup().get();
        fill(compose, "", "No one");
        shadowOf(compose).clickMenuItem(R.id.menu_compose_send);
        // A condition that never holds makes idleUntil simply run the main looper for about 300
        // ms, so the send attempt settles before the checks.
        Standin.idleUntil(() -> false, 300);
        assertEquals(compose.getString(R.string.label_address_no_address_found), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        // No local message has status 2 or 3 afterwards, so the refused send left no such message
        // behind.
        assertTrue(MailApp.getMailController().getMessagesWithStatus(2).isEmpty());
        assertTrue(MailApp.getMailController().getMessagesWithStatus(3).isEmpty());
    }

    /** The server refuses the mail: the failure notification reopens it in the compose screen. */
    @Test
    public void refusedMailReopensFromTheFailureNotification() {
        connect();
        screens.startServices();
        // The sender's account is taken out of the server store after the services start, which
        // makes the server refuse the mail.
        standin.store().removeAccount(1001);
        ComposeMail compose = Robolectric.buildActivity(ComposeMail.class).setup().get();
        fill(compose, "ben@standin.test", "Refused");
        shadowOf(compose).clickMenuItem(R.id.menu_compose_send);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(Standin.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 15000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The content intent is read back from the notification's PendingIntent, and it must
        // target ComposeMail.
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ComposeMail.class.getName(), reopen.getComponent().getClassName());

        ComposeMail again = Robolectric.buildActivity(ComposeMail.class, reopen).setup().get();
        // The reopened mail has status 4 and keeps the To address and subject typed before the
        // send.
        assertEquals(4, again.getMessage().status);
        assertEquals("ben@standin.test", ((CompoundAddressView) again.findViewById(R.id.compose_to)).getAddressesSeparated());
        assertEquals("Refused", ((EditText) again.findViewById(R.id.compose_subject)).getText().toString());
    }
}
