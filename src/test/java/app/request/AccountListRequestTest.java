package app.request;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.mobilemail.MailApp;
import server.Store;
import testsupport.Standin;

/**
 * The server's account-sync push (58) makes the running mail service fetch the account list
 * (request 119); an account added on the server appears in the app with its folders, a removed
 * one goes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListRequestTest {
    @Rule
    public Standin standin = Standin.seeded();

    @Test
    public void anAccountSyncPushAddsAndRemovesAccounts() {
        standin.startServices();
        standin.store().addAccount(1010, "Eva Huber", "eva@standin.test", Store.MAIL, "Standin Mail");
        standin.store().removeAccount(1002);
        // The add and remove above change only the server's store; this push is what makes the app
        // fetch the list.
        standin.store().accountsChanged();

        assertTrue("account list not synced", Standin.idleUntil(() -> MailApp.getMailController().getAccount(1010) != null
                && MailApp.getMailController().getAccount(1002) == null, 15000));
        // Folder 0 of the new account proves its folders came with it, not just the account entry.
        assertNotNull(MailApp.getMailController().getFolder(1010, 0));
    }
}
