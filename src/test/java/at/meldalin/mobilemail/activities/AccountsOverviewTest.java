package at.meldalin.mobilemail.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;
import testsupport.Standin;

/** J6: the accounts overview lists the server's accounts with their unread counts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsOverviewTest {
    public Standin standin = Standin.seeded();
    public MailScreens screens = new MailScreens();
    @Rule
    public RuleChain rules = RuleChain.outerRule(standin).around(screens);

    static String unreadOnServer(Store store, long account) {
        return String.valueOf(store.folder(account, Store.INBOX).stream().filter(m -> !m.read).count());
    }

    @Test
    public void showsTheServersAccountsWithTheirUnreadCounts() {
        Accounts accounts = screens.openAccounts().get();
        String anna = unreadOnServer(standin.store(), 1001), ben = unreadOnServer(standin.store(), 1002);
        assertEquals("2", anna);
        assertTrue(MailScreens.idleUntil(() -> anna.equals(MailScreens.counter(accounts, "anna@standin.test"))
                && ben.equals(MailScreens.counter(accounts, "ben@standin.test")), 15000));
        assertTrue(Standin.texts(accounts.getWindow().getDecorView()).contains("Ben Kraus"));
    }
}
