/*
 * Checks what the app holds after its init with the server, starting from the rule's seeded state.
 * Both the MailController database and app.core.AppSettings must count five accounts.
 * MailService's initial sync must fill account 1001's inbox. A push token saved before the start
 * must reach the server with the init. Two different AppSettings classes are used: app.core for
 * the account count and app.settings for the token.
 */
package at.meldalin.mobilemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import app.core.DefaultFolder;
import app.core.MailMessage;
import app.settings.AppSettings;
import app.db.MailController;
import at.meldalin.mobilemail.notification.MailService;
import testsupport.Standin;

@RunWith(RobolectricTestRunner.class)
public class MailAppStartTest {
    @Rule
    public Standin standin = Standin.seeded();

    @Test
    public void initStoresTheServersAccountsAndTheServiceSyncsTheirInboxes() {
        MailController db = MailApp.getMailController();
        // The seed has five accounts, and the database and the settings count must agree on that
        // number.
        assertEquals(5, db.getAccountCount());
        assertEquals(5, app.core.AppSettings.getAccountCount());

        // APP_INIT asked for MailService (type 1): its initial sync refreshes every inbox
        standin.startServices();
        assertTrue(MailService.isRunning());
        DefaultFolder inbox = db.getFolder(1001L, 0);
        assertNotNull(inbox);
        // The sync runs asynchronously, so the test polls for up to 15 s until account 1001's
        // inbox holds exactly 2 messages.
        assertTrue(Standin.idleUntil(() -> db.getFolderMessageCount(inbox.id) == 2, 15000));
        Vector<MailMessage> mails = db.getMessagesForFolder(inbox.id, 10);
        // The fetched list is the failure message, so a missing subject shows what actually
        // arrived.
        assertTrue(mails.toString(), subjects(mails).contains("Lunch on Friday?"));
    }

    @Test
    public void theInitCarriesTheSavedPushTokenToTheServer() {
        // a token saved by an earlier run goes out with the next start's init, and no registration follows it
        AppSettings.saveGcmRegId("push-4711");
        // The token is saved before connect, so it travels in this init.
        standin.connect();
        assertEquals("push-4711", standin.store().pushToken);
    }

    /**
     * Joins the subjects with a trailing '|', for example "A|B|", so a contains check matches any
     * subject as a substring.
     */
    private static String subjects(Vector<MailMessage> mails) {
        StringBuilder sb = new StringBuilder();
        for (MailMessage m : mails)
            sb.append(m.subject).append('|');
        return sb.toString();
    }
}
